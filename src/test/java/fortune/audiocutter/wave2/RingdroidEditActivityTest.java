/*
 * Robolectric tests of the wave2 editor on WAV tones: opening shows format info and a 0–15 s
 * selection, an extensionless path brings up the read-error alert, and preview pauses the app's
 * own player. They also check that the edit menu refuses a whole-song cut and a paste with nothing
 * copied, that a cut reopens the editor on the shortened file, and that marking start at the
 * playhead works after a typed start. Each tone comes from EditorTestSupport, which installs the
 * media provider, permissions and receiver, then opens the editor with song_path as ListActivity
 * does.
 */
package fortune.audiocutter.wave2;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsalia.ffmpeg.AudioCutProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.service.SongService;
import fortune.audiocutter.testutil.TestMedia;

import static fortune.audiocutter.waveformseekbar.EditorTestSupport.editJob;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.markStartAfterTypedStart;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.open;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.text;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    @Test
    public void opensWavWithWaveformDefaultSelectionAndInfo() {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.wav", 20));

        // 706 kbps is 44100 samples a second times 16 bits for one channel, 705,600 bit/s rounded;
        // the end label shows the 15 s default selection end on the 20 s tone.
        assertEquals("WAV, 44100 Hz, 706 kbps, 20.00 seconds", text(editor, R.id.info));
        assertEquals("00:00:00:000", text(editor, R.id.starttext));
        assertEquals("00:00:15:000", text(editor, R.id.endtext));
    }

    @Test
    public void pathWithoutExtensionShowsReadError() {
        File song = tone("tone.wav", 2);
        File bare = new File(song.getParentFile(), "tone");
        assertTrue(song.renameTo(bare));
        // The rename drops the extension, and describe gives the host's retriever and player the
        // duration and title under the new path, since register described only the old one.
        TestMedia.describe(bare, "tone", 2000);

        open(RingdroidEditActivity.class, bare);

        // open's wait loop stops as soon as the latest dialog is no longer a ProgressDialog, so
        // the read-error AlertDialog is the latest one here.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.read_error), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void previewPausesAppPlayerAndShowsMainScreenPaused() throws Exception {
        File song = tone("tone.wav", 20);
        SongService.mediaPlayer = new MediaPlayer();
        SongService.mediaPlayer.setDataSource(song.getPath());
        SongService.mediaPlayer.prepare();
        SongService.mediaPlayer.start();
        // These statics stand for the app's own playing player and main screen; get() only
        // constructs MainActivity without running its lifecycle.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        MainActivity.playButton = new ImageView(RuntimeEnvironment.getApplication());
        MainActivity.pauseButton = new ImageView(RuntimeEnvironment.getApplication());
        MainActivity.playAnimation = new AnimationDrawable();
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, song);

        editor.findViewById(R.id.play).performClick();

        assertEquals(View.GONE, MainActivity.playButton.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.pauseButton.getVisibility());
        // The statics are cleared so later tests in the same process don't find this player or
        // activity.
        SongService.mediaPlayer = null;
        MainActivity.instance = null;
    }

    @Test
    public void cuttingTheWholeSongAndPastingWithoutCopyAreRefused() {
        // On a 10 s tone the default selection reaches the end, so the cut would remove the whole
        // song.
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.wav", 10));
        // reset_trimtime opens the edit menu dialog that holds the cut, copy, paste and reset
        // rows.
        editor.findViewById(R.id.reset_trimtime).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cut_liner).performClick();
        TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_text);
        assertEquals(editor.getString(R.string.cut_all_song_msg), alert.getText().toString());

        editor.findViewById(R.id.reset_trimtime).performClick();
        // Nothing was copied in this test, so paste is refused with a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.paste_liner).performClick();

        assertEquals(editor.getString(R.string.without_copy_paste_msg), ShadowToast.getTextOfLatestToast());
        // Neither refused entry started any service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());
    }

    @Test
    public void cutRemovesSelectionAndReopensEditorOnResult() throws Exception {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.wav", 20));

        // editJob runs the started service itself and waits up to 1000 rounds of 20 ms for the
        // progress dialog to close.
        Intent cut = editJob(editor, R.id.cut_liner);

        assertEquals(AudioCutProcess.class.getName(), cut.getComponent().getClassName());
        assertFalse(AudioUtils.progressDialog.isShowing());
        // The editor is reopened on the result path, passed as song_path; cutting the 0–15 s
        // selection from 20 s leaves 20 − 15 = 5 s, within 0.1 s.
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), reopened.getComponent().getClassName());
        // AudioCutProcess keeps the tail to the end.
        assertEquals(5.0, TestMedia.duration(new File(reopened.getStringExtra("song_path"))), 0.1);
    }

    @Test
    public void markStartAfterATypedStartShowsThePlayhead() {
        // A typed 5 s start plus a 2 s preview leaves the playhead near 7 s; the prefix check
        // accepts 7.000 to 7.099 s.
        String start = markStartAfterTypedStart(open(RingdroidEditActivity.class, tone("tone.wav", 20)));
        assertTrue(start, start.startsWith("00:00:07:0"));
    }
}
