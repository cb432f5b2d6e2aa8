/*
 * Runs a started foreground service that mixes two audio files into one MP3 through Videokit's
 * ffmpeg-style command line. onStartCommand parses the trim points and volumes from the intent
 * into static and instance fields. It then calls MixAudio, which measures the inputs, tells
 * progressService the expected total time and runs the ffmpeg job on a new thread. That thread
 * reports success or failure to SucessFlagGetService and then stops the service, so MixAudio must
 * receive the service itself as its context. The trim bounds live in static fields, so every
 * caller in the process shares them.
 */
package com.dorsalia.ffmpeg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import fortune.audiocutter.audioeditor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MixAudioWithVolume extends Service


{
    /**
     * Expected output length in milliseconds, sent to progressService; it is reset to zero at the
     * start of each MixAudio call.
     */
    static long TotalTime = 0;
    /**
     * Trim bounds in whole seconds for the first and second input, set by onStartCommand and read
     * when the worker thread builds the atrim filters.
     */
    private static int end_song1 = 0;
    private static int s_time1 = 0;
    private static int end_song2 = 0;
    private static int s_time2 = 0;
    NotificationManager nm;
    String outputpath;
    Notification myNotification;
    /**
     * Volume factors for the volume filter, where 1.0 leaves the level unchanged; 0.50 is used
     * when parsing fails.
     */
    float firstsongvolume = 0.50f, secondsongvolume = 0.50f;
    /**
     * Static, so one retriever is shared across calls; MixAudio creates it, reuses it for both
     * inputs and releases it after the duration loop.
     */
    private static MediaMetadataRetriever mediaRetriever;

    /**
     * Starts SucessFlagGetService with the result code (2 after a successful mix, 3 after a
     * failure) and the tag "audio"; TrimSegments sends "video" to the same service.
     */
    public static void reportSuccessFlag(final Context context, int flag)
    {
        Intent obj = new Intent(context, SucessFlagGetService.class);
        obj.putExtra("flag", flag);
        obj.putExtra("intent", "audio");
        context.startService(obj);
    }

    /**
     * Needs at least two paths, and only the first two are mixed. Any choice other than "longest"
     * makes amix stop at the shorter trimmed input. choice must be non-null because of the equals
     * calls. The method returns before the mix finishes, and the result arrives only through
     * reportSuccessFlag.
     */
    public static void MixAudio(List<String> audio_list_paths, float firstvolume, float secondvolume, Context context, String outputPath, String song_title, String choice)
    {
        TotalTime = 0;

        final String song1 = audio_list_paths.get(0);
        final String song2 = audio_list_paths.get(1);


        try
        {
            // Creates the shared retriever that the loop below reuses; exceptions here are
            // ignored.
            mediaRetriever = new MediaMetadataRetriever();
            mediaRetriever.setDataSource(audio_list_paths.get(0));
            String mediaDuration = mediaRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        } catch (Exception e)
        {

        }
        // with "longest" both durations are summed, otherwise only the first one
        for (int i = 0; i < 2; i++)

        {
            try
            {
                mediaRetriever.setDataSource(audio_list_paths.get(i));
                // extract duration from metadata
                String mediaDuration = mediaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                // When the file has no duration tag, a muted MediaPlayer is prepared and briefly
                // started only to read getDuration, then stopped and released.
                if (mediaDuration == null)
                {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(audio_list_paths.get(i));
                    mp.prepare();
                    mp.setVolume(0, 0);
                    mp.start();
                    mediaDuration = mp.getDuration() + "";
                    mp.stop();
                    mp.release();

                }

                // Example with "longest": inputs of 120000 ms and 90000 ms give TotalTime 210000;
                // with any other choice only the first 120000 is counted. A file that throws adds
                // nothing, because the exception skips this sum.
                TotalTime = TotalTime
                        + Long.parseLong(mediaDuration);

            } catch (Exception e)
            {
            }

            if (choice.equals("longest"))
            {

            } else
                break;
        }
        try
        {
            // Releases the shared retriever whether or not the reads succeeded; errors are
            // ignored.
            mediaRetriever.release();
        } catch (Exception e)
        {
        }

        // Starts progressService with the expected length, as a string of milliseconds, before the
        // ffmpeg job begins.
        Intent obj1 = new Intent(context, progressService.class);

        obj1.putExtra("totaltime", TotalTime + "");

        context.startService(obj1);
        // ffmpeg's -progress option writes key=value progress records to this file while the job
        // runs.
        final String FILE_PATH=servicestart.getProgressFilePath();
        // The ffmpeg call blocks, so it runs on its own thread and onStartCommand returns at once.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean audio_merge_status = false;
                if (choice.equals("longest"))
                {
                    // atrim cuts each input to start:end seconds, and asetpts moves its timestamps
                    // back to zero so both streams line up before volume and amix. Example:
                    // s_time1 5 and end_song1 35 give "[0:a]atrim=5:35", a 30 s clip, and a volume
                    // of 0.75 renders as "volume=0.75". -vn drops any video, libmp3lame encodes a
                    // stereo MP3 and -y overwrites outputPath.
                    audio_merge_status = Videokit
                            .getInstance()
                            .process(
                                    new String[]
                                            {
                                                    "-progress",FILE_PATH, "-i", song1,"-i",
                                                    song2,"-filter_complex",
                                                    "[0:a]atrim="
                                                            + s_time1
                                                            + ":"
                                                            + end_song1
                                                            + ",asetpts=PTS-STARTPTS[aud1];"
                                                            + "[1:a]atrim="
                                                            + s_time2
                                                            + ":"
                                                            + end_song2
                                                            + ",asetpts=PTS-STARTPTS[aud2];"
                                                            + "[aud1]volume="
                                                            + firstvolume
                                                            + "[a0];"
                                                            + "[aud2]volume="
                                                            + secondvolume
                                                            + "[a1];"
                                                            + "[a0][a1]amix=inputs=2:duration=longest[out]",
                                                    "-map", "[out]", "-vn", "-acodec", "libmp3lame","-ac", "2",
                                                    "-metadata", "title=" + song_title, "-metadata", "album=AudioMix", "-y", outputPath
                                            });
                } else
                {
                    // Same graph as the branch above except amix uses duration=shortest, so the
                    // output ends with the shorter trimmed input.
                    audio_merge_status = Videokit
                            .getInstance()
                            .process(
                                    new String[]
                                            {
                                                    "-progress",FILE_PATH, "-i", song1,"-i",
                                                    song2,"-filter_complex",
                                                    "[0:a]atrim="
                                                            + s_time1
                                                            + ":"
                                                            + end_song1
                                                            + ",asetpts=PTS-STARTPTS[aud1];"
                                                            + "[1:a]atrim="
                                                            + s_time2
                                                            + ":"
                                                            + end_song2
                                                            + ",asetpts=PTS-STARTPTS[aud2];"
                                                            + "[aud1]volume="
                                                            + firstvolume
                                                            + "[a0];"
                                                            + "[aud2]volume="
                                                            + secondvolume
                                                            + "[a1];"
                                                            + "[a0][a1]amix=inputs=2:duration=shortest[out]",
                                                    "-map", "[out]", "-vn", "-acodec", "libmp3lame","-ac", "2",
                                                    "-metadata", "title=" + song_title, "-metadata", "album=AudioMix", "-y", outputPath
                                            });
                }

                // process returns true on success, which maps to flag 2; false maps to flag 3.
                if (audio_merge_status)
                    reportSuccessFlag(context, 2);
                else
                {
                    reportSuccessFlag(context, 3);
                }
                // Runs on both paths, so the foreground service stops once the job ends either
                // way.
                stopservice_self(context);
            }
        });
        t.start();
    }

    /**
     * Rounds to two decimals by formatting the value and parsing the text back. Locale.US forces a
     * '.' separator so parseFloat accepts the text. Example: 0.756 gives "0.76" and returns 0.76.
     */
    static float roundFormate(float value)
    {
        String v = String.format(Locale.US, "%.2f", value);
        return Float.parseFloat(v);
    }

    /**
     * Throws ClassCastException for any Context other than this service.
     */
    public static void stopservice_self(Context context)
    {
        MixAudioWithVolume mixAudioWithVolume = (MixAudioWithVolume) context;
        mixAudioWithVolume.stop();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // From Android O a notification must name an existing channel, so the "default" channel is
        // created first; older versions build through NotificationCompat without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan1 = new NotificationChannel("default", "hello", NotificationManager.IMPORTANCE_DEFAULT);
            chan1.setDescription("hello");
            chan1.enableLights(true);
            chan1.setShowBadge(true);
            nm.createNotificationChannel(chan1);


            myNotification = new Notification.Builder(this, "default")
                    .setContentTitle("Audio Mp3 Editor")
                    .setContentText(getString(R.string.audio_genration_text))
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

        } else {
            myNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Audio Mp3 Editor")
                    .setContentText("" + getString(R.string.audio_genration_text))
                    .setTicker("Notification!")
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, progressShowActivity.class),
                            PendingIntent.FLAG_CANCEL_CURRENT))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();
        }

        nm.notify(0, myNotification);

        // Moves the service to the foreground under id 200, after the same notification was posted
        // under id 0; tapping it opens progressShowActivity.
        startForeground(200, myNotification);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        ArrayList<String> audio_songs_path = intent.getStringArrayListExtra("path");

        String firstVolumeText = intent.getStringExtra("firstsongvolume");
        String secondVolumeText = intent.getStringExtra("secondsongvolume");

        String start1 = intent.getStringExtra("start_time1");
        String start2 = intent.getStringExtra("start_time2");
        String end1 = intent.getStringExtra("end_time1");
        String end2 = intent.getStringExtra("end_time2");
        // Extras arrive as millisecond strings and the int cast cuts them to whole seconds.
        // Example: "12500" gives 12.5 and then 12. These parses sit outside the try, so a missing
        // or non-numeric extra throws here.
        end_song1 = (int) (Double.parseDouble(end1) / 1000);
        end_song2 = (int) (Double.parseDouble(end2) / 1000);


        s_time1 = (int) (Double.parseDouble(start1) / 1000);
        s_time2 = (int) (Double.parseDouble(start2) / 1000);
        try
        {
            // Volumes arrive as percentages. Example: "75" becomes 0.75 and "33.333" becomes 0.33
            // after roundFormate. Any parse failure sets both back to 0.50.
            firstsongvolume = Float.parseFloat(firstVolumeText);

            secondsongvolume = Float.parseFloat(secondVolumeText);
            firstsongvolume = roundFormate(firstsongvolume / 100);
            secondsongvolume = roundFormate(secondsongvolume / 100);
        } catch (Exception t)
        {
            firstsongvolume = 0.50f;
            secondsongvolume = 0.50f;
        }

        outputpath = intent.getStringExtra("outputpath");

        // Passes this service as the context, which stopservice_self relies on when it casts it
        // back.
        this.MixAudio(audio_songs_path, firstsongvolume, secondsongvolume, this, outputpath, intent.getStringExtra("song_title"), intent.getStringExtra("mix_according_duration"));
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }


    public void stop()
    {
        stopSelf();
    }


}
