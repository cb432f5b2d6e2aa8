/*
 * Shows the progress of an audio job that separate services run, then turns into a result screen
 * for the finished file. pollProgress starts a worker thread that reads servicestart's progress
 * every 100 ms and posts view updates to main-thread handlers. The loop ends when the settings
 * success flag becomes 2 or servicestart.flag_complete is set. The thread then deletes temporary
 * files and, if MyResources.outputPath exists, shows a notification, switches the cancel button
 * into a play button and applies any pending ringtone choice. The cancel path kills and stops the
 * job services and sets flag 2 so the loop exits. State is shared through statics:
 * MyResources.outputPath, PlayerState, the settings flags and this class's own static context and
 * progress fields.
 */
package com.dorsalia.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fortune.audiocutter.audioeditor.AppListAdapter;
import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.BitmapScaler;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.MergeActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.swipetab.SwapMainActivity;
import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

@SuppressWarnings("deprecation")
public class progressShowActivity extends Activity {
	/**
	 * Set to the current instance in onCreate; the polling thread and setTone reach the content
	 * resolver and system-sound helper through it, so it holds whichever instance was created
	 * last.
	 */
	public static Context context;
	/**
	 * Copy of the progress bar's value after each poll tick, read back from the bar so it holds
	 * the clamped percentage; cancel resets it to 0.
	 */
	public static int mProgressStatus = 0;
	AppListAdapter adapter;
	GridView appzGrid;
	Button play, cancelBtn, btnPreview;
	LinearLayout listBtn, homeBtn, share_btn;
	ImageView icon;
	private LinearLayout nativeAdContainer;
	Button btnCancel;
	Bitmap bitmap = null;
	RelativeLayout progresLayout;
	LinearLayout topActionButton;
	/**
	 * Filled by the cancel handler from the running-service list by process-name match; a field
	 * keeps its previous value when no process matches.
	 */
	int trimPid, mergePid, metadataPid, convertPid, mixPid, codecMergePid;
	private boolean cheak_click_cancel = false;
	/**
	 * Gives access to the job's success flag: 2 ends polling and 3 makes the poll tick stop every
	 * job service and close this screen.
	 */
	Settings settings;
	/**
	 * Created with the activity on the main thread, so runnables the polling thread posts here may
	 * touch views.
	 */
	private Handler mHandler = new Handler();
	public static ProgressBar progBar;
	/**
	 * Receives a string of zero to three dots on each poll tick.
	 */
	String notifyDots = "";
	PowerManager.WakeLock wakeLock;
	/**
	 * Latest value of servicestart.progresscal(), truncated to an int before it goes to the
	 * progress bar.
	 */
	int progressPercent = 0;
	private Handler progressHanler = new Handler();

