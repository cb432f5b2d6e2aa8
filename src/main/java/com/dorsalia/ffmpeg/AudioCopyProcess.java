/*
 * A started service that copies a time range of an audio file into a new temporary file by running
 * a stream-copy command through Videokit on a background thread. onStartCommand reads the path and
 * the start and end extras, takes the extension (3gpp becomes 3gp), picks a temporary output path,
 * finds the pid of the running service whose process name contains "audio_copy_process", and turns
 * the numeric times into a formatted start and a formatted length. The worker thread reports flag
 * 2 or 3 to SucessFlagGetService and broadcasts the result with the output path. sendBroadCast
 * then kills the found process and stops the service.
 */
package com.dorsalia.ffmpeg;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import fortune.audiocutter.audioeditor.AudioUtils;

import java.util.List;

public class AudioCopyProcess extends Service {

    /**
     * Pid found in onStartCommand and later passed to killProcess; it stays 0 if no running
     * service's process name matches.
     */
    private int process_id;
    /**
     * Holds the raw end extra, then the formatted length of the range (end minus start).
     */
    private String endtime = "";
    private String extension = "";
    private String outputpath = "";
    private String startTime = "";
    private long start_time = 0, end_time = 0;

    /**
     * Starts SucessFlagGetService with the given flag, which is 2 on success and 3 on failure in
     * this file, plus a fixed "intent" extra of "video".
     */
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
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent.getStringExtra("audiopath");
        startTime = intent.getStringExtra("start_time");
        endtime = intent.getStringExtra("end_time");

        // Takes the text after the last dot, so "music/song.mp3" gives "mp3"; with no dot,
        // lastIndexOf is -1 and the whole trimmed path is taken.
        extension = path.trim().substring(
                path.trim().lastIndexOf(".") + 1, path.trim().length());
        if (extension.equals("3gpp")) {
            extension = "3gp";
        }

        outputpath = AudioUtils.getTempFilePath("copy" + System.currentTimeMillis(), extension);

        // Find the pid of the process this service runs in
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 1000 running services; if several match, the last match wins.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
        for (int i = 0; i < services.size(); i++) {
            if ((services.get(i).process).contains("audio_copy_process")) {
                process_id = services.get(i).pid;
            }
        }

        if (startTime != null) {

            // Tries a whole number first and falls back to a decimal that is truncated, so
            // "1500.7" becomes 1500.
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
            // The -t option takes a length rather than an end point, so start 5000 and end 20000
            // become formatTime(15000).
            endtime = "" + AudioUtils.formatTime(end_time - start_time);
        }

        copyAudioSegmente(path, this, outputpath);

        // START_NOT_STICKY: the system does not restart the service with a null intent after the
        // process is killed.
        return START_NOT_STICKY;
    }

    public void sendBroadCast(int processId, String broadcastValue,
                              String status, Context context) {
        Intent in = new Intent();
        in.setAction(broadcastValue);
        in.putExtra("status", status);
        in.putExtra("input_path", outputpath);
        in.putExtra("flag", "copy");
        context.sendBroadcast(in);
        // The broadcast is sent before the process is killed, so the receiver still gets the
        // result.
        android.os.Process.killProcess(processId);
        context.stopService(new Intent(context, AudioCopyProcess.class));
    }

    public void copyAudioSegmente(final String input_path, final Context context, final String output_path) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The start is compared in its formatted form, so a zero start omits -ss and reads
                // from the beginning.
                if (startTime.equals("00:00:00.000")) {

                    // -vn drops any video stream, -c:a copy keeps the audio without re-encoding,
                    // and -y overwrites the output file.
                    String[] command = {"-i", input_path, "-t", endtime, "-vn", "-c:a", "copy", "-y", output_path};

                    if (Videokit.getInstance().process(command)) {
                        stopservice_self();
                        reportSuccessFlag(context, 2);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", context);
                    } else {
                        // This branch does not call stopservice_self, but sendBroadCast still
                        // stops the service through stopService.
                        reportSuccessFlag(context, 3);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
                    }
                } else {
                    String[] command = {"-i", input_path, "-ss", startTime, "-t", endtime, "-vn", "-c:a", "copy", "-y", output_path};

                    if (Videokit.getInstance().process(command)) {
                        stopservice_self();
                        reportSuccessFlag(context, 2);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "success", context);
                    } else {
                        reportSuccessFlag(context, 3);
                        sendBroadCast(process_id, "com.dorsalia.audio_cut_broadcast", "fail", context);
                    }
                }
            }
        }).start();
    }

    public void stop() {
        stopSelf();
    }
}
