package com.dorsalia.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs in the main process and stores the outcome a worker process reports: the "flag" extra
 * (2 success, 3 failure) becomes the success flag that servicestart and progressShowActivity poll.
 */
public class SucessFlagGetService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Settings.getSettings(this).SetSuccessFlagVideo(intent.getIntExtra("flag", 0));
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