	/**
	 * Darkens the view's background with a colour filter while it is pressed and clears the filter
	 * on release.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						v.getBackground().setColorFilter(
								Color.parseColor("#880f0f10"),
								PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						break;
					}
					case MotionEvent.ACTION_UP: {
						v.getBackground().clearColorFilter();
						v.invalidate();
						break;
					}
				}
				// Returning false leaves the touch unconsumed, so the view's OnClickListener still
				// gets the click.
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be inflated before the findViewById calls below, or they return null.
		this.setContentView(R.layout.activity_progress_show);

		progressShowActivity.context = progressShowActivity.this;
		settings = Settings.getSettings(this);
		progBar = (ProgressBar) findViewById(R.id.progressBar);
		text = (TextView) findViewById(R.id.textView1);
		textName = (TextView) findViewById(R.id.videoName);
		textprevPath = (TextView) findViewById(R.id.progresstitle);
		topActionButton = (LinearLayout) findViewById(R.id.topActonButton);
		listBtn = (LinearLayout) findViewById(R.id.ListBtn);
		homeBtn = (LinearLayout) findViewById(R.id.homeBtn);
		share_btn = (LinearLayout) findViewById(R.id.shareBtn);
		share_btn.setOnClickListener(share_event);
		icon = (ImageView) findViewById(R.id.vidSmallIcon);
		play = (Button) findViewById(R.id.output_play);

		// Artwork of the current song; ringtones, alarms and notifications show their type icon
		try {
			if (ListActivity.currentSong != null) {
				bitmap = MediaUtils.getArtwork(this,
						ListActivity.currentSong.getAlbumId(),
						ListActivity.currentSong.getAlbumArtPath());
				String type = ListActivity.currentSong.getLabel();
				// When artwork exists it is shown first, but the labels R, A and N then replace it
				// with their type icon, so artwork stays only for other labels. For example, label
				// "A" with artwork ends on list_alarm.
				if (bitmap != null) {
					icon.setImageBitmap(bitmap);
					if ("R".equals(type)) {
						icon.setImageResource(R.drawable.list_ringtone);
					} else if ("A".equals(type)) {
						icon.setImageResource(R.drawable.list_alarm);
					} else if ("N".equals(type)) {
						icon.setImageResource(R.drawable.list_notification);
					}
				} else {
					if ("R".equals(type)) {
						icon.setImageResource(R.drawable.list_ringtone);
					} else if ("A".equals(type)) {
						icon.setImageResource(R.drawable.list_alarm);
					} else if ("N".equals(type)) {
						icon.setImageResource(R.drawable.list_notification);
					} else {
						icon.setImageResource(R.drawable.list_song);
					}
				}
			} else {
				icon.setImageResource(R.drawable.list_song);
			}
		} catch (Exception e) {
			e.printStackTrace();
			icon.setImageResource(R.drawable.list_song);
		}

		buttonEffect(listBtn);
		buttonEffect(homeBtn);

		// A screen-dim wake lock keeps the device awake while processing; onDestroy releases it.
		// The isHeld check prevents a second acquire on the reference-counted lock.
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK, "AudioEditorCutter");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		// Finds the output file in the freshly loaded song list by exact path, makes it the
		// current playlist position, then plays through SongService and opens the player screen.
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String music = MyResources.outputPath;
				try {
					PlayerState.playlist = MediaUtils.loadSongs(progressShowActivity.this);
					// If no song path equals the output path, PlayerState.position keeps whatever
					// value it had before.
					for (int i = 0; i < PlayerState.playlist.size(); i++) {
						if (music.equals(PlayerState.playlist.get(i).getPath()
								.toString())) {
							PlayerState.position = i;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlayerState.canPlay = false;
				PlayerState.shuffleOn = false;
				// A running service is told to play at once; otherwise the service is only started
				// here.
				if (MediaUtils.isServiceRunning(SongService.class.getName(),
						progressShowActivity.this)) {
					try {
						SongService.instance.playSong();
					} catch (Exception ignored) {
					}
				} else {
					startService(new Intent(progressShowActivity.this,
							SongService.class));
				}
				Intent i = new Intent(progressShowActivity.this,
						AudioPlayerActivity.class);
				i.putExtra("videofilename", music);
				startActivity(i);
				// Finishing keeps Back from returning to this result screen from the player.
				finish();
			}
		});

		// Opens the list screen and closes this one; the home button below only closes this
		// screen.
		listBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(progressShowActivity.this,
						SwapMainActivity.class);
				startActivity(intent1);
				finish();
			}
		});
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnCancel = (Button) this.findViewById(R.id.nbtnCancel);
		// The tag selects the button's mode: "cancel" while the job runs, "play" after the
		// completion runnable changes it.
		btnCancel.setTag("cancel");
		progresLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel mode deletes the partial output and tears down the job; play mode repeats
				// the play button's steps.
				if (btnCancel.getTag().equals("cancel")) {
					cheak_click_cancel = true;
					// The partial file and its MediaStore row are removed while outputPath still
					// names them.
					deleteFileAndMediaRow(MyResources.outputPath);
					btnCancel.setVisibility(View.GONE);
					MyResources.Myoutputpath = "";
					// Kill the separate processes the encoding services run in
					List<ActivityManager.RunningServiceInfo> runningServices = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
							.getRunningServices(1000);
					for (int i = 0; i < runningServices.size(); i++) {
						if (runningServices.get(i).process
								.contains("service1")) {
							trimPid = runningServices.get(i).pid;
						}
						if (runningServices.get(i).process
								.contains("service2")) {
							mergePid = runningServices.get(i).pid;
						}
						if (runningServices.get(i).process
								.contains("service3")) {
							metadataPid = runningServices.get(i).pid;
						}
						if (runningServices.get(i).process
								.contains("service4")) {
							convertPid = runningServices.get(i).pid;
						}
						if (runningServices.get(i).process
								.contains("service5")) {
							mixPid = runningServices.get(i).pid;
						}
						if (runningServices.get(i).process.contains("service6")) {
							codecMergePid = runningServices.get(i).pid;
						}
					}
					android.os.Process.killProcess(trimPid);
					android.os.Process.killProcess(mergePid);
					android.os.Process.killProcess(metadataPid);
					android.os.Process.killProcess(convertPid);
					android.os.Process.killProcess(mixPid);
					android.os.Process.killProcess(codecMergePid);

					// After the kills, all seven job service classes are also stopped by intent;
					// this is the same set that pollProgress stops when the flag is 3.
					Intent ii = new Intent(progressShowActivity.this, servicestart.class);

					Intent ii1 = new Intent(progressShowActivity.this, MixAudioWithVolume.class);
					Intent ii2 = new Intent(progressShowActivity.this, MergeAudioWithDiffrentCodec.class);
					Intent ii3 = new Intent(progressShowActivity.this, mergeAudiosamecodec.class);
					Intent ii4 = new Intent(progressShowActivity.this, convertAudioFormat.class);
					Intent ii5 = new Intent(progressShowActivity.this, TrimSegments.class);
					Intent ii6 = new Intent(progressShowActivity.this, ChangeAudioMetaData.class);
					stopService(ii);
					stopService(ii1);
					stopService(ii2);
					stopService(ii3);
					stopService(ii4);
					stopService(ii5);
					stopService(ii6);

					mHandler.removeCallbacks(null);

					// Flag 2 is what ends the polling loop in pollProgress; the static progress is
					// reset so the next job starts at 0.
					settings.SetSuccessFlagVideo(2);
					mProgressStatus = 0;
				} else {
					// Same steps as the play button, but the whole playback start sits inside one
					// try, so a failure is only logged; the finish below runs for both modes.
					String music = MyResources.outputPath;
					try {
						PlayerState.playlist = MediaUtils.loadSongs(progressShowActivity.this);
						for (int i = 0; i < PlayerState.playlist.size(); i++) {
							if (music.equals(PlayerState.playlist.get(i).getPath()
									.toString())) {
								PlayerState.position = i;
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						PlayerState.canPlay = false;
						PlayerState.shuffleOn = false;
						if (MediaUtils.isServiceRunning(
								SongService.class.getName(),
								progressShowActivity.this)) {
							SongService.instance.playSong();

						} else {
							startService(new Intent(progressShowActivity.this,
									SongService.class));
						}
						Intent i = new Intent(progressShowActivity.this,
								AudioPlayerActivity.class);
						i.putExtra("videofilename", music);
						startActivity(i);
					} catch (Exception e) {
						Log.e("Exeption Accure=", "Exception");
					}
				}
				finish();
			}
		});

		// Started only after the text views are found, because each poll tick writes to text,
		// textName and textprevPath.
		pollProgress();

		appzGrid = (GridView) findViewById(R.id.appzGrid);
		appzGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long rowId) {
				// Grid positions 0 to 11 map to a store package, and 12 to 16 do nothing. Any
				// other position leaves appPackage null and falls through to a publisher search;
				// for example, position 3 opens the store details page for its package.
				String appPackage = null;
				switch (position) {
					case 0:
						appPackage = "com.dorsalia.picsvideo";
						break;
					case 1:
						appPackage = "com.dorsalia.vidspeed";
						break;
					case 2:
						appPackage = "com.dorsalia.addmusictovideo";
						break;
					case 3:
						appPackage = "com.dorsalia.videotomp3";
						break;
					case 4:
						appPackage = "com.dorsalia.popupvideo";
						break;
					case 5:
						appPackage = "com.dorsalia.filetransfer";
						break;
					case 6:
						appPackage = "com.dorsalia.playerforyt";
						break;
					case 7:
						appPackage = "com.dorsalia.colorsms";
						break;
					case 8:
						appPackage = "com.dorsalia.phototext";
						break;
					case 9:
						appPackage = "com.dorsalia.videomakerreverse";
						break;
					case 10:
						appPackage = "com.dorsalia.trimvideotext";
						break;
					case 11:
						appPackage = "com.dorsalia.sharemedia";
						break;
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
						return;
				}
				String marketUri;
				String webUri;
				// A known package gets a details link; a null package gets a search link.
				if (appPackage != null) {
					marketUri = "market://details?id=" + appPackage;
					webUri = "http://play.google.com/store/apps/details?id=" + appPackage;
				} else {
					marketUri = "market://search?q=pub:DorsaLia+Technologies";
					webUri = "http://play.google.com/store/search?q=pub:DorsaLia+Technologies";
				}
				// Fall back to the web store when no market app is installed
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
				}
			}
		});
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releasing a wake lock that is not held throws, so the lock is released only while held.
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Assigned in onCreate and rewritten on every poll tick: the percentage, the output file name
	 * and its full path.
	 */
	private TextView text, textName, textprevPath;

