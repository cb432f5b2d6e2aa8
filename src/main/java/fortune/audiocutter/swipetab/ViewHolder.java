/*
 * Holds one list row's views and position for reuse by getView.
 */
package fortune.audiocutter.swipetab;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    ImageView icon;
    TextView titleView;
    TextView typeView;
    TextView sizeView;
    int position;
}
