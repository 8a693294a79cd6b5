/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

/** A value of a column, its colour and label. */
public class SubcolumnValue {
    public final float value;
    public final int colour;
    public String label = "";

    public SubcolumnValue(float value, int colour) {
        this.value = value;
        this.colour = colour;
    }

    public SubcolumnValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
