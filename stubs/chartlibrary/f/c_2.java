/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

/** An axis value: a position on the axis and its label. */
public class c_2 {
    public final int position;
    public String label = "";

    public c_2(int position) {
        this.position = position;
    }

    public c_2 a(String label) {
        this.label = label;
        return this;
    }
}
