/*
 * Extracts the audio track of a video into an MP3 inside an Android service. onStartCommand reads
 * the paths, title, codec choice, quality and a start/end time in milliseconds from the intent.
 * getTimeFormate turns that range into an offset and a duration string, and progressService is
 * started with the duration. One of three methods then runs Videokit on a background thread. Each
 * worker reports 2 to SucessFlagGetService when process returns true and 3 otherwise, and the
 * service stops itself only after a true result.
 */
package com.dorsalia.ffmpeg;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

@SuppressLint("NewApi")
public class VideoToMp3Service extends Service
{
	/**
	 * Filled from the intent on each start; start_time_formate and end_time_formate hold the
	 * hh:mm:ss.mmm strings later passed to -ss and -t.
	 */
	private String quality=null,input_path=null,output_path=null,audiocodec=null,copy_flag=null,start_time_formate=null,end_time_formate=null,song_title=null;
	private Notification myNotification;
	/**
	 * Both are in milliseconds; once onStartCommand has run, end_time holds the clip length rather
	 * than the end position.
	 */
	private long start_time=0,end_time=0;
	/**
	 * Sends the result code to SucessFlagGetService and tags it with "video" under the intent key.
	 */
	public static void reportSuccessFlag(Context context,int i)
	{
		Intent i1=new Intent(context, SucessFlagGetService.class);
		i1.putExtra("flag", i);
		i1.putExtra("intent", "video");
		context.startService(i1);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// This is a started-only service, so binding returns no interface.
		return null;
	}
	
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent,int flags,int startid)
	{
		quality=intent.getStringExtra("quality");
		input_path=intent.getStringExtra("inputpath");		
		song_title=intent.getStringExtra("title");
		audiocodec=intent.getStringExtra("audiocodec");
		output_path=intent.getStringExtra("outputpath");
		copy_flag=intent.getStringExtra("copy_flag");
		try {
			// A whole-number string parses directly. A decimal such as "1500.7" throws here and is
			// truncated to 1500 by the fallback. A missing extra makes both parses throw, the
			// second one with a NullPointerException.
			start_time=Long.parseLong(intent.getStringExtra("sTime"));
		} catch (NumberFormatException e) {
           start_time=(long)Double.parseDouble(intent.getStringExtra("sTime"));
		}
		
		
		try {
			end_time=Long.parseLong(intent.getStringExtra("eTime"));
		} catch (NumberFormatException e) {
			end_time=(long)Double.parseDouble(intent.getStringExtra("eTime"));
		
		}
		
		// ffmpeg's -t takes a length, so the end position becomes a duration: sTime 5000 and eTime
		// 20000 give 15000 ms, which is formatted as 00:00:15.000.
		end_time=end_time-start_time;
		String  total_time=(""+end_time);
		
		start_time_formate=getTimeFormate(start_time);
		
		
		end_time_formate=getTimeFormate(end_time);
		
		// progressService receives the clip length in milliseconds as a string.
		Intent i=new Intent(VideoToMp3Service.this,progressService.class);
		i.putExtra("totaltime",total_time);
		startService(i);	
		// This path is handed to ffmpeg's -progress option in whichever worker runs.
		final String progress = servicestart.getProgressFilePath();
		
		// Any codec label containing "Copy" takes the stream-copy path, and quality is never read
		// there.
		if(audiocodec.contains("Copy"))
		{
			copyVideoToMp3(VideoToMp3Service.this, input_path, start_time_formate, end_time_formate, output_path, progress,song_title);					
		}
		else
		{
			// quality has the form value_mode. arr[0] feeds -b:a for CBR or -q:a otherwise, so any
			// second part other than "CBR" selects VBR. A string without "_" throws
			// ArrayIndexOutOfBoundsException.
			String[] arr=quality.split("_");
			if(arr[1].equals("CBR"))
			{
				convertVideoToMp3WithCBR(VideoToMp3Service.this,input_path,start_time_formate,end_time_formate,output_path,progress,arr[0],song_title); 					
			}
			else
			{
				convertVideoToMp3WithVBR(VideoToMp3Service.this,input_path,start_time_formate,end_time_formate,output_path,progress,arr[0],song_title); 						
			}
		}

		// The system does not restart the service if it is killed; the worker thread keeps running
		// after this returns.
		return START_NOT_STICKY;
	}

	/**
	 * Splits milliseconds into zero-padded hh:mm:ss.mmm. For example, 3723045 gives 1 h, 2 min, 3
	 * s and 45 ms, which is "01:02:03.045". Hours above 99 print with more digits.
	 */
	private String getTimeFormate(long time) 
	{
		String time_formate=null;
		
		int hours=(int)(time / (1000 * 60 * 60));
		int minutes=(int)((time % (1000 * 60 * 60)) / (1000 * 60));
		int seconds=(int)(((time % (1000 * 60 * 60)) % (1000 * 60)) / (1000));
		long mills=(time % (1000 * 60 * 60)) % (1000 * 60) % (1000);
		
		
			if(hours<10)
				time_formate=""+"0"+hours;
			else
				time_formate=""+hours;
			
			
			if(minutes<10)
				time_formate=time_formate+":"+"0"+minutes;
			else
				time_formate=time_formate+":"+minutes;
			
			
			
			if(seconds<10)
				time_formate=time_formate+":"+"0"+seconds;
			else
				time_formate=time_formate+":"+seconds;
			
			
			
			// Milliseconds are padded to three digits: 5 becomes "005" and 45 becomes "045".
			if(mills<10)
				time_formate=time_formate+"."+"00"+mills;
			else if(mills<100)
				time_formate=time_formate+"."+"0"+mills;
			else
				time_formate=time_formate+"."+mills;
			
			return time_formate;
	    }

		
	
	
	

	/**
	 * Constant-bitrate encode: -vn drops the video, and -b:a takes the bitrate from the quality
	 * string. The start_time and end_time parameters here are the formatted strings and shadow the
	 * long fields.
	 */
	public void convertVideoToMp3WithCBR(final Context context,final String input_path,final String start_time,final String end_time,final String output_path,final String input_progress,final String bitrate,final String song_title)
	{
		new Thread(new Runnable() 
		{						
			public void run() 
			{
			    if(Videokit.getInstance().process(new String[]{"-progress",input_progress,"-i",input_path,"-metadata","title="+song_title,"-metadata","album="+"VideoToMp3","-ss",start_time,"-t",end_time,"-vn","-acodec","mp3","-b:a",bitrate,"-y",output_path}))
			    {
			    	reportSuccessFlag(context, 2);
					stop();
			 	}
				else
				{
					reportSuccessFlag(context, 3);
			    }
			}
		}).start();		 
	}
	
	/**
	 * Same as the CBR worker, except that -q:a receives the quality value, which sets the MP3
	 * encoder's variable-bitrate quality.
	 */
	public void convertVideoToMp3WithVBR(final Context context,final String input_path,final String start_time,final String end_time,final String output_path,final String input_progress,final String qulality,final String song_title)
	{
		
		
		new Thread(new Runnable() 
		{						
			public void run() 
			{
			    if(Videokit.getInstance().process(new String[]{"-progress",input_progress,"-i",input_path,"-metadata","title="+song_title,"-metadata","album="+"VideoToMp3","-ss",start_time,"-t",end_time,"-vn","-acodec","mp3","-q:a",qulality,"-y",output_path}))
			    {
			    	reportSuccessFlag(context, 2);
					stop();
			 	}
				else
				{
					reportSuccessFlag(context, 3);
			    }
			}
		}).start();
		
		
		
	}

	/**
	 * With -acodec copy the audio stream is cut without re-encoding, so it keeps its source format
	 * whatever the output name says.
	 */
	public void copyVideoToMp3(final Context context,final String input_path,final String start_time,final String end_time,final String output_path,final String input_progress,final String song_title)
	{      
		new Thread(new Runnable() 
		{						
			public void run() 
			{
			    if(Videokit.getInstance().process(new String[]{"-progress",input_progress,"-i",input_path,"-metadata","title="+song_title,"-metadata","album="+"VideoToMp3","-ss",start_time,"-t",end_time,"-vn","-acodec","copy","-y",output_path}))
			    {
			    	reportSuccessFlag(context, 2);
					stop();
			 	}
				else
				{
					reportSuccessFlag(context, 3);
			    }
			}
		}).start();
		
		
		
	}

	/**
	 * Gives the anonymous worker runnables a way to stop the enclosing service.
	 */
	public void stop()
	{
		stopSelf();
	}
	
}
