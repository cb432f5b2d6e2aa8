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
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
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
    public void mergeOfSameCodecJoinsTheListedFiles() throws Exception {
        File a = tone("a.mp3", 1), b = tone("b.mp3", 1);
        File list = new File(in, "list.txt");
        try (FileWriter w = new FileWriter(list)) {
            w.write("file '" + a + "'\nfile '" + b + "'\n");
        }
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", "merge").putExtra("song_name", "joined")
                .putExtra("filepath", list.getPath()).putExtra("mext", "mp3")
                .putStringArrayListExtra("audiolist", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        job(intent);

        File merged = new File(out, "Merged/joined.mp3");
        assertEquals(2, reported);
        assertEquals(2.0, TestMedia.duration(merged), 0.15);
        assertEquals("AudioMerge", TestMedia.tag(merged, "album"));
    }

    @Test
    public void mergeOfMixedCodecsWithTransitionReencodesToOneMp3() throws Exception {
        File a = tone("a.mp3", 1);
        File b = TestMedia.tone(new File(in, "b.wav"), 1.5);
        TestMedia.register(b, "b", "al", "ar");
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", "dmerge").putExtra("transition", "1")
                .putExtra("outputpath", "both")
                .putStringArrayListExtra("audiolist", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        job(intent);

        File merged = new File(out, "Merged/both.mp3");
        assertEquals(2, reported);
        assertEquals(2.5, TestMedia.duration(merged), 0.15);
        assertEquals("mp3", probe(merged, "stream=codec_name"));
        assertEquals("both", TestMedia.tag(merged, "title"));
    }

    @Test
    public void changeMetadataWritesTagsAndCover() throws Exception {
        File song = tone("song.mp3", 1);
        File cover = new File(in, "cover.png");
        TestMedia.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=32x32", "-frames:v", "1", cover.getPath());
        job("changemetadata", "audiopath", song.getPath(), "imageurl", cover.getPath(), "title", "New",
                "artistname", "Someone", "albumname", "Album", "genere", "Pop", "year", "2020", "track", "3", "disk", "1");

        File tagged = new File(out, "MetadataChanged/New.mp3");
        assertEquals(2, reported);
        assertEquals("Someone", TestMedia.tag(tagged, "artist"));
        assertEquals("Album", TestMedia.tag(tagged, "album"));
        assertEquals("mp3\npng", probe(tagged, "stream=codec_name"));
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
    public void mixingTrimsBothInputsAndMixesThem() throws Exception {
        File a = tone("a.mp3", 3), b = tone("b.mp3", 2);
        Intent intent = new Intent(app, servicestart.class).putExtra("flag", "mixing")
                .putStringArrayListExtra("path", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())))
                .putExtra("firstsongvolume", "50").putExtra("secondsongvolume", "100").putExtra("outputpath", "mix")
                .putExtra("mix_according_duration", "longest").putExtra("start_time1", "1000").putExtra("end_time1", "3000")
                .putExtra("start_time2", "0").putExtra("end_time2", "1000");
        job(intent);

        File mixed = new File(out, "Mixed/mix.mp3");
        assertEquals(2, reported);
        assertEquals(2.0, TestMedia.duration(mixed), 0.15);
        assertEquals("AudioMix", TestMedia.tag(mixed, "album"));
    }

    @Test
    public void videoToMp3ExtractsTheChosenRange() throws Exception {
        File video = TestMedia.video(new File(in, "clip.mp4"), 2, true);
        job("videotomp3", "inputpath", video.getPath(), "title", "sound", "audiocodec", "MP3",
                "quality", "128k_CBR", "sTime", "500", "eTime", "1500");

        File audio = new File(out, "VideoToAudio/sound.mp3");
        assertEquals(2, reported);
        assertEquals(1.0, TestMedia.duration(audio), 0.1);
        assertEquals("mp3", probe(audio, "stream=codec_name"));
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

    /** Runs an editor service as the editors start it and waits for AudioCutBroadcastRecever. */
    private void edit(Class<? extends Service> type, File song, String start, String end, String copied) throws Exception {
        app.registerReceiver(new AudioCutBroadcastRecever(), new IntentFilter("com.dorsalia.audio_cut_broadcast"));
        AudioCutBroadcastRecever.count = 0;
        AudioUtils.progressDialog = new ProgressDialog(MainActivity.instance);
        AudioUtils.progressDialog.show();
        Intent intent = new Intent(app, type).putExtra("start_time", start).putExtra("end_time", end)
                .putExtra("audiopath", song.getPath()).putExtra("copy_audiopath", copied);
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        pump(() -> AudioCutBroadcastRecever.count == 1 && reported != 0);
    }

    @Test
    public void cutRemovesTheSelection() throws Exception {
        edit(AudioCutProcess.class, tone("song.mp3", 3), "1000", "2000", null);
        // the tail is taken up to half a second before the file's end

        assertEquals(2, reported);
        File[] temp = new File(AudioUtils.getTempDir()).listFiles((d, n) -> n.startsWith("cuttest"));
        assertEquals(1, temp.length);
        assertEquals(1.5, TestMedia.duration(temp[0]), 0.15);
    }

    @Test
    public void copyKeepsTheSelectionForPaste() throws Exception {
        edit(AudioCopyProcess.class, tone("song.mp3", 2), "500", "1500", null);

        assertEquals(2, reported);
        assertEquals(1.0, TestMedia.duration(new File(AudioUtils.currentPath)), 0.1);
        assertFalse(AudioUtils.progressDialog.isShowing());
    }

    @Test
    public void pasteInsertsTheCopiedClip() throws Exception {
        File clip = tone("clip.mp3", 1);
        edit(AudioPasteProcess.class, tone("song.mp3", 2), "1000", "1000", clip.getPath());
        // head, clip, then the tail up to half a second before the end

        assertEquals(2, reported);
        File[] temp = new File(AudioUtils.getTempDir()).listFiles((d, n) -> n.startsWith("paste"));
        assertEquals(2.5, TestMedia.duration(temp[0]), 0.15);
    }
}
