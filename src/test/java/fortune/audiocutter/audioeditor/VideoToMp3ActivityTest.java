/*
 * Exercises the video-to-audio screen with Robolectric against a generated clip. setUp registers
 * the codec probe's receiver and describes the clip's duration and audio track. openAndProbe opens
 * the screen and runs the probe service until its progress dialog closes. save picks options in
 * the save dialog and returns the job intent. run then starts the chained services in turn, each
 * built from the intent its predecessor started, and waits for the success flag in Settings.
 * Waiting helpers poll with idle() under a two-minute limit, since the results appear only after
 * an unknown number of looper passes and sleeps.
 */
package fortune.audiocutter.audioeditor;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorsalia.ffmpeg.CheckAudioCodecInsideVideo;
import com.dorsalia.ffmpeg.Settings;
import com.dorsalia.ffmpeg.SucessFlagGetService;
import com.dorsalia.ffmpeg.VideoAudioCodecBroadcast;
import com.dorsalia.ffmpeg.VideoToMp3Service;
import com.dorsalia.ffmpeg.servicestart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import fortune.audiocutter.testutil.TestMedia;
import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoToMp3ActivityTest {
    private Application app;
    private File video;
    /**
     * The screen under test, set by openAndProbe or directly by a test.
     */
    private VideoToMp3Activity screen;

    @Before
    public void setUp() {
        TestMedia.install();
        app = RuntimeEnvironment.getApplication();
        // The app runs with its main screen, whose instance the finished job reloads the library with.
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        // The splash screen registers the codec probe's receiver on the application.
        app.registerReceiver(new VideoAudioCodecBroadcast(), new IntentFilter("com.dorsalia.videoToAudioCodecBroadcast"));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // The probe's codec result lives in a static field, so it is cleared here to keep one
        // test's result from satisfying another's assertion.
        VideoAudioCodecBroadcast.audio_codec_inside_video = null;
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 4, true);
        // The duration given is the clip's own length in whole milliseconds; 4.0 s gives 4000.
        TestMedia.describe(video, null, Math.round(TestMedia.duration(video) * 1000));
        // Marks the clip as having an audio track; the silent-video test leaves this out for its
        // own clip.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
    }

    /** Opens the screen, runs the codec probe it starts and lets the VideoView report the clip. */
    private void openAndProbe() throws Exception {
        screen = Robolectric.buildActivity(VideoToMp3Activity.class,
                new Intent(app, VideoToMp3Activity.class).putExtra("videouri", video.getAbsolutePath())).setup().get();
        assertTrue(AudioUtils.progressDialog.isShowing());
        // Builds the probe from the intent the screen started and runs one start command with
        // start id 1.
        Robolectric.buildService(CheckAudioCodecInsideVideo.class, nextService(CheckAudioCodecInsideVideo.class)).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 120000;
        while (AudioUtils.progressDialog.isShowing() && System.currentTimeMillis() < end) {
            idle();
        }
        assertFalse(AudioUtils.progressDialog.isShowing());
        assertEquals("aac", VideoAudioCodecBroadcast.audio_codec_inside_video);
        // Fires the VideoView's prepared callback by hand with a player prepared on the same file,
        // since the shadowed view does not prepare media itself.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(video.getAbsolutePath());
        player.prepare();
        shadowOf(screen.videoView).getOnPreparedListener().onPrepared(player);
        idle();
    }

    private static void idle() throws InterruptedException {
        // Also runs the frames that lay out dialogs.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        // The real sleep gives work off the main thread time to progress between looper runs.
        Thread.sleep(20);
    }

    /** The next service started of that class (others are passed over), waiting up to two minutes. */
    private Intent nextService(Class<?> service) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            // Each call removes the intent from the shadow's queue, so services of other classes
            // seen here are dropped rather than left for a later call.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idle();
            } else if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getName());
    }

    private void pick(Spinner spinner, int position) throws Exception {
        // Selecting without animation and then idling lets the spinner's selection listener run
        // before the next spinner is touched.
        spinner.setSelection(position, false);
        idle();
    }

    /** Opens the save dialog from the trim button, picks format, quality and "use as", saves. */
    private Intent save(String title, int format, int quality, int type) throws Exception {
        screen.trimButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling first lets the dialog lay out its spinners before any selection is made.
        idle();
        pick((Spinner) dialog.findViewById(R.id.spinner1), format);
        pick((Spinner) dialog.findViewById(R.id.spinner2), quality);
        pick((Spinner) dialog.findViewById(R.id.select_type), type);
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText(title);
        dialog.findViewById(R.id.cf_ok).performClick();
        return nextService(servicestart.class);
    }

    /** Runs the job as the system would run the services it starts; returns the output file. */
    private File run(Intent job, String title, String extension) throws Exception {
        assertEquals("videotomp3", job.getStringExtra("flag"));
        // Runs the chain in order: servicestart first, then the VideoToMp3Service it starts, then
        // SucessFlagGetService, whose int flag must be 2.
        Robolectric.buildService(servicestart.class, job).create().startCommand(0, 1);
        Robolectric.buildService(VideoToMp3Service.class, nextService(VideoToMp3Service.class)).create().startCommand(0, 1);
        Intent done = nextService(SucessFlagGetService.class);
        assertEquals(2, done.getIntExtra("flag", 0));
        // The flag service lets servicestart's watcher finish the job (scan, reload) and stop.
        Robolectric.buildService(SucessFlagGetService.class, done).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 120000;
        // The video success flag reaching 1 marks the job as finished. Polling stops there or
        // after two minutes, and on timeout the assertion below fails.
        while (Settings.getSettings(app).getSuccessFlagVideo() != 1 && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(1, Settings.getSettings(app).getSuccessFlagVideo());
        // Output is expected under AudioEditorCutter/VideoToAudio, named by the title and the
        // extension of the chosen format.
        return new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/VideoToAudio/" + title + "." + extension);
    }

    private void touch(View view, int action, float x) {
        // Down time and event time are both zero, and y is the view's vertical middle. The event
        // is recycled after dispatch because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void rangeDraggedOnTheBarIsSavedAsMp3WithQualityAndUseAsType() throws Exception {
        openAndProbe();
        // Takes the thumb radius as 12 dp, so the track runs from radius to width minus radius,
        // and quarter lies a quarter of the way along. For a 4000 ms clip, startMs should land
        // near 1000, with 100 ms allowed for pixel rounding.
        float radius = 12 * screen.getResources().getDisplayMetrics().density;
        float quarter = radius + (screen.rangeSeekBar.getWidth() - 2 * radius) / 4;
        // A down at the track's left edge grabs the minimum thumb, which is then moved to the
        // quarter point and released.
        touch(screen.rangeSeekBar, MotionEvent.ACTION_DOWN, radius);
        touch(screen.rangeSeekBar, MotionEvent.ACTION_MOVE, quarter);
        touch(screen.rangeSeekBar, MotionEvent.ACTION_UP, quarter);
        long start = VideoToMp3Activity.startMs;
        assertEquals(screen.videoDuration / 4.0, start, 100);
        assertEquals(screen.videoDuration, VideoToMp3Activity.endMs);

        // Format position 1 maps to mp3 and quality position 10 to 128k_CBR. Type position 1 must
        // set the ringtone type to the second category name.
        Intent job = save("fromBar", 1, 10, 1);
        assertEquals("mp3", job.getStringExtra("audiocodec"));
        assertEquals("128k_CBR", job.getStringExtra("quality"));
        assertEquals(AudioUtils.categoryNames[1], RingdroidEditActivity.ringtoneType);
        File out = run(job, "fromBar", "mp3");
        // The output keeps everything from startMs to the end, so a 4000 ms clip started at 1000
        // gives about 3 s.
        assertEquals((screen.videoDuration - start) / 1000.0, TestMedia.duration(out), 0.15);
    }

    private void type(Dialog picker, String start, String end) {
        // Both times are hh:mm:ss strings split into three fields each; a string with fewer parts
        // throws here.
        int[] startFields = {R.id.start_time_hh, R.id.start_time_mm, R.id.start_time_ss};
        int[] endFields = {R.id.end_time1, R.id.end_time2, R.id.end_time3};
        for (int i = 0; i < 3; i++) {
            ((EditText) picker.findViewById(startFields[i])).setText(start.split(":")[i]);
            ((EditText) picker.findViewById(endFields[i])).setText(end.split(":")[i]);
        }
        picker.findViewById(R.id.pick_ok).performClick();
    }

    @Test
    public void typedTimesAreCheckedThenTheRangeIsCopiedInTheVideosCodec() throws Exception {
        openAndProbe();
        screen.accurateButton.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // A start after the end must be refused with a toast, leaving the picker open for another
        // try.
        type(picker, "00:00:03", "00:00:01");
        assertEquals(screen.getString(R.string.start_greater_end_time), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isShowing());
        type(picker, "00:00:01", "00:00:03");
        assertFalse(picker.isShowing());
        assertEquals(1000, (int) screen.rangeSeekBar.getSelectedMinValue());

        Intent job = save("typed", 0, 0, 0);
        // Format position 0 copies the video's own audio stream, and with the probed aac codec the
        // file is looked for as m4a. 3000 minus 1000 ms gives the 2 s checked below.
        assertTrue(job.getStringExtra("audiocodec").contains("Copy"));
        assertEquals("1000", job.getStringExtra("sTime"));
        assertEquals("3000", job.getStringExtra("eTime"));
        assertEquals(AudioUtils.categoryNames[0], RingdroidEditActivity.ringtoneType);
        assertEquals(2.0, TestMedia.duration(run(job, "typed", "m4a")), 0.15);
    }

    @Test
    public void anEndTypedInTheLastSecondKeepsTheVideoEnd() throws Exception {
        openAndProbe();
        screen.accurateButton.performClick();
        // The first pick ends at 2 s, so the second one must move the end back to the video's
        // length.
        type(ShadowDialog.getLatestDialog(), "00:00:01", "00:00:02");
        screen.accurateButton.performClick();
        // Types the duration as formatTime prints it, to the second. The asserts require the
        // screen to keep the exact millisecond duration as both endMs and the bar's maximum.
        type(ShadowDialog.getLatestDialog(), "00:00:01", VideoToMp3Activity.formatTime(screen.videoDuration));
        assertEquals(screen.videoDuration, VideoToMp3Activity.endMs);
        assertEquals(screen.videoDuration, (int) screen.rangeSeekBar.getSelectedMaxValue());
    }

    @Test
    public void savesOnAPhoneBeforeKitKatWithoutAMemoryCard() throws Exception {
        openAndProbe();
        // Lowered after the screen is open, so only the save path sees the old platform level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18); // and this host sets no SECONDARY_STORAGE
        assertEquals("videotomp3", save("kitkat", 0, 0, 0).getStringExtra("flag"));
    }

    @Test
    public void leavingTheScreenLetsTheDisplaySleep() {
        ActivityController<VideoToMp3Activity> controller = Robolectric.buildActivity(VideoToMp3Activity.class,
                new Intent(app, VideoToMp3Activity.class).putExtra("videouri", video.getAbsolutePath())).setup();
        // A wake lock is held while the screen is up and released once the activity is torn down.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anExistingNameIsSavedOverOnlyAfterConfirming() throws Exception {
        // Puts a file at the output path under the name about to be used.
        TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/VideoToAudio/song.mp3"), 1);
        openAndProbe();
        screen.trimButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.cf_filename)).setText("song");
        dialog.findViewById(R.id.cf_ok).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The existing name brings up a second dialog, whose confirm button reuses the cf_ok id,
        // and no job starts until it is confirmed.
        assertNotSame(dialog, confirm);
        assertEquals(null, shadowOf(app).getNextStartedService());

        confirm.findViewById(R.id.cf_ok).performClick();
        assertEquals("song", nextService(servicestart.class).getStringExtra("title"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVideoWithoutSoundIsNotProbedAndCannotBeSaved() {
        // No HAS_AUDIO metadata is added for this clip, so the screen starts no probe service and
        // refuses to save with a toast.
        video = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/mute.mp4"), 2, false);
        TestMedia.describe(video, null, 2000);
        screen = Robolectric.buildActivity(VideoToMp3Activity.class,
                new Intent(app, VideoToMp3Activity.class).putExtra("videouri", video.getAbsolutePath())).setup().get();
        assertEquals(null, shadowOf(app).getNextStartedService());
        screen.trimButton.performClick();
        assertEquals(screen.getString(R.string.no_audio_txt), ShadowToast.getTextOfLatestToast());
    }
}
