/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

import java.util.List;

/** A column of values. Its label option is not drawn: labels always are. */
public class e {
    public final List<k> values;

    public e(List<k> values) {
        this.values = values;
    }

    public void a(boolean hasLabels) {
    }
}
