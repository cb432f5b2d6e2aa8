/*
 * Checks that CutterAudio.loadFromFolder lists only the audio in one subfolder of
 * AudioEditorCutter, leaving out files in other folders and very short clips.
 */
package fortune.audiocutter.audioeditor;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CutterAudioTest {
    private File root;

    @Before
    public void setUp() {
        TestMedia.install();
        root = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
    }

    @Test
    public void loadFromFolderListsOnlyThatFolderSkippingTinyClips() {
        TestMedia.register(TestMedia.tone(new File(root, "Trimmed/a.mp3"), 1), "a", "al", "ar");
        // Same length as a.mp3 but in Merged, so it must not appear.
        TestMedia.register(TestMedia.tone(new File(root, "Merged/b.mp3"), 1), "b", "al", "ar");
        // A 0.05 s clip inside Trimmed, which must be left out.
        TestMedia.register(TestMedia.tone(new File(root, "Trimmed/tiny.wav"), 0.05), "tiny", "al", "ar");

        ArrayList<CutterAudio> trimmed = CutterAudio.loadFromFolder(RuntimeEnvironment.getApplication(), "Trimmed");

        assertEquals(1, trimmed.size());
        assertEquals("a", trimmed.get(0).getTitle());
        // The path is compared in absolute form.
        assertEquals(new File(root, "Trimmed/a.mp3").getAbsolutePath(), trimmed.get(0).getPath());
    }
}
