/*
 * Shows the audio files that CutterAudio.loadFromFolder returns for "MetadataChanged" and lets the
 * user act on one at a time. onCreateView creates one shared MediaMetadataRetriever, loads the
 * list and builds the adapter. The adapter's rows read embedded album art through that retriever,
 * and onDestroyView releases it. A row tap stores the chosen row in selectedPosition, selectedPath
 * and selectedUri, which the dialog handlers and onActivityResult read later. The delete actions
 * remove files and MediaStore rows through deleteFile, then reload the global PlayerState.playlist
 * and shut playback down when that playlist is empty.
 */
package fortune.audiocutter.swipetab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.CutterAudio;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.AudioplayerList;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lists the audio files returned by CutterAudio.loadFromFolder for the folder "MetadataChanged",
 * some flagged selected. Tapping a row opens a dialog to share, play, set as a sound, delete, or
 * delete everything.
 */
public class TrimmedSongsFragment extends Fragment {
	public ListView songList;
	/**
	 * Backing list for the adapter. onCreateView replaces this object with the loaded list before
	 * setupAdapter runs, so the adapter and every handler here work on that same list.
	 */
	public List<CutterAudio> songs = new ArrayList<CutterAudio>();
	ArrayList<CutterAudio> loadedSongs;

	private MediaMetadataRetriever retriever;
	/**
	 * Scratch fields reused by every getView call for the current row's art bytes and decoded
	 * bitmap.
	 */
	private byte[] embeddedPicture;
	private Bitmap albumArt;

	private LayoutInflater inflater;
	ArrayAdapter<CutterAudio> adapter;
	/**
	 * The row chosen by the most recent tap, as an index, a Uri and a path. A newer tap overwrites
	 * all three before any older dialog or contact pick uses them.
	 */
	private int selectedPosition;
	Uri selectedUri;
	private String selectedPath;

	/**
	 * Starts at 2 and is changed only in onCreateView, when at least four songs load.
	 */
	private int startIndex = 2;

	private CutterAudio currentSong;

	boolean active = true;
	Handler handler = new Handler();

	// Share uri

