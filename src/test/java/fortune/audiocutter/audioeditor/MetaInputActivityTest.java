/*
 * Robolectric tests for the tag editor, which edits the song held in the static
 * ListActivity.metaSong. setUp writes and registers a 1-second tone, adds retriever tags that
 * differ from the library's, and picks the library entry for that path. The tests check which
 * source fills each field, then pick a cover, save, drive the started job through ServiceChain.run
 * and read the output back with ffprobe-based helpers. A custom retriever shadow covers the case
 * where reading the track number throws.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import fortune.audiocutter.testutil.ServiceChain;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetaInputActivityTest {
    private File root;
    private File song;

    @Before
    public void setUp() {
        TestMedia.install();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        root = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
        song = TestMedia.tone(new File(root, "Music/song.mp3"), 1);
        TestMedia.register(song, "song", "Album", "Artist");
        // The library says "Artist" and the retriever says "Band"; the screen is expected to show
        // the retriever's value.
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        for (AudioFile audio : AudioFile.loadAllAudio(RuntimeEnvironment.getApplication())) {
            // metaSong must be the library's own entry for this path before the screen opens.
            if (audio.getPath().equals(song.getAbsolutePath())) ListActivity.metaSong = audio;
        }
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTagsPicksACoverAndSavesThemIntoMetadataChanged() throws Exception {
        MetaInputActivity activity = Robolectric.setupActivity(MetaInputActivity.class);
        assertEquals("song", text(activity, R.id.meta_title));
        assertEquals("Band", text(activity, R.id.meta_artist));
        assertEquals("Jazz", text(activity, R.id.meta_gemre));

        activity.findViewById(R.id.select_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File cover = new File(root, "Pictures/cover.jpg");
        cover.getParentFile().mkdirs();
        // ffmpeg's lavfi source renders a single 64x64 red frame as the cover image.
        TestMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=red:s=64x64", "-frames:v", "1", cover.getAbsolutePath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, cover.getAbsolutePath());
        // The image is registered in the media store so the pick result can be a content Uri.
        Uri image = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));

        ((EditText) activity.findViewById(R.id.meta_title)).setText("Renamed");
        ((EditText) activity.findViewById(R.id.meta_year)).setText("2020");
        activity.findViewById(R.id.metadata_save).performClick();
        Intent job = shadowOf(activity).getNextStartedService();
        assertEquals("changemetadata", job.getStringExtra("flag"));
        assertEquals(2, ServiceChain.run(job));
        // The output is named after the edited title.
        File out = new File(root, "MetadataChanged/Renamed.mp3");
        assertEquals("Renamed", TestMedia.tag(out, "title"));
        // Artist stays at the retriever's value, and the year field is written as the date tag.
        assertEquals("Band", TestMedia.tag(out, "artist"));
        assertEquals("2020", TestMedia.tag(out, "date"));
        // An audio stream followed by a video stream shows that the cover was embedded.
        assertEquals("audio\nvideo", TestMedia.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "default=nw=1:nk=1", out.getAbsolutePath()));
    }

    @Test
    public void savesOnAPhoneBeforeKitKatWithoutAMemoryCard() {
        MetaInputActivity activity = Robolectric.setupActivity(MetaInputActivity.class);
        // The older API level is set after the screen opens, so only saving runs under it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // and this host sets no SECONDARY_STORAGE
        activity.findViewById(R.id.metadata_save).performClick();
        assertEquals("changemetadata", shadowOf(activity).getNextStartedService().getStringExtra("flag"));
    }

    @Test
    public void showsTheTrackNumberOfASongTaggedWithoutATrackCount() {
        // A bare "7" with no "/total" part must still show as 7.
        ShadowMediaMetadataRetriever.addMetadata(song.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "7");
        MetaInputActivity activity = Robolectric.setupActivity(MetaInputActivity.class);
        assertEquals("7", text(activity, R.id.meta_trackno));
    }

    /** A retriever that fails on the track number, as some devices' do. */
    @Implements(MediaMetadataRetriever.class)
    public static class NoTrackNumberRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected String extractMetadata(int keyCode) {
            if (keyCode == MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) throw new IllegalStateException();
            return super.extractMetadata(keyCode);
        }
    }

    @Test
    @Config(shadows = NoTrackNumberRetriever.class)
    public void fallsBackToTheLibraryTrackNumberAsText() {
        MetaInputActivity activity = Robolectric.setupActivity(MetaInputActivity.class);
        // When the track number cannot be read, track and disk are both expected to show "1" as
        // text.
        assertEquals("1", text(activity, R.id.meta_trackno));
        assertEquals("1", text(activity, R.id.meta_diskno));
    }
}
