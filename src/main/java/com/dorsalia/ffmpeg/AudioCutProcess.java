/*
 * Removes a selected time range from an audio file and keeps the rest, running stream-copy
 * commands through Videokit on a background thread. onStartCommand does the same setup as the copy
 * service, but it keeps the end as a formatted position rather than a length. It also reads the
 * total duration from MediaMetadataRetriever or, if that returns null, from a muted MediaPlayer,
 * and stores it as 500 less. The worker picks one of three cases: with a zero start it keeps the
 * tail; with an end before the duration it keeps the head and the tail as two part files joined
 * through a concat list; otherwise it keeps only the head. Each outcome reports flag 2 or 3 and
 * broadcasts with flag "cut", which kills the found process and stops the service.
 */
package com.dorsalia.ffmpeg;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;

import fortune.audiocutter.audioeditor.MergeActivity;
import fortune.audiocutter.audioeditor.AudioUtils;

import java.util.List;

public class AudioCutProcess extends Service {

    /**
     * duration holds the file length minus 500, or stays 0 if reading it failed; end_time and
     * start_time hold the raw numeric selection bounds.
     */
    private long duration = 0, end_time = 0;
    /**
     * Holds the raw end extra, then the formatted end position; unlike in the copy service, it is
     * not a length.
     */
    private String endtime = "";
    private String extension = "";
    private int process_id;
    private String outputpath = "";
    private String startTime = "";
    private long start_time = 0;
    /**
     * The duration as read, then formatted; no other code in this file reads it.
     */
    private String time = null;

    public void reportSuccessFlag(Context context, int flag) {
        Intent callintent = new Intent(context, SucessFlagGetService.class);
        callintent.putExtra("flag", flag);
        callintent.putExtra("intent", "video");
        context.startService(callintent);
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
        String path = intent.getStringExtra("audiopath");
        startTime = intent.getStringExtra("start_time");
        endtime = intent.getStringExtra("end_time");

        extension = path.trim().substring(
                path.trim().lastIndexOf(".") + 1, path.trim().length());
        if (extension.equals("3gpp")) {
            extension = "3gp";
        }

        outputpath = AudioUtils.getTempFilePath("cuttest" + System.currentTimeMillis(), extension);

        // Find the pid of the process this service runs in
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
        for (int i = 0; i < services.size(); i++) {
            // Matches the process name "audio_cut_process"; the last match wins and the pid stays
            // 0 if none matches.
            if ((services.get(i).process).contains("audio_cut_process")) {
                process_id = services.get(i).pid;
            }
        }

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

            startTime = "" + AudioUtils.formatTime(start_time);
            // The end is kept as a position because the worker computes the lengths it needs from
            // end_time and duration.
            endtime = "" + AudioUtils.formatTime(end_time);
        }

