/*
 * Drag mode starts with startDrag and ends with stopDrag; while dragPosition holds a position,
 * every touch goes to the drag logic instead of GridView's scrolling and clicks. The view only
 * reports moves. The OnDragListener must reorder the adapter's list, and the view then refreshes
 * the adapter so the cells redraw in the new order.
 */
package fortune.audiocutter.audioeditor.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.GridView;

/**
 * A GridView whose items can be dragged to a new place after startDrag. While dragging, each
 * move over another item reports the step to the OnDragListener, which reorders the list; lifting
 * the finger reports the drop.
 */
public class Ig_DynamicGridView extends GridView {

    public interface OnDropListener {
        void onDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDropListener dropListener;
    private OnDragListener dragListener;
    /**
     * The position the dragged item occupies now; INVALID_POSITION means no drag is in progress.
     */
    private int dragPosition = INVALID_POSITION;

    public Ig_DynamicGridView(Context context) {
        super(context);
    }

    public Ig_DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Ig_DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void startDrag(int position) {
        dragPosition = position;
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    public void stopDrag() {
        dragPosition = INVALID_POSITION;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside a drag the grid behaves as a plain GridView.
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                // Each report goes from the last hovered position to the current one. For example,
                // dragging item 2 over item 5 reports (2, 5), and moving on to 6 then reports (5,
                // 6). Gaps between cells give INVALID_POSITION and are ignored.
                if (position != INVALID_POSITION && position != dragPosition) {
                    if (dragListener != null) {
                        dragListener.onDragPositionsChanged(dragPosition, position);
                    }
                    dragPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a drop listener set, that listener must call stopDrag; otherwise the view
                // stays in drag mode and keeps consuming touches.
                if (dropListener != null) {
                    dropListener.onDrop();
                } else {
                    stopDrag();
                }
                break;
        }
        return true;
    }
}
