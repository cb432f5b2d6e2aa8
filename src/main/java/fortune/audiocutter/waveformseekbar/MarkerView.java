/*
 * Forwards the touch, focus, key and draw events of an image view to one MarkerListener, which
 * does all the moving; the view keeps no position of its own. A touch first asks for focus, and
 * then reports the screen x on down and on each move.
 */
package fortune.audiocutter.waveformseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A draggable start or end marker over the waveform. Touches report screen x (getRawX), since
 * the marker itself moves under the finger. DPAD left/right move it by a step that grows while
 * the key repeats.
 */
public class MarkerView extends ImageView {

    /**
     * Each marker callback passes the marker itself, so one listener can serve several markers and
     * tell them apart.
     */
    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float x);

        void markerTouchMove(MarkerView marker, float x);

        void markerTouchEnd(MarkerView marker);

        void markerFocus(MarkerView marker);

        /**
         * Velocity is the step from onKeyDown, one plus the key's repeat count.
         */
        void markerLeft(MarkerView marker, int velocity);

        void markerRight(MarkerView marker, int velocity);

        void markerEnter(MarkerView marker);

        /**
         * Called on release of every key, not only the DPAD keys handled in onKeyDown.
         */
        void markerKeyUp();

        void markerDraw();
    }

    private MarkerListener listener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable so the view can take key events and fire onFocusChanged.
        this.setFocusable(true);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.requestFocus();
                this.listener.markerTouchStart(this, event.getRawX());
                break;
            case MotionEvent.ACTION_MOVE:
                this.listener.markerTouchMove(this, event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                this.listener.markerTouchEnd(this);
                break;
        }
        // Every action is consumed, including ACTION_DOWN; without that the MOVE and UP of the
        // gesture would not reach this view.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // The listener is checked here because focus can change before setListener has been
        // called.
        if (gainFocus && this.listener != null) {
            this.listener.markerFocus(this);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first press has repeat count 0, so step 1; with the key held, the fifth repeat sends
        // step 6, so the marker speeds up.
        int step = 1 + event.getRepeatCount();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                this.listener.markerLeft(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                this.listener.markerRight(this, step);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                this.listener.markerEnter(this);
                return true;
        }
        // Other keys keep the ImageView default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        this.listener.markerKeyUp();
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.listener != null) {
            // The listener hears of every redraw of the marker.
            this.listener.markerDraw();
        }
    }
}
