/*
 * Runs audio-editing jobs as a foreground service. The service hands each job to a separate worker
 * service and watches it until it ends. onStartCommand reads the "flag" extra, builds an output
 * path under the AudioEditorCutter folder, and calls one of seven start methods. Each start method
 * sends extras to its worker, opens progressShowActivity, publishes the input and output paths in
 * MyResources, and starts a polling thread. That thread parses the shared progress file through
 * readFile, which keeps the last out_time_ms in lastOutTimeMs for progresscal, and watches the
 * Settings success flag: 2 runs the completion steps, and 3 kills the worker and turns itself into
 * 2. Before KitKat, the path helpers share one rule for choosing between secondary and primary
 * storage.
 */
package com.dorsalia.ffmpeg;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.audioeditor.MainActivity;
import fortune.audiocutter.audioeditor.MergeActivity;
import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.AudioFile;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Front end for every audio job. onStartCommand picks a worker service by the "flag" extra, opens
 * progressShowActivity, and starts a thread that polls the progress file and the success flag in
 * Settings until the job ends. outputpath, extension, counter and workerPid are shared by all jobs, so a
 * job started before the previous one ends overwrites them.
 */
public class servicestart extends Service {
    /**
     * Per-job values taken from the start intent. outputpath is the target file of the running
     * job; the polling thread reads it for the media scan and sets it to null once the job
     * completes.
     */
    String audiopath, outputpath, title, startt, endt;
    /**
     * Extras copied from the start intent for the trim, mix and metadata jobs. Because these are
     * fields, a value not sent by a later intent keeps whatever an earlier job stored.
     */
    String firstsongvolume, secondsongvolume, song_url, songname, imageurl, albumname, artistname, genere, year, tracknumber, disknumber;
    /**
     * Both values are in milliseconds. After parsing in the trim branch, endtime holds the length
     * of the cut rather than its end point.
     */
    long endtime, starttime;
    /**
     * counter counts passes of the polling loop, and the loop looks up workerPid from the second
     * pass on. workerPid is the process id of the worker, which is killed on completion or cancel.
     */
    int counter = 0, workerPid;
    /**
     * Static because the static path helpers getTrimmedPath, getMetadataChangedPath,
     * getMergeAudioPath and getMixedPath append it as the file suffix. It must therefore be set
     * before those calls. The cancel path resets it to "mp3".
     */
    static String extension = "mp3";
    /**
     * Text of the last out_time_ms value that readFile parsed. onStartCommand resets it to "00"
     * for each job, and progresscal reads it through getLastOutTime.
     */
    static String lastOutTimeMs = "00";
    /**
     * Assigned at the top of onStartCommand, before any polling thread starts, so the threads can
     * read it without a null check.
     */
    Settings settings;
    /**
     * Static so that other classes can see it. onStartCommand clears it, and readFile sets it when
     * progress=end is the last line of the progress file.
     */
    public static boolean flag_complete;
    /**
     * Built once in onCreate and used both for nm.notify and for startForeground.
     */
    Notification myNotification;
    /**
     * flag selects the job branch in onStartCommand. filepath is only read for the "merge" job and
     * is forwarded to mergeAudiosamecodec.
     */
    String flag = "", filepath = "";
    /**
     * Input paths of the mixing job. The dmerge branch uses a local list of the same name and
     * leaves this field alone.
     */
    List<String> list;
    /**
     * Obtained in onCreate, so onDestroy can cancel the notification without looking the manager
     * up again.
     */
    NotificationManager nm;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The job's notification under id 0, which the worker services post too, goes with the job.
        nm.cancel(0);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        // Kept in a field because onDestroy cancels the id-0 notification through the same
        // manager.
        nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


        // Android 8.0 and later need a channel before notifying; older versions build
        // through NotificationCompat without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Oreo

            // The builder below must name the same channel id that is created here, or Android 8.0
            // and later will not show the notification.
            String channelId = "default";
            NotificationChannel channel = new NotificationChannel(channelId, "hello", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("hello");
            channel.enableLights(true);
            channel.setShowBadge(true);

            nm.createNotificationChannel(channel);

            // Tapping the notification reopens progressShowActivity. FLAG_CANCEL_CURRENT replaces
            // any earlier pending intent that used request code 0 for the same activity.
            myNotification = new Notification.Builder(this,channelId)
                    .setContentTitle("Merge Videos Editor Notification")
                    .setContentText("Video generation in Progress...")
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
                    .setSmallIcon(R.drawable.ic_launcher).build();


        } else {

            // This builder takes no channel, which matches the pre-Oreo branch.
            myNotification = new NotificationCompat.Builder(this)

                    .setContentTitle("Merge Videos Editor Notification")
                    .setContentText("Video generation in Progress...")
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
                    .setSmallIcon(R.drawable.ic_launcher).build();
        }

        // The same notification is posted under id 0 here and again under id 200 by
        // startForeground below, so two ids carry the same content.
        nm.notify(0, myNotification);

        //Starting the service as a foreground service with ongoing notification.

