/*
 * Gives each RecyclerView item the same left and right offset, so two neighbouring items sit twice
 * the spacing apart while top and bottom are left as they are.
 */
package fortune.audiocutter.audioeditor.gallery.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public HorizontalSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.right = spacing;
        outRect.left = spacing;
    }

}
