/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

import java.util.List;

/** The lines of a line chart and its horizontal and vertical axes. */
public class LineChartData {
    public final List<Line> lines;
    public Axis axisX = new Axis();
    public Axis axisY = new Axis();

    public LineChartData(List<Line> lines) {
        this.lines = lines;
    }

    public void setAxisXBottom(Axis axis) {
        axisX = axis;
    }

    public void setAxisYLeft(Axis axis) {
        axisY = axis;
    }
}
