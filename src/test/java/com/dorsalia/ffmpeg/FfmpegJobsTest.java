package com.dorsalia.ffmpeg;

import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.function.BooleanSupplier;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.AudioPlayerActivity;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job goes in as its screen sends it (servicestart with a "flag", or an editor service); the
 * services it starts are then run as the system would, until the job reports its outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class FfmpegJobsTest {
    private Application app;
    private File in, out;
    /** The success flag a worker last reported to SucessFlagGetService. */
    private int reported;

    @Before
    public void setUp() {
        TestMedia.install();
        app = RuntimeEnvironment.getApplication();
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        in = new File(Environment.getExternalStorageDirectory(), "in");
        out = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter");
    }

    @After
    public void tearDown() {
        MainActivity.instance = null;
    }

    private File tone(String name, double seconds) {
        File f = TestMedia.tone(new File(in, name), seconds);
        TestMedia.register(f, name, "al", "ar");
        return f;
    }

    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("job still running", System.currentTimeMillis() < end);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (type == SucessFlagGetService.class) {
                    reported = next.getIntExtra("flag", 0);
                }
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts servicestart as the screens do and waits until it stops itself. */
    private servicestart job(String flag, String... extras) throws Exception {
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", flag);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return job(intent);
    }

    private servicestart job(Intent intent) throws Exception {
        servicestart s = Robolectric.buildService(servicestart.class, intent).create().startCommand(0, 1).get();
        pump(() -> shadowOf(s).isStoppedBySelf());
        return s;
    }

    private static String probe(File f, String entry) {
        return TestMedia.run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getAbsolutePath());
    }

    @Test
    public void trimKeepsTheRangeAndTheProgressScreenEndsWithANotificationAndPlaysIt() throws Exception {
        File song = tone("song.mp3", 3);
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", "trim").putExtra("audioUrl", song.getPath())
                .putExtra("song_name", "cut").putExtra("startTime", "1000").putExtra("endTime", "2500");
        servicestart s = Robolectric.buildService(servicestart.class, intent).create().startCommand(0, 1).get();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(progressShowActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<progressShowActivity> progress = Robolectric.buildActivity(progressShowActivity.class, screen).setup();
        Button button = progress.get().findViewById(R.id.nbtnCancel);
        pump(() -> shadowOf(s).isStoppedBySelf() && "play".equals(button.getTag()));

        File trimmed = new File(out, "Trimmed/cut.mp3");
        assertEquals(2, reported);
        assertEquals(1.5, TestMedia.duration(trimmed), 0.1);
        assertEquals("cut", TestMedia.tag(trimmed, "title"));
        assertEquals("AudioTrim", TestMedia.tag(trimmed, "album"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        button.performClick();
        Intent player = shadowOf(progress.get()).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(trimmed.getPath(), player.getStringExtra("videofilename"));
        progress.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void trimOfAMissingFileEndsInFlag3WithNoOutput() throws Exception {
        job("trim", "audioUrl", new File(in, "gone.mp3").getPath(), "song_name", "none",
                "startTime", "0", "endTime", "1000");

        assertEquals(3, reported);
        assertFalse(new File(out, "Trimmed/none.mp3").exists());
    }

    @Test
    public void convertFormatToM4aEncodesAac() throws Exception {
        File song = tone("song.wav", 1);
        job("convertformate", "audiopath", song.getPath(), "title", "conv", "formate", "m4a");

        File converted = new File(out, "Format Conversion/conv.m4a");
        assertEquals(2, reported);
        assertEquals("aac", probe(converted, "stream=codec_name"));
        assertEquals(1.0, TestMedia.duration(converted), 0.1);
    }

    @Test
    public void codecProbeBroadcastsTheAudioCodecAndStopsItself() throws Exception {
        app.registerReceiver(new VideoAudioCodecBroadcast(), new IntentFilter("com.dorsalia.videoToAudioCodecBroadcast"));
        AudioUtils.progressDialog = new ProgressDialog(MainActivity.instance);
        AudioUtils.progressDialog.show();
        VideoAudioCodecBroadcast.audio_codec_inside_video = null;
        File video = TestMedia.video(new File(in, "clip.mp4"), 1, true);
        Robolectric.buildService(CheckAudioCodecInsideVideo.class,
                new Intent(app, CheckAudioCodecInsideVideo.class).putExtra("videopath", video.getPath())).create().startCommand(0, 1);
        pump(() -> VideoAudioCodecBroadcast.audio_codec_inside_video != null);

        assertEquals("aac", VideoAudioCodecBroadcast.audio_codec_inside_video);
        assertFalse(AudioUtils.progressDialog.isShowing());
        assertEquals(CheckAudioCodecInsideVideo.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
