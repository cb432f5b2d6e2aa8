/*
 * Converts an audio file to another format inside a foreground service. onCreate posts a
 * notification and enters the foreground. onStartCommand takes the target extension from the
 * output path and calls convrtFormat. convrtFormat reads the source's bitrate and duration, starts
 * progressService with the duration, then runs Videokit on a background thread. Encoder settings
 * depend on the output extension and, for AAC targets, on whether the source is an MP3 above
 * 100000 bit/s. Every branch reports one result to SucessFlagGetService and then stops this
 * service through stopservice_self.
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

@SuppressLint("NewApi")
public class convertAudioFormat extends Service {
	Notification myNotification;
	/**
	 * These fields are static, so all calls share them; convrtFormat writes them before the worker
	 * thread reads them.
	 */
	static long bitratelong;
	static MediaMetadataRetriever rtr;
	/**
	 * Holds the source extension without the dot and is compared case-sensitively with "mp3".
	 */
	private static String ext="";
	public static void reportSuccessFlag(Context context,int i)
	{
		Intent i1=new Intent(context, SucessFlagGetService.class);
		i1.putExtra("flag", i);
		i1.putExtra("intent", "audio");
		context.startService(i1);
	}
	
	public static void convrtFormat(final String audioPath, final String outputPath,final Context context,final String extension,final String title) 
	{   
		 try 
		 {
			// Takes the text after the last dot. A path with no dot gives lastIndexOf -1, so the
			// whole trimmed path becomes ext.
			ext = audioPath.trim().substring((audioPath.trim().lastIndexOf(".") + 1), (audioPath.trim().length()));
			rtr = new MediaMetadataRetriever();
			rtr.setDataSource(audioPath);
		    // The bitrate is in bits per second. Any failure here, including a missing key that
		    // makes parseLong throw, leaves bitratelong at 0, and that rules out the high-bitrate
		    // MP3 branch.
		    bitratelong=Long.parseLong(rtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
		 }
		 catch (Exception e) 
		 {
			bitratelong=0;
		 }
		
		
			String total_time=null;
			  
			  try 
			  { 
				 total_time = rtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				  
				  // When the retriever gives no duration, a muted MediaPlayer is prepared and
				  // started just long enough to read getDuration in milliseconds. Any failure
				  // leaves total_time null, and it is still sent on.
				  if(total_time==null)
				  {
					   MediaPlayer  player = new MediaPlayer();
					      player.setDataSource(audioPath);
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
			catch(Exception e)
			{}
			  Intent i=new Intent(context,progressService.class);
			  i.putExtra("totaltime",total_time);
			  context.startService(i);
		      final String progress = servicestart.getProgressFilePath();
		   
	     
	    new Thread(new Runnable() 
		{						
			public void run() 
			{
				// The check is case-sensitive, so an output ending in "M4A" takes the libmp3lame
				// branch.
				if(extension.equals("m4a") || extension.equals("aac") )
				{
					// An MP3 source above 100000 bit/s is encoded to AAC without a fixed bitrate.
					// The static values are cleared first so a later call starts fresh. If this
					// encode returns false, control falls through to the failure report and the
					// 32k path is not tried.
					if (ext.equals("mp3") && bitratelong>100000) 
					{
						bitratelong=0;
						ext="";
						if (Videokit.getInstance().process(new String[] {"-progress",progress,"-i",audioPath, "-vn", "-c:a","aac", "-strict","experimental", "-metadata", "title="+title,"-metadata","album="+"Audioconvert","-y",outputPath}))
					    {
							
							reportSuccessFlag(context,2);
							stopservice_self(context);
							return;
			            }
				       
					}
					else
					{
						
						// Every other source goes to AAC at 32k. The m4a variant adds -vn to drop
						// any video stream; the aac variant does not.
						boolean flag;
						if(extension.equals("m4a"))
						{
							flag=Videokit.getInstance().process(new String[] {"-progress",progress,"-i",audioPath, "-vn", "-c:a","aac", "-strict","experimental","-b:a","32k","-metadata", "title="+title,"-metadata","album="+"Audioconvert","-y",outputPath});
						}
						else
						{
							flag=Videokit.getInstance().process(new String[] {"-progress",progress,"-i",audioPath, "-c:a","aac","-strict","experimental","-b:a","32k","-metadata", "title="+title,"-metadata","album="+"Audioconvert","-y",outputPath});
						}
						if (flag) 
						{
							reportSuccessFlag(context,2);
							stopservice_self(context);
							return;
					    }
						
					
					}
				
				}
			    else
			    {
			    	// Any other output extension is encoded with libmp3lame at its default
			    	// settings.
			    	if(Videokit.getInstance().process(new String[] {"-progress",progress,"-i",audioPath, "-vn", "-acodec","libmp3lame", "-metadata", "title="+title,"-metadata","album="+"Audioconvert","-y",outputPath}))
				    {
			    		reportSuccessFlag(context,2);
						stopservice_self(context);
						return;
		            }
				}
			    // Reached only when the chosen encode returned false, because each success path
			    // returns before this.
			    reportSuccessFlag(context,3);
			    stopservice_self(context);
			    
			}
		}).start();
	}

	/**
	 * The context must be the service instance itself, as onStartCommand passes it; any other
	 * Context throws ClassCastException here.
	 */
	public static void stopservice_self(Context context)
	{
		convertAudioFormat caf=(convertAudioFormat)context;
		caf.stop();
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	public void onCreate()
	{
		super.onCreate();
		NotificationManager mnm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);	
		// On API 26 and above, the "default" channel must exist before a notification using it is
		// built. Older versions use the support builder, which takes no channel.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
          int importance = NotificationManager.IMPORTANCE_DEFAULT;
		  NotificationChannel mChannel = new NotificationChannel("default", "hello", importance);
		  mChannel.setDescription("hello");
		  mChannel.enableLights(true);
		  mChannel.setShowBadge(true);
		  mnm.createNotificationChannel(mChannel);
		 
		  myNotification=new Notification.Builder(convertAudioFormat.this,"default").setContentTitle("Audio Mp3 Editor").setContentText(getString(R.string.audio_genration_text))
				  .setTicker("Notification!")
				  .setWhen(System.currentTimeMillis())
				  .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
				  .setSmallIcon(R.drawable.ic_launcher)
				  .build();
		}
		else
		{
			myNotification=new android.support.v4.app.NotificationCompat.Builder(convertAudioFormat.this)
	                                     .setContentTitle("Audio Mp3 Editor")
			                             .setContentText(getString(R.string.audio_genration_text))
			                             .setTicker("Notification!")
			                             .setWhen(System.currentTimeMillis())
			                             .setContentIntent(PendingIntent.getActivity(this,0,new Intent(this,progressShowActivity.class), PendingIntent.FLAG_CANCEL_CURRENT))
			                             .setSmallIcon(R.drawable.ic_launcher)
			                             .build();
		}		
		// The notification is posted with id 0 and also used for startForeground with id 200.
		// Tapping it opens progressShowActivity.
		mnm.notify(0, myNotification);
		startForeground(200, myNotification);	
	}
	

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) 
	{
		String inputpath=intent.getStringExtra("audiopath");
		String output_path=intent.getStringExtra("outputpath");
		// The target format is the text after the output's last dot, so "/music/out.m4a" gives
		// "m4a". A missing output path throws here.
		int start = output_path.trim().lastIndexOf(".") + 1;
		
		final String outext = output_path.trim().substring(start, output_path.trim().length());
		String title=intent.getStringExtra("song_title");
		convrtFormat(inputpath,output_path, convertAudioFormat.this,outext,title);
		return START_NOT_STICKY;
	}

	public void stop() 
	{
		stopSelf();
	}
}
