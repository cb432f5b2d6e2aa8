package fortune.audiocutter.waveformseekbar;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import com.dorsalia.ffmpeg.AudioCutBroadcastRecever;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.testutil.TestMedia;

import static org.robolectric.Shadows.shadowOf;

/**
 * Makes a tone for an editor, opens the editor on it the way ListActivity does and waits until
 * the waveform is loaded.
 */
public final class EditorTestSupport {
    private EditorTestSupport() {}

    public static File tone(String name, double seconds) {
        TestMedia.install();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ListActivity.currentSong = null;
        // As SplashActivity registers it when the app starts.
        RuntimeEnvironment.getApplication().registerReceiver(new AudioCutBroadcastRecever(),
                new IntentFilter("com.dorsalia.audio_cut_broadcast"));
        File file = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Music/" + name), seconds);
        TestMedia.register(file, "tone", "album", "artist");
        return file;
    }

    public static <T extends Activity> T open(Class<T> editor, File file) {
        T activity = Robolectric.buildActivity(editor, new Intent().putExtra("song_path", file.getPath())).setup().get();
        for (int i = 0; i < 1000 && text(activity, R.id.info).isEmpty() && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog; i++) {
            idle(20);
        }
        idle(600);
        return activity;
    }

    /** Runs the main looper for ms of device time while the loader threads work. */
    public static void idle(long ms) {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types hh, mm, ss, mmm into the time picker the label opens and presses OK. */
    public static void typeTime(Activity activity, int label, String... fields) {
        activity.findViewById(label).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.hour, R.id.minute, R.id.second, R.id.millisecond};
        for (int i = 0; i < 4; i++) {
            ((TextView) picker.findViewById(ids[i])).setText(fields[i]);
        }
        picker.findViewById(R.id.pick_ok).performClick();
        idle(600);
    }

    /** Types a start of 5 s, previews for 2 s, marks the start at the playhead and returns its label. */
    public static String markStartAfterTypedStart(Activity editor) {
        typeTime(editor, R.id.starttext, "00", "00", "05", "000");
        editor.findViewById(R.id.play).performClick();
        idle(2000);
        editor.findViewById(R.id.mark_start).performClick();
        idle(600);
        return text(editor, R.id.starttext);
    }

    /**
     * Picks an entry of the edit menu, runs the service it starts as the system would, and waits
     * until the app's receiver has dismissed the progress dialog. Returns the service's intent.
     */
    @SuppressWarnings("unchecked")
    public static Intent editJob(Activity editor, int item) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        editor.findViewById(R.id.reset_trimtime).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(job.getComponent().getClassName());
        Robolectric.buildService(service, job).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && AudioUtils.progressDialog.isShowing(); i++) {
            idle(20);
        }
        return job;
    }
}
