/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

import java.util.List;

/** A column of values. Its label option is not drawn: labels always are. */
public class Column {
    public final List<SubcolumnValue> values;

    public Column(List<SubcolumnValue> values) {
        this.values = values;
    }

    public void setHasLabels(boolean hasLabels) {
    }
}
