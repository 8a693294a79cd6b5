/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.util;

/** Colours that tell the lines and axes apart. */
public class ChartUtils {
    public static final int COLOR_BLUE = 0xFF1E88E5;
    public static final int COLOR_VIOLET = 0xFF8E24AA;
    public static final int COLOR_GREEN = 0xFF43A047;
    public static final int COLOR_RED = 0xFFE53935;
}
