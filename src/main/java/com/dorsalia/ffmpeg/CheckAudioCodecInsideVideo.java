/*
 * Runs as an Android service that works out which audio codec a video holds by trying to copy the
 * first five seconds of its audio, without re-encoding, into temporary files with different audio
 * extensions through Videokit. onStartCommand reads the "videopath" extra, takes the text after
 * the last dot as the container type, and passes the path to one probe method. That probe runs its
 * attempts on a new thread. It reports the first extension whose copy succeeded, or a failure
 * marker, through sendBroadCast, which then kills the process found at start and stops the
 * service. getAudioPath builds each temporary output path from the current time and the extension.
 */
package com.dorsalia.ffmpeg;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.List;

public class CheckAudioCodecInsideVideo extends Service{

	/**
	 * Holds the pid of a running service whose process name contains the marker. It stays 0 when
	 * nothing matches, and it is the pid handed to killProcess once a result has been broadcast.
	 */
	private int process_id = 0;
	/**
	 * Both are set only when onStartCommand gets a non-null intent. With a null intent, whatever
	 * an earlier call on the same instance stored is used instead.
	 */
	private String videoExtension = null,videoInputPath = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		
		// Returning null means the service cannot be bound and is driven only through start
		// intents.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// locate this service's own process so it can be killed once the result is broadcast
		String processMarker = "video_audio_codec";
		// The argument caps the list at 1000 entries. On newer Android releases this call returns
		// only the caller's own services, which is all the marker search needs.
		List<ActivityManager.RunningServiceInfo> rs = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE)).getRunningServices(1000);
		
		for(int i = 0;i<rs.size();i++)
		{
			ActivityManager.RunningServiceInfo r = rs.get(i);
			
			// If several entries match, the pid of the last one in the list is kept.
			if(r.process.contains(processMarker))
			{
				process_id = r.pid;
			}
		}
		
		if(intent!=null){
			videoInputPath = intent.getStringExtra("videopath");
			// The extension is everything after the last dot of the trimmed path, so
			// "/sdcard/clip.MP4" gives "MP4", which matches below because the comparisons ignore
			// case. With no dot, lastIndexOf gives -1, the start becomes 0, and the whole path is
			// taken as the extension, so no branch matches.
			videoExtension = videoInputPath.trim().substring(videoInputPath.trim().lastIndexOf(".") + 1, videoInputPath.trim().length());
		}
		
		// pick the probing order based on the video container
		if(videoExtension.equalsIgnoreCase("3gp")){
			
			findAudioCodecFrom3GP(videoInputPath);
			 
		}else if(videoExtension.equalsIgnoreCase("mp4")){
			
			findAudioCodecFromMP4(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("avi")){
			
			findAudioCodecFromAVI(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("m4v")){
			
			// m4v files use the MP4 probe, so aac is tried first and then amr.
			findAudioCodecFromMP4(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("mkv")){
			
			findAudioCodecFromMKV(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("mov")){
			
			findAudioCodecFromMOV(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("mpeg")){
			
			findAudioCodecFromMPEG(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("wmv")){
			
			findAudioCodecFromWMV(videoInputPath);
			
		}else if(videoExtension.equalsIgnoreCase("asf")){
			
			findAudioCodecFromASF(videoInputPath);
			
		}
		
		// With START_NOT_STICKY, the system does not recreate the service after its process dies
		// until another explicit start arrives. That suits a service whose process is killed after
		// it reports.
		return Service.START_NOT_STICKY;
	}
	
	// each probe tries a stream copy of the first five seconds into candidate containers; the first that succeeds names the codec
	private void findAudioCodecFrom3GP(final String VIDEO_INPUT_FILE){
		// The name is the current time in milliseconds, so a time of 12345 gives
		// ".../.Temp/12345.amr". The extension decides which output format the stream copy must
		// fit.
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","amr");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				// "-ss 00:00:00" with "-t 00:00:05" limits the work to the first five seconds.
				// "-vn" drops video, and "-acodec copy" keeps the audio bytes unchanged, so the
				// write succeeds only when the format chosen by the extension accepts that codec.
				// "-y" overwrites an existing file. The boolean return is the only success signal
				// checked.
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					// Receivers get the status "sucess" and, as audio_codec, the extension that
					// worked. They must match these exact strings.
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "amr", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{

					// This inner targetOutput hides the outer one. A fresh timestamp and the .aac
					// extension give the second attempt its own file.
					final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");
					final boolean status1 = Videokit.getInstance().process(new String[]{ "-i",VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});

					if(status1){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());

					}else{
						// "fall" with "copy_not_allow" is the one failure result, sent once every
						// candidate has failed.
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}
				}
				
			}
			
		});
		// The method returns right after starting the thread, so onStartCommand finishes before
		// any probe result exists.
		t1.start();
	}
	
	/**
	 * ASF probes try only wma, so a single failed copy already reports failure.
	 */
	private void findAudioCodecFromASF(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","wma");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "wma", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}
				
			}
			
		});
		t1.start();
	}

	/**
	 * AVI probes try only mp3 before reporting failure.
	 */
	private void findAudioCodecFromAVI(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","mp3");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "mp3", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * Tries aac, then mp3, then wav, stopping at the first successful copy.
	 */
	private void findAudioCodecFromM4V(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					
					final String targetOutput = getAudioPath(System.currentTimeMillis()+"","mp3");		
					final boolean status1 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
					if(status1){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "mp3", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}else{
						
						// The third attempt needs the new name targetOutput1, because Java forbids
						// redeclaring targetOutput while the enclosing block's declaration is
						// still in scope.
						final String targetOutput1 = getAudioPath(System.currentTimeMillis()+"","wav");		
						final boolean status2 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput1});
							
						if(status2){
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "wav", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}else{
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}
						
					}
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * MKV probes try aac, then mp3, then wav, and broadcast the first extension that accepts the
	 * copied stream.
	 */
	private void findAudioCodecFromMKV(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					
					final String targetOutput = getAudioPath(System.currentTimeMillis()+"","mp3");		
					final boolean status1 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
					if(status1){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "mp3", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}else{
						
						final String targetOutput1 = getAudioPath(System.currentTimeMillis()+"","wav");		
						final boolean status2 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput1});
							
						if(status2){
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "wav", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}else{
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}
						
					}
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * MOV probes try aac and then amr.
	 */
	private void findAudioCodecFromMOV(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					
					final String targetOutput1 = getAudioPath(System.currentTimeMillis()+"","amr");		
					final boolean status2 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput1});
						
					if(status2){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "amr", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}else{
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}
					
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * Tries aac and then amr. onStartCommand sends both mp4 and m4v paths here.
	 */
	private void findAudioCodecFromMP4(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					
					final String targetOutput1 = getAudioPath(System.currentTimeMillis()+"","amr");		
					final boolean status2 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput1});
						
					if(status2){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "amr", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}else{
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}
					
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * MPEG probes try aac, then mp3, then wav.
	 */
	private void findAudioCodecFromMPEG(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","aac");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "aac", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					
					final String targetOutput = getAudioPath(System.currentTimeMillis()+"","mp3");		
					final boolean status1 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
					if(status1){
						sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "mp3", CheckAudioCodecInsideVideo.this.getApplicationContext());
					}else{
						
						final String targetOutput1 = getAudioPath(System.currentTimeMillis()+"","wav");		
						final boolean status2 = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput1});
							
						if(status2){
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "wav", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}else{
							sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
						}
						
					}
				}
				
			}
			
		});
		t1.start();
	}
	
	/**
	 * WMV probes, like ASF, try only wma.
	 */
	private void findAudioCodecFromWMV(final String VIDEO_INPUT_FILE){
		final String targetOutput = getAudioPath(System.currentTimeMillis()+"","wma");		
		
		Thread t1 = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean status = Videokit.getInstance().process(new String[]{ "-i", VIDEO_INPUT_FILE,"-ss","00:00:00","-t","00:00:05","-vn","-acodec","copy","-y",targetOutput});
					
				if(status){
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "sucess", "wma", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}else{
					sendBroadCast(process_id, "com.dorsalia.videoToAudioCodecBroadcast", "fall", "copy_not_allow", CheckAudioCodecInsideVideo.this.getApplicationContext());
				}
				
			}
			
		});
		t1.start();
	}
	
	
	@SuppressWarnings("deprecation")
	public String getAudioPath(String name, String ext) {

		File audioDirectory = null;
		// From KitKat on, the primary external storage directory is always used, and the folder is
		// created when it is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			audioDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/AudioEditorCutter/.Temp");
			if (!audioDirectory.exists())
				audioDirectory.mkdirs();
		} else if(System.getenv("SECONDARY_STORAGE") != null) {
			audioDirectory = new File(System.getenv("SECONDARY_STORAGE")+ "/AudioEditorCutter/.Temp");
				// The threshold is 150,000,000 bytes. A secondary volume reporting 100,000,000
				// free bytes is skipped in favour of primary storage, while one with 200,000,000
				// free bytes is kept.
				if((new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace()<150000000)){
				audioDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/AudioEditorCutter/.Temp");
				if (!audioDirectory.exists())
					audioDirectory.mkdirs();
				
			}else{			
				if (!audioDirectory.exists()) {
					// When the secondary folder cannot be created, the path switches to primary
					// storage instead.
					if (!audioDirectory.mkdirs()) {
						audioDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/AudioEditorCutter/.Temp");
						if (!audioDirectory.exists())
							audioDirectory.mkdirs();
					}
				}
			}
		} else {

			audioDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/AudioEditorCutter/.Temp");
			if (!audioDirectory.exists())
				audioDirectory.mkdirs();
		}

		// Joins the directory, name and extension, so the name "12345" with the extension "aac"
		// gives ".../.Temp/12345.aac".
		return (audioDirectory.getAbsolutePath()+ "/" + name + "." + ext);
	}
	
	 /**
	  * Called from the probe thread as the last step of every probe path. It sends the result,
	  * then kills the given pid, then stops this service.
	  */
	 public void sendBroadCast(int process_id,String broadcastName,String status,String audioCodec,Context context){
		 
		Intent intent = new Intent();
 		intent.setAction(broadcastName);
 		intent.putExtra("status", status);
 		intent.putExtra("audio_codec", audioCodec);
 		// The broadcast is queued before the kill, so the result is already on its way when the
 		// process is ended.
 		context.sendBroadcast(intent);
 		// With the default process_id of 0, this call receives 0 as its pid.
 		android.os.Process.killProcess(process_id);
 		context.stopService(new Intent(context, CheckAudioCodecInsideVideo.class));
		
	}
}
