/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

import java.util.ArrayList;
import java.util.List;

/** An axis: its name, colour and labelled values. The boolean options are not drawn. */
public class b_2 {
    public final List<c_2> values;
    public String name = "";
    public int colour = 0xFF000000;

    public b_2() {
        this(new ArrayList<c_2>());
    }

    public b_2(List<c_2> values) {
        this.values = values;
    }

    public b_2 a(boolean option) {
        return this;
    }

    public b_2 a(String name) {
        this.name = name;
        return this;
    }

    public void a(int colour) {
        this.colour = colour;
    }

    public void b(boolean option) {
    }
}
