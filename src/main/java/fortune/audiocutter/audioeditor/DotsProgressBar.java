/*
 * Draws an indeterminate progress indicator: a horizontal row of equal dots in a pale color,
 * except for one black dot that walks back and forth. A ProgressTicker posted on the view's
 * Handler moves the active index every 300 ms and invalidates the view, so onDraw repaints with
 * the new dot. start() resets the walk and restarts the tick chain; it is called on construction
 * and on attach, and detaching removes the pending tick. onMeasure fixes the height at one dot
 * diameter plus vertical padding.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class DotsProgressBar extends View {

    private Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This Handler is bound to the looper of the thread that creates the view, so ticks run on
     * that thread and can change the fields and call invalidate.
     */
    private Handler handler = new Handler();
    /**
     * This is the index of the black dot. After start it is -1, so no dot is highlighted until the
     * first tick.
     */
    private int activeDot = 0;
    private int width;
    private int height;

    private float dotRadius; // внешний радиус точки
    private int dotSpacing = 7; // расст-е между шариками
    private int dotCount = 6; // кол-во шариков

    private int direction = 1; // напр-е смещениея

    private Runnable ticker = new ProgressTicker();

    public DotsProgressBar(Context context) {
        super(context);

        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DotsProgressBar(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Radius and spacing are raw pixels and are not scaled by screen density.
        dotRadius = 8;
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setColor(Color.parseColor("#000000"));
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setColor(Color.parseColor("#F0E8D0"));
        start();

    }

    public void start() {
        // Resetting to -1, moving forward, puts the next tick at the start of the row. Removing the
        // pending tick keeps one repeating chain instead of stacking one per call.
        activeDot = -1;
        direction = 1;
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint;
        float radius;
        float dotY = height / 2;
        // This is the x of the first dot center: the row's total width (all diameters plus the
        // gaps) is subtracted and the remainder halved. For example, width 400 with 6 dots of
        // radius 8 and spacing 7 gives (400 - 96 - 35) / 2 = 134.5, and each later center lies 23
        // pixels further right.
        float dotX = (width - (dotCount * dotRadius * 2) - (dotCount - 1) * dotSpacing) / 2;
        for (int i = 0; i < dotCount; i++) {
            if (i == activeDot) {
                radius = dotRadius;
                paint = activePaint;
            } else {
                radius = dotRadius;
                paint = inactivePaint;
            }

            canvas.drawCircle(dotX, dotY, radius, paint);
            dotX += dotRadius * 2 + dotSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        // Width takes whatever the parent offers. Height ignores the height spec and is the dot
        // diameter plus top and bottom padding, e.g. 16 px with no padding.
        height = (int) this.dotRadius * 2 + getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(width, height);
    }

    // moves the active dot back and forth along the row
    class ProgressTicker implements Runnable {

        @Override
        public void run() {
            // Past the left end the dot jumps to index 1 moving right; past the right end it goes
            // to dotCount - 2 moving left. With 6 dots the sequence is 0,1,2,3,4,5,4,3,2,1,0,1,…,
            // so each end dot shows once per pass. A single dot (dotCount - 2 < 0) stays at 0.
            activeDot += direction;

            if (activeDot < 0) {
                activeDot = 1;
                direction = 1;
            } else if (activeDot > (dotCount - 1)) {
                if (dotCount - 2 >= 0) {
                    activeDot = dotCount - 2;
                    direction = -1;
                } else {
                    activeDot = 0;
                    direction = 1;
                }
            }

            invalidate();
            // Reposting itself keeps the loop running until the pending tick is removed, as
            // start() and onDetachedFromWindow() do.
            handler.postDelayed(ticker, 300);
        }
    }

    /**
     * This does not remeasure or redraw by itself. The next tick's invalidate draws the new count,
     * and the bounce rule pulls back an activeDot beyond the new last index.
     */
    public void setDotsCount(int dotCount) {
        this.dotCount = dotCount;
    }
}