        // Any exception while reading the duration is ignored, leaving duration at its earlier
        // value, which is 0 on a new instance.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time == null) {
                // Fallback: prepare and briefly start a muted player only to read getDuration,
                // then stop and release it.
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.prepare();
                mp.setVolume(0, 0);
                mp.start();
                time = "" + mp.getDuration();
                mp.stop();
                mp.release();
            }

            try {
                duration = Long.parseLong(time);
                time = "" + AudioUtils.formatTime(duration);
                // The formatted time uses the full value, and the 500 is taken off afterwards, so
                // 60000 is stored as 59500.
                duration = duration - 500;
            } catch (NumberFormatException e) {
                duration = (long) Double.parseDouble(time);
                time = "" + AudioUtils.formatTime(duration);
                duration = duration - 500;
            }

        } catch (Exception ignored) {
        }

        cutAudioSegmente(path, this, outputpath);

        return START_NOT_STICKY;
    }

    public void sendBroadCast(int processId, String broadcastValue,
                              String status, Context context) {
        Intent in = new Intent();
        in.setAction(broadcastValue);
        in.putExtra("status", status);
        in.putExtra("flag", "cut");
        in.putExtra("input_path", outputpath);
        context.sendBroadcast(in);
        android.os.Process.killProcess(processId);
        context.stopService(new Intent(context, AudioCutProcess.class));
    }

    public void cutAudioSegmente(final String input_path, final Context context, final String output_path) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A zero start means the removed range is the head, so only end_time to the file's
                // end is kept. The 500 taken off duration is added back, so end 10000 and duration
                // 59500 give -ss 10000 and -t 50000.
                if (startTime.equals("00:00:00.000")) {

                        // The worker overwrites startTime and endtime with the tail's start and
                        // length before building the command.
                        startTime = AudioUtils.formatTime(end_time);
                        endtime = AudioUtils.formatTime(duration + 500 - end_time);

                        String[] command2 = {"-i", input_path, "-ss", startTime, "-t", endtime, "-vn", "-c:a", "copy", "-y", output_path};

                        // Only success returns here; a failed command falls through to the shared
                        // failure report at the end of run.
                        if (Videokit.getInstance().process(command2)) {
                            stopservice_self();
                            reportSuccessFlag(context, 2);
                            sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", context);
                            return;
                        }

                } else {
                    // The selection ends before the file's end, so the head [0, start) and the
                    // tail from end to the file's end are kept and joined.
                    if (end_time < duration) {

                        String headDuration = AudioUtils.formatTime(start_time);
                        // The tail runs to the file's end, 500 past duration. For example, start
                        // 5000, end 20000 and duration 59500 give a head of 5000 and a tail of
                        // 40000. The tail's -ss uses endtime, which is end_time as formatted above.
                        String tailDuration = AudioUtils.formatTime(duration + 500 - end_time);

                        String part1File = AudioUtils.getTempFilePath("part1", extension);
                        String part2File = AudioUtils.getTempFilePath("part2", extension);

                        // List file for ffmpeg's concat demuxer
                        String commandFileText = "file '" + part1File + "'\nfile '" + part2File + "'\n";

                        // The list is written before the part files exist; the concat demuxer
                        // reads it only when command3 runs.
                        MergeActivity.writeCommandFile(commandFileText);

                        String commandFile = MergeActivity.getCommandFilePath();

                        // The head runs from 0 for start_time, so start 5000 gives -t
                        // formatTime(5000).
                        String[] command1 = {"-i", input_path, "-t", headDuration, "-vn", "-c:a", "copy", "-y", part1File};
                        if (Videokit.getInstance().process(command1)) {

                            String[] command2 = {"-i", input_path, "-ss", endtime, "-t", tailDuration, "-vn", "-c:a", "copy", "-y", part2File};
                            if (Videokit.getInstance().process(command2)) {

                                // The concat demuxer joins part1 and part2 in list order, and
                                // -codec copy avoids re-encoding.
                                String[] command3 = {"-f", "concat", "-i", commandFile, "-codec", "copy", "-y", output_path};

                                if (Videokit.getInstance().process(command3)) {
                                    reportSuccessFlag(context, 2);
                                    stopservice_self();
                                    sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", context);
                                    return;
                                } else {
                                    reportSuccessFlag(context, 3);
                                    stopservice_self();
                                    sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
                                    return;
                                }

                            } else {
                                reportSuccessFlag(context, 3);
                                stopservice_self();
                                sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
                                return;
                            }
                        } else {
                            reportSuccessFlag(context, 3);
                            stopservice_self();
                            sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
                            return;
                        }
                    } else {
                        // When the end reaches or passes duration, only the head is kept: -t
                        // startTime from 0. For example, start 30000, end 59600 and duration 59500
                        // keep the first 30000.
                        String[] command1 = {"-i", input_path, "-t", startTime, "-vn", "-c:a", "copy", "-y", output_path};
                        if (Videokit.getInstance().process(command1)) {
                            reportSuccessFlag(context, 2);
                            stopservice_self();
                            sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", context);
                            return;
                        }
                    }
                }
                // Reached when the single command of the zero-start case or the head-only case
                // fails; it does not call stopservice_self, but sendBroadCast still stops the
                // service.
                reportSuccessFlag(context, 3);
                sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
            }
        }).start();
    }

    public void stop() {
        stopSelf();
    }

}
