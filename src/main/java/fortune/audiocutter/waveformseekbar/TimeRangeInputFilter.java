package fortune.audiocutter.waveformseekbar;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps a number field within min..max: an edit whose resulting text is not a number in that
 * range is refused. Emptying the field is allowed.
 */
public class TimeRangeInputFilter implements InputFilter {
    private final int min;
    private final int max;

    public TimeRangeInputFilter(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public TimeRangeInputFilter(String min, String max) {
        this(Integer.parseInt(min), Integer.parseInt(max));
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if (result.length() == 0) {
            return null;
        }
        try {
            int value = Integer.parseInt(result);
            if (value >= this.min && value <= this.max) {
                return null;
            }
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
