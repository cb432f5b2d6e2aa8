/*
 * Tests the background song service and supplies static helpers that the other player tests reuse.
 * startPlaylist writes three tones, loads them as the playlist, resets the static PlayerState
 * fields and starts the service. playing, track and source turn paths into data-source strings
 * that can be compared. idle moves the paused main looper forward. The tests cover the first
 * playback and its notification, pause and resume, wrap-around, completion under each repeat mode,
 * the notification's buttons, and destroy. All the state involved is static, so setUp rebuilds it
 * and tearDown clears it.
 */
package fortune.audiocutter.audioplayer.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.SplashActivity;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongServiceTest {
    private Application app;

    /** Three tones of 1, 2 and 3 s in the Trimmed folder, loaded as the playlist; the service plays position. */
    public static void startPlaylist(Application app, int position) {
        TestMedia.install();
        // The three tones go in AudioEditorCutter/Trimmed. Tone i lasts i + 1 seconds, so t0 is 1
        // s, t1 is 2 s and t2 is 3 s, registered as songN, albumN and artistN.
        File dir = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/Trimmed");
        for (int i = 0; i < 3; i++) {
            TestMedia.register(TestMedia.tone(new File(dir, "t" + i + ".wav"), i + 1), "song" + i, "album" + i, "artist" + i);
        }
        // The playlist is read back from the media store, so the tests always pick entries by
        // playlist index, never by file name.
        PlayerState.playlist = MediaUtils.loadSongs(app);
        // The shuffled list starts empty, shuffle off and repeat mode 0, so no test inherits an
        // earlier test's settings.
        PlayerState.songs = new ArrayList<>();
        PlayerState.position = position;
        PlayerState.shuffleOn = false;
        PlayerState.repeatMode = 0;
        // the device lists the service as running while it runs
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SongService.class);
        // The single-entry list replaces whatever services an earlier test reported as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        // startCommand is called with flags 0 and start id 1. The service is expected to begin
        // playing PlayerState.position.
        Robolectric.buildService(SongService.class).create().startCommand(0, 1);
    }

    public static String playing() {
        // The shadow records the data source last set on the media player, and its string form is
        // what gets compared.
        return shadowOf(SongService.mediaPlayer).getDataSource().toString();
    }

    public static String track(int i) {
        return source(PlayerState.playlist.get(i).getPath());
    }

    public static String source(String path) {
        // Builds the same DataSource form the shadow stores, so a path can be compared with
        // playing() as a string.
        return DataSource.toDataSource(path).toString();
    }

    public static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that falls due; with
        // 0 it runs only what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        startPlaylist(app, 1);
    }

    @After
    public void tearDown() {
        // The null check covers the destroy test, which has already destroyed the service and
        // cleared instance. MainActivity.instance is cleared because one test builds that
        // activity.
        if (SongService.instance != null) SongService.instance.onDestroy();
        MainActivity.instance = null;
    }

    @Test
    public void startPlaysTrackAtPositionWithNotification() {
        assertTrue(SongService.mediaPlayer.isPlaying());
        assertEquals(track(1), playing());
        // canPlay is false while a track plays and becomes true once playback pauses or stops.
        assertFalse(PlayerState.canPlay);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(PlayerState.playlist.get(1).getTitle(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, n.actions.length);
    }

    @Test
    public void pauseThenResume() {
        PlaybackControl.pause(app);
        idle(0);
        assertFalse(SongService.mediaPlayer.isPlaying());
        assertTrue(PlayerState.canPlay);
        PlaybackControl.play(app);
        idle(0);
        assertTrue(SongService.mediaPlayer.isPlaying());
        assertFalse(PlayerState.canPlay);
    }

    @Test
    public void previousWrapsToLastOfPlaylistAndNextWrapsToFirst() {
        // Previous from index 0 must wrap to the last index, 2, and Next from 2 must wrap back to
        // 0.
        PlayerState.position = 0;
        PlaybackControl.previous(app);
        idle(0);
        assertEquals(2, PlayerState.position);
        assertEquals(track(2), playing());
        PlaybackControl.next(app);
        idle(0);
        assertEquals(0, PlayerState.position);
        assertEquals(track(0), playing());
    }

    @Test
    public void completionRepeatsOneOrWrapsListOrStopsAtEnd() {
        PlayerState.repeatMode = 1;
        // Moving the clock 100 ms past the track's length lets playback finish. Mode 1 must then
        // replay the same track at position 1.
        idle(SongService.mediaPlayer.getDuration() + 100);
        assertEquals(1, PlayerState.position);
        assertTrue(SongService.mediaPlayer.isPlaying());

        PlayerState.repeatMode = 2;
        PlayerState.position = 2;
        // playSong is called directly to restart from the new position. Track 2 is the 3 s tone,
        // so the idle below runs 3100 ms and mode 2 wraps to index 0.
        SongService.instance.playSong();
        idle(SongService.mediaPlayer.getDuration() + 100);
        assertEquals(0, PlayerState.position);
        assertEquals(track(0), playing());

        PlayerState.repeatMode = 0;
        PlayerState.position = 2;
        // Mode 0 on the last track must stop there: position stays 2, the player is no longer
        // playing and canPlay turns true.
        SongService.instance.playSong();
        idle(SongService.mediaPlayer.getDuration() + 100);
        assertEquals(2, PlayerState.position);
        assertFalse(SongService.mediaPlayer.isPlaying());
        assertTrue(PlayerState.canPlay);
    }

    @Test
    public void notificationButtonsDriveTheService() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).create(); // registers NotificationBroadcast
        // setup() on MainActivity creates the static play and pause buttons that the asserts below
        // read.
        Robolectric.buildActivity(MainActivity.class).setup();
        press("Pause");
        assertFalse(SongService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, MainActivity.playButton.getVisibility()); // the animated "playing" button
        assertEquals(View.VISIBLE, MainActivity.pauseButton.getVisibility());
        press("Play");
        assertTrue(SongService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, MainActivity.playButton.getVisibility());
        assertEquals(View.GONE, MainActivity.pauseButton.getVisibility());
        // Starting from track 1, Next must play track 2 and Previous must bring back track 1.
        press("Next");
        assertEquals(track(2), playing());
        press("Previous");
        assertEquals(track(1), playing());

        // Tapping the notification's body must open the player screen.
        notification().contentIntent.send();
        idle(0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());

        press("Close");
        assertEquals(SongService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Close must stop the service and reset the position to 0.
        assertEquals(0, PlayerState.position);
    }

    @Test
    public void destroyReleasesPlayerAndClearsStatics() {
        SongService.instance.onDestroy();
        assertNull(SongService.mediaPlayer);
        assertNull(SongService.instance);
        assertNull(PlayerState.serviceHandler);
        // After destroy no notification may remain posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    private void press(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            // Action titles are CharSequences, so contentEquals compares them with the String. The
            // first match is sent and the looper run, and if no action matches, the test fails.
            if (title.contentEquals(action.title)) {
                action.actionIntent.send();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no " + title + " button");
    }
}
