/*
 * Shows the playlist held in PlayerState as a searchable list, with play, pause, next, previous,
 * repeat, shuffle and a seek bar for the song playing in SongService. onCreate publishes the
 * static instance and builds the views, copying PlayerState.playlist into allSongs and
 * displayedSongs. Typing in the search field starts a SearchTask that filters allSongs by prefix
 * and pushes the result into the adapter. Static methods read PlayerState and repaint the static
 * title and buttons, so other components can refresh this screen while it exists. Row taps,
 * shuffle and repeat write back to PlayerState and to the AudioPlayerActivity pager, and a
 * ProgressUpdater repaints the time and seek bar each second between onResume and onPause.
 */
package fortune.audiocutter.audioplayer;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.adapter.PlayerListAdapter;
import fortune.audiocutter.audioplayer.adapter.PlayerPagerAdapter;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.audioplayer.util2.SongInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class AudioplayerList extends Activity {

    String tag = "MainActivity";

    Handler handler;
    /**
     * Set in onCreate and cleared in onDestroy; the static update methods check it before touching
     * the repeat and shuffle buttons, so a null value means this screen is not alive.
     */
    public static AudioplayerList instance;
    private Button backButton;
    private Button searchButton;
    private EditText searchEdit;

    /**
     * Static so that SearchTask and ItemClickListener can reach the list adapter; it is nulled in
     * onDestroy together with instance.
     */
    public static PlayerListAdapter adapter;

    LinearLayout listLayout;
    int startPosition;
    public ListView listView;
    SeekBar seekBar;

    TextView durationText;
    TextView elapsedText;
    int progressValue;

    /**
     * The buttons and title below are static so that updateSongInfo and updatePlayPauseButton,
     * which are static, can repaint them without a reference to the activity.
     */
    static Button playButton;
    static Button pauseButton;

    static Button nextButton;
    static Button previousButton;

    public static Button repeatButton;
    public static Button shuffleButton;

    /**
     * Row index within the list as currently filtered, not an index into PlayerState.playlist.
     */
    public int selectedPosition = 0;
    /**
     * allSongs is this screen's own copy of the playlist and the source every search filters;
     * displayedSongs holds what the last search produced.
     */
    public ArrayList<SongInfo> allSongs = new ArrayList<SongInfo>();
    private ArrayList<SongInfo> searchResults = new ArrayList<SongInfo>();
    public ArrayList<SongInfo> displayedSongs = new ArrayList<SongInfo>();

    static SongInfo currentSong;
    static TextView nowPlayingTitle;

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // The latest text is always stored, but a new search is posted only while no other
            // search is in flight, so at most one SearchTask runs at a time.
            AudioplayerList.this.searchText = s.toString();
            Log.e("searching", "=" + searchText);

            if (searchEnabled)
                searchHandler.post(new SearchRunnable());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        class SearchRunnable implements Runnable {
            @Override
            public void run() {
                // Closing the gate here, before the task starts, keeps further keystrokes from
                // posting more tasks; showResults opens it again once the adapter has been
                // refilled.
                searchEnabled = false;
                Log.e("searching", "=" + searchText);

                // The SearchTask constructor executes itself, so creating it is enough to start
                // the background filtering.
                new SearchTask(searchText);
            }

        }
    };

    private boolean searchEnabled = true;

    private String searchText = "";

    private Handler searchHandler = new Handler();

    /**
     * Picks the current song from PlayerState.songs when shuffle is on and from
     * PlayerState.playlist otherwise, because PlayerState.position indexes whichever of the two is
     * active. Any exception, such as a position outside the list, is swallowed and leaves the
     * title unchanged.
     */
    public static void updateSongInfo() {
        try {
            if (PlayerState.shuffleOn) {
                currentSong = PlayerState.songs.get(PlayerState.position);
            } else {
                currentSong = PlayerState.playlist.get(PlayerState.position);
            }
            // repeat mode: 1 = repeat one, 2 = repeat list, otherwise off
            if (PlayerState.repeatMode == 1) {
                if (instance != null)
                    repeatButton.setBackgroundResource(R.drawable.repeat_one);
            } else if (PlayerState.repeatMode == 2) {
                if (instance != null)
                    repeatButton.setBackgroundResource(R.drawable.reapeat_list);
            } else {
                if (instance != null)
                    repeatButton.setBackgroundResource(R.drawable.repeat_off);
            }
            if (PlayerState.shuffleOn) {
                if (instance != null)
                    shuffleButton.setBackgroundResource(R.drawable.player_shuffle_on);
            } else {
                if (instance != null)
                    shuffleButton.setBackgroundResource(R.drawable.player_shuffle_off);
            }

            nowPlayingTitle.setText(currentSong.getTitle());
        } catch (Exception e) {
        }
    }

    /**
     * PlayerState.canPlay true means playback can be started, so the play button is shown and
     * pause hidden; false shows pause instead.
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

    /**
     * Calls both repaint methods together so that outside callers need only one entry point.
     */
    public static void refreshState() {
        updateSongInfo();
        updatePlayPauseButton();
    }

    /**
     * bindViews must come first, because setClickListeners and setupAdapter use the view
     * references it fills in.
     */
    private void initViews() {
        bindViews();
        setClickListeners();
        // Selecting the title view is what lets a TextView set up for marquee keep scrolling a
        // long title.
        nowPlayingTitle.setSelected(true);
        setupAdapter();
    }

    /**
     * The lists are copied from PlayerState.playlist, so later filtering changes only this
     * screen's lists and never the shared playlist. The adapter is built with instance, so
     * onCreate has to assign instance before initViews runs.
     */
    private void setupAdapter() {
        try {
            allSongs.addAll(PlayerState.playlist);
            displayedSongs.addAll(PlayerState.playlist);

            adapter = new PlayerListAdapter(instance, R.layout.player_list_adapter_view, displayedSongs);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        nowPlayingTitle = (TextView) findViewById(R.id.textNowPlaying);
        listView = (ListView) findViewById(R.id.listViewMusic);
        listLayout = (LinearLayout) findViewById(R.id.linearLayoutMusicList);
        pauseButton = (Button) findViewById(R.id.btnPause);
        playButton = (Button) findViewById(R.id.btnPlay);
        seekBar = (SeekBar) findViewById(R.id.progressBar);
        elapsedText = (TextView) findViewById(R.id.textBufferDuration);
        durationText = (TextView) findViewById(R.id.textDuration);
        nextButton = (Button) findViewById(R.id.btnNext);
        previousButton = (Button) findViewById(R.id.btnPrevious);
        repeatButton = (Button) findViewById(R.id.repeatBtn);
        shuffleButton = (Button) findViewById(R.id.shuffleBtn);
        searchEdit = (EditText) findViewById(R.id.player_list_edittext);
        backButton = (Button) findViewById(R.id.back_from_playerlist);
        searchButton = (Button) findViewById(R.id.player_searching_button);
        handler = new Handler();

        seekBar.setOnSeekBarChangeListener(new SeekBarListener());
        searchButton.setOnClickListener(new SearchClickListener());
        backButton.setOnClickListener(new BackClickListener());
        searchEdit.addTextChangedListener(searchWatcher);
    }

    /**
     * Swaps the back button for the search field; the field already has searchWatcher attached, so
     * typing starts filtering at once.
     */
    class SearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            backButton.setVisibility(View.GONE);
            searchEdit.setVisibility(View.VISIBLE);
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Filters on a background thread and updates the adapter on the UI thread in onPostExecute.
     * The query is captured when the task is created, so later edits to searchText do not affect a
     * task already running.
     */
    private class SearchTask extends AsyncTask<String, String, String> {

        private String query = "";

        public SearchTask(String query) {
            this.query = query;
            this.execute();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // An empty query skips filtering and restores the full list.
                if (query.length() > 0) {

                    searchResults.clear();

                    // keep songs whose title, album or artist starts with the query
                    SongInfo song;
                    for (int i = 0; i < allSongs.size(); i++) {
                        song = allSongs.get(i);
                        if (!song.isEnabled()) {
                            try {
                                if (song.getTitle().regionMatches(true, 0, query, 0, query.length()) ||
                                        song.getAlbum().regionMatches(true, 0, query, 0, query.length()) ||
                                        song.getArtist().regionMatches(true, 0, query, 0, query.length())) {
                                    searchResults.add(song);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // After this assignment displayedSongs and searchResults are the same list
                    // object, so a later empty query clears and refills that same list.
                    displayedSongs = searchResults;
                } else {
                    try {
                        displayedSongs.clear();
                        displayedSongs.addAll(allSongs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                System.gc();
            } catch (Exception e) {
            }

            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        private void showResults(String results) {
            try {
                // The adapter's tracks list is refilled in place and notifyDataSetChanged redraws
                // the rows; searchEnabled is set back to true only after this succeeds.
                adapter.tracks.clear();
                adapter.tracks.addAll(displayedSongs);
                adapter.notifyDataSetChanged();
                searchEnabled = true;
            } catch (Exception e) {

            }
        }
    }

    private void setClickListeners() {
        listView.setOnItemClickListener(new ItemClickListener());
        playButton.setOnClickListener(new PlayClickListener());
        pauseButton.setOnClickListener(new PauseClickListener());
        nextButton.setOnClickListener(new NextClickListener());
        previousButton.setOnClickListener(new PreviousClickListener());
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cycles repeat mode: off -> one -> list -> off
                PlayerState.repeatMode++;

                if (PlayerState.repeatMode == 1) {
                    // With no player yet, this returns before the icon changes, although
                    // repeatMode has already become 1.
                    if (SongService.mediaPlayer == null)
                        return;
                    // Repeat-one relies on MediaPlayer looping the current track; list mode
                    // switches looping off again so that playback can move on to the next song.
                    SongService.mediaPlayer.setLooping(true);
                    repeatButton.setBackgroundResource(R.drawable.repeat_one);

                } else if (PlayerState.repeatMode == 2) {
                    repeatButton.setBackgroundResource(R.drawable.reapeat_list);
                    if (SongService.mediaPlayer != null && SongService.mediaPlayer.isLooping())
                        SongService.mediaPlayer.setLooping(false);
                } else {
                    PlayerState.repeatMode = 0;
                    repeatButton.setBackgroundResource(R.drawable.repeat_off);
                }
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning shuffle on shuffles PlayerState.songs and rebuilds the pager over it;
                // turning it off rebuilds the pager over PlayerState.playlist. In both cases the
                // current song is located by its path in the newly active list so
                // PlayerState.position keeps pointing at it. For example, if the song at playlist
                // index 3 lands at index 8 after shuffling, position becomes 8.
                PlayerState.playing = false;

                if (PlayerState.shuffleOn) {
                    PlayerState.shuffleOn = false;
                    // The pager adapter is replaced before setCurrentItem so that the mapped
                    // position refers to the list the pager now shows.
                    AudioPlayerActivity.pagerAdapter = new PlayerPagerAdapter(AudioPlayerActivity.instance, PlayerState.playlist);
                    AudioPlayerActivity.viewPager.setAdapter(AudioPlayerActivity.pagerAdapter);
                    shuffleButton.setBackgroundResource(R.drawable.player_shuffle_off);
                    try {
                        String searchPath = PlayerState.songs.get(PlayerState.position).getPath();
                        for (int i = 0; i < PlayerState.playlist.size(); i++) {
                            String path = PlayerState.playlist.get(i).getPath();
                            if (searchPath.equals(path)) {
                                PlayerState.position = i;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position);

                } else {
                    PlayerState.shuffleOn = true;

                    // Only PlayerState.songs is reordered; PlayerState.playlist keeps its original
                    // order, which is what allows the path lookup back when shuffle is turned off.
                    Collections.shuffle(PlayerState.songs);
                    shuffleButton.setBackgroundResource(R.drawable.player_shuffle_on);
                    AudioPlayerActivity.pagerAdapter = new PlayerPagerAdapter(AudioPlayerActivity.instance, PlayerState.songs);
                    AudioPlayerActivity.viewPager.setAdapter(AudioPlayerActivity.pagerAdapter);
                    try {
                        String searchPath = PlayerState.playlist.get(PlayerState.position).getPath();
                        for (int i = 0; i < PlayerState.songs.size(); i++) {
                            String path = PlayerState.songs.get(i).getPath();
                            if (searchPath.equals(path)) {
                                PlayerState.position = i;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position);
            }
        });
    }

    class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PlaybackControl.next(getApplicationContext());

                // The toast is shown after PlaybackControl.next has already been called, whenever
                // the playlist has one song or none.
                if (PlayerState.playlist.size() <= 1) {
                    Toast.makeText(AudioplayerList.this, R.string.one_song_in_list, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class PreviousClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PlaybackControl.previous(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PlaybackControl.play(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                PlaybackControl.pause(getApplicationContext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The first run goes through runOnUiThread; after that, ProgressUpdater reposts itself on
     * handler, whose callbacks onPause removes, so the updates stop while the screen is paused and
     * restart in onResume.
     */
    public void updateProgress() {
        this.runOnUiThread(new ProgressUpdater());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records PlayerState.position as it stood when the list was opened.
        startPosition = PlayerState.position;
        setContentView(R.layout.activity_song_list);

        instance = this;
        try {
            Random random = new Random();
            int randomNumber = random.nextInt(2);
        } catch (Exception e) {

        }

        initViews();
    }

    @Override
    protected void onDestroy() {

        adapter = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The song info is refreshed only while SongService runs, but the play/pause buttons
            // and the progress loop are started in every case.
            if (MediaUtils.isServiceRunning(SongService.class.getName(), getApplicationContext())) {
                updateSongInfo();
            }
            updatePlayPauseButton();
            updateProgress();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (SongService.mediaPlayer != null) {
                try {
                    // Progress is a whole percentage: 45,000 ms played of 180,000 ms gives
                    // 4,500,000 / 180,000 = 25. A duration of 0 throws ArithmeticException, which
                    // skips the text and bar updates for that tick.
                    progressValue = SongService.mediaPlayer.getCurrentPosition() * 100 / SongService.mediaPlayer.getDuration();

                    elapsedText.setText(MediaUtils.formatTime(SongService.mediaPlayer.getCurrentPosition()));
                    durationText.setText(MediaUtils.formatTime(SongService.mediaPlayer.getDuration()));
                    seekBar.setProgress(progressValue);
                } catch (Exception ex) {
                }
            }
            // The repost happens even when there is no player, so the loop keeps polling until
            // onPause removes it.
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Clicked positions index adapter.tracks, which may be filtered, so the tapped song is found
     * in PlayerState.playlist by its path. For example, if a search shows two rows and the second
     * row's path sits at playlist index 7, PlayerState.position becomes 7. Shuffle is switched off
     * first, and the pager is rebuilt over the playlist, because that index refers to the
     * unshuffled list.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (PlayerState.shuffleOn) {
                PlayerState.shuffleOn = false;

                AudioPlayerActivity.pagerAdapter = new PlayerPagerAdapter(AudioPlayerActivity.instance, PlayerState.playlist);
                AudioPlayerActivity.viewPager.setAdapter(AudioPlayerActivity.pagerAdapter);

                try {
                    if (!adapter.tracks.get(position).isEnabled()) {
                        String searchPath = adapter.tracks.get(position).getPath();
                        for (int i = 0; i < PlayerState.playlist.size(); i++) {
                            String path = PlayerState.playlist.get(i).getPath();
                            if (searchPath.equals(path)) {
                                PlayerState.position = i;
                                // playingPath is static on PlayerListAdapter, so the adapter can
                                // tell which row is the song now selected for playing.
                                PlayerListAdapter.playingPath = searchPath;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } else {
                try {
                    if (!adapter.tracks.get(position).isEnabled()) {
                        String searchPath = adapter.tracks.get(position).getPath();
                        for (int i = 0; i < PlayerState.playlist.size(); i++) {
                            String path = PlayerState.playlist.get(i).getPath();

                            if (searchPath.equals(path)) {
                                PlayerListAdapter.playingPath = searchPath;
                                PlayerState.position = i;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            selectedPosition = position;
            // canPlay is set false before the play message is sent, so updatePlayPauseButton
            // afterwards shows the pause button for the song being started.
            PlayerState.canPlay = false;

            try {
                if (AudioPlayerActivity.viewPager != null && AudioPlayerActivity.instance != null) {
                    AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position);
                }

                // Playback itself is started by whoever owns playSongHandler; an empty message is
                // the signal to play the song at PlayerState.position.
                if (PlayerState.playSongHandler != null)
                    PlayerState.playSongHandler.sendMessage(PlayerState.playSongHandler.obtainMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            updatePlayPauseButton();
        }
    }

    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the final position is sent when the drag ends. It is the seek bar's progress
            // value, which ProgressUpdater fills as a percentage of the song's duration.
            SongService.seekTo(seekBar.getProgress());
        }
    }
}
