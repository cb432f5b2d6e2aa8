/*
 * Feeds a list of audio items into a ListView and builds each row with its title, album and
 * artist, duration, file extension and a thumbnail. A row whose item is flagged selected skips all
 * of that and returns the view stored on the item itself. If an item's path contains the marker
 * folder, its art is read from the file's embedded picture through one static retriever. Other
 * items get art loaded by Picasso from their album id. The holder, extension and bitmap fields are
 * overwritten on each call, so they only describe the row being built.
 */
package fortune.audiocutter.audioeditor.NewFilePicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsalia.ffmpeg.servicestart;
import com.squareup.picasso.Picasso;

import fortune.audiocutter.audioeditor.AudioFile;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.util2.MediaUtils;

import java.util.List;

public class FileAdapter extends BaseAdapter {

	/**
	 * May be null, in which case getCount reports 0. getItem and getView index it directly.
	 */
	List<AudioFile> files;
	LayoutInflater inflater;
	private Bitmap albumArt;
	FileViewHolder holder;

	Context context;
	private byte[] embeddedPicture;
	public static int typeCount = 2;


	public FileAdapter(Context context, List<AudioFile> files) {
		this.files = files;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (this.files != null)

			return files.size();
		else
			return 0;

	}

	@Override
	public Object getItem(int i) {
		return files.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids follow list order rather than the item.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Relies on the item's tag already holding its row view before it is marked selected,
		// since the tag is cast straight to View.
		if (files.get(position).getSelected()) {
			// selected rows use the view kept on the item
			return (View) files.get(position).getTag();
		} else {
			// A view is reused only when it is a LinearLayout carrying a holder tag. Anything else
			// gets a freshly inflated row.
			if ((convertView != null)
					&& (convertView instanceof LinearLayout)) {
				if (convertView.getTag() != null) {
					holder = (FileViewHolder) convertView.getTag();
				} else {
					holder = new FileViewHolder();

					convertView = this.inflater.inflate(R.layout.audio_list_adaptor,
							null);
					holder.thumbnail = ((ImageView) convertView
							.findViewById(R.id.icon));
					holder.upIcon = ((ImageView) convertView.findViewById(R.id.up));
					holder.nameView = ((TextView) convertView
							.findViewById(R.id.videoname));
					holder.typeView = ((TextView) convertView
							.findViewById(R.id.videostype));
					holder.sizeView = ((TextView) convertView
							.findViewById(R.id.videosize));

					convertView.setTag(holder);
					System.gc();
				}

			} else {
				holder = new FileViewHolder();

				convertView = this.inflater.inflate(R.layout.audio_list_adaptor,
						null);
				holder.thumbnail = ((ImageView) convertView
						.findViewById(R.id.icon));
				holder.upIcon = ((ImageView) convertView.findViewById(R.id.up));
				holder.nameView = ((TextView) convertView
						.findViewById(R.id.videoname));
				holder.typeView = ((TextView) convertView
						.findViewById(R.id.videostype));
				holder.sizeView = ((TextView) convertView
						.findViewById(R.id.videosize));

				convertView.setTag(holder);

			}

			holder.nameView.setText(files.get(position).getTitle());
			((View) holder.upIcon.getParent()).setVisibility(View.GONE);
			// If formatting throws, the stack trace is printed and the type and size texts keep
			// whatever a recycled row last showed.
			try {
				String duration = servicestart.getTimeForTrackFormat(files
						.get(position).getDuration());

				String filePath = files.get(position).getPath();
				// Takes the text after the last dot, e.g. "/music/song.mp3" gives "mp3". With no
				// dot, lastIndexOf gives -1, so the whole trimmed path is used.
				extension = filePath.trim().substring(
						(filePath.trim().lastIndexOf(".") + 1),
						filePath.trim().length());
				holder.typeView.setText(files.get(position).getAlbum()
						+ " | "
						+ files.get(position).getArtist());
				holder.sizeView.setText(duration + "  |  " + extension);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The marker is matched anywhere in the path, not only as a prefix.
			if (files.get(position).getPath().contains(metadataMarker)) {

				// One retriever is shared by all rows of every adapter and pointed at each path in turn.
				retriever.setDataSource(files.get(position).getPath().toString());
				embeddedPicture = retriever.getEmbeddedPicture();
				// With no embedded picture, the bitmap is cleared and the list_song drawable is
				// set as background instead.
				if (embeddedPicture != null) {
					albumArt = BitmapFactory.decodeByteArray(embeddedPicture, 0,
							embeddedPicture.length);
					holder.thumbnail.setImageBitmap(albumArt);
				} else {
					holder.thumbnail.setImageBitmap(null);
					holder.thumbnail
							.setBackgroundResource(R.drawable.list_song);

				}

			} else {
				// Loads asynchronously, resized to 100x100, with list_song shown until the image
				// arrives.
				Picasso.with(context)
						.load(MediaUtils.getAlbumArtUri(context,
								files.get(position).getAlbumId())).resize(100, 100)
						.placeholder(R.drawable.list_song).into(holder.thumbnail);

			}
			holder.position = position;

			return convertView;
		}
	}

	private static MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private String extension ;
	private String metadataMarker = "AudioEditorCutter/MetadataChange";

}
