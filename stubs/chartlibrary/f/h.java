/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

import java.util.List;

/** The lines of a line chart and its horizontal and vertical axes. */
public class h {
    public final List<g> lines;
    public b_2 axisX = new b_2();
    public b_2 axisY = new b_2();

    public h(List<g> lines) {
        this.lines = lines;
    }

    public void a(b_2 axis) {
        axisX = axis;
    }

    public void b(b_2 axis) {
        axisY = axis;
    }
}
