/*
 * Static helpers for audio files: loadSong reads tags into an AudioFile with fallbacks, getTempDir
 * and getTempFilePath choose and create an AudioEditorCutter/.Temp folder on primary or secondary
 * storage, and formatTime and formatFileSize render numbers for display. The remaining methods
 * delete files together with their MediaStore rows, rewrite a stored file's type flags and make it
 * a default alarm, notification or ringtone or a contact's ringtone, and ask the media scanner to
 * re-index paths. The public static fields hold state shared across the app, such as the song
 * lists, a current path and a progress dialog.
 */
package fortune.audiocutter.audioeditor;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class AudioUtils {
	@SuppressWarnings("deprecation")
	static class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener{
 		@Override
 		public void onScanCompleted(String path, Uri uri) {}
 	}
	
	/**
	 * Starts empty and is shared by the whole process, while selectedSongs starts null until
	 * assigned elsewhere.
	 */
	public static ArrayList<AudioFile> songs=new ArrayList<AudioFile>();
	public static ArrayList<AudioFile> selectedSongs; 
	
	public static String currentPath;
	public static short position=0;
	public static String[] categoryNames={"Music","Default Ringtone","Default Alarm","Default Notification"};
	public static ProgressDialog progressDialog;
	public static boolean processing;
	/**
	 * Builds an AudioFile with id 0 from the title, album, artist and duration tags. setDataSource
	 * sits outside the try, so an unreadable path throws straight to the caller.
	 */
	public static AudioFile loadSong(String path){		
        MediaMetadataRetriever mmr=new MediaMetadataRetriever();
        mmr.setDataSource(path);
        String title=null,album=null,artist=null,duration=null;
        String[] array;
        try {        	            	
            title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if(title==null){
            	// Without a title tag the file name becomes the title, dropping its last four
            	// characters when it is longer than five: "/sdcard/a/song.mp3" gives "song.mp3",
            	// then "song".
            	array=path.split("/");
	            title=array[array.length-1];
	            if(title.length()>5)title=title.substring(0, title.length()-4);
            }
            
            album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            if(album==null)album="unknown albume";

            artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if(artist==null)artist="unknown artist";
            
            duration=mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(duration==null){
            	// no duration tag: play the file muted to read its length
            	MediaPlayer player=new MediaPlayer();
            	long length;
            	try{
	            	player.setDataSource(path);
	                // prepare is synchronous, so the duration is already known when getDuration is
	                // read just after start; the player is released on success and on failure.
	                player.prepare();
	                player.setVolume(0f, 0f);
	                player.start();
	                length=player.getDuration();	                
	                // Stored as milliseconds text, such as "215000"; if the player fails, duration
	                // stays null and is passed to AudioFile as null.
	                duration=length+"";
	            	player.stop();
	            	player.release();            	
            	}catch(Exception ex){
            		ex.printStackTrace();
            		player.release();            	
            	}
            }            
        }catch (Exception ex) {
            ex.printStackTrace();
            title="unknown title";            
            album="unknown albume";  
            artist="unknow artiest";
        }
		return new AudioFile(0, path, title, album, artist, duration);
	}	
		
	/**
	 * Returns the absolute path of the temp folder, creating it when absent. From KitKat on it
	 * uses primary external storage; earlier it prefers the folder under SECONDARY_STORAGE,
	 * falling back to primary storage when that volume reports under 150 bytes free or the folder
	 * cannot be made.
	 */
	public static String getTempDir(){
		File f=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
			if(!f.exists())f.mkdirs();
        } else {
			if(System.getenv("SECONDARY_STORAGE") != null)
			{
				f = new File(System.getenv("SECONDARY_STORAGE")+"/AudioEditorCutter/.Temp");
				//if there is a micro d-card
				if(new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace()<150)
				{
					//limited free space
					f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
					if(!f.exists())f.mkdirs();
				}else{
					if(!f.exists()){       					
   					 	if(!f.mkdirs()){
	   					 	f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
	   					 	if(!f.exists())f.mkdirs();
   					 	}       				 
   					 }
				}
			}
			else{
				//user dont have the micro d-card
				f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
				if(!f.exists())f.mkdirs();
				
			}
        }
		
		return f.getAbsolutePath();
	}
	
	/**
	 * Splits milliseconds into parts by division and remainder and pads them to HH:MM:SS.mmm:
	 * 3725042 gives 1 hour, remainder 125042, 2 minutes, remainder 5042, 5 seconds and 42 ms, so
	 * "01:02:05.042".
	 */
	public static String formatTime(long duration){
        long totalMs=duration;
        int h=(int) (totalMs/(1000*60*60));
        totalMs=totalMs%(1000*60*60);
        int m=(int) (totalMs/(1000*60));
        totalMs=totalMs%(1000*60);
        int s=(int) (totalMs/1000);
        long ms=totalMs%1000;
        
        String time=h>=10?h+"":"0"+h;
        time=m>=10?time+":"+m:time+":0"+m;
        time=s>=10?time+":"+s:time+":0"+s;
        time=ms>=100?time+"."+ms:(ms>=10?time+".0"+ms:time+".00"+ms);
        return time;
	}

	@SuppressWarnings("deprecation")
	public static String formatFileSize(File file){
	    
		String size;
	    // Below one MiB the size shows in kb, otherwise in mb, with two decimals in the default
	    // locale: 1536 bytes gives "1.50kb", 3145728 gives "3.00mb".
	    if(file.length()<1024*1024)size= String.format("%.02f",file.length()/1024f)+"kb";
	    else size= String.format("%.02f",file.length()/(1024f*1024f))+"mb";
	    
		return size;
	}	

	/**
	 * Chooses the folder as getTempDir does, except that the secondary volume is skipped under
	 * 150000000 bytes free, then appends "/name.extension": name "cut" and extension "mp3" give
	 * ".../.Temp/cut.mp3". Only the folder is created, not the file.
	 */
	public static String getTempFilePath(String name,String extension){
		File f=null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
			if(!f.exists())f.mkdirs();
        } else {
			if(System.getenv("SECONDARY_STORAGE") != null)
			{
		
				f = new File(System.getenv("SECONDARY_STORAGE")+"/AudioEditorCutter/.Temp");
				//if there is a micro d-card
				if(new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace()<150000000)
				{
					//limited free space
					f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
					if(!f.exists())f.mkdirs();
				}else{
					if(!f.exists()){
   					 
   						if(!f.mkdirs()){
   							f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
   							if(!f.exists())f.mkdirs();
   						}
       				 
   					}
				}
			}
			else
			{
				//user dont have the micro d-card
				f = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath()+"/AudioEditorCutter/.Temp");
				if(!f.exists())f.mkdirs();				
			}
        }
		return f.getAbsolutePath()+"/"+name+"."+extension;
	}	
	
	/**
	 * Removes the file from disk, then any MediaStore audio row whose DATA equals the path, so the
	 * library stops listing it; the row delete runs even if the file delete failed.
	 */
	public static void deleteFile(Context context,String path){		
		new File(path).delete();
		context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.MediaColumns.DATA + "=?",new String[] { path });					
	}
		
	@SuppressWarnings({ "unused", "deprecation" })
	public static void setAsSystemSound(String filePath,int type,Context context){
		ContentValues values = new ContentValues();
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
        Cursor cursor = context.getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?",new String[] { filePath }, null);	                
        if(cursor.moveToFirst() && cursor.getCount()>0){
        	// Column 0 of the all-columns query is taken as the row id and parsed as a long to
        	// build the item URI below.
        	String rowId = cursor.getString(0);
        	switch (type) {
		        	case 0:        		
		        		values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				        values.put(MediaStore.Audio.Media.IS_ALARM, false);
				        values.put(MediaStore.Audio.Media.IS_MUSIC, true);
						break;
					case 1:        		
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				        values.put(MediaStore.Audio.Media.IS_ALARM, true);
				        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						break;
					case 2:        		
						values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
				        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
				        values.put(MediaStore.Audio.Media.IS_ALARM, false);
				        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						break;
					case 3:        		
						values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
				        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
				        values.put(MediaStore.Audio.Media.IS_ALARM, false);
				        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
						break;						
		        }
        	
        	
        	context.getContentResolver().update(uri, values,MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });	                	                
        	Uri ringtoneUri = ContentUris.withAppendedId(uri, Long.valueOf(rowId));        	
        	switch (type) {
	        	case 1: RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_ALARM,ringtoneUri );
		        		break;
		        case 2: RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION,ringtoneUri );
		        		break;
		        case 3: RingtoneManager.setActualDefaultRingtoneUri(context,RingtoneManager.TYPE_RINGTONE,ringtoneUri );
		        		break;		        		
	        }
        		                
        }
        cursor.close();
	}	
	
	@SuppressWarnings("deprecation")
	public static void setAsContactRingtone(String filePath,Context context,Uri contactUri){			
        String contactId = 0+"";

        Cursor cursor = context.getContentResolver().query( contactUri, null, null, null, null);
               
        if (cursor.moveToFirst()) {
        	contactId = cursor.getString(cursor.getColumnIndexOrThrow( ContactsContract.Contacts._ID));       	
	        ContentValues values = new ContentValues();
	        Uri uri = MediaStore.Audio.Media.getContentUriForPath(filePath);
	        cursor = context.getContentResolver().query(uri, null,MediaStore.MediaColumns.DATA + "=?",new String[] { filePath }, null);	                
	        if(cursor.moveToFirst() && cursor.getCount()>0){
	        	String rowId = cursor.getString(0);
	        	values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		        values.put(MediaStore.Audio.Media.IS_ALARM, false);
		        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		        
	        	context.getContentResolver().update(uri, values,MediaStore.MediaColumns.DATA + "=?", new String[] { filePath });	                	                
	        	Uri ringtoneUri = ContentUris.withAppendedId(uri, Long.valueOf(rowId));
	
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
		        	String contactUriString = "content://com.android.contacts/contacts";		              
		            
	        		Uri contactEntryUri=Uri.withAppendedPath(Uri.parse(contactUriString), contactId);                    	                
	                
	        		final ContentValues contactValues = new ContentValues();
	                contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE,ringtoneUri.toString());
	                context.getContentResolver().update(contactEntryUri, contactValues, null, null);	
	            }
	        }        	
        }
        
        if(cursor!=null)cursor.close();
	}
	
	/**
	 * Deletes each entry directly inside the directory, drops its MediaStore row and rescans its
	 * path so the scanner sees it gone; the directory itself stays, and a path that is not a
	 * directory does nothing. A failure on one entry is swallowed and the loop moves on.
	 */
	public static void deleteDirectory(Context context,String path) {
		File tempDir=new File(path);				
        if (tempDir.isDirectory()) {
        	String[] lists=tempDir.list();
                for (int i = 0; i < lists.length; i++) {
                    try {
                    	File f=new File(tempDir, lists[i]);
                        f.delete();                            

					   context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,MediaStore.MediaColumns.DATA + "=?",new String[] { f.toString() });
					   scanMedia(f.toString());
                        
                    } catch (Exception e) {
                    }
                }
        }
        
    }		
		
	/**
	 * Asks the scanner to index the trimmed path, using MainActivity.instance as the context; any
	 * exception thrown here is swallowed.
	 */
	public static void scanMedia(String path){
		try{
			MediaScannerConnection.scanFile(MainActivity.instance, new String[] { path.trim() }, null,new AudioUtils.ScanCompletedListener());			
		}catch(Exception ex){}
	}	
}
