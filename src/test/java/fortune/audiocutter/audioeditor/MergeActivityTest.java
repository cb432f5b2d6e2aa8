/*
 * Robolectric tests for the merge screen, which works on the static queue AudioUtils.songs. Songs
 * are added through the song list, then moved, deleted and cleared. The merge dialog checks the
 * fade option and file names, and starts a job that ServiceChain.run carries out. Finished files
 * are checked by duration in the Merged folder. setUp registers storage space and empties the
 * queue, and song() builds each queued entry from the library itself so it matches what the list
 * would hold.
 */
package fortune.audiocutter.audioeditor;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fortune.audiocutter.testutil.ServiceChain;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {
    private File root;

    @Before
    public void setUp() {
        TestMedia.install();
        // Reports all 100000 blocks of external storage as free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        root = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
        // The queue is static and outlives a test, so it is emptied first.
        AudioUtils.songs.clear();
    }

    /** A tone as the add screen's list holds it. */
    private AudioFile song(String name, double seconds) {
        File file = TestMedia.tone(new File(root, "Music/" + name), seconds);
        TestMedia.register(file, name, "al", "ar");
        for (AudioFile audio : AudioFile.loadAllAudio(RuntimeEnvironment.getApplication())) {
            if (audio.getPath().equals(file.getAbsolutePath())) return audio;
        }
        throw new AssertionError(name);
    }

    /**
     * Queue titles in order; song() makes each title the file name.
     */
    private static List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (AudioFile song : AudioUtils.songs) titles.add(song.getTitle());
        return titles;
    }

    private Dialog songOptions(ListView list, int position) {
        // Passes a freshly built row view with the click and returns the options dialog it opens.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addMoveDeleteAndClearTheQueue() {
        AudioFile a = song("a.mp3", 1), b = song("b.mp3", 1), c = song("c.mp3", 1);
        AudioUtils.songs.add(a);
        AudioUtils.songs.add(b);
        // The add screen lists from AudioUtils.selectedSongs, so it is filled from the library.
        AudioUtils.selectedSongs = AudioFile.loadAllAudio(RuntimeEnvironment.getApplication());
        MergeActivity activity = Robolectric.setupActivity(MergeActivity.class);
        activity.findViewById(R.id.add_button).performClick();
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        ListActivity songList = Robolectric.buildActivity(ListActivity.class, add.intent).setup().get();
        for (int i = 0; i < songList.songAdapter.getCount(); i++) {
            if (((AudioFile) songList.songAdapter.getItem(i)).getPath().equals(c.getPath())) {
                songList.songListView.performItemClick(null, i, i);
            }
        }
        // Adding c is confirmed in the dialog; the list answers with result code 2, which is
        // passed back unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_merge).performClick();
        assertEquals(2, shadowOf(songList).getResultCode());
        shadowOf(activity).receiveResult(add.intent, 2, new Intent());
        ListView list = activity.findViewById(R.id.merge_list_view);
        // c is appended, so the queue is a, b, c.
        assertEquals(3, list.getAdapter().getCount());

        // Row 1 (b) moves up, giving b, a, c; then row 1 (a) moves down, giving b, c, a.
        songOptions(list, 1).findViewById(R.id.merge_moveup).performClick();
        songOptions(list, 1).findViewById(R.id.merge_movedown).performClick();
        assertEquals(Arrays.asList("b.mp3", "c.mp3", "a.mp3"), queue());
        Dialog first = songOptions(list, 0);
        // The first row has no move-up option; deleting it leaves c, a.
        assertEquals(View.GONE, first.findViewById(R.id.merge_moveup_layout).getVisibility());
        first.findViewById(R.id.merge_delete).performClick();
        assertEquals(Arrays.asList("c.mp3", "a.mp3"), queue());
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Taps merge, optionally turns the fade on, names the file and confirms; returns the started job. */
    private Intent merge(String name, boolean fade) {
        MergeActivity activity = Robolectric.setupActivity(MergeActivity.class);
        activity.findViewById(R.id.merge_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (fade) {
            // The fade option opens its own dialog; fed_ok accepts it, while dialog still refers
            // to the merge dialog.
            dialog.findViewById(R.id.merge_transition_layout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.fed_ok).performClick();
        }
        ((EditText) dialog.findViewById(R.id.merge_filename)).setText(name);
        dialog.findViewById(R.id.merge_ok).performClick();
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void mergeOneCodecJoinsTheFilesInMerged() throws Exception {
        AudioUtils.songs.add(song("a.mp3", 1));
        AudioUtils.songs.add(song("b.mp3", 2));
        Intent job = merge("joined", false);
        assertEquals("merge", job.getStringExtra("flag"));
        // The test expects ServiceChain.run to return 2 for this job.
        assertEquals(2, ServiceChain.run(job));
        // 1 s plus 2 s should give about 3 s, within 0.3 s.
        assertEquals(3.0, TestMedia.duration(new File(root, "Merged/joined.mp3")), 0.3);
    }

    @Test
    public void mixedCodecsWithFadeAreReencodedIntoOneMp3() throws Exception {
        AudioUtils.songs.add(song("a.mp3", 1));
        AudioUtils.songs.add(song("b.wav", 2));
        Intent job = merge("faded", true);
        // Mixing an mp3 with a wav and asking for a fade switches the flag to dmerge, with
        // transition "1".
        assertEquals("dmerge", job.getStringExtra("flag"));
        assertEquals("1", job.getStringExtra("transition"));
        assertEquals(2, ServiceChain.run(job));
        assertEquals(3.0, TestMedia.duration(new File(root, "Merged/faded.mp3")), 0.3);
    }

    /** Merges a.mp3 (1 s) and the named 2 s song over an existing "joined", confirming the overwrite. */
    private void mergeOverJoined(String second) throws Exception {
        AudioUtils.songs.add(song("a.mp3", 1));
        AudioUtils.songs.add(song(second, 2));
        TestMedia.tone(new File(root, "Merged/joined.mp3"), 1);
        // An existing file at the target makes the first confirm ask about overwriting instead of
        // starting the job.
        assertNull(merge("joined", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.cf_ok).performClick();
        // After confirmation the job is started on the application, not on the closed activity
        // shadow.
        assertEquals(2, ServiceChain.run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        // The 1 s file is replaced by the 3 s merge.
        assertEquals(3.0, TestMedia.duration(new File(root, "Merged/joined.mp3")), 0.3);
    }

    @Test
    public void confirmedOverwriteJoinsSongsTheExtractorCannotRead() throws Exception {
        mergeOverJoined("b.mp3");
    }

    @Test
    public void confirmedOverwriteJoinsASongWithAQuoteInItsName() throws Exception {
        // An apostrophe in the file name must survive the paths handed down the job chain.
        mergeOverJoined("don't.mp3");
    }

    @Test
    public void mergesOnAPhoneBeforeKitKatWithoutAMemoryCard() {
        AudioUtils.songs.add(song("a.mp3", 1));
        AudioUtils.songs.add(song("b.mp3", 1));
        // Set before merge() so the whole dialog flow runs at the older API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // and this host sets no SECONDARY_STORAGE
        assertEquals("merge", merge("kitkat", false).getStringExtra("flag"));
    }

    @Test
    public void refusesOneSongAndBadNames() {
        AudioUtils.songs.add(song("a.mp3", 1));
        MergeActivity activity = Robolectric.setupActivity(MergeActivity.class);
        activity.findViewById(R.id.merge_button).performClick();
        // With one queued song the button only shows a toast and opens no dialog.
        assertEquals(activity.getString(R.string.merge_button_alert_when_click_without_selected), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        AudioUtils.songs.add(song("b.mp3", 1));
        // A name of spaces only counts as empty, and a leading dot gets the special-character
        // alert; neither starts a job.
        assertNull(merge("  ", false));
        assertEquals(activity.getString(R.string.filename_input_alert), ShadowToast.getTextOfLatestToast());
        assertNull(merge(".hidden", false));
        assertEquals(activity.getString(R.string.filename_special_char_alert), ShadowToast.getTextOfLatestToast());
    }
}
