/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.model;

import java.util.List;

/** A line through points, in one colour. */
public class Line {
    public final List<PointValue> points;
    public int colour = 0xFF000000;

    public Line(List<PointValue> points) {
        this.points = points;
    }

    public void setColor(int colour) {
        this.colour = colour;
    }
}
