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
 * Spinner adapter for a short format list in which each row has a text and a radio icon. The row
 * at the static VideoToMp3Activity.formatSelection shows as selected. Both spinner views go
 * through buildItemView, which inflates a fresh spinner_formate_list row on every call without
 * reusing convertView.
 */
public class VideoFormatSpinnerAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private Context context;
	private List<String> items;

	public VideoFormatSpinnerAdapter(Context context,int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
	}

	/**
	 * Positions 0 to 3 get their text and an unselected radio; other positions keep the layout
	 * defaults.
	 */
	public View buildItemView(int postion, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.spinner_formate_list, parent,false);
		TextView txt = (TextView) view.findViewById(R.id.spiner_text);
		ImageView icon = (ImageView) view.findViewById(R.id.spiner_icon);

		if (postion == 0) {
			txt.setText(items.get(postion));
			icon.setBackgroundResource(R.drawable.unselect_redio);
		} else if (postion == 1 || postion == 2 || postion == 3) {
			icon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
		}
		
		// Runs last so it replaces the unselected radio; being static, formatSelection gives every
		// adapter of this kind the same marked row.
		if (postion == VideoToMp3Activity.formatSelection) {
			icon.setBackgroundResource(R.drawable.select_redio);
		}
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) { // Get the dropdownview
		
		return buildItemView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { // Get the Top View
		
		return buildItemView(position, convertView, parent);
	}

}
