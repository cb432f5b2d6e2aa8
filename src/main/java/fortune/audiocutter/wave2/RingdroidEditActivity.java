/*
 * Loads an audio file, draws its waveform with a start and an end marker, plays the selected span,
 * and passes the span to background services that trim, cut, copy or paste it. Loading runs on two
 * threads: one prepares a MediaPlayer, the other decodes a SoundFile and reports progress to a
 * dialog, then posts finishOpeningSoundFile to the main handler to set up the waveform. Positions
 * are held as waveform pixels (startPos, endPos, offset, maxPos) and converted through
 * WaveformView. updateDisplay is the central redraw; waveformDraw calls it again on each frame
 * while scrolling or playback continues. A 500 ms runnable rewrites the time labels as
 * HH:MM:SS:mmm, and the save and edit dialogs turn those labels or the marker pixels into
 * millisecond strings in static fields that go into the service intents.
 */
package fortune.audiocutter.wave2;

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
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.UseAsSpinnerAdapter;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.soundfile.SoundFile;
import fortune.audiocutter.waveformseekbar.MarkerView;
import fortune.audiocutter.waveformseekbar.SeekTest;
import fortune.audiocutter.waveformseekbar.SongMetadataReader;
import fortune.audiocutter.waveformseekbar.TimeRangeInputFilter;
import fortune.audiocutter.waveformseekbar.WaveformView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingdroidEditActivity extends Activity implements MarkerView.MarkerListener, WaveformView.WaveformListener {
    /**
     * Read only in onActivityResult: while it is set, a result that is not an OK for request 33
     * clears it, clears pickedUri and moves the type spinner back to entry 0.
     */
    public static boolean awaitingPickResult;
    public static Uri pickedUri;
    /**
     * End of the selection in whole milliseconds as a decimal string. updateDisplay writes it from
     * endPos and the save dialog writes it from the end label; every service intent built here
     * reads it.
     */
    static String endTimeText;
    /**
     * Set in onCreate; the start methods use it as the context for the progress dialog kept in
     * AudioUtils.
     */
    public static RingdroidEditActivity instance;
    static String startTimeText;
    private ImageButton ffwdButton;
    private File audioFile;
    private String songPath;
    /**
     * Scroll speed after a fling. updateDisplay moves offset by a thirtieth of it on each frame
     * and lowers its size by 80 until it reaches 0.
     */
    private int flingVelocity;
    private Handler handler;
    private TextView infoText;
    private boolean isPlaying;
    /**
     * True while an arrow key is moving a marker; during that time waveformDraw does not redraw
     * just to ease offset toward offsetGoal.
     */
    private boolean keyDown;
    /**
     * Start and end pixels last written to the labels; -1 forces the periodic updater to rewrite
     * both labels.
     */
    private int lastDisplayedEndPos;
    private int lastDisplayedStartPos;
    private boolean loadingKeepGoing;
    /**
     * Time of the last progress-bar update, so the decoder's callback moves the bar at most once
     * every 100 ms.
     */
    private long loadingLastUpdateTime;
    private long loadStartMs;
    /**
     * Marker placement offsets in pixels, set in loadGui from density-independent values (46, 48,
     * 10 and 10 dp).
     */
    private int markerBottomOffset;
    private int markerLeftInset;
    private int markerRightInset;
    private int markerTopOffset;
    /**
     * Largest waveform pixel at the current zoom; clamp and the marker handlers keep positions
     * inside 0..maxPos. It stays 0 until a sound file is attached.
     */
    private int maxPos;
    /**
     * Waveform pixel shown at the left edge of the view. updateDisplay moves it step by step
     * toward offsetGoal unless a fling or a drag is in progress.
     */
    private int offset;
    private int offsetGoal;
    private ImageButton playButton;
    /**
     * Playback time in ms at which updateDisplay pauses; chosen by onPlay from where playback
     * starts.
     */
    private int playEndMsec;
    private TextView durationText;
    private Spinner typeSpinner;
    private TextView titleText;
    private Button zoomInButton;
    private Button zoomOutButton;
    /**
     * Playback start time in ms; the rewind button does not seek below it.
     */
    private int playStartMsec;
    /**
     * Added to the player position before converting to pixels and subtracted when seeking, so
     * marker pixels and player time line up.
     */
    private int seekOffset;
    private MediaPlayer mediaPlayer;
    private ProgressDialog progressDialog;
    private String lastPath;
    private Uri lastUri;
    private ImageButton rewindButton;
    /**
     * Written by the decoding thread and read on the main thread once FinishLoading runs.
     */
    private SoundFile soundFile;
    private MarkerView startMarker;
    private int startPos;
    private TextView startText;
    /**
     * Tracks whether the start marker is shown, so updateDisplay changes its alpha only when
     * visibility flips instead of on every frame.
     */
    private boolean startMarkerVisible;
    private String title;
    /**
     * True while a finger drags the waveform or a marker; setOffsetGoalNoUpdate ignores new goals
     * and updateDisplay leaves offset alone while it is set.
     */
    private boolean touchDragging;
    /**
     * Marker positions, offset and x coordinate at touch-down; drag handlers add the finger's
     * travel to these values and not to the current ones.
     */
    private int touchInitialEndPos;
    private int touchInitialOffset;
    private int touchInitialStartPos;
    private float touchStart;
    private boolean wasGetContentIntent;
    /**
     * Touch-down time; waveformTouchEnd treats a touch shorter than 300 ms as a tap.
     */
    private long waveformTouchStartMsec;
    private WaveformView waveform;
    /**
     * Measured width of the waveform view, refreshed on each waveformDraw; 0 before the first
     * draw, so half-width centring adds nothing until then.
     */
    private int width;
    private ImageView resetButton;
    Button cancelButton;
    EditText filenameEdit;
    Button okButton;
    /**
     * Path handed to every edit service; onCreate sets it to the same value as songPath.
     */
    String audioPath;
    /**
     * Screen height in pixels; toasts are placed at half of it.
     */
    private int screenHeight;
    /**
     * Result of the last checkFreeSpace call; the save paths start the service only when it is
     * true.
     */
    private boolean hasEnoughSpace;
    private String artist;
    private boolean canSeekAccurately;
    private float density;
    private MarkerView endMarker;
    private int endPos;
    private TextView endText;
    private boolean endMarkerVisible;
    private String extension;
    /**
     * Exact seconds typed in the time pickers. While the matching FromTyped flag is set, the
     * periodic label refresh shows these values instead of the pixel-rounded marker position. Any
     * marker drag or arrow-key move clears both flags; the mark buttons clear their marker's.
     */
    private double endSecondsOverride = 0.0;
    private double startSecondsOverride = 0.0;
    private boolean startFromTyped = false;
    private boolean endFromTyped = false;
    /**
     * Kept so loadGui can put the file info back into the info text view.
     */
    private String infoString = "";
    /**
     * While playing, jumps 5 s ahead but not past playEndMsec: at 58000 ms with the end at 60000
     * it seeks to 60000. When stopped it focuses the end marker, which scrolls the view to it.
     */
    private View.OnClickListener fastForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() + 5000;
                int seekPos = newPos > playEndMsec ? playEndMsec : newPos;
                mediaPlayer.seekTo(seekPos);
                return;
            }
            endMarker.requestFocus();
            markerFocus(endMarker);
        }
    };
    /**
     * Takes the current play position as the new end and then pauses, because playback past the
     * new end would fall outside the selection; it does nothing when stopped.
     */
    private View.OnClickListener markEndListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlaying) {
                // Same millisecond-to-pixel mapping that updateDisplay uses for the playhead, so
                // the marker lands where the playhead is drawn.
                endPos = waveform.millisecsToPixels(mediaPlayer.getCurrentPosition() + seekOffset);
                endFromTyped = false;
                updateDisplay();
                handlePause();
            }
        }
    };
    /**
     * Sets the start to the current play position; unlike the end button it keeps playing. It does
     * nothing when stopped.
     */
    private View.OnClickListener markStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlaying) {
                startPos = waveform.millisecsToPixels(mediaPlayer.getCurrentPosition() + seekOffset);
                startFromTyped = false;
                updateDisplay();
            }
        }
    };
    private View.OnClickListener playListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // onPlay toggles: when already playing it pauses instead of restarting.
            onPlay(startPos);
        }
    };
    /**
     * While playing, jumps 5 s back but not before playStartMsec: at 3000 ms with the start at
     * 1000 it seeks to 1000. When stopped it focuses the start marker.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isPlaying) {
                int newPos = mediaPlayer.getCurrentPosition() - 5000;
                int seekPos = newPos < playStartMsec ? playStartMsec : newPos;
                mediaPlayer.seekTo(seekPos);
                return;
            }
            startMarker.requestFocus();
            markerFocus(startMarker);
        }
    };
    /**
     * Applies typed text only to the focused field, so the periodic updater's own setText calls
     * (made only on unfocused fields) never move a marker. The text is parsed as plain seconds;
     * text that Double.parseDouble rejects, including the HH:MM:SS:mmm label form, leaves the
     * marker where it is.
     */
    private TextWatcher timeWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (startText.hasFocus()) {
                try {
                    startPos = waveform.secondsToPixels(Double.parseDouble(startText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {}
            }
            if (endText.hasFocus()) {
                try {
                    endPos = waveform.secondsToPixels(Double.parseDouble(endText.getText().toString()));
                    updateDisplay();
                } catch (NumberFormatException e) {}
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
    };
    // Refreshes the start/end time labels and the selected duration every 500 ms.
    private Runnable periodicUpdater = new Runnable() {
        @Override
        public void run() {
            // Rewrites a label only when its marker moved since it was last shown and the field is
            // not focused, so text being edited is not overwritten.
            if (startPos != lastDisplayedStartPos && !startText.hasFocus()) {
                startText.setText(formatPositionSeconds(startPos));
                lastDisplayedStartPos = startPos;
                startSeconds = 0.0;
                try {
                    // Reads back the two-decimal seconds string: a marker at 12.346 s gives
                    // "12.35" and so 12.35 here.
                    startSeconds = Double.parseDouble(formatPositionSeconds(startPos));
                } catch (Exception e) {
                    startSeconds = 0.0;
                }
                // A typed value replaces the pixel-rounded one, so a picked 12.347 s shows as
                // typed rather than as the nearest pixel's time.
                if (startFromTyped) {
                    startSeconds = startSecondsOverride;
                }
                // 12.35 s becomes 12350 ms and is shown as "00:00:12:350".
                startText.setText(formatTime(Math.round(startSeconds * 1000.0)));
            }
            if (endPos != lastDisplayedEndPos && !endText.hasFocus()) {
                endText.setText(formatPositionSeconds(endPos));
                lastDisplayedEndPos = endPos;
                endSeconds = 0.0;
                try {
                    endSeconds = Double.parseDouble(formatPositionSeconds(endPos));
                } catch (Exception e) {
                    e.printStackTrace();
                    endSeconds = 0.0;
                }
                if (endFromTyped) {
                    endSeconds = endSecondsOverride;
                }
                endText.setText(formatTime(Math.round(endSeconds * 1000.0)));
            }
            // Uses the stored startSeconds and endSeconds fields, which keep their values between
            // runs, so the duration stays right when only one label changed. Ends 15.0 and start
            // 2.5 give "00:00:12:500".
            durationText.setText(getString(R.string.trim_duration_text)
                    + " - " + formatTime(Math.round(endSeconds * 1000.0 - startSeconds * 1000.0)));
            // Re-posts itself every 500 ms; onDestroy removes it from the handler.
            handler.postDelayed(periodicUpdater, 500L);
        }
    };
    /**
     * Set only when the call listener paused playback, so an idle call state resumes only what
     * that listener stopped.
     */
    private boolean wasPausedByCall = false;
    private CallStateListener callStateListener;
    /**
     * Default output name; the save dialog replaces it with the typed file name.
     */
    String songName = "AudioTrim" + System.currentTimeMillis();
    /**
     * Last label values in seconds, shared by both halves of the periodic updater for the duration
     * text.
     */
    private double endSeconds = 0.0;
    private double startSeconds = 0.0;
    /**
     * The four spinner labels for the save dialog, filled in onCreate.
     */
    private List<String> outputTypes = new ArrayList<>();

    /**
     * Each part that is empty or not an integer counts as 0. "00", "01", "05", "250" gives (0*3600
     * + 60 + 5) * 1000 + 250 = 65250. The sum is formed in int and widened to double only on
     * return.
     */
    private double timeToMillis(String hours, String minutes, String seconds, String millis) {
        int millisValue = 0;
        int hoursValue;
        try {
            if (!hours.equals("")) {
                hoursValue = Integer.parseInt(hours);
            } else {
                hoursValue = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hoursValue = 0;
        }
        int minutesValue;
        try {
            if (!minutes.equals("")) {
                minutesValue = Integer.parseInt(minutes);
            } else {
                minutesValue = 0;
            }
        } catch (Exception e) {
            minutesValue = 0;
        }
        int secondsValue;
        try {
            if (!seconds.equals("")) {
                secondsValue = Integer.parseInt(seconds);
            } else {
                secondsValue = 0;
            }
        } catch (Exception e) {
            secondsValue = 0;
        }
        try {
            if (!millis.equals("")) {
                millisValue = Integer.parseInt(millis);
            }
        } catch (Exception e) {}
        return (hoursValue * 3600 + minutesValue * 60 + secondsValue) * 1000 + millisValue;
    }

    /**
     * Limits a pixel to 0..maxPos: with maxPos 800, -5 gives 0 and 900 gives 800.
     */
    private int clamp(int pos) {
        if (pos < 0) {
            return 0;
        }
        return pos > maxPos ? maxPos : pos;
    }

    /**
     * Rounds to two decimals by adding 0.5 to the hundredths: 3.456 gives 3 and 46.1, so "3.46";
     * 3.04 gives "3.04" through the ".0" padding.
     */
    private String formatDecimal(double value) {
        int whole = (int) value;
        int hundredths = (int) ((value - whole) * 100.0 + 0.5);
        // A fraction of .995 or more rounds up to 100 hundredths: 3.999 gives whole 4 and
        // hundredths 0.
        if (hundredths >= 100) {
            whole++;
            hundredths -= 100;
            // After a carry the hundredths are 0, so this multiply keeps 0 and the result ends in
            // ".00".
            if (hundredths < 10) {
                hundredths *= 10;
            }
        }
        if (hundredths < 10) {
            return whole + ".0" + hundredths;
        }
        return whole + "." + hundredths;
    }

    // Formats milliseconds as HH:MM:SS:mmm.
    private String formatTime(long millis) {
        // 3725042 ms gives 1 h, then 125042 ms left gives 2 min, then 5042 ms gives 5 s and 42 ms,
        // so "01:02:05:042". Hours are not capped at two digits.
        int hours = (int) (millis / 3600000L);
        long rest = millis % 3600000L;
        int minutes = (int) (rest / 60000L);
        rest = rest % 60000L;
        int seconds = (int) (rest / 1000L);
        long ms = rest % 1000L;
        String text = hours < 10 ? "0" + hours : hours + "";
        text = text + (minutes < 10 ? ":0" : ":") + minutes;
        text = text + (seconds < 10 ? ":0" : ":") + seconds;
        // Pads the millisecond part to three digits: 7 gives ":007", 42 gives ":042".
        if (ms < 10L) {
            return text + ":00" + ms;
        } else if (ms < 100L) {
            return text + ":0" + ms;
        }
        return text + ":" + ms;
    }

    /**
     * Suffix from the last dot, dot included: "/music/a.b.mp3" gives ".mp3". A path without a dot
     * gives "".
     */
    private String getExtensionFromFilename(String filename) {
        return filename.lastIndexOf('.') < 0 ? "" : filename.substring(filename.lastIndexOf('.'), filename.length());
    }

    // Deletes every file in the folder except the given one, also removing it from the media store.
    private void deleteFilesExcept(Context context, String folderPath, String keepPath, String copiedPath) {
        File folder = new File(folderPath);
        File keepFile = new File(keepPath);
        if (folder.isDirectory()) {
            // folder.list() gives bare names, so each is resolved against the folder before
            // comparing with keepPath.
            for (String name : folder.list()) {
                try {
                    File file = new File(folder, name);
                    if (!file.equals(keepFile)) {
                        file.delete();
                        // Also removes the media store row whose _data column holds the file's
                        // path, so media listings stop showing it.
                        context.getContentResolver()
                                .delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
                                new String[]{file.toString()});
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Shows the fixed read-error message under a fixed title whatever the arguments; the dialog
     * cannot be cancelled, so its only exit is the button that finishes the activity.
     */
    private void showFinalAlert(CharSequence tag, CharSequence message, Exception error) {
        new AlertDialog.Builder(this).setTitle("Failure")
                .setMessage(R.string.read_error)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Sets the clamped goal and redraws at once; the NoUpdate variant leaves the redraw to the
     * caller.
     */
    private void setOffsetGoal(int goal) {
        setOffsetGoalNoUpdate(goal);
        updateDisplay();
    }

    /**
     * Ignored during a drag so the easing animation does not pull against the finger.
     */
    private void setOffsetGoalNoUpdate(int goal) {
        if (!touchDragging) {
            offsetGoal = goal;
            // The right clamp runs first: with maxPos 1000 and width 600 the goal is at most 700.
            // When maxPos is under half the width the next check lifts the goal back to 0.
            if (offsetGoal + width / 2 > maxPos) {
                offsetGoal = maxPos - width / 2;
            }
            if (offsetGoal < 0) {
                offsetGoal = 0;
            }
        }
    }

    /**
     * Returns "0" until the waveform has a sound file, so callers that parse the result get 0.
     */
    private String formatPositionSeconds(int pixels) {
        if (waveform != null && waveform.isInitialized()) {
            return formatDecimal(waveform.pixelsToSeconds(pixels));
        }
        return "0";
    }

    /**
     * The stop point depends on where playback starts: before the start marker it stops at the
     * start marker, after the end marker it plays to the end of the file, otherwise it stops at
     * the end marker. With markers at 100 and 400, a tap at 50 plays from 50 to 100. Nothing
     * happens while mediaPlayer is still null during loading, and errors are swallowed.
     */
    private synchronized void onPlay(int startPosition) {
        if (isPlaying) {
            handlePause();
        } else if (mediaPlayer != null) {
            try {
                playStartMsec = waveform.pixelsToMillisecs(startPosition);
                if (startPosition < startPos) {
                    playEndMsec = waveform.pixelsToMillisecs(startPos);
                } else if (startPosition > endPos) {
                    playEndMsec = waveform.pixelsToMillisecs(maxPos);
                } else {
                    playEndMsec = waveform.pixelsToMillisecs(endPos);
                }
                // Pauses when the file ends before playEndMsec, so isPlaying and the button reset.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        handlePause();
                    }
                });
                // Set before updateDisplay so the first redraw already follows the playhead;
                // updatePlayButton also pauses the music service.
                isPlaying = true;
                mediaPlayer.seekTo(playStartMsec);
                mediaPlayer.start();
                updateDisplay();
                updatePlayButton();
            } catch (Exception e) {}
        }
    }

    /**
     * Must run after handler exists, because updateDisplay at the end may post marker-visibility
     * runnables.
     */
    private void loadGui() {
        setContentView(R.layout.editor2);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        markerLeftInset = (int) (density * 46.0F);
        markerRightInset = (int) (density * 48.0F);
        markerTopOffset = (int) (density * 10.0F);
        markerBottomOffset = (int) (density * 10.0F);
        startText = (TextView) findViewById(R.id.starttext);
        startText.addTextChangedListener(timeWatcher);
        endText = (TextView) findViewById(R.id.endtext);
        endText.addTextChangedListener(timeWatcher);
        durationText = (TextView) findViewById(R.id.selected_duration);
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(playListener);
        rewindButton = (ImageButton) findViewById(R.id.rew);
        rewindButton.setOnClickListener(rewindListener);
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);
        ffwdButton.setOnClickListener(fastForwardListener);
        ((TextView) findViewById(R.id.mark_start)).setOnClickListener(markStartListener);
        ((TextView) findViewById(R.id.mark_end)).setOnClickListener(markEndListener);
        updatePlayButton();
        waveform = (WaveformView) findViewById(R.id.waveform);
        waveform.setListener(this);
        infoText = (TextView) findViewById(R.id.info);
        infoText.setText(infoString);
        titleText = (TextView) findViewById(R.id.trim_selected_title);
        resetButton = (ImageView) findViewById(R.id.reset_trimtime);
        // maxPos and the label caches are reset, so labels are rewritten and positions stay at 0
        // until a sound file is attached.
        maxPos = 0;
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;
        // Reattaches an already decoded sound file when the layout is rebuilt, without decoding
        // again.
        if (soundFile != null && !waveform.hasSoundFile()) {
            waveform.setSoundFile(soundFile);
            waveform.recomputeHeights(density);
            maxPos = waveform.maxPos();
        }
        startMarker = (MarkerView) findViewById(R.id.startmarker);
        startMarker.setListener(this);
        startMarker.setAlpha(255);
        startMarker.setFocusable(true);
        startMarker.setFocusableInTouchMode(true);
        startMarkerVisible = true;
        endMarker = (MarkerView) findViewById(R.id.endmarker);
        endMarker.setListener(this);
        endMarker.setAlpha(255);
        endMarker.setFocusable(true);
        endMarker.setFocusableInTouchMode(true);
        endMarkerVisible = true;
        updateDisplay();
    }

    /**
     * The progress dialog is shown before both threads start, because the decoder's progress
     * callback writes to it.
     */
    private void loadFromFile() {
        audioFile = new File(songPath);
        extension = getExtensionFromFilename(songPath);
        this.title = new SongMetadataReader(this, songPath).title;
        try {
            setTitle(artist != null && artist.length() > 0 ? title + " - " + artist : title);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStartMs = System.currentTimeMillis();
        loadingLastUpdateTime = System.currentTimeMillis();
        loadingKeepGoing = true;
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.progress_dialog_loading);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new LoadCancelListener());
        progressDialog.show();
        // Returning loadingKeepGoing lets a cancel of the progress dialog stop decoding.
        SoundFile.ProgressListener listener = new SoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double fractionComplete) {
                long now = System.currentTimeMillis();
                if (now - loadingLastUpdateTime > 100L) {
                    // Scales the decoded fraction to the bar: a max of 100 and 0.42 done gives 42.
                    progressDialog.setProgress((int) (progressDialog.getMax() * fractionComplete));
                    loadingLastUpdateTime = now;
                }
                return loadingKeepGoing;
            }
        };
        canSeekAccurately = false;
        // mediaPlayer is assigned only after prepare succeeds, so onPlay and updateDisplay see
        // null until playback is ready.
        new Thread() {
            @Override
            public void run() {
                canSeekAccurately = SeekTest.canSeekAccurately(getPreferences(Context.MODE_PRIVATE));
                try {
                    MediaPlayer player = new MediaPlayer();
                    player.setDataSource(audioFile.getAbsolutePath());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    mediaPlayer = player;
                } catch (IOException e) {
                    // Posted to the main handler because dialogs must be shown from the main
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFinalAlert("ReadError", getResources().getText(R.string.read_error), e);
                        }
                    });
                }
            }
        }.start();
        // Decodes the file; the result feeds the waveform and the info string.
        new Thread() {
            @Override
            public void run() {
                try {
                    soundFile = SoundFile.create(audioFile.getAbsolutePath(), listener);
                    // A null result means the decoder could not handle the file; the alert then
                    // finishes the activity.
                    if (soundFile == null) {
                        progressDialog.dismiss();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showFinalAlert("UnsupportedExtension", "", new Exception());
                            }
                        });
                        return;
                    }
                    progressDialog.dismiss();
                    // A cancelled load finishes the activity instead of showing the waveform.
                    if (loadingKeepGoing) {
                        handler.post(new FinishLoading());
                        return;
                    }
                    finish();
                } catch (Exception e) {
                    try {
                        progressDialog.dismiss();
                        e.printStackTrace();
                        // Errors from touching views here are caught so the read-error alert is
                        // still posted.
                        infoText.setText("");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFinalAlert("ReadError", getResources().getText(R.string.read_error), e);
                        }
                    });
                }
            }

            // Runs on the main thread through the handler, since finishOpeningSoundFile touches
            // views.
            class FinishLoading implements Runnable {
                @Override
                public void run() {
                    finishOpeningSoundFile();
                }
            }
        }.start();
    }

    /**
     * Resets scrolling and selects the first 15 s. For a 10 s file, 15 s maps past maxPos, so
     * endPos is pulled back to maxPos and the selection covers the whole file.
     */
    private void finishOpeningSoundFile() {
        waveform.setSoundFile(soundFile);
        waveform.recomputeHeights(density);
        maxPos = waveform.maxPos();
        lastDisplayedStartPos = -1;
        lastDisplayedEndPos = -1;
        touchDragging = false;
        offset = 0;
        offsetGoal = 0;
        flingVelocity = 0;
        resetPositions();
        if (endPos > maxPos) {
            endPos = maxPos;
        }
        // For example "MP3, 44100 Hz, 128 kbps, 215.34 seconds", with the length taken from maxPos
        // at the current zoom.
        infoString = soundFile.getFiletype() + ", " + soundFile.getSampleRate() + " Hz, "
                + soundFile.getAvgBitrateKbps() + " kbps, " + formatPositionSeconds(maxPos) + " seconds";
        infoText.setText(infoString);
        updateDisplay();
    }

    /**
     * Runs in a fixed order: follow playback, advance fling or easing, push positions to the
     * waveform, refresh the millisecond strings, then place the markers. Synchronized with onPlay
     * and handlePause, which also change isPlaying.
     */
    private synchronized void updateDisplay() {
        if (isPlaying) {
            // While playing, the view goal is set to centre the playhead, and playback pauses once
            // it reaches playEndMsec.
            int now = mediaPlayer.getCurrentPosition() + seekOffset;
            int playbackPos = waveform.millisecsToPixels(now);
            waveform.setPlayback(playbackPos);
            setOffsetGoalNoUpdate(playbackPos - width / 2);
            if (now >= playEndMsec) {
                handlePause();
            }
        }
        if (!touchDragging) {
            if (flingVelocity != 0) {
                // Decelerate the fling a little on every frame.
                int offsetDelta = flingVelocity / 30;
                if (flingVelocity > 80) {
                    flingVelocity -= 80;
                } else if (flingVelocity < -80) {
                    flingVelocity += 80;
                } else {
                    flingVelocity = 0;
                }
                offset += offsetDelta;
                // Hitting either edge ends the fling at once.
                if (offset + width / 2 > maxPos) {
                    offset = maxPos - width / 2;
                    flingVelocity = 0;
                }
                if (offset < 0) {
                    offset = 0;
                    flingVelocity = 0;
                }
                // The goal follows the fling so easing does not pull the view back when the fling
                // stops.
                offsetGoal = offset;
            } else {
                // Move gradually toward the offset goal.
                int offsetDelta = offsetGoal - offset;
                if (offsetDelta > 10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta > 0) {
                    offsetDelta = 1;
                } else if (offsetDelta < -10) {
                    offsetDelta = offsetDelta / 10;
                } else if (offsetDelta < 0) {
                    offsetDelta = -1;
                } else {
                    offsetDelta = 0;
                }
                offset += offsetDelta;
            }
        }
        waveform.setParameters(startPos, endPos, offset);
        try {
            // Converts the two-decimal seconds string to whole ms, so values are multiples of 10:
            // "12.35" gives "12350".
            startTimeText = "" + Math.round(Double.parseDouble(formatPositionSeconds(startPos)) * 1000.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            endTimeText = "" + Math.round(Double.parseDouble(formatPositionSeconds(endPos)) * 1000.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        waveform.invalidate();
        // Content descriptions carry the marker times for accessibility services.
        startMarker.setContentDescription("start_marker " + formatPositionSeconds(startPos));
        endMarker.setContentDescription("end_marker " + formatPositionSeconds(endPos));
        // The start marker's left edge; it is hidden once it lies fully left of the view, and it
        // is parked at x 0 while hidden.
        int startX = startPos - offset - markerLeftInset;
        if (startMarker.getWidth() + startX < 0) {
            if (startMarkerVisible) {
                startMarker.setAlpha(0);
                startMarkerVisible = false;
            }
            startX = 0;
        } else if (!startMarkerVisible) {
            // Visibility is restored through the handler, so the alpha change happens after this
            // layout pass.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMarkerVisible = true;
                    startMarker.setAlpha(255);
                }
            }, 0L);
        }
        int endX = 0;
        // Places the end marker so its right edge sits markerRightInset pixels right of endPos in
        // view coordinates.
        int endMarkerX = endPos - offset - endMarker.getWidth() + markerRightInset;
        if (endMarker.getWidth() + endMarkerX < 0) {
            if (endMarkerVisible) {
                endMarker.setAlpha(0);
                endMarkerVisible = false;
            }
        } else {
            if (!endMarkerVisible) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endMarkerVisible = true;
                        endMarker.setAlpha(255);
                    }
                }, 0L);
            }
            endX = endMarkerX;
        }
        // Absolute layout positions: the start marker hangs from the top inset, the end marker
        // sits markerBottomOffset pixels above the waveform's bottom.
        startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, startX, markerTopOffset));
        endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, endX,
                waveform.getMeasuredHeight() - endMarker.getHeight() - markerBottomOffset));
    }

    /**
     * Reflects isPlaying in the button image and description; only the playing case touches the
     * music service.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            playButton.setImageResource(R.drawable.trim_pause);
            playButton.setContentDescription("stop");
            // Pause the music player while the editor plays.
            if (SongService.mediaPlayer != null && SongService.mediaPlayer.isPlaying()) {
                PlaybackControl.pause(this);
                // Keeps the main screen's play and pause buttons in step with the paused music
                // service.
                if (MainActivity.instance != null && SongService.mediaPlayer != null) {
                    MainActivity.playButton.setVisibility(View.GONE);
                    MainActivity.playAnimation.stop();
                    MainActivity.pauseButton.setVisibility(View.VISIBLE);
                }
            }
            return;
        }
        playButton.setImageResource(R.drawable.trim_play);
        playButton.setContentDescription("play");
    }

    /**
     * Default selection 0 to 15 s; callers clamp endPos to maxPos afterwards.
     */
    private void resetPositions() {
        startPos = waveform.secondsToPixels(0.0);
        endPos = waveform.secondsToPixels(15.0);
    }

    /**
     * These four helpers centre the chosen marker in the view; the NoUpdate forms are for callers
     * that redraw later.
     */
    private void setOffsetGoalStart() {
        setOffsetGoal(startPos - width / 2);
    }

    private void setOffsetGoalStartNoUpdate() {
        setOffsetGoalNoUpdate(startPos - width / 2);
    }

    private void setOffsetGoalEnd() {
        setOffsetGoal(endPos - width / 2);
    }

    private void setOffsetGoalEndNoUpdate() {
        setOffsetGoalNoUpdate(endPos - width / 2);
    }

    /**
     * Safe to call when not playing: it only pauses a player that is running, then clears the
     * playhead with -1 and resets the button.
     */
    private synchronized void handlePause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        waveform.setPlayback(-1);
        isPlaying = false;
        updatePlayButton();
    }

    private void onZoomChanged() {}

    /**
     * Free space must exceed 30 MiB on external storage. The first factor is cast to long before
     * multiplying, so large block counts do not overflow int: 8000 free blocks of 4096 bytes is
     * 32768000 bytes, 31 MiB, enough.
     */
    private void checkFreeSpace() {
        hasEnoughSpace = false;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // On API 19 and up every branch returns, so the low-space dialog below is not
                // reached from here.
                if ((long) fs.getAvailableBlocks() * fs.getBlockSize() / 1048576L > 30L) {
                    hasEnoughSpace = true;
                    return;
                }
                hasEnoughSpace = false;
            } catch (Exception e) {
                hasEnoughSpace = false;
                return;
            }
        } else {
            // Without SECONDARY_STORAGE the method returns with hasEnoughSpace false and no
            // dialog.
            if (System.getenv("SECONDARY_STORAGE") == null) {
                return;
            }
            // Secondary storage passes with more than 30000000 free bytes; otherwise primary
            // storage is checked.
            if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() > 30000000L) {
                hasEnoughSpace = true;
                return;
            }
            try {
                StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                if ((long) fs.getAvailableBlocks() * fs.getBlockSize() / 1048576L > 30L) {
                    hasEnoughSpace = true;
                    return;
                }
                // Low space falls through to the dialog at the end, while a failed StatFs returns
                // at once.
                hasEnoughSpace = false;
            } catch (Exception e) {
                hasEnoughSpace = false;
                return;
            }
        }
        // If the dialog itself fails, hasEnoughSpace is set false again.
        try {
            showLowMemoryDialog();
            return;
        } catch (Exception e) {}
        hasEnoughSpace = false;
    }

    /**
     * The three start methods hand the selection to a background service as millisecond strings,
     * and the service runs the edit while the progress dialog kept in AudioUtils is showing.
     */
    private void startCut() {
        // Uses whatever startTimeText and endTimeText last held; updateDisplay writes them from
        // the marker pixels on each redraw.
        Intent intent = new Intent(this, AudioCutProcess.class);
        intent.putExtra("start_time", "" + startTimeText);
        intent.putExtra("end_time", "" + endTimeText);
        intent.putExtra("audiopath", audioPath);
        intent.putExtra("song_name", songName);
        intent.putExtra("flag", "trim");
        try {
            startService(intent);
            // The dialog is created with the activity instance and shown after the service is
            // started.
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startCopy() {
        // Cleared before the copy starts; the paste option only goes ahead while currentPath is
        // non-null.
        AudioUtils.currentPath = null;
        Intent intent = new Intent(this, AudioCopyProcess.class);
        intent.putExtra("start_time", "" + startTimeText);
        intent.putExtra("end_time", "" + endTimeText);
        intent.putExtra("audiopath", audioPath);
        intent.putExtra("song_name", songName);
        intent.putExtra("flag", "trim");
        try {
            startService(intent);
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPaste() {
        Intent intent = new Intent(this, AudioPasteProcess.class);
        intent.putExtra("start_time", "" + startTimeText);
        intent.putExtra("end_time", "" + endTimeText);
        intent.putExtra("audiopath", audioPath);
        // Paste needs a prior copy; the paste option checks currentPath before calling this.
        intent.putExtra("copy_audiopath", AudioUtils.currentPath);
        intent.putExtra("song_name", songName);
        intent.putExtra("flag", "paste");
        try {
            startService(intent);
            AudioUtils.progressDialog = new ProgressDialog(instance);
            AudioUtils.progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each option dismisses the dialog first. Cut and reset clear currentPath and empty the temp
     * folder; copy empties it but keeps currentPath. audioPath is kept in each case, since it may
     * be the file being edited.
     */
    private void showEditOptionsDialog() {
        Dialog dialog = new Dialog(this, R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cut_copy_paste_dioalog);
        dialog.show();
        LinearLayout copyLayout = (LinearLayout) dialog.findViewById(R.id.copy_liner);
        LinearLayout pasteLayout = (LinearLayout) dialog.findViewById(R.id.paste_liner);
        LinearLayout resetLayout = (LinearLayout) dialog.findViewById(R.id.reset_liner);
        ((LinearLayout) dialog.findViewById(R.id.cut_liner))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    AudioUtils.currentPath = null;
                    deleteFilesExcept(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,
                            AudioUtils.currentPath);
                } catch (Exception e) {}
                // A selection covering the whole file gets an alert instead of a cut, and an empty
                // selection gets a toast.
                if (startPos <= 0 && endPos >= maxPos) {
                    showCutAllAlert();
                } else if (startPos == endPos) {
                    Toast toast = Toast.makeText(RingdroidEditActivity.this, R.string.start_equal_end_time, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                    toast.show();
                } else {
                    startCut();
                }
            }
        });
        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    deleteFilesExcept(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,
                            AudioUtils.currentPath);
                } catch (Exception e) {}
                // Copy checks only for an empty selection; copying the whole file is allowed.
                if (startPos == endPos) {
                    Toast toast = Toast.makeText(RingdroidEditActivity.this, R.string.start_equal_end_time, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                    toast.show();
                    return;
                }
                startCopy();
            }
        });
        pasteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (AudioUtils.currentPath != null) {
                    startPaste();
                    return;
                }
                Toast toast = Toast.makeText(RingdroidEditActivity.this,
                        getString(R.string.without_copy_paste_msg), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                toast.show();
            }
        });
        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    AudioUtils.currentPath = null;
                    deleteFilesExcept(RingdroidEditActivity.this, AudioUtils.getTempDir(), audioPath,
                            AudioUtils.currentPath);
                } catch (Exception e) {}
                // Reset needs the list screen's current song; without it only the temp folder is
                // cleared.
                if (ListActivity.currentSong == null) {
                    return;
                }
                // An empty temp folder means the edited file is not a temp result, so the markers
                // reset in place. A file left behind, such as audioPath when it lives there,
                // closes this screen and opens an editor on the list's current song.
                if (new File(AudioUtils.getTempDir()).list().length <= 0) {
                    resetPositions();
                    if (endPos > maxPos) {
                        endPos = maxPos;
                    }
                    startFromTyped = false;
                    endFromTyped = false;
                    offsetGoal = 0;
                    updateDisplay();
                } else {
                    finish();
                    String path = ListActivity.currentSong.getPath().toString();
                    Intent intent = new Intent(RingdroidEditActivity.this,
                            fortune.audiocutter.waveformseekbar.RingdroidEditActivity.class);
                    intent.putExtra("song_path", path);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                // Uses the application context because the activity may already be finishing.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.reseting_msg), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                toast.show();
            }
        });
    }

    /**
     * Shown when Cut would remove the whole file; OK only closes it.
     */
    private void showCutAllAlert() {
        Dialog dialog = new Dialog(this, R.style.CustomStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fedinalertdialog);
        dialog.show();
        Button button = (Button) dialog.findViewById(R.id.fed_ok);
        ((TextView) dialog.findViewById(R.id.dialog_alert_text)).setText(R.string.cut_all_song_msg);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void markerDraw() {}

    /**
     * Stops any fling and records where and when the touch began, for dragging and for telling
     * taps from drags.
     */
    @Override
    public void waveformTouchStart(float x) {
        touchDragging = true;
        touchStart = x;
        touchInitialOffset = offset;
        flingVelocity = 0;
        waveformTouchStartMsec = System.currentTimeMillis();
    }

    @Override
    public void markerEnter(MarkerView marker) {}

    /**
     * Dragging the start marker moves both markers by the same amount, keeping the selection
     * length until one hits an edge: 100 and 300 dragged +50 gives 150 and 350. The end marker
     * moves alone and cannot pass the start.
     */
    @Override
    public void markerTouchMove(MarkerView marker, float x) {
        float delta = x - touchStart;
        if (marker == startMarker) {
            startPos = clamp((int) (touchInitialStartPos + delta));
            endPos = clamp((int) (touchInitialEndPos + delta));
        } else {
            endPos = clamp((int) (touchInitialEndPos + delta));
            if (endPos < startPos) {
                endPos = startPos;
            }
        }
        startFromTyped = false;
        endFromTyped = false;
        updateDisplay();
    }

    /**
     * Moving the start marker left shifts the end by the distance actually moved: start 5, end 50,
     * velocity 10 gives start 0 and end 45. When both markers sit together, moving the end left
     * carries the start along.
     */
    @Override
    public void markerLeft(MarkerView marker, int velocity) {
        keyDown = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos = clamp(startPos - velocity);
            endPos = clamp(endPos - (saveStart - startPos));
            setOffsetGoalStart();
        }
        if (marker == endMarker) {
            if (endPos == startPos) {
                startPos = clamp(startPos - velocity);
                endPos = startPos;
            } else {
                endPos = clamp(endPos - velocity);
            }
            setOffsetGoalEnd();
        }
        startFromTyped = false;
        endFromTyped = false;
        updateDisplay();
    }

    @Override
    public void markerKeyUp() {
        keyDown = false;
        updateDisplay();
    }

    /**
     * Dragging left moves the view right; offset is limited to 0..maxPos here, not to the tighter
     * bound used for goals.
     */
    @Override
    public void waveformTouchMove(float x) {
        offset = clamp((int) (touchInitialOffset + (touchStart - x)));
        updateDisplay();
    }

    /**
     * Sets the scroll goal without a redraw and schedules one 200 ms later through DelayedUpdate.
     */
    @Override
    public void markerFocus(MarkerView marker) {
        keyDown = false;
        if (marker == startMarker) {
            setOffsetGoalStartNoUpdate();
        } else {
            setOffsetGoalEndNoUpdate();
        }
        handler.postDelayed(new DelayedUpdate(), 200L);
    }

    /**
     * Saves both positions so markerTouchMove can apply the drag relative to touch-down.
     */
    @Override
    public void markerTouchStart(MarkerView marker, float x) {
        touchDragging = true;
        touchStart = x;
        touchInitialStartPos = startPos;
        touchInitialEndPos = endPos;
    }

    /**
     * Moving the start marker right shifts the end by the distance actually moved and caps both at
     * maxPos; moving the end marker right caps only the end.
     */
    @Override
    public void markerRight(MarkerView marker, int velocity) {
        keyDown = true;
        if (marker == startMarker) {
            int saveStart = startPos;
            startPos += velocity;
            if (startPos > maxPos) {
                startPos = maxPos;
            }
            endPos += startPos - saveStart;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            setOffsetGoalStart();
        }
        if (marker == endMarker) {
            endPos += velocity;
            if (endPos > maxPos) {
                endPos = maxPos;
            }
            setOffsetGoalEnd();
        }
        startFromTyped = false;
        endFromTyped = false;
        updateDisplay();
    }

    /**
     * Keeps the animation running: updateDisplay invalidates the waveform, the next draw calls
     * back here, and the loop stops once the offset reaches its goal (or an arrow key is held),
     * playback stops and any fling ends.
     */
    @Override
    public void waveformDraw() {
        width = waveform.getMeasuredWidth();
        if (offsetGoal != offset && !keyDown || isPlaying || flingVelocity != 0) {
            updateDisplay();
        }
    }

    /**
     * The sign is flipped because a leftward fling scrolls toward later audio.
     */
    @Override
    public void waveformFling(float velocityX) {
        touchDragging = false;
        offsetGoal = offset;
        flingVelocity = (int) -velocityX;
        updateDisplay();
    }

    /**
     * Ends the drag and eases the released marker to the centre of the view.
     */
    @Override
    public void markerTouchEnd(MarkerView marker) {
        touchDragging = false;
        if (marker == startMarker) {
            setOffsetGoalStart();
        } else {
            setOffsetGoalEnd();
        }
    }

    /**
     * The touch x is a view coordinate, so offset is added to get the waveform pixel. A tap inside
     * the playing window seeks there, a tap outside it pauses, and a tap while stopped plays from
     * the tapped point.
     */
    @Override
    public void waveformTouchEnd() {
        touchDragging = false;
        offsetGoal = offset;
        // Only a short tap seeks or starts playback.
        if (System.currentTimeMillis() - waveformTouchStartMsec >= 300L) {
            return;
        }
        if (isPlaying) {
            int seekMsec = waveform.pixelsToMillisecs((int) (touchStart + offset));
            if (seekMsec >= playStartMsec && seekMsec < playEndMsec) {
                mediaPlayer.seekTo(seekMsec - seekOffset);
                return;
            }
            handlePause();
            return;
        }
        onPlay((int) (touchStart + offset));
    }

    /**
     * WaveformView rescales the positions itself; they are copied back because every pixel field
     * depends on the zoom level.
     */
    @Override
    public void waveformZoomIn() {
        waveform.zoomIn();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPos = waveform.maxPos();
        offset = waveform.getOffset();
        offsetGoal = offset;
        onZoomChanged();
        updateDisplay();
    }

    @Override
    public void waveformZoomOut() {
        waveform.zoomOut();
        startPos = waveform.getStart();
        endPos = waveform.getEnd();
        maxPos = waveform.maxPos();
        offset = waveform.getOffset();
        offsetGoal = offset;
        onZoomChanged();
        updateDisplay();
    }

    /**
     * Cannot be cancelled; one button opens the storage settings with request code 5, the other
     * just closes it.
     */
    public void showLowMemoryDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.memory_alert_dialog);
        LinearLayout cancelLayout = (LinearLayout) dialog.findViewById(R.id.cancel_memory_aleart);
        ((LinearLayout) dialog.findViewById(R.id.create_space))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"), 5);
                dialog.dismiss();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 33 with RESULT_OK stores the picked URI. Any other result while a pick is
        // pending clears the URI and sets the type spinner back to its first entry.
        if (requestCode == 33 && resultCode == RESULT_OK) {
            pickedUri = data.getData();
        } else if (awaitingPickResult) {
            pickedUri = null;
            awaitingPickResult = false;
            typeSpinner.setSelection(0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * With the "privacy" extra set, none of the setup runs and no layout is set. Otherwise handler
     * is created before loadGui, the periodic updater starts, decoding starts unless the path is
     * "record", and a call-state listener is registered.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        lastPath = null;
        lastUri = null;
        mediaPlayer = null;
        isPlaying = false;
        // Matches the type spinner's first entry, which the confirm-overwrite path indexes with
        // it.
        ListActivity.selectedType = 0;
        Intent intent = getIntent();
        if (!intent.getBooleanExtra("privacy", false)) {
            wasGetContentIntent = intent.getBooleanExtra("was_get_content_intent", false);
            songPath = intent.getStringExtra("song_path");
            audioPath = songPath;
            soundFile = null;
            keyDown = false;
            handler = new Handler();
            loadGui();
            outputTypes.add(getString(R.string.music_text));
            outputTypes.add(getString(R.string.defoult_ringtone_text));
            outputTypes.add(getString(R.string.defoult_alarm_text));
            outputTypes.add(getString(R.string.defoult_notifcation_text));
            AudioUtils.processing = false;
            screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            try {
                MergeActivity.buttonEffect(resetButton);
            } catch (Exception e) {}
            resetButton.setOnClickListener(new EditOptionsClickListener());
            if (ListActivity.currentSong != null) {
                titleText.setText(ListActivity.currentSong.getTitle());
            } else {
                try {
                    // Falls back to the last path part with its last four characters cut:
                    // "song.mp3" gives "song"; names of five characters or fewer are shown
                    // unchanged.
                    String[] parts = audioPath.split("/");
                    String fileName = parts[parts.length - 1];
                    String shownName = fileName.length() > 5 ? fileName.substring(0, fileName.length() - 4) : fileName;
                    titleText.setText(shownName);
                } catch (Exception e) {}
            }
            startText.setOnClickListener(new StartTimeClickListener());
            endText.setOnClickListener(new EndTimeClickListener());
            zoomInButton = (Button) findViewById(R.id.zoomin);
            zoomOutButton = (Button) findViewById(R.id.zoomout);
            zoomInButton.setOnClickListener(new ZoomInClickListener());
            zoomOutButton.setOnClickListener(new ZoomOutClickListener());
            instance = this;
            RelativeLayout trimLayout = (RelativeLayout) findViewById(R.id.trim_layout);
            try {
                MergeActivity.buttonEffect(trimLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            trimLayout.setOnClickListener(new SaveClickListener());
            handler.postDelayed(periodicUpdater, 500L);
            if (!songPath.equals("record")) {
                loadFromFile();
            }
            callStateListener = new CallStateListener();
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Stops and releases the player, stops the label refresh and unregisters the call listener, so
     * nothing fires after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (handler != null) {
            handler.removeCallbacks(periodicUpdater);
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The space key toggles playback from the start marker.
        if (keyCode != KeyEvent.KEYCODE_SPACE) {
            return super.onKeyDown(keyCode, event);
        }
        onPlay(startPos);
        return true;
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
     * Read by the decoder's progress callback, which then stops decoding, and by the decode
     * thread, which then finishes the activity.
     */
    class LoadCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            loadingKeepGoing = false;
        }
    }

    /**
     * Delayed redraw used by markerFocus; any exception is swallowed.
     */
    class DelayedUpdate implements Runnable {
        @Override
        public void run() {
            try {
                updateDisplay();
            } catch (Exception e) {}
        }
    }

    // Pauses playback on an incoming call and resumes it when the call ends.
    class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String number) {
            // Only playback that this listener paused is resumed. isPlaying is left alone, so the
            // display keeps tracking the same window after the call.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            wasPausedByCall = true;
                            mediaPlayer.pause();
                        }
                    } catch (Exception e) {}
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE && wasPausedByCall) {
                wasPausedByCall = false;
                // Restarts the player directly; isPlaying stayed true during the call, so
                // updateDisplay resumes tracking.
                mediaPlayer.start();
            }
            super.onCallStateChanged(state, number);
        }
    }

    /**
     * Pauses playback, builds the save dialog, then checks the label times and shows the dialog
     * only when the range is valid.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handlePause();
            Dialog dialog = new Dialog(RingdroidEditActivity.this, R.style.CustomStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.trim_saveas_dialog);
            okButton = (Button) dialog.findViewById(R.id.merge_ok);
            cancelButton = (Button) dialog.findViewById(R.id.merge_cancel);
            filenameEdit = (EditText) dialog.findViewById(R.id.merge_filename);
            filenameEdit.setOnClickListener(new ShowKeyboardListener());
            if (ListActivity.currentSong != null) {
                filenameEdit.setText(ListActivity.currentSong.getTitle() + " AETrim" + System.currentTimeMillis());
            } else {
                filenameEdit.setText("AETrim" + System.currentTimeMillis());
            }
            typeSpinner = (Spinner) dialog.findViewById(R.id.select_type);
            typeSpinner.setAdapter(new UseAsSpinnerAdapter(RingdroidEditActivity.this,
                    R.layout.spinner_rows, outputTypes));
            typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View okView) {
                    // Stores the spinner's text as the output type for the service to read.
                    fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneType = typeSpinner.getSelectedItem().toString();
                    songName = filenameEdit.getText().toString().trim();
                    songName = songName.trim();
                    int messageId;
                    // An empty name gets the input alert, and a name starting with a dot gets the
                    // special-character alert.
                    if (songName.length() <= 0) {
                        messageId = R.string.filename_input_alert;
                    } else {
                        if (songName.charAt(0) != '.') {
                            // An existing output with this name asks for confirmation before any
                            // service starts.
                            if (MainActivity.audioFileExists("Trimmed", songName)) {
                                // Ask before overwriting an existing file.
                                Dialog confirmDialog = new Dialog(RingdroidEditActivity.this, R.style.CustomStyle);
                                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                confirmDialog.setContentView(R.layout.alert);
                                Button confirmCancel = (Button) confirmDialog.findViewById(R.id.cf_cancel);
                                ((Button) confirmDialog.findViewById(R.id.cf_ok))
                                        .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View confirmView) {
                                        checkFreeSpace();
                                        if (hasEnoughSpace) {
                                            // This service gets its extras under startTime,
                                            // endTime and audioUrl, keys that differ from those of
                                            // the cut, copy and paste services.
                                            Intent intent = new Intent(RingdroidEditActivity.this, servicestart.class);
                                            intent.putExtra("startTime", "" + startTimeText);
                                            intent.putExtra("endTime", "" + endTimeText);
                                            intent.putExtra("audioUrl", audioPath);
                                            intent.putExtra("song_name", songName);
                                            intent.putExtra("flag", "trim");
                                            try {
                                                fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneType = null;
                                                // On this path the output type is looked up by
                                                // spinner index in AudioUtils.categoryNames,
                                                // replacing the spinner text taken on OK.
                                                fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
                                                startService(intent);
                                                confirmDialog.dismiss();
                                                dialog.dismiss();
                                                // Closes both the list screen and this editor once
                                                // the service has started.
                                                ListActivity.instance.finish();
                                                finish();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                                confirmCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View confirmView) {
                                        confirmDialog.dismiss();
                                    }
                                });
                                confirmDialog.show();
                                return;
                            }
                            checkFreeSpace();
                            if (hasEnoughSpace) {
                                Intent intent = new Intent(RingdroidEditActivity.this, servicestart.class);
                                intent.putExtra("startTime", "" + startTimeText);
                                intent.putExtra("endTime", "" + endTimeText);
                                intent.putExtra("audioUrl", audioPath);
                                intent.putExtra("song_name", songName);
                                intent.putExtra("flag", "trim");
                                try {
                                    startService(intent);
                                    dialog.dismiss();
                                    ListActivity.instance.finish();
                                    finish();
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            return;
                        }
                        messageId = R.string.filename_special_char_alert;
                    }
                    Toast.makeText(RingdroidEditActivity.this, messageId, Toast.LENGTH_SHORT).show();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelView) {
                    dialog.cancel();
                }
            });
            // Reads the HH:MM:SS:mmm labels back, so each needs four colon-separated parts:
            // "00:01:05:250" gives "65250".
            String[] startParts = startText.getText().toString().split(":");
            startTimeText = "" + (long) timeToMillis(startParts[0], startParts[1], startParts[2], startParts[3]);
            String[] endParts = endText.getText().toString().split(":");
            endTimeText = "" + (long) timeToMillis(endParts[0], endParts[1], endParts[2], endParts[3]);
            long durationMs = 0L;
            long startMs = 0L;
            try {
                startMs = Long.parseLong(startTimeText);
            } catch (Exception e) {}
            long endMs = 0L;
            try {
                endMs = Long.parseLong(endTimeText);
            } catch (Exception e) {}
            try {
                // File length in ms, rounded to 10 ms through the two-decimal seconds string.
                durationMs = Math.round(Double.parseDouble(formatPositionSeconds(maxPos)) * 1000.0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast toast;
            // Rejects a start after the end, equal times, a start past the length, and an end past
            // the length, each with its own toast.
            if (startMs >= endMs || endMs > durationMs || startMs > durationMs) {
                if (startMs > endMs) {
                    toast = Toast.makeText(RingdroidEditActivity.this, R.string.start_greater_end_time, Toast.LENGTH_LONG);
                } else if (startMs == endMs) {
                    toast = Toast.makeText(RingdroidEditActivity.this, R.string.start_equal_end_time, Toast.LENGTH_LONG);
                } else if (startMs > durationMs) {
                    toast = Toast.makeText(RingdroidEditActivity.this, R.string.start_time_larger_audio_len, Toast.LENGTH_LONG);
                } else if (endMs <= durationMs) {
                    toast = Toast.makeText(RingdroidEditActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(RingdroidEditActivity.this, R.string.end_time_larger_s_len, Toast.LENGTH_LONG);
                }
            } else {
                // A valid range still needs at least 100 ms: 1000 to 1050 ms is rejected.
                if (endMs - startMs >= 100L) {
                    dialog.show();
                    return;
                }
                toast = Toast.makeText(RingdroidEditActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
            }
            toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
            toast.show();
        }

        class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The index is kept for the confirm-overwrite path, which maps it through
                // AudioUtils.categoryNames.
                ListActivity.selectedType = (short) position;
                // Hides the row icons in the selected view shown in the closed spinner.
                view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
                view.findViewById(R.id.icon).setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        }

        /**
         * Shows the soft keyboard for the file name when that field is tapped.
         */
        class ShowKeyboardListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(filenameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    class ZoomOutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            waveformZoomOut();
        }
    }

    class ZoomInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Errors from zooming are printed and the view stays as it was.
            try {
                waveformZoomIn();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Prefills the picker from the end label split on ':' and limits each field's range. OK
     * rejects 0 and values past the file length; a valid value moves endPos and stores the exact
     * seconds for the label. The start is not checked here; the save dialog checks the order
     * later.
     */
    class EndTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Dialog dialog = new Dialog(RingdroidEditActivity.this, R.style.CustomStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.timepicker);
            String[] parts = endText.getText().toString().split(":");
            EditText hourEdit = (EditText) dialog.findViewById(R.id.hour);
            hourEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "23")});
            hourEdit.setText(parts[0]);
            EditText minuteEdit = (EditText) dialog.findViewById(R.id.minute);
            minuteEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            minuteEdit.setText(parts[1]);
            EditText secondEdit = (EditText) dialog.findViewById(R.id.second);
            secondEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            secondEdit.setText(parts[2]);
            EditText millisEdit = (EditText) dialog.findViewById(R.id.millisecond);
            millisEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "999")});
            millisEdit.setText(parts[3]);
            Button okPick = (Button) dialog.findViewById(R.id.pick_ok);
            Button cancelPick = (Button) dialog.findViewById(R.id.pick_cancel);
            ((TextView) dialog.findViewById(R.id.picker_title)).setText(R.string.enter_end_time_text);
            okPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View okView) {
                    double millis = timeToMillis(hourEdit.getText().toString(), minuteEdit.getText().toString(),
                            secondEdit.getText().toString(), millisEdit.getText().toString());
                    long durationMs;
                    try {
                        durationMs = Math.round(Double.parseDouble(formatPositionSeconds(maxPos)) * 1000.0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        durationMs = 0L;
                    }
                    int messageId;
                    // The length comes from maxPos rounded to 10 ms, so a typed end up to that
                    // rounded value is accepted.
                    if (millis == 0.0) {
                        messageId = R.string.end_time_zero;
                    } else if (millis > durationMs) {
                        messageId = R.string.end_time_larger_s_len;
                    } else {
                        double seconds = millis / 1000.0;
                        endPos = waveform.secondsToPixels(seconds);
                        endSecondsOverride = seconds;
                        endFromTyped = true;
                        endText.setText("" + formatTime((long) millis));
                        updateDisplay();
                        dialog.dismiss();
                        return;
                    }
                    Toast toast = Toast.makeText(RingdroidEditActivity.this, messageId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                    toast.show();
                }
            });
            cancelPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelView) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Same picker for the start time. A start equal to or past the file length is rejected; 0 is
     * allowed.
     */
    class StartTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Dialog dialog = new Dialog(RingdroidEditActivity.this, R.style.CustomStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.timepicker);
            String[] parts = startText.getText().toString().split(":");
            EditText hourEdit = (EditText) dialog.findViewById(R.id.hour);
            hourEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "23")});
            hourEdit.setText(parts[0]);
            EditText minuteEdit = (EditText) dialog.findViewById(R.id.minute);
            minuteEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            minuteEdit.setText(parts[1]);
            EditText secondEdit = (EditText) dialog.findViewById(R.id.second);
            secondEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "59")});
            secondEdit.setText(parts[2]);
            EditText millisEdit = (EditText) dialog.findViewById(R.id.millisecond);
            millisEdit.setFilters(new InputFilter[]{new TimeRangeInputFilter("0", "999")});
            millisEdit.setText(parts[3]);
            Button okPick = (Button) dialog.findViewById(R.id.pick_ok);
            Button cancelPick = (Button) dialog.findViewById(R.id.pick_cancel);
            ((TextView) dialog.findViewById(R.id.picker_title)).setText(R.string.enter_start_time_text);
            okPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View okView) {
                    double millis = timeToMillis(hourEdit.getText().toString(), minuteEdit.getText().toString(),
                            secondEdit.getText().toString(), millisEdit.getText().toString());
                    long durationMs;
                    try {
                        durationMs = Math.round(Double.parseDouble(formatPositionSeconds(maxPos)) * 1000.0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        durationMs = 0L;
                    }
                    int messageId;
                    if (millis == durationMs) {
                        messageId = R.string.start_time_equal_s_len;
                    } else if (millis > durationMs) {
                        messageId = R.string.start_time_larger_s_len;
                    } else {
                        double seconds = millis / 1000.0;
                        // The exact typed seconds are kept so the label is not replaced by the
                        // pixel-rounded time on the next refresh.
                        startSecondsOverride = seconds;
                        startFromTyped = true;
                        startPos = waveform.secondsToPixels(seconds);
                        startText.setText("" + formatTime((long) millis));
                        updateDisplay();
                        dialog.dismiss();
                        return;
                    }
                    Toast toast = Toast.makeText(RingdroidEditActivity.this, messageId, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                    toast.show();
                }
            });
            cancelPick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cancelView) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Pauses playback and sets AudioCutBroadcastRecever.count to 0 before the edit options open.
     */
    class EditOptionsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handlePause();
            AudioCutBroadcastRecever.count = 0;
            showEditOptionsDialog();
        }
    }
}
