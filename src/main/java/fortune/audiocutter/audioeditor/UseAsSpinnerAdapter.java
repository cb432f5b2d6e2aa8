package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter for four rows, each with a type icon and a radio. Row 0 uses the useas_music
 * icon, row 1 useas_ringtone, row 2 useas_alarm and row 3 useas_notification. The row matching the
 * static ListActivity.selectedType shows the selected radio. Both the closed spinner and the
 * dropdown go through buildItemView, which inflates a new spinner_rows row on every call without
 * reusing convertView.
 */
public class UseAsSpinnerAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private Context context;
	private List<String> items;

	public UseAsSpinnerAdapter(Context context,
			int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
	}

	/**
	 * Positions outside 0 to 3 get no text and no icons set, keeping the layout defaults.
	 */
	public View buildItemView(int postion, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.spinner_rows, parent,false);
		TextView txt = (TextView) view.findViewById(R.id.spiner_text);
		ImageView icon = (ImageView) view.findViewById(R.id.spiner_icon);
		ImageView radioIcon = (ImageView) view.findViewById(R.id.icon);

		if (postion == 0) {
			txt.setText(items.get(postion));
			radioIcon.setBackgroundResource(R.drawable.unselect_redio);
			icon.setBackgroundResource(R.drawable.useas_music);
		} else if (postion == 1) {
			radioIcon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
			icon.setBackgroundResource(R.drawable.useas_ringtone);
		} else if (postion == 2) {
			radioIcon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
			icon.setBackgroundResource(R.drawable.useas_alarm);
		} else if (postion == 3) {
			radioIcon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
			icon.setBackgroundResource(R.drawable.useas_notification);
		}
		
		// Checked after the type icons are set so only the radio changes; e.g. selectedType 2
		// marks the alarm row. Because selectedType is static, every adapter of this kind shows
		// the same selection.
		if (postion == ListActivity.selectedType) {
			radioIcon.setBackgroundResource(R.drawable.select_redio);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) { // Get the dropdown view
		
		return buildItemView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { // Get the Top View
		
		return buildItemView(position, convertView, parent);

	}
}
