/*
 * Spinner adapter for the gallery's folder names. The closed spinner uses ArrayAdapter's default
 * view built from the given layout. Each drop-down row shows the folder name and a dot that marks
 * the entry the activity's folderSpinner currently has selected.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fortune.audiocutter.audioeditor.R;

import java.util.List;

public class DotSpinnerAdapter extends ArrayAdapter<String> {
	LayoutInflater inflater;
	Ig_GalleryActivityNew activity;
	List<String> items;
	int layoutRes;

	public DotSpinnerAdapter(final Ig_GalleryActivityNew galleryActivity,
                             final List<String> list, final int resource) {
		super(galleryActivity, resource, list);
		activity = galleryActivity;
		inflater = ((LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE));
		items = list;
		layoutRes = resource;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public View getDropDownView(final int position, final View convertView,
			final ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused. The dot is ig_dot2
		// when this position equals folderSpinner's selected position and ig_dot1 otherwise, so
		// the activity's spinner must exist before the drop-down opens.
		final View view = inflater.inflate(
				R.layout.ig_speener_new_adapter, parent, false);

        ((TextView) view.findViewById(R.id.image))
                .setBackgroundResource(activity.folderSpinner.getSelectedItemPosition() == position ? R.drawable.ig_dot2 : R.drawable.ig_dot1);
		((TextView) view.findViewById(R.id.company))
				.setText(items.get(position));
		return view;

	}

}
