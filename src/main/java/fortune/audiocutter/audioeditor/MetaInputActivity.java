/*
 * Lets the user edit the tags and cover picture of the song held in ListActivity.metaSong, then
 * hands the edits to the servicestart service. onCreate fills the fields from
 * MediaMetadataRetriever, falls back to the song object's own values, and shows any embedded
 * picture. A gallery pick returns through onActivityResult, which scales, rotates and saves the
 * image as a JPEG and keeps its path in imagePath; clearing the picture empties imagePath. On
 * save, checkStorageSpace runs first to set hasEnoughSpace, and only then is the intent built with
 * imagePath or a substitute cover.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MetaInputActivity extends Activity {

	ImageView albumArtView;
	EditText titleInput, artistInput, albumInput, genreInput, composerInput, yearInput, trackInput, diskInput;
	Button saveButton, cancelButton,selectImageButton,removeImageButton;

	/**
	 * Embedded picture read in onCreate, used there only to draw the preview.
	 */
	private byte[] pictureBytes;
	private MediaMetadataRetriever metadataRetriever;
	/**
	 * Static, so it holds whichever instance ran onCreate last and outlives that instance.
	 */
	public static Context activeContext;
	/**
	 * Result of the latest checkStorageSpace call; the save listener reads it right after making
	 * that call.
	 */
	private boolean hasEnoughSpace;

	/**
	 * Request code of the gallery pick; onActivityResult ignores any other code, such as 5 from
	 * the storage settings screen.
	 */
	private static int PICK_REQUEST_CODE =1;
	
	/**
	 * Path of the cover to send; empty means none was chosen, so save falls back to the album art
	 * or the default picture.
	 */
	String imagePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metadata_input);

		titleInput=(EditText)findViewById(R.id.meta_title);
		artistInput=(EditText)findViewById(R.id.meta_artist);
		albumInput=(EditText)findViewById(R.id.meta_albume);
		genreInput=(EditText)findViewById(R.id.meta_gemre);
		composerInput=(EditText)findViewById(R.id.meta_composer);
		yearInput=(EditText)findViewById(R.id.meta_year);
		trackInput=(EditText)findViewById(R.id.meta_trackno);
		diskInput=(EditText)findViewById(R.id.meta_diskno);
		selectImageButton =(Button)findViewById(R.id.select_image);
		removeImageButton=(Button)findViewById(R.id.remove_emage);
		saveButton=(Button)findViewById(R.id.metadata_save);
		cancelButton=(Button)findViewById(R.id.metadata_cancel);
		albumArtView=(ImageView)findViewById(R.id.album_art_image);
		
		// Any exception from the copy is swallowed so the screen still opens.
		try {
			MainActivity.copyDefaultAlbumArt();	
		} catch (Exception e) {
			
			}
		
		

		
		// A failure here is swallowed; the block below then reads the title from the song object,
		// and its own catch fills artist and album from the song object if the retriever calls
		// throw.
		try{
			metadataRetriever=new MediaMetadataRetriever();
			metadataRetriever.setDataSource(ListActivity.metaSong.getPath());
		}
		catch(Exception e){}
			try {
				// The title is cut to 20 characters, so a 26-character title keeps characters 0 to
				// 19.
				titleInput.setText(ListActivity.metaSong.getTitle().length()<20 ? ListActivity.metaSong.getTitle() : ListActivity.metaSong.getTitle().substring(0, 20));
				// Artist and album prefer the file's tag and use the song object's value when the
				// tag is absent.
				artistInput.setText(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? ""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : ListActivity.metaSong.getArtist());
				albumInput.setText(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) != null ? ""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM) : ListActivity.metaSong.getAlbum());
				// Genre, composer and year are set only when the tag exists; otherwise the fields
				// stay empty.
				if (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE) != null)
					genreInput.setText(""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));

				if (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER) != null)
					composerInput.setText(""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
				if (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) != null)
					yearInput.setText(""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
								
				// The track number falls back to the song object only when reading the tag throws;
				// a missing tag leaves the field empty.
				try {
					if (metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) != null)
						trackInput.setText(""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
				} catch (Exception e) {
					trackInput.setText("" + ListActivity.metaSong.getTrackNumber());
				}
				
				try {
					// The disc number defaults to 1 when the tag is absent.
					diskInput.setText(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER) != null ? ""+metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER) : "1");
				} catch (Exception e) {
				}

			// With no embedded picture pictureBytes is null, so reading its length throws and the
			// catch leaves the preview blank.
			try {
				pictureBytes = metadataRetriever.getEmbeddedPicture();	
				albumArtView.setImageBitmap(BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length));	
			} catch (Exception e) {}	
			// Released here on success; the catch below releases it when an earlier step threw.
			metadataRetriever.release();		

			}
			catch(Exception e){ 
				e.printStackTrace();
				// release sits inside this try because the retriever may never have been created.
				try {
					metadataRetriever.release();
					artistInput.setText(""+ListActivity.metaSong.getArtist());
					albumInput.setText(""+ListActivity.metaSong.getAlbum());
				} catch (Exception e2) {
				}
			}

		
		
		activeContext = MetaInputActivity.this;

		saveButton.setOnClickListener(new SaveMetadataListener());
		cancelButton.setOnClickListener(new FinishListener());
		selectImageButton.setOnClickListener(new PickImageListener());
		removeImageButton.setOnClickListener(new ClearImageListener());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Clears only the chosen picture; save then falls back to the album art or the default cover
	 * rather than sending no picture.
	 */
	class ClearImageListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			imagePath = "";
			albumArtView.setImageDrawable(null);
		}
	}
	
	
	/**
	 * Opens the gallery; the chosen image comes back through onActivityResult under
	 * PICK_REQUEST_CODE.
	 */
	class PickImageListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
				MetaInputActivity.this.startActivityForResult(intent,PICK_REQUEST_CODE);
			} catch (Exception e) {e.printStackTrace();}
		}
	}




	/**
	 * Does nothing unless checkStorageSpace finds enough free space; any exception while building
	 * the request shows the corrupted-file toast and closes the screen.
	 */
	class SaveMetadataListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
				checkStorageSpace();
					if(hasEnoughSpace){
					try {
						Intent songDataIntent=new Intent(MetaInputActivity.this, servicestart.class);
						
						songDataIntent.putExtra("albumname", (albumInput.getText().toString()!=null) ? albumInput.getText().toString():"unknown"); 

						String songToFile;
						// A clash with an existing MetadataChanged file appends the millisecond
						// clock, so a typed title Song is sent as Song followed by the digits of
						// System.currentTimeMillis().
						if (titleInput.getText().toString() != null) {
							String songName=titleInput.getText().toString();
							// Avoid overwriting an existing output file with the same name
							if(MainActivity.audioFileExists("MetadataChanged", songName)){
								songToFile=songName+System.currentTimeMillis();
							}
							else
							songToFile=songName;
						}
						else{
							songToFile=ListActivity.metaSong.getTitle();
						}
						songDataIntent.putExtra("title", songToFile); 
						songDataIntent.putExtra("artistname", (artistInput.getText().toString()!=null) ? artistInput.getText().toString():"unknown"); 
						songDataIntent.putExtra("genere", (genreInput.getText().toString()!=null) ? genreInput.getText().toString():"unknown"); 
						songDataIntent.putExtra("composer", (composerInput.getText().toString()!=null) ? composerInput.getText().toString():"unknown"); 
						songDataIntent.putExtra("year", (yearInput.getText().toString()!=null) ? yearInput.getText().toString():"2016"); 
						songDataIntent.putExtra("track", (trackInput.getText().toString()!=null) ? trackInput.getText().toString():"1"); 
						songDataIntent.putExtra("disk", (diskInput.getText().toString()!=null) ? diskInput.getText().toString():"1"); 
						
						// Cover source, in order: the picture chosen on this screen, the default
						// art path when the album has no art, otherwise the album art written out
						// as a JPEG.
						if(!imagePath.equals("")){
							
							songDataIntent.putExtra("imageurl", imagePath);
						
						}else if(AudioFile.loadAlbumArt(ListActivity.metaSong.getAlbumId())==null){
							imagePath=MainActivity.getDefaultArtPath(); 
							songDataIntent.putExtra("imageurl",imagePath);
						}
						else{
							Bitmap albumArt=AudioFile.loadAlbumArt(ListActivity.metaSong.getAlbumId());
							// albumId 1 is passed, so the file is Image2.jpg in the .videdit
							// folder, the same file onActivityResult writes; each save replaces
							// it.
							imagePath=saveBitmapToFile(albumArt, 1);
							// The same path goes to the media scanner four times; each scan runs
							// asynchronously and its listener does nothing.
							for (int i = 0; i < 4; i++) {
								scanMediaFile(imagePath);	
							}
							songDataIntent.putExtra("imageurl",imagePath);
						}
						
						songDataIntent.putExtra("audiopath",ListActivity.metaSong.getPath());
						songDataIntent.putExtra("flag","changemetadata");
						// The service is started only when the song and its path are non-null; the
						// screen closes either way.
						if(ListActivity.metaSong!=null && ListActivity.metaSong.getPath()!=null)
							startService(songDataIntent);

					
						RingdroidEditActivity.ringtoneType=null;
						try {
							if (ListActivity.instance != null)
								ListActivity.instance.finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						MetaInputActivity.this.finish();
					} catch (Exception e) {
						Toast.makeText(MetaInputActivity.this, R.string.crrupted_file_msg, Toast.LENGTH_LONG).show();
						MetaInputActivity.this.finish();
						e.printStackTrace();
					}
				}
		}
	}



	

	class FinishListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			MetaInputActivity.this.finish();
		}
	}

	
	
	// Sets hasEnoughSpace when more than 30 MB are free, otherwise offers the storage settings.
	private void checkStorageSpace() {

		// Starts false so every exception path below leaves it false.
		hasEnoughSpace = false;

		// Below API 19 a device without SECONDARY_STORAGE has only the primary storage.
		if (Build.VERSION.SDK_INT >= 19 || System.getenv("SECONDARY_STORAGE") == null) {

			try {
				StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
	
				// Casting to long before multiplying keeps the product out of int range: 2,000,000
				// blocks of 4096 bytes is 8,192,000,000 bytes, and dividing by 1,048,576 gives
				// 7812 MB.
				long sdAvailSize = (long)statFs.getAvailableBlocks()* statFs.getBlockSize();
	
				long megAvailable = sdAvailSize/ (1024 * 1024);
	
	
				// Strictly greater: exactly 30 whole megabytes after the integer division counts
				// as too little.
				if (megAvailable > 30) {
					hasEnoughSpace = true;
				}
	
				else {
					hasEnoughSpace = false;
	
				}
			} catch (Exception e) {
				// Returns before the dialog, so the save is skipped without any message.
				hasEnoughSpace=false;
				return;
			}

		} else {

			// This volume is compared in bytes against 30,000,000, while the primary check needs
			// at least 31 whole megabytes after integer division.
			if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() > 30000000) {
				hasEnoughSpace = true;
			} else{

				// When the secondary volume is short, the primary storage is checked the same way
				// as in the first branch.
				try {
					StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

					long sdAvailSize = (long)statFs.getAvailableBlocks()* statFs.getBlockSize();

					long megAvailable = sdAvailSize/ (1024 * 1024);


					if (megAvailable > 30) {
						hasEnoughSpace = true;
					}

					else {
						hasEnoughSpace = false;

					}
				} catch (Exception e) {
					hasEnoughSpace=false;
					return;
				}
			}
		}
		// The dialog appears only when the checks finished and found too little space; a failure
		// while showing it is swallowed.
		if(!hasEnoughSpace){
			try {
				showLowStorageDialog();

			} catch (Exception e) {
				hasEnoughSpace=false;
			}
			return;
		}
	}

	/**
	 * Builds a non-cancelable dialog that closes only through its two choices. The create-space
	 * choice opens the internal storage settings with request code 5, which onActivityResult
	 * ignores, so the user has to tap save again afterwards.
	 */
	public void showLowStorageDialog(){
		final Dialog dialog = new Dialog(MetaInputActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.memory_alert_dialog);

		LinearLayout cancelAlertLayout=(LinearLayout)dialog.findViewById(R.id.cancel_memory_aleart);
		LinearLayout createSpaceLayout=(LinearLayout)dialog.findViewById(R.id.create_space);

		createSpaceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				startActivityForResult(intent,5);
				dialog.dismiss();
			}
		});
		cancelAlertLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	 
	 /**
	  * Divides the shorter image side by the matching requested side and rounds: a 3000x2000 image
	  * asked for 250x250 has width larger, so 2000/250 gives 8. Returns 1 when the image already
	  * fits both bounds. Math.round can give 0 when that side is under half the target, and
	  * BitmapFactory treats any value below 1 as 1.
	  */
	 public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
		        int reqHeight) {
		    int height = options.outHeight;
		    int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > reqWidth) {

		        float sourceSide;
		        float targetSide  ;

		        if (width > height) {
		            sourceSide = (float)height;
		            targetSide = (float)reqHeight;
		        } else {

		            sourceSide  = (float)width;
		            targetSide  = (float)reqWidth;
		        }
		        inSampleSize =  Math.round(sourceSide/targetSide);
		    }

		    return inSampleSize;
		}
	 
	 /**
	  * Maps the EXIF orientation tag to degrees of rotation; a missing tag, a mirrored orientation
	  * or a read error all give 0.
	  */
	 public static int getExifRotation(String imgPath){
		  try {
		    ExifInterface exif = new ExifInterface(imgPath);
		    if (exif == null){
		     return 0;
		    }
		    else{
		     int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		     // We only recognize a subset of orientation tag values.  
		     switch (orientation) { 

		     case ExifInterface.ORIENTATION_ROTATE_90:
		      return 90;
		     case ExifInterface.ORIENTATION_ROTATE_180:
		      return 180;
		     case ExifInterface.ORIENTATION_ROTATE_270:
		      return 270;
		     default:
		      return 0;
		     } 
		    }

		  } catch (IOException e) { 
		  } 

		  return 0;
		}

		/**
		 * Stretches to exactly wantedWidth by wantedHeight without keeping the aspect ratio, so
		 * 500x250 to 250x250 scales x by 0.5 and y by 1.0; filtering is off. Note the
		 * height-before-width parameter order.
		 */
		public static Bitmap scaleBitmap(Bitmap bitmap, int wantedHeight, int wantedWidth) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			Matrix matrix = new Matrix();
			matrix.postScale((float) wantedWidth / width, (float) wantedHeight / height);
			return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
		}
		
		
		/**
		 * The bounds-only pass fills outWidth and outHeight without allocating pixels, so the
		 * sample size is known before the real decode. Returns null when the file cannot be
		 * decoded.
		 */
		public static Bitmap decodeSampledBitmap(String pathName,
		        int reqWidth, int reqHeight) {

		        // First decode with inJustDecodeBounds=true to check dimensions
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(pathName, options);

		        // Calculate inSampleSize
		        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		        // Decode bitmap with inSampleSize set
		        options.inJustDecodeBounds = false;
		        return BitmapFactory.decodeFile(pathName, options);
		    }
		
		/**
		 * Writes the bitmap as a quality-90 JPEG named Image(albumId+1).jpg under .videdit on
		 * external storage, creating the folder when it is missing. The path is built and returned
		 * whether or not the write succeeded.
		 */
		private String saveBitmapToFile(Bitmap bitmap,long albumId) {
			String imageUri = "";
			FileOutputStream fOut = null;
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/.videdit");
			if (!myDir.exists()) {
				myDir.mkdirs();
			}
			try {
				File file = new File(myDir, "Image" + (albumId + 1) + ".jpg");
				fOut = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				fOut.flush();
				fOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageUri = root + "/.videdit/" + "Image" + (albumId + 1) + ".jpg";

			return imageUri;
		}
		
		/**
		 * Completion callback for scanMediaFile; it takes no action.
		 */
		class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener{
			@Override
			public void onScanCompleted (String path, Uri uri) {
				
			}
		}
		/**
		 * Uses MainActivity.instance as the context, and any error starting the scan is swallowed.
		 */
		private void scanMediaFile(String path) {
			try{
			MediaScannerConnection.scanFile(MainActivity.instance, new String[] { path }, null, new MediaScanListener());	
			} catch(Exception e){}
		}

	 
	 
	
@Override
public void onBackPressed() {
	
	super.onBackPressed();
}

	 /**
	  * Handles only successful gallery picks that carry data; cancelled picks and the storage
	  * settings result return early.
	  */
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			String[] filePathColumn;
			Cursor cursor;
			try {
				 if (requestCode != PICK_REQUEST_CODE || resultCode != RESULT_OK || null == data){
					 return;
				 }
				 Uri selectedImage = data.getData();
				 filePathColumn = new String[]{ MediaStore.Images.Media.DATA };
				 
				 // Resolves the picked content URI to a file path through the DATA column; with a
				 // null or empty cursor the second block throws before imagePath is assigned, so
				 // the previous choice stays.
				 cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				 if (cursor != null && cursor.getCount() > 0 ) {
				     cursor.moveToFirst();
				 }
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				 int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				 imagePath = cursor.getString(columnIndex);
				 cursor.close();
				 
				 // Decodes a reduced copy near 250x250, forces it to exactly 250x250 without
				 // keeping the aspect ratio, then applies the EXIF rotation; the square size is
				 // unchanged by any of the four rotations.
				 Bitmap bitmap = decodeSampledBitmap(imagePath,250,250); 
				
				 Matrix matrix = new Matrix(); 
				 int rotation = getExifRotation(imagePath);
				 matrix.postRotate(rotation);
				 bitmap=Bitmap.createScaledBitmap(bitmap,250,250, true);
				 Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				         bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				 // imagePath is replaced by the saved Image2.jpg copy, so the service receives the
				 // processed 250x250 picture rather than the picked original.
				 imagePath = saveBitmapToFile(rotatedBitmap,1);
			     albumArtView.setImageBitmap(scaleBitmap(rotatedBitmap,250,250));
			} catch (Exception e) {
			}
			
		}
}
