/*
 * Runs the full-screen audio player, which reads and changes the shared PlayerState: two song
 * lists, a position into one of them, a shuffle flag and a repeat mode. Buttons hand playback to
 * PlaybackControl and SongService, while a view pager shows cards from whichever list is active.
 * The static views and static refresh methods let code outside the screen update it through
 * refreshPlayerState. onCreate binds views before attaching listeners and loads the lists before
 * building the adapter. onResume starts a once-a-second progress poll that onPause removes.
 */
package fortune.audiocutter.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.adapter.PlayerPagerAdapter;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.audioplayer.util2.SongInfo;

import java.io.File;
import java.util.Collections;
import java.util.Random;

public class AudioPlayerActivity extends Activity {
    /**
     * Replaced with a new adapter each time shuffle is toggled.
     */
    public static PlayerPagerAdapter pagerAdapter;
    static Button pauseButton;
    static Button playButton;
    /**
     * onCreate, onResume, onPause and onBackPressed set this true, and only onDestroy sets it
     * false, so it reads true while an instance exists.
     */
    public static boolean isActive;
    /**
     * Set in onCreate and cleared in onDestroy; ShuffleClickListener uses it as the adapter's
     * context.
     */
    public static AudioPlayerActivity instance;
    public static EnchantedViewPager viewPager;
    static TextView nowPlayingText;
    public static Button btnRepeat;
    public static Button btnShuffle;
    static TextView titleText;
    Handler progressHandler;
    /**
     * Playback position as a percentage from 0 to 100, fed to the seek bar.
     */
    int progress;
    SeekBar progressBar;
    private Button backButton;
    private Button btnPrevious;
    private Button nextButton;
    private Button btnPlaylist;
    private Button btnShareMusic;
    private TextView elapsedText;
    private TextView durationText;

    /**
     * The static views are null until an instance has run bindViews; the exceptions that causes
     * are caught inside each helper.
     */
    public static void refreshPlayerState() {
        updateSongInfo();
        updatePlayPauseButton();
    }