	public Uri getShareUri(String packageName, File f) {
		// Stays null if the NullPointerException below is caught, so callers can receive null.
		Uri uri = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// From Android N on, the content URI comes from a FileProvider whose authority is
				// the package name plus ".provider"; for package "a.b" that is "a.b.provider".
				// Older versions use a plain file URI.
				uri = FileProvider.getUriForFile(getContext(), packageName + ".provider", f);
			} else {
				uri = Uri.fromFile(f);
			}
		} catch (NullPointerException e) {

		}
		return uri;
	}

	/**
	 * Builds the adapter over the list that songs refers to right now, so it must run after
	 * onCreateView has assigned the loaded list. getView also reads the field songs directly and
	 * uses retriever, which must already exist.
	 */
	void setupAdapter() {
		adapter = new ArrayAdapter<CutterAudio>(getActivity(),
				R.layout.tab_songlist_adapter, songs) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Selected items supply their own view. Only other rows go through the ViewHolder path.
				if (!songs.get(position).getSelected()) {
					final ViewHolder holder;
					// A recycled view may be a selected item's view, so only a LinearLayout is reused.
					// Anything else gets a fresh row.
					if (convertView != null && convertView instanceof LinearLayout) {
						if (convertView.getTag() != null) {
							holder = (ViewHolder) convertView.getTag();
						} else {
							holder = new ViewHolder();
							inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							convertView = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);
							holder.icon = (ImageView) convertView.findViewById(R.id.icon);
							holder.titleView = (TextView) convertView.findViewById(R.id.videoname);
							holder.typeView = (TextView) convertView.findViewById(R.id.videostype);
							holder.sizeView = (TextView) convertView.findViewById(R.id.videosize);
							convertView.setTag(holder);
							System.gc();
						}
					} else {
						holder = new ViewHolder();
						inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflater.inflate(R.layout.tab_songlist_adapter, parent, false);
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
						holder.titleView = (TextView) convertView.findViewById(R.id.videoname);
						holder.typeView = (TextView) convertView.findViewById(R.id.videostype);
						holder.sizeView = (TextView) convertView.findViewById(R.id.videosize);
					}
					// currentSong is a shared field, overwritten on every getView call.
					currentSong = songs.get(position);

					try {
						// The one retriever is reused for every row, and setting a new data source
						// replaces the previous file's metadata. Any failure while reading or
						// decoding falls back to the default song icon.
						retriever.setDataSource(currentSong.getPath().toString());
						embeddedPicture = retriever.getEmbeddedPicture();
						if (embeddedPicture != null) {
							albumArt = BitmapFactory.decodeByteArray( embeddedPicture, 0, embeddedPicture.length);
							holder.icon.setImageBitmap(albumArt);
							holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
						} else {
							holder.icon.setImageResource(R.drawable.list_song);
						}
					} catch (Exception e) {
						e.printStackTrace();
						holder.icon.setImageResource(R.drawable.list_song);
					}

					holder.titleView.setText(currentSong.getTitle());
					// The duration is formatted by servicestart's helper before being joined into
					// the row text.
					String time = servicestart.getTimeForTrackFormat(currentSong.getDuration());
					// The text reads AudioTag | duration | extension. For "/x/song.mp3" the last part
					// is "mp3". With no dot, lastIndexOf gives -1, so the whole path is shown.
					holder.typeView.setText("AudioTag  |  " + time + "  |  "
							+ currentSong.getPath().trim()
							.substring(currentSong.getPath().trim().lastIndexOf(".") + 1, currentSong.getPath().trim().length()));
					holder.position = position;
					return convertView;
				} else {
                    return (View) songs.get(position).getTag();
				}

			}
		};

		songList.setAdapter(adapter);

	}

	// Delete file

	public void deleteFile(String path) {
		// The MediaStore delete runs whether or not the file delete returned true. It removes rows
		// whose DATA column equals the exact path, so the library no longer lists that path.
		File file = new File(path);
		file.delete();
		getActivity().getContentResolver().delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
	}

	// Pick random index, never 0

	public int pickRandomIndex() {
		// nextInt(3) yields 0, 1 or 2, and 0 is mapped to 1. The result is therefore 1 with chance
		// 2/3 and 2 with chance 1/3.
		Random r = new Random();
		int randomInt = r.nextInt(3);
		if (randomInt == 0)
			return 1;
		else
			return randomInt;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 22 comes from the contact option in the item dialog. selectedUri was set by
		// the earlier tap, and data.getData() is the picked contact. Failures show the not-assigned
		// toast.
		if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
			try {
				AudioUtils.setAsContactRingtone(selectedUri.toString(), getActivity(), data.getData());
				Toast.makeText(getActivity(), R.string.ringtone_assing_text, Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				Toast.makeText(getActivity(), R.string.ringtone_not_assigned_text, Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The retriever must exist before setupAdapter runs, since getView reads embedded art
		// through it.
		retriever = new MediaMetadataRetriever();
		View view = inflater.inflate(R.layout.trimed, container, false);
		songList = (ListView) view.findViewById(R.id.trimfile_list);
		try {
			// If loading throws, songs keeps its initial empty list. If loading returns null,
			// songs becomes null, which the check below guards.
			loadedSongs = CutterAudio.loadFromFolder(getActivity(), "MetadataChanged");
			songs.clear();
			songs = loadedSongs;
			if (songs != null) {
				// With three or fewer songs, startIndex keeps its default of 2. Otherwise it
				// becomes 1 or 2 from pickRandomIndex.
				if (songs.size() >= 4) {
					startIndex = pickRandomIndex();
				}
			}
		} catch (Exception ex) {
		}

		this.inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// The click listener is attached only after the adapter exists, so taps always index into
		// the same list the adapter shows.
		setupAdapter();
		songList.setOnItemClickListener(new SongItemClickListener());
		return view;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// Errors from release are ignored so view teardown continues.
			retriever.release();
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Handles a row tap. It records the chosen row, then builds the action dialog and wires each
	 * option to a handler that reads the recorded fields when clicked.
	 */
	class SongItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			selectedPosition = position;
			try {
				// listEffect is called only on Jelly Bean or later, and any exception from it is
				// printed, so the dialog still opens.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (view != null)
						ListActivity.listEffect(view);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			selectedPath = songs.get(selectedPosition).getPath();
			// selectedUri is just the path parsed as a Uri. Its toString gives the path back,
			// which the share and contact code rely on.
			selectedUri = Uri.parse(selectedPath);
			try {
				final Dialog songDialog = new Dialog(getActivity(),
						R.style.CustomStyle);
				songDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				songDialog.setContentView(R.layout.trimfile_custome_dialog);
				LinearLayout share = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_share);
				LinearLayout use_as = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_useas);
				LinearLayout delete = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_delete);
				LinearLayout playall = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_playall);
				LinearLayout deleteall = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_deleteall);
				LinearLayout contact = (LinearLayout) songDialog
						.findViewById(R.id.trim_dialog_contact);
				TextView songName = (TextView) songDialog
						.findViewById(R.id.list_dialog_title);

				// Falls back to a fixed title if reading the title throws.
				try {
					songName.setText(songs.get(selectedPosition).getTitle());
				} catch (Exception ex) {
					songName.setText("Unknown Titte");
				}
				contact.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The picked contact returns through onActivityResult under request code
						// 22, which assigns the file in selectedUri as that contact's ringtone.
						Intent contactIntent = new Intent(Intent.ACTION_PICK,
								ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(contactIntent, 22);
						songDialog.dismiss();
					}
				});

				playall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (songDialog != null)
							songDialog.dismiss();
						try {
							// Reloads the full library playlist and points PlayerState.position at
							// the entry whose path equals selectedPath. If none matches or loading
							// throws, position keeps its previous value.
							PlayerState.playlist = MediaUtils.loadSongs(getActivity());
							for (int i = 0; i < PlayerState.playlist.size(); i++) {
								if (selectedPath.equals( PlayerState.playlist.get(i).getPath().toString())) {
									PlayerState.position = i;
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Playback flags are reset before the service is used. A running
						// SongService is told to play through its static instance, with errors
						// ignored; otherwise the service is started. The player screen opens in
						// both cases.
						PlayerState.canPlay = false;
						PlayerState.shuffleOn = false;
						if (MediaUtils.isServiceRunning(
								SongService.class.getName(),
								getActivity())) {
							try {
								SongService.instance.playSong();
							} catch (Exception ex) {
							}
						} else {
							getActivity().startService(
									new Intent(getActivity(),
											SongService.class));
						}
						startActivity(new Intent(getActivity(),
								AudioPlayerActivity.class));

					}
				});
				share.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (songDialog != null)
							songDialog.dismiss();
						// The path string from selectedUri becomes a File again so getShareUri can
						// build a shareable URI. If that returns null, the chooser still opens
						// with a null stream extra.
						File file = new File(selectedUri.toString());
						Intent shareIntent = new Intent(Intent.ACTION_SEND)
								.setType("audio/*");
						shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri(getActivity().getPackageName(), file));
						startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_text)));

					}
				});
				use_as.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						songDialog.dismiss();
						// A second dialog offers three system sound types. Each option passes its
						// own integer code with selectedPath to AudioUtils.setAsSystemSound and
						// shows a matching toast; only the ringtone option catches exceptions.
						final Dialog dialog = new Dialog(getActivity(),
								R.style.CustomStyle);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.useas_dialog);
						LinearLayout ringtone = (LinearLayout) dialog
								.findViewById(R.id.useas_ringtone);
						LinearLayout notification = (LinearLayout) dialog
								.findViewById(R.id.useas_notification);
						LinearLayout alarm = (LinearLayout) dialog
								.findViewById(R.id.useas_alarmtone);
						alarm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								AudioUtils.setAsSystemSound(selectedPath,
										1,
										getActivity());
								Toast.makeText(getActivity(), R.string.alarmtone_set_text, Toast.LENGTH_LONG).show();
							}
						});
						ringtone.setOnClickListener( new View.OnClickListener() {
							@Override
							public void onClick( View v) {
								try {
									dialog.dismiss();
									AudioUtils.setAsSystemSound(selectedPath,
											3,
											getActivity());
									Toast.makeText(getActivity(), R.string.ringtone_set_text, Toast.LENGTH_LONG).show();
								} catch (Exception ex) {
								}
							}
						});
						notification.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								AudioUtils.setAsSystemSound(selectedPath,
										2,
										getActivity());
								Toast.makeText( getActivity(), R.string.notification_tone_set_text, Toast.LENGTH_LONG).show();
							}
						});

						dialog.show();
					}
				});

				deleteall.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						songDialog.dismiss();
						// Deleting everything asks for confirmation first in a separate dialog.
						// Cancel only closes it.
						final Dialog cdialog = new Dialog(getActivity(),
								R.style.CustomStyle);
						cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						cdialog.setContentView(R.layout.fragment_delete_alert);
						Button okButton = (Button) cdialog.findViewById(R.id.cf_ok);
						Button cancel = (Button) cdialog
								.findViewById(R.id.cf_cancel);
						TextView alertmsg = (TextView) cdialog
								.findViewById(R.id.delete_msg);
						alertmsg.setText(R.string.delete_all_file_text);
						okButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								try {
									// Selected items are skipped when deleting files. The list is then
									// cleared entirely, selected ones included.
									int totalSongs = songs.size();
									for (int i = 0; i < totalSongs; i++) {
										if (songs.get(i).getSelected() == false) {
											deleteFile(songs.get(i).getPath().toString());
										}
									}
									songs.clear();
									adapter.notifyDataSetChanged();
									cdialog.dismiss();
									// After deletion the global playlist is reloaded from the
									// library. When it comes back empty, the main screen's play
									// controls are switched, SongService is stopped and any open
									// player screens are finished.
									PlayerState.playlist = MediaUtils
											.loadSongs(getContext());

									if (PlayerState.playlist.size() == 0) {
										MainActivity.playButton
												.setVisibility(View.GONE);
										MainActivity.playAnimation.stop();
										MainActivity.pauseButton
												.setVisibility(View.VISIBLE);
										getActivity()
												.stopService(
														new Intent(
																getActivity(),
																SongService.class));
										if (AudioPlayerActivity.instance != null) {
											AudioPlayerActivity.instance
													.finish();
										}
										if (AudioplayerList.instance != null) {
											AudioplayerList.instance
													.finish();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Called again outside the try so the list refreshes even if an
								// earlier step threw.
								adapter.notifyDataSetChanged();
							}
						});

						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cdialog.dismiss();

							}
						});

						cdialog.show();
					}
				});
				// Deletes only the tapped song, after the same confirmation dialog used by
				// delete-all.
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						songDialog.dismiss();
						final Dialog cdialog = new Dialog(getActivity(),
								R.style.CustomStyle);
						cdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						cdialog.setContentView(R.layout.fragment_delete_alert);
						Button cancel = (Button) cdialog
								.findViewById(R.id.cf_cancel);
						Button okButton = (Button) cdialog.findViewById(R.id.cf_ok);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// selectedPosition is read when OK is pressed, so it refers to the
								// most recent row tap, not necessarily the tap that opened this
								// dialog.
								deleteFile(songs.get(selectedPosition).getPath()
										.toString());
								cdialog.dismiss();
								try {
									PlayerState.playlist = MediaUtils
											.loadSongs(getContext());
									// Same empty-playlist shutdown as delete-all: controls
									// switched, SongService stopped, player screens finished.
									if (PlayerState.playlist.size() == 0) {
										MainActivity.playButton
												.setVisibility(View.GONE);
										MainActivity.playAnimation.stop();
										MainActivity.pauseButton
												.setVisibility(View.VISIBLE);
										getActivity()
												.stopService(
														new Intent(
																getActivity(),
																SongService.class));
										if (AudioPlayerActivity.instance != null) {
											AudioPlayerActivity.instance
													.finish();
										}
										if (AudioplayerList.instance != null) {
											AudioplayerList.instance
													.finish();
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The entry leaves songs only after its file and MediaStore row
								// are gone and the playlist is reloaded. The refresh then makes
								// the list drop the row.
								songs.remove(selectedPosition);
								adapter.notifyDataSetChanged();
							}
						});

						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cdialog.dismiss();
							}
						});

						cdialog.show();
					}
				});

				// The dialog is shown only after every option is wired. Any exception while
				// building it is printed and no dialog appears.
				songDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
