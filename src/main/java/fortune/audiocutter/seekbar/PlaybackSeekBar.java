package fortune.audiocutter.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

/**
 * Shows playback as a bar from the selected minimum (the start thumb) to the selected maximum
 * (the playing position). It takes no touches, so they reach the range bar beneath it.
 */
public class PlaybackSeekBar<T extends Number> extends RangeSeekBar<T> {

    public PlaybackSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(absoluteMinValue, absoluteMaxValue, context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.rgb(242, 162, 79));
        canvas.drawLine(toScreenX(normalizedMin), y, toScreenX(normalizedMax), y, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
