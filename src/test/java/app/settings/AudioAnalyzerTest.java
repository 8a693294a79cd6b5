/*
 * Drives the audio engine through a per-test Harness and checks what it plays and what it records.
 * The test reads played signals back from the harness's last PCM buffer and splits them into one
 * channel of 16-bit samples. It then checks their length and the magnitude of single frequencies.
 * The recording tests set the static HeavyService.startStopMode, AudioAnalyzer.downsampleFactor
 * and AudioAnalyzer.fftSize before building an analyzer. They then poll with runUntil while
 * calling startRecording again, and call reset before asserting.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.Harness;

import com.microcadsystems.serge.audioanalyzer.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import service.HeavyService;

/** The audio engine as the service drives it: the played signal and the recorded frames. */
@RunWith(RobolectricTestRunner.class)
public class AudioAnalyzerTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh harness.
     */
    private final Harness h = new Harness();
    /**
     * Tests write with commit, which stores the values at once, so they are in place before
     * prepareSignal or the constructor reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);

    /** One channel of the last 16-bit stereo PCM played. */
    private short[] played(int channel) {
        // Only the most recent buffer is decoded; if nothing has been played, get(-1) throws.
        byte[] pcm = h.played.get(h.played.size() - 1);
        // Each stereo frame is four bytes, two per channel, so a 1764-byte buffer holds 441
        // samples per channel.
        short[] samples = new short[pcm.length / 4];
        // Samples are little-endian: the low byte is masked to stop sign extension and the high
        // byte keeps the sign, so bytes 0x34, 0x12 give 0x1234. Channel 0 sits at offset 0 of each
        // frame and channel 1 at offset 2.
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) ((pcm[4 * i + 2 * channel] & 0xff) | (pcm[4 * i + 2 * channel + 1] << 8));
        return samples;
    }

    /** The magnitude of frequency hz in the first n samples. */
    private static double magnitude(short[] samples, int n, double hz) {
        // Computes one term of a discrete Fourier transform at a fixed 44100 Hz rate, with no
        // normalisation, so the result grows with n and amplitude: a tone of amplitude A lying
        // exactly at hz gives about A * n / 2.
        double re = 0, im = 0;
        for (int i = 0; i < n; i++) {
            re += samples[i] * Math.cos(2 * Math.PI * hz * i / 44100);
            im += samples[i] * Math.sin(2 * Math.PI * hz * i / 44100);
        }
        return Math.hypot(re, im);
    }

    @Test
    public void prepareSignalBuildsTheSweepAndTheBandPulses() {
        AudioAnalyzer analyzer = new AudioAnalyzer(h.app, false);
        AudioAnalyzer.prepareSignal(h.app, 0);
        analyzer.playDefault();
        short[] sweep = played(0);
        // 350 ms at 44100 Hz is 350 * 44100 / 1000 = 15435 samples.
        assertEquals(350 * 44100 / 1000, sweep.length);
        // Everything before the last 44 samples, about 1 ms, must be silent, and those 44 samples
        // must carry a strong 21000 Hz component.
        for (int i = 0; i < sweep.length - 44; i++) assertEquals(0, sweep[i]);
        assertTrue(magnitude(Arrays.copyOfRange(sweep, sweep.length - 44, sweep.length), 44, 21000) > 100000);

        // Band 1 runs from 2000 to 4000 Hz on the left channel only, and mode 1 builds the band
        // pulses.
        prefs.edit().putInt("CHECK_BAND1", 1).putInt("BAND1_START", 2000).putInt("BAND1_STOP", 4000)
                .putInt("CHECK_LEFT", 1).putInt("CHECK_RIGHT", 0).commit();
        AudioAnalyzer.prepareSignal(h.app, 1);
        analyzer.playDefault();
        short[] left = played(0);
        // 1000 ms of 4096-sample pulses at 44100 Hz: 11 of them
        assertEquals(11 * 4096, left.length);
        // CHECK_RIGHT is 0, so every right-channel sample must be zero.
        for (short sample : played(1)) assertEquals(0, sample);
        // Over the first pulse, the in-band level must be more than 50 times the levels below and
        // above the band.
        double inside = magnitude(left, 4096, 3003.2);
        assertTrue(inside > 50 * magnitude(left, 4096, 1001.1));
        assertTrue(inside > 50 * magnitude(left, 4096, 6998.1));
        analyzer.reset();
    }

    @Test
    public void recordsContinuouslyAndDownsampled() {
        // These are set before construction: the assertion below shows that the constructor
        // derives sampleRate from downsampleFactor, 44100 / 2 = 22050.
        HeavyService.startStopMode = false;
        AudioAnalyzer.downsampleFactor = 2;
        AudioAnalyzer analyzer = new AudioAnalyzer(h.app, true);
        assertEquals(22050, AudioAnalyzer.sampleRate);
        analyzer.startRecording();
        // a 1000 Hz tone at 22050 Hz crosses zero about 2 * 1000 * n / 22050 times, without a break,
        // once the ring has filled
        final double expected = 2.0 * 1000 * AudioAnalyzer.fftSize / 22050;
        h.runUntil(() -> {
            // Asks for the next frame on every pass; the wait ends once a frame has arrived and
            // its crossing count is within 3 of the expected value.
            analyzer.startRecording();
            return h.frames > 0 && Math.abs(crossings(AudioAnalyzer.frameSamples) - expected) <= 3;
        });
        // reset comes before the checks on the static frame and level fields.
        analyzer.reset();
        assertEquals(AudioAnalyzer.fftSize, AudioAnalyzer.frameSamples.length);
        assertEquals(15, AudioAnalyzer.signalLevel);
    }

    /**
     * Counts sign changes between neighbouring samples. Zero counts as non-negative, so a run of
     * zeros adds no crossing, and a frame shorter than two samples gives 0.
     */
    private static int crossings(short[] frame) {
        int crossings = 0;
        for (int i = 1; i < frame.length; i++) if ((frame[i - 1] < 0) != (frame[i] < 0)) crossings++;
        return crossings;
    }

    @Test
    public void bufferSizeChecksReportTheirErrors() {
        prefs.edit().putInt("DEBUG_MODE", 1).commit();
        // The four cases pair start-stop or continuous mode with a downsample factor of 2 or 1,
        // and each expects its own code, 91 to 94 in that order.
        boolean[] modes = {true, false, true, false};
        int[] factors = {2, 2, 1, 1};
        int[] codes = {91, 92, 93, 94};
        for (int i = 0; i < codes.length; i++) {
            // Pending work is run and the list cleared so that an error from the previous pass
            // can't be taken for this one.
            h.idle();
            h.errors.clear();
            HeavyService.startStopMode = modes[i];
            AudioAnalyzer.downsampleFactor = factors[i];
            // Set back on each pass, since the source below lowers it to 2048 during a read.
            AudioAnalyzer.fftSize = 4096;
            AudioAnalyzer analyzer = new AudioAnalyzer(h.app, false);
            // the frame size changes while a frame is being recorded
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // Shrinks fftSize in the middle of a read, then reports the full requested
                    // size as read.
                    AudioAnalyzer.fftSize = 2048;
                    return size;
                }
            });
            analyzer.startRecording();
            // A local copy is needed because the lambda below can capture only an effectively
            // final variable.
            final boolean continuous = !modes[i];
            // error 8: a continuous frame asked for before the recording thread has a buffer
            h.runUntil(() -> {
                if (continuous) analyzer.startRecording();
                // The wait ends on the first latest error that isn't 8, so an early 8 is passed
                // over.
                return !h.errors.isEmpty() && h.errors.get(h.errors.size() - 1) != 8;
            });
            analyzer.reset();
            // The last recorded error must be this case's code.
            assertEquals(codes[i], (int) h.errors.get(h.errors.size() - 1));
        }
    }

    @Test
    public void refusedMicrophoneIsReportedAndShown() {
        h.launch();
        prefs.edit().putInt("DEBUG_MODE", 1).commit();
        // The permission is denied before the button is clicked, so starting reports error 31.
        shadowOf(h.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        h.click(R.id.buttonStartStop);
        h.runUntil(() -> !h.errors.isEmpty());
        // Lets queued main-thread work run so the toast exists before it is read.
        h.idle();
        assertEquals(31, (int) h.errors.get(0));
        assertEquals("Audio error 31", ShadowToast.getTextOfLatestToast());
        h.stop();
    }
}
