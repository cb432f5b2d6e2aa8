/*
 * Groups one list row's icon, thumbnail, title, artist and duration views with the row's position.
 */
package fortune.audiocutter.audioeditor;

import android.widget.ImageView;
import android.widget.TextView;

class ListRowHolderAlt {

    ImageView icon;
    TextView   titleView;
    TextView   artistView;
    ImageView  thumbnail;
    TextView   durationView;
    int position;
}
