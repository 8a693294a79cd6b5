/*
 * Robolectric tests that drive MainActivity through Harness, which stands in for the microphone,
 * the speaker and the delivery of service intents. Each test gets a freshly launched activity in
 * setUp and a destroyed HeavyService in tearDown. Tests tap views with h.click, which idles the
 * main looper and hands queued intents to the service. They wait for recorded frames with
 * nextFrame or runUntil. They then check view text and colours, stored preferences, the latest
 * dialog, and the CSV file that share passes to the chooser.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.settings.AudioAnalyzer;

import com.microcadsystems.serge.audioanalyzer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the two tabs, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit builds a new test instance for each test method, so the Harness constructor resets the
     * app's statics and the 1000 Hz, 16000 tone before every test.
     */
    private final Harness h = new Harness();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Builds, sets up and shows the activity, then idles the looper and delivers any service
        // intents started during creation.
        activity = h.launch();
    }

    @After
    public void tearDown() {
        // Destroys the service if one is live; otherwise it does nothing.
        h.stop();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    private boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    /**
     * Casts to ColorDrawable, so this fails with ClassCastException on a view whose background is
     * not a plain colour.
     */
    private int background(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Switches with no smooth scroll, then idles so the fragments' lifecycle callbacks run before
     * the caller asserts. The settings test relies on leaving tab 1 this way to save its values.
     */
    private void showTab(int page) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        h.idle();
    }

    /**
     * Starts the measurement and waits for one DATA_READY broadcast as counted by Harness.
     */
    private void measure() {
        h.click(R.id.buttonStartStop);
        h.nextFrame();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Share, and the intent that it hands to the chooser. */
    private Intent share() {
        // share polls instead of reading once, so a chooser started after later main-looper work
        // is still caught within runUntil's 30 s.
        h.click(R.id.buttonShare);
        final Intent[] chooser = new Intent[1];
        h.runUntil(() -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String csv(Intent send) throws Exception {
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reads the file behind the stream Uri as UTF-8, the same encoding that CsvShareHelper
        // writes.
        return new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
    }

    /** The numbers of the CSV row whose label starts with head. */
    private static double[] row(String csv, String head) {
        // The first line that starts with head wins. For example, "Output Level" matches "Output
        // Level Band 1" if that row comes first.
        for (String line : csv.split("\r\n")) {
            if (!line.startsWith(head)) continue;
            String[] cells = line.split(",");
            double[] values = new double[cells.length - 2];
            // Two cells are skipped because labels hold a comma: "Input Frequency, Hz" splits into
            // "Input Frequency" and " Hz", so the numbers start at cells[2].
            for (int i = 0; i < values.length; i++) values[i] = Double.parseDouble(cells[i + 2]);
            return values;
        }
        throw new AssertionError("no row " + head);
    }

    private static int peakIndex(double[] values) {
        int peak = 0;
        // Returns the first index of the maximum, so ties keep the earliest bin. An empty array
        // gives 0.
        for (int i = 1; i < values.length; i++) if (values[i] > values[peak]) peak = i;
        return peak;
    }

    @Test
    public void startShowsBothTabs() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.chart0).isShown());
        // findViewById searches the whole pager, so a view of the settings page is found while
        // page 0 is shown.
        assertNotNull(activity.findViewById(R.id.spinnerSource));
        showTab(1);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void startMeasuresToneAndStopStopsTheService() {
        measure();
        assertNotNull(h.service);
        assertEquals("Normal signal", text(R.id.textViewOverload));
        assertEquals(Color.GREEN, background(R.id.textViewOverload));
        // a 16000 peak is 20 log10(32000 / 65536) dBFS
        assertEquals(-6.2, AudioAnalyzer.peakDb, 0.1);
        // Playback is enabled by Harness and not muted here, so the speaker listener must have
        // collected data.
        assertFalse(h.played.isEmpty());
        // Waits for both changes of the cycle indicator, green and then white again, each within
        // runUntil's timeout.
        h.runUntil(() -> background(R.id.textViewCycle) == Color.GREEN);
        h.runUntil(() -> background(R.id.textViewCycle) == Color.WHITE);

        // A second tap on the same button stops the service. deliver destroys it once it is
        // stopped, which nulls h.service.
        h.click(R.id.buttonStartStop);
        assertNull(h.service);
        assertEquals("Start", text(R.id.buttonStartStop));
    }

    @Test
    public void levelTextFollowsTheSignal() {
        int[] amplitudes = {2000, 5000, 30000};
        String[] texts = {"No signal", "Weak signal", "Overload"};
        // Red marks both ends: too little signal and overload.
        int[] colours = {Color.RED, Color.YELLOW, Color.RED};
        h.click(R.id.buttonStartStop);
        for (int i = 0; i < amplitudes.length; i++) {
            h.tone(1000, amplitudes[i]);
            // Two frames per amplitude, since the first frame after a tone change may still hold
            // samples of the previous tone.
            h.nextFrame();
            h.nextFrame();
            assertEquals(texts[i], text(R.id.textViewOverload));
            assertEquals(colours[i], background(R.id.textViewOverload));
        }
    }

    @Test
    public void chartTapStopsTheMeasurement() {
        h.click(R.id.buttonStartStop);
        assertNotNull(h.service);
        h.click(R.id.chart1);
        assertNull(h.service);
        assertEquals("Start", text(R.id.buttonStartStop));
    }

    @Test
    public void muteKeepsTheSpeakerSilent() {
        // Mute is set before starting, so no audio track data should ever reach the listener.
        h.click(R.id.checkMute);
        measure();
        assertTrue(h.played.isEmpty());
    }

    @Test
    public void normalizationChoosesTheReference() throws Exception {
        measure();
        String toPeak = csv(share());
        // Harness sets normalizationEnabled, so the first share labels rows "dB to peak", and this
        // tap switches the label to "dB to reference".
        h.click(R.id.checkNormalization);
        h.nextFrame();
        String toReference = csv(share());

        double[] levels = row(toPeak, "Input Level Band 1, dB to peak");
        // Relative to the peak, the highest bin is 0 dB by definition.
        assertEquals(0, levels[peakIndex(levels)], 1e-6);
        // 16000 * 8192 / 4 through the Hann window is 150.3 dB, the 8192 reference 155 dB
        levels = row(toReference, "Input Level Band 1, dB to reference");
        // The tolerance of 1.5 dB covers the window and leakage spread around the expected value.
        assertEquals(-4.7, levels[peakIndex(levels)], 1.5);
        // the played spectrum keeps 0 dB and the floor of the 80 dB range
        levels = row(toReference, "Output Level Band 1");
        assertEquals(0, levels[peakIndex(levels)], 0);
        for (double level : levels) assertTrue(level == 0 || level == -80);
    }

    @Test
    public void shareSendsTheShownSpectraAsCsv() throws Exception {
        measure();
        Intent send = share();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sound analysis spectrum "));
        String csv = csv(send);

        double[] frequencies = row(csv, "Input Frequency, Hz");
        // The input's peak bin must sit within 60 Hz of the 1000 Hz tone.
        assertEquals(1000, frequencies[peakIndex(row(csv, "Input Level Band 1"))], 60);
        // Each output level row needs one frequency per value.
        assertEquals(row(csv, "Output Frequency, Hz").length, row(csv, "Output Level Band 1").length);
        // band 2 is not played: its output row is flat at 0 dB, its input row is not
        for (double level : row(csv, "Output Level Band 2")) assertEquals(0, level, 0);
        double[] input2 = row(csv, "Input Level Band 2");
        // Differing end values show that the input row carries measured data rather than a
        // constant.
        assertTrue(input2[0] != input2[input2.length - 1]);
    }

    @Test
    public void helpButtonsShowTheirHelp() {
        h.click(R.id.help_info_spectrum_button);
        assertEquals(activity.getString(R.string.help_info_spectrum_button), shadowOf(dialog()).getMessage());
        showTab(1);
        // The tap goes to the settings page after switching to it; the expected message is the
        // string resource named like the button id.
        h.click(R.id.help_info_settings_button);
        assertEquals(activity.getString(R.string.help_info_settings_button), shadowOf(dialog()).getMessage());
    }

    @Test
    public void firstRunStoresFactoryValuesAndTheFormShowsWhatIsStored() {
        // Defaults of -1 and 0 make an absent key fail these checks, so the values must really be
        // stored.
        assertEquals(1, prefs().getInt("SOURCE", -1));
        assertEquals(12000, prefs().getInt("BAND1_STOP", 0));
        assertEquals("12000", text(R.id.editText12));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinnerFftSize)).getSelectedItemPosition());
        assertTrue(checked(R.id.checkBand1));

        // commit writes synchronously, so the relaunched activity reads these values.
        prefs().edit().putInt("BAND1_START", 700).putInt("FFT_SIZE", 2).commit();
        // Relaunching replaces h.activity; tearDown only destroys the service.
        activity = h.launch();
        assertEquals("700", text(R.id.editText11));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerFftSize)).getSelectedItemPosition());
    }

    @Test
    public void leavingSettingsSavesCorrectedValuesAndRestartsAudio() {
        showTab(1);
        type(R.id.editText11, "500");
        // A stop only 50 above its start; the asserts expect the stored stop to be raised to 600.
        type(R.id.editText12, "550");
        type(R.id.editText21, "22000");
        // Values past the top of the range; the asserts expect band 2 to end up at 21950 to 22050.
        type(R.id.editText22, "40000");
        // An empty tone field is expected to be stored and shown as 10.
        type(R.id.editText31, "");
        h.click(R.id.checkBand1);
        // Band 1 is unchecked here, yet after leaving the tab it is stored as 1 and shown checked
        // again.
        assertFalse(checked(R.id.checkBand1));
        showTab(0);

        SharedPreferences p = prefs();
        assertEquals(600, p.getInt("BAND1_STOP", 0));
        assertEquals(21950, p.getInt("BAND2_START", 0));
        assertEquals(22050, p.getInt("BAND2_STOP", 0));
        assertEquals(10, p.getInt("TONE1", 0));
        assertEquals(1, p.getInt("CHECK_BAND1", 0));
        assertEquals("600", text(R.id.editText12));
        assertEquals("10", text(R.id.editText31));
        assertTrue(checked(R.id.checkBand1));
        assertEquals(activity.getString(R.string.text_audio_wrong), shadowOf(dialog()).getMessage());
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(h.app).getNextStartedService()) != null) actions.add(started.getAction());
        assertTrue(actions.toString(), actions.contains("ACTION_RESTART_AUDIO"));

        type(R.id.editText11, "800");
        // Pausing without a tab switch must also save the typed value.
        h.activity.pause();
        assertEquals(800, p.getInt("BAND1_START", 0));
    }

    @Test
    public void radiosStayExclusiveChannelsStayOnAndKeepAwakeHoldsTheScreen() throws Exception {
        showTab(1);
        Spinner normalization = (Spinner) activity.findViewById(R.id.spinnerNormalization);
        h.click(R.id.radioFull);
        // The radios exclude each other: choosing full band unchecks band, disables the
        // normalization spinner and sets it to index 0, and band mode restores index 1.
        assertFalse(checked(R.id.radioBand));
        assertFalse(normalization.isEnabled());
        assertEquals(0, normalization.getSelectedItemPosition());
        h.click(R.id.radioBand);
        assertFalse(checked(R.id.radioFull));
        assertTrue(normalization.isEnabled());
        assertEquals(1, normalization.getSelectedItemPosition());
        h.click(R.id.radioLog);
        assertFalse(checked(R.id.radioLinear));
        // log scale draws the played spectrum from a band start at index 0, in full band and in bands
        measure();
        h.click(R.id.radioFull);
        showTab(0);
        // With log scale, both the full band and a band starting low must give an output row with
        // more than one value.
        assertTrue(row(csv(share()), "Output Level").length > 1);
        showTab(1);
        h.click(R.id.radioBand);
        type(R.id.editText11, "10");
        type(R.id.editText12, "4000");
        showTab(0);
        assertTrue(row(csv(share()), "Output Level").length > 1);
        showTab(1);

        h.click(R.id.checkChannelR);
        // After R is cleared, tapping L leaves it checked, so the last remaining channel cannot be
        // turned off.
        h.click(R.id.checkChannelL);
        assertTrue(checked(R.id.checkChannelL));
        assertFalse(checked(R.id.checkChannelR));

        h.click(R.id.checkKeepAwake);
        int flags = activity.getWindow().getAttributes().flags;
        // Keep awake must set FLAG_KEEP_SCREEN_ON on the activity window.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void defaultAsksAndOnlyYesRestoresFactoryValues() {
        showTab(1);
        prefs().edit().putInt("BAND1_START", 700).commit();
        h.click(R.id.buttonDefault);
        // No must keep the stored 700.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        h.idle();
        assertEquals(700, prefs().getInt("BAND1_START", 0));

        h.click(R.id.buttonDefault);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.idle();
        // Yes restores the factory value 500 both in the preferences and in the form.
        assertEquals(500, prefs().getInt("BAND1_START", 0));
        assertEquals("500", text(R.id.editText11));
    }
}
