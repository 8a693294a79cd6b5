/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

/** An axis value: a position on the axis and its label. */
public class AxisValue {
    public final int position;
    public String label = "";

    public AxisValue(int position) {
        this.position = position;
    }

    public AxisValue setLabel(String label) {
        this.label = label;
        return this;
    }
}
