/*
 * Groups the image and text views of one list row with that row's position.
 */
package fortune.audiocutter.audioeditor;

import android.widget.ImageView;
import android.widget.TextView;

class ListRowHolder {

    ImageView thumbnail;
    TextView titleView;
    TextView subtitleView;
    TextView detailView;
    ImageView icon;
    int position;
}