        startForeground(200, myNotification);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command resets completion state. The success flag is set to 23 while the job
        // is being set up and to 1 once it has been dispatched. Because 23 is neither 2 nor 3, a
        // polling loop that is still running takes neither the completion path nor the cancel path
        // during setup.
        flag_complete = false;
        settings = Settings.getSettings(this);
        settings.SetSuccessFlagVideo(23);
        // Starting from "00" makes progresscal report 0 for the new job instead of the previous
        // job's last value: 0 divided by any total stays 0.
        lastOutTimeMs = "00";
        try {
            // getProgressFilePath creates its own folder, so the progress file can be
            // made before CreateAudioDirectory runs. An IOException here is only logged, and the
            // job still starts.
            createfile();
            // CreateAudioDirectory only makes the top AudioEditorCutter folder. The per-job path
            // helpers called below create their own subfolders.
            CreateAudioDirectory();
        } catch (IOException e) {
            e.printStackTrace();
        }
       // At most one branch below runs for each flag value. A value that matches none of them
       // starts no worker and no polling thread, and only sets the success flag to 1.
       flag = intent.getStringExtra("flag");

        if (flag.equals("trim")) {


            // song_url is the input file, and songname becomes the base name of the trimmed
            // output.
            song_url = intent.getStringExtra("audioUrl");
            songname = intent.getStringExtra("song_name");

            try {
                // Times may arrive as whole or fractional numbers. "1500.9" makes Long.parseLong
                // throw, so the catch parses it as a double and the cast truncates it to 1500.
                starttime = Long.parseLong(intent.getStringExtra("startTime"));
            } catch (NumberFormatException e) {
                starttime = (long) Double.parseDouble(intent.getStringExtra("startTime"));
            }

            try {
                // endTime uses the same whole-or-fractional parsing as startTime.
                endtime = Long.parseLong(intent.getStringExtra("endTime"));
            } catch (NumberFormatException e) {
                endtime = (long) Double.parseDouble(intent.getStringExtra("endTime"));
            }

            // Turns the end point into a length. For example, start 1500 and end 5000 give endtime
            // 3500, which getTimeFormate renders as "00:00:03.500".
            endtime = endtime - starttime;

            // Both times are turned into hh:mm:ss.mmm text before they go to the worker.
            startt = getTimeFormate(starttime);
            endt = getTimeFormate(endtime);


            // The extension is the text after the last "." of the path. With no dot, lastIndexOf
            // returns -1 and the whole trimmed path becomes the extension. getTrimmedPath reads this
            // static field, so it must be set before that call.
            extension = song_url.trim().substring(song_url.trim().lastIndexOf(".") + 1, song_url.trim().length());
            // "/music/a.3gpp" yields "3gpp", and the output is then named with the shorter "3gp".
            if (extension.equals("3gpp")) {
                extension = "3gp";
            }

            // getTrimmedPath appends the static extension that was just set. With songname "a" on
            // KitKat or later, this gives <external storage>/AudioEditorCutter/Trimmed/a.3gp.
            outputpath = getTrimmedPath(songname);

            // The arguments match the fields that startTriming actually puts into its extras.
            startTriming(startt, endt, song_url, songname);

        } else if (flag.equals("merge")) {

            songname = intent.getStringExtra("song_name");
            filepath = intent.getStringExtra("filepath");
            // For a merge, the caller supplies the output extension in "mext" instead of it being
            // taken from an input path. "3gpp" is shortened as in the trim branch.
            extension = intent.getStringExtra("mext");
            if (extension.equals("3gpp")) {
                extension = "3gp";
            }
            // getMergeAudioPath reads the extension set just above, so these two steps must stay
            // in this order.
            outputpath = getMergeAudioPath(songname);

            // The list of inputs is forwarded unchanged to the worker through mergeAudioFile.
            mergeAudioFile(filepath, songname, intent.getStringArrayListExtra("audiolist"));


        } else if (flag.equals("changemetadata")) {
            // Any exception while reading the extras is only printed, and the fields assigned
            // before it keep their values.
            try {

                albumname = intent.getStringExtra("albumname");
                title = intent.getStringExtra("title");
                artistname = intent.getStringExtra("artistname");
                audiopath = intent.getStringExtra("audiopath");
                // The "mp3" default is kept only if the next line throws, for example when
                // audiopath is null. In that case the output path is not computed here either.
                extension = "mp3";
                // The output keeps the input's suffix: "/x/song.m4a" gives "m4a".
                extension = audiopath.trim().substring(audiopath.trim().lastIndexOf(".") + 1, audiopath.trim().length());
                // getMetadataChangedPath reads the static extension, so this call must follow the
                // line above.
                outputpath = getMetadataChangedPath(title);
                imageurl = intent.getStringExtra("imageurl");
                genere = intent.getStringExtra("genere");
                year = intent.getStringExtra("year");
                tracknumber = intent.getStringExtra("track");
                disknumber = intent.getStringExtra("disk");

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The worker is only started when an image path was sent; otherwise no polling thread
            // starts for this job.
            if ((extension != null) && (imageurl != null)) {
                changeMetadata(audiopath, imageurl, title, artistname, albumname, outputpath,
                        genere, intent.getStringExtra("composer"),
                        year, tracknumber, disknumber);
            }

        } else if (flag.equals("convertformate")) {


            // The target format becomes the output suffix directly through getConvertedPath. The
            // static extension is not touched in this branch.
            audiopath = intent.getStringExtra("audiopath");
            String formate = intent.getStringExtra("formate");
            title = intent.getStringExtra("title");
            // With title "song" and format "wav" on KitKat or later, this gives
            // .../AudioEditorCutter/Format Conversion/song.wav.
            outputpath = getConvertedPath(title, formate);

            convertFormate(audiopath, outputpath, title);


        } else if (flag.equals("mixing")) {
            // A mix always produces mp3, and getMixedPath below reads this value.
            extension = "mp3";
            list = intent.getStringArrayListExtra("path");
            firstsongvolume = intent.getStringExtra("firstsongvolume");
            secondsongvolume = intent.getStringExtra("secondsongvolume");
            // The "outputpath" extra is read twice. The bare name goes to the worker as
            // song_title, and the full path built by getMixedPath goes to the worker as
            // outputpath.
            String song_title = intent.getStringExtra("outputpath");
            String mix_according_duration = intent.getStringExtra("mix_according_duration");
            String start_time1 = intent.getStringExtra("start_time1");
            String start_time2 = intent.getStringExtra("start_time2");
            String end_time1 = intent.getStringExtra("end_time1");
            String end_time2 = intent.getStringExtra("end_time2");
            outputpath = getMixedPath(intent.getStringExtra("outputpath"));


            MixAudio(list, firstsongvolume, secondsongvolume, outputpath, song_title, mix_according_duration, start_time1, start_time2, end_time1, end_time2);

        } else if (flag.equals("dmerge")) {


            // This local list shadows the field list, so the field keeps its value from any
            // earlier mixing job.
            ArrayList<String> list = intent.getStringArrayListExtra("audiolist");
            extension = "mp3";
            String transition = intent.getStringExtra("transition");
            // The "outputpath" extra holds a bare name here. getMergeAudioPath turns it into
            // .../Merged/<name>.mp3 using the extension set just above.
            outputpath = getMergeAudioPath(intent.getStringExtra("outputpath"));
            // The bare name is passed again and reaches the worker as its "title" extra.
            startDefMerge(list, transition, intent.getStringExtra("outputpath"));


        } else if (flag.equals("videotomp3")) {


            if (intent != null) {

                // These locals shadow the flag and title fields. Here flag is always "videotomp3"
                // and is forwarded to the worker as copy_flag.
                String flag = intent.getStringExtra("flag");
                String inputpath = intent.getStringExtra("inputpath");
                String title = intent.getStringExtra("title");
                String audiocodec = intent.getStringExtra("audiocodec");
                String quality = intent.getStringExtra("quality");
                String sTime = intent.getStringExtra("sTime");
                String eTime = intent.getStringExtra("eTime");

                // e becomes the output suffix. It defaults to mp3 and is replaced by the codec
                // name stored in VideoAudioCodecBroadcast when that name is non-null.
                String e = "mp3";
                if (VideoAudioCodecBroadcast.audio_codec_inside_video != null)
                    e = VideoAudioCodecBroadcast.audio_codec_inside_video;

                // When the chosen codec contains "Copy", the codec name is mapped to a container.
                // A later matching check overrides an earlier one, so "aac" ends as "m4a", and a
                // name matching none of the six, such as "opus", ends as "mp3". Without "Copy",
                // the output is always mp3.
                if (audiocodec.contains("Copy")) {
                    if (!(e.contains("mp3") || e.contains("m4a") || e.contains("aac") || e.contains("wav") || e.contains("3gp") || e.contains("amr")))
                        e = "mp3";

                    if (e.contains("mp3"))
                        e = "mp3";
                    if (e.contains("m4a"))
                        e = "m4a";
                    if (e.contains("aac"))
                        e = "m4a";
                    if (e.contains("wav"))
                        e = "wav";
                    if (e.contains("3gp"))
                        e = "3gp";
                    if (e.contains("amr"))
                        e = "amr";
                } else
                    e = "mp3";
                // The chosen suffix is passed as ext, and the static extension field is left
                // unchanged.
                outputpath = getVideoToMp3Path(title, e);
                startVideoToMp3(inputpath, sTime, eTime, flag, audiocodec, quality, title);
            }
        }
        // Set once the worker has been started and its polling thread created. The loops only act
        // on 2 or 3, so 1 means the job is running.
        settings.SetSuccessFlagVideo(1);

        // START_NOT_STICKY tells Android not to recreate the service with a null intent if its
        // process is killed.
        return Service.START_NOT_STICKY;
    }


