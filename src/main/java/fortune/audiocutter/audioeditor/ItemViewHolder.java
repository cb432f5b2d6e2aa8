/*
 * Holds the icon, title and up image views found in one list row.
 */
package fortune.audiocutter.audioeditor;

import android.widget.ImageView;
import android.widget.TextView;

class ItemViewHolder {
	ImageView iconView;
	TextView titleView;
	ImageView upView;
}
