/*
 * Shows live audio spectra on an analyzer tab: a column meter for the peak level, and two line
 * charts, one per frequency band, each with a blue output series and a green input series.
 * Measuring the layout triggers the first refresh. The start/stop button toggles HeavyService, and
 * a tap on either spectrum chart stops it. While the fragment is resumed, each DATA_READY local
 * broadcast calls refresh(false), which redraws from the static AudioAnalyzer buffers. refresh
 * feeds both spectra through computeSpectrum, which reduces them to about one point per chart
 * pixel, and keeps the last series in fields so shareCsv can export them.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import chartlibrary.gesture.ZoomType;
import chartlibrary.model.Axis;
import chartlibrary.model.AxisValue;
import chartlibrary.model.Column;
import chartlibrary.model.ColumnChartData;
import chartlibrary.model.Line;
import chartlibrary.model.LineChartData;
import chartlibrary.model.PointValue;
import chartlibrary.model.SubcolumnValue;
import chartlibrary.util.ChartUtils;
import chartlibrary.view.ColumnChartView;
import chartlibrary.view.LineChartView;

import com.microcadsystems.serge.audioanalyzer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dsp.Fft;
import share.CsvShareHelper;
import service.HeavyService;
import system.SettingsReader;

public class SpectrumFragment extends Fragment {

    private final String logTag = "TAB_AUDIO_ANALYZER";

    /**
     * Offset in dB added to the peak level so the meter column has a height of zero or more; a
     * peak of -24 dBFS or lower draws an empty column.
     */
    private static final int levelOffsetDb = 24;
    private static final boolean normalizationEnabledDefault = true;
    private static final int defaultBandStart = 10;

    /**
     * Set from getActivity() in onCreateView. Every string lookup, service call and broadcast
     * registration below uses it, so none of them can run before the view is created.
     */
    private Context context = null;

    private ColumnChartView levelChart;
    private LineChartView[] spectrumCharts;
    private Button startStopButton;
    private TextView cycleText;
    private TextView overloadText;
    private CheckBox muteCheckBox;
    private CheckBox normalizationCheckBox;
    private boolean blinkOn = false;

    /**
     * Becomes true only after every view field below is assigned; refresh checks it so calls that
     * come early, such as from setMenuVisibility, do nothing.
     */
    private boolean layoutReady = false;
    private boolean running = false;
    private List<AxisValue> frequencyLabels;
    /**
     * Both sizes stay 0 until the first global layout pass. While either is 0, refresh returns at
     * once and computeSpectrum returns null.
     */
    private int chartHeight = 0;
    private int chartWidth = 0;
    /**
     * Read from the DYNAMIC_RANGE preference on each full refresh. It sets the bottom of both
     * spectrum charts and the level that output bins without signal are drawn at.
     */
    private int dynamicRangeDb = 0;
    private String band1Title;
    private String band2Title;
    /**
     * A value above 0 means both bands cover the whole range from defaultBandStart to halfRate,
     * the band 2 chart is disabled, and normalizationType is forced to 0.
     */
    private int fullBandMode = 0;
    private int band1Start = defaultBandStart;
    private int band1Stop = AudioAnalyzer.halfRate;
    private int band2Start = defaultBandStart;
    private int band2Stop = AudioAnalyzer.halfRate;
    private boolean logScale = false;
    /**
     * Peak level that input spectra are shifted by. It is kept between computeSpectrum calls, so a
     * value found for band 1 can be reused for band 2.
     */
    private double normalizationReference = 0.0;
    private int normalizationType = 0;
    /**
     * Static and public, so the value outlives this fragment instance. It is read by
     * computeSpectrum and by the chart title choice in refresh.
     */
    public static boolean normalizationEnabled = normalizationEnabledDefault;

    /**
     * The last series drawn on the charts. shareCsv takes its snapshot from these fields, and a
     * null field is left out of the CSV.
     */
    private List<PointValue> inputSpectrum = null;
    private List<PointValue> band2InputSpectrum = null;
    private List<PointValue> outputSpectrum = null;
    private List<PointValue> band2OutputSpectrum = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(logTag, "onCreateView");
        context = getActivity();

        final View rootView = inflater.inflate(R.layout.tab_audio_analyzer, container, false);
        // Chart sizes depend on the measured root view, so the charts are sized and first filled
        // only once layout has happened.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so it runs once. The method was
                // renamed at API 16, and older devices need the old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                chartHeight = rootView.getHeight();
                chartWidth = rootView.getWidth();
                // Keeps four fifths of the root height and gives each spectrum chart half of that.
                // For example, a height of 1000 gives 800, so each chart is 400 pixels tall.
                chartHeight -= chartHeight / 5;
                spectrumCharts[0].getLayoutParams().height = chartHeight / 2;
                spectrumCharts[1].getLayoutParams().height = chartHeight / 2;
                refresh(true);
            }
        });

        levelChart = (ColumnChartView) rootView.findViewById(R.id.chartLevel);
        levelChart.setVerticalRange(false, true, levelOffsetDb, 0);

        spectrumCharts = new LineChartView[4];

        spectrumCharts[0] = (LineChartView) rootView.findViewById(R.id.chart0);
        spectrumCharts[0].setZoomType(ZoomType.HORIZONTAL);
        // A tap on either spectrum chart passes mode 0, which always stops measuring and never
        // starts it.
        spectrumCharts[0].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleMeasurement(0);
            }
        });

        spectrumCharts[1] = (LineChartView) rootView.findViewById(R.id.chart1);
        spectrumCharts[1].setZoomType(ZoomType.HORIZONTAL);
        spectrumCharts[1].setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toggleMeasurement(0);
            }
        });

        muteCheckBox = (CheckBox) rootView.findViewById(R.id.checkMute);
        muteCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A checked box means muted. The flag is static, so the audio side reads it
                // directly, and refresh later syncs the box back from it.
                if (muteCheckBox.isChecked()) {
                    AudioAnalyzer.playbackEnabled = false;
                } else {
                    AudioAnalyzer.playbackEnabled = true;
                }
            }
        });

        normalizationCheckBox = (CheckBox) rootView.findViewById(R.id.checkNormalization);
        normalizationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            	if (normalizationCheckBox.isChecked())
                    normalizationEnabled = true;
                else
                    normalizationEnabled = false;
            }
        });

        cycleText = (TextView) rootView.findViewById(R.id.textViewCycle);
        overloadText = (TextView) rootView.findViewById(R.id.textViewOverload);

        startStopButton = (Button) rootView.findViewById(R.id.buttonStartStop);
        startStopButton.setText(context.getString(R.string.text_start));
        startStopButton.setBackgroundColor(Color.YELLOW);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Mode 2 flips between start and stop depending on the running flag.
                toggleMeasurement(2);
            }
        });

        View shareButton = rootView.findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shareCsv();
            }
        });

        SettingsReader.setupHelpButton(context, rootView, "help_info_spectrum_button");

        // Set last, after every view is found and wired, so refresh never touches an unassigned
        // view.
        layoutReady = true;
        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
    	// Redraws with settings re-read whenever the tab becomes visible. Before the layout is
    	// measured, the guard in refresh turns this into a no-op.
    	if (menuVisible) refresh(true);
        super.setMenuVisibility(menuVisible);
    }

	/**
	 * With initAndRefresh true, it re-reads every preference, pushes the FFT size and target peak
	 * into AudioAnalyzer, and restarts the service timer before drawing. With false, it only
	 * redraws from the current AudioAnalyzer buffers, which is what each data broadcast asks for.
	 */
	public void refresh(boolean initAndRefresh) {
		
        if (!layoutReady || chartHeight == 0 || chartWidth == 0)
            return;

        // Sync the boxes with the static flags, since those can change while the views are not
        // shown.
        muteCheckBox.setChecked(!AudioAnalyzer.playbackEnabled);
        normalizationCheckBox.setChecked(normalizationEnabled);
        SharedPreferences audioPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if (initAndRefresh) {

            int[] dynamicRangeAttrArr = getResources().getIntArray(R.array.integer_dynamic_range);
            // Each preference stores an index into a resource array, not the value itself. The
            // same is done for the FFT size and the attenuator below.
            dynamicRangeDb = dynamicRangeAttrArr[audioPrefs.getInt("DYNAMIC_RANGE", 0)];
            spectrumCharts[0].setVerticalRange(false, false, 0, - dynamicRangeDb);
            spectrumCharts[1].setVerticalRange(false, false, 0, - dynamicRangeDb);

            logScale = audioPrefs.getInt("RADIO_LINEAR_LOG", 0) > 0;

            fullBandMode = audioPrefs.getInt("RADIO_BAND_FULL", 0);
            // In full band mode both bands are forced to the whole range. Otherwise the stored
            // bounds are used, and each defaults to 0 when unset.
            if (fullBandMode > 0) {

                band1Start = defaultBandStart;
                band1Stop = AudioAnalyzer.halfRate;

                band2Start = defaultBandStart;
                band2Stop = AudioAnalyzer.halfRate;
            } else {
                band1Start = audioPrefs.getInt("BAND1_START", 0);
                band1Stop = audioPrefs.getInt("BAND1_STOP", 0);

                band2Start = audioPrefs.getInt("BAND2_START", 0);
                band2Stop = audioPrefs.getInt("BAND2_STOP", 0);
            }

            normalizationType = (fullBandMode > 0) ? 0 : audioPrefs.getInt("NORMALIZATION_TYPE", 0);
            String[] fftSizeStrings = getResources().getStringArray(R.array.fft_size);
            AudioAnalyzer.fftSize = SettingsReader.parseFftSize(fftSizeStrings[audioPrefs.getInt("FFT_SIZE", 0)]);

            int[] attenuatorArr = getResources().getIntArray(R.array.integer_attenuator2);
            // The attenuator entry is scaled by 1/1000. For example, an entry of 500 would set
            // targetPeak to 0.5.
            AudioAnalyzer.targetPeak = attenuatorArr[audioPrefs.getInt("ATTENUATOR", 0)] / 1000.0f;

            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));
            AudioAnalyzer.prepareSignal(context, 1);
        }

        List<Line> lines = new ArrayList<>();

        double[] outputSpectrumData;
        // Builds the output series as a mask. Each bin with a positive value is drawn at 0 dB, and
        // every other bin is drawn at -dynamicRangeDb, the chart's bottom edge.
        if (AudioAnalyzer.spectrum != null) {
            int size = AudioAnalyzer.spectrum.length;
            outputSpectrumData = new double[size];
            for (int i = 0; i < size; i++) 
                if (AudioAnalyzer.spectrum[i] > 0)
                    outputSpectrumData[i] = 0;
                else
                    outputSpectrumData[i] = -dynamicRangeDb;
        } else {
            // With no spectrum yet, ten zero bins give a flat line at 0 dB.
            outputSpectrumData = new double[10];
        }
        // Band 1 output (bandId 0). Output calls never touch normalizationReference, so their
        // values are drawn unshifted.
        outputSpectrum = computeSpectrum(outputSpectrumData, 0);

        Line spectrumLine = new Line(outputSpectrum);
        spectrumLine.setColor(ChartUtils.COLOR_BLUE);
        lines.add(spectrumLine);

        double[] inputSpectrumData;
        if (AudioAnalyzer.frameSamples != null) {
            int n = AudioAnalyzer.frameSamples.length;
            // Transforms the current frame at its own length, so the input spectrum length follows
            // the frame size.
            Fft fft = new Fft(n, 1);
            inputSpectrumData = fft.transform(AudioAnalyzer.frameSamples, true, 0.0);
            // For type 0 the reference is the peak of the whole input spectrum, found here before
            // computeSpectrum. Types 1 and 2 set it inside computeSpectrum instead.
            if (normalizationType == 0) {
                normalizationReference = SettingsReader.findPeak(inputSpectrumData);
            }
            // Band 1 input (bandId 2). For normalization type 1, this call sets the shared
            // reference that the band 2 input call below reuses, so it has to run first.
            inputSpectrum = computeSpectrum(inputSpectrumData, 2);

            Line spectrumLine2 = new Line(inputSpectrum);
            spectrumLine2.setColor(ChartUtils.COLOR_GREEN);
            lines.add(spectrumLine2);
        } else {
            // The output line added above keeps its own list, so it still shows on the chart.
            // Clearing these fields only removes the series from a CSV export, and the null data
            // makes the band 2 input series below come out null.
            inputSpectrum = null;
            outputSpectrum = null;
            inputSpectrumData = null;
        }

        LineChartData lineChartData = new LineChartData(lines);

        Axis axisH;
        if (logScale) {
            // The log axis uses the labels built by the last computeSpectrum call made just above,
            // because the x values in log mode are pixel indices, not Hz.
            axisH = new Axis(frequencyLabels);
        } else {
            axisH = new Axis();
        }
        Axis axisV = new Axis().setHasLines(true);
        axisV.setTextColor(ChartUtils.COLOR_VIOLET);

        axisH.setName(context.getString(R.string.text_hz));
        axisH.setHasLines(true);
        axisH.setHasTiltedLabels(true);
        axisH.setTextColor(ChartUtils.COLOR_RED);

        // The title names the band and also reflects whether normalization is on. shareCsv reads
        // it again as the level row label.
        if (fullBandMode == 0) {
            band1Title = context.getString(normalizationEnabled ? R.string.text_audio_band1_2 : R.string.text_audio_band1_3);
        } else {
            band1Title = context.getString(R.string.text_audio_full_2);
        }
        axisV.setName(band1Title);

        lineChartData.setAxisXBottom(axisH);
        lineChartData.setAxisYLeft(axisV);
        spectrumCharts[0].setLineChartData(lineChartData);

        // A second band exists only when full band mode is off. Otherwise its series are cleared
        // so the CSV leaves them out, and the chart is disabled.
        if (fullBandMode == 0) {

            spectrumCharts[1].setEnabled(true);

            lines = new ArrayList<>();
            // bandId 1 is band 2 output, and bandId 3 below is band 2 input.
            band2OutputSpectrum = computeSpectrum(outputSpectrumData, 1);
            spectrumLine = new Line(band2OutputSpectrum);
            spectrumLine.setColor(ChartUtils.COLOR_BLUE);

            lines.add(spectrumLine);
            band2InputSpectrum = computeSpectrum(inputSpectrumData, 3);

            Line spectrumLine2 = new Line(band2InputSpectrum);
            spectrumLine2.setColor(ChartUtils.COLOR_GREEN);
            lines.add(spectrumLine2);

            lineChartData = new LineChartData(lines);

            if (logScale) {
                axisH = new Axis(frequencyLabels);
            } else {
                axisH = new Axis();
            }
            band2Title = context.getString(normalizationEnabled ? R.string.text_audio_band2_2 : R.string.text_audio_band2_3);
            axisV = new Axis().setHasLines(true).setName(band2Title);
            axisV.setTextColor(ChartUtils.COLOR_VIOLET);

            axisH.setName(context.getString(R.string.text_hz));
            axisH.setHasLines(true);
            axisH.setHasTiltedLabels(true);
            axisH.setTextColor(ChartUtils.COLOR_RED);

            lineChartData.setAxisXBottom(axisH);
            lineChartData.setAxisYLeft(axisV);
            spectrumCharts[1].setLineChartData(lineChartData);
        } else {
            band2InputSpectrum = null;
            band2OutputSpectrum = null;
            spectrumCharts[1].setEnabled(false);
        }

        int levelColor;
        // The codes 5, 10, 15 and 20 select the meter colour and the status text. Any other value
        // gives white with no text.
        switch (AudioAnalyzer.signalLevel) {
            case 5:
                levelColor = Color.RED;
                overloadText.setText(R.string.text_audio_no_signal);
                break;
            case 10:
                levelColor = Color.YELLOW;
                overloadText.setText(R.string.text_audio_weak_signal);
                break;
            case 15:
                levelColor = Color.GREEN;
                overloadText.setText(R.string.text_audio_normal_signal);
                break;
            case 20:
                levelColor = Color.RED;
                overloadText.setText(R.string.text_audio_overload_signal);
                break;
            default:
                levelColor = Color.WHITE;
                overloadText.setText("");
        }
        overloadText.setBackgroundColor(levelColor);

        // Rounds toward zero to one decimal through an int cast. For example, -6.37 becomes -63.7,
        // then -63, then -6.3.
        float peakDbRounded = (int) (AudioAnalyzer.peakDb * 10.0) / 10f;
        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values = new ArrayList<>();
        String levelText = String.valueOf(peakDbRounded) + " " + context.getString(R.string.text_dbfs);
        // Shifts the peak up by levelOffsetDb so the column is never negative. For example, -6.3
        // dBFS gives a height of 17.7, and anything under -24 gives 0.
        float levelValue = peakDbRounded < -levelOffsetDb ? 0.0f : peakDbRounded + levelOffsetDb;
        values.add(new SubcolumnValue(levelValue, levelColor).setLabel(levelText));
        Column column = new Column(values);
        column.setHasLabels(true);
        columns.add(column);
        ColumnChartData columnsData = new ColumnChartData(columns);
        levelChart.setColumnChartData(columnsData);

        // While running, the cycle indicator switches between green and white on each refresh, so
        // it flashes once per data broadcast. When stopped, it stays white.
        if (running) blinkOn = !blinkOn; else blinkOn = false;
        if (blinkOn) {
            cycleText.setBackgroundColor(Color.GREEN);
        } else {
            cycleText.setBackgroundColor(Color.WHITE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
        // Only the flag and the button label are reset here. The service is not stopped.
        running = false;
        startStopButton.setText(context.getString(R.string.text_start));
        // Register the receiver here and unregister it in onPause, so redraws happen only while
        // the fragment is resumed. The two calls must stay paired.
        android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(dataReadyReceiver, new IntentFilter("MainActivity.DATA_READY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
        android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(dataReadyReceiver);
    }

    private final BroadcastReceiver dataReadyReceiver = new BroadcastReceiver() {
        @SuppressLint("RestrictedApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the redraw once the fragment has been detached from its activity.
            if (isAdded()) {
                String action = intent.getAction();
                if (action != null && action.equals("MainActivity.DATA_READY")) refresh(false);
            }
        }
    };

    private void shareCsv() {
        // The dialog is shown on the calling thread and dismissed by the worker thread once the
        // share call returns.
        final ProgressDialog sharePrompt = new ProgressDialog(context);
        sharePrompt.show();
        sharePrompt.setMessage("Data processing. Please, wait...");
        // The CSV is built on a worker thread from the series as they stand now; refresh may
        // replace the fields meanwhile. Each series becomes two rows, frequencies and then levels.
        final List<PointValue> inputSpectrum = this.inputSpectrum, outputSpectrum = this.outputSpectrum;
        final List<PointValue> band2OutputSpectrum = this.band2OutputSpectrum, band2InputSpectrum = this.band2InputSpectrum;
        new Thread() {
            public void run() {
                String bufStr = "";
                
                int x, size;
                    // Every row starts with its label, and each value is preceded by the localized
                    // separator. Extra line breaks leave blank lines between the sections.
                    String splitString = context.getString(R.string.text_splitter_csv);
                    if (inputSpectrum != null) {

                        size = inputSpectrum.size();

                        bufStr += "\r\nInput Frequency, Hz";
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(inputSpectrum.get(x).getX());

                        // The band titles are read from the fields when the thread runs, not from
                        // the snapshot taken above.
                        bufStr += "\r\nInput Level " + band1Title;
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(inputSpectrum.get(x).getY());

                    }

                    if (outputSpectrum != null) {

                        size = outputSpectrum.size();

                        bufStr += "\r\n";

                        bufStr += "\r\nOutput Frequency, Hz";
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(outputSpectrum.get(x).getX());

                        bufStr += "\r\nOutput Level " + band1Title;
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(outputSpectrum.get(x).getY());

                    }

                    // Sections are written in this order: band 1 input, band 1 output, band 2
                    // input, band 2 output. Any null series is skipped.
                    if (band2InputSpectrum != null) {

                        size = band2InputSpectrum.size();

                        bufStr += "\r\n";

                        bufStr += "\r\n";

                        bufStr += "\r\nSpectrum2: Frequency, Hz";
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(band2InputSpectrum.get(x).getX());

                        bufStr += "\r\nInput Level " + band2Title;
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(band2InputSpectrum.get(x).getY());

                    }

                    if (band2OutputSpectrum != null) {

                        size = band2OutputSpectrum.size();

                        bufStr += "\r\n";

                        bufStr += "\r\nSpectrum1: Frequency, Hz";
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(band2OutputSpectrum.get(x).getX());

                        bufStr += "\r\nOutput Level " + band2Title;
                        for (x = 0; x < size; x++) bufStr += splitString + String.valueOf(band2OutputSpectrum.get(x).getY());

                    }



                long time = Calendar.getInstance().getTimeInMillis();

                // The shared file name joins the app name, the spectrum label and the current
                // time, formatted by SettingsReader.
                String shareFileObject = context.getString(R.string.app_name) + " " + context.getString(R.string.text_spectrum) + " " +
                        SettingsReader.formatDate(context, 6, time, true);
                CsvShareHelper.share(context, shareFileObject, "Share CSV-file", null, bufStr);
                sharePrompt.dismiss();
            }
        }.start();
    }

    /**
     * Reduces a spectrum array to at most about chartWidth points for one band. In bandId, bit 0
     * picks band 2 over band 1, and bit 1 marks input data, which is the only case that updates or
     * uses normalizationReference. Returns null when the width is not yet measured, the input is
     * null or empty, or the sample rate is zero. Every call also replaces frequencyLabels, so the log
     * axis uses the labels from the last call made.
     */
    private List<PointValue> computeSpectrum(double[] input, int bandId) {

        // These guards come before anything else, including the reset of frequencyLabels, so an
        // early return leaves the previous labels in place.
        if (chartWidth == 0 || input == null || AudioAnalyzer.sampleRate == 0) return null;
        if (input.length == 0) return null;

        frequencyLabels = new ArrayList<>();
        int spectrumLength = input.length;
        double bandStart;
        double bandStop;
        if ((bandId & 1) > 0) {
            bandStart = band2Start;
            bandStop = band2Stop;
        } else {
            bandStart = band1Start;
            bandStop = band1Stop;
        }

        double referenceMax = 0;
        if (spectrumLength > 0) {

            // Transform frequency band start and stop to array index start and stop
            int start = (int) (bandStart * spectrumLength * 2 / AudioAnalyzer.sampleRate);
            int stop = (int) (bandStop * spectrumLength * 2 / AudioAnalyzer.sampleRate);

            List<PointValue> dataSet = new ArrayList<>();

            // Type 2 takes each band's own peak. Type 1 takes it only on the band 1 input call
            // (bandId 2), so the band 2 input call (bandId 3) shifts by the same common value.
            if ((bandId & 2) > 0) {
                if (normalizationType == 2) {
                    normalizationReference = SettingsReader.findPeak(input, start, stop);
                }
                if (bandId == 2 && normalizationType == 1) {
                    normalizationReference = SettingsReader.findPeak(input, start, stop);
                    // Common reference: the higher peak of both bands
                    int start_2 = (int) ((float) (spectrumLength * 2) * band2Start / AudioAnalyzer.sampleRate);
                    int stop_2 = (int) ((float) (spectrumLength * 2) * band2Stop / AudioAnalyzer.sampleRate);
                    double reference_2 = SettingsReader.findPeak(input, start_2, stop_2);
                    if (reference_2 > normalizationReference) {
                        normalizationReference = reference_2;
                    }
                }
                // Output data (bit 1 clear) keeps a reference of 0.
                referenceMax = normalizationReference;
            }

            // Fixed reference level per FFT size for the input data when normalization is off
            if (!normalizationEnabled && (bandId & 2) > 0) {
                // An FFT size not listed keeps the reference computed above.
                switch (AudioAnalyzer.fftSize) {
                    case 4096:
                        referenceMax = 149;
                        break;
                    case 8192:
                        referenceMax = 155;
                        break;
                    case 16384:
                        referenceMax = 161;
                        break;
                }
            }

            // The log branch steps evenly in log10 of the index, one step per chart pixel. Each
            // point takes the maximum over the indices it passes. A start index of 0 is raised to 1,
            // since log10(0) = -infinity. The x value is
            // the pixel counter, and axis labels carry the Hz values.
            if (logScale) {

                // With chartWidth 1000, the range from log10(start) to log10(stop) is split into
                // 1000 equal steps. Near the low end, several pixels can map to the same index.
                // There the inner loop does not run, and the pixel repeats input[current].
                double logMax = Math.log10(stop);
                double logMin = Math.log10(Math.max(start, 1));
                double logStep = (logMax - logMin) / chartWidth;
                double logCurrent = logMin;
                int i = 0;
                int current = -1;
                int next;

                while (logCurrent < logMax) {
                    // next is the floored index for this step. The inner loop walks current up to
                    // next, keeping the maximum of the bins it passes.
                    next = (int) Math.pow(10, logCurrent);
                    if (current == -1) current = next;
                    double maxMagnitude = input[current];
                    while (next > current) {
                        if (input[current] > maxMagnitude) maxMagnitude = input[current];
                        current++;
                    }
                    dataSet.add(new PointValue(i, (float) (maxMagnitude - referenceMax)));
                    // Labels fall every chartWidth/10 pixels and at the last pixel. With a width
                    // of 1000, that is pixels 0, 100, and so on up to 900, plus 999, each labelled
                    // with the Hz of index next.
                    int markSize = chartWidth / 10;
                    if (i % markSize == 0 || i == chartWidth - 1) {
                        frequencyLabels.add(new AxisValue(i).setLabel(String.valueOf(next * AudioAnalyzer.sampleRate / (spectrumLength * 2))));
                    }
                    i++;
                    logCurrent += logStep;
                }
                Log.i(logTag, "*************************************: " + logMin + ":" + logMax + ":" + logStep + ":" + i);

            } else {

                // Each point covers step indices. For example, 2048 indices on a 500-pixel chart
                // give a step of 4, so 512 points. A range narrower than the chart gives a step of
                // 1, one point per index.
                int step = (stop - start) / chartWidth;
                if (step == 0) step = 1;

                int i = 0;
                double maxMagnitude = 0;

                // A point is emitted only when a group of step indices fills up, and its x is the
                // frequency of the last index in that group. Indices left after the last full
                // group add no point.
                while (start < stop) {
                    if (i == 0) {
                        maxMagnitude = input[start];
                    } else {
                        if (input[start] > maxMagnitude) maxMagnitude = input[start];
                    }
                    i++;
                    if (i == step) {
                        i = 0;
                        double freq = start * AudioAnalyzer.sampleRate / (spectrumLength * 2);
                        dataSet.add(new PointValue((float) freq, (float) (maxMagnitude - referenceMax)));
                    }
                    start++;
                }
            }

            return dataSet;
        } else {
            return null;
        }
    }

    /**
     * Mode 0 stops and mode 1 starts. Mode 2 becomes whichever of the two reverses the current
     * running state.
     */
    private void toggleMeasurement(int mode) {
        if (mode == 2) {
            if (running) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
        if (mode == 0) {
            running = false;
            startStopButton.setText(context.getString(R.string.text_start));
            context.stopService(new Intent(context, HeavyService.class));
        } else {
            running = true;
            startStopButton.setText(context.getString(R.string.text_stop));
            context.startService(new Intent(context, HeavyService.class));
            // Starting also runs a full refresh, so the settings are re-read and applied each time
            // measuring begins.
            refresh(true);
        }
    }
}
