/*
 * Lets the user pick a time range in each of two songs, play both together with separate volumes,
 * and hand the mix to a background service. onCreate wires the views, creates the second song's
 * player, builds one range bar per song and then calls updateProgress, which re-posts itself every
 * 300 ms through progressUpdater. The range bars and the duration dialog write the shared fields
 * start1, end1, start2, end2 and durationMode. The main seek bar's length is then derived from
 * those fields. The save dialog checks free storage and then starts the mixing service with the
 * chosen ranges, volumes and mode.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.rangeseekbar.RangeValues;
import fortune.audiocutter.rangeseekbar.WindowedSeekBar;
import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps both players, the song paths and the current instance in public static fields so other
 * classes can reach them. onDestroy releases the players and clears instance.
 */
public class MixActivity extends Activity {
    private String outputName;
    private ImageButton playPauseButton;
    private TextView startTimeText, endTimeText, song1NameText, song2NameText, song1VolumeText, song2VolumeText;
    private Button selectDurationButton, okButton, cancelButton;
    private Spinner typeSpinner;
    private EditText outputNameEdit;
    private SeekBar song1Seek, song2Seek, playerSeek;
    /**
     * Either player may be null, so calls on them are guarded by null checks. Their positions are
     * milliseconds from the start of the track.
     */
    public static MediaPlayer player1, player2;
    /**
     * Result of checkFreeSpace. The save handlers read it right after calling that method, so its
     * value before the first check carries no meaning.
     */
    private boolean hasFreeSpace;
    public static String firstSongPath, secondSongPath;
    /**
     * Serves both as the maximum of the two volume bars and as the base of the logarithm in the
     * volume curve, so the curve maps progress 0 to a gain of 0.
     */
    private int maxVolume = 100;
    /**
     * Chosen range of each song in milliseconds, as absolute track positions. onCreate sets them
     * to the whole track before the first updateProgress, and the range listeners replace them.
     * The differences end minus start are the selected lengths compared throughout.
     */
    private Double start1, end1, start2, end2;
    public static MixActivity instance = null;
    /**
     * Fades a tapped button from full to 80 percent opacity; shared by the save and cancel
     * buttons.
     */
    public AlphaAnimation clickAnimation = new AlphaAnimation(1F, 0.8F);
    /**
     * Tracks whether durationMode is "longest". Only the duration dialog reads it, to decide which
     * radio image starts out selected.
     */
    private boolean longestSelected = false;
    ImageView albumArt1;
    ImageView albumArt2;
    /**
     * Containers that receive the range bar views built in onCreate.
     */
    private LinearLayout rangeLayout1, rangeLayout2;
    /**
     * Screen width in pixels, read in onCreate before the range views are built, because their
     * width is derived from it.
     */
    private int screenWidth;
    private TextView leftTimeText1, rightTimeText1, leftTimeText2, rightTimeText2;
    /**
     * The offsets are added to every range position and are set to 0 in onCreate. The durations
     * are track lengths in milliseconds and fall back to 20000 when no player supplies one.
     */
    private double startOffset1, startOffset2, duration1, duration2;
    /**
     * Volume percentages are kept as strings because they are passed unchanged as service extras.
     * Both start at 50 to match the initial volume labels.
     */
    private String song1Volume = "50";
    private String song2Volume = "50";
    /**
     * Main-thread handler that runs the progress polling loop.
     */
    private Handler handler=new Handler();
    /**
     * Either "shortest" or "longest", compared ignoring case. It decides whether the main seek bar
     * spans the shorter or the longer selection, and it is also sent to the mixing service.
     */
    private String durationMode="shortest";
    private SeekBar.OnSeekBarChangeListener song1VolumeListener = new Song1VolumeListener();

