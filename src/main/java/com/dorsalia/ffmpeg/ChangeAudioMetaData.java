/*
 * Writes tags and a cover image into an audio file with ffmpeg, as a service that reads the tag
 * values, the input, image and output paths from its Intent. ChangeMetadata first measures the
 * input's duration and starts progressService with it. A background thread then runs ffmpeg, which
 * writes its progress to the file from servicestart, reports flag 2 or 3 through
 * SucessFlagGetService, and stops the service.
 */
package com.dorsalia.ffmpeg;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Service of audio meta data add into audio file
 */
public class ChangeAudioMetaData extends Service {

    // Method For Give Value Mean Process Is Done Or Not
    public static void reportSuccessFlag(Context c, int flag) {
        // Flag 2 means ffmpeg succeeded and 3 means it failed, with "audio" as the source.
        Intent intent = new Intent(c, SucessFlagGetService.class);
        intent.putExtra("flag", flag);
        intent.putExtra("intent", "audio");
        c.startService(intent);
    }

    public static void stopservice_self(Context c) {
        // The Context must be this service itself; any other Context type throws
        // ClassCastException here.
        ChangeAudioMetaData n = (ChangeAudioMetaData) c;
        n.stop();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String album = intent.getStringExtra("albumname");
        String title = intent.getStringExtra("title");
        String artist = intent.getStringExtra("artistname");
        String path = intent.getStringExtra("audiopath");
        String outpath = intent.getStringExtra("outputpath");
        String imageurl = intent.getStringExtra("imageurl");
        String composer = intent.getStringExtra("composer");
        String genere = intent.getStringExtra("genere");
        String year = intent.getStringExtra("year");
        String track = intent.getStringExtra("track");
        String disk = intent.getStringExtra("disk");
        // Passes the service as the Context, which stopservice_self later casts back.
        ChangeMetadata(path, imageurl, title, artist, album, composer, outpath, genere, year, this, track, disk);
        return START_NOT_STICKY;
    }


    static public void ChangeMetadata(final String path, final String imageurl, final String title, final String artist, final String album,
                                      final String composer, final String outpath, final String genere, final String year, final Context c, String track,
                                      String disk)
    {
        // time stays null if both the retriever and MediaPlayer fail, and is still sent to
        // progressService.
        String time = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            time = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            if (time == null) {
                // Muted playback is used only to read the duration when the metadata has none.
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(path);
                mp.prepare();
                mp.setVolume(0f, 0f);
                mp.start();
                time = mp.getDuration() + "";
                try {
                    mp.stop();
                    mp.release();
                } catch (Exception ee) {
                }
            }
        } catch (Exception e) {
        }

        // The total duration is sent before ffmpeg starts, so progressService has it when progress
        // begins.
        Intent intent = new Intent(c, progressService.class);
        intent.putExtra("totaltime", time);
        c.startService(intent);
        // The same path is passed to ffmpeg's -progress option.
        final String progress = servicestart.getProgressFilePath();
        new Thread(new Runnable()
        {
            public void run()
            {
                // Maps the first stream of the audio and the first stream of the image into the
                // output with stream copy, writes ID3v2.3 tags and labels the image stream as the
                // front cover. -y overwrites outpath.
                boolean success = Videokit.getInstance().process(new String[]{"-progress", progress, "-i", path, "-i", imageurl, "-c", "copy", "-map", "0:0", "-map", "1:0", "-id3v2_version", "3",
                        "-metadata", "title=" + title, "-metadata", "artist=" + artist, "-metadata", "album=" + album, "-metadata", "genre=" + genere,
                        "-metadata", "composer=" + composer, "-metadata", "date=" + year, "-metadata", "track=" + track, "-metadata", "disc=" + disk,
                        "-metadata:s:v", "comment=Cover (Front)", "-y", outpath });

                if (success) {
                    reportSuccessFlag(c, 2);
                } else {
                    reportSuccessFlag(c, 3);
                }
                // Stops the service only after the result flag has been sent.
                stopservice_self(c);
            }

        }).start();
    }

    // Stop Service When Process Is Done
    public void stop() {
        ChangeAudioMetaData.this.stopSelf();
    }
}
