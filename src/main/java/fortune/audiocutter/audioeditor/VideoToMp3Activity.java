/*
 * Plays a video chosen elsewhere, lets the user pick a time range in it, and starts a background
 * service that turns that range into an audio file. In onCreate, setupListeners sets the video
 * URI. PreparedListener then reads the duration and builds the seek bars through setupSeekBars.
 * RangeChangeListener and the time picker dialog both write the chosen range into
 * trimStart/trimEnd and the static startMs/endMs. The trim button checks free space and the audio
 * track, then opens showSaveDialog, which collects a title, format, quality and use, and passes
 * them with startMs/endMs as extras to the servicestart service. PlaybackHandler polls the player
 * every 50 ms during playback and stops it at the end of the selected range.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.InputFilter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.CheckAudioCodecInsideVideo;
import com.dorsalia.ffmpeg.VideoAudioCodecBroadcast;
import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.audioeditor.gallery.util.GalleryHelper;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.seekbar.MvideoView;
import fortune.audiocutter.seekbar.PlaybackSeekBar;
import fortune.audiocutter.seekbar.RangeSeekBar;
import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;
import fortune.audiocutter.waveformseekbar.TimeRangeInputFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only the latest created instance is kept in the static instance field. Much of the range, codec
 * and selection state lives in static fields, so it outlives any single dialog.
 */
public class VideoToMp3Activity extends Activity {
    /**
     * Result of the latest checkStorageSpace call. Callers read it right after the call to decide
     * whether to go on.
     */
    private boolean hasSpace;
    /**
     * Set in onCreate and cleared in onDestroy, so other code sees null once this activity is
     * destroyed.
     */
    public static VideoToMp3Activity instance;
    TextView startTimeText, durationText, endTimeText;
    ImageButton backButton, trimButton;
    Uri videoUri;
    ViewGroup seekContainer;
    RangeSeekBar<Integer> rangeSeekBar;
    PlaybackSeekBar<Integer> playProgressBar;
    FrameLayout videoFrame;
    Button playButton, accurateButton, pickOkButton, cancelButton;
    EditText endHourField, endMinuteField, endSecondField, endMsField;
    EditText startHourField, startMinuteField, startSecondField, startMsField;
    Button refreshStartButton, refreshEndButton;
    /**
     * Selected range start in milliseconds. It is written by PreparedListener, RangeChangeListener
     * and the time picker, and is passed to showSaveDialog.
     */
    static long startMs;
    /**
     * Selected range end in milliseconds, kept in step with startMs by the same three writers.
     */
    static long endMs;
    long startHours, startMinutes, startSeconds;
    long endHours, endMinutes, endSeconds;
    /**
     * Last known range start. RangeChangeListener compares it with the new values to tell which
     * thumb moved, so every place that changes the range must update it too.
     */
    int trimStart;
    int trimEnd;
    MvideoView videoView;
    static boolean timeFieldsPending = true;
    /**
     * Length of the video in milliseconds, taken from the prepared MediaPlayer. It bounds both
     * seek bars and the time picker checks.
     */
    public int videoDuration;
    boolean initialized = false;
    String videoUriString;
    int screenWidth, screenHeight;
    /**
     * Position picked in qualityOptions. It is reset to 3 each time the save dialog opens.
     */
    static short qualityIndex = 3;
    /**
     * Output format entries for the save dialog. The list is rebuilt on each opening and holds
     * either one entry (mp3) or two (a copy entry at 0, then mp3).
     */
    List<String> formatOptions = new ArrayList<String>();
    private String videoExtension;
    private String audioCodec = "";
    String selectedCodec = "";
    /**
     * Position picked in the format spinner. It is 0 for the copy entry only when formatOptions
     * has two entries.
     */
    static short formatSelection;
    /**
     * Counts quality spinner callbacks since the dialog opened. The first callback is the
     * spinner's own initial selection, not a user choice.
     */
    private short spinnerChangeCount = 0;
    /**
     * Fourteen quality labels whose positions are the indexes that bitrateLabel accepts.
     */
    List<String> qualityOptions = new ArrayList<String>();
    String qualityValue = "";
    /**
     * Text view of the quality spinner's current row. It is kept so the format spinner can grey it
     * out or restore it.
     */
    TextView selectedSpinnerText = null;
    String outputTitle = "";
    List<String> typeOptions = new ArrayList<String>();
    PowerManager.WakeLock wakeLock;
    private PlaybackHandler playbackHandler = new PlaybackHandler();
    /**
     * Value of METADATA_KEY_HAS_AUDIO for the video. The trim button compares it with "yes".
     */
    String hasAudioMetadata = "";

