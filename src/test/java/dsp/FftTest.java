/*
 * Checks that a full-scale sine peaks in its own bin at a level near a per-size reference, and
 * that silence gives zero in every bin.
 */
package dsp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The spectrum as SpectrumFragment takes it: new Fft(n, 1).transform(samples, true, 0.0). */
public class FftTest {

    @Test
    public void fullScaleToneComesOutAtItsBinNearTheFixedReference() {
        int[] sizes = {4096, 8192, 16384};
        // The reference rises by 6 each time n doubles.
        double[] references = {149, 155, 161};
        for (int s = 0; s < sizes.length; s++) {
            int n = sizes[s];
            short[] samples = new short[n];
            // 300 whole cycles over n samples put the tone exactly on bin 300 for every size.
            for (int i = 0; i < n; i++) samples[i] = (short) (32767 * Math.sin(2 * Math.PI * 300 * i / n));
            double[] levels = new Fft(n, 1).transform(samples, true, 0.0);
            assertEquals(n / 2, levels.length);
            int peak = 0;
            for (int k = 1; k < levels.length; k++) if (levels[k] > levels[peak]) peak = k;
            assertEquals(300, peak);
            assertEquals(references[s], levels[peak], 2);
        }
    }

    @Test
    public void silenceStopsAtTheFloor() {
        for (double level : new Fft(4096, 1).transform(new short[4096], true, 0.0)) assertEquals(0.0, level, 0);
    }
}
