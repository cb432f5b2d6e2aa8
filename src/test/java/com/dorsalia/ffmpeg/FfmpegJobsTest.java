/*
 * Runs the audio jobs end to end under Robolectric, with media files made and read through
 * TestMedia. Each test builds the intent a screen would send and starts the service; pump then
 * starts every service that chain queues until a condition holds. pump records the flag extra of
 * each SucessFlagGetService start in reported, which the tests read as the outcome: 2 on success,
 * 3 on failure. Output lands under AudioEditorCutter on external storage, and lengths are checked
 * to within 0.1 s. Editor services that end their own process run with the EndingProcess shadow,
 * which ends only the calling thread.
 */
package com.dorsalia.ffmpeg;

import android.app.ActivityManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.MergeActivity;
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
    /**
     * Inputs are created under "in"; "out" is the root the jobs write to.
     */
    private File in, out;
    /** The success flag a worker last reported to SucessFlagGetService. */
    private int reported;

    @Before
    public void setUp() {
        TestMedia.install();
        app = RuntimeEnvironment.getApplication();
        // The activity is only built, not created, and fills the static instance that the dialog
        // test uses; tearDown clears it so it does not leak into the next test.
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

    /**
     * Each round drains the started-service queue, so services started by services in that round
     * are run too. It then runs the main looper's pending tasks and sleeps 20 ms so worker threads
     * can progress. It fails after 60 s.
     */
    private void pump(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("job still running", System.currentTimeMillis() < end);
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // The service class comes from the intent's component name.
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                if (type == SucessFlagGetService.class) {
                    // The flag is read before the service runs; the default 0 means nothing has
                    // been reported yet, which is what the pump conditions wait on.
                    reported = next.getIntExtra("flag", 0);
                }
                // Create and start command with flags 0 and start id 1, as the system would
                // deliver it.
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts servicestart as the screens do and waits until it stops itself. */
    private servicestart job(String flag, String... extras) throws Exception {
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", flag);
        // Extras come as key/value pairs, so the array must have even length.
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

    /** Starts a worker service directly, as the system would for the intent a screen sends. */
    private <T extends Service> T start(Class<T> type, Intent intent) {
        // setClass sets the component to the requested service.
        return Robolectric.buildService(type, intent.setClass(app, type)).create().startCommand(0, 1).get();
    }

    private static Intent edit(File song, String start, String end) {
        // Editor ranges are given as millisecond strings.
        return new Intent().putExtra("audiopath", song.getPath()).putExtra("start_time", start).putExtra("end_time", end);
    }

    /**
     * Runs an editor service as on a phone, in its own process, which its result broadcast ends
     * (see EndingProcess); returns the outcome the service reported.
     */
    private int inOwnProcess(Class<? extends Service> type, String process, Intent intent) throws Exception {
        // ActivityManager lists one running service in process "package:process" with pid 4242,
        // and ShadowProcess reports 4242 as the own pid, so a killProcess of that pid matches
        // myPid in EndingProcess.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.process = app.getPackageName() + ":" + process;
        info.pid = 4242;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        ShadowProcess.setPid(info.pid);
        start(type, intent);
        // reported starts at 0 because JUnit makes a fresh test instance for each test method.
        pump(() -> reported != 0);
        return reported;
    }

    private File temp(String prefix) {
        // Takes the first file in .Temp whose name starts with the prefix; each test expects
        // exactly one.
        return new File(out, ".Temp").listFiles((dir, name) -> name.startsWith(prefix))[0];
    }

    /** As on a phone, killing the own process ends the thread that asks for it. */
    @Implements(android.os.Process.class)
    public static class EndingProcess extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            // Only a kill of the own pid throws; ThreadDeath ends the thread that asked, and other
            // pids are ignored.
            if (pid == android.os.Process.myPid()) {
                throw new ThreadDeath();
            }
        }
    }

    private static String probe(File f, String entry) {
        // The output format prints only the bare value, with no section wrapper and no key.
        return TestMedia.run("ffprobe", "-v", "error", "-show_entries", entry, "-of", "default=nw=1:nk=1", f.getAbsolutePath());
    }

    @Test
    public void trimKeepsTheRangeAndTheProgressScreenEndsWithANotificationAndPlaysIt() throws Exception {
        File song = tone("song.mp3", 3);
        // The range 1000 to 2500 ms gives the 1.5 s checked below.
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", "trim").putExtra("audioUrl", song.getPath())
                .putExtra("song_name", "cut").putExtra("startTime", "1000").putExtra("endTime", "2500");
        servicestart s = Robolectric.buildService(servicestart.class, intent).create().startCommand(0, 1).get();
        // The service opens the progress screen first; it is then set up from that same intent.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(progressShowActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<progressShowActivity> progress = Robolectric.buildActivity(progressShowActivity.class, screen).setup();
        Button button = progress.get().findViewById(R.id.nbtnCancel);
        // Done only once the service has stopped itself and the progress button has switched its
        // tag to "play".
        pump(() -> shadowOf(s).isStoppedBySelf() && "play".equals(button.getTag()));

        File trimmed = new File(out, "Trimmed/cut.mp3");
        assertEquals(2, reported);
        assertEquals(1.5, TestMedia.duration(trimmed), 0.1);
        assertEquals("cut", TestMedia.tag(trimmed, "title"));
        assertEquals("AudioTrim", TestMedia.tag(trimmed, "album"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));
        // The wake lock is held while the progress screen lives and is released once it is
        // destroyed (checked at the end).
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
        // The source file does not exist.
        job("trim", "audioUrl", new File(in, "gone.mp3").getPath(), "song_name", "none",
                "startTime", "0", "endTime", "1000");

        assertEquals(3, reported);
        assertFalse(new File(out, "Trimmed/none.mp3").exists());
    }

    @Test
    public void convertFormatToM4aEncodesAac() throws Exception {
        File song = tone("song.wav", 1);
        // The flag "convertformate" and the extra "formate" are used as the service spells them.
        job("convertformate", "audiopath", song.getPath(), "title", "conv", "formate", "m4a");

        File converted = new File(out, "Format Conversion/conv.m4a");
        assertEquals(2, reported);
        assertEquals("aac", probe(converted, "stream=codec_name"));
        assertEquals(1.0, TestMedia.duration(converted), 0.1);
    }

    @Test
    public void codecProbeBroadcastsTheAudioCodecAndStopsItself() throws Exception {
        // The receiver writes the codec into a static field, which pump polls.
        app.registerReceiver(new VideoAudioCodecBroadcast(), new IntentFilter("com.dorsalia.videoToAudioCodecBroadcast"));
        // The dialog is shown first so the test can check that the job dismisses it.
        AudioUtils.progressDialog = new ProgressDialog(MainActivity.instance);
        AudioUtils.progressDialog.show();
        // The static field outlives earlier tests, so it is reset before pump waits for it to
        // become non-null.
        VideoAudioCodecBroadcast.audio_codec_inside_video = null;
        File video = TestMedia.video(new File(in, "clip.mp4"), 1, true);
        Robolectric.buildService(CheckAudioCodecInsideVideo.class,
                new Intent(app, CheckAudioCodecInsideVideo.class).putExtra("videopath", video.getPath())).create().startCommand(0, 1);
        pump(() -> VideoAudioCodecBroadcast.audio_codec_inside_video != null);

        assertEquals("aac", VideoAudioCodecBroadcast.audio_codec_inside_video);
        assertFalse(AudioUtils.progressDialog.isShowing());
        // The stopped-service queue shows the probe stopped itself.
        assertEquals(CheckAudioCodecInsideVideo.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void copyFromALaterStartReportsSuccessBeforeItsProcessEnds() throws Exception {
        // Copying 1000 to 2000 ms of a 3 s tone should leave 1 s in the temp file.
        assertEquals(2, inOwnProcess(AudioCopyProcess.class, "audio_copy_process",
                edit(tone("song.mp3", 3), "1000", "2000")));
        assertEquals(1.0, TestMedia.duration(temp("copy")), 0.1);
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void failedCopyReportsFailureBeforeItsProcessEnds() throws Exception {
        assertEquals(3, inOwnProcess(AudioCopyProcess.class, "audio_copy_process",
                edit(new File(in, "gone.mp3"), "1000", "2000")));
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void cutOfAMiddleRangeKeepsTheTailToTheEndAndReportsSuccess() throws Exception {
        // Cutting 1 s out of the middle of 3 s leaves 2 s only if the tail from 2 s to the end is
        // kept.
        assertEquals(2, inOwnProcess(AudioCutProcess.class, "audio_cut_process",
                edit(tone("song.mp3", 3), "1000", "2000")));
        assertEquals(2.0, TestMedia.duration(temp("cuttest")), 0.1);
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void failedCutReportsFailureBeforeItsProcessEnds() throws Exception {
        assertEquals(3, inOwnProcess(AudioCutProcess.class, "audio_cut_process",
                edit(new File(in, "gone.mp3"), "1000", "2000")));
    }

    @Test
    @Config(shadows = EndingProcess.class)
    public void pasteInTheMiddleKeepsTheTailToTheEndAndReportsSuccess() throws Exception {
        File clip = tone("clip.mp3", 1);
        // Start and end are both 1000, so the 1 s clip is inserted at 1 s into 3 s, giving 4 s.
        assertEquals(2, inOwnProcess(AudioPasteProcess.class, "audio_paste_process",
                edit(tone("song.mp3", 3), "1000", "1000").putExtra("copy_audiopath", clip.getPath())));
        assertEquals(4.0, TestMedia.duration(temp("paste")), 0.1);
    }

    @Test
    public void trimStopsItsRunningService() throws Exception {
        // This service takes its range as hh:mm:ss.mmm, here 0 to 1 s.
        TrimSegments trim = start(TrimSegments.class, new Intent().putExtra("audiopath", tone("song.mp3", 2).getPath())
                .putExtra("mintime", "00:00:00.000").putExtra("maxtime", "00:00:01.000")
                .putExtra("audioname", new File(in, "t.mp3").getPath()).putExtra("song_name", "t"));
        pump(() -> shadowOf(trim).isStoppedBySelf() && reported != 0);

        assertEquals(2, reported);
    }

    @Test
    public void convertStopsItsRunningService() throws Exception {
        convertAudioFormat convert = start(convertAudioFormat.class, new Intent().putExtra("audiopath", tone("song.wav", 1).getPath())
                .putExtra("outputpath", new File(in, "c.mp3").getPath()).putExtra("song_title", "c"));
        pump(() -> shadowOf(convert).isStoppedBySelf() && reported != 0);

        assertEquals(2, reported);
    }

    @Test
    public void mixStopsItsRunningService() throws Exception {
        ArrayList<String> songs = new ArrayList<>(Arrays.asList(tone("a.mp3", 1).getPath(), tone("b.mp3", 1).getPath()));
        // Two 1 s tones at volume 50 each, mixed by the longest duration.
        MixAudioWithVolume mix = start(MixAudioWithVolume.class, new Intent().putStringArrayListExtra("path", songs)
                .putExtra("firstsongvolume", "50").putExtra("secondsongvolume", "50")
                .putExtra("start_time1", "0").putExtra("start_time2", "0").putExtra("end_time1", "1000").putExtra("end_time2", "1000")
                .putExtra("outputpath", new File(in, "m.mp3").getPath()).putExtra("song_title", "m").putExtra("mix_according_duration", "longest"));
        pump(() -> shadowOf(mix).isStoppedBySelf() && reported != 0);

        assertEquals(2, reported);
    }

    @Test
    public void aSecondMergeReportsOnlyItsOwnLengthAndEachMergeStopsItsService() throws Exception {
        ArrayList<String> songs = new ArrayList<>(Arrays.asList(tone("a.mp3", 1).getPath(), tone("b.mp3", 1).getPath()));
        // The command file lists both songs, one "file 'path'" line each.
        MergeActivity.writeCommandFile("file '" + songs.get(0) + "'\nfile '" + songs.get(1) + "'\n");
        // Each start gets its own list, as it would across processes: the service empties the old one.
        Supplier<Intent> merge = () -> new Intent().putExtra("filepath", MergeActivity.getCommandFilePath())
                .putStringArrayListExtra("audiolist", new ArrayList<>(songs))
                .putExtra("audiopath", new File(in, "merged.mp3").getPath()).putExtra("song_title", "m");
        mergeAudiosamecodec first = start(mergeAudiosamecodec.class, merge.get());
        pump(() -> shadowOf(first).isStoppedBySelf() && reported != 0);
        // The first run's total is kept and reported reset, so the second pump waits for the
        // second run's own report.
        String total = progressService.TotalTime;
        reported = 0;
        mergeAudiosamecodec second = start(mergeAudiosamecodec.class, merge.get());
        pump(() -> shadowOf(second).isStoppedBySelf() && reported != 0);

        assertEquals(2, reported);
        // Equal totals show that the second merge did not add onto the first run's length.
        assertEquals(total, progressService.TotalTime);
    }
}
