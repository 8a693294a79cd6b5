/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.f;

import java.util.List;

/** A line through points, in one colour. */
public class g {
    public final List<i> points;
    public int colour = 0xFF000000;

    public g(List<i> points) {
        this.points = points;
    }

    public void a(int colour) {
        this.colour = colour;
    }
}
