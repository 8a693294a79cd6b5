/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

import java.util.ArrayList;
import java.util.List;

/** An axis: its name, colour and labelled values. The boolean options are not drawn. */
public class Axis {
    public final List<AxisValue> values;
    public String name = "";
    public int colour = 0xFF000000;

    public Axis() {
        this(new ArrayList<AxisValue>());
    }

    public Axis(List<AxisValue> values) {
        this.values = values;
    }

    public Axis setHasLines(boolean option) {
        return this;
    }

    public Axis setName(String name) {
        this.name = name;
        return this;
    }

    public void setTextColor(int colour) {
        this.colour = colour;
    }

    public void setHasTiltedLabels(boolean option) {
    }
}
