/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

import java.util.List;

/** The columns of a column chart. */
public class ColumnChartData {
    public final List<Column> columns;

    public ColumnChartData(List<Column> columns) {
        this.columns = columns;
    }
}
