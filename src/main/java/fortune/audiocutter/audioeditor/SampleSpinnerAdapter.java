/*
 * Spinner adapter whose rows show a text and a radio icon. The row at the activity's bitrateIndex
 * shows as selected. getView and getDropDownView both delegate to buildItemView, which inflates a
 * new spinner_sample_list row on every call and never reuses convertView.
 */
package fortune.audiocutter.audioeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SampleSpinnerAdapter extends ArrayAdapter<String> {
	private LayoutInflater inflater;
	private ListActivity activity;
	private List<String> items;

	public SampleSpinnerAdapter(ListActivity activity,int textViewResourceId,
			List<String> objects) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = objects;
	}

	/**
	 * Positions 0 to 3 get their text and an unselected radio, and any other position keeps the
	 * layout defaults. The bitrateIndex check runs last so it overrides that radio; e.g.
	 * bitrateIndex 2 marks the third row.
	 */
	public View buildItemView(int postion, View convertView, ViewGroup parent) {
		View view = inflater.inflate(R.layout.spinner_sample_list, parent,false);
		TextView txt = (TextView) view.findViewById(R.id.spiner_text);
		ImageView icon = (ImageView) view.findViewById(R.id.spiner_icon);

		if (postion == 0) {
			txt.setText(items.get(postion));
			icon.setBackgroundResource(R.drawable.unselect_redio);
		} else if (postion == 1 || postion == 2 || postion == 3) {
			icon.setBackgroundResource(R.drawable.unselect_redio);
			txt.setText(items.get(postion));
		}

		if (postion == activity.bitrateIndex) {
			icon.setBackgroundResource(R.drawable.select_redio);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView,ViewGroup parent) { 
		return buildItemView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildItemView(position, convertView, parent);
	}
}