    /**
     * Splits the time into whole hours, minutes within the hour and seconds within the minute, and
     * drops the milliseconds. Hours don't wrap at 24. Example: 3723500 gives 1 hour, 62 - 60 = 2
     * minutes and 3723 - 3720 = 3 seconds, so "01:02:03".
     */
    public static String formatTime(int milliseconds) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                        .toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(milliseconds)));
    }

    /**
     * Both branches work from the range start. Play always starts there, and stop rewinds there,
     * so playback never begins in the middle of the range.
     */
    private void togglePlayback() {
        try {
            if (videoView.isPlaying()) { // stop
                videoView.pause();
                // Rewinding on stop makes the next play start again at the selected start.
                videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                playButton.setBackgroundResource(R.drawable.thumb_trim_play);
                playProgressBar.setVisibility(View.INVISIBLE);
                startTimeText.setText(formatTime(rangeSeekBar
                        .getSelectedMinValue()));
            } else { // play
                videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                videoView.start();
                // Puts the progress bar at the current position before the polling loop starts
                // moving it.
                playProgressBar.setSelectedMaxValue(videoView
                        .getCurrentPosition());
                // Starts the 50 ms polling loop in PlaybackHandler. That loop also stops playback
                // at the range end.
                playbackHandler.scheduleUpdate();
                playButton
                        .setBackgroundResource(R.drawable.thumb_trim_pause);
                playProgressBar.setVisibility(View.VISIBLE);
                startTimeText.setText(formatTime(rangeSeekBar
                        .getSelectedMinValue()));
            }
        } catch (Exception e) {
            // If the toggle failed partway, this tries to put the player and UI back into the
            // paused state. A second failure is ignored.
            try {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                    playButton.setBackgroundResource(R.drawable.thumb_trim_play);
                    playProgressBar.setVisibility(View.INVISIBLE);
                    startTimeText.setText(formatTime(rangeSeekBar
                            .getSelectedMinValue()));
                }
            } catch (Exception ex) {

            }
        }
    }

    // Requires more than 30 MB free; otherwise shows the memory alert
    private void checkStorageSpace() {
        // Starts as false. Every branch below sets it again before the method ends.
        hasSpace = false;
        // Below KitKat a device without the secondary storage variable has only the primary one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || System.getenv("SECONDARY_STORAGE") == null) {
            try {
                // Free space on primary external storage is available blocks times block size,
                // divided by 1048576 to get whole MiB, truncated. The cast to long before the
                // multiply keeps the product from overflowing an int. Example: 10000 blocks of
                // 4096 bytes is 40960000 bytes, or 39 MiB, which passes.
                StatFs fs = new StatFs(Environment
                        .getExternalStorageDirectory().getPath());
                @SuppressWarnings("deprecation")
                long available = (long) fs.getAvailableBlocks()
                        * fs.getBlockSize() / 1048576;
                // The test is strict, so exactly 30 MiB counts as too little.
                if (available > 30) {
                    hasSpace = true;
                    return;
                } else {
                    hasSpace = false;
                }
            } catch (Exception e) {
                hasSpace = false;
                // If the storage query fails, the method returns with no space and shows no alert.
                return;
            }
            // Reached only when 30 MiB or less is free. The alert offers a shortcut to storage
            // settings.
            try {
                showMemoryAlert();
            } catch (Exception e) {
                hasSpace = false;
            }
        } else {
                // This branch reads free bytes of the secondary storage path from the environment
                // variable. It compares them with 30000000 decimal bytes rather than MiB. If
                // enough is free there, primary storage is not checked.
                long secondaryFreeSpace = 0;
                secondaryFreeSpace = new File(
                        System.getenv("SECONDARY_STORAGE")).getFreeSpace();
             if (secondaryFreeSpace > 30000000) {
                    hasSpace = true;

                } else {
                    // When secondary storage is short, primary storage gets the same MiB test as
                    // the first branch.
                    try {
                        StatFs fs = new StatFs(Environment
                                .getExternalStorageDirectory().getPath());
                        @SuppressWarnings("deprecation")
                        long available = (long) fs.getAvailableBlocks()
                                * fs.getBlockSize() / 1048576;
                        if (available > 30) {
                            hasSpace = true;
                            return;
                        } else {
                            hasSpace = false;
                        }
                    } catch (Exception e) {
                        hasSpace = false;
                        return;
                    }
                    try {
                        showMemoryAlert();
                    } catch (Exception e) {
                        hasSpace = false;

                    }

                }

        }
    }

    /**
     * Maps a qualityOptions position to the quality string sent as the "quality" extra. Positions
     * 1–6 give VBR levels and 8–13 give CBR rates. Positions 0 and 7 are the group labels "VBR"
     * and "CBR", and they, like any out-of-range index, give the fallback value. Example: 3, the
     * "128k(vbr)" entry, gives "4_VBR".
     */
    String bitrateLabel(short index) {
        String qual = "";
        if (index == 0) {
            qual = "8_VBR";
        } else if (index == 1) {
            qual = "8_VBR";
        } else if (index == 2) {
            qual = "6_VBR";
        } else if (index == 3) {
            qual = "4_VBR";
        } else if (index == 4) {
            qual = "3_VBR";
        } else if (index == 5) {
            qual = "2_VBR";
        } else if (index == 6) {
            qual = "1_VBR";
        } else if (index == 7) {
            qual = "32k_CBR";
        } else if (index == 8) {
            qual = "32k_CBR";
        } else if (index == 9) {
            qual = "64k_CBR";
        } else if (index == 10) {
            qual = "128k_CBR";
        } else if (index == 11) {
            qual = "192k_CBR";
        } else if (index == 12) {
            qual = "256k_CBR";
        } else if (index == 13) {
            qual = "320k_CBR";
        } else {
            qual = "8_VBR";

        }
        return qual;
    }

    class PlayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            togglePlayback();
        }
    }

    /**
     * Must run after videoView and playButton are found. Setting the URI starts an asynchronous
     * prepare that ends in PreparedListener, which builds the seek bars.
     */
    public void setupListeners() {
        videoView.setVideoURI(videoUri);
        videoView.setOnPreparedListener(new PreparedListener());
        videoView.setOnErrorListener(new ErrorListener());
        playButton.setOnClickListener(new PlayButtonClickListener());
    }

    /**
     * The text views show startms, endms and their difference. Both bars are built new over the
     * full 0..videoDuration span, so videoDuration must already be set.
     */
    public void setupSeekBars(int startms, int endms) {
        startTimeText.setText("" + formatTime(startms));
        endTimeText.setText("" + formatTime(endms));
        durationText.setText("" + formatTime(endms - startms));
        // Removes the old bars, so a repeated prepare replaces them instead of stacking extra
        // views in the layout.
        if (seekContainer != null) {
            seekContainer.removeAllViews();
            seekContainer = null;
            rangeSeekBar = null;
            playProgressBar = null;
        }
        seekContainer = (ViewGroup) findViewById(R.id.seekLayout);
        rangeSeekBar = new RangeSeekBar<Integer>(0, videoDuration,
                VideoToMp3Activity.this);
        playProgressBar = new PlaybackSeekBar<Integer>(0, videoDuration,
                VideoToMp3Activity.this);
        // Only the range bar gets a listener. The progress bar is disabled below, so it only shows
        // the playback position.
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeChangeListener());
        seekContainer.addView(rangeSeekBar);
        seekContainer.addView(playProgressBar);
        playProgressBar.setEnabled(false);
        playProgressBar.setVisibility(View.INVISIBLE);
    }

    class RangeChangeListener implements
            RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

        @Override
        public void onRangeChanged(RangeSeekBar<?> bar, Integer minValue,
                                   Integer maxValue, boolean fromUser) {
            // Dragging a thumb stops playback and restores the play icon, so the preview seek
            // below isn't overrun by playback.
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setBackgroundResource(R.drawable.thumb_trim_play);
            }
            // trimStart and trimEnd hold the last selected start and end positions.
            if (trimEnd == maxValue.intValue()) {
                // The end is unchanged, so the start thumb moved. The range is kept at 1000 ms or
                // more by pulling the start back, and the video seeks to the start to preview it.
                // Example: end 5000 and start dragged to 4600 gives start 4000.
                if ((maxValue - minValue) > 1000) {

                } else {
                    minValue = (maxValue - 1000);

                }
                videoView.seekTo(minValue);
            } else if (trimStart == minValue.intValue()) {
                if ((maxValue - minValue) > 1000) {

                } else {
                    maxValue = (minValue + 1000);

                }
                videoView.seekTo(maxValue);
            }
            // Writes the clamped values back to the bar, so its thumbs match the range that is
            // kept.
            rangeSeekBar.setSelectedMaxValue(maxValue);
            rangeSeekBar.setSelectedMinValue(minValue);
            startTimeText.setText(formatTime(minValue));
            endTimeText.setText(formatTime(maxValue));
            durationText.setText(formatTime(maxValue - minValue));
            playProgressBar.setSelectedMinValue(minValue);
            playProgressBar.setSelectedMaxValue(maxValue);
            // Updates both the per-instance and the static copies, so the next call can tell which
            // thumb moved and the save dialog gets the same range.
            trimStart = minValue;
            trimEnd = maxValue;
            startMs = trimStart;
            endMs = trimEnd;
        }
    }

    /**
     * Runs each time the video finishes preparing, and is the point where the duration becomes
     * known.
     */
    class PreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // onCreate sets initialized before the first prepare, so this branch resets the range
            // to the whole video.
            if (initialized) {
                trimStart = 0;
                startMs = 0;
                trimEnd = mp.getDuration();
                videoDuration = mp.getDuration();
                endMs = videoDuration;
                setupSeekBars(0, videoDuration);
                // Starting and pausing right away puts the player in a paused, started state
                // before the seek, so the view shows a frame rather than staying blank.
                videoView.start();
                videoView.pause();
                videoView.seekTo(300);
            } else {
                // Rebuilds the bars around the range kept in trimStart/trimEnd and shows its first
                // frame.
                setupSeekBars(trimStart, trimEnd);
                videoView.start();
                videoView.pause();
                videoView.seekTo(trimStart);
            }
        }
    }

    /**
     * Returning false leaves the error to the VideoView's own default handling.
     */
    class ErrorListener implements MediaPlayer.OnErrorListener {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Steps run in order: stop playback, take the detected codec, check storage, then check for an
     * audio track before opening the save dialog.
     */
    class TrimClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                playButton.setBackgroundResource(R.drawable.thumb_trim_play);
                playProgressBar.setVisibility(View.INVISIBLE);
                startTimeText.setText(formatTime(rangeSeekBar
                        .getSelectedMinValue()));
            }
            // The codec name is a static field filled through the codec detection started in
            // onCreate. While it is null, audioCodec keeps its earlier value, which is "" on a
            // fresh activity, and then only mp3 is offered.
            if (VideoAudioCodecBroadcast.audio_codec_inside_video != null) {
                audioCodec = VideoAudioCodecBroadcast.audio_codec_inside_video;
            }
            checkStorageSpace();
            // When space is short, checkStorageSpace has already shown the memory alert, so
            // nothing more happens here.
            if (!hasSpace) {
            } else {
                // The null check covers a retriever that found no audio-track metadata. Without
                // "yes", a toast reports that there is no audio.
                if (hasAudioMetadata != null
                        && hasAudioMetadata.equalsIgnoreCase("yes")) {
                    showSaveDialog(videoUri.toString(), startMs, endMs);
                } else {
                    Toast.makeText(VideoToMp3Activity.this,
                            R.string.no_audio_txt, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * path, startTime and endTime are captured by the OK handlers and sent unchanged as the
     * service's input path and time extras.
     */
    public void showSaveDialog(final String path, final long startTime,
                               final long endTime) {
        final Dialog saveDialog = new Dialog(VideoToMp3Activity.this,
                R.style.CustomStyle);
        saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        saveDialog.setContentView(R.layout.video_to_mp3_done_dialog);
        final EditText filename = (EditText) saveDialog
                .findViewById(R.id.cf_filename);
        Button saveOkButton = (Button) saveDialog.findViewById(R.id.cf_ok);
        Button saveCancelButton = (Button) saveDialog.findViewById(R.id.cf_cancel);
        TextView currentExtText = (TextView) saveDialog
                .findViewById(R.id.current_ext);
        // Resetting the counter and quality each time the dialog opens makes the spinner's first
        // callback be ignored again and the default be 128k(vbr).
        spinnerChangeCount = 0;
        qualityIndex = 3;
        try {
            // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and
            // the whole string is used. Extensions under five characters are shown after a label.
            // Longer ones show only their first three characters, with no label. Example:
            // "clip.mp4" shows the label and "mp4".
            String src = path.trim();
            int n = src.lastIndexOf(".");
            String ext = src.substring(n + 1, src.length());
            int len = ext.length();
            if (len < 5) {
                currentExtText.setText(getString(R.string.current_video_formate_text)
                        + " " + ext);
            } else {
                currentExtText.setText(ext.substring(0, 3));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Map the detected codec to the extension offered for a stream copy
        String extension = audioCodec;
        if (audioCodec.contains("mp3") || audioCodec.contains("m4a")
                || audioCodec.contains("aac") || audioCodec.contains("wav")
                || audioCodec.contains("3gp") || audioCodec.contains("amr")) {

        }
        // Later checks overwrite earlier ones, and "aac" is offered as m4a. A codec that matches
        // none of these, for example "vorbis", stays as its own name and is still offered as a
        // copy entry.
        if (audioCodec.contains("mp3")) {
            extension = "mp3";
        }
        if (extension.contains("m4a")) {
            extension = "m4a";

        }
        if (extension.contains("aac")) {
            extension = "m4a";

        }
        if (extension.contains("wav")) {
            extension = "wav";

        }
        if (extension.contains("3gp")) {
            extension = "3gp";
        }

        if (extension.contains("amr")) {
            extension = "amr";
        }
        // The field is reused across openings, so old entries must go before the list is rebuilt.
        formatOptions.clear();

        if (extension.isEmpty() || extension == null) {
            // With no detected codec only mp3 is offered. Otherwise the copy entry comes first, so
            // position 0 means copy.
            formatOptions.add(0, "mp3");

        } else {
            formatOptions.add(0, " Copy  " + "(" + extension + ")");
            formatOptions.add(1, "mp3");
        }
        final Spinner outputFormatSelect = (Spinner) saveDialog
                .findViewById(R.id.spinner1);
        final Spinner qualitySpinner = (Spinner) saveDialog
                .findViewById(R.id.spinner2);
        // The copy entry at position 0 is shown selected first, so the quality spinner starts out
        // unclickable.
        if (formatOptions.size() > 1) {
            qualitySpinner.setClickable(false);

        }
        final VideoFormatSpinnerAdapter formatAdapter = new VideoFormatSpinnerAdapter(
                this, R.layout.spinner_formate_list, formatOptions);
        outputFormatSelect.setAdapter(formatAdapter);
        final FormatOptionSpinnerAdapter qualityAdapter = new FormatOptionSpinnerAdapter(
                this, R.layout.spinner_sample_list, qualityOptions);
        qualitySpinner.setAdapter(qualityAdapter);
        final Spinner selectType = (Spinner) saveDialog
                .findViewById(R.id.select_type);
        final UseAsSpinnerAdapter typeAdapter = new UseAsSpinnerAdapter(this,
                R.layout.spinner_rows, typeOptions);
        selectType.setAdapter(typeAdapter);
        qualitySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The spinner fires once on its own initial selection at position 0. Skipping that
                // first callback keeps qualityIndex at 3 instead of the "VBR" label.
                if (spinnerChangeCount > 0) {
                    qualityIndex = (short) position;

                }
                view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
                // With two formats, the quality text is greyed while copy (position 0) is chosen
                // and black when mp3 is chosen.
                if (formatOptions.size() <= 1) {

                } else {
                    if (formatSelection == 0) {
                        selectedSpinnerText = (TextView) view
                                .findViewById(R.id.spiner_text);
                        selectedSpinnerText.setTextColor(getResources()
                                .getColor(R.color.unselectable_color));
                    } else {
                        selectedSpinnerText = (TextView) view
                                .findViewById(R.id.spiner_text);
                        selectedSpinnerText.setTextColor(getResources()
                                .getColor(R.color.black_color));
                    }
                }
                spinnerChangeCount = (short) (spinnerChangeCount + 1);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        outputFormatSelect
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // Position 0 is the copy entry only when there are two entries. With one
                        // entry the method returns early, and quality stays usable.
                        formatSelection = (short) position;
                        view.findViewById(R.id.spiner_icon).setVisibility(
                                View.GONE);
                        if (formatOptions.size() <= 1) {
                            return;
                        }
                        if (formatSelection == 0) {
                            // Before the quality spinner's first callback there is no stored row
                            // text to recolour, so the method returns without changing
                            // clickability.
                            if (selectedSpinnerText == null) {
                                return;
                            } else {
                                selectedSpinnerText.setTextColor(getResources()
                                        .getColor(R.color.unselectable_color));
                                qualitySpinner.setClickable(false);
                            }

                        } else {
                            selectedSpinnerText.setTextColor(getResources()
                                    .getColor(R.color.black_color));
                            qualitySpinner.setClickable(true);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
        selectType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The "use as" position is stored in ListActivity, and the save handlers read it.
                ListActivity.selectedType = (short) position;
                view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
                view.findViewById(R.id.icon).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Tapping the name field asks the input method to show the keyboard.
        filename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(filename, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        long time = System.currentTimeMillis();
        // The default title adds the current time in milliseconds, so default names differ between
        // openings.
        filename.setText("AEVideoToAudio" + time);
        // Checks run in order: an empty title gives a toast, a leading '.' gives a toast, an
        // existing file asks for overwrite confirmation, and otherwise the conversion starts at
        // once.
        saveOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                outputTitle = filename.getText().toString();
                outputTitle = outputTitle.trim();
                // ringtoneType is taken from AudioUtils.categoryNames at the index the "use as" spinner wrote.
                RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
                if (outputTitle.length() <= 0) {
                    Toast.makeText(VideoToMp3Activity.this, R.string.filename_input_alert, Toast.LENGTH_SHORT).show();
                } else {
                    if (outputTitle.charAt(0) != '.') {
                        // When a file with this title is reported in the VideoToAudio folder, the
                        // service is started only after the user confirms.
                        if (MainActivity.audioFileExists("VideoToAudio",
                                outputTitle)) {

                            final Dialog overwriteDialog = new Dialog(
                                    VideoToMp3Activity.this, R.style.CustomStyle);
                            overwriteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            overwriteDialog.setContentView(R.layout.alert);
                            Button cancelButton = (Button) overwriteDialog.findViewById(R.id.cf_cancel);
                            Button okButton = (Button) overwriteDialog.findViewById(R.id.cf_ok);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Storage is checked again because time may have passed since
                                    // the trim button was pressed.
                                    checkStorageSpace();
                                    if (!hasSpace) {
                                    } else {

                                        try {
                                            RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
                                            // The codec extra is the spinner's display text, for
                                            // example " Copy  (m4a)" or "mp3", sent as is.
                                            selectedCodec = outputFormatSelect.getSelectedItem().toString();
                                            // The group labels at 0 and 7 name no rate, so they
                                            // become 3 (128k(vbr)) before the lookup. Example:
                                            // choosing "CBR" sends "4_VBR".
                                            if (qualityIndex == 0 || qualityIndex == 7) {
                                                qualityIndex = 3;
                                            }
                                            qualityValue = bitrateLabel(qualityIndex);
                                            // The gallery activity is tracked statically, and it
                                            // is closed and cleared before the conversion starts.
                                            if (GalleryHelper.activity != null) {
                                                GalleryHelper.activity.finish();
                                                GalleryHelper.activity = null;

                                            }

                                            // The start and end times go as decimal strings of
                                            // milliseconds. The "flag" extra tells the service
                                            // which job to run.
                                            Intent serviceIntent = new Intent(VideoToMp3Activity.this,
                                                    servicestart.class);
                                            serviceIntent.putExtra("flag", "videotomp3");
                                            serviceIntent.putExtra("inputpath", path);
                                            serviceIntent.putExtra("title", outputTitle);
                                            serviceIntent.putExtra("audiocodec", selectedCodec);
                                            serviceIntent.putExtra("quality", qualityValue);

                                            serviceIntent.putExtra("sTime", "" + startTime);
                                            serviceIntent.putExtra("eTime", "" + endTime);
                                            startService(serviceIntent);
                                            // The activity finishes as soon as the service is
                                            // started, and the dialogs are dismissed with it.
                                            VideoToMp3Activity.this.finish();
                                            overwriteDialog.dismiss();
                                            saveDialog.dismiss();
                                        } catch (Exception e) {
                                        }

                                       }
                                }
                            });
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    overwriteDialog.dismiss();
                                }
                            });
                            overwriteDialog.show();
                        } else {
                            // Same steps as the overwrite path, without the confirmation dialog.
                            checkStorageSpace();
                            if (!hasSpace) {
                            } else {

                                RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
                                selectedCodec = outputFormatSelect.getSelectedItem().toString();
                                if (qualityIndex == 0 || qualityIndex == 7) {
                                    qualityIndex = 3;
                                }
                                qualityValue = bitrateLabel(qualityIndex);
                                if (GalleryHelper.activity != null) {
                                    GalleryHelper.activity.finish();
                                    GalleryHelper.activity = null;
                                }

                                Intent serviceIntent = new Intent(VideoToMp3Activity.this,
                                        servicestart.class);
                                serviceIntent.putExtra("flag", "videotomp3");
                                serviceIntent.putExtra("inputpath", path);
                                serviceIntent.putExtra("title", outputTitle);
                                serviceIntent.putExtra("audiocodec", selectedCodec);
                                serviceIntent.putExtra("quality", qualityValue);
                                serviceIntent.putExtra("sTime", "" + startTime);
                                serviceIntent.putExtra("eTime", "" + endTime);
                                startService(serviceIntent);
                                saveDialog.dismiss();
                                VideoToMp3Activity.this.finish();

                             }
                        }
                    } else {
                        // Titles starting with '.' are refused with a toast.
                        Toast.makeText(VideoToMp3Activity.this, R.string.filename_special_char_alert,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Cancel resets the counter as well as closing the dialog.
        saveCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinnerChangeCount = 0;
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    /**
     * The fields are filled from startMs and endMs as hh:mm:ss with the millisecond fields set to
     * "000". The OK handler works only in whole seconds.
     */
    public void showTimePicker() {
        final Dialog picker = new Dialog(VideoToMp3Activity.this);
        picker.requestWindowFeature(Window.FEATURE_NO_TITLE);
        picker.setContentView(R.layout.videotomp3_timepicker);
        // Copies the default window attributes and widens them to full width. They are applied
        // after show, together with the transparent background.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(picker.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        picker.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        picker.show();
        picker.getWindow().setAttributes(lp);
        picker.setCanceledOnTouchOutside(false);
        picker.setCancelable(false);
        startHourField = (EditText) picker.findViewById(R.id.start_time_hh);
        // The hour fields get a TimeRangeInputFilter with bounds 0–23, and the minute and second
        // fields get bounds 0–59.
        startHourField.setFilters(new InputFilter[]{new TimeRangeInputFilter(
                0, 23)});
        startMinuteField = (EditText) picker.findViewById(R.id.start_time_mm);
        startMinuteField
                .setFilters(new InputFilter[]{new TimeRangeInputFilter(0, 59)});
        startSecondField = (EditText) picker.findViewById(R.id.start_time_ss);
        startSecondField
                .setFilters(new InputFilter[]{new TimeRangeInputFilter(0, 59)});
        startMsField = (EditText) picker.findViewById(R.id.start_time_ms);
        endHourField = (EditText) picker.findViewById(R.id.end_time1);
        endHourField.setFilters(new InputFilter[]{new TimeRangeInputFilter(0,
                23)});
        endMinuteField = (EditText) picker.findViewById(R.id.end_time2);
        endMinuteField
                .setFilters(new InputFilter[]{new TimeRangeInputFilter(0, 59)});
        endSecondField = (EditText) picker.findViewById(R.id.end_time3);
        endSecondField
                .setFilters(new InputFilter[]{new TimeRangeInputFilter(0, 59)});
        endMsField = (EditText) picker.findViewById(R.id.end_time4);
        // formatTime always returns three colon-separated parts, so indexes 0–2 exist.
        String startTime = formatTime((int) startMs);
        String endTime = formatTime((int) endMs);
        String[] start = startTime.split(":");
        String[] end = endTime.split(":");
        startHourField.setText(start[0]);
        startMinuteField.setText(start[1]);
        startSecondField.setText(start[2]);
        startMsField.setText("000");
        endHourField.setText(end[0]);
        endMinuteField.setText(end[1]);
        endSecondField.setText(end[2]);
        endMsField.setText("000");
        timeFieldsPending = false;
        refreshStartButton = (Button) picker.findViewById(R.id.btnRefresh1);
        refreshEndButton = (Button) picker.findViewById(R.id.btnRefresh2);
        // Each refresh button puts its fields back to the current startMs or endMs, undoing any
        // edits.
        refreshStartButton.setOnClickListener(new ResetStartTimeClickListener());
        refreshEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String end = formatTime((int) endMs);
                String[] parts = end.split(":");
                endHourField.setText(parts[0]);
                endMinuteField.setText(parts[1]);
                endSecondField.setText(parts[2]);
                endMsField.setText("000");
            }
        });
        cancelButton = (Button) picker.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picker.dismiss();
            }
        });
        pickOkButton = (Button) picker.findViewById(R.id.pick_ok);
        pickOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is parsed on its own. An empty or non-numeric field counts as 0
                // instead of aborting the whole pick.
                try {
                    startHours = Long.parseLong(startHourField.getText()
                            .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    startHours = 0;
                }
                try {
                    startMinutes = Long.parseLong(startMinuteField.getText()
                            .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    startMinutes = 0;
                }
                try {
                    startSeconds = Long.parseLong(startSecondField.getText()
                            .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    startSeconds = 0;
                }
                try {
                    endHours = Long
                            .parseLong(endHourField.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    endHours = 0;
                }
                try {
                    endMinutes = Long.parseLong(endMinuteField.getText()
                            .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    endMinutes = 0;
                }
                try {
                    endSeconds = Long.parseLong(endSecondField.getText()
                            .toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    endSeconds = 0;
                }
                // Converts to total seconds and reuses the seconds variables for the result.
                // Example: 0 h 1 min 30 s gives 90.
                startSeconds = ((startHours * 3600) + (startMinutes * 60) + startSeconds);
                endSeconds = ((endHours * 3600) + (endMinutes * 60) + endSeconds);
                // Only the first failing check shows a toast. Equal times are caught before the
                // zero-end and reversed checks.
                if (startSeconds == endSeconds) {
                    Toast.makeText(getApplicationContext(), R.string.start_equal_end_time,
                            Toast.LENGTH_SHORT).show();
                } else if (endSeconds <= 0) {
                    Toast.makeText(getApplicationContext(), R.string.end_time_zero, Toast.LENGTH_SHORT).show();
                } else if (startSeconds > endSeconds) {
                    Toast.makeText(getApplicationContext(),
                            R.string.start_greater_end_time, Toast.LENGTH_SHORT).show();
                } else if (startSeconds * 1000 > videoDuration) {
                    Toast.makeText(getApplicationContext(),
                            R.string.start_time_larger_video_len, Toast.LENGTH_SHORT).show();
                } else if (startSeconds * 1000 >= videoDuration) {
                    Toast.makeText(getApplicationContext(),
                            R.string.start_time_equal_video_len, Toast.LENGTH_SHORT).show();
                } else if (endSeconds * 1000 <= videoDuration) {
                    // The end is taken as typed when more than 950 ms of video remain after it,
                    // else as the video's end, which whole seconds cannot name. Example: with a
                    // length of 60500 and an end of 60 s, endMs is 60500.
                    startMs = startSeconds * 1000;
                    if (videoDuration - endSeconds * 1000 > 950) {
                        endMs = endSeconds * 1000;
                    } else {
                        endMs = videoDuration;
                    }
                    // trimStart/trimEnd are kept in step so RangeChangeListener can still tell
                    // which thumb moves next.
                    trimStart = (int) startMs;
                    trimEnd = (int) endMs;
                    rangeSeekBar.setSelectedMinValue((int) (startSeconds) * 1000);
                    rangeSeekBar.setSelectedMaxValue((int) endMs);
                    playProgressBar.setSelectedMinValue((int) (startSeconds * 1000));
                    playProgressBar.setSelectedMaxValue((int) endMs);
                    // Shows the new start frame. Both bars and all three labels are updated by
                    // hand because no range-change callback is relied on here.
                    videoView.seekTo((int) (startSeconds * 1000));
                    startTimeText.setText("" + formatTime((int) startSeconds * 1000));
                    endTimeText.setText("" + formatTime((int) endMs));
                    durationText
                            .setText("" + formatTime((int) (endMs - startMs)));
                    picker.dismiss();
                } else {
                    // Reached when the end lies past the video length.
                    Toast.makeText(getApplicationContext(),
                            R.string.end_time_larger_video_len, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Pauses playback so the video doesn't play while times are typed in.
     */
    class TimePickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (videoView.isPlaying()) {
                videoView.pause();
            }
            showTimePicker();
        }
    }

    class ResetStartTimeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String start = formatTime((int) startMs);
            String[] parts = start.split(":");
            startHourField.setText(parts[0]);
            startMinuteField.setText(parts[1]);
            startSecondField.setText(parts[2]);
            startMsField.setText("000");
        }
    }

    /**
     * Tapping the video area acts the same as the play button.
     */
    class FrameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            togglePlayback();
        }
    }

    /**
     * The alert can't be cancelled by back or outside taps. Only its two buttons close it, and one
     * of them opens internal storage settings with request code 5.
     */
    public void showMemoryAlert() {
        final Dialog memory = new Dialog(VideoToMp3Activity.this);
        memory.requestWindowFeature(Window.FEATURE_NO_TITLE);
        memory.setCancelable(false);
        memory.setContentView(R.layout.memory_alert_dialog);
        LinearLayout cancel = (LinearLayout) memory
                .findViewById(R.id.cancel_memory_aleart);
        LinearLayout createSpace = (LinearLayout) memory
                .findViewById(R.id.create_space);
        createSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentMemoryUsage = new Intent(
                        Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                VideoToMp3Activity.this.startActivityForResult(intentMemoryUsage, 5);
                memory.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memory.dismiss();
            }
        });
        memory.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * initialized is set before setupListeners, so the first prepare resets the range to the whole
     * video. The quality and type lists are filled after that call, which is safe because prepare
     * completes asynchronously.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videotomp3);
        instance = this;
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        // Clears the shared "use as" choice and current song left over from elsewhere in the app.
        ListActivity.selectedType = 0;
        ListActivity.currentSong = null;
        // Background music from the song service is paused so it doesn't mix with the video
        // preview.
        if (SongService.mediaPlayer != null) {
            if (SongService.mediaPlayer.isPlaying())
                try {
                    PlaybackControl.pause(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        videoView = (MvideoView) findViewById(R.id.video_view);
        playButton = (Button) findViewById(R.id.videoplaybtn);
        startTimeText = (TextView) findViewById(R.id.left_pointer);
        durationText = (TextView) findViewById(R.id.mid_pointer);
        endTimeText = (TextView) findViewById(R.id.right_pointer);
        initialized = true;
        videoUriString = getIntent().getStringExtra("videouri");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dim-screen wake lock keeps the screen on while this activity is in use. onDestroy
        // releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                "VideoMerge");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        videoUri = Uri.parse(videoUriString);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.vidViewll);
        LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) relativeLayout
                .getLayoutParams();
        // Setting both sides to the screen width makes the video area a square as wide as the
        // screen.
        videoLayoutParams.height = screenWidth;
        videoLayoutParams.width = screenWidth;
        relativeLayout.setLayoutParams(videoLayoutParams);
        setupListeners();

        // The order must match the indexes in bitrateLabel, with the group labels at 0 and 7.
        qualityOptions.add("VBR");
        qualityOptions.add("32k(vbr)");
        qualityOptions.add("64k(vbr)");
        qualityOptions.add("128k(vbr)");
        qualityOptions.add("192k(vbr)");
        qualityOptions.add("256k(vbr)");
        qualityOptions.add("320k(vbr)");
        qualityOptions.add("CBR");
        qualityOptions.add("32k(cbr)");
        qualityOptions.add("64k(cbr)");
        qualityOptions.add("128k(cbr)");
        qualityOptions.add("192k(cbr)");
        qualityOptions.add("256k(cbr)");
        qualityOptions.add("320k(cbr)");
        // The positions of these entries are what the "use as" spinner writes into
        // ListActivity.selectedType.
        typeOptions.add(getString(R.string.music_text));
        typeOptions.add(getString(R.string.defoult_ringtone_text));
        typeOptions.add(getString(R.string.defoult_alarm_text));
        typeOptions.add(getString(R.string.defoult_notifcation_text));
        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new BackClickListener());
        trimButton = (ImageButton) findViewById(R.id.trim_button);
        trimButton.setOnClickListener(new TrimClickListener());
        accurateButton = (Button) findViewById(R.id.accurateBtn);
        accurateButton.setOnClickListener(new TimePickerClickListener());
        videoFrame = (FrameLayout) findViewById(R.id.frmLayout);
        videoFrame.setOnClickListener(new FrameClickListener());
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The retriever is given the URI's string form as its data source.
            retriever.setDataSource(videoUri.toString());
            hasAudioMetadata = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            String trimmedUri = videoUriString.trim();
            int dotIndex = trimmedUri.lastIndexOf(".");
            videoExtension = trimmedUri.substring(dotIndex + 1,
                    trimmedUri.length());
            // If the retriever returns null, this call throws and the catch below skips codec
            // detection.
            if (hasAudioMetadata.equalsIgnoreCase("yes")) {
                // For containers outside this list the shared codec is cleared, so the trim button
                // leaves audioCodec as it is, which on a fresh activity gives mp3 only.
                if (!videoExtension.equalsIgnoreCase("3gp")
                        && !videoExtension.equalsIgnoreCase("mp4")
                        && !videoExtension.equalsIgnoreCase("avi")
                        && !videoExtension.equalsIgnoreCase("m4v")
                        && !videoExtension.equalsIgnoreCase("mov")
                        && !videoExtension.equalsIgnoreCase("mpeg")
                        && !videoExtension.equalsIgnoreCase("wmv")
                        && !videoExtension.equalsIgnoreCase("asf")) {

                    VideoAudioCodecBroadcast.audio_codec_inside_video = null;
                } else {
                    // For the listed containers a service detects the audio codec. Its result
                    // arrives later in the static field that the trim button reads.
                    Intent audioCodecIntent = new Intent(VideoToMp3Activity.this,
                            CheckAudioCodecInsideVideo.class);
                    audioCodecIntent.putExtra("videopath", videoUriString);
                    startService(audioCodecIntent);
                    // The progress dialog is kept in AudioUtils so it can be reached outside this
                    // activity.
                    AudioUtils.progressDialog = new ProgressDialog(VideoToMp3Activity.this);
                    AudioUtils.progressDialog.show();

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing instance and releasing the wake lock undo what onCreate set up.
        super.onDestroy();
        instance = null;
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs a 50 ms polling loop during playback. scheduleUpdate posts a message only when none is
     * pending. handleMessage updates the progress bar, then either ends playback at the range end
     * or posts updateTask, which calls scheduleUpdate again.
     */
    public class PlaybackHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The flag is cleared first so the reposted runnable can schedule the next message.
            scheduled = false;
            playProgressBar.setSelectedMaxValue(videoView.getCurrentPosition());
            // The loop stops when the player is paused, or when the position has reached the range
            // end.
            if (!videoView.isPlaying()
                    || (videoView.getCurrentPosition() >= rangeSeekBar
                    .getSelectedMaxValue())) {
                // At the range end the video is paused and rewound to the range start, ready for
                // the next play.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setBackgroundResource(R.drawable.thumb_trim_play);
                    videoView.seekTo(rangeSeekBar.getSelectedMinValue());
                    playProgressBar.setSelectedMinValue(rangeSeekBar
                            .getSelectedMinValue());
                    startTimeText.setText(formatTime(rangeSeekBar
                            .getSelectedMinValue()));
                    playProgressBar.setVisibility(View.INVISIBLE);
                }
                // Runs after the pause above as well, and also when playback was stopped
                // elsewhere, so the icon and label always return to the stopped state.
                if (!(videoView.isPlaying())) {
                    playButton.setBackgroundResource(R.drawable.thumb_trim_play);
                    playProgressBar.setVisibility(View.INVISIBLE);
                    startTimeText.setText(formatTime(rangeSeekBar
                            .getSelectedMinValue()));
                }
            } else {
                playProgressBar.setVisibility(View.VISIBLE);
                startTimeText.setText(formatTime(videoView
                        .getCurrentPosition()));
                // A 50 ms delay gives about 20 progress updates per second.
                postDelayed(updateTask, 50);
            }
        }

        /**
         * Set while a message is pending, so a second togglePlayback can't start a second loop
         * alongside the first.
         */
        private boolean scheduled = false;
        private Runnable updateTask = new UpdateRunnable();

        class UpdateRunnable implements Runnable {
            @Override
            public void run() {
                scheduleUpdate();
            }
        }

        private void scheduleUpdate() {
            if (!scheduled) {
                scheduled = true;
                sendEmptyMessage(0);
            }
        }
    }

}
