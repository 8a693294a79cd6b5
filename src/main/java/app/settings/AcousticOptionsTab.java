/*
 * Shows the acoustic analysis options as a tab and stores them as integers in the default
 * SharedPreferences: checkboxes and radio pairs as 0 or 1, spinners as item positions and
 * frequencies as numbers. onCreateView binds every view, wires listeners that keep the paired
 * radios exclusive and at least one channel checked, then calls applyDefaults(false), which seeds
 * default values when the "SOURCE" key is missing and then loads everything into the views.
 * Settings are saved whenever the tab is hidden after its view exists, and on every pause.
 * saveSettings corrects out-of-range input, reloads and warns if it changed anything, and then
 * asks HeavyService to restart audio.
 */
package app.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.microcadsystems.serge.audioanalyzer.R;

import service.HeavyService;
import system.SettingsReader;

@SuppressWarnings( "deprecation" )
public class AcousticOptionsTab extends Fragment 
  {
	/**
	 * The hosting activity, assigned in onCreateView; every preference read and write in this
	 * class goes through it, so none of them may run before the view is created.
	 */
	private Context context;

	private CheckBox keepAwakeCheck;

	private EditText band1StartEdit, band1StopEdit, band2StartEdit, band2StopEdit, tone1Edit, tone2Edit, tone3Edit, tone4Edit;
	private CheckBox band1Check, band2Check, tone1Check, tone2Check, tone3Check, tone4Check;	
	private RadioButton bandRadio, fullRadio;
	
	private Spinner dynamicRangeSpinner;
	private CheckBox channelLeftCheck, channelRightCheck;
	private Spinner attenuatorSpinner;
	private Spinner fftSizeSpinner;
	private RadioButton linearRadio, logRadio;
	private Spinner updateRateSpinner;
	private Spinner pulseDurationSpinner;
	private Spinner normalizationSpinner;
	private Spinner sourceSpinner;

	/**
	 * setUserVisibleHint can be called before onCreateView, while every view field is still null;
	 * this flag keeps saveSettings from running until the views exist.
	 */
	boolean viewCreated = false;
	
	
	/**
	 * Pushes every stored key into its view, with a missing key read as 0; for checkboxes any
	 * value above 0 means checked. It touches every view field, so it may only run after
	 * onCreateView has bound them all.
	 */
	private void loadSettings()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
				
		boolean keepAwake = (sharedPref.getInt("KEEP_AWAKE", 0)>0)? true:false;		
		keepAwakeCheck.setChecked(keepAwake);
		// The stored keep-awake choice is applied to the activity here, not just shown in the
		// checkbox.
		SettingsReader.setKeepAwake(getActivity(), keepAwake);
				
		band1StartEdit.setText(String.valueOf(sharedPref.getInt("BAND1_START", 0)));
		band1StopEdit.setText(String.valueOf(sharedPref.getInt("BAND1_STOP", 0)));
		band2StartEdit.setText(String.valueOf(sharedPref.getInt("BAND2_START", 0)));
		band2StopEdit.setText(String.valueOf(sharedPref.getInt("BAND2_STOP", 0)));
		tone1Edit.setText(String.valueOf(sharedPref.getInt("TONE1", 0)));
		tone2Edit.setText(String.valueOf(sharedPref.getInt("TONE2", 0)));
		tone3Edit.setText(String.valueOf(sharedPref.getInt("TONE3", 0)));
		tone4Edit.setText(String.valueOf(sharedPref.getInt("TONE4", 0)));
		band1Check.setChecked((sharedPref.getInt("CHECK_BAND1", 0)>0)? true:false);
		band2Check.setChecked((sharedPref.getInt("CHECK_BAND2", 0)>0)? true:false);
		// RADIO_BAND_FULL is 0 for band mode and nonzero for full mode; both radios are set
		// explicitly so exactly one is checked, matching how the click listeners keep them in
		// step.
		bandRadio.setChecked( (sharedPref.getInt("RADIO_BAND_FULL", 0)==0)? true:false );
		fullRadio.setChecked( (sharedPref.getInt("RADIO_BAND_FULL", 0)>0)? true:false );
		tone1Check.setChecked((sharedPref.getInt("CHECK_TONE1", 0)>0)? true:false);
		tone2Check.setChecked((sharedPref.getInt("CHECK_TONE2", 0)>0)? true:false);
		tone3Check.setChecked((sharedPref.getInt("CHECK_TONE3", 0)>0)? true:false);
		tone4Check.setChecked((sharedPref.getInt("CHECK_TONE4", 0)>0)? true:false);
		dynamicRangeSpinner.setSelection(sharedPref.getInt("DYNAMIC_RANGE", 0));
		channelLeftCheck.setChecked((sharedPref.getInt("CHECK_LEFT", 0)>0)? true:false);
		channelRightCheck.setChecked((sharedPref.getInt("CHECK_RIGHT", 0)>0)? true:false);
		attenuatorSpinner.setSelection(sharedPref.getInt("ATTENUATOR", 0));
		fftSizeSpinner.setSelection(sharedPref.getInt("FFT_SIZE", 0));
		// RADIO_LINEAR_LOG follows the same pattern: 0 selects linear and any other value selects
		// log.
		linearRadio.setChecked( (sharedPref.getInt("RADIO_LINEAR_LOG", 0)==0)? true:false );
		logRadio.setChecked( (sharedPref.getInt("RADIO_LINEAR_LOG", 0)>0)? true:false );
		updateRateSpinner.setSelection(sharedPref.getInt("UPDATE_RATE", 0));
		pulseDurationSpinner.setSelection(sharedPref.getInt("PULSE_DURATION", 0));
		// normalization only applies to band mode
		if (fullRadio.isChecked())
			normalizationSpinner.setSelection(0);
		else
			normalizationSpinner.setSelection(sharedPref.getInt("NORMALIZATION_TYPE", 0));
		// The normalization spinner is editable only in band mode; in full mode it shows position
		// 0, but the stored NORMALIZATION_TYPE is left alone.
		normalizationSpinner.setEnabled(bandRadio.isChecked());
		sourceSpinner.setSelection(sharedPref.getInt("SOURCE", 0));		
	}

	/**
	 * Reads all eight frequency fields into one array in a fixed order: indexes 0 and 1 are band 1
	 * start and stop, 2 and 3 are band 2, and 4 to 7 are tones 1 to 4. The order matters because
	 * the width checks below address bands by index.
	 */
	private void saveSettings()
	{
		int[] frequencies = {SettingsReader.parseInt(band1StartEdit.getText().toString()), SettingsReader.parseInt(band1StopEdit.getText().toString()),
				SettingsReader.parseInt(band2StartEdit.getText().toString()), SettingsReader.parseInt(band2StopEdit.getText().toString()),
				SettingsReader.parseInt(tone1Edit.getText().toString()), SettingsReader.parseInt(tone2Edit.getText().toString()),
				SettingsReader.parseInt(tone3Edit.getText().toString()), SettingsReader.parseInt(tone4Edit.getText().toString())};
	    // Set whenever any input had to be corrected; at the end it triggers a reload of the views
	    // and a warning to the user.
	    boolean validated=false;
		// clamp frequencies to the range 10 .. halfRate
		for (int i=0; i<frequencies.length; i++)
		{
			// Each value is pulled into the range 10 to AudioAnalyzer.halfRate; for example an
			// entered 5 is stored as 10, and anything above halfRate becomes halfRate.
			if (frequencies[i]<10)
			{
				frequencies[i]=10;
				validated=true;
			}
			if (frequencies[i]>AudioAnalyzer.halfRate)
			{
				frequencies[i]=AudioAnalyzer.halfRate;
				validated=true;
			}
		}
		// each band must be at least 100 wide
		if (frequencies[1]-frequencies[0]<100)
		{
			// A stop closer than 100 to its start, or below it, is moved to start+100; for example
			// start 3000 and stop 1000 becomes stop 3100. If that would pass halfRate, the band is
			// pinned to halfRate-100 .. halfRate instead, which can also move the start down.
			frequencies[1]=frequencies[0]+100;
			if (frequencies[1]>AudioAnalyzer.halfRate)
			{
				frequencies[1]=AudioAnalyzer.halfRate;
				frequencies[0]=AudioAnalyzer.halfRate-100;
			}
			validated=true;
		}
		if (frequencies[3]-frequencies[2]<100)
		{
			frequencies[3]=frequencies[2]+100;
			if (frequencies[3]>AudioAnalyzer.halfRate)
			{
				frequencies[3]=AudioAnalyzer.halfRate;
				frequencies[2]=AudioAnalyzer.halfRate-100;
			}
			validated=true;
		}
		// Each value is written on its own; the enabled check further down reads these same keys
		// back from the default preferences.
		SettingsReader.putInt(context, "CHECK_BAND1", (band1Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "CHECK_BAND2", (band2Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "CHECK_TONE1", (tone1Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "CHECK_TONE2", (tone2Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "CHECK_TONE3", (tone3Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "CHECK_TONE4", (tone4Check.isChecked())? 1:0);
		SettingsReader.putInt(context, "RADIO_BAND_FULL", (fullRadio.isChecked())? 1:0);
		SettingsReader.putInt(context, "BAND1_START", frequencies[0]);	
		SettingsReader.putInt(context, "BAND1_STOP", frequencies[1]);			
		SettingsReader.putInt(context, "BAND2_START", frequencies[2]);
		SettingsReader.putInt(context, "BAND2_STOP", frequencies[3]);
		SettingsReader.putInt(context, "TONE1", frequencies[4]);
		SettingsReader.putInt(context, "TONE2", frequencies[5]);
		SettingsReader.putInt(context, "TONE3", frequencies[6]);
		SettingsReader.putInt(context, "TONE4", frequencies[7]);
		SettingsReader.putInt(context, "DYNAMIC_RANGE", dynamicRangeSpinner.getSelectedItemPosition());
		SettingsReader.putInt(context, "ATTENUATOR", attenuatorSpinner.getSelectedItemPosition());
        SettingsReader.putInt(context, "CHECK_LEFT", (channelLeftCheck.isChecked())? 1:0);
        SettingsReader.putInt(context, "CHECK_RIGHT", (channelRightCheck.isChecked())? 1:0);
        SettingsReader.putInt(context, "FFT_SIZE", fftSizeSpinner.getSelectedItemPosition());
        SettingsReader.putInt(context, "RADIO_LINEAR_LOG", (logRadio.isChecked())? 1:0);
        SettingsReader.putInt(context, "UPDATE_RATE", updateRateSpinner.getSelectedItemPosition());
        SettingsReader.putInt(context, "PULSE_DURATION", pulseDurationSpinner.getSelectedItemPosition());
        // Normalization is saved only in band mode, so the forced position 0 shown in full mode
        // never overwrites the user's stored band-mode choice.
        if (bandRadio.isChecked()) SettingsReader.putInt(context, "NORMALIZATION_TYPE", normalizationSpinner.getSelectedItemPosition());
        SettingsReader.putInt(context, "SOURCE", sourceSpinner.getSelectedItemPosition());
        
        // at least one band or tone must stay enabled
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	    // Adds up the six enable flags, each 0 or 1; a sum of 0 means no band or tone is enabled,
	    // so band 1 is switched back on and counted as a correction.
	    int sum = 0;
	    sum += sharedPref.getInt("CHECK_BAND1", 0);
	    sum += sharedPref.getInt("CHECK_BAND2", 0);
	    sum += sharedPref.getInt("CHECK_TONE1", 0);
	    sum += sharedPref.getInt("CHECK_TONE2", 0);
	    sum += sharedPref.getInt("CHECK_TONE3", 0);
	    sum += sharedPref.getInt("CHECK_TONE4", 0);
	    if (sum == 0) 
	    {	    	
	    	SettingsReader.putInt(context, "CHECK_BAND1", 1);
	    	validated=true;
	    }
	    // Reloading puts the corrected values back into the views before the warning appears, so
	    // the user sees what was actually stored.
	    if (validated)
	    {
	    	loadSettings();
	    	SettingsReader.showMessage(context, R.string.text_warning, R.string.text_audio_wrong);
	    }
	    // Runs on every save, including each pause and each tab switch, even when nothing changed.
	    context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
	}
	
	/**
	 * The presence of "SOURCE" marks that defaults were seeded once; passing forced overwrites
	 * every key regardless. Both paths end in loadSettings, so this is also the normal first load
	 * when the view is created.
	 */
	private void applyDefaults(boolean forced)
	{
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	if ((!sharedPref.contains("SOURCE"))||(forced)) 
        {
    	 	SharedPreferences.Editor ed = sharedPref.edit();
			ed.putInt("BAND1_START", 500);
			ed.putInt("BAND1_STOP", 12000);
			ed.putInt("BAND2_START", 500);
			ed.putInt("BAND2_STOP", 1000);
			ed.putInt("TONE1", 300);
	        ed.putInt("TONE2", 800);
	        ed.putInt("TONE3", 1000);
	        ed.putInt("TONE4", 1500);
			ed.putInt("CHECK_BAND1", 1);
			ed.putInt("CHECK_BAND2", 0);
			ed.putInt("CHECK_TONE1", 0);
	        ed.putInt("CHECK_TONE2", 0);
	        ed.putInt("CHECK_TONE3", 0);
	        ed.putInt("CHECK_TONE4", 0);
	        ed.putInt("RADIO_BAND_FULL", 0);
	        ed.putInt("DYNAMIC_RANGE", 1);
	        ed.putInt("CHECK_LEFT", 1);
	        ed.putInt("CHECK_RIGHT", 1);
	        ed.putInt("ATTENUATOR", 0);
	        ed.putInt("FFT_SIZE", 1);
	        ed.putInt("RADIO_LINEAR_LOG", 0);
	        ed.putInt("NORMALIZATION_TYPE", 1);
	        ed.putInt("PULSE_DURATION", 0);
	        ed.putInt("UPDATE_RATE", 1);
	        ed.putInt("SOURCE", 1);
	        // apply() updates the in-memory preferences at once and writes to disk later, so the
	        // loadSettings call below already reads the new defaults.
	        ed.apply();
	        // These static flags are reset only when defaults are actually written, not on an
	        // ordinary load.
	        SpectrumFragment.normalizationEnabled = true;
	    	AudioAnalyzer.playbackEnabled = true;
		 }
		 loadSettings();
	}
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		Log.i("TAB_OPTIONS_ACOUSTIC", "onCreateView");
		
		context = getActivity();
		
    	View rootView =  inflater.inflate(R.layout.tab_options_audio_analyzer, container, false);
    		
    	keepAwakeCheck = (CheckBox) rootView.findViewById(R.id.checkKeepAwake);
    	// Keep-awake takes effect as soon as the box is clicked, rather than waiting for the next
    	// save.
    	keepAwakeCheck.setOnClickListener(new OnClickListener()
    		{
		    public void onClick(View v) 
		    	{
		    	SettingsReader.setKeepAwake(getActivity(), keepAwakeCheck.isChecked());
		    	}
		    });
    	
		band1StartEdit = (EditText) rootView.findViewById(R.id.editText11);
		band1StopEdit = (EditText) rootView.findViewById(R.id.editText12);
		band2StartEdit = (EditText) rootView.findViewById(R.id.editText21);
		band2StopEdit = (EditText) rootView.findViewById(R.id.editText22);
		tone1Edit = (EditText) rootView.findViewById(R.id.editText31);
		tone2Edit = (EditText) rootView.findViewById(R.id.editText32);
        tone3Edit = (EditText) rootView.findViewById(R.id.editText33);
        tone4Edit = (EditText) rootView.findViewById(R.id.editText34);
		band1Check = (CheckBox) rootView.findViewById(R.id.checkBand1);
		band2Check = (CheckBox) rootView.findViewById(R.id.checkBand2);
		tone1Check = (CheckBox) rootView.findViewById(R.id.checkTone1);
		tone2Check = (CheckBox) rootView.findViewById(R.id.checkTone2);
		tone3Check = (CheckBox) rootView.findViewById(R.id.checkTone3);
		tone4Check = (CheckBox) rootView.findViewById(R.id.checkTone4);		
		bandRadio = (RadioButton) rootView.findViewById(R.id.radioBand);
		// Switching to band mode unchecks full mode, enables the normalization spinner and
		// restores the stored normalization choice; full mode forces position 0 instead. The
		// listener refers to fullRadio and normalizationSpinner, which are bound further down, so
		// it works only because clicks cannot arrive until onCreateView has returned.
		bandRadio.setOnClickListener(new OnClickListener()
	    	{
			public void onClick(View view)
			{
			fullRadio.setChecked( !bandRadio.isChecked() );
			normalizationSpinner.setEnabled(bandRadio.isChecked());
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			if (fullRadio.isChecked())
				normalizationSpinner.setSelection(0);
			else
				normalizationSpinner.setSelection(sharedPref.getInt("NORMALIZATION_TYPE", 0));
		    }
		});
        fullRadio = (RadioButton) rootView.findViewById(R.id.radioFull);
        // Mirrors the band radio's listener, so that clicking either radio leaves exactly one
        // checked and the spinner in the matching state.
        fullRadio.setOnClickListener(new OnClickListener()
	    	{
			public void onClick(View view)
			{
			bandRadio.setChecked( !fullRadio.isChecked() );
			normalizationSpinner.setEnabled(bandRadio.isChecked());
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			if (fullRadio.isChecked()) 
				normalizationSpinner.setSelection(0);
			else
				normalizationSpinner.setSelection(sharedPref.getInt("NORMALIZATION_TYPE", 0));
			}
		});
		dynamicRangeSpinner = (Spinner) rootView.findViewById(R.id.spinnerDynamicRange);
		channelLeftCheck = (CheckBox) rootView.findViewById(R.id.checkChannelL);
		// keep at least one channel selected
		channelLeftCheck.setOnClickListener(new OnClickListener()
		    {
		      public void onClick(View view) 
		      {
		    	// If this click would leave both channels unchecked, the box just cleared is
		    	// checked again, so at least one channel always stays selected.
		    	if (!channelLeftCheck.isChecked() && !channelRightCheck.isChecked()) channelLeftCheck.setChecked(true); 
		      }
		    });
		channelRightCheck = (CheckBox) rootView.findViewById(R.id.checkChannelR);
	    channelRightCheck.setOnClickListener(new OnClickListener()
		    {
		      public void onClick(View view) 
		      {
			  // Same rule as for the left channel: clearing the last checked channel is undone.
			  if (!channelRightCheck.isChecked() && !channelLeftCheck.isChecked()) channelRightCheck.setChecked(true);
		      }
		    });
	    attenuatorSpinner = (Spinner) rootView.findViewById(R.id.spinnerAttenuator);
	    fftSizeSpinner = (Spinner) rootView.findViewById(R.id.spinnerFftSize);        
	    linearRadio = (RadioButton) rootView.findViewById(R.id.radioLinear);
	    // Linear and log are kept exclusive by hand, in the same way as the band and full radios.
	    linearRadio.setOnClickListener(new OnClickListener()
	    	{
			public void onClick(View view)
			{
			logRadio.setChecked( !linearRadio.isChecked() );
			}
		});
	    logRadio = (RadioButton) rootView.findViewById(R.id.radioLog);
	    logRadio.setOnClickListener(new OnClickListener()
	    	{
			public void onClick(View view)
			{
			linearRadio.setChecked( !logRadio.isChecked() );
			}
		});
	    updateRateSpinner = (Spinner) rootView.findViewById(R.id.spinnerUpdateRate);
        pulseDurationSpinner = (Spinner) rootView.findViewById(R.id.spinnerPulseDuration);        
        normalizationSpinner = (Spinner) rootView.findViewById(R.id.spinnerNormalization);
        sourceSpinner = (Spinner) rootView.findViewById(R.id.spinnerSource);
        Button defaultButton = (Button) rootView.findViewById(R.id.buttonDefault);
        // Asks for confirmation first; choosing yes overwrites every key with the defaults and
        // reloads the views, while the service restart waits for the next saveSettings, which
        // happens on pause or when the tab is hidden.
        defaultButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
               new android.app.AlertDialog.Builder(new android.view.ContextThemeWrapper(context, R.style.AlertDialogCustom))
               .setTitle(R.string.text_warning)
               .setMessage(R.string.text_default_dialog_body)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener()
               {
        	       public void onClick(DialogInterface dialog, int which)
        	       {
        	    	  applyDefaults(true); 
        	       }
               })
               .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener()
               {
        	       public void onClick(DialogInterface dialog, int which)
        	       {
        	         // Declining is handed to SettingsReader.onDeclined and changes no settings
        	         // here.
        	         SettingsReader.onDeclined(context);
        	       }
               })
               .show();
            }
        });  
        SettingsReader.setupHelpButton(context, rootView, "help_info_settings_button");
        // Must come after every findViewById above, because loadSettings writes to every view
        // field.
        applyDefaults(false);			
        // Set last, so a visibility change during setup cannot call saveSettings while views are
        // still unbound.
        viewCreated = true;
        return rootView;	
	  }
	
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// In a pager, this is called with false when the user moves to another tab, which is one
		// of the two points where edits are saved.
		if ((!isVisibleToUser)&&(viewCreated))
		{
			saveSettings();
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Saving on every pause also restarts audio through HeavyService each time the fragment
    	// pauses.
    	saveSettings();
    }
  }
