package com.dorsalia.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs in the main process and keeps the job's total length that a worker process reports
 * ("totaltime", milliseconds as a decimal string), which servicestart.progresscal reads.
 */
public class progressService extends Service
{
	public static String TotalTime;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		TotalTime = intent.getStringExtra("totaltime");
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