	@Override
	public void onBackPressed() {
		// Back does nothing until the polling thread sets backpressafter. After that it deletes
		// the progress file and its log file, rescans both paths and leaves.
		if (this.backpressafter) {
			try {
				final File progressFile = new File(
						servicestart.getProgressFilePath());
				final File logFile = new File(progressFile.getParent().toString()
						+ "/AudEditor.txt");
				if (progressFile.exists()) {
					progressFile.delete();
					scanMediaCard(progressFile.toString());
				}
				if (logFile.exists()) {
					logFile.delete();
					scanMediaCard(logFile.toString());
				}
			} catch (Exception ignored) {
			}

			super.onBackPressed();
		}

	}

	/**
	 * Asks the media scanner to rescan one path so the media index reflects a deleted or new file;
	 * the completion callback does nothing and errors are swallowed.
	 */
	private void scanMediaCard(String fileName) {
		try {
			MediaScannerConnection.scanFile(this,
					new String[] { fileName }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		} catch (Exception ignored) {
		}

	}

	/**
	 * Static version of scanMediaCard for callers that hold only a Context and a File.
	 */
	public static void scanMediaCardClient(Context ct, File f) {
		try {
			MediaScannerConnection.scanFile(ct,
					new String[] { f.getAbsolutePath() }, null,
					new MediaScannerConnection.OnScanCompletedListener() {

						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		} catch (Exception ignored) {
		}

	}

	/**
	 * Maps a file's EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180
	 * gives 180 and ROTATE_270 gives 270. An unreadable file, a missing tag or any other value,
	 * such as the flip orientations, gives 0.
	 */
	public static int getExifOrientation(String filepath) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException ignored) {
		}
		if (exif == null) {
			return 0;
		}
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		if (orientation == -1) {
			return 0;
		}
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Lists the MergedVideos folder. On KitKat and later it uses primary external storage and
	 * creates the folder if needed; on older devices it prefers SECONDARY_STORAGE when that
	 * variable is set and reports more than 10 bytes free, without creating the folder there.
	 * listFiles returns null when the folder cannot be listed.
	 */
	public static File[] scanvideo() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MergedVideos");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dir.listFiles();
		}
		if (System.getenv("SECONDARY_STORAGE") != null
				&& new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() > 10) {
			return new File(System.getenv("SECONDARY_STORAGE") + "/MergedVideos").listFiles();
		}
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MergedVideos");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.listFiles();
	}

