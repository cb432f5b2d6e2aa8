/*
 * Inserts one audio file into another with ffmpeg, as a service that reads the input path, a start
 * and end time and the copied audio's path from its Intent. onStartCommand parses the times,
 * measures the input's duration and looks up the process id, all into fields that the background
 * thread in pasteAudioSegmente reads later. When end_time falls inside the input, the input is cut
 * at end_time and the copy is placed between the two cuts. Otherwise the two whole files are
 * joined, with the copy placed before or after the input. The result is reported as flag 2 or 3
 * and as a broadcast, then the process is killed and the service stopped.
 */
package com.dorsalia.ffmpeg;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.MergeActivity;

import java.util.List;

public class AudioPasteProcess extends Service {

    /**
     * Holds the pid of the last running service whose process name contains "audio_paste_process",
     * or 0 if none matches; sendBroadCast kills this pid.
     */
    private int process_id;
    private String copy_audio_path = "";
    private String endtime;
    private String extension;
    private String outputpath;
    /**
     * start_time and end_time are milliseconds from the Intent; duration is the file length in
     * milliseconds minus 500.
     */
    private long start_time, duration, end_time;
    private String startTime, time;

    @Override
    public void onCreate() {
        // Resets all state so that a failed duration lookup leaves duration at 0.
        start_time = 0;
        duration = 0;
        end_time = 0;
        endtime = "";
        extension = "";
        outputpath = "";
        startTime = "";
        time = null;
    }

    /**
     * Flag 2 is sent on success and 3 on failure.
     */
    public void reportSuccessFlag(Context c, int flag) {
        Intent intent = new Intent(c, SucessFlagGetService.class);
        intent.putExtra("flag", flag);
        intent.putExtra("intent", "video");
        c.startService(intent);
    }

