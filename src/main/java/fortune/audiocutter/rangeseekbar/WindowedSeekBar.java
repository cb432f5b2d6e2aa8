/*
 * Thumb positions are kept in pixels and converted to percent only when reported. The width comes
 * from setViewWidth rather than from layout, so it must be set before initialize or the thumb
 * setters, because toPos scales by it. A touch-down picks the nearer thumb, and moves and the
 * release slide only that thumb, which can never pass the other one.
 */
package fortune.audiocutter.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with a left and a right thumb that select a window of 0 to 100 percent. While a thumb is
 * dragged the listener gets onRangeChanged with requestedFromId 1, on release with 2.
 */
public class WindowedSeekBar extends View {

    public interface SeekBarChangeListener {
        void onRangeChanged(int leftVal, int leftPos, int rightVal, int rightPos, int width, int requestedFromId);

        void onThumbMoved(int thumb);
    }

    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekBarChangeListener listener;
    /**
     * The caller supplies this; a width of 0 puts both thumbs at the radius.
     */
    private int viewWidth;
    /**
     * The radius also insets the track at both ends, so a thumb at 0 or 100 percent is drawn
     * whole.
     */
    private float radius;
    // thumb centres in px
    private float leftPos, rightPos;
    // 0 = no thumb dragged, 1 = left, 2 = right
    private int dragged = 0;

    public WindowedSeekBar(Context context) {
        super(context);
        init(context);
    }

    public WindowedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WindowedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Example: at density 2 the radius is 20 px and the lines are 10 px thick.
        radius = 10 * context.getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.parseColor("#9E9E9E"));
        linePaint.setStrokeWidth(radius / 2);
        rangePaint.setColor(Color.parseColor("#FF5722"));
        rangePaint.setStrokeWidth(radius / 2);
        thumbPaint.setColor(Color.parseColor("#FFFFFF"));
    }

    public void setViewWidth(int width) {
        viewWidth = width;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    /** Puts the thumbs at both ends of the bar. */
    public void initialize() {
        leftPos = toPos(0);
        rightPos = toPos(100);
        invalidate();
    }

    public void setLeftThumb(double percent) {
        leftPos = toPos(percent);
        invalidate();
    }

    public void setRightThumb(double percent) {
        rightPos = toPos(percent);
        invalidate();
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    private float toPos(double percent) {
        // Example: with viewWidth 440 and radius 20 the usable span is 400 px, so 50 percent maps
        // to 20 + 200 = 220.
        return (float) (radius + (viewWidth - 2 * radius) * percent / 100);
    }

    private int toPercent(float pos) {
        // This is the inverse of toPos, rounded to a whole percent; 220 px gives 50 in the example
        // above.
        return Math.round((pos - radius) * 100 / (viewWidth - 2 * radius));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(radius, y, viewWidth - radius, y, linePaint);
        canvas.drawLine(leftPos, y, rightPos, y, rangePaint);
        canvas.drawCircle(leftPos, y, radius, thumbPaint);
        canvas.drawCircle(rightPos, y, radius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // x is clamped to the track so a thumb cannot leave it.
        float x = Math.max(radius, Math.min(viewWidth - radius, event.getX()));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // On a tie, as when both thumbs sit on one spot, the left thumb is taken.
                dragged = Math.abs(x - leftPos) <= Math.abs(x - rightPos) ? 1 : 2;
                if (listener != null) {
                    listener.onThumbMoved(dragged);
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragged == 1) {
                    // Each thumb stops at the other one, so leftPos never exceeds rightPos.
                    leftPos = Math.min(x, rightPos);
                } else if (dragged == 2) {
                    rightPos = Math.max(x, leftPos);
                } else {
                    // A move with no thumb chosen by a prior touch-down is consumed but changes
                    // nothing.
                    return true;
                }
                invalidate();
                if (listener != null) {
                    // Both percents and pixel positions are sent, along with the width, so the
                    // listener can work in either unit.
                    listener.onRangeChanged(toPercent(leftPos), (int) leftPos, toPercent(rightPos), (int) rightPos,
                            viewWidth, event.getAction() == MotionEvent.ACTION_UP ? 2 : 1);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The release ends the drag; the next touch-down chooses a thumb again.
                    dragged = 0;
                }
                break;
        }
        return true;
    }
}
