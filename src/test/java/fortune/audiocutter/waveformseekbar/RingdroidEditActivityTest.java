/*
 * Robolectric tests of the waveformseekbar editor on 20 s MP3 tones: format info and default
 * selection, marker drag and typed times, refusal of a start after the end, playhead marking and
 * zoom, saving a trimmed clip with a use-as type, copy then paste, reset, and mark-start after a
 * typed start. Media is made with ffmpeg through EditorTestSupport and TestMedia, and ffprobe
 * measures what the jobs write. Jobs run by starting services by hand: editJob for one menu job,
 * and ServiceChain for the save, whose services start one another until SucessFlagGetService
 * reports the outcome.
 */
package fortune.audiocutter.waveformseekbar;

import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import com.dorsalia.ffmpeg.progressShowActivity;
import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.testutil.ServiceChain;
import fortune.audiocutter.testutil.TestMedia;

import static fortune.audiocutter.waveformseekbar.EditorTestSupport.editJob;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.idle;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.markStartAfterTypedStart;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.open;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.text;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.tone;
import static fortune.audiocutter.waveformseekbar.EditorTestSupport.typeTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingdroidEditActivityTest {

    @Test
    public void opensMp3WithWaveformDefaultSelectionAndInfo() {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));

        // The regex leaves the bitrate free and accepts a length from 20.00 to 20.09 s for the 20
        // s tone.
        assertTrue(text(editor, R.id.info), text(editor, R.id.info).matches("MP3, 44100 Hz, \\d+ kbps, 20.0\\d seconds"));
        assertEquals("00:00:00:000", text(editor, R.id.starttext));
        assertEquals("00:00:15:000", text(editor, R.id.endtext));
        // selected_duration ends with the length of the default 0–15 s selection.
        assertTrue(text(editor, R.id.selected_duration).endsWith("00:00:15:000"));
    }

    @Test
    public void markerDragMovesSelectionAndTypedTimeKeepsItsMillisecond() {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));
        MarkerView start = editor.findViewById(R.id.startmarker);
        // A press, a 100 px move and a release on the start marker; obtain takes down time, event
        // time, action, x, y and meta state.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 0, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 0, 0));
        idle(300);
        // At the opening zoom 100 px comes to 1 s, and the end moves the same 1 s with the start,
        // from 15 to 16 s.
        assertEquals("00:00:01:000", text(editor, R.id.starttext));
        assertEquals("00:00:16:000", text(editor, R.id.endtext));

        // The typed end keeps its 1 ms, so the selection is 10.001 − 1.000 = 9.001 s.
        typeTime(editor, R.id.endtext, "00", "00", "10", "001");

        assertEquals("00:00:10:001", text(editor, R.id.endtext));
        assertTrue(text(editor, R.id.selected_duration).endsWith("00:00:09:001"));
    }

    @Test
    public void startAfterEndIsRefusedOnSave() {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));
        // A 16 s start lies after the default 15 s end.
        typeTime(editor, R.id.starttext, "00", "00", "16", "000");

        // trim_layout is the save action; with start after end it shows this toast.
        editor.findViewById(R.id.trim_layout).performClick();

        assertEquals(editor.getString(R.string.start_greater_end_time), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playMarksStartAndEndAtPlayheadAndZoomKeepsTimes() {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));
        ImageButton play = editor.findViewById(R.id.play);
        play.performClick();
        // The play icon tells the state: trim_pause while playing, trim_play once stopped.
        assertEquals(R.drawable.trim_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        idle(3000);
        editor.findViewById(R.id.mark_start).performClick();
        idle(2000);
        // Marking the end near 5 s leaves playback stopped, as the icon check below expects.
        editor.findViewById(R.id.mark_end).performClick();
        idle(300);
        assertEquals(R.drawable.trim_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        assertTrue(text(editor, R.id.starttext).startsWith("00:00:03:0"));
        String end = text(editor, R.id.endtext);
        assertTrue(end.startsWith("00:00:05:0"));

        WaveformView waveform = editor.findViewById(R.id.waveform);
        // One zoom-in step doubles maxPos, while the end label, a time, stays the same.
        int maxPos = waveform.maxPos();
        editor.findViewById(R.id.zoomin).performClick();
        idle(300);
        assertEquals(2 * maxPos, waveform.maxPos());
        assertEquals(end, text(editor, R.id.endtext));
    }

    @Test
    public void saveTrimsSelectionIntoTrimmedWithUseAsType() throws Exception {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));
        editor.findViewById(R.id.trim_layout).performClick();
        Dialog save = ShadowDialog.getLatestDialog();
        ((TextView) save.findViewById(R.id.merge_filename)).setText("clip");
        ((Spinner) save.findViewById(R.id.select_type)).setSelection(1, false);
        // Index 1 is the use-as choice whose text ringtoneType holds below; the idle lets the main
        // looper deliver the selection before OK.
        idle(100);
        // ListActivity.instance is set only around the OK click; get() builds the activity without
        // running its lifecycle.
        ListActivity.instance = Robolectric.buildActivity(ListActivity.class).get();

        save.findViewById(R.id.merge_ok).performClick();

        ListActivity.instance = null;
        assertTrue(editor.isFinishing());

        // Saving finishes the editor and starts a service whose flag extra is "trim".
        Intent trim = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("trim", trim.getStringExtra("flag"));
        assertEquals(editor.getString(R.string.defoult_ringtone_text), RingdroidEditActivity.ringtoneType);

        // The services run as the system would, until the worker reports its outcome.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        // ServiceChain runs each started service in turn until SucessFlagGetService runs, and
        // returns its flag, 2 for success.
        assertEquals(2, ServiceChain.run(trim));
        File clip = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/Trimmed/clip.mp3");
        // The clip is 15 s, the default 0–15 s selection of the 20 s tone, within 0.1 s.
        assertEquals(15.0, TestMedia.duration(clip), 0.1);

        // The host's scanner registers the output; the finished progress screen applies the use-as type.
        Uri row = TestMedia.register(clip, "clip", "AudioTrim", "artist");
        // The progress screen is built from the intent of the activity the chain started.
        progressShowActivity progress = Robolectric.buildActivity(progressShowActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Its cancel button's tag turns to "play" once it is done; the wait is capped at 500
        // rounds of 20 ms.
        for (int i = 0; i < 500 && !"play".equals(progress.findViewById(R.id.nbtnCancel).getTag()); i++) {
            idle(20);
        }
        MainActivity.instance = null;
        // The host names no storage volume for the path, so only the row's id is compared.
        assertEquals(row.getLastPathSegment(),
                RingtoneManager.getActualDefaultRingtoneUri(editor, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
    }

    @Test
    public void copyThenPasteInsertsClipAtSelectionEndAndReopensEditor() throws Exception {
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, tone("tone.mp3", 20));

        // Copy writes the 0–15 s selection to AudioUtils.currentPath, 15 s long.
        editJob(editor, R.id.copy_liner);
        assertEquals(15.0, TestMedia.duration(new File(AudioUtils.currentPath)), 0.1);
        Intent paste = editJob(editor, R.id.paste_liner);

        // Paste takes the copied file's path in its copy_audiopath extra.
        assertEquals(AudioUtils.currentPath, paste.getStringExtra("copy_audiopath"));
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RingdroidEditActivity.class.getName(), reopened.getComponent().getClassName());
        // The 20 s song plus the 15 s clip gives 35 s, within 0.5 s.
        assertEquals(35.0, TestMedia.duration(new File(reopened.getStringExtra("song_path"))), 0.5);
    }

    @Test
    public void resetPutsTheSelectionBack() {
        File song = tone("tone.mp3", 20);
        RingdroidEditActivity editor = open(RingdroidEditActivity.class, song);
        // tone() sets ListActivity.currentSong to null, so it is loaded here from the same file
        // before the reset.
        ListActivity.currentSong = AudioUtils.loadSong(song.getPath());
        typeTime(editor, R.id.starttext, "00", "00", "05", "000");

        editor.findViewById(R.id.reset_trimtime).performClick();
        // reset_liner in the edit menu moves the typed 5 s start back to 0 and shows a toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_liner).performClick();
        idle(300);

        assertEquals("00:00:00:000", text(editor, R.id.starttext));
        assertEquals(editor.getString(R.string.reseting_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markStartAfterATypedStartShowsThePlayhead() {
        // A typed 5 s start plus 2 s of preview leaves the playhead near 7 s, checked to
        // 7.000–7.099 s.
        String start = markStartAfterTypedStart(open(RingdroidEditActivity.class, tone("tone.mp3", 20)));
        assertTrue(start, start.startsWith("00:00:07:0"));
    }
}
