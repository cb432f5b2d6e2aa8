/*
 * Joins several audio files into one without re-encoding, inside a foreground service.
 * onStartCommand stores the intent's source list in the static audioList and calls MergeAudio.
 * MergeAudio sums the file durations, starts progressService with that total and runs ffmpeg's
 * concat demuxer through Videokit on a worker thread. The merge itself is driven by the list file
 * given as filepath; audioList only feeds the duration total. After either outcome a flag goes to
 * SucessFlagGetService and the service stops.
 */
package com.dorsalia.ffmpeg;

import android.annotation.SuppressLint;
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

import fortune.audiocutter.audioeditor.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class mergeAudiosamecodec extends Service
{
	Notification myNotification;
	/**
	 * Holds the sum of the source durations in milliseconds, which is the total sent to
	 * progressService.
	 */
	static long TotalTime;
	/**
	 * This list is static and shared across instances; each start intent replaces it.
	 */
	static List<String> audioList=new ArrayList<String>();
	public static void reportSuccessFlag(Context context,int i)
	{
		Intent i1=new Intent(context, SucessFlagGetService.class);
		i1.putExtra("flag", i);
		i1.putExtra("intent", "audio");
		context.startService(i1);
	}

	public static void MergeAudio(final String filePath,final Context context,final String output_path,final String title) 
    {
		// The value is static, so without this reset it would keep adding up across merges.
		TotalTime = 0;
		String  total_time = "";
		
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Each duration comes from metadata, or from a muted MediaPlayer when that is null. For
		// example, files of 30000 and 45500 ms give a TotalTime of 75500.
		for(int i=0;i<audioList.size();i++)
		{
			try 
	    	{	   
				retriever.setDataSource(audioList.get(i));
	    		total_time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	    		
	    		if(total_time==null)
	    		{
                    MediaPlayer  player = new MediaPlayer();
                    player.setDataSource(audioList.get(i));
	    		    player.prepare();
	    		    player.setVolume(0, 0);
	    		    player.start();
	    		    total_time=(""+player.getDuration());
	    		     try
	    		     {
	    		        player.stop();
	    		        player.release();
	    		     }
	    		     catch(Exception e)
	    		     {}
	    		}
	    	}
			catch(Exception e){}			
	    	// A value that fails to parse is printed and adds nothing to the sum.
	    	try
	    	{
				 TotalTime+=Long.parseLong(total_time);
			}
	    
    	    catch (Exception e) 
	    	{
			  e.printStackTrace();
			}
		}

		Intent i=new Intent(context,progressService.class);
		// The total is sent as a string of milliseconds.
		i.putExtra("totaltime",""+TotalTime);
        context.startService(i);
		final String progress = servicestart.getProgressFilePath();

		new Thread(new Runnable() 
		{						
		    public void run() 
			{
				// -f concat reads filePath as ffmpeg's list of inputs, and -codec copy joins the
				// streams unchanged, so the sources need matching codec parameters.
				if(Videokit.getInstance().process(new String[]{"-progress",progress,"-f","concat","-i",filePath,"-codec","copy","-metadata","title="+title,"-metadata","album="+"AudioMerge","-y",output_path}))
				{
					reportSuccessFlag(context,2);
				}
				else
				{
					reportSuccessFlag(context,3);
				}
				// This runs after either result, so the service stops on failure as well as on
				// success.
				mergeAudiosamecodec.stop_self(context);
			}
		}).start();	
	}
	
	/**
	 * The context must be the service instance, as MergeAudio receives it from onStartCommand;
	 * otherwise the cast throws ClassCastException.
	 */
	public static void stop_self(Context context)
	{
		mergeAudiosamecodec ms=(mergeAudiosamecodec)context;
		ms.stop();
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate() 
	{
		super.onCreate();
		NotificationManager mnm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);	
		// On API 26 and above, the "default" channel is created before the notification that uses
		// it. Older versions use the support builder, and both results serve as the foreground
		// notification with id 200.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
          int importance = NotificationManager.IMPORTANCE_DEFAULT;
		  NotificationChannel mChannel = new NotificationChannel("default", "hello", importance);
		  mChannel.setDescription("hello");
		  mChannel.enableLights(true);
		  mChannel.setShowBadge(true);
		  mnm.createNotificationChannel(mChannel);
		 
		  myNotification=new Notification.Builder(mergeAudiosamecodec.this,"default").setContentTitle("Audio Mp3 Editor").setContentText(getString(R.string.audio_genration_text))
				  .setTicker("Notification!")
				  .setWhen(System.currentTimeMillis())
				  .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
				  .setSmallIcon(R.drawable.ic_launcher)
				  .build();
		}
		else
		{
			myNotification=new android.support.v4.app.NotificationCompat.Builder(mergeAudiosamecodec.this)
	                                     .setContentTitle("Audio Mp3 Editor")
			                             .setContentText(getString(R.string.audio_genration_text))
			                             .setTicker("Notification!")
			                             .setWhen(System.currentTimeMillis())
			                             .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
			                             .setSmallIcon(R.drawable.ic_launcher)
			                             .build();
		}		
		mnm.notify(0, myNotification);
		startForeground(200, myNotification);	
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) 
	{
		// clear empties the previous list, and the assignment below then replaces it with the
		// intent's list. If that extra is missing, getStringArrayListExtra returns null and the
		// loop in MergeAudio throws.
		audioList.clear();
		final String filepath=intent.getStringExtra("filepath");
		// The merged output path arrives under the "audiopath" key, while "filepath" carries the
		// concat list.
		final String outputpath=intent.getStringExtra("audiopath");
		final String title=intent.getStringExtra("song_title");
		audioList=intent.getStringArrayListExtra("audiolist");
		
		MergeAudio(filepath, mergeAudiosamecodec.this, outputpath, title);
		return START_NOT_STICKY;
		
	}

	public void stop()
	{
		stopSelf();
	}
	
}
