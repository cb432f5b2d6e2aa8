package fortune.audiocutter.waveformseekbar;

import android.content.SharedPreferences;

/**
 * Whether the player may be handed a byte range of a file (subset playback) and still seek
 * accurately in it. Only a seek test on the device can tell, and its result is kept in the
 * editor's preferences under "seek_test_result"; with no result on record the answer is no, so
 * the editor plays the whole file and seeks.
 */
public class SeekTest {
    public static boolean canSeekAccurately(SharedPreferences prefs) {
        return prefs.getBoolean("seek_test_result", false);
    }
}
