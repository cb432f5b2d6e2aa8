/*
 * Moves playback through PlayerState.playlist and forwards play and pause commands to SongService
 * through handlers kept in PlayerState. next and previous act only while SongService is listed as
 * running. They move PlayerState.position with wrap-around, post an empty message to
 * playSongHandler, scroll AudioPlayerActivity's pager to the new position and set canPlay false.
 * play and pause post a string command on serviceHandler, and any failure there is swallowed.
 */
package fortune.audiocutter.audioplayer.util;

import android.content.Context;

import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;

public class PlaybackControl {
    public static void next(Context context) {
        if (MediaUtils.isServiceRunning(SongService.class.getName(), context)) {
            try {

                if (PlayerState.playlist.size() > 0) {
                    // Example: with 3 songs, position 1 becomes 2, while position 2 takes the else
                    // branch and wraps to 0.
                    if (PlayerState.position < PlayerState.playlist.size() - 1) {
                        PlayerState.position++;
                        if (PlayerState.playSongHandler != null) {
                            // An empty message has SongService play the track at the new position.
                            // It is skipped until SongService has set playSongHandler.
                            PlayerState.playSongHandler.sendMessage(PlayerState.playSongHandler.obtainMessage());
                        }

                    } else {
                        // wrap around to the first song
                        PlayerState.position = 0;
                        if (PlayerState.playSongHandler != null) {
                            PlayerState.playSongHandler.sendMessage(PlayerState.playSongHandler.obtainMessage());
                        }

                    }

                }
                // The pager follows the new position only while the player screen exists. With an
                // empty playlist the position is unchanged but the pager is still set to it.
                if (AudioPlayerActivity.viewPager != null && AudioPlayerActivity.instance != null)
                    AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position, true);
                // With canPlay false, the next headset or play/pause press handled by
                // NotificationBroadcast sends pause.
                PlayerState.canPlay = false;

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Posts a message with what 0 and the command string as obj. If serviceHandler is still null
     * the call throws, and the command is dropped without notice. The strings are passed exactly
     * as written, including their case ("play", "Pause").
     */
    private static void sendCommand(String cmd) {
        try {
            PlayerState.serviceHandler.sendMessage(PlayerState.serviceHandler.obtainMessage(0, cmd));
        } catch (Exception ignored) {

        }
    }

    public static void play(Context context) {
        sendCommand("play");
    }

    public static void previous(Context context) {
        if (MediaUtils.isServiceRunning(SongService.class.getName(), context)) {
            try {

                if (PlayerState.playlist.size() > 0) {
                    // Example: with 3 songs, position 2 becomes 1, while position 0 wraps to the
                    // last index, 2.
                    if (PlayerState.position > 0) {
                        PlayerState.position--;
                        if (PlayerState.playSongHandler != null) {
                            PlayerState.playSongHandler.sendMessage(PlayerState.playSongHandler.obtainMessage());
                        }

                    } else {
                        // wrap around to the last song
                        PlayerState.position = PlayerState.playlist.size() - 1;
                        if (PlayerState.playSongHandler != null) {
                            PlayerState.playSongHandler.sendMessage(PlayerState.playSongHandler.obtainMessage());
                        }

                    }

                }
                if (AudioPlayerActivity.viewPager != null && AudioPlayerActivity.instance != null)
                    AudioPlayerActivity.viewPager.setCurrentItem(PlayerState.position, true);

                PlayerState.canPlay = false;
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    public static void pause(Context context) {
        sendCommand("Pause");
    }

}
