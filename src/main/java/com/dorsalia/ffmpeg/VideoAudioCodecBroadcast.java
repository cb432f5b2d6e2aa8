/*
 * Stores the audio codec name carried by a broadcast whose status extra is "sucess" in any letter
 * case. It closes AudioUtils.progressDialog, when one exists, whatever the status.
 */
package com.dorsalia.ffmpeg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fortune.audiocutter.audioeditor.AudioUtils;

public class VideoAudioCodecBroadcast extends BroadcastReceiver {

    public static String audio_codec_inside_video;

    @Override
    public void onReceive(Context context, Intent intent) {

        String status=intent.getStringExtra("status");

        // Cleared first, so a failed report leaves null rather than an earlier codec; a missing
        // status extra throws on the comparison below.
        audio_codec_inside_video =null;

        if(status.equalsIgnoreCase("sucess")){

            audio_codec_inside_video =intent.getStringExtra("audio_codec");
            if (AudioUtils.progressDialog !=null)
            {
            	AudioUtils.progressDialog.dismiss();
            }

        }else{
            if (AudioUtils.progressDialog !=null)
            {
            	AudioUtils.progressDialog.dismiss();
            }
        }
    }
}
