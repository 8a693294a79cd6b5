/* Stand-in for the chart library that SpectrumFragment uses, which can't be had: only the members the app calls. */
package chartlibrary.gesture;

/** The zoom type of a chart. */
public enum ZoomType {
    HORIZONTAL
}
