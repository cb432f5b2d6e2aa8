/*
 * Runs the player screen under Robolectric against a live song service that was started on track 1
 * of a three-tone playlist. The tests check that the screen's buttons and seek bar change both the
 * shared static player state and the service's media player. setUp starts the service before it
 * builds the activity, so the screen is created while a track is already playing. tearDown
 * destroys the service so its static fields do not carry into the next test. Work posted to the
 * main looper is run with idle(0) before any assert that depends on it.
 */
package fortune.audiocutter.audioplayer;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.service.SongServiceTest;
import fortune.audiocutter.audioplayer.util2.PlayerState;

import static fortune.audiocutter.audioplayer.service.SongServiceTest.idle;
import static fortune.audiocutter.audioplayer.service.SongServiceTest.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {
    private AudioPlayerActivity activity;

    @Before
    public void setUp() {
        SongServiceTest.startPlaylist(RuntimeEnvironment.getApplication(), 1);
        // setup() takes the activity through create, start and resume, so the views below are laid
        // out and wired before any click.
        activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // onDestroy is called on the static instance directly, not through a service controller,
        // and that is what releases the player between tests.
        SongService.instance.onDestroy();
    }

    @Test
    public void pauseButtonPausesAndOffersPlay() {
        activity.findViewById(R.id.btnPause).performClick();
        // idle(0) runs only the tasks already due on the main looper and does not move its clock.
        idle(0);
        assertFalse(SongService.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnPause).getVisibility());
    }

    @Test
    public void seekBarSeeksToThePercent() {
        SeekBar bar = activity.findViewById(R.id.progressBar);
        bar.setProgress(50);
        // setProgress alone is not expected to seek, so the test calls the listener's
        // stop-tracking callback the way a finished drag would. Progress 50 is read as a percent:
        // track 1 is the 2 s tone, so the expected position is 2000 / 2 = 1000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(0);
        assertEquals(SongService.mediaPlayer.getDuration() / 2, SongService.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void shuffleKeepsTheTrackAndNextFollowsShuffledOrder() {
        // The path is read from the unshuffled playlist before the click. After shuffling, the
        // shuffled songs list must hold that same file at the current position.
        String current = PlayerState.playlist.get(1).getPath();
        activity.findViewById(R.id.shuffleBtn).performClick();
        assertTrue(PlayerState.shuffleOn);
        assertEquals(current, PlayerState.songs.get(PlayerState.position).getPath());

        // Next must move one step along the shuffled order and wrap after the third song; from
        // position 2, for example, it lands on 0.
        int next = (PlayerState.position + 1) % 3;
        activity.findViewById(R.id.btnNext).performClick();
        idle(0);
        assertEquals(SongServiceTest.source(PlayerState.songs.get(next).getPath()), playing());
    }

    @Test
    public void repeatButtonCyclesOneListOff() {
        View repeat = activity.findViewById(R.id.repeatBtn);
        // Repeat cycles through three modes. The first click loops the single track on the media
        // player, the second sets mode 2 with looping off, and the third returns to mode 0.
        repeat.performClick();
        assertTrue(SongService.mediaPlayer.isLooping());
        repeat.performClick();
        assertEquals(2, PlayerState.repeatMode);
        assertFalse(SongService.mediaPlayer.isLooping());
        repeat.performClick();
        assertEquals(0, PlayerState.repeatMode);
    }

    @Test
    public void shareSendsTheCurrentSongThroughTheFileProvider() {
        activity.findViewById(R.id.share_player).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("fortune.audiocutter.audioeditor.provider", uri.getAuthority());
        // Only the file name is compared, because the path layout inside the provider uri belongs
        // to the provider.
        assertTrue(uri.getPath().endsWith(new File(PlayerState.playlist.get(1).getPath()).getName()));
    }
}
