/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.d;

/** The zoom type of a chart. */
public enum e {
    HORIZONTAL
}
