/*
 * Handles the result broadcast sent by the cut and copy services. It reads the status, the flag
 * and the result path, and on failure it dismisses the shared progress dialog and shows an error
 * toast. When a copy succeeds, it records the file as AudioUtils.currentPath and scans it. Other
 * successful flags scan the file and reopen an editor: the wave2 editor for wav files, and the
 * waveformseekbar editor for any other extension. Each time, the running editor instance is
 * finished first.
 */
package com.dorsalia.ffmpeg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioeditor.AudioUtils;
import fortune.audiocutter.wave2.RingdroidEditActivity;

public class AudioCutBroadcastRecever extends BroadcastReceiver {

    /**
     * A static gate: onReceive acts only while count is 0 and sets it to 1 straight away, so later
     * broadcasts are ignored for as long as it stays nonzero.
     */
    public static int count = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (count == 0) {
            count++;
            String flag = intent.getStringExtra("flag");
            String status = intent.getStringExtra("status");
            String pathDest = intent.getStringExtra("input_path");

            // The result file's extension decides which editor activity is reopened.
            String extension = pathDest.trim().substring(pathDest.trim().lastIndexOf(".") + 1, pathDest.trim().length());

            // Any status other than "success" (case ignored) counts as a failure; the services
            // send "fail".
            if (!status.equalsIgnoreCase("success")) {

                AudioUtils.progressDialog.dismiss();
                Toast.makeText(context, context.getString(R.string.ffmpeg_error_msg),
                        Toast.LENGTH_LONG).show();
            } else {

                // "copy" comes from AudioCopyProcess; "cut" from AudioCutProcess goes to the else
                // branch.
                if (flag.equalsIgnoreCase("copy")) {
                    try {
                        if (AudioUtils.progressDialog != null) {
                            AudioUtils.progressDialog.dismiss();
                        }
                        AudioUtils.currentPath = pathDest;

                        AudioUtils.scanMedia(pathDest);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        AudioUtils.scanMedia(pathDest);
                    } catch (Exception ex) {
                    }

                    try {

                        Intent intentEdit;

                        if (extension.equals("wav")) {
                            // Finishes the open editor before starting a new one on the result
                            // file; any exception here is only printed.
                            RingdroidEditActivity.instance.finish();

                            intentEdit = new Intent(context, RingdroidEditActivity.class);
                            intentEdit.putExtra("song_path", pathDest);
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from a receiver context, not from an activity.
                            intentEdit.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

                        } else {
                            fortune.audiocutter.waveformseekbar.RingdroidEditActivity.instance.finish();

                            intentEdit = new Intent(context, fortune.audiocutter.waveformseekbar.RingdroidEditActivity.class);
                            intentEdit.putExtra("song_path", pathDest);
                            intentEdit.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

                        }

                        context.startActivity(intentEdit);

                        AudioUtils.progressDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
