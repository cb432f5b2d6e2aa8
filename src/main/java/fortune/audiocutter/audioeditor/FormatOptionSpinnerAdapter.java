/*
 * Spinner adapter that builds each row for both the closed spinner and the dropdown through
 * buildItemView, inflating a new row on every call without reusing convertView. Positions 0 and 7
 * are centred header rows with no icon, and positions 1 to 6 and 8 to 13 are options with an
 * unselected radio. The option whose position equals the static VideoToMp3Activity.qualityIndex
 * shows the selected radio instead.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FormatOptionSpinnerAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private Context context;
	private List<String> items;

	public FormatOptionSpinnerAdapter(Context context,int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
	}

	/**
	 * Positions above 13 get no text and keep the layout's default icon.
	 */
	public View buildItemView(int postion, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.spinner_formate_list, parent,false);
		TextView txt = (TextView) view.findViewById(R.id.spiner_text);
		ImageView icon = (ImageView) view.findViewById(R.id.spiner_icon);
		
		if (postion == 0) {
			txt.setText(items.get(postion));
			txt.setGravity(Gravity.CENTER);			
			icon.setVisibility(View.GONE);
		} else if (postion == 1 || postion == 2 || postion == 3 || postion == 4 || postion == 5 || postion == 6) {
			icon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
		} else if (postion == 7) {
			txt.setText(items.get(postion));
			txt.setGravity(Gravity.CENTER);
			icon.setVisibility(View.GONE);
		} else if (postion == 8 || postion == 9 || postion == 10 || postion == 11 || postion == 12 || postion == 13) {
			icon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
		}
		
		// Runs after the layout step so it overrides the unselected radio; e.g. qualityIndex 9
		// marks the second option of the second group.
		if (postion == VideoToMp3Activity.qualityIndex) {
			icon.setBackgroundResource(R.drawable.select_redio);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) { // Get the drop down view
	
		return buildItemView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { // Get the Top View
		
		return buildItemView(position, convertView, parent);
	}
}
