/*
 * Shows AudioFile entries in merge_list_adapter rows with an icon, the title, and a line of album,
 * formatted duration and file extension, reusing recycled rows through a ListRowHolderAlt kept as
 * the row's tag. The list lives in a static field, so all instances and any code reading
 * MergeListAdapter.items share one list, and each new adapter replaces it.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalia.ffmpeg.servicestart;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MergeListAdapter extends BaseAdapter {
	public MergeActivity activity;
	public static ArrayList<AudioFile> items;
	private LayoutInflater inflater;
	
	public MergeListAdapter(MergeActivity activity,ArrayList<AudioFile> list) {
		this.activity = activity;       
		this.inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items=list;
			
	}

	@Override 
	public int getCount() {
		return items.size();
	}
	@Override 
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override 
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings({ "deprecation" })
	@SuppressLint("CutPasteId") 
	@Override 
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListRowHolderAlt holder;
		View row = null;
		
		// A first-time row is inflated and its views cached in a new holder set as the tag; a
		// recycled row reuses that holder instead of searching its views again.
		if (convertView == null) {
			holder = new ListRowHolderAlt();
			row = inflater.inflate(R.layout.merge_list_adapter, null);
			holder.icon = (ImageView) row.findViewById(R.id.icon);
			holder.titleView = (TextView) row.findViewById(R.id.videoname);
			holder.durationView = (TextView) row.findViewById(R.id.videostype);
			holder.artistView = (TextView) row.findViewById(R.id.videosize);
			holder.thumbnail=(ImageView) row.findViewById(R.id.up);
			row.setTag(holder);
			
		
			System.gc();
		}else{
			holder = (ListRowHolderAlt) convertView.getTag();
			row = convertView;
		}
		
		// Without album art the icon comes from the label: "R" ringtone, "A" alarm, "N"
		// notification, and anything else, including null, the song icon.
		Bitmap albumArt= AudioFile.loadAlbumArt(items.get(position).getAlbumId());
		if(albumArt==null){
		   
		    if("R".equals(items.get(position).getLabel())){
				holder.icon.setImageResource(R.drawable.list_ringtone);
			}
			else if("A".equals(items.get(position).getLabel())){
				holder.icon.setImageResource(R.drawable.list_alarm);
			}
			else if("N".equals(items.get(position).getLabel())){
				holder.icon.setImageResource(R.drawable.list_notification);
			}else{
				holder.icon.setImageResource(R.drawable.list_song);
			}
		}else{
			// With album art the bitmap is shown, but the labels R, A and N still replace it with
			// their type icon; only other labels keep the art.
			holder.icon.setImageBitmap(AudioFile.loadAlbumArt(items.get(position).getAlbumId()));
					if("R".equals(items.get(position).getLabel())){
						holder.icon.setImageResource(R.drawable.list_ringtone);
					}
					else if("A".equals(items.get(position).getLabel())){
						holder.icon.setImageResource(R.drawable.list_alarm);
					}
					else if("N".equals(items.get(position).getLabel())){
						holder.icon.setImageResource(R.drawable.list_notification);
					}
		}
		    
			holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
			
			holder.titleView.setText(items.get(position).getTitle());			
			String duration = servicestart.getTimeForTrackFormat(items.get(position).getDuration());
			// The trailing text is everything after the last dot of the trimmed path:
			// "/music/song.mp3" gives "mp3", and a path without a dot gives the whole path, since
			// lastIndexOf returns -1 and the substring then starts at 0.
			holder.durationView.setText(items.get(position).getAlbum()+"  |  "+duration+"  |  "+items.get(position).getPath().trim().substring(items.get(position).getPath().trim().lastIndexOf(".")+1, items.get(position).getPath().trim().length()));
			holder.artistView.setText("");
			// Records which position was last bound to this row.
			holder.position=position;
			
			

		return row;

	}
	
}