	/**
	 * Set by the polling thread only after its cleanup ends, which unlocks onBackPressed.
	 */
	boolean backpressafter = false;

	/**
	 * Copies the whole source through file channels: transferFrom writes src.size() bytes from
	 * position 0 of the destination. A missing source returns before any file is opened, and
	 * errors are only printed.
	 */
	private void copyFile(File source, File destination) {
		FileChannel src = null;
		FileChannel dest = null;
		try {
			if (!source.exists())
				return;
			src = new FileInputStream(source).getChannel();
			dest = new FileOutputStream(destination).getChannel();
			if (dest != null && src != null) {
				dest.transferFrom(src, 0, src.size());
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// src is opened before dest, so a null src means neither channel is open and there is
			// nothing to close.
			if (src == null) {
				return;
			}
			try {
				src.close();
				if (dest != null) {
					dest.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Deletes the file and then removes the audio MediaStore row whose DATA column exactly equals
	 * the same path.
	 */
	public void deleteFileAndMediaRow(String path) {
		File file = new File(path);
		file.delete();

		this.getContentResolver().delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MediaStore.MediaColumns.DATA + "=?", new String[] { path });
	}

	/**
	 * Multiplies the input by the screen density and rounds to the nearest integer: 50 at density
	 * 2.0 gives 100.5 and then 100.
	 */
	public int convertToDp(int input) {
		return (int) (input * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Runs the polling loop on a new thread so the 100 ms sleeps never block the main thread; view
	 * work is posted to the handlers.
	 */
	public void pollProgress() {
		Thread timer = new Thread() {
			@Override
			public void run() {

				// Each pass posts one UI update and sleeps 100 ms. The loop only re-checks flag 2
				// and servicestart.flag_complete, so flag 3 alone does not end it.
				while ((settings.getSuccessFlagVideo() != 2)
						&& servicestart.flag_complete == false) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Flag 3 stops every job service and finishes the activity, but the
							// rest of this tick still updates the views.
							if (settings.getSuccessFlagVideo() == 3) {
								Intent ii = new Intent(progressShowActivity.this, servicestart.class);
								Intent ii1 = new Intent(progressShowActivity.this, ChangeAudioMetaData.class);
								Intent ii2 = new Intent(progressShowActivity.this, convertAudioFormat.class);
								Intent ii3 = new Intent(progressShowActivity.this, mergeAudiosamecodec.class);
								Intent ii4 = new Intent(progressShowActivity.this, MergeAudioWithDiffrentCodec.class);
								Intent ii5 = new Intent(progressShowActivity.this, MixAudioWithVolume.class);
								Intent ii6 = new Intent(progressShowActivity.this, TrimSegments.class);
								stopService(ii);
								stopService(ii1);
								stopService(ii2);
								stopService(ii3);
								stopService(ii4);
								stopService(ii5);
								stopService(ii6);
								finish();
							}

							// The dot count cycles with the tick counter: 1, 2 and 3 give that
							// many dots, and 4 gives none.
							String strn = "";
							reverseDot++;
							int d = reverseDot % 4;
							for (int x = d; x > 0; x--) {
								strn = strn + ".";
							}
							notifyDots = strn;
							File filename = new File(MyResources.outputPath);
							textName.setText(filename.getName());
							textprevPath.setText(MyResources.outputPath);
							// The bar clamps the value to its range, so mProgressStatus and the
							// label show the clamped percentage.
							progressPercent = (int) servicestart.progresscal();
							progBar.setProgress(progressPercent);
							mProgressStatus = progBar.getProgress();
							text.setText(progBar.getProgress() + "%");
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Cleanup after the loop deletes the default art image and its MediaStore row, the
				// command file, and the progress and log files. Each sits in its own try, so one
				// failure does not skip the rest.
				try {
					File defaultArt = new File(MainActivity.getDefaultArtPath());
					defaultArt.delete();
					// Uses the static context because this code runs on the worker thread, not
					// inside a view callback.
					progressShowActivity.context.getContentResolver().delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"_data=?", new String[] { defaultArt.toString() });
					scanMediaCard(defaultArt.toString());
				} catch (Exception ignored) {
				}

				try {
					final File fileList = new File(MergeActivity.getCommandFilePath());
					fileList.delete();
					scanMediaCard(fileList.toString());
				} catch (Exception ignored) {
				}

				try {
					final File progressFile = new File(
							servicestart.getProgressFilePath());
					final File logFile = new File(progressFile.getParent()
							.toString() + "/AudEditor.txt");
					if (progressFile.exists()) {
						progressFile.delete();
						scanMediaCard(progressFile.toString());
					}
					if (logFile.exists()) {
						logFile.delete();
						scanMediaCard(logFile.toString());
					}
				} catch (Exception ignored) {
				}

				// The completion UI appears only if the output file exists; cancel deletes that
				// file before it sets flag 2, so a cancelled job shows no completion UI.
				try {
					if (new File(MyResources.outputPath).exists()) {
						// progressHanler was created with the activity on the main thread, so this
						// runnable can touch views even though pollProgress's thread posts it.
						progressHanler.post(new Runnable() {
							public void run() {
								Notification myNotification;
								NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
								Intent notificationIntent = new Intent(progressShowActivity.this, SwapMainActivity.class);
								final TaskStackBuilder stackBuilder = TaskStackBuilder.create(progressShowActivity.this);
								stackBuilder.addParentStack(progressShowActivity.class);
								stackBuilder.addNextIntent(notificationIntent);
								// Android O and later need a notification channel; creating the
								// "default" channel again with the same id does not add a second
								// one.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									final int importance = NotificationManager.IMPORTANCE_DEFAULT;

									String NOTIFICATION_CHANNEL_ID = "default";
									NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "hello", importance);
									notificationChannel.enableLights(true);
									notificationChannel.setShowBadge(true);
									notificationManager.createNotificationChannel(notificationChannel);
									Notification.Builder builder = new Notification.Builder(progressShowActivity.this, NOTIFICATION_CHANNEL_ID);
									myNotification = builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("Audio Mp3 Editor")
											.setContentText(getString(R.string.audio_created_text))
											.setProgress(0, 0, false)
											.setAutoCancel(true)
											.setContentIntent(
													stackBuilder.getPendingIntent(0,
															PendingIntent.FLAG_UPDATE_CURRENT))
											.build();
								} else {
									myNotification = new NotificationCompat.Builder(progressShowActivity.this)
											.setSmallIcon(R.drawable.ic_launcher)
											.setContentTitle("Audio Mp3 Editor")
											.setContentText(getString(R.string.audio_created_text))
											.setProgress(0, 0, false)
											.setAutoCancel(true)
											.setContentIntent(stackBuilder.getPendingIntent(0,
													PendingIntent.FLAG_UPDATE_CURRENT))
											.build();
								}
								// The fixed id 1 makes each completion notification replace the
								// previous one.
								notificationManager.notify(1, myNotification);

								// The tag becomes "play", so the same button's click handler now
								// takes its play branch.
								btnCancel.setText(R.string.play_button_text);
								btnCancel.setTag("play");
								progresLayout.setVisibility(View.GONE);
								topActionButton.setVisibility(View.VISIBLE);
								play.setVisibility(View.VISIBLE);

								// A ringtone type the editor left in the static field is applied
								// to the finished file here.
								if (RingdroidEditActivity.ringtoneType != null) {
									setTone(RingdroidEditActivity.ringtoneType);
								}

								final Animation animation = AnimationUtils
										.loadAnimation(progressShowActivity.this,
												R.anim.topbottomnew);
								animation.setDuration(500);
								topActionButton.startAnimation(animation);
							}
						});
					}
				} catch (Exception ignored) {
				}
				// Set only after cleanup and the completion post, so Back cannot leave while
				// temporary files are still being removed.
				progressShowActivity.this.backpressafter = true;
				System.gc();
			}
		};
		timer.start();

	}

	int reverseDot = 0;

	/**
	 * Builds a header image from a video frame on a background thread. The thumbnail is
	 * centre-cropped to a screenwidth square, then scaled in CROP mode to screenwidth by half the
	 * screen height minus 50 scaled by density. For example, width 1080, height 1920 and density 3
	 * give 960 − 150 = 810 pixels high.
	 */
	public void setBitmapOnTop(final String videopath, final ImageView topImg,
								  final int screenwidth, final int screenHeight) {

		new AsyncTask<Void, Void, Drawable>() {

			@Override
			protected Drawable doInBackground(Void... params) {
				try {
					Bitmap BitmapOriginal = ThumbnailUtils
							.createVideoThumbnail(videopath, 1);
					BitmapDrawable back;
					BitmapOriginal = ThumbnailUtils.extractThumbnail(
							BitmapOriginal, screenwidth, screenwidth);
					BitmapScaler scaleBitmap = new BitmapScaler();
					BitmapOriginal = scaleBitmap.scale(BitmapOriginal,
							screenwidth, screenHeight / 2 - convertToDp(50),
							BitmapScaler.ScaleMode.CROP);
					back = new BitmapDrawable(getResources(), BitmapOriginal);

					return back;
				} catch (Exception ignored) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(final Drawable result) {
				super.onPostExecute(result);
				// A failure in doInBackground returns null, which clears the image's background.
				topImg.setBackgroundDrawable(result);
			}
		}.execute();
	}

	/**
	 * Puts a 100 by 100 thumbnail of the video into the image view; a failure gives null, which
	 * clears the image.
	 */
	public void setBitmapOnTopSmall(final String videopath,
									   final ImageView topImg, final int height) {

		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					Bitmap BitmapOriginal = ThumbnailUtils
							.createVideoThumbnail(videopath, 1);
					BitmapOriginal = ThumbnailUtils.extractThumbnail(
							BitmapOriginal, 100, 100);
					return BitmapOriginal;
				} catch (Exception ignored) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(final Bitmap result) {
				super.onPostExecute(result);
				topImg.setImageBitmap(result);
			}
		}.execute();
	}

	/**
	 * On Android N and later the URI comes from FileProvider with the authority packageName +
	 * ".provider"; earlier versions use a plain file URI. A NullPointerException leaves the result
	 * null.
	 */
	public Uri getShareUri(String packageName, File filename) {
		Uri filed_uri=null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				filed_uri = FileProvider.getUriForFile(progressShowActivity.this, packageName + ".provider", filename);
			} else {
				filed_uri = Uri.fromFile(filename);
			}
		}catch (NullPointerException e){
		}
		return filed_uri;
	}

