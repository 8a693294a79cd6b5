/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

import java.util.List;

/** The columns of a column chart. */
public class f {
    public final List<e> columns;

    public f(List<e> columns) {
        this.columns = columns;
    }
}
