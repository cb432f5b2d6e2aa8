/*
 * Turns media-button key presses and the app's own playback action broadcasts into calls on
 * PlaybackControl. After play or pause it also updates the static controls of MainActivity, but
 * only when both MainActivity and SongService have live instances. PlayerState.canPlay decides
 * whether a headset or play/pause key sends play or pause. The delete action tears the player down
 * and finishes the list and player screens. The openapp action closes system dialogs and starts
 * AudioPlayerActivity in a new task.
 */
package fortune.audiocutter.audioplayer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.audioplayer.AudioplayerList;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.audioplayer.util.PlaybackControl;
import fortune.audiocutter.audioplayer.util2.PlayerState;

public class NotificationBroadcast extends BroadcastReceiver {
    /**
     * Uses the runtime class, so a subclass would report its own fully qualified name.
     */
    public String getReceiverName(){
        return this.getClass().getName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key-down event acts; the matching key-up returns here, so one press does
            // not fire the command twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // canPlay starts true in PlayerState and PlaybackControl.next and previous set
                    // it false, so after a skip this same key sends pause instead of play.
                    if (PlayerState.canPlay)
                        PlaybackControl.play(context);
                    else
                        PlaybackControl.pause(context);
                    break;

                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    PlaybackControl.next(context);
                    break;

                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    PlaybackControl.previous(context);
                    break;

                // Dedicated play, pause and stop keys fall through to a break and do nothing.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    break;

                case KeyEvent.KEYCODE_MEDIA_STOP:
                default:
                    break;
            }
        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.play")) {
            // The play command is posted to SongService's handler. The UI is touched only when
            // both the activity and the service exist, because the buttons and animation are
            // static fields on MainActivity.
            PlaybackControl.play(context);
            if (MainActivity.instance != null && SongService.instance != null) {
                // During playback the view named playButton is shown and playAnimation runs; the
                // pause branch below reverses all three steps.
                MainActivity.pauseButton.setVisibility(View.GONE);
                MainActivity.playButton.setVisibility(View.VISIBLE);
                MainActivity.playAnimation.start();
            }

        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.pause")) {
            PlaybackControl.pause(context);
            if (MainActivity.instance != null && SongService.instance != null) {
                MainActivity.playButton.setVisibility(View.GONE);
                MainActivity.playAnimation.stop();
                MainActivity.pauseButton.setVisibility(View.VISIBLE);
            }

        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.next")) {
            // Any exception from next is printed so the receiver still returns normally.
            try {
                PlaybackControl.next(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.previous")) {
            try {
                PlaybackControl.previous(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.delete")) {
            // Stops playback and resets the shared position, shuffle flag, song list and
            // repeat mode.
            context.stopService(new Intent(context, SongService.class));
            PlayerState.position = 0;
            PlayerState.shuffleOn = false;
            PlayerState.songs.clear();
            PlayerState.repeatMode=0;
            // Finishing the activity and nulling its static instance keeps later null checks on
            // AudioplayerList.instance from reaching a finished activity.
            if (AudioplayerList.instance != null) {
                AudioplayerList.instance.finish();
                AudioplayerList.instance = null;
            }
            if (AudioPlayerActivity.instance != null) {
                AudioPlayerActivity.instance.finish();
                AudioPlayerActivity.instance = null;
            }
            // Only MainActivity is checked here, unlike play and pause, since SongService has just
            // been asked to stop.
            if (MainActivity.instance != null) {
                MainActivity.playButton.setVisibility(View.GONE);
                MainActivity.playAnimation.stop();
                MainActivity.pauseButton.setVisibility(View.VISIBLE);
            }
        } else if (intent.getAction().equals("fortune.audiocutter.audioeditor.openapp")) {

            try {
                // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade before the player
                // opens. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                // context, and any failure is ignored.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Intent playerIntent = new Intent(context, AudioPlayerActivity.class);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(playerIntent);
            } catch (Exception ignored) {

            }
        }
    }
}