    /**
     * Toggles each player on its own, so if only one was playing the two swap states rather than
     * both stopping. A selection shorter than 1000 ms in either song is refused with a centered
     * toast and nothing is toggled.
     */
    View.OnClickListener playPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (end1 - start1 < 1000 || end2 - start2 < 1000) {

                Toast toast = Toast.makeText(MixActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {


                if (player1 != null) {
                    if (player1.isPlaying()) {
                        player1.pause();
                    } else {
                        player1.start();
                    }
                }

                if (player2 != null) {
                    if (player2.isPlaying()) {
                        player2.pause();
                    } else {
                        player2.start();
                    }
                }
                // Refreshes the bar at once; updateProgress also posts itself again after 300 ms.
                updateProgress();
                // The icon follows whether any player is now playing: the play drawable while
                // playing and the pause drawable while stopped. It is left unchanged if either
                // player is missing.
                if (player1 != null && player2 != null) {
                    if (player1.isPlaying() || player2.isPlaying()) {
                        playPauseButton.setBackgroundResource(R.drawable.play);
                    } else {
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                }


            }
        }
    };


    /**
     * Listener objects are created once with the activity and attached to the bars in onCreate.
     */
    private SeekBar.OnSeekBarChangeListener playerSeekListener = new PlayerSeekListener();
    private SeekBar.OnSeekBarChangeListener song2VolumeListener = new Song2VolumeListener();

    /**
     * Maps a drag of the main bar onto both tracks by adding each song's range start to the bar
     * position. Programmatic progress changes, such as the ones updateProgress makes, fail the
     * fromUser test, so polling does not feed back into seeks.
     */
    class PlayerSeekListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // While at least one player is audible, a player that stopped at the end of its
                // shorter range is restarted when the user drags back inside that range.
                if (player1 != null && player2 != null) {
                    if (player1.isPlaying() || player2.isPlaying()) {
                        if (!player1.isPlaying()) {
                            if (playerSeek.getProgress() < (end1 - start1)) {
                                player1.start();
                            }
                        }
                        if (!player2.isPlaying()) {
                            if (playerSeek.getProgress() < (end2 - start2)) {
                                player2.start();
                            }
                        }
                    }
                }
                // Example: start1 = 5000 and progress 2000 seek player1 to 7000 ms, the same
                // relative spot as player2 at start2 + 2000.
                if (player1 != null) {
                    player1.seekTo((int) (progress + start1));
                }
                if (player2 != null) {
                    player2.seekTo((int) (progress + start2));
                }


            }

        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Maps percentage p to the gain 1 - ln(100 - p) / ln(100). p = 0 gives 0, p = 50 gives about
     * 0.15 and p = 90 gives 0.5, so the lower half of the bar stays quiet. song2Volume keeps the
     * raw percentage, not the gain. Exceptions are swallowed, so a failing call here never
     * propagates out of the listener.
     */
    class Song2VolumeListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                song2Volume = "" + progress;
                // logarithmic volume scale
                final float volume = (float) (1 - (Math.log(maxVolume - progress) / Math.log(maxVolume)));
                // The label shows the percentage, not the computed gain.
                song2VolumeText.setText(getString(R.string.volume_text) + " : " + progress + "%");
                if (player2 != null) {
                    player2.setVolume(volume, volume);
                }
            } catch (Exception e) {

            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Same curve and storage as Song2VolumeListener, applied to player1, song1Volume and the song
     * 1 label.
     */
    class Song1VolumeListener implements SeekBar.OnSeekBarChangeListener {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                song1Volume = "" + progress;
                final float volume = (float) (1 - (Math.log(maxVolume - progress) / Math.log(maxVolume)));
                song1VolumeText.setText(getString(R.string.volume_text) + " : " + progress + "%");
                if (player1 != null) {
                    player1.setVolume(volume, volume);
                }
            } catch (Exception e) {

            }
        }

        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Shows a two-option dialog. Each option writes durationMode and longestSelected, stops both
     * players, rewinds them to their range starts and resizes the main seek bar for the new mode
     * before dismissing.
     */
    class DurationDialogListener implements View.OnClickListener {
        public void onClick(View v) {
            // A new dialog is built on every tap, so its radio images always start from the
            // current mode.
            final Dialog dialog = new Dialog(MixActivity.this, R.style.CustomStyle);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.mix_set_audio_duration_dialog);
            LinearLayout longest = (LinearLayout) dialog.findViewById(R.id.mix_logest_layout);
            LinearLayout shortest = (LinearLayout) dialog.findViewById(R.id.mix_shortest_layout);
            final ImageView shortestSelected = (ImageView) dialog.findViewById(R.id.shortest_mix);
            final ImageView longestSelected = (ImageView) dialog.findViewById(R.id.logest_mix);
            // Only the radio image for the current mode is set on open; the other keeps whatever
            // the layout defines.
            if (MixActivity.this.longestSelected) {
                longestSelected.setBackgroundResource(R.drawable.select_redio);
            } else {
                shortestSelected.setBackgroundResource(R.drawable.select_redio);
            }
            longest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    durationMode="longest";
                    longestSelected.setBackgroundResource(R.drawable.select_redio);
                    shortestSelected.setBackgroundResource(R.drawable.unselect_redio);
                    MixActivity.this.longestSelected = true;if (player1 != null) {
                        if(player1.isPlaying()){
                            player1.pause();
                        }
                        // Rewinding to start1 rather than 0 keeps the player inside the chosen
                        // range, since bar position 0 maps to the range start.
                        player1.seekTo((int) (0 + start1));
                    }
                    if (player2 != null) {
                        if(player2.isPlaying()){
                            player2.pause();
                        }
                        player2.seekTo((int) (0 + start2));
                    }
                    // Both players are paused at this point, so the paused-state icon is shown.
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                    // Shortest mode sizes the bar to the smaller selection and longest mode to the
                    // larger. Example: selections of 30000 and 20000 ms give a maximum of 20000 in
                    // shortest mode and 30000 in longest mode.
                    if (durationMode.equalsIgnoreCase("shortest"))
                    {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        } else {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        }
                    } else {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        } else {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        }
                    }
                    dialog.dismiss();
                }
            });
            // Mirror of the longest option, with the mode, flag and radio images swapped.
            shortest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    durationMode="shortest";
                    shortestSelected.setBackgroundResource(R.drawable.select_redio);
                    longestSelected.setBackgroundResource(R.drawable.unselect_redio);
                    MixActivity.this.longestSelected = false;
                    if (player1 != null) {
                        if(player1.isPlaying()){
                            player1.pause();
                        }
                        player1.seekTo((int) (0 + start1));
                    }
                    if (player2 != null) {
                        if(player2.isPlaying()){
                            player2.pause();
                        }
                        player2.seekTo((int) (0 + start2));
                    }
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                    if (durationMode.equalsIgnoreCase("shortest"))
                    {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        } else {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        }
                    } else {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        } else {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    View.OnClickListener durationClickListener = new DurationDialogListener();
    /**
     * Holds the two intent paths in order, first song then second. It goes to the service as the
     * path list.
     */
    ArrayList<String> paths = new ArrayList<String>();
    /**
     * Set only when a ring actually paused a playing player, so an idle state after a call resumes
     * playback only if the call interrupted it.
     */
    private boolean resumeAfterCall = false;

    /**
     * Pauses on an incoming ring and resumes when the phone returns to idle. Other states only
     * reach the superclass call.
     */
    class CallStateListener extends PhoneStateListener {
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // Either player may be missing, so each is checked before it is paused.
                    if (player1 != null || player2 != null) {
                        try {
                            if (player1 != null && player1.isPlaying()) {
                                resumeAfterCall = true;
                                player1.pause();
                            }
                            if (player2 != null && player2.isPlaying()) {
                                resumeAfterCall = true;
                                player2.pause();
                            }
                        } catch (Exception e) {
                            // A failure while pausing closes the screen instead of leaving
                            // playback running during the call.
                            MixActivity.this.finish();
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    try {
                        // The flag is cleared first, so a later idle state without a new ring does
                        // nothing. Each player that exists is started even if only one was
                        // playing before the call.
                        if (state == TelephonyManager.CALL_STATE_IDLE && resumeAfterCall) {
                            // Cleared before restarting, so a repeated idle event does not restart
                            // playback again.
                            resumeAfterCall = false;
                            if (player1 != null)
                                player1.start();
                            if (player2 != null)
                                player2.start();
                        }
                    } catch (Exception e) {
                    }
                    break;
            }

            // Passes every state on to the base listener after handling it.
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /**
     * Posted by updateProgress to call itself again, which forms the polling loop. Removing it
     * from handler stops the loop until updateProgress is called again.
     */
    Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    // Syncs the player seek bar with playback and schedules the next update.
    public void updateProgress() {
        // In shortest mode, once the bar is within 500 ms of its maximum, any playing player
        // pauses and rewinds to its range start, and then the bar follows player1. Example: with
        // max 20000, progress 19600 is at or past 19500, so playback stops and the icon switches.
        try{
            if (durationMode.equalsIgnoreCase("shortest") ){
                if ((playerSeek.getProgress()) >=(playerSeek.getMax()-500)) {
                    if (player1 != null) {
                        if(player1.isPlaying()) {
                            player1.pause();
                            player1.seekTo((int) (0 + start1));
                        }
                    }
                    if (player2 != null) {
                        if(player2.isPlaying()) {
                            player2.pause();
                            player2.seekTo((int) (0 + start2));
                        }
                    }
                    playPauseButton.setBackgroundResource(R.drawable.pause);
                }
                if (player1 != null) {
                    playerSeek.setProgress((int) (player1.getCurrentPosition() - start1));
                    startTimeText.setText(MediaUtils.formatTime((long) (player1.getCurrentPosition() - start1)));
                }
            }else {
                // In longest mode the bar follows the song with the longer selection. The shorter
                // song is paused once the bar passes its own length, and both rewind near the end.
                if ((end1-start1)>=(end2-start2)) {
                    if(player2!=null){
                        if(player2.isPlaying()) {
                            // Example: with selections of 30000 and 20000 ms, player2 pauses at
                            // bar position 20000 while player1 plays on until 29500.
                            if((playerSeek.getProgress()) >=(end2-start2)) {
                                player2.pause();
                            }
                        }
                    }
                    // Both players are rewound whichever one is playing, so the next start begins
                    // both selections together.
                    if ((playerSeek.getProgress()) >=(playerSeek.getMax()-500)) {
                        if (player1 != null) {
                            if(player1.isPlaying()){
                                player1.pause();
                                player1.seekTo((int) (0 + start1));
                                player2.seekTo((int) (0 + start2));
                            }
                        }
                        if(player2!=null){
                            if(player2.isPlaying()) {
                                player2.pause();
                                player2.seekTo((int) (0 + start2));
                                player1.seekTo((int) (0 + start1));
                            }
                        }
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                    if (player1 != null) {
                        // Bar position is the player's track position minus its range start, so it
                        // counts from 0 at the selection start. Example: position 27000 with
                        // start1 = 5000 shows 22000.
                        playerSeek.setProgress((int) (player1.getCurrentPosition() - start1));
                        startTimeText.setText(MediaUtils.formatTime((long) (player1.getCurrentPosition() - start1)));
                    }
                }else {
                    // Same steps with the roles swapped: player1 pauses after its shorter
                    // selection, and player2 drives the bar and the start label.
                    if (player1 != null) {
                        if(player1.isPlaying()){
                            if((playerSeek.getProgress()) >=(end1-start1)) {
                                player1.pause();
                            }
                        }
                    }
                    if ((playerSeek.getProgress()) >=(playerSeek.getMax()-500)) {
                        if (player1 != null) {
                            if(player1.isPlaying()){
                                player1.pause();
                                player1.seekTo((int) (0 + start1));
                                player2.seekTo((int) (0 + start2));
                            }
                        }
                        if(player2!=null){
                            if(player2.isPlaying()) {
                                player2.pause();
                                player2.seekTo((int) (0 + start2));
                            }
                        }
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                    if (player2 != null) {
                        playerSeek.setProgress((int) (player2.getCurrentPosition() - start2));
                        startTimeText.setText(MediaUtils.formatTime((long) (player2.getCurrentPosition() - start2)));
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Posted after the try block, so the loop continues even when a step throws.
        handler.postDelayed(progressUpdater,300);
    }

    /**
     * Builds the range bar for song 1, sized to the screen width less 20 dp. Its thumbs take
     * percentages of duration1, so a range from 0 to duration1 places them at 0 and 100. It also
     * assigns leftTimeText1 and rightTimeText1, which onCreate fills right after adding the view.
     */
    public View createSong1RangeView(Context context, double particularRangeStart, double particularRangeEnd, int viewTag) {

        View view = LayoutInflater.from(context).inflate(R.layout.videorange_seekbar_view, null);
        WindowedSeekBar rangeSeekBar = (WindowedSeekBar) view.findViewById(R.id.windowedseekbar);
        // Example: a 1080 px screen at 480 dpi gives 1080 - 60 = 1020 px.
        rangeSeekBar.setViewWidth(screenWidth - (int) dpToPx(MixActivity.instance, 20));
        rangeSeekBar.getLayoutParams().width = rangeSeekBar.getViewWidth();
        rangeSeekBar.invalidate();
        rangeSeekBar.initialize();
        // Example: a start of 50000 ms on a 200000 ms track gives a left thumb at 25.
        rangeSeekBar.setLeftThumb(particularRangeStart * 100 / duration1);
        rangeSeekBar.setRightThumb(particularRangeEnd * 100 / duration1);
        leftTimeText1 = (TextView) view.findViewById(R.id.videorage_leftthumb_time);
        rightTimeText1 = (TextView) view.findViewById(R.id.videorage_rightthumb_time);
        // The tag lets a handler tell the bars apart; here both songs pass 0.
        final Button btnDelete = (Button) view.findViewById(R.id.btnDeleteView);
        // viewTag is only set as the tag of the delete button and the bar.
        btnDelete.setTag(viewTag);

        rangeSeekBar.setTag(viewTag);
        rangeSeekBar.setSeekBarChangeListener(new WindowedSeekBar.SeekBarChangeListener() {
            double rangeStart, rangeEnd, rangeSize;

            // Converts thumb percentages back to milliseconds: with duration1 = 200000 and offset
            // 0, leftVal 10 and rightVal 60 give start1 = 20000 and end1 = 120000. Every change
            // pauses both players. Only requestedFromId 2 goes on to resize the main bar, rewind
            // and restart playback; any other id stops after the pause.
            @Override
            public void onRangeChanged(int leftVal, int leftPos, int rightVal, int rightPos, int width, int requestedFromId) {
                rangeSize = duration1 - startOffset1;
                // thumb values are percentages of the selectable length
                rangeStart = startOffset1 + ((rangeSize / 100) * leftVal);
                rangeEnd = startOffset1 + ((rangeSize / 100) * rightVal);
                start1 = rangeStart;
                end1=rangeEnd;
                leftTimeText1.setText(MediaUtils.formatTime((int) rangeStart));
                rightTimeText1.setText(MediaUtils.formatTime((int) rangeEnd));
                if (player1 != null) {
                    if (player1.isPlaying()) {
                        player1.pause();
                    }
                }
                if (player2 != null) {
                    if (player2.isPlaying()) {
                        player2.pause();
                    }
                }
                if (requestedFromId == 1) {

                } else if (requestedFromId == 2) {
                    // Same sizing as the duration dialog, using the new selection lengths.
                    if (durationMode.equalsIgnoreCase("shortest"))  {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        } else {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        }
                    } else {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        } else {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        }
                    }
                    // Cancels the pending poll before rewinding so it cannot act on the old
                    // positions; updateProgress below schedules a new one.
                    handler.removeCallbacks(progressUpdater);
                    if (player1 != null) {
                        player1.seekTo((int) (0 + start1));
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                    if (player2 != null) {
                        player2.seekTo((int) (0 + start2));
                    }
                    // Both players were just paused, so the toggles below start them, and playback
                    // resumes from the new range starts.
                    if (end1 - start1 < 1000 || end2 - start2 < 1000) {

                        Toast toast = Toast.makeText(MixActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        if (player1 != null) {
                            if (player1.isPlaying()) {
                                player1.pause();
                            } else {
                                player1.start();
                            }
                        }

                        if (player2 != null) {
                            if (player2.isPlaying()) {
                                player2.pause();
                            } else {
                                player2.start();
                            }
                        }
                        updateProgress();
                        if (player1 != null && player2 != null) {
                            if (player1.isPlaying() || player2.isPlaying()) {
                                playPauseButton.setBackgroundResource(R.drawable.play);
                            } else {
                                playPauseButton.setBackgroundResource(R.drawable.pause);
                            }
                        }


                    }

                }
            }

            @Override
            public void onThumbMoved(int i) {
            }
        });
        return view;
    }

    /**
     * Scales by densityDpi / 160, the baseline density. For example, 20 dp at 480 dpi gives 60 px.
     */
    public float dpToPx(Context context, int valueInDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return valueInDp * (displayMetrics.densityDpi / 160f);
    }

    /**
     * For request code 33 with RESULT_OK, stores the returned URI in RingdroidEditActivity's
     * static ringtoneUri. Other results are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {

            if (resultCode == RESULT_OK) {
                RingdroidEditActivity.ringtoneUri = data.getData();
            }
        }
    }

    protected void onStart() {
        super.onStart();
    }

    /**
     * The steps run in order: views and listeners, then titles and art, then the player, durations
     * and main bar. The range views come last because they read duration1 and duration2 and assign
     * the time labels used right after. The final updateProgress call starts the polling loop.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mix);
        song1Seek = (SeekBar) findViewById(R.id.mix_seekbar_song1);
        song2Seek = (SeekBar) findViewById(R.id.mix_seekbar_song2);
        playerSeek = (SeekBar) findViewById(R.id.mix_player_seekbar);
        // Volume bars run from 0 to maxVolume, which the gain curve assumes.
        song1Seek.setMax(maxVolume);
        song2Seek.setMax(maxVolume);
        playerSeek.setOnSeekBarChangeListener(playerSeekListener);
        song1Seek.setOnSeekBarChangeListener(song1VolumeListener);
        song2Seek.setOnSeekBarChangeListener(song2VolumeListener);
        albumArt1 = (ImageView) findViewById(R.id.albume_art1);
        albumArt2 = (ImageView) findViewById(R.id.albume_art2);
        song1VolumeText = (TextView) findViewById(R.id.mix_song1_volume);
        song2VolumeText = (TextView) findViewById(R.id.mix_song2_volume);
        // Labels start at 50% to match song1Volume and song2Volume.
        song1VolumeText.setText(getString(R.string.volume_text) + " : 50%");
        song2VolumeText.setText(getString(R.string.volume_text) + " : 50%");
        song1NameText = (TextView) findViewById(R.id.mix_textView1);
        song2NameText = (TextView) findViewById(R.id.mix_textView2);
        startTimeText = (TextView) findViewById(R.id.mix_player_seek_start_txt);
        endTimeText = (TextView) findViewById(R.id.mix_player_seek_end_txt);
        playPauseButton = (ImageButton) findViewById(R.id.mix_play_pause);
        playPauseButton.setOnClickListener(playPauseListener);
        selectDurationButton = (Button) findViewById(R.id.mix_select_time_duration_button);
        selectDurationButton.setOnClickListener(durationClickListener);
        // Published before the range views are built, because their width calculation passes
        // instance to dpToPx.
        instance = MixActivity.this;
        okButton = (Button) findViewById(R.id.mix_ok);
        cancelButton = (Button) findViewById(R.id.mix_cancel);
        // The same two extras fill both the ordered path list and the static path fields.
        paths.add(getIntent().getStringExtra("s1"));
        paths.add(getIntent().getStringExtra("s2"));
        firstSongPath = getIntent().getStringExtra("s1");
        secondSongPath = getIntent().getStringExtra("s2");
        // Shown when neither song object is present.
        String title = "Unknow";
        // Makes the second song the current one; the save dialog builds its default file name from
        // currentSong's title.
        ListActivity.currentSong = ListActivity.secondSong;
        // Spinner entries in fixed order. A chosen position is stored in ListActivity.selectedType
        // and used as an index into AudioUtils.categoryNames.
        spinnerItems.add(getString(R.string.music_text));
        spinnerItems.add(getString(R.string.defoult_ringtone_text));
        spinnerItems.add(getString(R.string.defoult_alarm_text));
        spinnerItems.add(getString(R.string.defoult_notifcation_text));
        // The type index resets to 0, the first spinner entry.
        ListActivity.selectedType = 0;
        if (ListActivity.firstSong != null) {
            title = ListActivity.firstSong.getTitle().trim();
        }
        // Song 1 titles are cut to 15 characters; a 17-character title shows its first 15.
        if (title.length() < 15) {
            song1NameText.setText(title);
        } else {
            song1NameText.setText(title.substring(0, 15));
        }
        // If secondSong is null, title still holds the first title, and that title is shown for
        // song 2.
        if (ListActivity.secondSong != null) {
            // If secondSong is present, its title replaces the first one.
            title = ListActivity.secondSong.getTitle().trim();
        }
        // Song 2 titles are cut to 10 characters.
        if (title.length() < 10) {
            song2NameText.setText(title);
        } else {
            song2NameText.setText(title.substring(0, 10));
        }
        try {
            // Art is scaled to 200 by 200 px, but a label of R, A or N replaces it with the
            // ringtone, alarm or notification icon. Any failure, including a missing song object,
            // is only logged.
            if (AudioFile.loadAlbumArt(ListActivity.firstSong.getAlbumId()) != null) {
                albumArt1.setImageResource(0);
                Bitmap bitmap = AudioFile.loadAlbumArt(ListActivity.firstSong.getAlbumId());
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        200, 200, false);
                albumArt1.setImageBitmap(bitmap);
                String label = ListActivity.firstSong.getLabel();
                if ("R".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_ringtone);
                } else if ("A".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_alarm);
                } else if ("N".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_notification);
                }
                albumArt1.setScaleType(ScaleType.FIT_XY);
            } else {
                String label = ListActivity.firstSong.getLabel();
                if ("R".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_ringtone);
                } else if ("A".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_alarm);
                } else if ("N".equals(label)) {
                    albumArt1.setImageResource(R.drawable.list_notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Same handling for song 2.
            if (AudioFile.loadAlbumArt(ListActivity.secondSong.getAlbumId()) != null) {
                albumArt2.setImageResource(0);
                Bitmap bitmap = AudioFile.loadAlbumArt(ListActivity.secondSong.getAlbumId());
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        200, 200, false);
                albumArt2.setImageBitmap(bitmap);
                String label = ListActivity.secondSong.getLabel();
                if ("R".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_ringtone);
                } else if ("A".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_alarm);
                } else if ("N".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_notification);
                }
                albumArt2.setScaleType(ScaleType.FIT_XY);
            } else {
                String label = ListActivity.secondSong.getLabel();
                if ("R".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_ringtone);
                } else if ("A".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_alarm);
                } else if ("N".equals(label)) {
                    albumArt2.setImageResource(R.drawable.list_notification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pauses the shared song service so it does not play over the mix. When the main screen
        // exists, its controls switch to the paused look.
        if (SongService.mediaPlayer != null && SongService.mediaPlayer.isPlaying()) {
            PlaybackControl.pause(MixActivity.this);
            if (MainActivity.instance != null) {
                if (SongService.mediaPlayer != null) {
                    MainActivity.playButton.setVisibility(View.GONE);
                    MainActivity.playAnimation.stop();
                    MainActivity.pauseButton.setVisibility(View.VISIBLE);
                }
            }
        }
        // Saving and cancelling are wired before the player is created, so they work even if
        // player creation fails.
        okButton.setOnClickListener(new SaveClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
        try {
            // The second song's player starts right away at the gain for 50%, about 0.15.
            // MediaPlayer.create returns null on failure; setVolume then throws and the exception
            // is only logged.
            player2 = MediaPlayer.create(MixActivity.this, Uri.parse(getIntent().getStringExtra("s2")));
            final float volume = (float) (1 - (Math.log(maxVolume - 50) / Math.log(maxVolume)));
            player2.setVolume(volume, volume);
            player2.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Call-state events go to CallStateListener. The telephony service may be absent, which is
        // why the result is checked for null.
        CallStateListener phoneStateListener = new CallStateListener();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        startOffset1 = 0;
        startOffset2 = 0;
        // Fallback length of 20000 ms when a player is missing or getDuration throws.
        duration1 = 20 * 1000;
        duration2 = 20 * 1000;
        if (player1 != null) {
            try {
                duration1 = player1.getDuration();
            } catch (Exception e) {
            }
        }
        if (player2 != null) {
            try {
                duration2 = player2.getDuration();
            } catch (Exception e) {
            }
        }
        // The initial bar length uses whole tracks. For example, tracks of 180000 and 240000 ms
        // give 180000 in shortest mode and 240000 in longest mode.
        if (durationMode.equalsIgnoreCase("shortest"))
        {
            if (duration1 >= duration2) {
                playerSeek.setMax((int) (duration2));
                startTimeText.setText(MediaUtils.formatTime((long) 0));
                endTimeText.setText(MediaUtils.formatTime((int) (duration2)));
            } else {
                playerSeek.setMax((int) (duration1));
                startTimeText.setText(MediaUtils.formatTime((long) 0));
                endTimeText.setText(MediaUtils.formatTime((int) (duration1)));
            }
        } else {
            if (duration1 >= duration2) {
                playerSeek.setMax((int) (duration1));
                startTimeText.setText(MediaUtils.formatTime((long) 0));
                endTimeText.setText(MediaUtils.formatTime((int) (duration1)));
            } else {
                playerSeek.setMax((int) (duration2));
                startTimeText.setText(MediaUtils.formatTime((long) 0));
                endTimeText.setText(MediaUtils.formatTime((int) (duration2)));
            }
        }
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width in pixels feeds both range bars.
        screenWidth = dm.widthPixels;
        rangeLayout1 = (LinearLayout) findViewById(R.id.videorange_linerlayout1);
        rangeLayout2 = (LinearLayout) findViewById(R.id.videorange_linerlayout2);
        // The range views receive getRangeStart and getRangeEnd of these values as their initial
        // thumb positions.
        RangeValues rangeValue1 = new RangeValues("name-", 0, 100, 0, duration1);
        RangeValues rangeValue2 = new RangeValues("name-", 0, 100, 0, duration2);
        // Selections start as the whole tracks, so the 1000 ms length checks pass for any track of
        // at least that length.
        start1 = 0.0;
        end1 = duration1;
        start2 = 0.0;
        end2 = duration2;
        rangeLayout1.addView(createSong1RangeView(MixActivity.this, rangeValue1.getRangeStart(), rangeValue1.getRangeEnd(), 0));
        // These labels exist only once the range view has been created, so they are filled in
        // afterwards.
        leftTimeText1.setText(MediaUtils.formatTime((long) 0));
        rightTimeText1.setText(MediaUtils.formatTime((int) duration1));
        rangeLayout2.addView(createSong2RangeView(MixActivity.this, rangeValue2.getRangeStart(), rangeValue2.getRangeEnd(), 0));
        leftTimeText2.setText(MediaUtils.formatTime((long) 0));
        rightTimeText2.setText(MediaUtils.formatTime((int) duration2));
        // Starts the polling loop, which runs until onDestroy removes the callback.
        updateProgress();
    }

    /**
     * Counterpart of createSong1RangeView for song 2: it uses duration2 and startOffset2, writes
     * start2 and end2, and assigns leftTimeText2 and rightTimeText2.
     */
    public View createSong2RangeView(Context context, double particularRangeStart, double particularRangeEnd, int viewTag) {

        View view = LayoutInflater.from(context).inflate(R.layout.videorange_seekbar_view, null);
        WindowedSeekBar rangeSeekBar = (WindowedSeekBar) view.findViewById(R.id.windowedseekbar);
        rangeSeekBar.setViewWidth(screenWidth - (int) dpToPx(MixActivity.instance, 20));
        rangeSeekBar.getLayoutParams().width = rangeSeekBar.getViewWidth();
        rangeSeekBar.invalidate();
        rangeSeekBar.initialize();
        // Thumb percentages here are relative to duration2, so both bars show their own track's
        // full length as 0 to 100.
        rangeSeekBar.setLeftThumb(particularRangeStart * 100 / duration2);
        rangeSeekBar.setRightThumb(particularRangeEnd * 100 / duration2);
        leftTimeText2 = (TextView) view.findViewById(R.id.videorage_leftthumb_time);
        rightTimeText2 = (TextView) view.findViewById(R.id.videorage_rightthumb_time);
        final Button btnDelete = (Button) view.findViewById(R.id.btnDeleteView);
        btnDelete.setTag(viewTag);

        rangeSeekBar.setTag(viewTag);
        rangeSeekBar.setSeekBarChangeListener(new WindowedSeekBar.SeekBarChangeListener() {
            double rangeStart, rangeEnd, rangeSize;

            // On requestedFromId 2 this runs the same resize, rewind and restart steps as for song
            // 1. The length check compares both selections, so a short range in either song blocks
            // the restart.
            @Override
            public void onRangeChanged(int leftVal, int leftPos, int rightVal, int rightPos, int width, int requestedFromId) {
                rangeSize = duration2 - startOffset2;
                rangeStart = startOffset2 + ((rangeSize / 100) * leftVal);
                rangeEnd = startOffset2 + ((rangeSize / 100) * rightVal);
                start2 = rangeStart;
                end2=rangeEnd;
                leftTimeText2.setText(MediaUtils.formatTime((int) rangeStart));
                rightTimeText2.setText(MediaUtils.formatTime((int) rangeEnd));
                if (player1 != null) {
                    if (player1.isPlaying()) {
                        player1.pause();
                    }
                }
                if (player2 != null) {
                    if (player2.isPlaying()) {
                        player2.pause();
                    }
                }
                if (requestedFromId == 1) {
                } else if (requestedFromId == 2) {
                    if (durationMode.equalsIgnoreCase("shortest"))  {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        } else {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        }
                    } else {
                        if ((end1 - start1) >= (end2 - start2)) {
                            playerSeek.setMax((int) (end1 - start1));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end1 - start1)));
                        } else {
                            playerSeek.setMax((int) (end2 - start2));
                            playerSeek.setProgress(0);
                            startTimeText.setText("00:00");
                            endTimeText.setText(MediaUtils.formatTime((int) (end2 - start2)));
                        }
                    }
                    // The pending poll is cancelled here too, before both players are rewound to
                    // their new starts.
                    handler.removeCallbacks(progressUpdater);
                    if (player2 != null) {
                        player2.seekTo((int) (0 + start2));
                        playPauseButton.setBackgroundResource(R.drawable.pause);
                    }
                    if (player1 != null) {
                        player1.seekTo((int) (0 + start1));
                    }
                    if (end1 - start1 < 1000 || end2 - start2 < 1000) {

                        Toast toast = Toast.makeText(MixActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        if (player1 != null) {
                            if (player1.isPlaying()) {
                                player1.pause();
                            } else {
                                player1.start();
                            }
                        }

                        if (player2 != null) {
                            if (player2.isPlaying()) {
                                player2.pause();
                            } else {
                                player2.start();
                            }
                        }
                            updateProgress();
                        if (player1 != null && player2 != null) {
                            if (player1.isPlaying() || player2.isPlaying()) {
                                playPauseButton.setBackgroundResource(R.drawable.play);
                            } else {
                                playPauseButton.setBackgroundResource(R.drawable.pause);
                            }
                        }


                    }

                }
            }

            @Override
            public void onThumbMoved(int i) {
            }
        });
        return view;
    }

    /**
     * Modal dialog that back and outside touches cannot dismiss. The confirm option opens the
     * system internal storage settings with request code 5, which onActivityResult does not
     * handle.
     */
    public void showLowMemoryDialog() {
        final Dialog dialog = new Dialog(MixActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.memory_alert_dialog);
        LinearLayout cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_memory_aleart);
        LinearLayout okButton = (LinearLayout) dialog.findViewById(R.id.create_space);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent inStorageIntent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                MixActivity.this.startActivityForResult(inStorageIntent, 5);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Requires more than 30 MB free; otherwise offers the storage settings.
    private void checkFreeSpace() {
        // Reset first, so every early return leaves the result false unless a check passed.
        hasFreeSpace = false;
        // Below API 19 the card named by SECONDARY_STORAGE is tried first. If that variable is
        // unset, only the primary storage is checked, as from API 19.
        if (Build.VERSION.SDK_INT < 19 && System.getenv("SECONDARY_STORAGE") != null) {
                // Card free space is read in bytes and must exceed 30000000; otherwise the primary
                // storage is tried.
                File extSdcard = new File(System.getenv("SECONDARY_STORAGE"));
                long sdcardFreeSpace = extSdcard.getFreeSpace();
                if (sdcardFreeSpace > 30000000) {
                    hasFreeSpace = true;
                    return;
                } else {
                    try {
                        final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
                        // Available blocks times block size gives the free bytes, and dividing by
                        // 1048576 gives whole mebibytes, so 10000 blocks of 4096 bytes give 39 and
                        // pass. The casts to long keep the product from overflowing int.
                        final long megsAvailable = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize() / 1048576;
                        if (megsAvailable > 30) {
                            hasFreeSpace = true;
                        } else {
                            hasFreeSpace = false;
                            try {
                                // The dialog is shown but the result stays false, so the calling
                                // save handler starts nothing.
                                showLowMemoryDialog();
                            } catch (Exception e) {
                                hasFreeSpace = false;
                            }
                            return;
                        }
                    } catch (Exception e) {
                        hasFreeSpace = false;
                        return;
                    }
                }
        } else {
            try {
                // Same mebibyte calculation against the primary external storage path.
                final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
                final long megsAvailable = (long) stats.getAvailableBlocks() * (long) stats.getBlockSize() / 1048576;
                if (megsAvailable > 30) {
                    hasFreeSpace = true;
                } else {
                    hasFreeSpace = false;
                    try {
                        showLowMemoryDialog();
                    } catch (Exception e) {
                        hasFreeSpace = false;
                    }
                    return;
                }
            } catch (Exception e) {
                hasFreeSpace = false;
                return;
            }
        }
    }

    /**
     * Refuses to save when either selection is under 1000 ms. Otherwise it opens a save-as dialog
     * with a default name and a type spinner; its OK button validates the name, asks before
     * overwriting, checks storage and starts the mixing service.
     */
    class SaveClickListener implements View.OnClickListener {

        public void onClick(View v) {
            if (end1 - start1 < 1000 || end2 - start2 < 1000) {

                Toast toast = Toast.makeText(MixActivity.this, R.string.selected_duration_very_less, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                v.startAnimation(clickAnimation);
                final Dialog dialog = new Dialog(MixActivity.this, R.style.CustomStyle);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.trim_saveas_dialog);
                Button okBtn = (Button) dialog.findViewById(R.id.merge_ok);
                Button cancelBtn = (Button) dialog.findViewById(R.id.merge_cancel);
                outputNameEdit = (EditText) dialog.findViewById(R.id.merge_filename);
                if (ListActivity.currentSong != null) {
                    // The default name is the current song's title plus " AEMix" and the current
                    // time in milliseconds, so repeated saves get different names.
                    outputNameEdit.setText(ListActivity.currentSong.getTitle() + " AEMix" + System.currentTimeMillis());
                }
                typeSpinner = (Spinner) dialog.findViewById(R.id.select_type);
                // The spinner lists spinnerItems, filled in onCreate.
                typeSpinner.setAdapter(new UseAsSpinnerAdapter(MixActivity.this, R.layout.spinner_rows, spinnerItems));
                typeSpinner.setOnItemSelectedListener(new SpinnerSelectListener());
                MergeActivity.buttonEffect(okBtn);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The type chosen in the spinner picks the category name stored for the
                        // editor. It is set before the name checks, so it changes even when saving
                        // is refused.
                        RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
                        outputName = outputNameEdit.getText().toString().trim();
                        // Empty names are refused, and so are names whose first character is a
                        // dot.
                        if (outputName.length() <= 0) {
                            Toast.makeText(MixActivity.this, R.string.filename_input_alert, Toast.LENGTH_SHORT).show();
                        } else if (outputName.charAt(0) != '.') {
                            // An existing file of this name in the Mixed category needs
                            // confirmation first. Both branches then send the same extras.
                            if (MainActivity.audioFileExists("Mixed", outputName)) {
                                final Dialog overwriteDialog = new Dialog(MixActivity.this, R.style.CustomStyle);
                                overwriteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                overwriteDialog.setContentView(R.layout.alert);
                                Button cancel = (Button) overwriteDialog.findViewById(R.id.cf_cancel);
                                Button ok = (Button) overwriteDialog.findViewById(R.id.cf_ok);
                                ok.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        checkFreeSpace();
                                        if (hasFreeSpace) {
                                            // Times go as strings of the Doubles, such as
                                            // "20000.0", the volumes as raw percentages and the
                                            // mode as "shortest" or "longest".
                                            Intent intent = new Intent(MixActivity.this, servicestart.class);
                                            intent.putExtra("firstsongvolume", song1Volume);
                                            intent.putExtra("secondsongvolume", song2Volume);
                                            intent.putStringArrayListExtra("path", paths);
                                            intent.putExtra("outputpath", "" + outputNameEdit.getText());
                                            intent.putExtra("flag", "mixing");
                                            intent.putExtra("mix_according_duration", durationMode);
                                            intent.putExtra("start_time1", String.valueOf(start1));
                                            intent.putExtra("start_time2", String.valueOf(start2));
                                            intent.putExtra("end_time1", String.valueOf(end1));
                                            intent.putExtra("end_time2", String.valueOf(end2));
                                            startService(intent);
                                            overwriteDialog.dismiss();
                                            dialog.dismiss();
                                            // After the service starts, both this screen and the
                                            // list screen close.
                                            ListActivity.instance.finish();
                                            MixActivity.this.finish();
                                        }
                                    }
                                });
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        overwriteDialog.dismiss();
                                    }
                                });
                                overwriteDialog.show();
                            } else {
                                checkFreeSpace();
                                if (hasFreeSpace) {
                                    // Same service request as the overwrite branch, sent without
                                    // asking.
                                    Intent i = new Intent(MixActivity.this, servicestart.class);
                                    i.putExtra("firstsongvolume", song1Volume);
                                    i.putExtra("secondsongvolume", song2Volume);
                                    i.putStringArrayListExtra("path", paths);
                                    i.putExtra("outputpath", "" + outputNameEdit.getText());
                                    i.putExtra("flag", "mixing");
                                    i.putExtra("mix_according_duration", durationMode);
                                    i.putExtra("start_time1", String.valueOf(start1));
                                    i.putExtra("start_time2", String.valueOf(start2));
                                    i.putExtra("end_time1", String.valueOf(end1));
                                    i.putExtra("end_time2", String.valueOf(end2));
                                    startService(i);
                                    dialog.dismiss();
                                    // Unlike the overwrite branch, this one checks that the list
                                    // screen still exists before finishing it.
                                    if (ListActivity.instance != null) {
                                        ListActivity.instance.finish();
                                    }
                                    MixActivity.this.finish();
                                }
                            }
                        } else {
                            Toast.makeText(MixActivity.this, R.string.filename_special_char_alert, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }

        /**
         * Stores the chosen position as the selected type, narrowed to short, and hides both icons
         * in the selected row's view.
         */
        class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {

                ListActivity.selectedType = (short) pos;
                v.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
                v.findViewById(R.id.icon).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        }
    }

    /**
     * Initialised at construction like every field, so the list exists before onCreate fills it.
     */
    private List<String> spinnerItems = new ArrayList<String>();

    /**
     * Leaves without saving; onDestroy then stops the polling and releases the players.
     */
    class CancelClickListener implements View.OnClickListener {
        public void onClick(View v) {
            v.setAnimation(clickAnimation);
            finish();
        }
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Clears the shared instance before the default back handling finishes the screen.
     */
    public void onBackPressed() {
        MixActivity.instance = null;
        super.onBackPressed();
    }

    /**
     * Stops the polling loop before releasing the players, so no queued update runs against
     * released players. Each step catches its own errors so super.onDestroy still runs, and
     * instance is cleared only when both releases succeed.
     */
    protected void onDestroy() {
        try{
            handler.removeCallbacks(progressUpdater);
        }catch (Exception e){
        }
        try {
            if (player1 != null) {
                player1.release();
            }
            if (player2 != null) {
                player2.release();
            }
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