    /**
     * When canPlay is true the play button shows and pause hides, otherwise the reverse.
     */
    public static void updatePlayPauseButton() {
        try {
            if (PlayerState.canPlay) {
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    static
    void updateSongInfo() {
        try {
            // while shuffle is on the shuffled list is the one being played
            String title = (PlayerState.shuffleOn ? PlayerState.songs.get(PlayerState.position) : PlayerState.playlist.get(PlayerState.position)).getTitle();
            // The same title fills both text views.
            titleText.setText(title);
            nowPlayingText.setText(title);
            // repeatMode: 1 is repeat one, 2 is repeat list, anything else
            // is off. This matches the cycle in RepeatClickListener.
            if (PlayerState.repeatMode == 1) {
                btnRepeat.setBackgroundResource(R.drawable.repeat_one);
            } else if (PlayerState.repeatMode == 2) {
                btnRepeat.setBackgroundResource(R.drawable.reapeat_list);
            } else {
                btnRepeat.setBackgroundResource(R.drawable.repeat_off);
            }
            if (PlayerState.shuffleOn) {
                btnShuffle.setBackgroundResource(R.drawable.player_shuffle_on);
            } else {
                btnShuffle.setBackgroundResource(R.drawable.player_shuffle_off);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reloads and reshuffles songs when it is empty or its length differs from playlist. For
     * example, a 10-song playlist with an empty songs list triggers a reload. A position beyond
     * playlist is then reset, so with 3 songs a position of 5 becomes 0. Any exception, such as
     * from a null list, is swallowed.
     */
    private void loadPlaylist() {
        try {
            if (PlayerState.songs.size() <= 0 || PlayerState.songs.size() != PlayerState.playlist.size()) {
                PlayerState.songs = MediaUtils.loadSongs(getApplicationContext());
                Collections.shuffle(PlayerState.songs);
            }


            if (PlayerState.playlist.size() <= PlayerState.position) {
                PlayerState.position = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs bindViews to have run first, because every button here would otherwise be null.
     */
    private void setClickListeners() {
        btnShareMusic.setOnClickListener(new ShareClickListener());
        btnPrevious.setOnClickListener(new PreviousClickListener());
        pauseButton.setOnClickListener(new PauseClickListener());
        playButton.setOnClickListener(new PlayClickListener());
        btnRepeat.setOnClickListener(new RepeatClickListener());
        btnShuffle.setOnClickListener(new ShuffleClickListener());
        nextButton.setOnClickListener(new NextClickListener());
        backButton.setOnClickListener(new BackClickListener());
        btnPlaylist.setOnClickListener(new PlaylistClickListener());
    }


    private void bindViews() {
        btnPrevious = (Button) findViewById(R.id.btnPrevious);
        pauseButton = (Button) findViewById(R.id.btnPause);
        nextButton = (Button) findViewById(R.id.btnNext);
        playButton = (Button) findViewById(R.id.btnPlay);
        btnRepeat = (Button) findViewById(R.id.repeatBtn);
        btnShuffle = (Button) findViewById(R.id.shuffleBtn);
        backButton = (Button) findViewById(R.id.Back);
        btnPlaylist = (Button) findViewById(R.id.listbtn);
        titleText = (TextView) findViewById(R.id.textNowPlaying);
        nowPlayingText = (TextView) findViewById(R.id.nowPlaying);
        progressBar = (SeekBar) findViewById(R.id.progressBar);
        elapsedText = (TextView) findViewById(R.id.textBufferDuration);
        durationText = (TextView) findViewById(R.id.textDuration);
        btnShareMusic = (Button) findViewById(R.id.share_player);
        progressHandler = new Handler();
        // Dragging does nothing; on release the bar's value, which startProgressUpdates sets as a
        // percentage, goes to SongService.seekTo.
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    SongService.seekTo(seekBar.getProgress());
                } catch (Exception unused) {
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio_player);
        instance = this;
        bindViews();
        setClickListeners();
        loadPlaylist();
        isActive = true;
        // The pager uses the same list that updateSongInfo and ShareClickListener read, so
        // position points at the same song in all three.
        viewPager = (EnchantedViewPager) findViewById(R.id.homepage_card_view_pager);
        if (PlayerState.shuffleOn) {
            pagerAdapter = new PlayerPagerAdapter(this, PlayerState.songs);
        } else {
            pagerAdapter = new PlayerPagerAdapter(this, PlayerState.playlist);
        }
        viewPager.setAdapter(pagerAdapter);
        // The pager only jumps to position when a player exists; otherwise it stays on the first
        // card.
        if (SongService.mediaPlayer != null) {
            viewPager.setCurrentItem(PlayerState.position);
        }
        try {
            if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode >= 10 && new Random().nextInt(2) != 0) {
            }
        } catch (Exception unused) {
        }
    }


    /**
     * From Android N a content Uri is built through the FileProvider registered as packageName +
     * ".provider"; earlier versions get a plain file Uri. A NullPointerException returns null, and
     * any other exception reaches the caller.
     */
    public Uri getShareUri(String packageName, File file) {
        Uri uri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, packageName + ".provider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            return uri;
        } catch (NullPointerException unused) {
            return uri;
        }
    }

    /**
     * The runnable reposts itself every second. Each call, one per onResume, starts a chain that
     * onPause removes.
     */
    public void startProgressUpdates() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SongService.mediaPlayer != null) {
                    try {
                        // Example: at 30000 ms of a 120000 ms track this gives 25. A zero duration
                        // throws ArithmeticException, which is caught, so nothing on screen
                        // changes that tick.
                        progress = (SongService.mediaPlayer.getCurrentPosition() * 100) / SongService.mediaPlayer.getDuration();
                        elapsedText.setText(MediaUtils.formatTime(SongService.mediaPlayer.getCurrentPosition()));
                        durationText.setText(MediaUtils.formatTime(SongService.mediaPlayer.getDuration()));
                        progressBar.setProgress(progress);
                    } catch (Exception e) {
                    }
                }
                try {
                    // The runnable reposts itself even when there is no player or an update
                    // failed, so polling continues until onPause clears the handler.
                    progressHandler.postDelayed(this, 1000L);
                } catch (Exception unused) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        isActive = true;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
        isActive = false;
    }

    @Override
    protected void onPause() {
        isActive = true;
        // Clears every pending post, so the progress loop stops while the screen is hidden and
        // onResume can start a single new chain.
        progressHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Song info is refreshed only while SongService is running, but the play and pause buttons
        // are updated either way.
        if (MediaUtils.isServiceRunning(SongService.class.getName(), getApplicationContext())) {
            updateSongInfo();
        }
        updatePlayPauseButton();
        startProgressUpdates();
        // Selection is what lets a marquee-ellipsized TextView scroll its text.
        titleText.setSelected(true);
        isActive = true;
    }

    class PlaylistClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            AudioPlayerActivity.this.startActivity(new Intent(AudioPlayerActivity.this, AudioplayerList.class));
        }
    }

    class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            finish();
        }
    }