    /**
     * Starts MergeAudioWithDiffrentCodec and follows its process, found by a process name
     * containing "service6". The cast to ArrayList holds for the call from onStartCommand, which
     * passes the list returned by getStringArrayListExtra.
     */
    public void startDefMerge(List<String> list, String transition, String title) {
        Intent intent = new Intent(this, MergeAudioWithDiffrentCodec.class);
        intent.putStringArrayListExtra("audiolist", (ArrayList<String>) list);


        intent.putExtra("transition", transition);
        // outputpath here is the field that onStartCommand built with getMergeAudioPath, not the
        // title parameter.
        intent.putExtra("outputpath", outputpath);
        intent.putExtra("title", title);

        // The worker is started before the progress screen opens, and both are started before the
        // polling thread below.
        startService(intent);
        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a Service has no activity task to start into.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        // MyResources receives the paths that the progress screen can show. In this job, inputPath
        // is whatever the audiopath field holds.
        MyResources.inputPath = audiopath;
        MyResources.outputPath = outputpath;

        // Each pass of this loop reads the progress file, checks for completion, then looks up the
        // worker pid, sleeps, and checks for cancel. The same loop shape appears in every start
        // method, and only the process name and the sleep time differ.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    try {
                        // readFile catches its own errors, so a missing or half-written progress
                        // file only means this pass reads nothing.
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    // Completion path. It kills the worker, scans the output so the media library
                    // lists it, reloads the song list, and resets shared state before stopping.
                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        // Resetting counter makes the next job skip the pid lookup on its first
                        // pass, just as a fresh service would.
                        counter = 0;
                        try {

                            scanMediaCard(outputpath);
                            AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);

                        } catch (Exception e) {
                        }

