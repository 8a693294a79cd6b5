/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.i;

/** Colours that tell the lines and axes apart. */
public class b_2 {
    public static final int c = 0xFF1E88E5;
    public static final int d = 0xFF2E7D32;
    public static final int e = 0xFFE53935;
    public static final int g = 0xFF616161;
}
