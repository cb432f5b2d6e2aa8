/*
 * Builds one list row per SongInfo for the player's track list. Each row shows the title, album
 * artwork, an "album | duration | extension" line, and an animated equalizer that runs only on the
 * row whose path matches the static playingPath. The constructor sets playingPath from
 * PlayerState, and getView compares each row's path against it ignoring case. Artwork comes either
 * from the media store through Picasso or, for files under the metadata-change folder, from the
 * picture embedded in the file, read with the shared MediaMetadataRetriever. Rows reuse inflated
 * views through a ViewHolder stored as the view's tag.
 */
package fortune.audiocutter.audioplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsalia.ffmpeg.servicestart;
import com.squareup.picasso.Picasso;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.audioplayer.util2.SongInfo;

import java.util.ArrayList;

public class PlayerListAdapter extends ArrayAdapter<SongInfo> {

	Context context;
	LayoutInflater inflater;
	ViewHolder holder;
	private String  fileExtension;
	public ArrayList<SongInfo> tracks;
	SongInfo currentTrack;
	/**
	 * Static, so every adapter instance shares it and each new adapter overwrites it.
	 */
	public static String playingPath;
	AnimationDrawable playingAnimation;
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private Bitmap pictureBitmap;
	private byte[] pictureBytes;
	/**
	 * A path containing this fragment anywhere selects the embedded-picture branch in getView.
	 */
	private String metadataMarker = "AudioEditorCutter/MetadataChange";
	Uri albumArtUri;

