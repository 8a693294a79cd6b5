package dsp;

/** A complex number: x the real part, y the imaginary part. */
public class Complex {
    /**
     * Both parts are final: results are always new instances, never changed in place.
     */
    public final double x;
    public final double y;

    public Complex(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
