/*
 * Runs a started foreground service that cuts one section out of a media file into an audio-only
 * output through Videokit's ffmpeg-style command line. The audio stream is copied without
 * re-encoding. onStartCommand passes the intent's path, start, length and title to
 * CutVideoSegments. That method measures the input, starts progressService with that duration and
 * runs the ffmpeg job on a worker thread, which reports the result to SucessFlagGetService.
 * getRotationResponse is a separate static helper for frame orientation.
 */
package com.dorsalia.ffmpeg;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import fortune.audiocutter.audioeditor.R;

public class TrimSegments extends Service
{
Notification myNotification;

    public TrimSegments()
    {

    }
    
    /**
     * Uses the same result codes as the mixer, 2 for success and 3 for failure, but with the tag
     * "video".
     */
    public static void reportSuccessFlag(final Context c, int val)
    {
    	Intent obj = new Intent(c, SucessFlagGetService.class);
    	obj.putExtra("flag", val);
    	obj.putExtra("intent", "video");
    	c.startService(obj);
    }
    
    /**
     * Decodes one frame and returns 1 when it is taller than wide, else 0, so a square frame gives
     * 0. Example: 720x1280 returns 1 and 1920x1080 returns 0.
     */
    @TargetApi(10)
    public static int getRotationResponse(String path)
    {
    	MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(path);
		Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
		
		if(bitmap.getWidth()<bitmap.getHeight())
			return 1;
		else
			return 0;

    }

    /**
     * minTime and maxTime go straight into ffmpeg as -ss and -t, so they must be ffmpeg time
     * strings, and maxTime is a length from the start point, not an end time. Example:
     * "00:00:10.000" and "00:00:20.000" keep 10 s to 30 s. The method returns at once, and the
     * result arrives through reportSuccessFlag.
     */
    public static void CutVideoSegments(String videoPath, String minTime, String maxTime, final Context context, String outputPath, String songName)
    {

        String mediaDuration = null;

        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            mediaDuration = mediaMetadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            // Without a duration tag, a muted MediaPlayer is started only to read getDuration. Any
            // exception leaves mediaDuration null, and null is then sent to progressService as the
            // total time.
            if (mediaDuration == null) {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(videoPath);
                mp.prepare();
                mp.setVolume(0, 0);
                mp.start();
                mediaDuration = mp.getDuration() + "";
                try {
                    mp.stop();
                    mp.release();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }

        Intent obj = new Intent(context, progressService.class);
        // This is the full input length in milliseconds, not the length of the cut.
        obj.putExtra("totaltime", mediaDuration);
        context.startService(obj);

        // ffmpeg's -progress option writes key=value progress records to this file while the job
        // runs.
        final String FILE_PATH=servicestart.getProgressFilePath();

        Thread th = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean flag;
                // Only the exact text "00:00:00.000" drops -ss; any other spelling of zero, such
                // as "0", takes the -ss branch.
                if (minTime.equalsIgnoreCase("00:00:00.000")) {

                    // -vn drops video and -c:a copy keeps the source audio codec, so outputPath
                    // needs a container that accepts that codec; -y overwrites it.
                    flag = Videokit.getInstance().process(
                            new String[]{"-progress",FILE_PATH, "-i", videoPath, "-metadata", "title=" + songName,
                                    "-metadata", "album=AudioTrim",
                                    "-t", maxTime, "-vn", "-c:a", "copy", "-y", outputPath});
                    // stopservice_self is called only on the success path.
                    if (flag) {
                        reportSuccessFlag(context, 2);
                        stopservice_self(context);
                    } else {
                        reportSuccessFlag(context, 3);

                    }
                } else {
                    // Because they follow -i, -ss and -t act as output options: ffmpeg reads from
                    // the beginning and discards input up to minTime.
                    flag = Videokit.getInstance().process(
                            new String[]{"-progress",FILE_PATH, "-i", videoPath, "-metadata", "title=" + songName,
                                    "-metadata", "album=AudioTrim", "-ss", minTime,
                                    "-t", maxTime, "-vn", "-c:a", "copy", "-y", outputPath});
                    if (flag) {
                        reportSuccessFlag(context, 2);
                        stopservice_self(context);
                    } else {
                        reportSuccessFlag(context, 3);

                    }

                }
            }
        });

        th.start();

    }
    
    public static void stopservice_self(Context c)
    {
        // Throws ClassCastException for any Context other than this service; onStartCommand passes
        // this.
        TrimSegments s = (TrimSegments) c;
        s.stop();
    }

	@Override
	public IBinder onBind(Intent arg0)
	{

		// Start-only service; binding is not supported.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later need the "default" channel created before a notification can use it;
        // older versions build through NotificationCompat.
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
		String update_media_path = intent.getStringExtra("audiopath");

		String min_time = intent.getStringExtra("mintime");
		String max_time = intent.getStringExtra("maxtime");
		// The "audioname" extra is used as the full output path.
		String newaudioname = intent.getStringExtra("audioname");

		String song_name = intent.getStringExtra("song_name");
		CutVideoSegments(update_media_path, min_time, max_time, this, newaudioname, song_name);
		return START_NOT_STICKY;
	}

	public void stop()
	{
		stopSelf();
	}
}