	public PlayerListAdapter(Context context, int resource,
			ArrayList<SongInfo> tracks) {
		super(context, resource, tracks);
		this.tracks = tracks;
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		// With shuffle on the path comes from songs, otherwise from playlist, both at
		// PlayerState.position. An empty list or out-of-range position is printed and playingPath
		// keeps its previous value.
		try {
			playingPath = PlayerState.shuffleOn ? PlayerState.songs
					.get(PlayerState.position).getPath() : PlayerState.playlist
					.get(PlayerState.position).getPath();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View newView = convertView;
		long albumId;

		// Enabled tracks skip binding and return the view held in the track's own tag, so that tag
		// must be a View or the cast throws.
		if (tracks.get(position).isEnabled()) {
			return (View) tracks.get(position).getTag();
		}

		holder = new ViewHolder();
		// A recycled view is reused only if it is a LinearLayout that already carries a holder; a
		// LinearLayout without a tag is replaced by a fresh inflate.
		if (convertView != null && convertView instanceof LinearLayout) {

			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				newView = inflater.inflate(
						R.layout.player_list_adapter_view, parent,
						false);
				holder = new ViewHolder();
				
					holder.albumImage = (ImageView) newView .findViewById(R.id.player_list_albume);
				
				holder.equalizerImage = (ImageView) newView
						.findViewById(R.id.player_list_zif);

				holder.titleText = (TextView) newView
						.findViewById(R.id.textViewSongName);

				holder.artistText = (TextView) newView
						.findViewById(R.id.textViewArtist);

				holder.durationText = (TextView) newView
						.findViewById(R.id.textViewDuration);

				// Giving the equalizer this animation list as its background is what lets the
				// later casts of getBackground() to AnimationDrawable succeed.
				holder.equalizerImage
						.setBackgroundResource(R.drawable.animation_list);

				newView.setTag(holder);

				System.gc();
			}

		} else {
			newView = inflater.inflate(R.layout.player_list_adapter_view,
					parent, false);

			holder = new ViewHolder();
				holder.albumImage = (ImageView) newView.findViewById(R.id.player_list_albume);
			
			holder.equalizerImage = (ImageView) newView
					.findViewById(R.id.player_list_zif);

			holder.titleText = (TextView) newView
					.findViewById(R.id.textViewSongName);

			holder.artistText = (TextView) newView
					.findViewById(R.id.textViewArtist);

			holder.durationText = (TextView) newView
					.findViewById(R.id.textViewDuration);

			holder.equalizerImage
					.setBackgroundResource(R.drawable.animation_list);

			newView.setTag(holder);
		}
		// currentTrack and holder are instance fields overwritten on every call, so later steps
		// read whichever row was bound last.
		currentTrack = tracks.get(position);
		holder.titleText.setText(currentTrack.toString());
		


try{
	// Files from the metadata-change folder show their embedded picture instead of the album art
	if (!currentTrack.getPath().contains(metadataMarker)) {

		albumId = currentTrack.getAlbumId();
		albumArtUri = MediaUtils.getAlbumArtUri(context, albumId);

		Picasso.with(context).load(albumArtUri).resize(100, 100).placeholder(R.drawable.player_list_icon).into(holder.albumImage);

		// Only the row matching playingPath shows its animation running; every other row has it
		// stopped and hidden.
		if (!currentTrack.getPath().equalsIgnoreCase(playingPath)) {
			playingAnimation = (AnimationDrawable) holder.equalizerImage
					.getBackground();

			playingAnimation.stop();

			holder.equalizerImage.setVisibility(View.INVISIBLE);
		} else {
			holder.equalizerImage.setVisibility(View.VISIBLE);
			playingAnimation = (AnimationDrawable) holder.equalizerImage
					.getBackground();

			playingAnimation.start();
		}

		String duration = servicestart.getTimeForTrackFormat(currentTrack
				.getDuration());

		// Takes the text after the last dot of the trimmed path, so "/music/song.mp3" yields
		// "mp3"; with no dot, lastIndexOf gives -1 and the whole trimmed path is used.
		fileExtension=currentTrack.getPath().trim().substring(currentTrack.getPath().trim().lastIndexOf(".") + 1, currentTrack.getPath().trim().length());

		holder.artistText.setText(currentTrack.getAlbum() + "  |  "
				+ duration+"  |  "+fileExtension);
		
		// Tracks outside the metadata-change folder return here, so the block after the try runs
		// only for marker files.
		return newView;
	} else {
		// If the file cannot be opened, control jumps to the catch and the row is returned with
		// only its title set.
		retriever.setDataSource(currentTrack.getPath());
		pictureBytes = retriever.getEmbeddedPicture();

		if (pictureBytes != null) {
			pictureBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0,
					pictureBytes.length);
			holder.albumImage.setImageBitmap(pictureBitmap);
		} else {
			// Without an embedded picture the image is cleared and the icon is set as the
			// background.
			holder.albumImage.setImageBitmap(null);
			holder.albumImage
					.setBackgroundResource(R.drawable.player_list_icon);
		}
	}
}catch(Exception e){
	e.printStackTrace();
	return newView;
}
		

		// Reached only for marker files after the picture is set; it applies the same equalizer
		// and info-line logic, and any failure is ignored, leaving the row as it stands.
		try {
			if (!currentTrack.getPath().equalsIgnoreCase(playingPath)) {
				playingAnimation = (AnimationDrawable) holder.equalizerImage
						.getBackground();

				playingAnimation.stop();

				holder.equalizerImage.setVisibility(View.INVISIBLE);
			} else {
				holder.equalizerImage.setVisibility(View.VISIBLE);
				playingAnimation = (AnimationDrawable) holder.equalizerImage
						.getBackground();

				playingAnimation.start();
			}

			String duration = servicestart.getTimeForTrackFormat(currentTrack
					.getDuration());
			fileExtension=currentTrack.getPath().trim().substring(currentTrack.getPath().trim().lastIndexOf(".") + 1, currentTrack.getPath().trim().length());
			holder.artistText.setText(currentTrack.getAlbum() + "  |  "
					+ duration+"  |  "+fileExtension);
		} catch (Exception e) {
		}

		return newView;
	}

	/**
	 * Caches the row's child views so a recycled row is bound without repeated findViewById calls.
	 */
	private class ViewHolder {

		ImageView albumImage;
		ImageView equalizerImage;
		TextView artistText;
		TextView durationText;
		TextView titleText;

	}

}
