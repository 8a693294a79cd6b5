package dsp;

/** The settings of a moving-average smoothing filter: how many passes over how many samples. */
public class SmoothingFilter {
    private int passes;
    private int length;

    public void configure(int passes, int length) {
        this.passes = passes;
        this.length = length;
    }
}
