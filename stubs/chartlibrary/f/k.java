/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

/** A value of a column, its colour and label. */
public class k {
    public final float value;
    public final int colour;
    public String label = "";

    public k(float value, int colour) {
        this.value = value;
        this.colour = colour;
    }

    public k a(String label) {
        this.label = label;
        return this;
    }
}
