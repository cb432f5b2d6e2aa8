/*
 * Runs the output-file browser, whose tabs each list one folder under AudioEditorCutter, and the
 * per-row dialog actions. The tests check the tab-to-folder mapping and an extra Recordings tab
 * when a recorder app resolves. They also cover share, use as ringtone, notification or alarm
 * tone, contact ringtone, play all, delete and delete all. Each file is a one-second tone written
 * and registered through TestMedia. page() builds the activity on its first call, so files and
 * package-manager entries that shape the tabs must exist before then. choose() taps a row, then
 * clicks each option id in the dialog that the previous click opened.
 */
package fortune.audiocutter.swipetab;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.testutil.TestMedia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutputTabsTest {
    /**
     * When no recorder app resolves, tab index t shows FOLDERS[t].
     */
    private static final String[] FOLDERS = {"Trimmed", "Merged", "Mixed", "Format Conversion", "MetadataChanged", "VideoToAudio"};
    private File root;
    private SwapMainActivity activity;

    @Before
    public void setUp() {
        TestMedia.install();
        root = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
    }

    /** A one-second tone in an output folder, registered with the host. */
    private File put(String folder, String name) {
        File f = TestMedia.tone(new File(root, folder + "/" + name + ".mp3"), 1);
        TestMedia.register(f, name, "al", "ar");
        return f;
    }

    /** The file a MediaStore uri stands for. */
    private String pathOf(Uri uri) {
        // Only the _data column is requested, and the assert fails if the uri matches no row.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private ListView page(int tab) {
        // The activity is built lazily so a test can prepare files and resolvers before the tabs
        // are made.
        if (activity == null) activity = Robolectric.setupActivity(SwapMainActivity.class);
        activity.getActionBar().setSelectedNavigationItem(tab);
        // Idling lets the pager create the fragment for the newly selected page.
        shadowOf(getMainLooper()).idle();
        // The fragment is found by a tag built from the pager id and the tab index.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return (ListView) f.getView().findViewById(R.id.trimfile_list);
    }

    /** Taps a row, then the options in turn in the dialogs that open. */
    private void choose(ListView list, int row, int... options) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        for (int option : options) {
            // Each option is looked up in the latest dialog, so an option that opens a second
            // dialog (use-as, confirm) is then clicked inside that new dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(option).performClick();
        }
        shadowOf(getMainLooper()).idle();
    }

    private String title(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.videoname)).getText().toString();
    }

    @Test
    public void eachTabListsItsFolder() {
        // Each folder gets a single file named after the folder, so every tab must show exactly
        // one row with that name.
        for (String folder : FOLDERS) put(folder, folder + "-song");
        for (int tab = 0; tab < FOLDERS.length; tab++) {
            ListView list = page(tab);
            assertEquals(tab, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(FOLDERS[tab] + "-song", title(list, 0));
        }
        assertEquals(6, activity.getActionBar().getTabCount());
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aRecorderAppAddsTheRecordingsTabBeforeVideoToAudio() {
        // A default activity for RECORD_SOUND_ACTION must add a Recordings tab at index 5. That
        // pushes VideoToAudio to index 6 and makes 7 tabs.
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "recorder";
        recorder.activityInfo.name = "Record";
        recorder.isDefault = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), recorder);
        put("Recordings", "r");
        put("VideoToAudio", "v");
        assertEquals("r", title(page(5), 0));
        assertEquals("v", title(page(6), 0));
        assertEquals(7, activity.getActionBar().getTabCount());
        assertEquals(activity.getString(R.string.record_tab_text), activity.getActionBar().getTabAt(5).getText());
    }

    @Test
    public void shareSendsTheFileThroughTheProvider() throws Exception {
        File[] files = new File[FOLDERS.length];
        for (int tab = 0; tab < FOLDERS.length; tab++) files[tab] = put(FOLDERS[tab], "s" + tab);
        for (int tab = 0; tab < FOLDERS.length; tab++) {
            File file = files[tab];
            choose(page(tab), 0, R.id.trim_dialog_share);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("fortune.audiocutter.audioeditor.provider", stream.getAuthority());
            // The shared uri is queried for its openable columns, and the name and size must match
            // the real file.
            try (Cursor c = activity.getContentResolver().query(stream, null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(file.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void useAsSetsRingtoneNotificationAndAlarm() {
        File file = put("Merged", "m");
        // Each pair links a dialog button to the RingtoneManager type whose default it must set.
        // The default uri is then resolved through the media store back to a file path.
        int[][] cases = {{R.id.useas_ringtone, RingtoneManager.TYPE_RINGTONE},
                {R.id.useas_notification, RingtoneManager.TYPE_NOTIFICATION}, {R.id.useas_alarmtone, RingtoneManager.TYPE_ALARM}};
        for (int[] c : cases) {
            // Tab 1 is Merged, which is where the file was put.
            choose(page(1), 0, R.id.trim_dialog_useas, c[0]);
            assertEquals(file.getPath(), pathOf(RingtoneManager.getActualDefaultRingtoneUri(activity, c[1])));
        }
    }

    /** The host's contacts: one contact whose custom ringtone the app may set. */
    public static class Contacts extends ContentProvider {
        static ContentValues updated;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
            c.addRow(new Object[]{7});
            return c;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
            assertEquals("content://com.android.contacts/contacts/7", uri.toString());
            updated = values;
            return 1;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void contactRingtoneGoesToThePickedContact() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Opened from a job's notification, the tabs run without the main screen.
        MainActivity.instance = null;
        File file = put("Mixed", "x");
        choose(page(2), 0, R.id.trim_dialog_contact);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned pick is a lookup uri that ends in 7. The app must update contact 7's
        // CUSTOM_RINGTONE with a media uri for the file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/lookup/k/7")));
        assertEquals(file.getPath(), pathOf(Uri.parse(Contacts.updated.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))));
    }

    private void assertPlaying(File file) {
        assertTrue(SongService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(SongService.mediaPlayer).getDataSource());
    }

    @Test
    public void playAllPlaysTheTappedFileThroughThePlayer() {
        File first = put("Format Conversion", "c1");
        File second = put("Format Conversion", "c2");
        put("Trimmed", "t");
        ListView list = page(3);
        // The adapter's row order is not fixed, so the row holding c2 is found by its title.
        int row = title(list, 0).equals("c2") ? 0 : 1;
        choose(list, row, R.id.trim_dialog_playall);
        assertEquals(AudioPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The service intent the app started is run through a real controller, so playback starts
        // exactly as the app asked.
        ServiceController<SongService> service = Robolectric.buildService(SongService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        assertPlaying(second);

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, SongService.class);
        // Once the service is listed as running, a second play-all must reuse it: the first file
        // plays and no new service start is recorded.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        choose(list, 1 - row, R.id.trim_dialog_playall);
        assertPlaying(first);
        assertEquals(null, shadowOf(activity).getNextStartedService());
        service.destroy();
    }

    @Test
    public void deleteRemovesOnlyTheTappedFile() {
        File a = put("MetadataChanged", "a");
        File b = put("MetadataChanged", "b");
        ListView list = page(4);
        String gone = title(list, 1);
        // Delete opens a confirm dialog, and its OK button does the removal.
        choose(list, 1, R.id.trim_dialog_delete, R.id.cf_ok);
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(title(list, 0).equals(gone));
        // Exactly one of the two files is left on disk, and the media store keeps exactly one row.
        assertEquals(1, (a.exists() ? 1 : 0) + (b.exists() ? 1 : 0));
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void deleteAllEmptiesTheFolderAndCancelKeepsIt() {
        File a = put("VideoToAudio", "v1");
        File b = put("VideoToAudio", "v2");
        File other = put("Trimmed", "t");
        ListView list = page(5);
        // Cancel must leave both files. OK must empty VideoToAudio, at tab 5 here, while the
        // Trimmed file stays.
        choose(list, 0, R.id.trim_dialog_deleteall, R.id.cf_cancel);
        assertTrue(a.exists() && b.exists());
        choose(list, 0, R.id.trim_dialog_deleteall, R.id.cf_ok);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(a.exists() || b.exists());
        assertTrue(other.exists());
    }
}
