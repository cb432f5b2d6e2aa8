/*
 * Tests the video gallery's two levels: a list of folders built from MediaStore video rows, and a
 * grid of one folder's videos. addVideo creates each clip and inserts its row with path, bucket
 * and date taken. It also records the clip's length and audio track for the gallery to check. cell
 * idles the main looper before each lookup so the RecyclerView has bound the position asked for.
 * Tests then click rows, thumbnails, open buttons and the camera button, and read the started
 * activity, dialogs and toasts.
 */
package fortune.audiocutter.audioeditor.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.VideoToMp3Activity;
import fortune.audiocutter.testutil.TestMedia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Ig_GalleryActivityNewTest {
    /**
     * The gallery under test, built by openGallery.
     */
    private Ig_GalleryActivityNew gallery;

    @Before
    public void setUp() {
        TestMedia.install();
        // The gallery is opened from the main screen, whose instance shows the gallery's toasts.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
    }

    /** A video in a camera folder, registered with the host as its media scanner would. */
    private File addVideo(String folder, int bucketId, String name, double seconds, boolean audio, long taken) {
        File file = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name), seconds, audio);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // Rows sharing a bucket_id are expected to form one folder, shown under
        // bucket_display_name.
        values.put("bucket_id", bucketId);
        values.put("bucket_display_name", folder);
        values.put("datetaken", taken);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        describe(file, audio);
        return file;
    }

    private static void describe(File file, boolean audio) {
        TestMedia.describe(file, null, Math.round(TestMedia.duration(file) * 1000));
        // Only clips with sound get the HAS_AUDIO entry; its absence is what marks a clip as
        // silent.
        if (audio) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
    }

    private void openGallery() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ig_GalleryActivityNew.class)
                .putExtra("flag", "single").putExtra("inputType", "video").putExtra("galleryType", "VideoPopups");
        gallery = Robolectric.buildActivity(Ig_GalleryActivityNew.class, intent).setup().get();
        // Idling lets the folder list finish loading and binding before tests read it.
        shadowOf(getMainLooper()).idle();
    }

    private View cell(int position, int id) {
        shadowOf(getMainLooper()).idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, which
        // would throw here. Only positions shown on screen can be read.
        return gallery.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void openFolder(String name) {
        for (int i = 0; i < gallery.recyclerView.getAdapter().getItemCount(); i++) {
            TextView title = (TextView) cell(i, R.id.nameTextViewFromMediaChooserBucketRowView);
            if (title.getText().toString().equals(name)) {
                ((View) title.getParent()).performClick();
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    @Test
    public void folderListOpensAFolderAndItsVideoInTheVideoToAudioScreen() {
        File clip = addVideo("Trips", 11, "beach.mp4", 2, true, 2000);
        addVideo("Other", 12, "park.mp4", 2, true, 1000);
        openGallery();
        assertTrue(gallery.recyclerView.getAdapter() instanceof GalleryBucketAdapter);
        // Two bucket ids give two folder rows.
        assertEquals(2, gallery.recyclerView.getAdapter().getItemCount());

        openFolder("Trips");
        assertTrue(gallery.recyclerView.getAdapter() instanceof GalleryAdapter);
        assertEquals(1, gallery.recyclerView.getAdapter().getItemCount());
        cell(0, R.id.imageViewFromMediaChooserGridItemRowView).performClick();

        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoToMp3Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), started.getStringExtra("videouri"));
    }

    @Test
    public void folderListShowsEachFolderPath() {
        File clip = addVideo("Trips", 11, "beach.mp4", 2, true, 2000);
        openGallery();
        assertEquals(clip.getParent(), ((TextView) cell(0, R.id.nameTextViewBucketPath)).getText().toString());
    }

    @Test
    public void shortOrSilentVideosAreRefusedWithTheirMessage() {
        // Both clips share bucket 21. Position 0 is taken to be short.mp4 and position 1
        // silent.mp4, which holds if the folder lists the larger datetaken first: 2000 before
        // 1000.
        addVideo("Clips", 21, "short.mp4", 0.5, true, 2000);
        addVideo("Clips", 21, "silent.mp4", 2, false, 1000);
        openGallery();
        openFolder("Clips");

        cell(0, R.id.btnopen).performClick();
        ShadowAlertDialog refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The 0.5 s clip is refused with an alert dialog. The silent one below gets a toast
        // instead, and neither starts a screen.
        assertEquals(gallery.getString(R.string.video_should_more_txt), refusal.getMessage().toString());

        cell(1, R.id.btnopen).performClick();
        assertEquals(gallery.getString(R.string.no_audio_txt), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void backInsideAFolderReturnsToTheFoldersAndBackThereLeaves() {
        addVideo("Trips", 11, "beach.mp4", 2, true, 2000);
        openGallery();
        openFolder("Trips");

        // Back inside a folder returns to the folder list and keeps the activity open; back on the
        // folder list finishes it.
        gallery.onBackPressed();
        assertFalse(gallery.isFinishing());
        assertTrue(gallery.recyclerView.getAdapter() instanceof GalleryBucketAdapter);

        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void cameraRecordingOpensTheVideoToAudioScreenAndAShortOneAsksAgain() {
        openGallery();
        gallery.cameraButton.performClick();
        Intent capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Writes the recording at the EXTRA_OUTPUT path and returns RESULT_OK with no data intent.
        // The gallery must therefore find the file from the path it asked for.
        File recorded = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        describe(TestMedia.video(recorded, 2, true), true);
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);

        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoToMp3Activity.class.getName(), started.getComponent().getClassName());
        assertEquals(recorded.getAbsolutePath(), started.getStringExtra("videouri"));

        gallery.cameraButton.performClick();
        capture = shadowOf(gallery).getNextStartedActivityForResult().intent;
        recorded = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The second recording is only 0.5 s, below the gallery's minimum length.
        describe(TestMedia.video(recorded, 0.5, true), true);
        shadowOf(gallery).receiveResult(capture, Activity.RESULT_OK, null);
        // The capture stays the last screen started: the short clip opens nothing.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(gallery).peekNextStartedActivity().getAction());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
