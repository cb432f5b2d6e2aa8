/*
 * Robolectric tests for the song list that the main screen's buttons open in different modes. They
 * cover per-mode listing, search, the row options dialog, the scan screen, both file pickers and
 * the convert dialog that starts the conversion service. setUp makes every AsyncTask's background
 * part run inline when it is executed, so only the posted result waits on the main looper. It then
 * writes and registers three tones, and openList waits for the main screen to finish loading them
 * before it clicks. Static fields such as AudioUtils.selectedSongs, ListActivity.activityMode and
 * RingdroidEditActivity.ringtoneType carry state between the screens.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.dorsalia.ffmpeg.servicestart;
import fortune.audiocutter.audioeditor.NewFilePicker.NewFilePicker;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    /**
     * Folder under external storage that holds the test tones; the file-system picker test opens
     * it directly.
     */
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    /**
     * Both are 4-second tones: al is an mp3 and beat is a wav.
     */
    private File al, beat;

    @Before
    public void setUp() {
        TestMedia.install();
        // From here on, doInBackground runs inside execute() on the calling thread, while its
        // result is still posted to the main looper and appears only after the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This static field is cleared so that openList's wait starts from null and ends only once
        // this test's main screen has filled it.
        AudioUtils.selectedSongs = null;
        al = TestMedia.tone(new File(music, "al.mp3"), 4);
        beat = TestMedia.tone(new File(music, "beat.wav"), 4);
        TestMedia.register(al, "Al", "Zebra songs", "Kim");
        TestMedia.register(beat, "Beat", "Drums", "Lee");
        // This third, 1-second tone has the album "Zed", which shares its first letters with
        // "Zebra" but does not match the query "zebra".
        TestMedia.register(TestMedia.tone(new File(music, "short.mp3"), 1), "Short", "Zed", "Max");
    }

    /** Opens the list from the main screen's button once the main screen has loaded the library. */
    private ListActivity openList(int button) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls at most 1000 times 10 ms, about 10 s, until the library list exists and
        // AudioUtils.position has reached its size. If the limit passes, the click goes ahead
        // anyway.
        for (int i = 0; i < 1000 && (AudioUtils.selectedSongs == null || AudioUtils.position != AudioUtils.selectedSongs.size()); i++) {
            Thread.sleep(10);
        }
        // The button id chooses the list mode, for example trim or metadata.
        main.findViewById(button).performClick();
        // The list is built from the intent the main screen actually started, so it receives that
        // mode's extras.
        return Robolectric.buildActivity(ListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Linear scan of the adapter by title. A missing title throws an AssertionError carrying the
     * title, so the failure names the row.
     */
    private static int row(ListActivity list, String title) {
        for (int i = 0; i < list.songAdapter.getCount(); i++) {
            if (((AudioFile) list.songAdapter.getItem(i)).getTitle().equals(title)) return i;
        }
        throw new AssertionError(title);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAudioPerModeAndSearchesPastShortTitles() throws Exception {
        // Trim mode shows all three registered tones.
        ListActivity trim = openList(R.id.trim);
        assertEquals(3, trim.songListView.getAdapter().getCount());

        ((EditText) trim.findViewById(R.id.search_song)).setText("zebra");
        // The search's background work has already run inline, so idling delivers the filtered
        // rows. The query is longer than the title "Al", so the match must come from the album
        // "Zebra songs", in a different case.
        ShadowLooper.idleMainLooper();
        assertEquals(1, trim.songListView.getAdapter().getCount());
        assertEquals("Al", ((AudioFile) trim.songListView.getAdapter().getItem(0)).getTitle());

        // A second main screen opens the metadata list, and only al.mp3 appears there.
        ListActivity tags = openList(R.id.metadata);
        assertEquals(1, tags.songListView.getAdapter().getCount());
        assertEquals(al.getAbsolutePath(), ((AudioFile) tags.songListView.getAdapter().getItem(0)).getPath());
    }

    @Test
    public void tagListIsEmptyWhenTheMediaProviderIsGone() throws Exception {
        Intent tags = openList(R.id.metadata).getIntent();
        // Clearing the resolver's providers leaves the new list's query with no media provider.
        // The expected outcome is an empty list, not a crash.
        ShadowContentResolver.reset();
        assertEquals(0, Robolectric.buildActivity(ListActivity.class, tags).setup().get().songListView.getAdapter().getCount());
    }

    @Test
    public void aSecondSearchLeavesTheShownRowsAloneUntilItsResultsAreShown() throws Exception {
        ListActivity trim = openList(R.id.trim);
        ((EditText) trim.findViewById(R.id.search_song)).setText("zebra");
        ShadowLooper.idleMainLooper();
        List<Runnable> searches = new ArrayList<>();
        // Background parts of later searches are now queued here instead of running at once.
        ShadowPausedAsyncTask.overrideExecutor(searches::add);
        ((EditText) trim.findViewById(R.id.search_song)).setText("drums");
        ShadowLooper.idleMainLooper();
        // Running the queued work by hand finishes the "drums" search, but its rows are still only
        // posted.
        searches.remove(0).run(); // the search's background part

        // The earlier "zebra" result is still shown until the looper delivers the new one.
        assertEquals("Al", ((AudioFile) trim.songListView.getAdapter().getItem(0)).getTitle());
        ShadowLooper.idleMainLooper();
        assertEquals("Beat", ((AudioFile) trim.songListView.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void rowOptionsShowDetailsShareAndDelete() throws Exception {
        ListActivity list = openList(R.id.trim);
        // The row's "up" view opens the options dialog; each click below reopens it.
        View up = list.songAdapter.getView(row(list, "Beat"), null, list.songListView).findViewById(R.id.up);

        up.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_detail_info).performClick();
        // The expected text is bytes / 1024 to two decimals; a 2048-byte file would read "Size:
        // 2.00kb".
        assertEquals(String.format("Size: %.02fkb", beat.length() / 1024f), text(ShadowDialog.getLatestDialog(), R.id.dialog_file_size));

        up.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_share).performClick();
        // Share starts a chooser; the actual send intent travels in its EXTRA_INTENT.
        Intent send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri under the app's own provider authority, not a file path.
        assertEquals("fortune.audiocutter.audioeditor.provider", stream.getAuthority());

        up.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_delete).performClick();
        // Delete first asks for confirmation, and cf_ok confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.cf_ok).performClick();
        assertFalse(beat.exists());
        assertEquals(2, list.songListView.getAdapter().getCount());
        // loadAllAudio reads the library afresh, so the media store entry is gone as well as the
        // file and the row.
        assertEquals(2, AudioFile.loadAllAudio(list).size());
    }

    /** The host's media scanner: reports every file as scanned. */
    @Implements(MediaScannerConnection.class)
    public static class HostScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) callback.onScanCompleted(path, null);
        }
    }

    @Test
    @Config(shadows = HostScanner.class)
    public void scanScreenScansEveryListedFileThenCloses() throws Exception {
        // Beat is deleted first, so the scan runs over the list as it stands after a removal.
        ListActivity list = openList(R.id.trim);
        list.songAdapter.getView(row(list, "Beat"), null, list.songListView).findViewById(R.id.up).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cf_ok).performClick();
        list.findViewById(R.id.scan_all_song).performClick();
        TransparentActivity scan = Robolectric.buildActivity(TransparentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // With every path reported synchronously, the screen reaches 100% during setup.
        assertEquals("100%", ((TextView) scan.findViewById(R.id.scan_percent)).getText().toString());
        scan.findViewById(R.id.scan_ok_cancel).performClick();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanScreenCanBeLeftWithAnEmptyLibrary() throws Exception {
        // With no selection, every audio row in external storage is deleted before the main screen
        // loads, so the library is empty.
        RuntimeEnvironment.getApplication().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
        ListActivity list = openList(R.id.trim);
        list.findViewById(R.id.scan_all_song).performClick();
        TransparentActivity scan = Robolectric.buildActivity(TransparentActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        // Back must still close the scan screen when there was nothing to scan.
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
    }

    @Test
    public void folderPickerReturnsThePickedFileToTheList() throws Exception {
        ListActivity list = openList(R.id.trim);
        list.findViewById(R.id.browse_file).performClick();
        // Browse starts the folder picker for a result; pick keeps its request intent for the
        // reply.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        NewFilePicker picker = Robolectric.buildActivity(NewFilePicker.class, pick.intent).setup().get();

        ((ListView) picker.findViewById(R.id.file_picker_listview)).performItemClick(null, 0, 0);
        ListView files = picker.findViewById(R.id.file_picher_second_level);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (((AudioFile) files.getAdapter().getItem(i)).getPath().equals(al.getAbsolutePath())) files.performItemClick(null, i, i);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(al.getAbsolutePath(), result.getStringExtra("file_path"));

        // Feeding the picker's reply back makes the list open the next screen with song_path.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals(al.getAbsolutePath(), shadowOf(list).getNextStartedActivity().getStringExtra("song_path"));
    }

    @Test
    public void fileSystemPickerReturnsThePickedPath() {
        // Set directly because no main screen sets the mode in this test.
        ListActivity.activityMode = "trim";
        // The retriever shadow only answers for registered paths, so al is given an audio MIME
        // type before the picker lists the folder.
        ShadowMediaMetadataRetriever.addMetadata(al.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class,
                new Intent().putExtra("file_path", music.getAbsolutePath())).setup().get();

        ListView files = picker.findViewById(R.id.file_listview);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // This picker's items are File objects, whereas the folder picker's items are
            // AudioFile.
            if (((File) files.getAdapter().getItem(i)).equals(al)) files.performItemClick(null, i, i);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(al.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
    }

    private Dialog openConvertDialog(ListActivity list) {
        // Reports 100000 blocks on external storage, 50000 of them free and available, before the
        // dialog opens.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        int row = row(list, "Al");
        // In convert mode, clicking a row opens the convert dialog for that song.
        list.songListView.performItemClick(null, row, row);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void convertDialogStartsTheConversionWithTheChosenFormatAndUse() throws Exception {
        ListActivity list = openList(R.id.convert_formate);
        Dialog dialog = openConvertDialog(list);
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText("mine");
        // This property makes setSelection go through the spinner's real selection path. The 100
        // ms idle lets the posted selection callbacks run, and clearing the property keeps other
        // tests unaffected.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.select_type)).setSelection(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        System.clearProperty("robolectric.useRealSpinnerSelection");
        dialog.findViewById(R.id.cf_ok).performClick();

        // The conversion runs as a started service, so the application's shadow records it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(servicestart.class.getName(), service.getComponent().getClassName());
        assertEquals("convertformate", service.getStringExtra("flag"));
        assertEquals(al.getAbsolutePath(), service.getStringExtra("audiopath"));
        assertEquals("mine", service.getStringExtra("title"));
        // Format entry 1 gives "wav", as asserted here.
        assertEquals("wav", service.getStringExtra("formate"));
        // Use entry 2 lands in a static field of the editor screen rather than in the intent.
        assertEquals("Default Alarm", fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneType);
        // The list closes itself once the service has been started.
        assertTrue(list.isFinishing());
    }

    @Test
    public void convertsOnAPhoneBeforeKitKatWithoutAMemoryCard() throws Exception {
        ListActivity list = openList(R.id.convert_formate);
        Dialog dialog = openConvertDialog(list);
        // The older API level is set after the dialog is open, so only the confirm path runs under
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // and this host sets no SECONDARY_STORAGE
        dialog.findViewById(R.id.cf_ok).performClick();
        assertEquals("convertformate", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("flag"));
    }

    @Test
    public void convertAfterBrowseNamesThePickedSong() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        ListActivity list = openList(R.id.convert_formate);
        list.findViewById(R.id.browse_file).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        // A picked file in convert mode opens the convert dialog straight away.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", beat.getAbsolutePath()));

        // The default name is the picked song's title followed by " AEFmtConversion" and more
        // text, so only the prefix is checked.
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.cf_filename).startsWith("Beat AEFmtConversion"));
    }

    @Test
    public void convertAsksBeforeOverwritingAnEarlierConversion() throws Exception {
        // A 1-second file already sits at the target path. With the format left at its default,
        // naming the output "mine" collides with it.
        TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/Format Conversion/mine.mp3"), 1);
        ListActivity list = openList(R.id.convert_formate);
        Dialog dialog = openConvertDialog(list);
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText("mine");
        dialog.findViewById(R.id.cf_ok).performClick();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert != dialog);
        // Nothing starts until the overwrite is confirmed in the second dialog.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        alert.findViewById(R.id.cf_ok).performClick();
        assertEquals("mine", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("title"));
    }
}
