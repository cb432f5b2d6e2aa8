package fortune.audiocutter.rangeseekbar;

/**
 * The starting range of one range bar, in milliseconds of the file. The name and the bar's min
 * and max (percent) are not kept.
 */
public class RangeValues {
    private double rangeStart;
    private double rangeEnd;

    public RangeValues(String name, int min, int max, int rangeStart, double rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public double getRangeStart() {
        return rangeStart;
    }

    public double getRangeEnd() {
        return rangeEnd;
    }
}
