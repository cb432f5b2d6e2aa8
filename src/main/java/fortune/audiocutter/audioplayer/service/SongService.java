/*
 * The class owns one shared MediaPlayer and keeps PlayerState in step with it. Screens drive
 * playback through the static handlers that onCreate installs, and every change of state ends in
 * refreshViews, which updates any open player screens and reposts the media notification. When a
 * track ends, position advances according to repeatMode. onDestroy undoes onCreate: it releases
 * the player, clears the handlers and static references, and marks playback as paused.
 */
package fortune.audiocutter.audioplayer.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.AudioplayerList;
import fortune.audiocutter.audioplayer.adapter.PlayerListAdapter;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.audioplayer.util2.SongInfo;

/**
 * Plays PlayerState's tracks. While shuffle is on (PlayerState.shuffleOn) position indexes songs,
 * otherwise playlist. serviceHandler takes "play"/"Pause"; an empty message on playSongHandler
 * plays the track at position. canPlay true means paused.
 */
public class SongService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * This field is static so that seekTo and other classes can reach the player; it is null once
     * the service is destroyed.
     */
    public static MediaPlayer mediaPlayer;
    public static SongService instance;
    private static final int NOTIFICATION_ID = 1111;
    private static final String CHANNEL_ID = "player";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        // The handler is built without a Looper, so it runs on the thread that calls onCreate. The
        // obj match is exact and case-sensitive. Any other obj leaves playback as it is and only
        // refreshes the views.
        PlayerState.serviceHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if ("play".equals(msg.obj)) {
                        mediaPlayer.start();
                        PlayerState.canPlay = false;
                    } else if ("Pause".equals(msg.obj)) {
                        mediaPlayer.pause();
                        PlayerState.canPlay = true;
                    }
                    refreshViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // The message content is ignored; any message restarts playback at PlayerState.position.
        PlayerState.playSongHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                playSong();
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replays the track at position from its beginning.
        playSong();
        return START_NOT_STICKY;
    }

    private static ArrayList<SongInfo> currentList() {
        return PlayerState.shuffleOn ? PlayerState.songs : PlayerState.playlist;
    }

    /** Plays the track at PlayerState.position now. */
    public void playSong() {
        try {
            // If position lies outside the list, get throws before reset, so whatever was playing
            // carries on; refreshViews still runs afterwards.
            SongInfo song = currentList().get(PlayerState.position);
            // reset returns the player to its idle state, which setDataSource requires whether the
            // player was playing, paused or finished.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(song.getPath());
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            PlayerState.canPlay = false;
            PlayerListAdapter.playingPath = song.getPath();
            if (AudioPlayerActivity.instance != null && AudioPlayerActivity.viewPager != null)
                AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position);
            if (AudioplayerList.adapter != null)
                AudioplayerList.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshViews();
    }

    /** percent of the track, 0 to 100, as the player screens' SeekBars give it. */
    public static void seekTo(int percent) {
        if (mediaPlayer != null)
            mediaPlayer.seekTo(mediaPlayer.getDuration() * percent / 100);
    }

    /** Repeat one plays the track again, repeat list wraps to the first; off stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The size is read from whichever list shuffleOn selects at the moment the track ends.
        int size = currentList().size();
        if (PlayerState.repeatMode == 1) {
            playSong();
        } else if (PlayerState.position < size - 1 || (PlayerState.repeatMode == 2 && size > 0)) {
            PlayerState.position = (PlayerState.position + 1) % size;
            playSong();
        } else {
            // At the end of the list with no repeat, the finished track is shown as paused and
            // position stays on it.
            PlayerState.canPlay = true;
            refreshViews();
        }
    }

    private void refreshViews() {
        if (AudioPlayerActivity.instance != null)
            AudioPlayerActivity.refreshPlayerState();
        if (AudioplayerList.instance != null)
            AudioplayerList.refreshState();
        // The notification is reposted on every refresh, even when no screen is open.
        showNotification();
    }

    private PendingIntent action(String name) {
        // setPackage limits the broadcast to this app. The request code derived from the name
        // gives each button its own PendingIntent.
        Intent intent = new Intent("fortune.audiocutter.audioeditor." + name).setPackage(getPackageName());
        return PendingIntent.getBroadcast(this, name.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    private void showNotification() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android O a notification needs a channel. Creating a channel that already
            // exists leaves it in place, so repeating this on every refresh is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // With an empty list or an out-of-range position this throws, and no notification is
            // posted.
            SongInfo song = currentList().get(PlayerState.position);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(MediaUtils.getCurrentArtwork(this, song.getAlbumId(), song.getPath()))
                    .setContentTitle(song.getTitle())
                    .setContentText(song.getArtist())
                    .setContentIntent(action("openapp"))
                    .setOngoing(!PlayerState.canPlay)
                    .addAction(android.R.drawable.ic_media_previous, "Previous", action("previous"));
            // The middle button toggles: when paused it offers Play, when playing it offers Pause.
            // setOngoing means the notification can be swiped away only while paused.
            if (PlayerState.canPlay)
                builder.addAction(android.R.drawable.ic_media_play, "Play", action("play"));
            else
                builder.addAction(android.R.drawable.ic_media_pause, "Pause", action("pause"));
            builder.addAction(android.R.drawable.ic_media_next, "Next", action("next"))
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", action("delete"));
            // Posting under the same id replaces the previous notification rather than adding
            // another.
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = null;
        instance = null;
        // Clearing the handlers lets callers see that no service is running to receive their
        // messages.
        PlayerState.serviceHandler = null;
        PlayerState.playSongHandler = null;
        PlayerState.canPlay = true;
    }
}
