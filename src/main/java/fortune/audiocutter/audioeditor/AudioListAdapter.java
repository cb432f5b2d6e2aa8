/*
 * Backs the audio file list in ListActivity: getView fills one row per AudioFile with a title, a
 * detail line, a subtitle line and a thumbnail, and each row's options icon opens a dialog for
 * that position. The dialog's edit action branches on the static ListActivity.activityMode string
 * (trim, mixing, metadata, convertformate, add), while the detail, share and delete actions behave
 * the same in every mode. The delete action is the exception: it refuses files currently picked
 * for a mix or a merge. State is shared through static fields on ListActivity and through
 * AudioUtils.songs, and the row position travels to the dialog as the icon's view tag.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;
import com.squareup.picasso.Picasso;

import fortune.audiocutter.audioplayer.util2.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

@SuppressLint("NewApi")
public class AudioListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Scratch field overwritten by getView with the current row's extension just before it is
	 * shown.
	 */
	String extension = "";
	ArrayList<AudioFile> items;
	/**
	 * A single retriever serves all rows; getView points it at a new data source for each file
	 * that takes the embedded-artwork path.
	 */
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private byte[] pictureData;
	private Bitmap albumArt;
	private ListActivity activity;
	/**
	 * Paths containing this substring get their thumbnail from artwork embedded in the file rather
	 * than through Picasso.
	 */
	private String metadataTag = "AudioEditorCutter/MetadataChange";
	private int iconRes;
	private String fileType = "";
	/**
	 * Static, so the value picked by the most recent constructor is visible to every adapter and
	 * caller; it stays 2 until a list of more than three items is loaded.
	 */
	public static int layoutStyle = 2;

	public AudioListAdapter(ListActivity activity,
			ArrayList<AudioFile> audioFiles) {
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.items = audioFiles;
		// A null list or one with three or fewer items leaves the previous static style untouched.
		if ((this.items != null) && (this.items.size() > 3)) {
			layoutStyle = randomLayoutStyle();
		}
	}

	/**
	 * Returns 1 or 2: nextInt(3) yields 0, 1 or 2 and 0 is mapped to 1, so 1 comes up twice as
	 * often as 2.
	 */
	public int randomLayoutStyle() {
		Random random = new Random();
		int i = random.nextInt(3);
		if (i == 0)
			i = 1;
		return i;
	}

	void showOptionsDialog(View view) {
		// The view is the row's options icon, whose tag getView set to the bound position;
		// currentSong is updated even when no dialog follows.
		final int position = (Integer) view.getTag();
		ListActivity.currentSong = items.get(position);
		final String path = items.get(position).getPath();

		// Takes everything after the last dot, e.g. "/music/song.MP3" gives "MP3"; the checks
		// below are case-sensitive, so that value does not match "mp3". With no dot, lastIndexOf
		// returns -1 and the whole trimmed path is used.
		final String extension = path.trim().substring(
				path.trim().lastIndexOf(".") + 1, path.trim().length());

		// Items marked selected get no options dialog.
		if (items.get(position).getSelected() != true) {
			final Dialog dialog = new Dialog(activity, R.style.CustomStyle);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.input_dialog_option);
			LinearLayout editLayout = (LinearLayout) dialog
					.findViewById(R.id.list_dialog_edit);
			LinearLayout detailLayout = (LinearLayout) dialog
					.findViewById(R.id.list_dialog_detail_info);
			LinearLayout shareLayout = (LinearLayout) dialog
					.findViewById(R.id.list_dialog_share);
			LinearLayout deleteLayout = (LinearLayout) dialog
					.findViewById(R.id.list_dialog_delete);

			ImageView iconView = (ImageView) dialog
					.findViewById(R.id.list_option_icon);
			TextView nameView = (TextView) dialog
					.findViewById(R.id.list_option_name);

			TextView titleView = (TextView) dialog
					.findViewById(R.id.list_dialog_title);
			// If reading the title throws, a fixed placeholder title is shown instead.
			try {
				titleView.setText(items.get(position).getTitle());
			} catch (Exception e) {
				titleView.setText("Unknown Titte");
			}

			// The mode picks the edit action's icon and label; a mode not listed here keeps the
			// layout's defaults.
			if (ListActivity.activityMode.equals("trim")) {
				iconView.setImageResource(R.drawable.d_trim);
				nameView.setText(R.string.main_activity_trim_button);
			} else if (ListActivity.activityMode.equals("add")) {
				iconView.setImageResource(R.drawable.d_merge);
				nameView.setText(R.string.add_audio_button_text);
			} else if (ListActivity.activityMode.equals("convertformate")) {
				iconView.setImageResource(R.drawable.d_convert);
				nameView.setText(R.string.main_activity_convert_button);
			} else if (ListActivity.activityMode.equals("metadata")) {
				iconView.setImageResource(R.drawable.d_tag);
				nameView.setText(R.string.main_activity_tag_button);
			} else if (ListActivity.activityMode.equals("mixing")) {
				iconView.setImageResource(R.drawable.d_mix);
				nameView.setText(R.string.main_activity_mix_button);
			}

			try {
				editLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if ("trim".equals(ListActivity.activityMode)) {
							// Only these lower-case extensions open the editor; anything else
							// shows an unsupported-format toast.
							if (extension.equals("3gpp")
									|| extension.equals("3gp")
									|| extension.equals("mp3")
									|| extension.equals("aac")
									|| extension.equals("amr")
									|| extension.equals("m4a")
									|| extension.equals("wav")) {
								activity.openEditor(path.toString());
							} else {
								Toast.makeText(
										activity,
										R.string.msg_when_audioformat_not_support,
										Toast.LENGTH_SHORT).show();
							}
						}

						else if ("mixing".equals(ListActivity.activityMode)) {

							activity.mixingLayout.setVisibility(View.VISIBLE);
							// Mixing holds at most two songs: a pick fills the first empty slot,
							// and a third pick only shows a toast.
							if (ListActivity.firstSong != null
									&& ListActivity.secondSong != null) {
								Toast toast = Toast
										.makeText(
												activity,
												R.string.mix_alert_select_after_two_song,
												Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM
										| Gravity.LEFT, 20, 200);
								toast.show();
							} else {

								if (ListActivity.firstSong == null) {
									ListActivity.firstSong = items
											.get(position);
									activity.firstSongName
											.setText(ListActivity.firstSong
													.getTitle());
								} else if (ListActivity.secondSong == null) {
									ListActivity.secondSong = items
											.get(position);
									activity.secondSongName
											.setText(ListActivity.secondSong
													.getTitle());
								}
							}
							// Once both slots are filled, the start button is recoloured to mark
							// that mixing can begin.
							if (ListActivity.firstSong != null
									&& ListActivity.secondSong != null) {
								activity.startMixingButton.setBackgroundColor(Color
										.parseColor("#030576"));
							}
						}

						else if ("metadata".equals(ListActivity.activityMode)) {
							// Only mp3 files open the tag editor; other formats do nothing in this
							// mode.
							if (extension.equals("mp3")) {
								Intent in = new Intent(activity,
										MetaInputActivity.class);
								ListActivity.metaSong = null;
								// The tapped item is stored in the static metaSong before the tag
								// screen starts, and its path is also passed as the "key" extra.
								ListActivity.metaSong = items.get(position);
								in.putExtra("key", path.toString());
								activity.startActivity(in);
							}
						}

						else if ("convertformate"
								.equals(ListActivity.activityMode)) {
							activity.showConvertDialog(path);
						}

						else if (ListActivity.activityMode.equals("add")) {
							// Appends to the shared AudioUtils.songs list, then returns result
							// code 2 to the caller and closes the list.
							AudioUtils.songs.add(items.get(position));
							activity.setResult(2, new Intent());
							activity.finish();
						}
					}
				});
				detailLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						showFileDetails(path, position);
					}
				});
				shareLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						File audioFile = new File(path.toString());

						Intent share = new Intent(Intent.ACTION_SEND);

						share.setType("audio/*");

						// The stream URI is built by the activity's getShareUri from the package
						// name and the file, not taken from the raw path.
						share.putExtra(Intent.EXTRA_STREAM,
								activity.getShareUri(activity.getPackageName(), audioFile));
						activity.startActivity(Intent.createChooser(share,
								"Share to"));
					}
				});
				deleteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						boolean canDelete = true;
						// Files are matched by path. In mixing mode a file that fills either mix
						// slot cannot be deleted. In add mode a file already in AudioUtils.songs
						// cannot be deleted. Otherwise the confirmation dialog opens.
						if ((ListActivity.activityMode.equals("mixing"))) {
							if ((ListActivity.firstSong != null && ListActivity.firstSong
									.getPath().equals(path))
									|| (ListActivity.secondSong != null && ListActivity.secondSong
											.getPath().equals(path))) {

								Toast.makeText(activity,
										R.string.slect_mix_after_delete_alert,
										Toast.LENGTH_LONG).show();
								canDelete = false;
							}
						} else if (ListActivity.activityMode.equals("add")) {
							for (int i = 0; i < AudioUtils.songs.size(); i++) {
								if (AudioUtils.songs.get(i).getPath()
										.equals(path)) {

									Toast.makeText(
											activity,
											R.string.slect_merge_after_delete_alert,
											Toast.LENGTH_LONG).show();
									canDelete = false;
									break;
								}
							}
						}

						if (canDelete) {
							confirmDelete(path, position);
						}
					}
				});

				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Derives the extension the same way as the options dialog, and formats the size through
	 * AudioUtils.formatFileSize.
	 */
	void showFileDetails(String path, int position) {
		File detailAudioFile = new File(path);
		final Dialog dialog = new Dialog(activity, R.style.CustomStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_detail);
		dialog.show();
		TextView titleView = (TextView) dialog
				.findViewById(R.id.dialog_file_title);
		TextView typeView = (TextView) dialog
				.findViewById(R.id.dialog_file_type);
		TextView sizeView = (TextView) dialog
				.findViewById(R.id.dialog_file_size);
		TextView pathView = (TextView) dialog
				.findViewById(R.id.dialog_file_path);

		String extension = path.trim().substring(
				path.trim().lastIndexOf(".") + 1, path.trim().length());

		titleView.setText("Title: " + items.get(position).getTitle());
		sizeView.setText("Size: " + AudioUtils.formatFileSize(detailAudioFile));
		typeView.setText("Type: " + extension);
		pathView.setText("Path: " + path);
	}

	void confirmDelete(final String path, final int position) {
		final Dialog dialog = new Dialog(activity, R.style.CustomStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_delete_alert);
		Button cancelButton = (Button) dialog.findViewById(R.id.cf_cancel);
		Button okButton = (Button) dialog.findViewById(R.id.cf_ok);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the entry at the position captured when the dialog opened, so the list
				// must not have shifted in between; the refresh goes through the activity's
				// songAdapter.
				AudioUtils.deleteFile(activity, path);
				items.remove(position);
				activity.songAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public int getCount() {
		// A null list is reported as empty.
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}
	/**
	 * Attached to each row's options icon when the row is inflated; it reads nothing itself and
	 * lets showOptionsDialog take the position from the icon's tag.
	 */
	class TagClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			showOptionsDialog(view);
		}
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListRowHolder holder = null;
		View rowView;
		// A selected item returns the View stored in its own tag, skipping recycling and binding
		// entirely; that tag must already hold a View or the cast throws.
		if (items.get(position).getSelected() == true) {
			return (View) items.get(position).getTag();
		} else {
			// A recycled LinearLayout is reused only if it carries a holder; otherwise a new row
			// is inflated, and a convertView of any other type is ignored.
			if (convertView != null && convertView instanceof LinearLayout) {
				if (convertView.getTag() != null) {
					holder = (ListRowHolder) convertView.getTag();
					rowView = convertView;
				} else {
					holder = new ListRowHolder();

					rowView = inflater.inflate(R.layout.audio_list_adaptor,
							null);
					holder.thumbnail = (ImageView) rowView
							.findViewById(R.id.icon);
					holder.icon = (ImageView) rowView.findViewById(R.id.up);
					holder.titleView = (TextView) rowView
							.findViewById(R.id.videoname);
					holder.detailView = (TextView) rowView
							.findViewById(R.id.videostype);
					holder.subtitleView = (TextView) rowView
							.findViewById(R.id.videosize);

					rowView.setTag(holder);
					holder.icon.setOnClickListener(new TagClickListener());
					System.gc();
				}
			} else {
				holder = new ListRowHolder();
				rowView = inflater.inflate(R.layout.audio_list_adaptor, null);
				holder.thumbnail = (ImageView) rowView.findViewById(R.id.icon);
				holder.icon = (ImageView) rowView.findViewById(R.id.up);
				holder.titleView = (TextView) rowView
						.findViewById(R.id.videoname);
				holder.detailView = (TextView) rowView
						.findViewById(R.id.videostype);
				holder.subtitleView = (TextView) rowView
						.findViewById(R.id.videosize);
				rowView.setTag(holder);
				holder.icon.setOnClickListener(new TagClickListener());
			}

			// Reset on every bind because recycled rows move between positions.
			holder.icon.setTag(position);
			// In add mode the options icon is made non-clickable.
			if (ListActivity.activityMode.equals("add")) {
				holder.icon.setClickable(false);
			}

			holder.titleView.setText(items.get(position).getTitle());

			// Rows are banded by the static counts on AudioFile. Rows below musicCount are music
			// and show "album | artist" plus "duration | extension". The bands up to
			// ringtoneCount, up to notificationCount and beyond show "unknown | extension" with an
			// empty subtitle. E.g. with musicCount 10 and ringtoneCount 15, position 12 takes the
			// second branch.
			if (AudioFile.musicCount > position) {
				try {
					String duration = servicestart.getTimeForTrackFormat(items.get(
							position).getDuration());
					extension = items
							.get(position)
							.getPath()
							.trim()
							.substring(
									items.get(position).getPath().trim()
											.lastIndexOf(".") + 1,
									items.get(position).getPath().trim()
											.length());

					holder.detailView.setText(items.get(position).getAlbum()
							+ " | " + items.get(position).getArtist());

					holder.subtitleView.setText(duration + "  |  " + extension);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (position >= AudioFile.musicCount
							&& position < AudioFile.ringtoneCount) {
						holder.subtitleView.setText("");
						extension = items
								.get(position)
								.getPath()
								.trim()
								.substring(
										items.get(position).getPath().trim()
												.lastIndexOf(".") + 1,
										items.get(position).getPath().trim()
												.length());
						holder.detailView.setText("unknown  |  " + extension);
					} else if (position >= AudioFile.ringtoneCount
							&& position < AudioFile.notificationCount) {
						holder.subtitleView.setText("");
						extension = items
								.get(position)
								.getPath()
								.trim()
								.substring(
										items.get(position).getPath().trim()
												.lastIndexOf(".") + 1,
										items.get(position).getPath().trim()
												.length());
						holder.detailView.setText("unknown  |  " + extension);
					} else if (position >= AudioFile.notificationCount) {
						holder.subtitleView.setText("");
						extension = items
								.get(position)
								.getPath()
								.trim()
								.substring(
										items.get(position).getPath().trim()
												.lastIndexOf(".") + 1,
										items.get(position).getPath().trim()
												.length());
						holder.detailView.setText("unknown  |  " + extension);
					}

				} catch (Exception e) {
				}
			}
			try {
				fileType = "";
				fileType = items.get(position).getLabel();

				// The label letter picks the fallback icon: R ringtone, A alarm, N notification;
				// any other value, null included, gives the song icon.
				if ("R".equals(fileType)) {
					iconRes = R.drawable.list_ringtone;
				} else if ("A".equals(fileType)) {
					iconRes = R.drawable.list_alarm;
				} else if ("N".equals(fileType)) {
					iconRes = R.drawable.list_notification;
				} else {
					iconRes = R.drawable.list_song;
				}

				if (items.get(position).getPath().contains(metadataTag)) {
					retriever.setDataSource(items.get(position).getPath()
							.toString());

					pictureData = retriever.getEmbeddedPicture();

					// Without embedded artwork, the bitmap is cleared and the label icon is shown
					// as the background.
					if (pictureData != null) {
						albumArt = BitmapFactory.decodeByteArray(pictureData, 0,
								pictureData.length);

						holder.thumbnail.setImageBitmap(albumArt);

					} else {
						holder.thumbnail.setImageBitmap(null);
						holder.thumbnail.setBackgroundResource(iconRes);
					}

				} else {
					// Other files load album art by album id through Picasso, resized to 100x100,
					// with the label icon as placeholder until the load finishes.
					Picasso.with(MainActivity.instance)
							.load(MediaUtils.getAlbumArtUri(MainActivity.instance,
									Long.valueOf(items.get(position)
											.getAlbumId()))).resize(100, 100)
							.placeholder(iconRes).into(holder.thumbnail);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			holder.position = position;
			return rowView;
		}
	}
}