    class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                PlaybackControl.next(getApplicationContext());
                // The one-song toast checks playlist even while shuffle is on.
                if (PlayerState.playlist.size() <= 1) {
                    Toast.makeText(AudioPlayerActivity.this, R.string.one_song_in_list, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ShuffleClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int i = 0;
            // Playback is marked as not playing before either branch runs.
            PlayerState.playing = false;
            // Shuffle is on here: this branch turns it off and moves the pager to
            // playlist.
            if (PlayerState.shuffleOn) {
                PlayerState.shuffleOn = false;
                btnShuffle.setBackgroundResource(R.drawable.player_shuffle_off);
                pagerAdapter = new PlayerPagerAdapter(instance, PlayerState.playlist);
                viewPager.setAdapter(pagerAdapter);
                try {
                    // Maps the current song into the other list by path. For example, if
                    // songs[position] is at playlist index 4, position becomes 4. With no match,
                    // position keeps its old value.
                    String currentPath = PlayerState.songs.get(PlayerState.position).getPath();
                    while (i < PlayerState.playlist.size()) {
                        if (currentPath.equals(PlayerState.playlist.get(i).getPath())) {
                            PlayerState.position = i;
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PlayerState.shuffleOn = true;
                // Each time shuffle is turned on, songs gets a new random order, and the current
                // song is then looked up in that order.
                Collections.shuffle(PlayerState.songs);
                btnShuffle.setBackgroundResource(R.drawable.player_shuffle_on);
                pagerAdapter = new PlayerPagerAdapter(instance, PlayerState.songs);
                viewPager.setAdapter(pagerAdapter);
                try {
                    String currentPath = PlayerState.playlist.get(PlayerState.position).getPath();
                    while (i < PlayerState.songs.size()) {
                        if (currentPath.equals(PlayerState.songs.get(i).getPath())) {
                            PlayerState.position = i;
                            break;
                        }
                        i++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Moves the pager to the mapped position in the newly set adapter.
            viewPager.setCurrentItem(PlayerState.position);
        }
    }

    class RepeatClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Cycles 0 → 1 → 2 → 0. From 2 the increment gives 3, which falls to the last branch
            // and resets to 0. Repeat-one relies on MediaPlayer looping, and repeat-list clears
            // looping.
            PlayerState.repeatMode++;
            if (PlayerState.repeatMode == 1) {
                // With no player the method returns after the increment. repeatMode stays 1 with
                // the old icon, and the next tap moves to 2.
                if (SongService.mediaPlayer == null) {
                    return;
                }
                SongService.mediaPlayer.setLooping(true);
                btnRepeat.setBackgroundResource(R.drawable.repeat_one);
            } else if (PlayerState.repeatMode == 2) {
                if (SongService.mediaPlayer != null) {
                    if (SongService.mediaPlayer.isLooping()) {
                        SongService.mediaPlayer.setLooping(false);
                    }
                }
                btnRepeat.setBackgroundResource(R.drawable.reapeat_list);
            } else {
                PlayerState.repeatMode = 0;
                btnRepeat.setBackgroundResource(R.drawable.repeat_off);
            }
        }
    }

    class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                PlaybackControl.play(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                PlaybackControl.pause(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class PreviousClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                PlaybackControl.previous(getApplicationContext());
                if (PlayerState.playlist.size() <= 1) {
                    Toast.makeText(AudioPlayerActivity.this, R.string.one_song_in_list, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                // Picks the current song from the active list, just as updateSongInfo does, so the
                // shared file matches the shown title.
                SongInfo songInfo = PlayerState.shuffleOn ? PlayerState.songs.get(PlayerState.position) : PlayerState.playlist.get(PlayerState.position);
                String path = songInfo.getPath();
                File file = new File(path);
                // Failures such as a missing path or a file outside the provider's roots are
                // swallowed, so the tap then does nothing.
                Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("audio/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, getShareUri(getPackageName(), file));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_to_text)));
            } catch (Exception unused) {
            }
        }
    }
}
