/*
 * Shows folders in a ListView from a map of folder path to item count, ordered by path. Each row
 * shows the folder's last path segment, its full path, its count looked up in the map by path, and
 * a folder icon. getItem and getItemId return null and 0, so callers read the folder at a position
 * from folderPaths directly, as NewFilePicker does.
 */
package fortune.audiocutter.audioeditor.NewFilePicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fortune.audiocutter.audioeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FolderAdapter extends BaseAdapter {

	List<String> folderPaths;
	List<Integer> folderCountList;
	Map<String, Integer> folderCounts;
	private LayoutInflater inflater;

	public FolderAdapter(Map<String, Integer> folderCounts, Context context) {
		this.folderCounts = folderCounts;
		folderPaths = new ArrayList<String>(folderCounts.keySet());
		// Built in the map's iteration order and not sorted along with folderPaths. getView reads
		// counts from the map by path instead.
		folderCountList = new ArrayList<Integer>(folderCounts.values());
		// Natural String order is case-sensitive, e.g. "/sdcard/Music" sorts before
		// "/sdcard/music" because uppercase letters come first.
		Collections.sort(folderPaths);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return folderPaths.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class FolderViewHolder {
		ImageView icon;
		TextView nameView;
		TextView pathView;
		TextView countView;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		FolderViewHolder holder;
		if (view == null) {
			holder = new FolderViewHolder();
			// Passing the parent with false gives the row proper layout params without attaching
			// it yet.
			view = inflater.inflate(R.layout.new_file_list_item, parent, false);
			holder.icon = (ImageView) view.findViewById(R.id.file_icon);
			holder.nameView = (TextView) view.findViewById(R.id.folder_name);
			holder.pathView = (TextView) view.findViewById(R.id.folder_path);
			holder.countView = (TextView) view.findViewById(R.id.folder_count);
			view.setTag(holder);
		} else {
			holder = (FolderViewHolder) view.getTag();
		}

		File file = new File(folderPaths.get(position));
		// getName keeps only the last segment, e.g. "/sdcard/Music" shows as "Music".
		holder.nameView.setText(file.getName());
		holder.pathView.setText(folderPaths.get(position));
		// The map is held by reference, so the count reflects its current value for that path.
		holder.countView.setText(""
				+ String.valueOf(folderCounts.get(folderPaths.get(position))));
		holder.icon.setBackgroundResource(R.drawable.foldericon);
		return view;
	}

}