    public void stopservice_self() {
        stop();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input_path = intent.getStringExtra("audiopath");
        startTime = intent.getStringExtra("start_time");
        endtime = intent.getStringExtra("end_time");
        copy_audio_path = intent.getStringExtra("copy_audiopath");
        // Takes the text after the last dot of the trimmed path, so "song.3gpp" gives "3gpp",
        // which is then mapped to "3gp" for the temp file names.
        extension = input_path.trim().substring(input_path.trim().lastIndexOf(".") + 1, input_path.trim().length());
        if (extension.equals("3gpp")) {
            extension = "3gp";
        }
        // The timestamp in the name keeps each run's output file distinct.
        outputpath = AudioUtils.getTempFilePath("paste" + System.currentTimeMillis(), extension);
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // Scans up to 1000 running services; when several match, the last one wins.
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(1000);
        for (int i = 0; i < runningServices.size(); i++) {
            if (runningServices.get(i).process.contains("audio_paste_process")) {
                process_id = runningServices.get(i).pid;
            }
        }
        // Both times accept integer or decimal millisecond strings, so "1500.7" becomes 1500.
        // Without a start_time extra, end_time stays 0 and endtime keeps its raw extra.
        if (startTime != null) {
            try {
                start_time = Long.parseLong(startTime);
            } catch (NumberFormatException e) {
                start_time = (long) Double.parseDouble(startTime);
            }
            try {
                end_time = Long.parseLong(endtime);
            } catch (NumberFormatException e) {
                end_time = (long) Double.parseDouble(endtime);
            }
            // endtime must be in formatted form because it is passed straight to ffmpeg's -ss
            // below.
            startTime = "" + AudioUtils.formatTime(start_time);
            endtime = "" + AudioUtils.formatTime(end_time);
        }
        // If anything in this block throws, duration stays at its earlier value, 0 after onCreate,
        // which sends the paste to the whole-file branch.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(input_path);
            time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time == null) {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(input_path);
                mp.prepare();
                // Muted playback is used only to read the duration when the metadata has none.
                mp.setVolume(0f, 0f);
                mp.start();
                time = mp.getDuration() + "";
                mp.stop();
                mp.release();
            }
            try {
                duration = Long.parseLong(time);
                time = "" + AudioUtils.formatTime(duration);
                // The 500 ms margin makes an end point in the last half second count as the file's
                // end. A 60000 ms file gives 59500, so end_time 59800 appends the copy after the
                // input.
                duration = (duration - 500);
            } catch (NumberFormatException e) {
                duration = (long) Double.parseDouble(time);
                time = "" + AudioUtils.formatTime(duration);
                duration = (duration - 500);
            }
        } catch (Exception e) {
        }
        // The ffmpeg work runs on its own thread, so onStartCommand returns at once.
        pasteAudioSegmente(input_path, this, outputpath);
        return START_NOT_STICKY;
    }

    public void pasteAudioSegmente(final String input_path, final Context c, final String output_path) {
        new Thread(new Runnable() {
            public void run() {

                // Insert the copied audio at end_time, between the two parts of the input
                if (!endtime.equals("00:00:00.000") && end_time < duration) {

                    // Part one runs from the start of the input up to end_time.
                    String firstpart_endtime = AudioUtils.formatTime(end_time);
                    // Adds back the 500 taken off duration, so the second part runs to the file's
                    // end: for a 60000 ms file split at 20000, it starts at 20000 and lasts 40000.
                    String secondpart_duration = AudioUtils.formatTime(duration + 500 - end_time);
                    String firstpart_path = AudioUtils.getTempFilePath("part1", extension);
                    String secondpart_path = AudioUtils.getTempFilePath("part2", extension);
                    // The concat list order is part one, the copy, then part two. A null copy path
                    // repeats part one in the middle.
                    MergeActivity.writeCommandFile("file '" + firstpart_path + "'\n" + "file '" + (copy_audio_path == null ? firstpart_path : copy_audio_path) + "'\n" + "file '" + secondpart_path + "'\n");
                    String commandFile = MergeActivity.getCommandFilePath();
                    // The && chain stops at the first failed ffmpeg step. Each cut copies the
                    // audio stream without re-encoding and drops any video.
                    boolean success = (Videokit.getInstance().process(new String[]{"-i", input_path, "-t", firstpart_endtime, "-vn", "-c:a", "copy", "-y", firstpart_path }) &&
                            Videokit.getInstance().process(new String[]{"-i", input_path, "-ss", endtime, "-t", secondpart_duration, "-vn", "-c:a", "copy", "-y", secondpart_path }) &&
                            Videokit.getInstance().process(new String[]{"-f", "concat", "-i", commandFile, "-codec", "copy", "-y", output_path }));
                    if (!success) {
                        reportSuccessFlag(c, 3);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", c);
                    } else {
                        reportSuccessFlag(c, 2);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", c);
                    }
                } else {
                    String mp3FileName1, mp3FileName2;
                    // End at or past the input's end puts the copy after the input. Otherwise, as
                    // when endtime is "00:00:00.000", it puts the copy before the input.
                    if (end_time >= duration) {
                        mp3FileName1 = input_path;
                        mp3FileName2 = copy_audio_path;
                    } else {
                        mp3FileName1 = copy_audio_path;
                        mp3FileName2 = input_path;
                    }
                    MergeActivity.writeCommandFile("file '" + mp3FileName1 + "'\n" + "file '" + mp3FileName2 + "'\n");
                    String commandFile = MergeActivity.getCommandFilePath();
                    if (!Videokit.getInstance().process(new String[]{"-f", "concat", "-i", commandFile, "-codec", "copy", "-y", output_path }))
                    {
                        reportSuccessFlag(c, 3);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", c);
                    } else {
                        reportSuccessFlag(c, 2);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", c);
                    }
                }
                stopservice_self();
            }
        }).start();
    }

    /**
     * The broadcast carries the outputpath field rather than the output_path argument. The pid
     * passed in is killed only after the broadcast is sent.
     */
    public void sendBroadCast(int pid, String broadcastValue, String status, Context c) {
        final Intent i = new Intent();
        i.setAction(broadcastValue);
        i.putExtra("status", status);
        i.putExtra("input_path", outputpath);
        i.putExtra("flag", "past");
        c.sendBroadcast(i);
        android.os.Process.killProcess(pid);
        c.stopService(new Intent(c, AudioPasteProcess.class));
    }

    public void stop() {
        AudioPasteProcess.this.stopSelf();
    }
}
