/*
 * Runs the trim editor screen. It decodes an audio file into a scrollable waveform and lets the
 * user place a start and an end marker by dragging, by arrow keys, by typed times or at the
 * playhead during preview. It previews the selection with a MediaPlayer and passes the chosen
 * range, as whole milliseconds, to background services that trim, cut, copy or paste. Marker and
 * scroll positions (startPos, endPos, currentOffset, maxPos) are kept in waveform pixels and
 * converted to time through WaveformView. Loading runs on two worker threads that post back
 * through handler. updateDisplay is the central redraw step, called from touch, key and draw
 * callbacks, while a self-reposting runnable refreshes the time labels every 100 ms.
 */
package fortune.audiocutter.waveformseekbar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.AudioCopyProcess;
import com.dorsalia.ffmpeg.AudioCutBroadcastRecever;
import com.dorsalia.ffmpeg.AudioCutProcess;
import com.dorsalia.ffmpeg.AudioPasteProcess;
import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.MergeActivity;
import fortune.audiocutter.audioeditor.UseAsSpinnerAdapter;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.soundfile.SoundFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to both marker views and the waveform view, so every drag, arrow key, fling, tap and
 * redraw event arrives at the callback methods below and ends in updateDisplay.
 */
public class RingdroidEditActivity
extends Activity
implements MarkerView.MarkerListener,
WaveformView.WaveformListener {
    /**
     * Static flag that onActivityResult reads; when it is set, any result other than a successful
     * request 33 clears it and ringtoneUri.
     */
    public static boolean assignRingtoneFlag;
    public static Uri ringtoneUri;
    /**
     * Set in onCreate to the newest editor; it is the context for the shared progress dialogs and
     * is finished when onSoundLoaded switches to the other editor.
     */
    public static RingdroidEditActivity instance;
    /**
     * Holds the spinner's text when OK is pressed in the save dialog, and is replaced by a
     * category name from AudioUtils on the overwrite path.
     */
    public static String ringtoneType;
    private String songPath;
    /**
     * Fling speed taken from waveformFling; updateDisplay turns it into a per-frame step and
     * lowers it by 80 each frame until it reaches 0.
     */
    private int scrollVelocity;
    private Handler handler;
    private TextView infoText;
    private boolean isPlaying;
    /**
     * True from an arrow-key move on a marker until markerKeyUp or markerFocus; while it is set,
     * waveformDraw does not keep easing toward targetOffset.
     */
    private boolean isMarkerKeyDown;
    /**
     * Last start and end pixels written to the labels by updateRunnable; -1 forces the next pass
     * to rewrite both.
     */
    private int lastEndPos;
    private int lastStartPos;
    /**
     * Cleared by CancelLoadListener; reportProgress returns it to SoundFile and the decode thread
     * checks it before showing the result.
     */
    private boolean loadingActive;
    private long lastProgressTime;
    /**
     * Marker placement margins in screen pixels, computed in setupViews from the display density.
     */
    private int markerBottomOffset;
    private int startMarkerOffset;
    private int endMarkerOffset;
    private int markerTopOffset;
    /**
     * Width of the whole waveform in pixels at the current zoom; every marker and scroll position
     * is clamped against it.
     */
    private int maxPos;
    /**
     * currentOffset is the waveform pixel at the left edge of the view; targetOffset is where
     * updateDisplay eases it to.
     */
    private int currentOffset;
    private int targetOffset;
    private ImageButton playButton;
    /**
     * playEndMsec and playStartMsec are file times in ms.
     */
    private int playEndMsec;
    private int playStartMsec;
    /**
     * Added to the player's position to get file time: 0 when the player holds the whole file,
     * playStartMsec when it holds only the selected byte range.
     */
    private int playStartOffset;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    private TextView trimTitleText;
    private Button zoomInButton;
    private Button zoomOutButton;
    /**
     * Cleared in onCreate; when set, onDestroy deletes the file and its MediaStore row.
     */
    private String tempPath;
    private Uri tempUri;
    private ImageButton rewButton;
    private SoundFile soundFile;
    private MarkerView startMarker;
    /**
     * Start marker position in waveform pixels; endPos is its counterpart.
     */
    private int startPos;
    private TextView startText;
    /**
     * Track whether each marker is drawn at full alpha, so updateDisplay changes alpha only when a
     * marker leaves or re-enters the view.
     */
    private boolean startMarkerVisible;
    /**
     * True while a finger drags the waveform or a marker; setTargetOffset ignores calls and
     * updateDisplay skips easing and fling steps while it is set.
     */
    private boolean isTouchScrolling;
    /**
     * Drag bookkeeping: marker and scroll positions plus finger x captured on touch-down, so moves
     * are applied as a delta from the start of the drag.
     */
    private int dragStartEndPos;
    private int dragStartOffset;
    private int dragStartPos;
    private float touchStartX;
    /**
     * Touch-down time, used by waveformTouchEnd to tell a tap (under 300 ms) from a drag.
     */
    private long touchDownTime;
    private WaveformView waveformView;
    /**
     * Measured width of the waveform view, refreshed on every waveformDraw; half of it centres
     * markers and the playhead.
     */
    private int viewWidth;
    private ImageView resetButton;
    private TextView durationText;
    private Spinner ringtoneTypeSpinner;
    /**
     * Selection start and end as whole milliseconds in decimal strings, the form the services
     * receive; updateDisplay and the save dialog both rewrite them.
     */
    private String startTimeMs;
    Button cancelButton;
    EditText filenameEdit;
    Button okButton;
    String audioPath;
    private String endTimeMs;
    private int screenHeight;
    /**
     * Result of the last checkFreeSpace call; the save paths start their service only when it is
     * true.
     */
    private boolean hasSpaceFlag;
    /**
     * Result of SeekTest.canSeekAccurately from the load thread; when true, playFromPos tries to
     * play only the selected byte range.
     */
    private boolean useSubsetPlayback;
    private float density;
    private MarkerView endMarker;
    private int endPos;
    private TextView endText;
    private boolean endMarkerVisible;
    private ImageButton ffwdButton;
    private File audioFile;
    /**
     * A time typed in a picker, in seconds, plus a flag that makes updateRunnable show that exact
     * value instead of one rounded through pixels; any drag, arrow key, mark button or reset
     * clears the flags.
     */
    private double endSecondsOverride = 0.0;
    private double startSecondsOverride = 0.0;
    private boolean startOverrideActive = false;
    private boolean endOverrideActive = false;
    /**
     * Format, sample rate, bitrate and length text built in onSoundLoaded and shown in infoText.
     */
    private String infoString = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tempPath = null;
        this.tempUri = null;
        this.mediaPlayer = null;
        this.isPlaying = false;
        // Resets the shared type index to the first spinner entry; RingtoneTypeSelectListener
        // updates it and the overwrite path of the save dialog reads it.
        ListActivity.selectedType = 0;
        this.songPath = this.getIntent().getStringExtra("song_path");
        this.audioPath = this.songPath;
        this.soundFile = null;
        this.isMarkerKeyDown = false;
        // The value "record" opens the system sound recorder with request code 1 instead of naming
        // a file, and the later loadAudioFile call is skipped for it.
        if (this.songPath.equals("record")) {
            try {
                Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
                this.startActivityForResult(intent, 1);
            }
            catch (Exception exception) {
            }
        }
        // handler is bound to the main thread, so every runnable posted from the load threads runs
        // on the UI thread.
        this.handler = new Handler();
        this.setupViews();
        AudioUtils.processing = false;
        // Toasts are placed at half of this height, which puts them near mid-screen.
        this.screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        // Four entries, in this order, fill the save dialog's type spinner; the chosen position is
        // what ListActivity.selectedType records.
        this.ringtoneTypeNames.add(this.getString(fortune.audiocutter.audioeditor.R.string.music_text));
        this.ringtoneTypeNames.add(this.getString(fortune.audiocutter.audioeditor.R.string.defoult_ringtone_text));
        this.ringtoneTypeNames.add(this.getString(fortune.audiocutter.audioeditor.R.string.defoult_alarm_text));
        this.ringtoneTypeNames.add(this.getString(fortune.audiocutter.audioeditor.R.string.defoult_notifcation_text));

        try {
            MergeActivity.buttonEffect(this.resetButton);
        }
        catch (Exception exception) {
        }
        this.resetButton.setOnClickListener(new EditMenuClickListener());

        // The title comes from the current song when one is set, otherwise from the last path
        // segment.
        if (ListActivity.currentSong != null) {
            this.trimTitleText.setText(ListActivity.currentSong.getTitle());
        } else {
            try {
                String[] parts = this.audioPath.split("/");
                String songNameFromPath = parts[parts.length - 1];
                // Names longer than five characters lose their last four, so "song.mp3" becomes
                // "song"; a name of five characters or fewer is shown unchanged.
                if (songNameFromPath.length() > 5) {
                    songNameFromPath = songNameFromPath.substring(0, songNameFromPath.length() - 4);
                }
                this.trimTitleText.setText(songNameFromPath);
            }
            catch (Exception exception) {
            }
        }

        this.startText.setOnClickListener(new StartTimePickerListener());
        this.endText.setOnClickListener(new EndTimePickerListener());
        this.zoomInButton = (Button)this.findViewById(fortune.audiocutter.audioeditor.R.id.zoomin);
        this.zoomOutButton = (Button)this.findViewById(fortune.audiocutter.audioeditor.R.id.zoomout);
        this.zoomInButton.setOnClickListener(new ZoomInListener());
        this.zoomOutButton.setOnClickListener(new ZoomOutListener());

        // Must be set before any cut, copy or paste, since the shared progress dialog is built
        // with instance as its context.
        instance = this;
        RelativeLayout saveLayout = (RelativeLayout)this.findViewById(fortune.audiocutter.audioeditor.R.id.trim_layout);
        try {
            MergeActivity.buttonEffect(saveLayout);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        saveLayout.setOnClickListener(new SaveAsClickListener());
        // First pass of the label refresh; updateRunnable reposts itself from then on.
        this.handler.postDelayed(this.updateRunnable, 100);
        if (!this.songPath.equals("record")) {
            this.loadAudioFile();
        }

        // The listener is kept in a field because onDestroy has to pass the same object to
        // unregister it.
        this.callStateListener = new CallStateListener();
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only call-state changes are delivered.
            telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Turns four text fields into milliseconds, counting an empty or non-numeric field as 0. For
     * example "0", "1", "30", "250" gives (0*3600 + 1*60 + 30)*1000 + 250 = 90250. The sum is
     * computed in int, so the double result is always whole.
     */
    private double parseTimeFields(String hourString, String minuteString, String secondString, String millisString) {
        int millis = 0;
        int hours;
        try {
            if (!hourString.equals("")) {
                hours = Integer.parseInt(hourString);
            } else {
                hours = 0;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            hours = 0;
        }
        int minutes;
        try {
            if (!minuteString.equals("")) {
                minutes = Integer.parseInt(minuteString);
            } else {
                minutes = 0;
            }
        }
        catch (Exception e) {
            minutes = 0;
        }
        int seconds;
        try {
            if (!secondString.equals("")) {
                seconds = Integer.parseInt(secondString);
            } else {
                seconds = 0;
            }
        }
        catch (Exception e) {
            seconds = 0;
        }
        try {
            if (!millisString.equals("")) {
                millis = Integer.parseInt(millisString);
            }
        }
        catch (Exception e) {
        }
        return (hours * 3600 + minutes * 60 + seconds) * 1000 + millis;
    }

    /**
     * Clamps to 0..maxPos and is used for marker positions as well as the scroll offset: with
     * maxPos 500, -20 gives 0 and 620 gives 500.
     */
    private int clampOffset(int offset) {
        if (offset < 0) {
            return 0;
        }
        if (offset > this.maxPos) {
            return this.maxPos;
        }
        return offset;
    }

    /**
     * Formats seconds with two decimals, rounding half up: 3.456 gives whole 3 and frac (int)(45.6
     * + 0.5) = 46, so "3.46"; 1.05 gives "1.05" through the zero-pad branch.
     */
    private String formatSeconds(double time) {
        int whole = (int)time;
        int frac = (int)((time - whole) * 100.0 + 0.5);
        // Rounding can reach 100 hundredths: 2.996 gives frac 100, so whole becomes 3 and frac 0,
        // and the result is "3.00".
        if (frac >= 100) {
            ++whole;
            if ((frac -= 100) < 10) {
                frac *= 10;
            }
        }
        if (frac < 10) {
            return whole + ".0" + frac;
        }
        return whole + "." + frac;
    }

    private List<String> ringtoneTypeNames = new ArrayList<String>();

    // Formats milliseconds as hh:mm:ss:mmm.
    private String formatTime(long mSecs) {
        String finalTimerString = "";
        int hours = (int)(mSecs / 3600000L);
        long remainder = mSecs % 3600000;
        long minutes = remainder / 60000;
        long secondsUncut = remainder % 60000;
        long seconds = secondsUncut / 1000;
        long remainderMillis = secondsUncut % 1000;
        if (hours < 10) {
            finalTimerString = "0" + hours;
        } else {
            finalTimerString = String.valueOf(hours);
        }
        String timerString = "";
        if (minutes < 10) {
            timerString = finalTimerString + ":0" + minutes;
        } else {
            timerString = finalTimerString + ":" + minutes;
        }
        finalTimerString = "";
        if (seconds < 10) {
            finalTimerString = timerString + ":0" + seconds;
        } else {
            finalTimerString = timerString + ":" + seconds;
        }
        String result = "";
        // Milliseconds are padded to three digits, so 7 becomes ":007" and 45 becomes ":045".
        if (remainderMillis < 10) {
            result = finalTimerString + ":00";
        } else if (remainderMillis < 100) {
            result = finalTimerString + ":0";
        } else {
            result = finalTimerString + ":";
        }
        return result + remainderMillis;
    }

    /**
     * Deletes every entry of outputDir except the file at thisFileUrl, removes each deleted file's
     * MediaStore row matched on its _data path and asks AudioUtils to rescan it. A failure on one
     * entry is swallowed so the loop goes on, and a path that is not a directory does nothing.
     */
    private void deleteOtherFiles(Context context, String outputDir, String thisFileUrl, String currentUrl) {
        File tempFolder = new File(outputDir);
        File thisTempAudioFile = new File(thisFileUrl);
        if (tempFolder.isDirectory()) {
            for (String oneFile : tempFolder.list()) {
                try {
                    File toDelete = new File(tempFolder, oneFile);
                    // File.equals compares path names, so the kept file is matched only when
                    // thisFileUrl names it in the same path form that new File(tempFolder, name)
                    // produces.
                    if (toDelete.equals(thisTempAudioFile)) continue;
                    toDelete.delete();
                    context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{toDelete.toString()});
                    AudioUtils.scanMedia(toDelete.toString());
                }
                catch (Exception e) {
                }
            }
            return;
        }
    }

    /**
     * Shows the fixed read-error text whatever arguments are passed; the dialog cannot be
     * cancelled and its only button finishes the activity.
     */
    private void showReadError(CharSequence result, CharSequence errorString, Exception ex) {
        new AlertDialog.Builder(this).setTitle("Failure").setMessage(fortune.audiocutter.audioeditor.R.string.read_error).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					RingdroidEditActivity.this.finish();
				}
			}).setCancelable(false).show();
    }

    /**
     * A non-null exception gives the "failure" title and sets RESULT_CANCELED; in both cases the
     * dialog cannot be cancelled and OK finishes the activity.
     */
    private void showResultDialog(Exception ex, CharSequence message) {
        CharSequence title;
        if (ex != null) {
            title = "failure";
            this.setResult(RESULT_CANCELED, new Intent());
        } else {
            title = "Success";
        }
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					RingdroidEditActivity.this.finish();
				}
			}).setCancelable(false).show();
    }

    /**
     * Sets the target and redraws once; the rest of the eased movement comes from later
     * waveformDraw calls.
     */
    private void scrollTo(int newOffset) {
        this.setTargetOffset(newOffset);
        this.updateDisplay();
    }

    /**
     * Clamps so the view centre never passes the waveform's end, then floors at 0. With maxPos
     * 1000 and viewWidth 400, a target of 900 becomes 800; when maxPos is under half the view
     * width the first step gives a negative value and the floor makes it 0.
     */
    private void setTargetOffset(int targetOffset) {
        if (this.isTouchScrolling) return;
        this.targetOffset = targetOffset;
        if (this.targetOffset + this.viewWidth / 2 > this.maxPos) {
            this.targetOffset = this.maxPos - this.viewWidth / 2;
        }
        if (this.targetOffset >= 0) return;
        this.targetOffset = 0;
    }

    /**
     * Returns "0" until the waveform has a decoded file, so callers that parse the result get 0
     * seconds rather than an exception.
     */
    private String formatPixelTime(int pixels) {
        if (this.waveformView == null) return "0";
        if (!this.waveformView.isInitialized()) return "0";
        double d = this.waveformView.pixelsToSeconds(pixels);
        return this.formatSeconds(d);
    }

    /**
     * Toggles the preview: a call during playback only stops it. Otherwise it turns the pixel pos
     * into a play window in file milliseconds, prepares a subset source when possible, starts the
     * player and redraws. It does nothing while the load thread has not yet published mediaPlayer.
     */
    private synchronized void playFromPos(int pos) {
        if (this.isPlaying) {
            this.stopPlayback();
            return;
        }
        if (this.mediaPlayer == null) return;

        try {
            this.playStartMsec = this.waveformView.pixelsToMillisecs(pos);
            // The end depends on where pos lies: before the selection, play runs up to the start
            // marker; after it, to the end of the file; inside it, to the end marker. With markers
            // at 200 and 600 px, a tap at 700 plays to maxPos.
            if (pos < this.startPos) {
                this.playEndMsec = this.waveformView.pixelsToMillisecs(this.startPos);
            } else if (pos > this.endPos) {
                this.playEndMsec = this.waveformView.pixelsToMillisecs(this.maxPos);
            } else {
                this.playEndMsec = this.waveformView.pixelsToMillisecs(this.endPos);
            }

            this.playStartOffset = 0;
            // Times go from milliseconds to frames to byte offsets, so the range can be passed to
            // setDataSource; a negative offset from SoundFile makes the subset branch be skipped.
            int startFrame = this.waveformView.secondsToFrames(this.playStartMsec * 0.001);
            int endFrame = this.waveformView.secondsToFrames(this.playEndMsec * 0.001);
            int startByte = this.soundFile.getSeekableFrameOffset(startFrame);
            int endByte = this.soundFile.getSeekableFrameOffset(endFrame);
            // Play only the selected byte range when the file supports accurate seeking.
            if (this.useSubsetPlayback && startByte >= 0 && endByte >= 0) {
                try {
                    this.mediaPlayer.reset();
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    FileInputStream subsetInputStream = new FileInputStream(this.audioFile.getAbsolutePath());
                    this.mediaPlayer.setDataSource(subsetInputStream.getFD(), startByte, endByte - startByte);
                    this.mediaPlayer.prepare();
                    // With a subset data source, the player's position counts from startByte.
                    // playStartOffset therefore holds the absolute start in ms, and updateDisplay,
                    // the marker and rewind buttons and tap seeks add or subtract it to convert
                    // between player time and file time.
                    this.playStartOffset = this.playStartMsec;
                }
                catch (Exception e) {
                    // If the subset source fails, the whole file is loaded instead and
                    // playStartOffset goes back to 0, so the seek below positions playback.
                    System.out.println("Exception trying to play file subset");
                    this.mediaPlayer.reset();
                    this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    this.mediaPlayer.setDataSource(this.audioFile.getAbsolutePath());
                    this.mediaPlayer.prepare();
                    this.playStartOffset = 0;
                }
            }
            // Natural completion goes through stopPlayback so the play button and playhead reset
            // as for a manual stop.
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

                @Override
                public synchronized void onCompletion(MediaPlayer arg0) {
                    RingdroidEditActivity.this.stopPlayback();
                }
            });
            // Set before updateDisplay so the first redraw already follows the playhead.
            this.isPlaying = true;
            // Only needed when the whole file is loaded, since a subset source already begins at
            // playStartMsec.
            if (this.playStartOffset == 0) {
                this.mediaPlayer.seekTo(this.playStartMsec);
            }
            this.mediaPlayer.start();
            this.updateDisplay();
            this.updatePlayButton();
        }
        catch (Exception e) {
            // Any failure while preparing or starting shows the failure dialog, whose OK finishes
            // the activity.
            this.showResultDialog(e, "Unable to play this media file.");
        }
    }

    /**
     * Inflates the editor layout, wires every button and listener, sizes marker margins from the
     * screen density and draws once. maxPos stays 0 until decoding finishes, so any clamped
     * position is 0 before then.
     */
    private void setupViews() {
        this.setContentView(fortune.audiocutter.audioeditor.R.layout.editor);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.density;
        // Margins are in density-independent units: at density 2.0 the start offset is 92 px and
        // the end offset 96 px.
        this.startMarkerOffset = (int)(46.0f * this.density);
        this.endMarkerOffset = (int)(48.0f * this.density);
        this.markerTopOffset = (int)(10.0f * this.density);
        this.markerBottomOffset = (int)(10.0f * this.density);
        this.startText = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.starttext);
        this.startText.addTextChangedListener(this.timeTextWatcher);
        this.endText = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.endtext);
        this.endText.addTextChangedListener(this.timeTextWatcher);
        this.durationText = (TextView)findViewById(fortune.audiocutter.audioeditor.R.id.selected_duration);
        this.playButton = (ImageButton)this.findViewById(fortune.audiocutter.audioeditor.R.id.play);
        this.playButton.setOnClickListener(this.playClickListener);
        this.rewButton = (ImageButton)this.findViewById(fortune.audiocutter.audioeditor.R.id.rew);
        this.rewButton.setOnClickListener(this.rewClickListener);
        this.ffwdButton = (ImageButton)this.findViewById(fortune.audiocutter.audioeditor.R.id.ffwd);
        this.ffwdButton.setOnClickListener(this.ffwdClickListener);
        TextView markStartButton = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.mark_start);
        markStartButton.setOnClickListener(this.markStartListener);
        TextView markEndButton = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.mark_end);
        markEndButton.setOnClickListener(this.setEndListener);
        this.updatePlayButton();
        this.waveformView = (WaveformView)this.findViewById(fortune.audiocutter.audioeditor.R.id.waveform);
        this.waveformView.setListener(this);
        this.infoText = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.info);
        this.infoText.setText(this.infoString);
        this.trimTitleText = (TextView)this.findViewById(fortune.audiocutter.audioeditor.R.id.trim_selected_title);
        this.resetButton = (ImageView)this.findViewById(fortune.audiocutter.audioeditor.R.id.reset_trimtime);
        this.maxPos = 0;
        // -1 never equals a real pixel position, so the first label refresh after this always
        // rewrites both labels.
        this.lastStartPos = -1;
        this.lastEndPos = -1;
        // Attaches a decoded file here only when one is already set and the view does not yet hold
        // it.
        if (this.soundFile != null && !this.waveformView.hasSoundFile()) {
            this.waveformView.setSoundFile(this.soundFile);
            this.waveformView.recomputeHeights(this.density);
            this.maxPos = this.waveformView.maxPos();
        }
        this.startMarker = (MarkerView)this.findViewById(fortune.audiocutter.audioeditor.R.id.startmarker);
        this.startMarker.setListener(this);
        this.startMarker.setAlpha(255);
        this.startMarker.setFocusable(true);
        this.startMarker.setFocusableInTouchMode(true);
        this.startMarkerVisible = true;
        this.endMarker = (MarkerView)this.findViewById(fortune.audiocutter.audioeditor.R.id.endmarker);
        this.endMarker.setListener(this);
        this.endMarker.setAlpha(255);
        this.endMarker.setFocusable(true);
        this.endMarker.setFocusableInTouchMode(true);
        this.endMarkerVisible = true;
        this.updateDisplay();
    }

    /**
     * Loads the file on two background threads. One runs the seek test and prepares the
     * MediaPlayer used for preview. The other decodes the waveform with SoundFile while a
     * cancellable progress dialog shows progress. UI work after each thread is posted back through
     * handler.
     */
    private void loadAudioFile() {
        this.audioFile = new File(this.songPath);
        new SongMetadataReader(this, this.songPath);
        // reportProgress updates the bar only when more than 100 ms have passed since this time.
        this.lastProgressTime = System.currentTimeMillis();
        this.loadingActive = true;
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setTitle(fortune.audiocutter.audioeditor.R.string.progress_dialog_loading);
        this.progressDialog.setCancelable(true);
        // Cancelling the dialog only clears loadingActive; the decode thread sees it and finishes
        // the activity.
        this.progressDialog.setOnCancelListener(new CancelLoadListener());
        this.progressDialog.show();
        SoundFile.ProgressListener listener = new SoundFile.ProgressListener(){

            @Override
            public boolean reportProgress(double fractionComplete) {
                long now = System.currentTimeMillis();
                if (now - RingdroidEditActivity.this.lastProgressTime > 100) {
                    // The fraction is scaled to the bar's maximum: with a max of 100, 0.37 sets
                    // progress to 37.
                    RingdroidEditActivity.this.progressDialog.setProgress((int)(RingdroidEditActivity.this.progressDialog.getMax() * fractionComplete));
                    RingdroidEditActivity.this.lastProgressTime = now;
                }
                // The returned value goes back to SoundFile on every progress report and becomes
                // false once the dialog is cancelled.
                return RingdroidEditActivity.this.loadingActive;
            }
        };
        // Stays false until the seek test on the first thread finishes, so an early preview loads
        // the whole file.
        this.useSubsetPlayback = false;
        new Thread(){

            @Override
            public void run() {
                // The seek test reads this activity's private preferences and runs off the UI
                // thread because it may take time.
                RingdroidEditActivity.this.useSubsetPlayback = SeekTest.canSeekAccurately(RingdroidEditActivity.this.getPreferences(Context.MODE_PRIVATE));
                try {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(RingdroidEditActivity.this.audioFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    // The player is published only after prepare succeeds; until then playFromPos
                    // returns without doing anything.
                    RingdroidEditActivity.this.mediaPlayer = player;
                    return;
                }
                catch (final IOException e) {
                    RingdroidEditActivity.this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                RingdroidEditActivity.this.showReadError("ReadError", RingdroidEditActivity.this.getResources().getText(fortune.audiocutter.audioeditor.R.string.read_error), e);
                                return;
                            }
                            catch (Exception e2) {
                                return;
                            }
                        }
                    });
                    return;
                }
            }
        }.start();
        new Thread(){

            @Override
            public void run() {
                try {
                    // Decodes the whole file on this thread, reporting to listener as it goes.
                    RingdroidEditActivity.this.soundFile = SoundFile.create(RingdroidEditActivity.this.audioFile.getAbsolutePath(), listener);
                    // A null result means the type is unknown (a name with no extension); it gets
                    // the read-error dialog.
                    if (RingdroidEditActivity.this.soundFile == null) {
                        RingdroidEditActivity.this.progressDialog.dismiss();
                        RingdroidEditActivity.this.handler.post(new Runnable(){

                            @Override
                            public void run() {
                                RingdroidEditActivity.this.showReadError("UnsupportedExtension", "", new Exception());
                            }
                        });
                        return;
                    }
                    RingdroidEditActivity.this.progressDialog.dismiss();
                    // A cancel during decoding finishes the activity instead of showing the
                    // waveform.
                    if (RingdroidEditActivity.this.loadingActive) {
                        RingdroidEditActivity.this.handler.post(new SoundLoadedTask());
                    } else {
                        RingdroidEditActivity.this.finish();
                        return;
                    }
                }
                catch (Exception e) {
                    try {
                        RingdroidEditActivity.this.progressDialog.dismiss();
                        e.printStackTrace();
                        RingdroidEditActivity.this.infoText.setText("");
                    }
                    catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    RingdroidEditActivity.this.handler.post(new Runnable(){

                        @Override
                        public void run() {
                            RingdroidEditActivity.this.showReadError("ReadError", RingdroidEditActivity.this.getResources().getText(fortune.audiocutter.audioeditor.R.string.read_error), e);
                        }
                    });
                    return;
                }
            }
            class SoundLoadedTask
            implements Runnable {
                @Override
                public void run() {
                    RingdroidEditActivity.this.onSoundLoaded();
                }
            }

        }.start();
    }

    /**
     * Runs on the UI thread after decoding: it hands the file to the waveform, resets scrolling
     * and marker state, sets the default selection, builds the info line and may hand off to the
     * other editor.
     */
    private void onSoundLoaded() {
        this.waveformView.setSoundFile(this.soundFile);
        this.waveformView.recomputeHeights(this.density);
        this.maxPos = this.waveformView.maxPos();
        this.lastStartPos = -1;
        this.lastEndPos = -1;
        this.isTouchScrolling = false;
        this.currentOffset = 0;
        this.targetOffset = 0;
        this.scrollVelocity = 0;
        // The default selection is 0 to 15 s; for a file shorter than 15 s the next check pulls
        // endPos back to maxPos.
        this.resetMarkers();
        if (this.endPos > this.maxPos) {
            this.endPos = this.maxPos;
        }
        // formatPixelTime(maxPos) gives the decoded length in seconds with two decimals.
        this.infoString = this.soundFile.getFiletype() + ", " + this.soundFile.getSampleRate() + " Hz, " + this.soundFile.getAvgBitrateKbps() + " kbps, " + this.formatPixelTime(this.maxPos) + " seconds";

        // Switch to the other editor when the decoded length is at least 40 s shorter than the player's duration.
        if (this.mediaPlayer != null) {
            try {
                // For example a decoded length of "100.00" s against a player duration of 150000
                // ms gives 100 <= 150 - 40, so the other editor opens with the same path and this
                // one finishes.
                if (Float.parseFloat(this.formatPixelTime(this.maxPos)) <= this.mediaPlayer.getDuration() / 1000.0f - 40.0f) {
                    Intent in = new Intent(this, fortune.audiocutter.wave2.RingdroidEditActivity.class);
                    in.putExtra("song_path", this.audioPath);
                    this.startActivity(in);
                    if (instance != null) {
                        instance.finish();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.infoText.setText(this.infoString);
        this.updateDisplay();
    }

    /**
     * Central redraw: it follows the playhead while playing, advances a fling or eases toward
     * targetOffset, pushes markers and offset into the waveform, recomputes startTimeMs and
     * endTimeMs, and positions both marker views. Touch, key and draw callbacks call it, and
     * waveformDraw keeps calling it while movement remains.
     */
    private synchronized void updateDisplay() {
        if (this.isPlaying) {
            // Player time plus playStartOffset gives file time in ms. The view re-centres on the
            // playhead, and playback stops here once playEndMsec is reached, because a player
            // holding the whole file would otherwise keep going.
            int now = this.mediaPlayer.getCurrentPosition() + this.playStartOffset;
            int playbackPos = this.waveformView.millisecsToPixels(now);
            this.waveformView.setPlayback(playbackPos);
            this.setTargetOffset(playbackPos - this.viewWidth / 2);
            if (now >= this.playEndMsec) {
                this.stopPlayback();
            }
        }
        if (!this.isTouchScrolling) {
            // A fling moves velocity/30 px per frame and loses 80 each frame: 300 gives steps of
            // 10, 7, 4 and 2 (23 px in all) before the velocity reaches 0.
            if (this.scrollVelocity != 0) {
                int offsetDelta = this.scrollVelocity / 30;
                if (this.scrollVelocity > 80) {
                    this.scrollVelocity -= 80;
                } else if (this.scrollVelocity < -80) {
                    this.scrollVelocity += 80;
                } else {
                    this.scrollVelocity = 0;
                }
                this.currentOffset += offsetDelta;
                // Hitting either end of the scroll range stops the fling at once.
                if (this.currentOffset + this.viewWidth / 2 > this.maxPos) {
                    this.currentOffset = this.maxPos - this.viewWidth / 2;
                    this.scrollVelocity = 0;
                }
                if (this.currentOffset < 0) {
                    this.currentOffset = 0;
                    this.scrollVelocity = 0;
                }
                // Keeping targetOffset equal to currentOffset stops the easing branch from pulling
                // the view back after the fling.
                this.targetOffset = this.currentOffset;
            } else {
                // Easing moves a tenth of the remaining gap per frame, but at least 1 px: a gap of
                // 250 gives 25, a gap of 5 gives 1, a gap of -37 gives -3.
                int offsetDelta = this.targetOffset - this.currentOffset;
                offsetDelta = offsetDelta > 10 ? offsetDelta / 10 : (offsetDelta > 0 ? 1 : (offsetDelta < -10 ? offsetDelta / 10 : (offsetDelta < 0 ? -1 : 0)));
                this.currentOffset += offsetDelta;
            }
        }
        // The waveform draws its selection and scroll position from these three pixel values.
        this.waveformView.setParameters(this.startPos, this.endPos, this.currentOffset);
        try {
            // startTimeMs is built from the two-decimal seconds string, so it has 10 ms
            // resolution. For example, "12.35" gives 12350.0, rounded to "12350". A parse
            // failure leaves the previous value.
            this.startTimeMs = Double.parseDouble(this.formatPixelTime(this.startPos)) * 1000.0 + "";
            this.startTimeMs = Math.round(Double.parseDouble(this.startTimeMs)) + "";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.endTimeMs = Double.parseDouble(this.formatPixelTime(this.endPos)) * 1000.0 + "";
            this.endTimeMs = Math.round(Double.parseDouble(this.endTimeMs)) + "";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.waveformView.invalidate();
        this.startMarker.setContentDescription("start_marker " + this.formatPixelTime(this.startPos));
        this.endMarker.setContentDescription("end_marker " + this.formatPixelTime(this.endPos));
        // Screen x of the start marker: its waveform pixel minus the scroll offset and a fixed
        // margin. When the marker's right edge would fall left of 0 it is made transparent and
        // pinned at x 0; when back in view its alpha is restored through a posted runnable.
        int startX = this.startPos - this.currentOffset - this.startMarkerOffset;
        if (startX + this.startMarker.getWidth() < 0) {
            if (this.startMarkerVisible) {
                this.startMarker.setAlpha(0);
                this.startMarkerVisible = false;
            }
            startX = 0;
        } else if (!this.startMarkerVisible) {
            this.handler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    RingdroidEditActivity.this.startMarkerVisible = true;
                    RingdroidEditActivity.this.startMarker.setAlpha(255);
                }
            }, 0);
        }
        // The end marker is drawn with its right edge near endPos: its width is subtracted and
        // endMarkerOffset added back.
        int endX = this.endPos - this.currentOffset - this.endMarker.getWidth() + this.endMarkerOffset;
        if (endX + this.endMarker.getWidth() < 0) {
            if (this.endMarkerVisible) {
                this.endMarker.setAlpha(0);
                this.endMarkerVisible = false;
            }
            endX = 0;
        } else if (!this.endMarkerVisible) {
            this.handler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    RingdroidEditActivity.this.endMarkerVisible = true;
                    RingdroidEditActivity.this.endMarker.setAlpha(255);
                }
            }, 0);
        }
        this.startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startX, this.markerTopOffset));
        // The end marker sits at the bottom of the waveform, above markerBottomOffset, while the
        // start marker sits at markerTopOffset from the top.
        this.endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, endX, this.waveformView.getMeasuredHeight() - this.endMarker.getHeight() - this.markerBottomOffset));
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise; starting a preview also
     * pauses the app's music service and, when MainActivity exists, switches its play and pause
     * buttons.
     */
    private void updatePlayButton() {
        if (this.isPlaying) {
            this.playButton.setImageResource(fortune.audiocutter.audioeditor.R.drawable.trim_pause);
            this.playButton.setContentDescription("stop");
            // Pause the background music player while previewing.
            if (SongService.mediaPlayer != null && SongService.mediaPlayer.isPlaying()) {
                PlaybackControl.pause(this);
                if (MainActivity.instance != null && SongService.mediaPlayer != null) {
                    MainActivity.playButton.setVisibility(View.GONE);
                    MainActivity.playAnimation.stop();
                    MainActivity.pauseButton.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        this.playButton.setImageResource(fortune.audiocutter.audioeditor.R.drawable.trim_play);
    }

    /**
     * Places the selection at 0 to 15 s in pixels of the current zoom; callers clamp endPos to
     * maxPos afterwards.
     */
    private void resetMarkers() {
        this.startPos = this.waveformView.secondsToPixels(0.0);
        this.endPos = this.waveformView.secondsToPixels(15.0);
    }

    /**
     * Centres the view on a marker; the scrollTo variants also redraw at once, while the
     * setOffsetTo variants only set the target and rely on later redraws.
     */
    private void scrollToStartMarker() {
        this.scrollTo(this.startPos - this.viewWidth / 2);
    }

    private void setOffsetToStartMarker() {
        this.setTargetOffset(this.startPos - this.viewWidth / 2);
    }

    private void scrollToEndMarker() {
        this.scrollTo(this.endPos - this.viewWidth / 2);
    }

    private void setOffsetToEndMarker() {
        this.setTargetOffset(this.endPos - this.viewWidth / 2);
    }

    /**
     * Uses pause rather than stop, so the player stays prepared and playFromPos can seek and start
     * it again without another prepare. The waveform gets -1 in place of a playhead pixel.
     */
    private synchronized void stopPlayback() {
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
        this.waveformView.setPlayback(-1);
        this.isPlaying = false;
        this.updatePlayButton();
    }

    private void refreshMarkers() {
    }

    // Needs more than 30 MB free; otherwise offers to open the storage settings.
    private void checkFreeSpace() {
        this.hasSpaceFlag = false;
        // On API 19 and later the check uses StatFs on external storage: for example 10000 free
        // blocks of 4096 bytes are 40960000 bytes, 39 MiB after integer division, which passes.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long megAvailable = (long)fs.getAvailableBlocks() * (long)fs.getBlockSize() / 1048576;
                if (megAvailable > 30) {
                    this.hasSpaceFlag = true;
                } else {
                    this.hasSpaceFlag = false;
                }
            }
            catch (Exception e) {
                this.hasSpaceFlag = false;
                return;
            }
        } else {
            // Below API 19, SECONDARY_STORAGE is checked first; when that variable is unset, the
            // method returns with hasSpaceFlag false and shows no dialog.
            if (System.getenv("SECONDARY_STORAGE") == null) return;
            long spaceAvailable = new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace();
            if (spaceAvailable > 30000000) {
                this.hasSpaceFlag = true;
            } else {
                try {
                    StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    long megAvailable = (long)fs.getAvailableBlocks() * (long)fs.getBlockSize() / 1048576;
                    if (megAvailable > 30) {
                        this.hasSpaceFlag = true;
                    } else {
                        this.hasSpaceFlag = false;
                    }
                }
                catch (Exception e) {
                    this.hasSpaceFlag = false;
                    return;
                }
            }
        }
        // The low-space dialog is shown only when a check completed and failed; if showing it
        // throws, the flag stays false.
        if (this.hasSpaceFlag) return;
        try {
            this.showLowMemoryDialog();
        }
        catch (Exception e) {
            this.hasSpaceFlag = false;
        }
    }

    /**
     * Starts the cut service with the selection in whole milliseconds, the source path, songName
     * and flag "cut", then shows a shared progress dialog that cannot be cancelled. startTimeMs
     * and endTimeMs are whatever updateDisplay last computed.
     */
    private void cutAudio() {
        Intent intent = new Intent(this, AudioCutProcess.class);
        intent.putExtra("start_time", this.startTimeMs + "");
        intent.putExtra("end_time", this.endTimeMs + "");
        intent.putExtra("audiopath", this.audioPath);
        intent.putExtra("song_name", this.songName);
        intent.putExtra("flag", "cut");
        try {
            this.startService(intent);
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
            AudioUtils.progressDialog.setCancelable(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears AudioUtils.currentPath before starting the copy service, so the paste option is
     * refused until that path is set again.
     */
    private void copyAudio() {
        AudioUtils.currentPath = null;
        Intent intent = new Intent(this, AudioCopyProcess.class);
        intent.putExtra("start_time", this.startTimeMs + "");
        intent.putExtra("end_time", this.endTimeMs + "");
        intent.putExtra("audiopath", this.audioPath);
        intent.putExtra("song_name", this.songName);
        intent.putExtra("flag", "copy");
        try {
            this.startService(intent);
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
            AudioUtils.progressDialog.setCancelable(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the selected range together with AudioUtils.currentPath as "copy_audiopath"; the menu
     * calls this only when that path is non-null.
     */
    private void pasteAudio() {
        Intent intent = new Intent(this, AudioPasteProcess.class);
        intent.putExtra("start_time", this.startTimeMs + "");
        intent.putExtra("end_time", this.endTimeMs + "");
        intent.putExtra("audiopath", this.audioPath);
        intent.putExtra("copy_audiopath", AudioUtils.currentPath);
        intent.putExtra("song_name", this.songName);
        intent.putExtra("flag", "paste");
        try {
            this.startService(intent);
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
            AudioUtils.progressDialog.setCancelable(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the cut, copy, paste and reset menu; each choice dismisses the menu first. Cut and
     * reset clear AudioUtils.currentPath before cleaning the temp directory, while copy keeps it.
     */
    private void showEditMenu() {
        final Dialog menu = new Dialog(this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
        menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menu.setContentView(fortune.audiocutter.audioeditor.R.layout.cut_copy_paste_dioalog);
        menu.show();
        LinearLayout cutLayout = (LinearLayout)menu.findViewById(fortune.audiocutter.audioeditor.R.id.cut_liner);
        LinearLayout copyLayout = (LinearLayout)menu.findViewById(fortune.audiocutter.audioeditor.R.id.copy_liner);
        LinearLayout pasteLayout = (LinearLayout)menu.findViewById(fortune.audiocutter.audioeditor.R.id.paste_liner);
        LinearLayout resetLayout = (LinearLayout)menu.findViewById(fortune.audiocutter.audioeditor.R.id.reset_liner);
        cutLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					menu.dismiss();
			            try {
			                AudioUtils.currentPath=null;
			                RingdroidEditActivity.this.deleteOtherFiles(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,  AudioUtils.currentPath);
			            } catch (Exception e) {
			            }
			            // A selection covering the whole file is not cut; the cut-all dialog
			            // explains that instead.
			            if (startPos <= 0 && endPos >= maxPos) {
			                showCutAllDialog();
			            } else if(startPos == endPos){
			                Toast toast=Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_equal_end_time, Toast.LENGTH_LONG);
			                toast.setGravity(Gravity.TOP, 0, screenHeight/2);
			                toast.show();
			            }else {
			            	cutAudio();
			            }
				}
			});
        copyLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					menu.dismiss();
			            try {
			                RingdroidEditActivity.this.deleteOtherFiles(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,  AudioUtils.currentPath);
			            } catch (Exception e) {
			            }
			            if(startPos == endPos){
			                Toast toast=Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_equal_end_time, Toast.LENGTH_LONG);
			                toast.setGravity(Gravity.TOP, 0, screenHeight/2);
			                toast.show();
			            }else{
			            	 copyAudio();
			            }
				}
			});
        pasteLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					menu.dismiss();
					if (AudioUtils.currentPath != null) {
		                pasteAudio();

		            } else {
		                Toast toast=Toast.makeText(RingdroidEditActivity.this, getString(fortune.audiocutter.audioeditor.R.string.without_copy_paste_msg), Toast.LENGTH_LONG);
		                toast.setGravity(Gravity.TOP, 0, screenHeight/2);
		                toast.show();
		            }
				}
			});
        resetLayout.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					menu.dismiss();
			        try {
			        	 AudioUtils.currentPath=null;
			        	RingdroidEditActivity.this.deleteOtherFiles(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,  AudioUtils.currentPath);
			        }
			        catch (Exception e) {
			        }
			        // Reset does nothing further, not even the toast, when no current song is set.
			        if(ListActivity.currentSong == null){
			            return;
			        }
			        // Reopen the original song when edited temp files exist; otherwise just reset the markers.
			        File newdir = new File( AudioUtils.getTempDir());
			        // After the cleanup above keeps only audioPath, a non-empty temp directory
			        // here means the edited file lives in it (or a delete failed); the editor then
			        // reopens on the current song's original path.
			        if (newdir.list().length > 0){
			            RingdroidEditActivity.this.finish();
			            final String audioPath=ListActivity.currentSong.getPath().toString();
			            final Intent intent = new Intent(RingdroidEditActivity.this, RingdroidEditActivity.class);
			            intent.putExtra("song_path",audioPath);
			            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
			            RingdroidEditActivity.this.startActivity(intent);
			        }else{
			            resetMarkers();
			            if (endPos > maxPos) {
			            	 endPos = maxPos;
			            }
			            // Clears typed-time overrides so the labels follow the reset markers.
			            startOverrideActive = false;
			            endOverrideActive = false;
			            targetOffset = 0;
			            RingdroidEditActivity.this.updateDisplay();
			        }
			        Toast toast=Toast.makeText(getApplicationContext(),getString(fortune.audiocutter.audioeditor.R.string.reseting_msg), Toast.LENGTH_LONG);
			        toast.setGravity(Gravity.TOP, 0, screenHeight/2);
			        toast.show();
				}
			});
    }

    /**
     * Only informs: OK dismisses the dialog and nothing is cut.
     */
    private void showCutAllDialog() {
        final Dialog dialog = new Dialog(this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(fortune.audiocutter.audioeditor.R.layout.fedinalertdialog);
        dialog.show();
        Button fedOkButton = (Button)dialog.findViewById(fortune.audiocutter.audioeditor.R.id.fed_ok);
        TextView dialogText = (TextView)dialog.findViewById(fortune.audiocutter.audioeditor.R.id.dialog_alert_text);
        dialogText.setText(fortune.audiocutter.audioeditor.R.string.cut_all_song_msg);
        fedOkButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void markerDraw() {
    }

    /**
     * Starts a waveform drag: records the finger x and current offset and stops any fling, so
     * waveformTouchMove can work from the delta.
     */
    @Override
    public void waveformTouchStart(float x) {
        this.isTouchScrolling = true;
        this.touchStartX = x;
        this.dragStartOffset = this.currentOffset;
        this.scrollVelocity = 0;
        this.touchDownTime = System.currentTimeMillis();
    }

    @Override
    public void markerEnter(MarkerView marker) {
    }

    /**
     * Dragging the start marker moves the whole selection; dragging the end marker moves only the
     * end and never below the start. Each end is clamped on its own, so at the edges the selection
     * can shrink: start 100, end 300, maxPos 350 and a delta of +100 give 200 and 350.
     */
    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        float delta = x - this.touchStartX;
        if (marker == this.startMarker) {
            this.startPos = this.clampOffset((int)(this.dragStartPos + delta));
            this.endPos = this.clampOffset((int)(this.dragStartEndPos + delta));
        } else {
            this.endPos = this.clampOffset((int)(this.dragStartEndPos + delta));
            if (this.endPos < this.startPos) {
                this.endPos = this.startPos;
            }
        }
        // Any manual move drops typed-time overrides so the labels show the dragged position.
        this.startOverrideActive = false;
        this.endOverrideActive = false;
        this.updateDisplay();
    }

    /**
     * velocity is used as a pixel step. For the start marker, the end moves by the distance the
     * start actually moved after clamping, which keeps the selection length. When the two markers
     * coincide, moving the end marker left carries the start with it.
     */
    @Override
    public void markerLeft(MarkerView marker, int velocity) {
        this.isMarkerKeyDown = true;
        if (marker == this.startMarker) {
            int saveStart = this.startPos;
            this.startPos = this.clampOffset(this.startPos - velocity);
            this.endPos = this.clampOffset(this.endPos - (saveStart - this.startPos));
            // Scrolling to the moved marker keeps it in view while the arrow key repeats.
            this.scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            if (this.endPos == this.startPos) {
                this.startPos = this.clampOffset(this.startPos - velocity);
                this.endPos = this.startPos;
            } else {
                this.endPos = this.clampOffset(this.endPos - velocity);
            }
            this.scrollToEndMarker();
        }
        this.startOverrideActive = false;
        this.endOverrideActive = false;
        this.updateDisplay();
    }

    @Override
    public void markerKeyUp() {
        this.isMarkerKeyDown = false;
        this.updateDisplay();
    }

    @Override
    public void waveformTouchMove(float x) {
        // Dragging left (x smaller than touchStartX) increases the offset, so the waveform follows
        // the finger; the clamp here is to 0..maxPos rather than the half-view limit
        // setTargetOffset uses.
        this.currentOffset = this.clampOffset((int)(this.dragStartOffset + (this.touchStartX - x)));
        this.updateDisplay();
    }

    /**
     * Centres the focused marker by setting the target only, and posts a redraw 200 ms later to
     * apply it.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        this.isMarkerKeyDown = false;
        if (marker == this.startMarker) {
            this.setOffsetToStartMarker();
        } else {
            this.setOffsetToEndMarker();
        }
        this.handler.postDelayed(new RefreshTask(), 200);
    }

    /**
     * Captures both marker positions and the finger x at touch-down; markerTouchMove adds the
     * finger delta to these saved values.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        this.isTouchScrolling = true;
        this.touchStartX = x;
        this.dragStartPos = this.startPos;
        this.dragStartEndPos = this.endPos;
    }

    /**
     * Moves a marker right by velocity pixels. For the start marker the end follows by the
     * distance the start actually moved: start 950, end 980, maxPos 1000 and velocity 80 put start
     * at 1000 and end at 1000 (1030 clamped).
     */
    @Override
    public void markerRight(MarkerView marker, int velocity) {
        this.isMarkerKeyDown = true;
        if (marker == this.startMarker) {
            int saveStart = this.startPos;
            this.startPos += velocity;
            if (this.startPos > this.maxPos) {
                this.startPos = this.maxPos;
            }
            this.endPos += this.startPos - saveStart;
            if (this.endPos > this.maxPos) {
                this.endPos = this.maxPos;
            }
            this.scrollToStartMarker();
        }
        if (marker == this.endMarker) {
            this.endPos += velocity;
            if (this.endPos > this.maxPos) {
                this.endPos = this.maxPos;
            }
            this.scrollToEndMarker();
        }
        this.startOverrideActive = false;
        this.endOverrideActive = false;
        this.updateDisplay();
    }

    @Override
    public void waveformDraw() {
        // Each draw refreshes viewWidth and keeps the redraw loop going while the view still has
        // to ease (unless an arrow key is held), while playing, or while a fling is running.
        this.viewWidth = this.waveformView.getMeasuredWidth();
        if (this.targetOffset != this.currentOffset && !this.isMarkerKeyDown || this.isPlaying || this.scrollVelocity != 0) {
            this.updateDisplay();
        }
    }

    /**
     * The fling speed is negated, so a leftward fling (negative x) scrolls toward later audio.
     */
    @Override
    public void waveformFling(float x) {
        this.isTouchScrolling = false;
        this.targetOffset = this.currentOffset;
        this.scrollVelocity = (int)(-x);
        this.updateDisplay();
    }

    /**
     * Ends a marker drag and centres the view on the marker that was dragged.
     */
    @Override
    public void markerTouchEnd(MarkerView marker) {
        this.isTouchScrolling = false;
        if (marker == this.startMarker) {
            this.scrollToStartMarker();
        } else {
            this.scrollToEndMarker();
        }
    }

    @Override
    public void waveformTouchEnd() {
        this.isTouchScrolling = false;
        this.targetOffset = this.currentOffset;
        // Only a short tap seeks or starts playback.
        if (System.currentTimeMillis() - this.touchDownTime >= 300) {
            return;
        }
        if (this.isPlaying) {
            // The tapped waveform pixel is the touch-down x plus the scroll offset.
            int pixelsOffset = (int)(this.touchStartX + this.currentOffset);
            int seekMsec = this.waveformView.pixelsToMillisecs(pixelsOffset);
            // A tap inside the playing window seeks there, converted to player time by subtracting
            // playStartOffset; a tap outside it stops playback.
            if (seekMsec >= this.playStartMsec && seekMsec < this.playEndMsec) {
                this.mediaPlayer.seekTo(seekMsec - this.playStartOffset);
            } else {
                this.stopPlayback();
            }
        } else {
            // When not playing, a tap starts a preview from the tapped point, with its end chosen
            // as in playFromPos.
            this.playFromPos((int)(this.touchStartX + this.currentOffset));
        }
    }

    /**
     * The waveform rescales its own start, end and offset for the new zoom; copying them back
     * keeps this class's pixel fields on the same scale.
     */
    @Override
    public void waveformZoomIn() {
        this.waveformView.zoomIn();
        this.startPos = this.waveformView.getStart();
        this.endPos = this.waveformView.getEnd();
        this.maxPos = this.waveformView.maxPos();
        this.currentOffset = this.waveformView.getOffset();
        this.targetOffset = this.currentOffset;
        this.refreshMarkers();
        this.updateDisplay();
    }

    @Override
    public void waveformZoomOut() {
        this.waveformView.zoomOut();
        this.startPos = this.waveformView.getStart();
        this.endPos = this.waveformView.getEnd();
        this.maxPos = this.waveformView.maxPos();
        this.currentOffset = this.waveformView.getOffset();
        this.targetOffset = this.currentOffset;
        this.refreshMarkers();
        this.updateDisplay();
    }

    /**
     * Offers the internal-storage settings screen (request code 5) or cancel; the dialog cannot be
     * dismissed any other way.
     */
    public void showLowMemoryDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(fortune.audiocutter.audioeditor.R.layout.memory_alert_dialog);
        LinearLayout cancelLayout = (LinearLayout)dialog.findViewById(fortune.audiocutter.audioeditor.R.id.cancel_memory_aleart);
        LinearLayout spaceButton = (LinearLayout)dialog.findViewById(fortune.audiocutter.audioeditor.R.id.create_space);
        spaceButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                RingdroidEditActivity.this.startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 5);
                dialog.dismiss();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // A successful result for request 33 stores the chosen URI. Any other
        // result while assignRingtoneFlag is set clears the assignment and resets the spinner to
        // its first entry.
        if (requestCode == 33 && resultCode == RESULT_OK) {
            ringtoneUri = dataIntent.getData();
        } else if (assignRingtoneFlag) {
            ringtoneUri = null;
            assignRingtoneFlag = false;
            this.ringtoneTypeSpinner.setSelection(0);
            Toast.makeText(this, "You haven't assinged Ringtone to any Contact.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops a playing preview and releases the player, the label refresh and the call
        // listener. When tempPath is set, it deletes that file and its MediaStore row; failures
        // show the failure dialog.
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        // A null player makes playFromPos return early and stopPlayback skip the pause.
        this.mediaPlayer = null;
        // Without this, updateRunnable would keep reposting itself after the activity is gone.
        this.handler.removeCallbacks(this.updateRunnable);
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(this.callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (this.tempPath != null) {
            try {
                if (!new File(this.tempPath).delete()) {
                    this.showResultDialog(new Exception(), "");
                }
                this.getContentResolver().delete(this.tempUri, null, null);
            }
            catch (Exception ex) {
                this.showResultDialog(ex, "");
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // The space key plays from the start marker.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            // Because playFromPos toggles, a second space press stops the preview.
            this.playFromPos(this.startPos);
            return true;
        }
        return super.onKeyDown(keyCode, msg);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Zoom buttons go through the same path as a zoom request from the waveform view.
     */
    class ZoomOutListener
    implements View.OnClickListener {
        ZoomOutListener() {
        }

        @Override
        public void onClick(View v) {
            RingdroidEditActivity.this.waveformZoomOut();
        }
    }

    class ZoomInListener
    implements View.OnClickListener {
        ZoomInListener() {
        }

        @Override
        public void onClick(View v) {
            RingdroidEditActivity.this.waveformZoomIn();
        }
    }

    // Pauses playback while the phone rings and resumes it once the call state is idle.
    class CallStateListener
    extends PhoneStateListener {
        CallStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (RingdroidEditActivity.this.mediaPlayer != null) {
                    try {
                        if (RingdroidEditActivity.this.mediaPlayer.isPlaying()) {
                            // The flag is set only when the preview was actually playing, so a
                            // call that interrupted nothing does not start playback when it ends.
                            // isPlaying stays true during the pause.
                            RingdroidEditActivity.this.wasPlayingBeforeCall = true;
                            RingdroidEditActivity.this.mediaPlayer.pause();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && RingdroidEditActivity.this.wasPlayingBeforeCall) {
                RingdroidEditActivity.this.wasPlayingBeforeCall = false;
                RingdroidEditActivity.this.mediaPlayer.start();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Stops the preview, resets the shared counter AudioCutBroadcastRecever.count to 0 and opens
     * the edit menu.
     */
    class EditMenuClickListener
    implements View.OnClickListener {
        EditMenuClickListener() {
        }

        @Override
        public void onClick(View v) {
            RingdroidEditActivity.this.stopPlayback();
            AudioCutBroadcastRecever.count = 0;
            RingdroidEditActivity.this.showEditMenu();
        }
    }

    /**
     * Validates the selection from the start and end labels and, only when it is usable, shows the
     * save dialog; the dialog's OK checks the name, asks before overwriting, checks free space and
     * starts the trim service.
     */
    class SaveAsClickListener
    implements View.OnClickListener {
        SaveAsClickListener() {
        }


        @Override
        public void onClick(View v) {
            RingdroidEditActivity.this.stopPlayback();
            final Dialog saveDialog = new Dialog(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
            saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            saveDialog.setContentView(fortune.audiocutter.audioeditor.R.layout.trim_saveas_dialog);
            RingdroidEditActivity.this.okButton = (Button)saveDialog.findViewById(fortune.audiocutter.audioeditor.R.id.merge_ok);
            RingdroidEditActivity.this.cancelButton = (Button)saveDialog.findViewById(fortune.audiocutter.audioeditor.R.id.merge_cancel);
            RingdroidEditActivity.this.filenameEdit = (EditText)saveDialog.findViewById(fortune.audiocutter.audioeditor.R.id.merge_filename);
            RingdroidEditActivity.this.filenameEdit.setOnClickListener(new ShowKeyboardListener());
            if (ListActivity.currentSong != null) {
                // The default name ends with the current time in milliseconds, so it differs for
                // each save.
                RingdroidEditActivity.this.filenameEdit.setText(ListActivity.currentSong.getTitle() + " AETrim" + System.currentTimeMillis());
            } else {
                RingdroidEditActivity.this.filenameEdit.setText("AETrim" + System.currentTimeMillis());
            }
            RingdroidEditActivity.this.ringtoneTypeSpinner = (Spinner)saveDialog.findViewById(fortune.audiocutter.audioeditor.R.id.select_type);
            RingdroidEditActivity.this.ringtoneTypeSpinner.setAdapter(new UseAsSpinnerAdapter(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.layout.spinner_rows, RingdroidEditActivity.this.ringtoneTypeNames));
            RingdroidEditActivity.this.ringtoneTypeSpinner.setOnItemSelectedListener(new RingtoneTypeSelectListener());
            RingdroidEditActivity.this.okButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					RingdroidEditActivity.ringtoneType = RingdroidEditActivity.this.ringtoneTypeSpinner.getSelectedItem().toString();
		                RingdroidEditActivity.this.songName = RingdroidEditActivity.this.filenameEdit.getText().toString().trim();
		                RingdroidEditActivity.this.songName = RingdroidEditActivity.this.songName.trim();
		                // The name is trimmed first; an empty name or one starting with a dot is
		                // refused with a toast.
		                if (RingdroidEditActivity.this.songName.length() <= 0) {
		                    Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.filename_input_alert, Toast.LENGTH_SHORT).show();
		                    return;
		                }
		                if (RingdroidEditActivity.this.songName.charAt(0) == '.') {
		                    Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.filename_special_char_alert, Toast.LENGTH_SHORT).show();
		                    return;
		                }
		                // Ask before overwriting an existing trimmed file.
		                if (MainActivity.audioFileExists("Trimmed", RingdroidEditActivity.this.songName)) {
		                    final Dialog alertDialog = new Dialog(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
		                    alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		                    alertDialog.setContentView(fortune.audiocutter.audioeditor.R.layout.alert);
		                    Button cancelButton = (Button)alertDialog.findViewById(fortune.audiocutter.audioeditor.R.id.cf_cancel);
		                    Button okButton = (Button)alertDialog.findViewById(fortune.audiocutter.audioeditor.R.id.cf_ok);
		                    okButton.setOnClickListener(new View.OnClickListener(){

		                        @Override
		                        public void onClick(View v) {
		                            // The free-space check runs only after the overwrite is
		                            // confirmed; with too little space both dialogs stay open and
		                            // the low-space dialog is shown.
		                            RingdroidEditActivity.this.checkFreeSpace();
		                            if (RingdroidEditActivity.this.hasSpaceFlag) {
		                                Intent intent = new Intent(RingdroidEditActivity.this, servicestart.class);
		                                intent.putExtra("startTime", RingdroidEditActivity.this.startTimeMs + "");
		                                intent.putExtra("endTime", RingdroidEditActivity.this.endTimeMs + "");
		                                intent.putExtra("audioUrl", RingdroidEditActivity.this.audioPath);
		                                intent.putExtra("song_name", RingdroidEditActivity.this.songName);
		                                intent.putExtra("flag", "trim");
		                                try {
		                                    RingdroidEditActivity.ringtoneType = null;
		                                    // On the overwrite path ringtoneType is replaced by
		                                    // the category name at the stored spinner index.
		                                    RingdroidEditActivity.ringtoneType =  AudioUtils.categoryNames[(ListActivity.selectedType)];
		                                    RingdroidEditActivity.this.startService(intent);
		                                    alertDialog.dismiss();
		                                    saveDialog.dismiss();
		                                    // After starting the service, both the list screen and
		                                    // this editor are finished.
		                                    ListActivity.instance.finish();
		                                    RingdroidEditActivity.this.finish();
		                                }
		                                catch (Exception e) {
		                                    e.printStackTrace();
		                                }
		                            }
		                        }
		                    });
		                    cancelButton.setOnClickListener(new View.OnClickListener(){

		                        @Override
		                        public void onClick(View v) {
		                            alertDialog.dismiss();
		                        }
		                    });
		                    alertDialog.show();
		                    return;
		                }
		                RingdroidEditActivity.this.checkFreeSpace();
		                if (RingdroidEditActivity.this.hasSpaceFlag) {
		                    Intent intent = new Intent(RingdroidEditActivity.this, servicestart.class);
		                    intent.putExtra("startTime", RingdroidEditActivity.this.startTimeMs + "");
		                    intent.putExtra("endTime", RingdroidEditActivity.this.endTimeMs + "");
		                    intent.putExtra("audioUrl", RingdroidEditActivity.this.audioPath);
		                    intent.putExtra("song_name", RingdroidEditActivity.this.songName);
		                    intent.putExtra("flag", "trim");
		                    try {
		                        RingdroidEditActivity.this.startService(intent);
		                        saveDialog.dismiss();
		                        ListActivity.instance.finish();
		                        RingdroidEditActivity.this.finish();
		                    }
		                    catch (Exception e) {
		                        e.printStackTrace();
		                    }
		                }
		            }

           });

            RingdroidEditActivity.this.cancelButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					saveDialog.cancel();
				}

            });
            // The labels hold "hh:mm:ss:mmm", so splitting on ':' gives four fields; parsing them
            // makes startTimeMs and endTimeMs exact to the millisecond, including a typed
            // override.
            String[] startItems = RingdroidEditActivity.this.startText.getText().toString().split(":");
            RingdroidEditActivity.this.startTimeMs = (long)RingdroidEditActivity.this.parseTimeFields(startItems[0], startItems[1], startItems[2], startItems[3]) + "";
            String[] endItems = RingdroidEditActivity.this.endText.getText().toString().split(":");
            RingdroidEditActivity.this.endTimeMs = (long)RingdroidEditActivity.this.parseTimeFields(endItems[0], endItems[1], endItems[2], endItems[3]) + "";
            long startPos = 0;
            long endPos = 0;
            long songLen = 0;
            try {
                startPos = Long.parseLong(RingdroidEditActivity.this.startTimeMs);
            }
            catch (Exception exception) {
            }
            try {
                endPos = Long.parseLong(RingdroidEditActivity.this.endTimeMs);
            }
            catch (Exception exception) {
            }
            try {
            	// The song length is the decoded length rounded to 10 ms, so for example "215.43"
            	// s gives 215430 ms.
            	songLen = Math.round(Double.parseDouble(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.maxPos)) * 1000.0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
             Toast toast;
            // Checks in order: start after end, start equal to end, start past the song length,
            // end past the song length. Each case gets its own toast instead of the dialog.
            if (startPos >= endPos || endPos > songLen || startPos > songLen) {

                if (startPos > endPos) {
                    toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_greater_end_time, Toast.LENGTH_LONG);
                }
                else if (startPos == endPos) {
                    toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_equal_end_time, Toast.LENGTH_LONG);
                }
                else if (startPos > songLen) {
                    toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_time_larger_audio_len, Toast.LENGTH_LONG);
                }
                else if (endPos > songLen) {
                    toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.end_time_larger_s_len, Toast.LENGTH_LONG);
                }
                else {
                    toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                }
            }
            else if (endPos - startPos < 100l) {
            	toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.selected_duration_very_less, Toast.LENGTH_LONG);

            }
            else{
            	saveDialog.show();
            	return;
            }
                toast.setGravity(Gravity.TOP, 0, screenHeight/2);
                toast.show();
        }

        /**
         * Records the chosen position in ListActivity.selectedType and hides the two icon views
         * inside the selected row.
         */
        class RingtoneTypeSelectListener
        implements AdapterView.OnItemSelectedListener {
            RingtoneTypeSelectListener() {
            }


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                 // The position is narrowed to short before being stored.
                 ListActivity.selectedType =  ((short) pos);
                view.findViewById(fortune.audiocutter.audioeditor.R.id.spiner_icon).setVisibility(View.GONE);
                view.findViewById(fortune.audiocutter.audioeditor.R.id.icon).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        }

        class ShowKeyboardListener
        implements View.OnClickListener {
            ShowKeyboardListener() {
            }

            @Override
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager)RingdroidEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is requested whenever the name field is tapped.
                mgr.showSoftInput(RingdroidEditActivity.this.filenameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }

    }

    /**
     * Opens a four-field picker prefilled from the end label; a valid entry moves endPos and sets
     * the end override so the label keeps the exact typed value.
     */
    class EndTimePickerListener
    implements View.OnClickListener {
        EndTimePickerListener() {
        }

        @Override
        public void onClick(View v) {
            final Dialog pickerDialog = new Dialog(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
            pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pickerDialog.setContentView(fortune.audiocutter.audioeditor.R.layout.timepicker);
            String[] parts = RingdroidEditActivity.this.endText.getText().toString().split(":");
            final EditText hourEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.hour);
            // Each field gets a TimeRangeInputFilter with the limits given here: hours 0 to 23,
            // minutes and seconds 0 to 59, milliseconds 0 to 999.
            hourEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "23")});
            hourEditText.setText(parts[0]);
            final EditText minuteEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.minute);
            minuteEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            minuteEditText.setText(parts[1]);
            final EditText secondEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.second);
            secondEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            secondEditText.setText(parts[2]);
            final EditText millisecondEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.millisecond);
            millisecondEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "999")});
            millisecondEditText.setText(parts[3]);
            Button pickOkButton = (Button)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.pick_ok);
            Button pickCancelButton = (Button)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.pick_cancel);
            TextView pickerTitle = (TextView)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.picker_title);
            pickerTitle.setText(fortune.audiocutter.audioeditor.R.string.enter_end_time_text);
            pickOkButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    long duration;
                    double timeTypedMs = RingdroidEditActivity.this.parseTimeFields(hourEditText.getText().toString(), minuteEditText.getText().toString(), secondEditText.getText().toString(), millisecondEditText.getText().toString());
                    try {
                        duration = Math.round(Double.parseDouble(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.maxPos)) * 1000.0);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        duration = 0;
                    }
                    // A zero end time and one past the song length are refused with a toast and
                    // the picker stays open; the check is against the decoded length rounded to 10
                    // ms.
                    if (timeTypedMs == 0.0) {
                        Toast toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.end_time_zero, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, RingdroidEditActivity.this.screenHeight / 2);
                        toast.show();
                    } else if (duration < timeTypedMs) {
                        Toast toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.end_time_larger_s_len, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, RingdroidEditActivity.this.screenHeight / 2);
                        toast.show();
                    } else {
                        // endPos is rounded to whole pixels, so the override keeps the exact value
                        // for the label: 12.345 s stays "00:00:12:345" even if the pixel maps back
                        // to 12.34.
                        RingdroidEditActivity.this.endPos = RingdroidEditActivity.this.waveformView.secondsToPixels(timeTypedMs / 1000.0);
                        RingdroidEditActivity.this.endSecondsOverride = timeTypedMs / 1000.0;
                        RingdroidEditActivity.this.endOverrideActive = true;
                        RingdroidEditActivity.this.endText.setText("" + RingdroidEditActivity.this.formatTime((long)timeTypedMs));
                        RingdroidEditActivity.this.updateDisplay();
                        pickerDialog.dismiss();
                    }
                }
            });
            pickCancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    pickerDialog.cancel();
                }
            });
            pickerDialog.show();
        }
    }

    /**
     * Same picker as for the end, prefilled from the start label; a valid entry moves startPos and
     * sets the start override.
     */
    class StartTimePickerListener
    implements View.OnClickListener {
        StartTimePickerListener() {
        }

        @Override
        public void onClick(View v) {
            final Dialog pickerDialog = new Dialog(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.style.CustomStyle);
            pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pickerDialog.setContentView(fortune.audiocutter.audioeditor.R.layout.timepicker);
            String[] parts = RingdroidEditActivity.this.startText.getText().toString().split(":");
            final EditText hourEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.hour);
            hourEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "23")});
            hourEditText.setText(parts[0]);
            final EditText minuteEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.minute);
            minuteEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            minuteEditText.setText(parts[1]);
            final EditText secondEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.second);
            secondEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            secondEditText.setText(parts[2]);
            final EditText millisecondEditText = (EditText)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.millisecond);
            millisecondEditText.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "999")});
            millisecondEditText.setText(parts[3]);
            Button pickOkButton = (Button)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.pick_ok);
            Button pickCancelButton = (Button)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.pick_cancel);
            TextView pickerTitle = (TextView)pickerDialog.findViewById(fortune.audiocutter.audioeditor.R.id.picker_title);
            pickerTitle.setText(fortune.audiocutter.audioeditor.R.string.enter_start_time_text);
            pickOkButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    long duration;
                    double timeTypedMs = RingdroidEditActivity.this.parseTimeFields(hourEditText.getText().toString(), minuteEditText.getText().toString(), secondEditText.getText().toString(), millisecondEditText.getText().toString());
                    try {
                        duration = Math.round(Double.parseDouble(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.maxPos)) * 1000.0);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        duration = 0;
                    }
                    // A start equal to the song length, or past it, is refused with its own toast;
                    // any start below the length is accepted.
                    if (timeTypedMs == duration) {
                        Toast toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_time_equal_s_len, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, RingdroidEditActivity.this.screenHeight / 2);
                        toast.show();
                    } else if (timeTypedMs > duration) {
                        Toast toast = Toast.makeText(RingdroidEditActivity.this, fortune.audiocutter.audioeditor.R.string.start_time_larger_s_len, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, RingdroidEditActivity.this.screenHeight / 2);
                        toast.show();
                    } else {
                        RingdroidEditActivity.this.startSecondsOverride = timeTypedMs / 1000.0;
                        RingdroidEditActivity.this.startOverrideActive = true;
                        RingdroidEditActivity.this.startPos = RingdroidEditActivity.this.waveformView.secondsToPixels(timeTypedMs / 1000.0);
                        RingdroidEditActivity.this.startText.setText("" + RingdroidEditActivity.this.formatTime((long)timeTypedMs));
                        RingdroidEditActivity.this.updateDisplay();
                        pickerDialog.dismiss();
                    }
                }
            });
            pickCancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    pickerDialog.cancel();
                }
            });
            pickerDialog.show();
        }
    }
    /**
     * Posted by markerFocus to redraw after the new target is set; any exception from the redraw
     * is swallowed.
     */
    class RefreshTask implements Runnable {

        @Override
        public void run() {
            try {
                    RingdroidEditActivity.this.updateDisplay();

            }
            catch (Exception e) {
            }
        }

    }

    /**
     * Cancelling the loading dialog only clears the flag; the decode thread reacts when SoundFile
     * next reports progress or when decoding ends.
     */
    class CancelLoadListener
    implements DialogInterface.OnCancelListener {
        CancelLoadListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            RingdroidEditActivity.this.loadingActive = false;
        }
    }

    /**
     * While playing, jumps 5000 ms ahead in player time, capped at playEndMsec; when stopped,
     * focuses the end marker and centres the view on it.
     */
    private View.OnClickListener ffwdClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (RingdroidEditActivity.this.isPlaying) {
                int newPos = RingdroidEditActivity.this.mediaPlayer.getCurrentPosition() + 5000;
                if (newPos > RingdroidEditActivity.this.playEndMsec) {
                    newPos = RingdroidEditActivity.this.playEndMsec;
                }
                RingdroidEditActivity.this.mediaPlayer.seekTo(newPos);
            } else {
                RingdroidEditActivity.this.endMarker.requestFocus();
                RingdroidEditActivity.this.markerFocus(RingdroidEditActivity.this.endMarker);
            }
        }
    };
    /**
     * Only while playing: puts the end marker at the playhead, converted to file time with
     * playStartOffset, then stops the preview.
     */
    private View.OnClickListener setEndListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            if (RingdroidEditActivity.this.isPlaying) {
                RingdroidEditActivity.this.endPos = RingdroidEditActivity.this.waveformView.millisecsToPixels(RingdroidEditActivity.this.mediaPlayer.getCurrentPosition() + RingdroidEditActivity.this.playStartOffset);
                RingdroidEditActivity.this.endOverrideActive = false;
                RingdroidEditActivity.this.updateDisplay();
                RingdroidEditActivity.this.stopPlayback();
            }
        }
    };
    /**
     * Only while playing: puts the start marker at the playhead in file time and lets playback
     * continue.
     */
    private View.OnClickListener markStartListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            if (RingdroidEditActivity.this.isPlaying) {
                RingdroidEditActivity.this.startPos = RingdroidEditActivity.this.waveformView.millisecsToPixels(RingdroidEditActivity.this.mediaPlayer.getCurrentPosition() + RingdroidEditActivity.this.playStartOffset);
                RingdroidEditActivity.this.startOverrideActive = false;
                RingdroidEditActivity.this.updateDisplay();
            }
        }
    };
    /**
     * Plays from the start marker, or stops if a preview is running.
     */
    private View.OnClickListener playClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            RingdroidEditActivity.this.playFromPos(RingdroidEditActivity.this.startPos);
        }
    };
    /**
     * While playing, steps back 5000 ms in file time, floored at playStartMsec, then converts back
     * to player time. With playStartOffset 10000 and player position 3000, file time 13000 becomes
     * 8000, is floored to 10000, and the player seeks to 0.
     */
    private View.OnClickListener rewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View sender) {
            if (RingdroidEditActivity.this.isPlaying) {
                int newPos = RingdroidEditActivity.this.mediaPlayer.getCurrentPosition() + RingdroidEditActivity.this.playStartOffset - 5000;
                if (newPos < RingdroidEditActivity.this.playStartMsec) {
                    newPos = RingdroidEditActivity.this.playStartMsec;
                }
                RingdroidEditActivity.this.mediaPlayer.seekTo(newPos - RingdroidEditActivity.this.playStartOffset);
            } else {
                RingdroidEditActivity.this.startMarker.requestFocus();
                RingdroidEditActivity.this.markerFocus(RingdroidEditActivity.this.startMarker);
            }
        }
    };
    /**
     * Fires on every change to either label, including updateRunnable's own writes, but acts only
     * on the focused label. It parses the text as plain decimal seconds; text in "hh:mm:ss:mmm"
     * form throws NumberFormatException and is ignored.
     */
    private TextWatcher timeTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable enteredTime) {
            if (RingdroidEditActivity.this.startText.hasFocus()) {
                try {
                    RingdroidEditActivity.this.startPos = RingdroidEditActivity.this.waveformView.secondsToPixels(Double.parseDouble(RingdroidEditActivity.this.startText.getText().toString()));
                    RingdroidEditActivity.this.updateDisplay();
                }
                catch (NumberFormatException numberFormatException) {
                }
            }
            if (RingdroidEditActivity.this.endText.hasFocus()) {
                try {
                    RingdroidEditActivity.this.endPos = RingdroidEditActivity.this.waveformView.secondsToPixels(Double.parseDouble(RingdroidEditActivity.this.endText.getText().toString()));
                    RingdroidEditActivity.this.updateDisplay();
                }
                catch (NumberFormatException numberFormatException) {}
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    // Refreshes the start, end and duration labels every 100 ms.
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            // A label is rewritten only when its marker moved since the last pass and the label is
            // not focused, so typing in it is not overwritten.
            if (RingdroidEditActivity.this.startPos != RingdroidEditActivity.this.lastStartPos && !RingdroidEditActivity.this.startText.hasFocus()) {
                // The seconds string written here is replaced a few steps later by the
                // hh:mm:ss:mmm form.
                RingdroidEditActivity.this.startText.setText(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.startPos));
                RingdroidEditActivity.this.lastStartPos = RingdroidEditActivity.this.startPos;
                RingdroidEditActivity.this.startSeconds = 0.0;
                try {
                    RingdroidEditActivity.this.startSeconds = Double.parseDouble(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.startPos));
                }
                catch (Exception e) {
                    RingdroidEditActivity.this.startSeconds = 0.0;
                }
                // A typed time stays displayed exactly until a drag, an arrow key, the mark button
                // or a reset clears startOverrideActive.
                if (RingdroidEditActivity.this.startOverrideActive) {
                    RingdroidEditActivity.this.startSeconds = RingdroidEditActivity.this.startSecondsOverride;
                }
                // For example startSeconds 12.35 gives Math.round(12350.0) = 12350 ms, shown as
                // "00:00:12:350".
                RingdroidEditActivity.this.startText.setText(RingdroidEditActivity.this.formatTime(Math.round(RingdroidEditActivity.this.startSeconds * 1000.0)));
            }
            if (RingdroidEditActivity.this.endPos != RingdroidEditActivity.this.lastEndPos && !RingdroidEditActivity.this.endText.hasFocus()) {
                RingdroidEditActivity.this.endText.setText(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.endPos));
                RingdroidEditActivity.this.lastEndPos = RingdroidEditActivity.this.endPos;
                RingdroidEditActivity.this.endSeconds = 0.0;
                try {
                    RingdroidEditActivity.this.endSeconds = Double.parseDouble(RingdroidEditActivity.this.formatPixelTime(RingdroidEditActivity.this.endPos));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    RingdroidEditActivity.this.endSeconds = 0.0;
                }
                if (RingdroidEditActivity.this.endOverrideActive) {
                    RingdroidEditActivity.this.endSeconds = RingdroidEditActivity.this.endSecondsOverride;
                }
                RingdroidEditActivity.this.endText.setText(RingdroidEditActivity.this.formatTime(Math.round(RingdroidEditActivity.this.endSeconds * 1000.0)));
            }
            // The duration uses the last computed startSeconds and endSeconds, including
            // overrides: 12.35 and 27.5 give 15150 ms, "00:00:15:150".
            RingdroidEditActivity.this.durationText.setText(RingdroidEditActivity.this.getString(fortune.audiocutter.audioeditor.R.string.duration_text) + " - " + RingdroidEditActivity.this.formatTime(Math.round(RingdroidEditActivity.this.endSeconds * 1000.0 - RingdroidEditActivity.this.startSeconds * 1000.0)));
            // Reposts itself, so the labels refresh every 100 ms. onCreate schedules the first
            // pass and onDestroy removes it.
            RingdroidEditActivity.this.handler.postDelayed(RingdroidEditActivity.this.updateRunnable, 100);
        }
    };
    /**
     * Set when a ringing call pauses an active preview; the idle state then resumes it and clears
     * the flag.
     */
    private boolean wasPlayingBeforeCall = false;
    private CallStateListener callStateListener;
    /**
     * Default output name; the save dialog's OK replaces it with the trimmed text the user
     * entered.
     */
    String songName = "AudioTrim" + System.currentTimeMillis();
    /**
     * Selection ends in seconds as last shown in the labels, kept so the duration label can be
     * computed on every pass.
     */
    private double endSeconds = 0.0;
    private double startSeconds = 0.0;

}
