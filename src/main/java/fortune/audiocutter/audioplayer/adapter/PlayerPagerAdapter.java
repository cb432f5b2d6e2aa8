/*
 * Supplies a pager with one ImageView page per track, showing artwork that is read either from the
 * picture embedded in metadata-change files or from the media store through Picasso at 200 by 200.
 * instantiateItem inflates the page, loads its image, tags it with its position and adds it to the
 * container; destroyItem removes it again. The page count comes from PlayerState.playlist rather
 * than the tracks list given to the constructor. Because getItemPosition returns POSITION_NONE,
 * every notifyDataSetChanged call rebuilds all pages.
 */
package fortune.audiocutter.audioplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import fortune.audiocutter.audioeditor.R;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.audioplayer.util2.PlayerState;
import fortune.audiocutter.audioplayer.util2.SongInfo;

import java.util.ArrayList;

public class PlayerPagerAdapter extends PagerAdapter {

	 private Bitmap pictureBitmap;
	 private byte[] pictureBytes;
	    byte[] imageBytes = null;
	private Context context;
	private MediaMetadataRetriever retriever = new MediaMetadataRetriever();
	private String metadataMarker = "AudioEditorCutter/MetadataChange";
	long  albumId;
	Uri albumArtUri;
	/**
	 * Static, and holds the page created last, which need not be the one on screen because the
	 * pager also builds neighbouring pages.
	 */
	public static ImageView currentView;
	ArrayList<SongInfo> tracks;
	LayoutInflater inflater;

    public PlayerPagerAdapter(Context context, ArrayList<SongInfo> tracks) {
    	this.context = context;
    	inflater = LayoutInflater.from(this.context);
    	this.tracks = tracks;
    	
    	
    	
    }
    @Override
    public int getItemPosition(Object object) {
    	// Marks every page as stale, so the pager destroys and recreates them all on each data
    	// change.
    	return POSITION_NONE; 
    }
    
    @Override
 public Object instantiateItem(ViewGroup container, final int position) {
    	currentView = (ImageView) inflater.inflate(R.layout.item_view, container, false);
    	   try {
    		   
    		   // Files from the metadata-change folder show their embedded picture instead of the album art
    		   if (tracks.get(position).getPath().contains(metadataMarker)) {
    	        	retriever.setDataSource(tracks.get(position).getPath());  
    	        	pictureBytes = retriever.getEmbeddedPicture();
    	        	
    	        	if(pictureBytes != null){
    	        		pictureBitmap = BitmapFactory.decodeByteArray(pictureBytes, 0,
    	                        pictureBytes.length);
    	        		currentView.setImageBitmap(pictureBitmap);
    	        	}else{
    	        		// Without an embedded picture, only the background is set to the large
    	        		// default thumbnail.
    	        		currentView.setBackgroundResource(R.drawable.player_defaultthumblarge);
    	        	}
    	        	 
    	       }else{
    	       albumId= tracks.get(position).getAlbumId();
 		  	 
 		  		albumArtUri = MediaUtils.getAlbumArtUri(context,albumId);
 		  	 
 		  		Picasso.with(context).load(albumArtUri).resize(200, 200).placeholder(R.drawable.player_defaultthumblarge).into(currentView);
 		  		
    	       }
    	  
    	   // Tags the page with its index, so position 3 becomes "ENCHANTED_VIEWPAGER_POSITION3",
    	   // which lets the page be found later by tag.
    	   currentView.setTag("ENCHANTED_VIEWPAGER_POSITION" + position);
           container.addView(currentView);
           
    
          } catch (Exception e) {
			// A failure before addView leaves the page out of the container, yet it is still
			// returned as the page object.
			e.printStackTrace();
		}
    	   
             
                
          return currentView;
  }

 @Override
 public void destroyItem(ViewGroup container, int position, Object object) {
     container.removeView((View) object);
 }

 @Override
 public boolean isViewFromObject(View view, Object object) {
     // The page object returned by instantiateItem is the view itself, so identity comparison is
     // enough.
     return view == object;
 }
 
 @Override
 public int getCount() {
     // If tracks is shorter than the playlist, tracks.get(position) throws, and the exception is
     // caught in instantiateItem.
     return PlayerState.playlist.size();
 }

       
}
