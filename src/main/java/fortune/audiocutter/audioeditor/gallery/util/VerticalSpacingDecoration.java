/*
 * Gives each RecyclerView item the same top and bottom offset, so stacked items sit twice the
 * spacing apart while left and right are left as they are.
 */
package fortune.audiocutter.audioeditor.gallery.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public VerticalSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
        outRect.top = spacing;
    }
}