                        // Progress file, progress screen status and success flag are all reset, so
                        // the next job starts from empty progress and flag 1.
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        // Cleared only after the scan above has been requested with the path.
                        outputpath = null;
                        // stopSelf ends the service, but this thread would keep looping without
                        // the break that follows.
                        stopSelf();
                        break;
                    }
                    try {
                        // On the first pass counter becomes 1, so the lookup below first runs one
                        // sleep interval after the worker was started.
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            // getRunningServices returns at most 1000 entries. If several
                            // processes match the name, the last one in the list sets workerPid.
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                if ((services.get(i).process.contains("service6"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        // Sets the polling interval for this job: 700 ms between passes.
                        Thread.sleep(700);

                        // Cancel path. It kills the worker, restores the default extension and
                        // sets the flag to 2, so the next pass runs the completion path above,
                        // which calls stopSelf again and breaks. If finishing progressShowActivity
                        // throws, the catch skips the stopSelf on this pass, but the completion
                        // pass still stops the service.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }
                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }

    // Reads the ffmpeg progress file, keeping the last out_time_ms value
    public static void readFile(String path) {


        try {
            // Only the final line of the file matters for detecting the end marker.
            String lastline = "";
            // A one-element array, so complete[1] only exists once a real out_time_ms line has
            // been split.
            String[] complete = {""};
            System.gc();
            // If the file is missing, the Scanner constructor throws, and the catch leaves all
            // state unchanged.
            Scanner input = new Scanner(new File(path));

            while (input.hasNextLine()) {
                String line = input.nextLine();
                lastline = line;
                // Each matching line overwrites complete, so the last one wins:
                // "out_time_ms=1234567" splits into {"out_time_ms", "1234567"}.
                if (line.contains("out_time_ms")) {

                    complete = line.split("=");
                }

            }
            input.close();
            // If no out_time_ms line arrived since the last truncation, complete is still {""} and
            // complete[1] throws. The catch then leaves lastOutTimeMs, the file and flag_complete as
            // they were.
            lastOutTimeMs = complete[1];
            getLastOutTime(lastOutTimeMs);

            // Emptying the file after each read means the next poll sees only lines written since
            // then. The last out_time_ms survives between reads in lastOutTimeMs.
            freeFile();

            // progress=end only counts when it is the last line read in this pass.
            if (lastline.contains("progress=end")) {
                flag_complete = true;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opening a PrintWriter on the file truncates it to zero length, so printing an empty string
     * leaves the file empty. Failures are only printed.
     */
    public static void freeFile() {
        try {

            PrintWriter pw = new PrintWriter(new File(getProgressFilePath()));
            pw.print("");
            pw.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Empties the command file whose path MergeActivity.getCommandFilePath returns, in the same
     * way freeFile empties the progress file. Only the merge job's completion path calls it.
     */
    public static void clearCommandFile() {
        try {

            PrintWriter pw = new PrintWriter(new File(MergeActivity.getCommandFilePath()));
            pw.print("");
            pw.close();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Starts TrimSegments and follows its process, found by a process name containing "service1",
     * polling every 100 ms.
     */
    public void startTriming(String startt, String endtt, String songurl, String songname) {

        Intent intent = new Intent(this, TrimSegments.class);
        // The extras read the fields this.startt, endt and song_url, not the parameters. From
        // onStartCommand, both carry the same values.
        intent.putExtra("mintime", this.startt);
        intent.putExtra("maxtime", endt);
        // Concatenating with "" turns a null song_url into the text "null" instead of a missing
        // extra.
        intent.putExtra("audiopath", "" + song_url);
        // The "audioname" extra carries the full output path from getTrimmedPath, not a bare name.
        intent.putExtra("audioname", outputpath);
        // This songname is the parameter, which shadows the field of the same name.
        intent.putExtra("song_name", songname);

        startService(intent);

        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        MyResources.inputPath = audiopath;
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;
                        try {

                            scanMediaCard(outputpath);
                            AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);

                        } catch (Exception e) {
                        }

                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        stopSelf();
                        break;
                    }
                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the trim worker.
                                if ((services.get(i).process.contains("service1"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        // Trims poll every 100 ms, faster than the 700 ms used by the dmerge,
                        // convert, mix and video jobs.
                        Thread.sleep(100);

                        // A cancel kills the worker and sets the flag to 2, so the next pass
                        // completes and stops the service, as in startDefMerge.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }
                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }


    /**
     * Starts mergeAudiosamecodec with the list, the filepath extra and the merge output path under
     * "audiopath". It follows the worker through a process name containing "service2" at a 100 ms
     * interval.
     */
    public void mergeAudioFile(String path, String songname, ArrayList<String> list) {

        Intent intent = new Intent(this, mergeAudiosamecodec.class);
        intent.putExtra("filepath", path);
        intent.putExtra("audiopath", outputpath);
        intent.putExtra("song_title", songname);
        intent.putStringArrayListExtra("audiolist", list);


        startService(intent);


        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        MyResources.inputPath = audiopath;
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge, with an extra command-file
        // clear on completion.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;

                        try {

                            // The scan is requested four times on the same path, and each
                            // completed scan reloads the song list through scanMediaCard's
                            // callback.
                            for (int i = 0; i < 4; i++) {
                                scanMediaCard(outputpath);
                            }

                        } catch (Exception e) {
                        }
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        // The merge job's command file is emptied only after the flag is back to 1
                        // and outputpath is cleared.
                        clearCommandFile();
                        try {
                            // The list is also reloaded here, independently of the scan callbacks.
                            AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        } catch (Exception e) {
                        }

                        stopSelf();
                        break;
                    }

                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the merge worker.
                                if ((services.get(i).process.contains("service2"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        Thread.sleep(100);
                        // A cancel sets the flag to 2, and the next pass of the loop runs the
                        // completion path.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }

                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }

    /**
     * Starts ChangeAudioMetaData with the tag values and the output path outpathaudio. It follows
     * the worker through a process name containing "service3" at a 100 ms interval.
     */
    public void changeMetadata(String audiopath, String imageurl, String title,
                               String artistname, String albumname, String outpathaudio,
                               String genre, String composer, String year, String track, String disk) {


        Intent intent = new Intent(this, ChangeAudioMetaData.class);
        intent.putExtra("albumname", albumname);
        intent.putExtra("title", title);
        intent.putExtra("artistname", artistname);
        intent.putExtra("genere", genre);
        intent.putExtra("composer", composer);
        intent.putExtra("year", year);
        intent.putExtra("track", track);
        intent.putExtra("disk", disk);
        // The "genere" extra carries the genre parameter, and "composer" comes straight from the
        // start intent.
        intent.putExtra("audiopath", audiopath);
        intent.putExtra("imageurl", imageurl);
        intent.putExtra("outputpath", outpathaudio);


        startService(intent);


        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        // MyResources gets the audiopath field, which onStartCommand set to the same value as the
        // parameter.
        MyResources.inputPath = this.audiopath;
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;
                        // Four rounds, each requesting a scan and then reloading the song list,
                        // each guarded by its own catch so a failed round does not stop the later
                        // ones.
                        int i = 0;
                        while (i < 4) {
                            try {
                                scanMediaCard(outputpath);
                                AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                            } catch (Exception e) {
                            }
                            i++;
                        }
                        // A final reload after the loop, outside any catch.
                        AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        stopSelf();
                        break;
                    }
                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the metadata worker.
                                if ((services.get(i).process.contains("service3"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        Thread.sleep(100);
                        // A cancel sets the flag to 2, so completion runs on the following pass.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();


                        }

                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }

    /**
     * Starts convertAudioFormat, which writes to outpathaudio. It follows the worker through a
     * process name containing "service4" at a 700 ms interval.
     */
    public void convertFormate(String audiopath, String outpathaudio, String title) {


        Intent intent = new Intent(this, convertAudioFormat.class);

        intent.putExtra("audiopath", audiopath);
        intent.putExtra("song_title", title);
        intent.putExtra("outputpath", outpathaudio);

        startService(intent);


        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        MyResources.inputPath = audiopath;
        // outputpath is the field, which onStartCommand set to the same path that outpathaudio
        // carries.
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;

                        try {

                            // The scan is requested four times on the output path.
                            for (int i = 0; i < 4; i++) {
                                scanMediaCard(outputpath);
                            }

                        } catch (Exception e) {
                        }
                        AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        stopSelf();

                        break;
                    }
                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the convert worker.
                                if ((services.get(i).process.contains("service4"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        Thread.sleep(700);

                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }

                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }


    /**
     * Returns the value readFile stored last, or "00" before any progress line arrives in a job.
     * progresscal parses this value as the elapsed figure.
     */
    public static String getLastOutTime(String ignored) {
        return servicestart.lastOutTimeMs;
    }




    /**
     * From onStartCommand, mixedPath holds the full output path from getMixedPath, songTitle the
     * bare name and mixAccordingDuration the mix_according_duration value. Each extra below gets
     * the value its key names.
     */
    public void MixAudio(List<String> list, String firstsongvolume, String secondsongvolume, String mixedPath,
                         String songTitle, String mixAccordingDuration, String start_time1, String start_time2, String end_time1, String end_time2) {


        // Starts MixAudioWithVolume and follows it through a process name containing "service5" at
        // a 700 ms interval.
        Intent intent = new Intent(this, MixAudioWithVolume.class);

        intent.putExtra("firstsongvolume", firstsongvolume);
        intent.putExtra("secondsongvolume", secondsongvolume);
        intent.putExtra("song_title", songTitle);
        // The cast holds for the call from onStartCommand, which passes the list returned by
        // getStringArrayListExtra.
        intent.putStringArrayListExtra("path", (ArrayList<String>) list);
        intent.putExtra("outputpath", mixedPath);
        intent.putExtra("mix_according_duration", mixAccordingDuration);

        // for trimming
        intent.putExtra("start_time1", (start_time1) + "");
        intent.putExtra("start_time2", (start_time2) + "");
        intent.putExtra("end_time1", (end_time1) + "");
        intent.putExtra("end_time2", (end_time2) + "");


        startService(intent);


        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        MyResources.inputPath = audiopath;
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo()== 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;
                        try {

                            // The mix job requests two scans of its output instead of four.
                            for (int i = 0; i < 2; i++) {
                                scanMediaCard(outputpath);
                            }

                        } catch (Exception e) {
                        }
                        AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        stopSelf();
                        break;
                    }
                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the mix worker.
                                if ((services.get(i).process.contains("service5"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        Thread.sleep(700);
                        // A cancel sets the flag to 2 and lets the next pass finish the job.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }
                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();


    }

    /**
     * createNewFile does nothing when the file already exists, so an existing progress file keeps
     * its contents until freeFile empties it.
     */
    public void createfile() throws IOException {
        new File(getProgressFilePath()).createNewFile();

    }

    /**
     * Formats milliseconds as hh:mm:ss without the millisecond part. 3723045 gives hours 1,
     * minutes 62 - 60 = 2 and seconds 3723 - 3720 = 3, which is "01:02:03".
     */
    public static String getTimeForTrackFormat(long timeInMilliSeconds) {
        String finalTimerString = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds), TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeInMilliSeconds)), TimeUnit.MILLISECONDS.toSeconds(timeInMilliSeconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMilliSeconds)));
        return finalTimerString;
    }
    /**
     * Produces the hh:mm:ss.mmm text sent to the trim worker. 3723045 ms gives hours 1, minutes
     * 123045 / 60000 = 2, seconds 3045 / 1000 = 3 and milli 45, which is "01:02:03.045".
     */
    private String getTimeFormate(long milliSeconds) {
        String finalTimerString = "";
        int hours = (int) (milliSeconds / (1000 * 60 * 60));
        int minutes = (int) (milliSeconds % (1000 * 60 * 60)) / (1000 * 60);


        int seconds = (int) ((milliSeconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        long milli = (milliSeconds % 1000);
        // Only values below 10 get a leading zero, so 100 hours prints as "100".
        if (hours < 10) {
            finalTimerString = "0" + hours;
        } else {
            finalTimerString = hours + "";
        }
        if (minutes < 10) {
            finalTimerString = finalTimerString + ":0" + minutes;
        } else {
            finalTimerString = finalTimerString + ":" + minutes;
        }
        if (seconds < 10) {
            finalTimerString = finalTimerString + ":0" + seconds;
        } else {
            finalTimerString = finalTimerString + ":" + seconds;
        }

        // Pads milliseconds to three digits: 5 becomes ".005", 45 becomes ".045" and 450 stays
        // ".450".
        if (milli < 10){
            finalTimerString = finalTimerString + "." + "00" + milli;
        } else if (milli < 100) {
            finalTimerString = finalTimerString + "." + "0" + milli;
        } else {
            finalTimerString = finalTimerString + "." + milli;
        }
        return finalTimerString;
    }

    /**
     * Asks the media scanner to index path, using MainActivity.instance as the context. When each
     * scan completes, the song list is reloaded. Any exception, such as a null path, is swallowed.
     */
    private void scanMediaCard(String path) {

        try {
            MediaScannerConnection.scanFile(MainActivity.instance, new String[]{path.trim()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        }

                    });
        } catch (Exception e) {
        }

    }

    /**
     * Same scan request as scanMediaCard, but with a caller-supplied context and a completion
     * callback that does nothing.
     */
    public static void scanMediaCardClient(Context context, File file) {
        try {


            MediaScannerConnection.scanFile(context,
                    new String[]{file.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
        } catch (Exception e) {
        }

    }
    /**
     * Starts VideoToMp3Service with the input, the time range, the codec choice and the output
     * path. It follows the worker through a process name containing "video_to_mp3_process" at a
     * 700 ms interval.
     */
    public void startVideoToMp3(String inputpath, String stime, String etime, String flag, String audiocodec, String quality, String title) {
        Intent intent = new Intent(this, VideoToMp3Service.class);

        intent.putExtra("inputpath", inputpath);
        intent.putExtra("title", title);
        intent.putExtra("audiocodec", audiocodec);
        intent.putExtra("quality", quality);
        // Appending "" turns a null time into the text "null" rather than leaving the extra out.
        intent.putExtra("sTime", "" + stime);
        intent.putExtra("eTime", "" + etime);
        intent.putExtra("copy_flag", "" + flag);
        // outputpath is the field that onStartCommand set with getVideoToMp3Path, including the
        // chosen suffix.
        intent.putExtra("outputpath", outputpath);

        startService(intent);


        Intent dialogIntent = new Intent(this, progressShowActivity.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);
        // Unlike the other jobs, inputPath here comes from the parameter, not from the audiopath
        // field.
        MyResources.inputPath = inputpath;
        MyResources.outputPath = outputpath;

        // This polling loop has the same shape as in startDefMerge.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    try {
                        readFile(getProgressFilePath());
                    } catch (Exception e) {
                    }

                    if (settings.getSuccessFlagVideo() == 2) {
                        android.os.Process.killProcess(workerPid);
                        counter = 0;

                        try {

                            for (int i = 0; i < 2; i++) {
                                scanMediaCard(outputpath);
                            }

                        } catch (Exception e) {
                        }
                        AudioUtils.selectedSongs = AudioFile.loadAllAudio(MainActivity.instance);
                        freeFile();
                        progressShowActivity.mProgressStatus = 0;
                        settings.SetSuccessFlagVideo(1);
                        outputpath = null;
                        stopSelf();
                        break;
                    }

                    try {
                        counter++;

                        if (counter > 1) {
                            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(1000);
                            for (int i = 0; i < services.size(); i++) {
                                // The process name matched for the video-to-audio worker.
                                if ((services.get(i).process.contains("video_to_mp3_process"))) {
                                    workerPid = services.get(i).pid;
                                }
                            }
                        }
                        Thread.sleep(700);
                        // A cancel sets the flag to 2, so the next pass completes and stops the
                        // service.
                        if (settings.getSuccessFlagVideo() == 3) {

                            android.os.Process.killProcess(workerPid);
                            counter = 0;
                            extension = "mp3";
                            settings.SetSuccessFlagVideo(2);
                            ((Activity) progressShowActivity.context).finish();
                            stopSelf();

                        }
                    } catch (Exception e) {
                    }


                }
            }
        });
        t.start();

    }
    /**
     * Computes a percentage from the last out_time_ms value and progressService.TotalTime. With
     * "5000000" and "10000", val is 500 and percent is 500 * 100 / 1000 = 50. Any parse failure,
     * or a "null" total, returns 0.
     */
    public static double progresscal() {
        double val = 0;
        double percent = 0;
        try {
            double d2 = Double.parseDouble(getLastOutTime("return"));
            long time = Long.parseLong(progressService.TotalTime);


            val = d2 / time;
            // The result is not clamped, so a value above the total reports more than 100.
            percent = val * 100 / 1000;
        } catch (Exception e) {

        }

        return percent;
    }

    /**
     * Makes sure the AudioEditorCutter folder exists on the storage chosen by the same rule as the
     * path helpers. It returns nothing, and mkdirs failures are ignored.
     */
    public static void CreateAudioDirectory() {
        String path = null;
        // On KitKat and later, only primary external storage is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter";
            File dirss = new File(path);
            if (!dirss.exists()) {
                dirss.mkdirs();
            }
        } else {

            // Before KitKat, the SECONDARY_STORAGE environment variable names a second volume if
            // the device has one.
            if (System.getenv("SECONDARY_STORAGE") != null) {

                File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter");
                File sd = new File(System.getenv("SECONDARY_STORAGE"));
                // A secondary volume with less than 150000000 bytes free is skipped in favour of
                // primary storage.
                if (sd.getFreeSpace() < 150000000) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter";
                    File dirss = new File(path);
                    if (!dirss.exists()) {
                        dirss.mkdirs();
                    }
                } else {
                    // The secondary folder is kept if it exists or can be created; otherwise the
                    // folder is made on primary storage.
                    if (!sdCard.exists() && !sdCard.mkdirs()) {

                        path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                                "/" + "AudioEditorCutter";
                        File dirss = new File(path);
                        if (!dirss.exists()) {
                            dirss.mkdirs();
                        }
                    }
                }
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter";
                File dirs = new File(path);
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            }
        }
    }

    /**
     * getFreeSpace, which is used in the pre-KitKat branch, needs API level 9.
     */
    @TargetApi(9)
    public static String getTrimmedPath(String outputname) {
        // On KitKat and later, the Trimmed subfolder is always on primary storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Trimmed");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            // Uses the static extension at call time. With outputname "a" and extension "mp3",
            // this gives .../AudioEditorCutter/Trimmed/a.mp3.
            return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
        }

        File dirs = null;
        if (System.getenv("SECONDARY_STORAGE") != null) {

            // The secondary folder is the default and is replaced by the primary one when space is
            // low or the folder cannot be created.
            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter" + "/" + "Trimmed");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "Trimmed");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "Trimmed");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Trimmed");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }

        return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
    }

    /**
     * Path of the progress file that createfile, readFile and freeFile share. The same storage
     * rule places it in AudioEditorCutter, and the leading dot hides it from ordinary directory
     * listings.
     */
    public static String getProgressFilePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            // The file name is fixed, so all jobs in this service read and truncate the same file.
            return dirs.getAbsolutePath() + "/" + ".AudEditor.txt";
        }

        File dirs = null;

        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter");

                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter");
                    if (!dirs.exists()) {
                        dirs.mkdirs();

                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }

        return dirs.getAbsolutePath() + "/" + ".AudEditor.txt";
    }

    /**
     * Builds .../AudioEditorCutter/MetadataChanged/<outputname>.<extension> with the same storage
     * rule. The static extension must already hold the input's suffix.
     */
    @TargetApi(9)
    public static String getMetadataChangedPath(String outputname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + "AudioEditorCutter" + "/" + "MetadataChanged");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
        }

        File dirs = null;

        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter" +
                    "/" + "MetadataChanged");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "MetadataChanged");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "MetadataChanged");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "MetadataChanged");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }


        return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
    }



    /**
     * Builds .../AudioEditorCutter/Format Conversion/<outputname>.<format>, taking the suffix from
     * the format argument instead of the static extension.
     */
    @TargetApi(9)
    public static String getConvertedPath(String outputname, String format) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Format Conversion");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            return dirs.getAbsolutePath() + "/" + outputname + "." + format;
        }

        File dirs = null;

        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter" +
                    "/" + "Format Conversion");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "Format Conversion");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "Format Conversion");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Format Conversion");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }


        return dirs.getAbsolutePath() + "/" + outputname + "." + format;
    }



    /**
     * Builds .../AudioEditorCutter/Merged/<outputname>.<extension> and is used by both the merge
     * and dmerge jobs. It reads the static extension at call time.
     */
    public static String getMergeAudioPath(String outputname) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Merged");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
        }

        File dirs = null;
        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/" + "AudioEditorCutter" +
                    "/" + "Merged");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "Merged");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "Merged");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Merged");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }


        return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
    }

    /**
     * Builds .../AudioEditorCutter/Mixed/<outputname>.<extension>. The mixing branch sets
     * extension to "mp3" just before calling it.
     */
    public static String getMixedPath(String outputname) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Mixed");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
        }

        File dirs = null;

        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/"
                    + "AudioEditorCutter" + "/" + "Mixed");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "Mixed");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "Mixed");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "Mixed");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }


        return dirs.getAbsolutePath() + "/" + outputname + "." + extension;
    }

    /**
     * Builds .../AudioEditorCutter/VideoToAudio/<outputname>.<ext> with the same storage rule. The
     * suffix comes from ext, so the codec choice in onStartCommand decides it.
     */
    @TargetApi(9)
    public static String getVideoToMp3Path(String outputname, String ext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


            File dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "VideoToAudio");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }

            return dirs.getAbsolutePath() + "/" + outputname + "." + ext;
        }

        File dirs = null;

        if (System.getenv("SECONDARY_STORAGE") != null) {

            File sdCard = new File(System.getenv("SECONDARY_STORAGE") + "/"
                    + "AudioEditorCutter" + "/" + "VideoToAudio");
            dirs = sdCard;
            File sd = new File(System.getenv("SECONDARY_STORAGE"));
            if (sd.getFreeSpace() < 150000000) {
                dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                        "/" + "AudioEditorCutter" + "/" + "VideoToAudio");
                if (!dirs.exists()) {
                    dirs.mkdirs();
                }
            } else {
                if (!sdCard.exists() && !sdCard.mkdirs()) {
                    dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                            "/" + "AudioEditorCutter" + "/" + "VideoToAudio");
                    if (!dirs.exists()) {
                        dirs.mkdirs();
                    }
                }
            }
        } else {
            dirs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/" + "AudioEditorCutter" + "/" + "VideoToAudio");
            if (!dirs.exists()) {
                dirs.mkdirs();
            }
        }


        return dirs.getAbsolutePath() + "/" + outputname + "." + ext;
    }
}
