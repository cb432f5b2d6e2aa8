/*
 * Drives the mixing screen end to end under Robolectric. open() registers two audio files, selects
 * both in the song list's mixing mode, and starts MixActivity from the intent that the list's mix
 * button fires. Tests then work the screen's volume bar, range bars, play button and dialogs. They
 * read the service intent that the save dialog starts and, in one test, the file that the service
 * chain writes. MixActivity's players are static fields, so their state is read straight from the
 * class after each action.
 */
package fortune.audiocutter.audioeditor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import fortune.audiocutter.testutil.ServiceChain;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MixActivityTest {
    /**
     * Folder on the shadowed external storage where the test music is placed and where the mixed
     * output is looked for.
     */
    private File root;

    @Before
    public void setUp() {
        TestMedia.install();
        // Gives external storage a block count with every block free and available, so free-space
        // checks see room to write.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        root = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
    }

    /** Picks two tones in the song list's mixing mode and taps its mix button. */
    private MixActivity open(double seconds1, double seconds2) {
        File a = TestMedia.tone(new File(root, "Music/a.mp3"), seconds1);
        File b = TestMedia.tone(new File(root, "Music/b.mp3"), seconds2);
        TestMedia.register(a, "a", "al", "ar");
        TestMedia.register(b, "b", "al", "ar");
        AudioUtils.selectedSongs = AudioFile.loadAllAudio(RuntimeEnvironment.getApplication());
        // Both this static mode and the intent extra below are set to mixing before the list
        // activity is built.
        ListActivity.activityMode = "mixing";
        ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ListActivity.class).putExtra("key", "mixing")).setup().get();
        // Clicks a before b, matching each adapter row by absolute path; a file with no matching
        // row is passed over without a click.
        for (File song : new File[] {a, b}) {
            for (int i = 0; i < list.songAdapter.getCount(); i++) {
                if (((AudioFile) list.songAdapter.getItem(i)).getPath().equals(song.getAbsolutePath())) {
                    list.songListView.performItemClick(null, i, i);
                }
            }
        }
        list.findViewById(R.id.start_mixing).performClick();
        // Builds the mix screen from whatever intent the mix button started, so it receives the
        // list's selection exactly as passed.
        return Robolectric.buildActivity(MixActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** Drags a range bar's thumb from one percent of the bar to another. */
    private static void drag(MixActivity activity, int rangeLayout, int fromPercent, int toPercent) {
        View bar = ((ViewGroup) activity.findViewById(rangeLayout)).findViewById(R.id.windowedseekbar);
        // Assumes a 10 dp thumb radius at each end, so the usable track is the view width less
        // both radii. With width 400 px at density 1, radius is 10 and length 380, so 50 percent
        // maps to x = 10 + 190 = 200.
        float radius = 10 * activity.getResources().getDisplayMetrics().density;
        float length = ((fortune.audiocutter.rangeseekbar.WindowedSeekBar) bar).getViewWidth() - 2 * radius;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, radius + length * fromPercent / 100, 5, 0));
        // Down and up share one timestamp, with no move event between them.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, radius + length * toPercent / 100, 5, 0));
    }

    @Test
    public void mixesTheChosenRangesForTheLongerSelection() throws Exception {
        MixActivity activity = open(4, 6);
        ((SeekBar) activity.findViewById(R.id.mix_seekbar_song1)).setProgress(80);
        // Moves the second bar's end thumb from the far right to the middle. Half of 6 s gives the
        // end_time2 near 3000 ms checked below, and the move is expected to start the second song
        // playing.
        drag(activity, R.id.videorange_linerlayout2, 100, 50);
        assertTrue(MixActivity.player2.isPlaying());
        activity.findViewById(R.id.mix_play_pause).performClick();
        assertTrue(!MixActivity.player1.isPlaying() && !MixActivity.player2.isPlaying());
        activity.findViewById(R.id.mix_select_time_duration_button).performClick();
        // With the longest option the output follows the longer selection: the first song's full 4
        // s against the second's 0 to 3 s. That gives the 4.0 s checked at the end, with 0.3 s
        // allowance.
        ShadowDialog.getLatestDialog().findViewById(R.id.mix_logest_layout).performClick();

        activity.findViewById(R.id.mix_ok).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.merge_filename)).setText("mixed");
        save.findViewById(R.id.merge_ok).performClick();
        Intent job = shadowOf(activity).getNextStartedService();
        assertEquals("mixing", job.getStringExtra("flag"));
        assertEquals("longest", job.getStringExtra("mix_according_duration"));
        // The volume extra carries the seek bar's progress as text.
        assertEquals("80", job.getStringExtra("firstsongvolume"));
        assertEquals(3000, Double.parseDouble(job.getStringExtra("end_time2")), 50);
        assertEquals(2, ServiceChain.run(job));
        assertEquals(4.0, TestMedia.duration(new File(root, "Mixed/mixed.mp3")), 0.3);
    }

    @Test
    public void aRingingCallPausesSong2WhenSong1CannotBePlayed() {
        // Makes preparing the first file throw, so the screen ends up with no player1 while
        // player2 still exists.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(root, "Music/a.mp3").getAbsolutePath()), new IOException());
        MixActivity activity = open(4, 4);
        assertNull(MixActivity.player1);
        // A ringing call must pause the song that did load without finishing the activity, even
        // though player1 is null.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(activity.isFinishing());
        assertFalse(MixActivity.player2.isPlaying());
    }

    @Test
    public void savesOnAPhoneBeforeKitKatWithoutAMemoryCard() {
        MixActivity activity = open(4, 4);
        // Set after the screen is open, so only the save path sees the old platform level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // and this host sets no SECONDARY_STORAGE
        activity.findViewById(R.id.mix_ok).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.merge_filename)).setText("kitkat");
        save.findViewById(R.id.merge_ok).performClick();
        assertEquals("mixing", shadowOf(activity).getNextStartedService().getStringExtra("flag"));
    }

    @Test
    public void refusesASelectionUnderOneSecond() {
        MixActivity activity = open(4, 4);
        // Dragging the first bar's end to 20 percent of a 4 s song leaves 0.8 s, below one second.
        // Saving then shows a toast and starts no service.
        drag(activity, R.id.videorange_linerlayout1, 100, 20);
        activity.findViewById(R.id.mix_ok).performClick();
        assertEquals(activity.getString(R.string.selected_duration_very_less), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
    }
}
