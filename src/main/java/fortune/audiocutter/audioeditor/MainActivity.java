/*
 * Home screen of the audio editor. It wires each feature tile to open the list, merge, gallery or
 * player screen, and sets the shared static mode flags (ListActivity.activityMode and
 * isMixingMode) before each launch. It reads SongService's static media player to choose between
 * the play and pause buttons, in onCreate and again in the start, resume and stop callbacks. A
 * background thread started from onCreate reloads the audio library into AudioUtils, deletes
 * leftover temp, command and progress files, and asks the media scanner to rescan the deleted
 * paths. Recording is handed to the system recorder; onActivityResult then copies the result into
 * the app's Recordings folder and removes the original.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.PrivacyPolicyActivity;
import fortune.audiocutter.audioeditor.gallery.Ig_GalleryActivityNew;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.swipetab.SwapMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class MainActivity extends Activity implements Animation.AnimationListener {

	/**
	 * Set true in onCreate and set back to false by onBackPressed and onDestroy.
	 */
	public static boolean isActive = false;
	private LinearLayout lowerColumn1Layout;
	private LinearLayout lowerColumn2Layout;
	private LinearLayout lowerColumn3Layout;

	private RelativeLayout myCreationButton;

	/**
	 * Background drawable of playButton, cast in onCreate. It is started while SongService's
	 * player is playing and stopped otherwise.
	 */
	public static AnimationDrawable playAnimation;

	AppSettings settings;
	HomeKeyWatcher homeKeyWatcher;
	public static boolean isRecordingMode = false;
	/**
	 * Launches whichever app handles RECORD_SOUND_ACTION. Request code 1111 is the value
	 * onActivityResult matches. If no app handles the intent, the ActivityNotFoundException is
	 * caught and only printed.
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {

				Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				startActivityForResult(recordIntent, 1111);

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * True when at least one activity resolves the same record-sound intent that
	 * recordClickListener sends, using MATCH_DEFAULT_ONLY.
	 */
	public static boolean hasRecordSoundApp(final Context context) {
		final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfos.size() > 0;
	}

	/**
	 * Scans every running service and compares fully qualified class names. onBackPressed uses it
	 * so CheckRecentRun is only started when it is not already listed.
	 */
	private boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Builds <storage>/AudioEditorCutter/<folderName>/<fileName>.mp3, so fileName is passed
	 * without an extension. For example, folder "Trim" and file "a" give
	 * ".../AudioEditorCutter/Trim/a.mp3". On API 19 and above, only primary external storage is
	 * checked.
	 */
	public static boolean audioFileExists(String folderName, String fileName) {
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			File f = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/AudioEditorCutter/"+folderName+"/" + fileName+".mp3");
			return f.exists();
		} else { /** Older devices: the secondary storage is checked here **/

			String primaryPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/AudioEditorCutter/"+folderName+"/" + fileName+".mp3";
			/** Check secondary storage free space **/
			if(System.getenv("SECONDARY_STORAGE")==null || new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000 ){

				// On older devices the primary path is checked when SECONDARY_STORAGE is unset or
				// has under 150,000,000 bytes free. Otherwise only the secondary path below is
				// checked.
				File audioFile = new File(primaryPath);
				return audioFile.exists();
			}
			return new File(System.getenv("SECONDARY_STORAGE")+"/AudioEditorCutter/"+folderName+"/" + fileName+".mp3").exists();
		}


	}

	/**
	 * Picks the Recordings directory, creating it when missing, and appends fileName.ext. For
	 * example, ("AERecord123", "3gp") gives ".../AudioEditorCutter/Recordings/AERecord123.3gp".
	 * Below API 19, secondary storage is used only when it is set, has at least 150,000,000 bytes
	 * free, and exists or can be created; every other case uses primary storage.
	 */
	private String getRecordingPath(String fileName,String ext){
		File audioFileDir = null;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			audioFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioEditorCutter/Recordings");

			if (!audioFileDir.exists()) {
				audioFileDir.mkdirs();
			}

		} else { /** Older devices: the secondary storage is checked here **/

			if(System.getenv("SECONDARY_STORAGE")!=null){
				/** Check secondary storage free space **/
				 audioFileDir = new File(System.getenv("SECONDARY_STORAGE")+"/AudioEditorCutter/Recordings");

				if(new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000 ){

					audioFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/Recordings");

					if (!audioFileDir.exists()) {
						audioFileDir.mkdirs();
					}

				}else{
					if (!audioFileDir.exists()) {
						// mkdirs returning false on secondary storage falls back to the primary
						// Recordings directory.
						if(!audioFileDir.mkdirs()){
							audioFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/Recordings");

							if (!audioFileDir.exists()) {
								audioFileDir.mkdirs();
							}
						}
					}
				}
			}else{
				audioFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/Recordings");

				if (!audioFileDir.exists()) {
					audioFileDir.mkdirs();
				}
			}

		}

		return audioFileDir.getAbsolutePath()+"/" +fileName+"."+ext;
	}

	/**
	 * Set in onCreate. copyDefaultAlbumArt, deleteMediaFile, scanMediaFile and the cleanup thread
	 * use it for resources and the content resolver, so they need onCreate to have run first.
	 */
	public static MainActivity instance;

	/**
	 * playButton, with its animation, is shown while a song plays; pauseButton is shown otherwise.
	 * Both are static, so other code can reach them.
	 */
	public static ImageView playButton,
							pauseButton;
	private RelativeLayout recordingButton;
	private TextView recordingLabel;

	/**
	 * Set true only by MixingClickListener. Every other feature listener here sets it to false
	 * before launching.
	 */
	public static boolean isMixingMode = false;
	boolean isSongPlaying = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_main_french);

	    trimButton = (RelativeLayout) findViewById(R.id.trim);
	    mergeButton = (RelativeLayout) findViewById(R.id.mearge);
	    convertFormateButton = (RelativeLayout) findViewById(R.id.convert_formate);
	    mixingButton = (RelativeLayout) findViewById(R.id.mixing);
	    metadataButton = (RelativeLayout) findViewById(R.id.metadata);
	    videoToMp3Button = (RelativeLayout) findViewById(R.id.videotomp3);
	    lowerColumn1Layout = (LinearLayout) findViewById(R.id.lower_column1_layout);
	    lowerColumn2Layout = (LinearLayout) findViewById(R.id.lower_column2_layout);
	    lowerColumn3Layout = (LinearLayout) findViewById(R.id.lower_column3_layout);
	    recordingButton = (RelativeLayout) findViewById(R.id.recording);
	    recordingButton.setOnClickListener(recordClickListener);
	    playButton = (ImageView) findViewById(R.id.player_button);
	    pauseButton = (ImageView) findViewById(R.id.player_button1);
	    myCreationButton = (RelativeLayout) findViewById(R.id.videotomp3_my_creation);
	    videoToMp3Button.setOnClickListener(videoClickListener);
	    myCreationButton.setOnClickListener(metadataClickListener);

            findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }
            });
	    // The animation list must be set as the background before the cast on the next line,
	    // because getBackground must return an AnimationDrawable.
	    playButton.setBackgroundResource(R.drawable.animation_list);
	    playAnimation = (AnimationDrawable) playButton.getBackground();
	    isActive = true;
	    settings = AppSettings.getInstance(this);
	    instance = this;

		// Initial button state comes from SongService's static player. When it is null or paused,
		// the pause button shows and the animation is stopped; when it is playing, the animated
		// play button shows.
		if(SongService.mediaPlayer == null){
			playButton.setVisibility(View.GONE);
			playAnimation.stop();
			pauseButton.setVisibility(View.VISIBLE);
		}else{
			if(SongService.mediaPlayer.isPlaying()){
				pauseButton.setVisibility(View.GONE);
				playAnimation.start();
				playButton.setVisibility(View.VISIBLE);
				isSongPlaying = true;
			}else{
				playButton.setVisibility(View.GONE);
				playAnimation.stop();
				pauseButton.setVisibility(View.VISIBLE);
				isSongPlaying = false;
			}
		}

	    // Disabled and reset on every launch. onBackPressed sets enabled back to true.
	    settings.setEnabled(false);
	    settings.setDayCount(0);


	    // Both buttons open the player. pauseButton's listener first fills an empty playlist;
	    // playButton's listener does not.
	    pauseButton.setOnClickListener(new PlayLastListener());

	    playButton.setOnClickListener(new PlayerClickListener());

	    // buttonEffect only adds a touch tint. Its exceptions are printed, so listener setup goes
	    // on regardless.
	    try {
	    	if(trimButton != null){
	    		buttonEffect(trimButton);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    trimButton.setOnClickListener(new TrimClickListener());

	    try {
	    	if(mergeButton != null){
	    		buttonEffect(mergeButton);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    mergeButton.setOnClickListener(new MergeClickListener());

	    try {
	    	if(convertFormateButton != null){
	    		buttonEffect(convertFormateButton);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    convertFormateButton.setOnClickListener(new ConvertClickListener());

	    try {
	    	if(mixingButton != null){
	    		buttonEffect(mixingButton);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    mixingButton.setOnClickListener(new MixingClickListener());


	    try {
	    	if(metadataButton != null){
	    		buttonEffect(metadataButton);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    metadataButton.setOnClickListener(new MetadataClickListener());

	    try {
	    	if(lowerColumn1Layout != null){
	    		buttonEffect(lowerColumn1Layout);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }

	    // Opens an app store publisher search through a market: URI. When no activity handles that
	    // scheme, it falls back to the web search.
	    lowerColumn1Layout.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		try {
	    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
	    		} catch (ActivityNotFoundException anfe) {
	    			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio")));
	    		}
	    	}
	    });

	    // Shares plain text made of a string resource followed by the app's store link, through a
	    // chooser.
	    lowerColumn2Layout.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {
	    		Intent sendIntent = new Intent();
	    		sendIntent.setAction(Intent.ACTION_SEND);
	    		sendIntent.putExtra(Intent.EXTRA_TEXT, MainActivity.this.getString(R.string.share_intent_text)+"https://play.google.com/store/apps/details?id=fortune.audiocutter.audioeditor");
	    		sendIntent.setType("text/plain");
	    		startActivity(Intent.createChooser(sendIntent, MainActivity.this.getString(R.string.share_chooser_title)));
	    	}
	    });
	    try {
	    	if(lowerColumn3Layout != null){
	    		buttonEffect(lowerColumn3Layout);
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    lowerColumn3Layout.setOnClickListener(new View.OnClickListener() {

	    	@Override
	    	public void onClick(View v) {

	    	}
	    });
	    // Runs the library load and file deletion off the UI thread. The thread writes
	    // AudioUtils.selectedSongs and AudioUtils.position.
	    new Thread(new Runnable() {
	    	@Override
	    	public void run() {
	    		loadSongs();

	    		deleteTempFiles();
				/** Delete temp folder **/
				try{
					// The temp directory is removed first, then each entry of the hidden .videdit
					// folder.
					AudioUtils.deleteDirectory(instance,AudioUtils.getTempDir());
					/** Delete extra files left in the .videdit folder **/
					File dir = new File(Environment.getExternalStorageDirectory().toString()+"/.videdit");
					if (dir.isDirectory())
					{
						String[] children = dir.list();
						// Each child is deleted on its own and its MediaStore image row is
						// removed. The per-file try means one failure does not stop the remaining
						// deletions.
						for (int i = 0; i < children.length; i++)
							try{
								File del = new File(dir, children[i]);
								del.delete();

								instance.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  MediaStore.Images.Media.DATA + "=?",  new String[]{del.toString()});
								scanMediaFile(del.toString());
							}catch(Exception e){}
					}
				}catch(Exception e){}
			}
		}).start();

	    // Any earlier watcher is stopped before a new one is created, so only one is registered.
	    try{
	    	if(homeKeyWatcher != null){
	    		homeKeyWatcher.stopWatching();
	    		homeKeyWatcher = null;
	    	}
	    }catch(Exception e){	    }
	    homeKeyWatcher = new HomeKeyWatcher(this);
	    homeKeyWatcher.setListener(new HomeKeyListener() {

	    	@Override
	    	public void onRecentAppsPressed() {

	    	}

	    	@Override
	    	public void onHomePressed() {
	    		// Pressing Home sets the shared AudioUtils.processing flag; the recent-apps press
	    		// is ignored.
	    		AudioUtils.processing = true;
	    	}
	    });
	    homeKeyWatcher.startWatching();
	}
	/**
	 * Sets ListActivity.activityMode before starting the activity, so ListActivity can read the
	 * static mode; the same value also travels as the "key" extra.
	 */
	private View.OnClickListener convertClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				isMixingMode = false;
				Intent intent = new Intent(MainActivity.this, ListActivity.class);
				ListActivity.activityMode = "convertformate";
				intent.putExtra("key" , "convertformate");
				startActivity(intent);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};
	private RelativeLayout convertFormateButton = null;
	/**
	 * Attached to myCreationButton. It opens SwapMainActivity rather than ListActivity, even
	 * though it sets the mode to "metadata".
	 */
	private View.OnClickListener metadataClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				isMixingMode = false;
				ListActivity.activityMode = "metadata";
				Intent intent = new Intent(MainActivity.this, SwapMainActivity.class);
				intent.putExtra("key", "metadata");
				startActivity(intent);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};
	private RelativeLayout mergeButton = null;
	private RelativeLayout metadataButton = null;
	private RelativeLayout mixingButton = null;
	private RelativeLayout trimButton = null;
	/**
	 * Opens the gallery for a single video selection, passing the extras that gallery reads.
	 */
	private View.OnClickListener videoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				Intent intent = new Intent(MainActivity.this, Ig_GalleryActivityNew.class);
				intent.putExtra("flag", "single");
				intent.putExtra("inputType", "video");
				intent.putExtra("galleryType", "VideoPopups");
				startActivity(intent);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	};
    private RelativeLayout videoToMp3Button = null;

	/**
	 * Asks the media scanner to rescan the trimmed path. When the scan completes,
	 * AudioUtils.selectedSongs is reloaded, so each call refreshes the shared library. Exceptions
	 * are swallowed.
	 */
	private void scanMediaFile(String path) {
		try {
			MediaScannerConnection.scanFile(instance, new String[] { path.trim() }, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					AudioUtils.selectedSongs = AudioFile.loadAllAudio(instance);
				}
			});
		} catch (Exception e) {}

	}

	/**
	 * Uses the same storage choice as getRecordingPath, but for the AudioEditorCutter root, and
	 * returns the hidden ".def.png" inside it. The directory is created as a side effect.
	 */
	public static String getDefaultArtPath() {

		if (android.os.Build.VERSION.SDK_INT >= 19) {
			File dir = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/AudioEditorCutter");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String artPath = dir.getAbsolutePath()+"/.def.png";
			return artPath;
		} else { /** Older devices: the secondary storage is checked here **/

			File dir;
			if(System.getenv("SECONDARY_STORAGE")!=null){
				/** Check secondary storage free space **/
				dir = new File(System.getenv("SECONDARY_STORAGE")+"/AudioEditorCutter");

				if(new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() < 150000000 ){

					dir = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/AudioEditorCutter");

					if (!dir.exists()) {
						dir.mkdirs();
					}

				}else{
					if (!dir.exists()) {
						if(!dir.mkdirs()){
							dir = new File(Environment.getExternalStorageDirectory()
									.getAbsolutePath() + "/AudioEditorCutter");

							if (!dir.exists()) {
								dir.mkdirs();
							}
						}
					}
				}
			}else{
				dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/AudioEditorCutter");

				if (!dir.exists()) {
					dir.mkdirs();
				}
			}


			String artPath = dir.getAbsolutePath()+"/.def.png";
			return artPath;
		}

	}
	/**
	 * Reads the raw resource into one buffer sized by available(), then writes it to
	 * getDefaultArtPath. It returns true only after the write and close succeed, and false on any
	 * FileNotFoundException or other IOException. Needs instance to be set.
	 */
	public static boolean copyDefaultAlbumArt() {
		InputStream is = instance.getResources().openRawResource(R.raw.dafault_albume_art);
		int size = 0;
		/** Read Default image into bytes array **/
		try {
			size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			/** Save Default image to sdcard **/
			try {
				FileOutputStream fo = new FileOutputStream(getDefaultArtPath());
				fo.write(buffer);
				fo.flush();
				fo.close();
				return true;
			} catch (FileNotFoundException e) {

			}

		} catch (IOException e) {


		}
		return false;
	}
	/**
	 * Queries the DATA column of the uri and returns the first row. A null cursor or a missing
	 * column throws, and onActivityResult catches that to try its fallback. The cursor is closed
	 * in finally on every path.
	 */
	public String getPathFromUri(Context context, Uri uri) {

		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver()
					.query(uri, projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}finally{
			if(cursor!=null){
				cursor.close();
			}
		}
	}

	/**
	 * position is set to the song count narrowed to short. For example, 300 songs give 300; a
	 * count above 32767 would wrap. Exceptions are only printed.
	 */
	void loadSongs() {
		try{
			AudioUtils.selectedSongs = AudioFile.loadAllAudio(this);
			AudioUtils.position = (short) AudioUtils.selectedSongs.size();
			AudioFile.countTracksPerFolder(this);

		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Three independent try blocks mean a failure in one group of files does not skip the others.
	 */
	void deleteTempFiles(){

		/** Delete cover art temp images **/
		try{
			File photoTemp = new File(getDefaultArtPath());
			// Sibling "def.png", without the leading dot, next to the hidden default art file.
			File tempFile = new File(photoTemp.getParent().toString()+"/def.png");
			if(photoTemp.exists()){

				photoTemp.delete();
				instance.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",  new String[]{photoTemp.toString()});
				scanMediaFile(photoTemp.toString());
			}
			if(tempFile.exists()){
				tempFile.delete();
				instance.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?",  new String[]{tempFile.toString()});
				scanMediaFile(tempFile.toString());
			}
		}catch(Exception e){}

		////////////////   Merge  ////////////////

		try{
			// The merge command file and its sibling mAudio.txt are removed, each followed by a
			// rescan.
			File merge = new File(MergeActivity.getCommandFilePath());
			File mergeTemp = new File(merge.getParent().toString()+"/mAudio.txt");
			if(merge.exists()){
				merge.delete();
				scanMediaFile(merge.toString());
			}
			if(mergeTemp.exists()){
				mergeTemp.delete();
				scanMediaFile(mergeTemp.toString());
			}
		}catch(Exception e){}

		////////////////   Trimming & Formate Convert  ////////////////

		try{
			// The progress file path comes from servicestart; it and its sibling AudEditor.txt are
			// removed.
			File trim = new File(servicestart.getProgressFilePath());
			File trimTemp = new File(trim.getParent().toString()+"/AudEditor.txt");
			if(trim.exists()){
				trim.delete();
				scanMediaFile(trim.toString());
			}
			if(trimTemp.exists()){
				trimTemp.delete();
				scanMediaFile(trimTemp.toString());
			}
		}catch(Exception e){}

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		isActive = false;
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			settings.setEnabled(true);
			if(!isServiceRunning(CheckRecentRun.class, this))
				startService(new Intent(this,CheckRecentRun.class));

		}
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	protected void onDestroy() {
		// Clears isActive and stops the home-key watcher before the superclass teardown.
		isActive = false;
		try{
			if(homeKeyWatcher != null){
				homeKeyWatcher.stopWatching();
				homeKeyWatcher = null;
			}
		}catch(Exception e){}
		super.onDestroy();
	}
	@SuppressLint("ClickableViewAccessibility")
	public void buttonEffect(View button){
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					try {
						v.getBackground().setColorFilter(0xe0f47521,PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					try {
						v.getBackground().clearColorFilter();
						v.invalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				}
				return false;
			}
		});
	}
	/**
	 * Only the request code 1111 and a non-null data are checked; the result code is not.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		if (requestCode == 1111 && data != null) {
			try{
				String songOldName = getPathFromUri(MainActivity.this,data.getData());
				File oldfile = new File(songOldName);
				// The extension is the text after the last '.' of the old path. For example,
				// "/storage/x/rec.amr" gives "amr", so the new name is "AERecord<millis>.amr".
				String songNewName = getRecordingPath("AERecord"+System.currentTimeMillis(),songOldName.trim().substring(songOldName.trim().lastIndexOf(".")+1,songOldName.trim().length()));
				File newfile = new File(songNewName);
				copyFile(oldfile, newfile);
				// The original is deleted only when the copy has the same length, so a failed or
				// partial copy keeps the source file.
				if(oldfile.exists() && newfile.length()==oldfile.length()){
					deleteMediaFile(songOldName);
					scanMediaFile(songNewName);
					Toast.makeText(this, R.string.msg_after_record, Toast.LENGTH_LONG).show();
				}
			}catch(Exception e){

				try{
				// Fall back to the path part of the returned uri
				String[] uriParts = data.getData().toString().split("//");
				String songOldName = uriParts[1];
				File oldfile = new File(uriParts[1]);
				String songNewName = getRecordingPath("AERecord"+System.currentTimeMillis(),songOldName.trim().substring(songOldName.trim().lastIndexOf(".")+1,songOldName.trim().length()));
				File newfile = new File(songNewName);
				copyFile(oldfile, newfile);
				if(oldfile.exists() && newfile.length()==oldfile.length()){
					deleteMediaFile(songOldName);
					scanMediaFile(songNewName);
					Toast.makeText(this, R.string.msg_after_record, Toast.LENGTH_LONG).show();
				}
				}catch(Exception e1){
				    	e1.printStackTrace();
				}
			}
		}
	}
	/**
	 * Copies the whole source in one transferFrom call. It returns silently when the source is
	 * missing and swallows exceptions, so callers compare file lengths afterwards.
	 */
	public void copyFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			if (!sourceFile.exists()) {
				return;
			}
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			if (destination != null && source != null) {
				destination.transferFrom(source, 0, source.size());
			}
		}catch (Exception e){
		} finally {

			try {
				// The destination is opened after the source, so a null source means the
				// destination was never opened either.
				if (source == null) {
					return;
				}
				source.close();
				if (destination != null) {
					destination.close();
				}
			}catch (IOException e){
				e.printStackTrace();
			}catch (Exception e){}
		}
	}
	/**
	 * Deletes the file, then removes the audio MediaStore row matched on the data column.
	 * Images.Media.DATA is the same "_data" column name that audio rows use.
	 */
	public void deleteMediaFile(String path) {
		File del = new File(path);
		del.delete();
		instance.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.Images.Media.DATA + "=?", new String[]{path});

	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Refreshes the buttons from the player state. When there is no player, the current state is
	 * left as it is.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(SongService.mediaPlayer == null){
			return;
		}else{
			if(SongService.mediaPlayer.isPlaying()){
				pauseButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				playAnimation.start();
			}else{
				playButton.setVisibility(View.GONE);
				playAnimation.stop();
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Sets visibility only; the animation is started or stopped in onResume.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(SongService.mediaPlayer != null){
			if(SongService.mediaPlayer.isPlaying()){
				pauseButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
			}else{
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Applies the same button and animation refresh as onResume.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		boolean isServiceRunning = MediaUtils.isServiceRunning(SongService.class.getName(), this);
		if(SongService.mediaPlayer != null){
			if(SongService.mediaPlayer.isPlaying()){
				pauseButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
				playAnimation.start();
			}else{
				playButton.setVisibility(View.GONE);
				playAnimation.stop();
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Makes recordingLabel visible when an animation this activity listens to ends.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		recordingLabel.setVisibility(View.VISIBLE);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
	/**
	 * Attached to metadataButton. It opens ListActivity in "metadata" mode.
	 */
	class MetadataClickListener implements View.OnClickListener{
		@Override
		public void onClick(final View v) {
			isMixingMode = false;
			ListActivity.activityMode = "metadata";
			Intent intent = new Intent(MainActivity.this, ListActivity.class);
			intent.putExtra("key", "metadata");
			startActivity(intent);
		}
	}
	/**
	 * The only listener that sets isMixingMode to true. It opens ListActivity in "mixing" mode.
	 */
	class MixingClickListener implements View.OnClickListener{
		@Override
		public void onClick(final View v) {
			isMixingMode = true;
			ListActivity.activityMode = "mixing";
			Intent intent = new Intent(MainActivity.this, ListActivity.class);
			intent.putExtra("key", "mixing");
			startActivity(intent);
		}
	}
	/**
	 * Attached to convertFormateButton. Any exception while launching is swallowed.
	 */
	class ConvertClickListener implements View.OnClickListener{
		@Override
		public void onClick(final View v) {
			try {
				isMixingMode = false;
				Intent intent = new Intent(MainActivity.this, ListActivity.class);
				ListActivity.activityMode = "convertformate";
				intent.putExtra("key" , "convertformate");
				startActivity(intent);
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Opens MergeActivity directly, without a "key" extra, after setting the mode to "merge".
	 */
	class MergeClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			ListActivity.activityMode = "merge";
			isMixingMode = false;
			startActivity(new Intent(MainActivity.this,MergeActivity.class));
		}
	}
	/**
	 * Opens the player only when the playlist has songs, starting SongService first when it is not
	 * running. An empty playlist shows a toast instead.
	 */
	class PlayerClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			try{ // Only probes the playlist; failures are logged
				if(PlayerState.playlist.size() > 0){}
			}catch(Exception e){e.printStackTrace();}

			if(PlayerState.playlist.size() > 0){
				boolean isServiceRunning = MediaUtils.isServiceRunning(SongService.class.getName(), MainActivity.this);
				if(!isServiceRunning){
					startService(new Intent(MainActivity.this, SongService.class));
				}
				Intent intent = new Intent(MainActivity.this, AudioPlayerActivity.class);
				intent.putExtra("videofilename", "Trimmed");
				intent.putExtra("notificationFlag",1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				Toast.makeText(MainActivity.this, R.string.msg_when_no_Audio, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * When the playlist is empty, it loads songs, resets position to 0 and sets canPlay to false,
	 * then follows the same launch path as PlayerClickListener.
	 */
	class PlayLastListener implements View.OnClickListener {
		public void onClick(View v) {

			/** Load the songs when the playlist is empty **/
			try{
				if (PlayerState.playlist.size() <= 0) {
					PlayerState.playlist = MediaUtils.loadSongs(MainActivity.this);
					PlayerState.position = 0;
					PlayerState.canPlay   = false;
				}
			}catch(Exception e){e.printStackTrace();}

			if(PlayerState.playlist.size() > 0){
				boolean isServiceRunning = MediaUtils.isServiceRunning(SongService.class.getName(), MainActivity.this);
				if(!isServiceRunning){
					startService(new Intent(MainActivity.this, SongService.class));
				}
				Intent intent = new Intent(MainActivity.this, AudioPlayerActivity.class);
				intent.putExtra("videofilename", "Trimmed");
				intent.putExtra("notificationFlag",1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else{
				Toast.makeText(MainActivity.this, R.string.msg_when_no_Audio, Toast.LENGTH_LONG).show();
			}
		}
	}
	/**
	 * Opens ListActivity in "trim" mode, setting the static mode and the "key" extra to the same
	 * value.
	 */
	class TrimClickListener implements View.OnClickListener{
		@Override
		public void onClick(final View v) {
			ListActivity.activityMode = "trim";
			isMixingMode = false;
			Intent intent = new Intent(MainActivity.this, ListActivity.class);
			intent.putExtra("key" , "trim");
			startActivity(intent);
		}
	}
}