	View.OnClickListener share_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			File docFile = new File(MyResources.outputPath.toString());
			Intent intent = new Intent(android.content.Intent.ACTION_SEND)
					.setType("audio/*");
			intent.putExtra(Intent.EXTRA_STREAM,
					getShareUri(getPackageName(), docFile));
			startActivity(Intent.createChooser(intent,
					getString(R.string.share_to_text)));
		}
	};

	/**
	 * Applies the ringtone choice to the output file if that file exists, matching labels without
	 * regard to case. The three default labels each pass their own type code to
	 * AudioUtils.setAsSystemSound, and any other label does nothing.
	 */
	void setTone(String RingtoneString) {
		File f = new File(MyResources.outputPath);
		if (!f.exists()) {
			return;
		}

		if (RingtoneString.equalsIgnoreCase("Default Ringtone")) {
			AudioUtils.setAsSystemSound(MyResources.outputPath,
					3, progressShowActivity.context);
		} else if (RingtoneString.equalsIgnoreCase("Default Alarm")) {
			AudioUtils.setAsSystemSound(MyResources.outputPath,
					1, progressShowActivity.context);
		} else if (RingtoneString.equalsIgnoreCase("Default Notification")) {
			AudioUtils.setAsSystemSound(MyResources.outputPath,
					2, progressShowActivity.context);
		} else if (RingtoneString.equalsIgnoreCase("Contact Ringtone")) {
			// For a contact ringtone, the output path is written into the custom_ringtone column
			// of the contact URI stored by the editor. The URI is then cleared so it is applied
			// once.
			File audiofile = new File(MyResources.outputPath);
			if (RingdroidEditActivity.ringtoneUri != null
					&& audiofile.exists()) {
				ContentValues values = new ContentValues();
				values.put("custom_ringtone",
						MyResources.outputPath);
				getContentResolver().update(
						RingdroidEditActivity.ringtoneUri, values, null, null);
				RingdroidEditActivity.ringtoneUri = null;
			}
		}
	}

}
