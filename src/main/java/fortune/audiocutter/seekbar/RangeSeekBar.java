/*
 * The selection is held as two fractions from 0 to 1, and values are mapped to and from the
 * absolute range only when read or set. A touch-down grabs the nearer thumb if it lies within two
 * radii; moves drag that thumb, and the release or cancel ends the drag. Values come back in the
 * same Number type as the absolute minimum.
 */
package fortune.audiocutter.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum. The setters
 * only move the thumbs; the listener hears of moves made by touch.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean fromUser);
    }

    /**
     * PlaybackSeekBar draws directly with paint, thumbRadius, toScreenX and the normalized values,
     * so these stay package-private.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This field is kept only for its runtime type, which toValue copies.
     */
    private final T absoluteMinValue;
    private final double absoluteMin, absoluteMax;
    /**
     * Touch keeps normalizedMin at or below normalizedMax. The setters clamp each value to 0..1
     * but do not order the two against each other.
     */
    double normalizedMin = 0d, normalizedMax = 1d;
    final float thumbRadius;
    // 0 none, 1 the start thumb, 2 the end thumb
    private int pressedThumb = 0;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        // The thumb radius is 12 dp; it also sets the view's height and the track's inset.
        thumbRadius = 12 * getResources().getDisplayMetrics().density;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        normalizedMin = toNormalized(value);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = toNormalized(value);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double toNormalized(T value) {
        if (absoluteMax == absoluteMin) {
            // When the two bounds are equal every value maps to 0, which avoids dividing by zero.
            return 0d;
        }
        // Example: with bounds 0 and 200, the value 50 gives 0.25 and 250 is clamped to 1.
        return Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: with Integer bounds 0 and 200, a fraction of 0.333 gives 66.6, which rounds to
        // 67.
        double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        }
        if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        // Any type other than Integer, Long or Float falls through to Double here.
        return (T) Double.valueOf(value);
    }

    float toScreenX(double normalized) {
        // The track is inset by one radius at each end. Example: width 400 and radius 24 leave 352
        // px, so 0.5 maps to 24 + 176 = 200.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always three radii; an unspecified width falls back to 200 px.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(toScreenX(0d), y, toScreenX(1d), y, paint);
        paint.setColor(Color.rgb(79, 162, 242));
        canvas.drawLine(toScreenX(normalizedMin), y, toScreenX(normalizedMax), y, paint);
        canvas.drawCircle(toScreenX(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toScreenX(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar declines every touch, so the touches pass to views behind it.
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toScreenX(normalizedMin));
                float toMax = Math.abs(x - toScreenX(normalizedMax));
                // Touches farther than two radii from both thumbs are declined and left for other
                // views.
                if (Math.min(toMin, toMax) > 2 * thumbRadius) {
                    return false;
                }
                // On a tie (thumbs on one spot) the side of the touch decides.
                pressedThumb = toMin < toMax || (toMin == toMax && x < toScreenX(normalizedMin)) ? 1 : 2;
                setPressed(true);
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == 0) {
                    return false;
                }
                double width = getWidth() - 2 * thumbRadius;
                // The fraction is clamped to 0..1, and a view too narrow for its thumbs yields 0.
                double n = width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
                if (pressedThumb == 1) {
                    normalizedMin = Math.min(n, normalizedMax);
                } else {
                    normalizedMax = Math.max(n, normalizedMin);
                }
                // Up and cancel both apply the final position before ending the drag.
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    pressedThumb = 0;
                    setPressed(false);
                }
                invalidate();
                if (listener != null) {
                    // The listener is told on every move, not just on release.
                    listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue(), true);
                }
                return true;
        }
        // Other actions, such as extra pointers going down, are not handled.
        return false;
    }
}
