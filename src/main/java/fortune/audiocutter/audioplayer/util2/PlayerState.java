/*
 * Process-wide player state held in static fields and read and written directly by the receiver,
 * PlaybackControl, MediaUtils and the activities, with no synchronization.
 */
package fortune.audiocutter.audioplayer.util2;

import android.os.Handler;

import java.util.ArrayList;

public class PlayerState
{
    public static ArrayList<SongInfo> songs = new ArrayList<>();
    public static ArrayList<SongInfo> playlist = new ArrayList<>();
    public static Handler serviceHandler;
    public static Handler playSongHandler;
    public static int position = 0;
    public static boolean shuffleOn;
    public static boolean playing;
    public static boolean canPlay = true;
    public static int repeatMode = 0;
}
