package fortune.audiocutter.waveformseekbar;

import android.content.SharedPreferences;

/**
 * Whether the player may be handed a byte range of a file (subset playback) and still seek
 * accurately in it. SoundFile knows no byte offsets a player could start at, so no range is ever
 * handed over and the answer is no: the editor plays the whole file and seeks.
 */
public class SeekTest {
    public static boolean canSeekAccurately(SharedPreferences prefs) {
        return false;
    }
}
