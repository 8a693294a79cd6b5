/*
 * Checks the static SettingsReader helpers and IntervalTimer against the application's real
 * resource arrays and stored settings. Each array case reads with nothing stored, then stores an
 * index with putInt and reads again, so the order of the calls matters. The timer test moves the
 * main looper's clock by hand.
 */
package system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.microcadsystems.serge.audioanalyzer.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the service and the tabs rest on: stored indexes, typed numbers, peaks, ticks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void arrayReadersFallBackOnTheirIndexAndStayInsideTheArray() {
        // With nothing stored, each reader returns a fixed entry of its array.
        assertEquals(1000, SettingsReader.readIntArrayValueDefault(context, "FOREGROUND2_SPEED", R.array.integer_foreground2_speed, 1));
        assertEquals(300000, SettingsReader.readIntArrayValueDefault(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000));
        assertEquals(44100, SettingsReader.readIntArrayValue(context, "SAMPLE_RATE", R.array.integer_sample_rate));
        assertEquals(4096, SettingsReader.readStringArrayValue(context, "FFT_SIZE", R.array.fft_size, 0));

        // Storing index 0 makes the background reader return 10000 in place of 300000.
        SettingsReader.putInt(context, "BACKGROUND_SPEED", 0);
        assertEquals(10000, SettingsReader.readIntArrayValueDefault(context, "BACKGROUND_SPEED", R.array.integer_background_speed, 10000));
        // Index 2 of fft_size reads as 16384, against 4096 for index 0.
        SettingsReader.putInt(context, "FFT_SIZE", 2);
        assertEquals(16384, SettingsReader.readStringArrayValue(context, "FFT_SIZE", R.array.fft_size, 0));
        // A stored index past either end is clamped: 9 becomes 3 and -1 becomes 0.
        SettingsReader.putInt(context, "SOURCE", 9);
        assertEquals(3, SettingsReader.readIndex(context, "SOURCE", R.array.source));
        SettingsReader.putInt(context, "SOURCE", -1);
        assertEquals(0, SettingsReader.readIndex(context, "SOURCE", R.array.source));
    }

    @Test
    public void parseIntGivesZeroForEmptyOrNonNumericText() {
        // Surrounding spaces are ignored, while empty text, stray letters and numbers past the int
        // range all give 0.
        assertEquals(1500, SettingsReader.parseInt(" 1500 "));
        assertEquals(0, SettingsReader.parseInt(""));
        assertEquals(0, SettingsReader.parseInt("12a"));
        assertEquals(0, SettingsReader.parseInt("99999999999"));
    }

    @Test
    public void findPeakLooksFromStartUpToButNotAtStop() {
        // The stop index is excluded: from 2 to 4 reads 3 and 7, and from 0 to 1 reads only the 1.
        double[] values = {1, 9, 3, 7, 8};
        assertEquals(9, SettingsReader.findPeak(values), 0);
        assertEquals(7, SettingsReader.findPeak(values, 2, 4), 0);
        assertEquals(1, SettingsReader.findPeak(values, 0, 1), 0);
    }

    @Test
    public void intervalTimerTicksAtItsIntervalUntilCancelled() {
        // Element 0 counts ticks and element 1 counts finishes; an array lets the anonymous class
        // change them.
        final int[] ticks = {0, 0};
        IntervalTimer timer = new IntervalTimer(500, 1000) {
            @Override
            public void onTick() {
                ticks[0]++;
            }

            @Override
            public void onFinish() {
                ticks[1]++;
            }
        };
        timer.start();
        // The first tick comes at 1000 ms, not at 999.
        runFor(999);
        assertEquals(0, ticks[0]);
        runFor(1);
        assertEquals(1, ticks[0]);
        // Further ticks come every 500 ms, at 1500, 2000 and 2500, four in all.
        runFor(1500);
        assertEquals(4, ticks[0]);
        timer.cancel();
        // After cancel, no tick comes in 5000 ms, and onFinish has run exactly once.
        runFor(5000);
        assertEquals(4, ticks[0]);
        assertEquals(1, ticks[1]);
    }

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
