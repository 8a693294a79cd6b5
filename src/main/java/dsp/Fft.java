package dsp;

/**
 * A radix-2 FFT of n points, n a power of two. window 1 weighs the input with a Hann window, 0
 * leaves it as it is; direction 1 goes from time to frequency, 0 back from frequency to time.
 */
public class Fft {
    private final int n;
    private final int direction;
    private final double[] cos;
    private final double[] sin;
    private final double[] weights;

    public Fft(int n, int window) {
        this(n, window, 1);
    }

    public Fft(int n, int window, int direction) {
        this.n = n;
        this.direction = direction;
        // Only half a turn is tabulated, because run() reads index j * step, which stays below n /
        // 2. For n = 8 the table holds cos and sin of 0, π/4, π/2 and 3π/4.
        cos = new double[n / 2];
        sin = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            cos[k] = Math.cos(2 * Math.PI * k / n);
            sin[k] = Math.sin(2 * Math.PI * k / n);
        }
        // This is a periodic Hann window, dividing by n rather than n - 1. For n = 8, weight 0 is
        // 0 and weight 4 is 1. Any window other than 1 leaves all weights at 1.
        weights = new double[n];
        for (int i = 0; i < n; i++)
            weights[i] = window == 1 ? 0.5 - 0.5 * Math.cos(2 * Math.PI * i / n) : 1.0;
    }

    /** The transform of n complex values in this FFT's direction; the way back divides by n. */
    public Complex[] transform(Complex[] input) {
        double[] re = new double[n];
        double[] im = new double[n];
        for (int i = 0; i < n; i++) {
            re[i] = input[i].x * weights[i];
            im[i] = input[i].y * weights[i];
        }
        // The way back uses positive twiddle signs and the 1/n scale below. With window 0, going
        // forward and then back returns the input.
        run(re, im, direction == 0);
        double scale = direction == 0 ? 1.0 / n : 1.0;
        Complex[] output = new Complex[n];
        for (int i = 0; i < n; i++) output[i] = new Complex(re[i] * scale, im[i] * scale);
        return output;
    }

    /**
     * The magnitudes of bins 0 .. n/2 - 1 of n samples, in dB (20 log10) when dB is set, never
     * below floor.
     */
    public double[] transform(short[] samples, boolean dB, double floor) {
        double[] re = new double[n];
        double[] im = new double[n];
        // The input is real, so the imaginary parts start at 0.
        for (int i = 0; i < n; i++) re[i] = samples[i] * weights[i];
        run(re, im, false);
        double[] levels = new double[n / 2];
        for (int k = 0; k < n / 2; k++) {
            double magnitude = Math.sqrt(re[k] * re[k] + im[k] * im[k]);
            // A magnitude of 0 gives -Infinity in dB, and the floor clamps it. A magnitude of 1000
            // gives 60 dB.
            levels[k] = Math.max(dB ? 20 * Math.log10(magnitude) : magnitude, floor);
        }
        return levels;
    }

    private void run(double[] re, double[] im, boolean inverse) {
        // bit-reversed order first, then the butterflies of each stage in place
        for (int i = 1, j = 0; i < n; i++) {
            // This counts j up in bit-reversed order, carrying from the top bit down. For n = 8, i
            // = 1 gives j = 4, and i = 3 gives j = 6.
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            // The i < j test swaps each pair once; a second swap would undo the first.
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        double sign = inverse ? 1 : -1;
        for (int size = 2; size <= n; size *= 2) {
            // step maps this stage's twiddle onto the n-point table. With n = 8 and size = 4, step
            // is 2, so j = 1 reads cos[2] = cos(π/2).
            int half = size / 2, step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int j = 0; j < half; j++) {
                    // The sign is -1 going forward (e^-iθ) and +1 on the way back.
                    double wr = cos[j * step], wi = sign * sin[j * step];
                    int a = start + j, b = a + half;
                    double xr = re[b] * wr - im[b] * wi;
                    double xi = re[b] * wi + im[b] * wr;
                    // b is written first. Both b and a read the old re[a] and im[a], and xr and xi
                    // already hold the product for b.
                    re[b] = re[a] - xr;
                    im[b] = im[a] - xi;
                    re[a] += xr;
                    im[a] += xi;
                }
            }
        }
    }
}
