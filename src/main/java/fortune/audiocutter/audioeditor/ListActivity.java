/*
 * Lets the user pick an audio file from a list or from a file picker, then sends it to one of
 * several tasks chosen by the static activityMode: trimming in a waveform editor, mixing two
 * songs, editing MP3 tags, queuing for a merge, or converting format through a background service.
 * The list comes from AudioUtils.selectedSongs, or from Mp3Loader when the launching intent's key
 * is "metadata". A search box filters the list through an AsyncTask that installs a new
 * AudioListAdapter. Row taps and files returned from the picker (request 11) get the same per-mode
 * handling, and picker paths are matched to listed songs across several storage-root aliases. In
 * merge mode a dialog previews the song with a MediaPlayer whose progress a Handler polls every
 * half second, and each way out of the dialog stops, releases and nulls the player and removes the
 * poller. Much state is static (mode, the two mix slots, the current and tag-edit songs, the
 * selected position) and so is shared across instances.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.audioeditor.NewFilePicker.NewFilePicker;
import fortune.audiocutter.audioplayer.util2.MediaUtils;
import fortune.audiocutter.wave2.RingdroidEditActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself listens to the preview dialog's SeekBar. Its own View.OnClickListener method
 * is empty, and button clicks go to the named listener fields below.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ListActivity extends Activity implements OnClickListener,OnSeekBarChangeListener {

	/**
	 * Static mode string read by the row-tap and picker-result handlers: "trim", "mixing",
	 * "metadata", "add" or "convertformate". Any other value makes those handlers skip their
	 * per-mode work. Being static, it survives across instances, and the preview dialog's handlers
	 * reset it to "add".
	 */
	public static String activityMode="";
	Spinner typeSpinner;
	
		/**
		 * Set in onCreate. Search tasks and the convert dialog use it as the Context when they
		 * build adapters, dialogs and service intents.
		 */
		public static ListActivity instance;
		public static boolean ready=true;
	
		public AudioListAdapter songAdapter;
		public ListView songListView;
		EditText searchBox;
		
		/**
		 * Player for the merge-mode preview dialog. Each dismiss and cancel path of that dialog
		 * stops, releases and nulls it.
		 */
		MediaPlayer player;
		Button startMixingButton;
		SeekBar seekBar;
		/**
		 * In metadata mode this is the list the adapter shows: metadataSongs unfiltered, or the
		 * latest search result.
		 */
		ArrayList<AudioFile> displayedSongs;	
		/**
		 * List behind the adapter outside metadata mode. It starts as the very object
		 * AudioUtils.selectedSongs, so removals from it change that shared list too.
		 */
		ArrayList<AudioFile> songs;
		/**
		 * Song handed to MetaInputActivity through this static before that activity starts.
		 */
		public static AudioFile metaSong;
		
		/**
		 * The two mix slots, cleared in onCreate and filled in order: firstSong first, and
		 * secondSong only once firstSong is set.
		 */
		public static AudioFile firstSong;
		public static AudioFile secondSong;
		
		/**
		 * Index into the adapter's items of the last tapped row; -1 until a row is tapped.
		 */
		static int selectedPosition=-1;
		TextView durationText;
		TextView currentTimeText;
		Button playPauseButton;
		/**
		 * Spinner positions from the convert dialog. The service request itself reads the
		 * spinners' selected strings.
		 */
		short selectedFormat;
		short bitrateIndex;
		TextView firstSongName;
		TextView secondSongName;
		private ImageView deleteFirstButton;
		private ImageView deleteSecondButton;
		private Button browseButton;
		private LinearLayout playViewLayout;
		public LinearLayout mixingLayout;
		TextView actionText;
		/**
		 * Song the convert dialog names its default output after. A row tap sets it, and
		 * selectCurrentSong sets it for picker results.
		 */
		public static AudioFile currentSong;
		Uri uri;
		static String currentPath;
		
		/**
		 * Index 0 to 3 into typeNames and AudioUtils.categoryNames, reset to 0 in onCreate.
		 */
		public static short selectedType;
		String outputFormat="";
		
		/**
		 * Equivalent storage-root prefixes used to match a picker path against listed songs. These
		 * three fields are refilled or reset before each matching pass.
		 */
		String[] storageRoots;
		String currentRoot="";
		String candidateRoot="";
		
		/**
		 * Opens the file picker with request code 11, handled in onActivityResult. In mixing mode
		 * it refuses once both slots are full, since a third file would have no slot to go into.
		 */
		private OnClickListener browseListener=new OnClickListener() {
			

			@Override
			public void onClick(View v) {
				if(!activityMode.equals("mixing"))
				{
					startActivityForResult(new Intent(ListActivity.this,NewFilePicker.class), 11);
				}
				else 
					if(firstSong==null || secondSong==null)
					{
						startActivityForResult(new Intent(ListActivity.this,NewFilePicker.class), 11);
					}
				else
				{
					Toast toast=Toast.makeText(ListActivity.this,R.string.mix_alert_select_after_two_song,Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
				}
			}
		};
		
		/**
		 * Set on back press outside add mode and in onDestroy.
		 */
		boolean finished=false;
		
		boolean isPlaying=true;
		/**
		 * Empties slot one and resets the mix button colour, since two songs are no longer chosen.
		 * The mixing panel hides only when both slots are empty.
		 */
		private OnClickListener clearFirstListener=new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				firstSongName.setText("");
				firstSong=null;
				startMixingButton.setBackgroundColor(Color.parseColor("#373737"));
				if(firstSong==null && secondSong==null)
				{
					mixingLayout.setVisibility(View.GONE);
				}
				
			}
		};
		/**
		 * Same as the first-slot listener, for slot two.
		 */
		private OnClickListener clearSecondListener=new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				secondSongName.setText("");
				secondSong=null;
				startMixingButton.setBackgroundColor(Color.parseColor("#373737"));
				if(firstSong==null && secondSong==null)
				{
					mixingLayout.setVisibility(View.GONE);
				}
				
			}
		};
		List<String> formats=new ArrayList();
		Intent pendingIntent=null;
		/**
		 * True only while a ringing call has paused the preview, so the idle state restarts
		 * playback only if this class did the pausing.
		 */
		private boolean resumeAfterCall=false;
		/**
		 * A single shared Runnable, so removeCallbacks(progressRunnable) cancels every pending
		 * progress tick.
		 */
		Runnable progressRunnable=new ProgressUpdater();
		List<String> bitrates=new ArrayList();
		
		String selectedBitrate="";
		/**
		 * Starts TransparentActivity; any exception from the launch is only printed.
		 */
		private OnClickListener scanListener=new OnClickListener() {
			
			

			@Override
			public void onClick(View v) 
			{
					try
					{
						startActivity(new Intent(ListActivity.this, TransparentActivity.class));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			
		};
		private Button scanAllButton;
		
		
		class ProgressUpdater implements Runnable
		{

			@Override
			public void run() {
				updateProgress();
				
			}
			
		}
		
		
		private TextWatcher searchWatcher=new SearchWatcher();
		
		/**
		 * Runs at most one search at a time. While searchReady is false, new text only updates
		 * searchText, and nothing is searched again until the next change after the running search
		 * finishes.
		 */
		class SearchWatcher implements TextWatcher 
		{

			@Override
			public void afterTextChanged(Editable arg0) 
			{
				searchText=arg0.toString();
				if(searchReady) 
				{
					// Posting defers the start to a later pass of the main thread's loop.
					// DelayedSearch reads searchText only when it runs, so text typed before then
					// is what gets searched.
					searchHandler.post(new DelayedSearch());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			class DelayedSearch implements Runnable
			{

				@Override
				public void run() {
					
					// Set back to true by searchResults once the new adapter is installed.
					searchReady=false;
					new SearchTask(searchText);
				}
				
			}

			
		}
		
		/**
		 * Filters off the main thread and installs the result on it. The constructor calls execute
		 * itself, so creating a task starts it, and an AsyncTask instance can run only once.
		 */
		private class SearchTask extends AsyncTask
		{

			private String query="";

			protected void onPreExecute()
			{
			}
			
			public SearchTask(String q) 
			{
				query=q;
				execute(new String[0]);
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				// The String passed here is always empty; the real results travel through the
				// displayedSongs and songs fields.
				searchResults(result.toString());
				
			}
			
			@Override
			protected Object doInBackground(Object... params)
			{
				return searchSongs(params);
			}
			
			/**
			 * With a non-empty query, keeps only rows not marked selected whose title, album or
			 * artist starts with the query; an empty query restores the full list. Example: the
			 * query "be" keeps a song titled "Beat It" and drops one titled "Abbey". A song whose
			 * fields throw is printed and left out.
			 */
			protected String searchSongs(Object...params)
			{
				 try{
				if("metadata".equals(activityMode))
				{
					if(query.length() > 0)
					{
						String str=query.toString();
						// Each search fills a new list, so the one the shown adapter holds is left
						// alone; displayedSongs or songs then alias it.
						searchResults = new ArrayList<AudioFile>();
						for(int i=0;i<metadataSongs.size();i++)
						{
							AudioFile song=metadataSongs.get(i);
							if(!song.getSelected())
							{
								try
								{
									// Case-insensitive prefix match on title, album or artist; a
									// field shorter than the query simply does not match.
									if(song.getTitle().regionMatches(true,0,str,0,str.length())
										|| song.getAlbum().regionMatches(true,0,str,0,str.length())
										|| song.getArtist().regionMatches(true,0,str,0,str.length()))
										searchResults.add(song);
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						displayedSongs=searchResults;
					}
					else
						displayedSongs=metadataSongs;
				}
				else
				{
				// Outside metadata mode the same filter runs over AudioUtils.selectedSongs, and
				// the result replaces songs.
				if(query.length() > 0)
				{
					String str=query.toString();
					searchResults = new ArrayList<AudioFile>();
					for(int i=0;i<AudioUtils.selectedSongs.size();i++)
					{
						AudioFile song=AudioUtils.selectedSongs.get(i);
						if(!song.getSelected())
						{
							try
							{
								if(song.getTitle().regionMatches(true,0,str,0,str.length())
									|| song.getAlbum().regionMatches(true,0,str,0,str.length())
									|| song.getArtist().regionMatches(true,0,str,0,str.length()))
									searchResults.add(song);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					songs=searchResults;
				}
				else
				{
					try
					{
						songs=AudioUtils.selectedSongs;
						songAdapter = new AudioListAdapter(ListActivity.instance,songs);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				}
				
				return "";
				 }
				 catch(Exception e){
					 return "";
				 }
			}
			
			@Override
			protected void onProgressUpdate(Object... progress)
			{
				
			}
			
			protected void publishSearchProgress(Object...p)
			{
				
			}
			
			/**
			 * Runs on the main thread through onPostExecute, so it may set the ListView adapter.
			 * It builds a fresh adapter over whichever list searchSongs left in the field.
			 */
			protected void searchResults(Object result)
			{
				try
				{
					if("metadata".equals(activityMode))
						songAdapter = new AudioListAdapter(ListActivity.instance,displayedSongs);
					else
						songAdapter = new AudioListAdapter(ListActivity.instance,songs);
					
					songListView.setAdapter(songAdapter);
					searchReady=true;
				}
				catch(Exception ex){
					
				}
			}
		}
		private boolean found=false;
		Handler searchHandler=new Handler();
		private boolean searchReady=true;
		private String searchText="";
		Handler progressHandler=new Handler();
		/**
		 * MP3 list loaded by Mp3Loader when the activity opens with key "metadata". Being static,
		 * it outlives this instance.
		 */
		private static  ArrayList<AudioFile> metadataSongs;
		static int listState;
		ArrayList<AudioFile> searchResults = new ArrayList<AudioFile>();

		
		
		
		/**
		 * In add mode it opens MergeActivity; otherwise it marks finished and calls finish. The
		 * default back handling runs in both cases.
		 */
		@Override
		public void onBackPressed()
		{
			if("add".equals(activityMode)) {
				Intent mergeintent=new Intent(ListActivity.this,MergeActivity.class);
				startActivity(mergeintent);
			}
			else
			{
				finished=true;
				finish();
			}
			super.onBackPressed();
			
		}
		
		
		String candidatePath;
		/**
		 * Resets the mix slots and list state, fills the convert dialog's option lists, wires the
		 * views and listeners, and picks the list by the intent's "key" extra. The option lists
		 * are instance fields, so each new instance starts filling them from empty.
		 */
		@Override
		 protected void onCreate(Bundle savedInstanceState) 
		 {
		  super.onCreate(savedInstanceState);
		  setContentView(R.layout.listsong);
		  listState=0;
		  firstSong=null;
		  secondSong=null;
		  // Format and bitrate choices for the convert dialog's spinners. The chosen format string
		  // is what the conversion service receives.
		  formats.add("mp3");
		  formats.add("wav");
		  formats.add("aac");
		  formats.add("m4a");
		  
		  bitrates.add("32k");
		  bitrates.add("64k");
		  bitrates.add("128k");
		  bitrates.add("192k");
		 
		  // Use-as names indexed by selectedType, which also indexes AudioUtils.categoryNames in
		  // the convert OK handler.
		  typeNames.add(getString(R.string.music_text));
		  typeNames.add(getString(R.string.defoult_ringtone_text));
		  typeNames.add(getString(R.string.defoult_alarm_text));
		  typeNames.add(getString(R.string.defoult_notifcation_text));
		  
		  selectedType=0;
		   
		  songListView=(ListView)findViewById(R.id.galleryListview);
		  searchBox=(EditText)findViewById(R.id.search_song);
		  searchBox.addTextChangedListener(searchWatcher);
		  actionText=(TextView)findViewById(R.id.action_text);
		  browseButton=(Button)findViewById(R.id.browse_file);
		  firstSongName=(TextView)findViewById(R.id.first_song_name);
		  secondSongName=(TextView)findViewById(R.id.second_song_name);
		  deleteFirstButton=(ImageView)findViewById(R.id.delete_first_song);
		  deleteSecondButton=(ImageView)findViewById(R.id.delete_second_song);
		  deleteFirstButton.setOnClickListener(clearFirstListener);
		  deleteSecondButton.setOnClickListener(clearSecondListener);
		  mixingLayout=(LinearLayout)findViewById(R.id.mixing_layout);
		  startMixingButton=(Button)findViewById(R.id.start_mixing);
		  scanAllButton=(Button)findViewById(R.id.scan_all_song);
		  
		  scanAllButton.setOnClickListener(scanListener);
		  browseButton.setOnClickListener(browseListener);
		  
		  try{
		  if(browseButton!=null)
		  MergeActivity.buttonEffect(browseButton);
		  }
			  catch(Exception e) {
				  
			  }
		 
		  // Keeps the keyboard hidden on open; tapping the search box requests it explicitly.
		  this.getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		  searchBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchBox,InputMethodManager.SHOW_IMPLICIT);
					
				}
			});
		  
		  // songs aliases the shared AudioUtils.selectedSongs list rather than copying it.
		  songs=AudioUtils.selectedSongs;
		  instance=this;
		  // The key extra chooses the header text and which list the adapter shows. The click and
		  // result handlers go by activityMode.
		  if("metadata".equals(getIntent().getStringExtra("key"))) {
			  mixingLayout.setVisibility(View.GONE);
			  actionText.setText(R.string.main_activity_tag_button);
			  try {
				// If loading throws, metadataSongs keeps its earlier static value, which is null
				// on a first run.
				metadataSongs=Mp3Loader.loadLongMp3s(ListActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			  displayedSongs=metadataSongs;
			  
			  songAdapter = new AudioListAdapter(this,displayedSongs);
		  }
		  else if("mixing".equals(getIntent().getStringExtra("key"))) {
			  mixingLayout.setVisibility(View.GONE);
			  actionText.setText(R.string.main_activity_mix_button);
			  songAdapter = new AudioListAdapter(this,songs);
		  }
		  else
		  {
			mixingLayout.setVisibility(View.GONE);
			 if("add".equals(getIntent().getStringExtra("key")))
			 {
				  actionText.setText(R.string.main_activity_merge_button);
			 }
			 else if("convertformate".equals(getIntent().getStringExtra("key"))) {
				 actionText.setText(R.string.main_activity_convert_button);
			 }
			 else if("trim".equals(getIntent().getStringExtra("key"))) 
			 {
				 actionText.setText(R.string.main_activity_trim_button);
			 }
			 songAdapter = new AudioListAdapter(this,songs);
			
		  }
		  
		  songListView.setAdapter(songAdapter);
		  // Listens for call-state changes so a playing preview pauses while a call rings.
		  CallStateListener callStateListener=new CallStateListener();
	        TelephonyManager telephonyManager  = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	        if(telephonyManager!=null)
	        	telephonyManager.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	        startMixingButton.setOnClickListener(new MixButtonListener());
			songListView.setOnItemClickListener(new SongClickListener());
		}
		
		/**
		 * Pauses the preview when a call rings and resumes it on idle only if this listener paused
		 * it. The off-hook state changes nothing, so after an answered call playback resumes only
		 * when the call ends.
		 */
		class CallStateListener extends PhoneStateListener {
	        @Override
	        public void onCallStateChanged(int state, String incomingNumber) {
	            if (state == TelephonyManager.CALL_STATE_RINGING) {
	            	try
	            	{
	    	            if(player!=null) {
	    	            	if(player.isPlaying()) {
	    	            		resumeAfterCall=true;
	    	            		player.pause();
	    	            	}
	    	            }
	    	           
	            	}
	            	catch(Exception e) {
	            	}
	            }
	            else {
	            	
	            	try
	            	{
	    	        if (state == TelephonyManager.CALL_STATE_IDLE) {
	    	        	if(resumeAfterCall) {
	    	        		resumeAfterCall=false;
	    	        		player.start();
	    	        	}
	    	        }
	            	}
	            	catch(Exception e) {
	            		
	            	}
	            }
	            super.onCallStateChanged(state, incomingNumber);
	        }
	    }
		
		/**
		 * Needs both slots filled. It passes their paths to MixActivity as "s1" and "s2", and
		 * starts MixActivity's static player1 on the first song before launching that activity.
		 */
		class MixButtonListener implements OnClickListener
		{

			@Override
			public void onClick(View v)
			{
				
				
				try
				{
					if(firstSong!=null && secondSong!=null)
					{
					
						Intent intent=new Intent(ListActivity.this,MixActivity.class);
						String s1=firstSong.getPath();
						String s2=secondSong.getPath();
						intent.putExtra("s1", s1);
						intent.putExtra("s2", s2);
					
						try {
								MixActivity.player1 = MediaPlayer.create(ListActivity.this,Uri.parse(s1));
								MixActivity.player1.start();
								// Volume is 1 − ln 50 / ln 100 ≈ 1 − 3.912 / 4.605 ≈ 0.15, applied
								// to both channels.
								float log1=(float)(1-(Math.log(100-50)/Math.log(100)));
								MixActivity.player1.setVolume(log1, log1);
					}
								catch(Exception e) {
									e.printStackTrace();
								}
						startActivity(intent);
				
					}
					else
					{
						Toast toast=Toast.makeText(ListActivity.this,R.string.mix_button_toast_alert_when_one_song_selected,Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
		}
		
		String newFileName="";
		
		/**
		 * Taps on rows marked selected are ignored. Otherwise it records the tapped position,
		 * song, path and URI, then acts by mode: trim opens the editor for supported extensions,
		 * mixing fills the next free slot, metadata opens the tag editor for MP3s, add opens the
		 * action dialog, and convertformate opens the convert dialog. Any exception shows the
		 * corrupted-file toast.
		 */
		class SongClickListener implements OnItemClickListener 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				 AudioFile song  = songAdapter.items.get(position);	
				 if(song!=null && !song.getSelected())
				 {
					 try {
							// View.setBackground, used by listEffect, exists only from API 16 on,
							// hence the version check.
							if (android.os.Build.VERSION.SDK_INT >= 16) {
								if(view!=null)
								listEffect(view);
							}
						  } catch(Exception	 ex) {
							  ex.printStackTrace();
						}
				selectedPosition=position;
				currentSong=song;
				currentPath=song.getPath();
				uri=Uri.parse(currentPath);
				try
				{
					if("trim".equals(activityMode))
					{
						
					// The extension is the text after the last dot, compared case-sensitively.
					// "/a/b/song.m4a" gives "m4a" and opens, while "SONG.MP3" gives "MP3" and is
					// refused. A path with no dot yields the whole path, which matches none of the
					// names.
					String fileInputFormate=currentPath.trim().substring((currentPath.trim().lastIndexOf(".")+1),(currentPath.trim().length()));
					if(fileInputFormate.equals("3gpp") || fileInputFormate.equals("3gp") || fileInputFormate.equals("mp3") || fileInputFormate.equals("aac") || fileInputFormate.equals("amr") || fileInputFormate.equals("m4a") || fileInputFormate.equals("wav") ) {
					
						openEditor(uri.toString());
					}

					else
					{
						Toast.makeText(ListActivity.this,R.string.msg_when_audioformat_not_support,Toast.LENGTH_SHORT).show();
					}
					}
					else if("mixing".equals(activityMode))
					{
						// Any tap in mixing mode shows the panel. A second tap on the same song
						// puts it in the second slot as well.
						mixingLayout.setVisibility(View.VISIBLE);
						if(firstSong!=null && secondSong!=null)
						{
							Toast toast=Toast.makeText(ListActivity.this,R.string.mix_alert_select_after_two_song,Toast.LENGTH_LONG);
							toast.setGravity(Gravity.BOTTOM|Gravity.LEFT, 20, 200);
							toast.show();
						}
						else if(firstSong==null)
						{
							firstSong=song;
							firstSongName.setText(firstSong.getTitle());
						}
						else if(secondSong==null)
						{
							secondSong=song;
							secondSongName.setText(secondSong.getTitle());
						}
						if(firstSong!=null && secondSong!=null)
						{
							// This colour marks the mix button ready once both slots hold songs;
							// the clear listeners set it back.
							startMixingButton.setBackgroundColor(Color.parseColor("#030576"));
						}
						
					}
					else if("metadata".equals(activityMode))
					{
						
						// Only an exact "mp3" extension opens the tag editor; other extensions do
						// nothing here.
						String fileFormate=currentPath.trim().substring((currentPath.trim().lastIndexOf(".")+1),(currentPath.trim().length()));
						if(fileFormate.equals("mp3"))
						{
						Intent metaintent=new Intent(ListActivity.this,MetaInputActivity.class);
						metaSong=null;
						// displayedSongs is the list the metadata adapter was built on, so
						// selectedPosition indexes it.
						metaSong=displayedSongs.get(selectedPosition);
						metaintent.putExtra("key", uri.toString());
						startActivity(metaintent);
						}
					}
					else if("add".equals(activityMode))
					{
						// Action dialog for merge mode, with play, merge, details, share and
						// delete. Each action that leaves the dialog first stops and releases the
						// player and removes the progress callback, so no pending tick reaches a
						// player that has been nulled.
						final Dialog mergedialog=new Dialog(ListActivity.this, R.style.CustomStyle);
						mergedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						mergedialog.setContentView(R.layout.merge_dialog);
						
						LinearLayout play=(LinearLayout)mergedialog.findViewById(R.id.merge_play);
						LinearLayout merge=(LinearLayout)mergedialog.findViewById(R.id.dialog_merge);
						LinearLayout detail=(LinearLayout)mergedialog.findViewById(R.id.list_dialog_detail_info);
						LinearLayout share=(LinearLayout)mergedialog.findViewById(R.id.list_dialog_share);
						LinearLayout delete=(LinearLayout)mergedialog.findViewById(R.id.list_dialog_delete);
						playViewLayout=(LinearLayout)mergedialog.findViewById(R.id.merge_play_view);
						
						TextView titleText=(TextView)mergedialog.findViewById(R.id.list_dialog_title);
							try
							{
						titleText.setText(ListActivity.currentSong.getTitle());
							}catch(Exception e)
							{
								titleText.setText("Unknown Titte");
							}
						
						detail.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v)
							{
								mergedialog.dismiss();
								try
								{
									if(player!=null)
									{
									player.stop();
									player.release();
									progressHandler.removeCallbacks(progressRunnable);
									
									player=null;
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								showFileInfo(currentPath,selectedPosition);
							}
						});
							
						
						
						share.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) 
							{
								mergedialog.dismiss();
								try
								{
									if(player!=null)
									{
									player.stop();
									player.release();
									progressHandler.removeCallbacks(progressRunnable);
									player=null;
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								File file = new File(currentPath);
								Intent shareintent = new Intent(Intent.ACTION_SEND).setType("audio/*");
								Uri uri;
								
									// On API 24 and later the URI comes from FileProvider under
									// the package name plus ".provider"; older versions share a
									// file URI.
									uri =getShareUri(getPackageName(),file);
								
								shareintent.putExtra(Intent.EXTRA_STREAM, uri);
								
						         ListActivity.this.startActivity(Intent.createChooser(shareintent, "Share to"));
															
							}
							
						});
						
						delete.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								mergedialog.dismiss();
								try
								{
								if(player!=null)
								{
								player.stop();
								player.release();
								progressHandler.removeCallbacks(progressRunnable);
								player=null;
								}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								// Deletion is refused in mixing mode when MixActivity holds this
								// path in a slot. In add mode it is refused, with a toast, when
								// the path is already queued in AudioUtils.songs.
								if(activityMode.equals("mixing"))
								{
									if(MixActivity.firstSongPath==currentPath || MixActivity.secondSongPath==currentPath)
										return;
									
								}
								else if(activityMode.equals("add"))
								{
									boolean notQueued=true;
									for(int l=0;l<AudioUtils.songs.size();l++)
									{
										if(AudioUtils.songs.get(l).getPath().equals(currentPath))
										{
											notQueued=false;
											Toast.makeText(ListActivity.this,R.string.slect_merge_after_delete_alert,Toast.LENGTH_LONG).show();
											break;
										}
									}
									if(!notQueued)
									return;
								}
												
								// The adapter performs the deletion, given the path and the list
								// position.
								songAdapter.confirmDelete(currentPath,selectedPosition);
								
								
								
							}
						});
						
						// Shows the inline player, binds its views and starts playback. The seek
						// bar's maximum is the player's duration in milliseconds, so progress and
						// seekTo share units, and updateProgress then starts the half-second
						// polling.
						play.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) 
							{
								playViewLayout.setVisibility(View.VISIBLE);
								seekBar=(SeekBar)mergedialog.findViewById(R.id.trimfile_play_dialog_seekBar1);
								seekBar.setOnSeekBarChangeListener(ListActivity.this);
								
								durationText = (TextView) mergedialog.findViewById(R.id.trimfile_play_dialog_time);
								currentTimeText = (TextView) mergedialog.findViewById(R.id.trimfile_play_current_time);
								playPauseButton = (Button) mergedialog.findViewById(R.id.trimfile_play_dialog_playpause);
								// The duration label reads songs at selectedPosition, which is the
								// list the add-mode adapter was built on.
								durationText.setText(MediaUtils.formatTime((songs.get(selectedPosition)).getDuration()));
								playSong(uri.toString());
								playPauseButton.setBackgroundResource(R.drawable.play);
								seekBar.setMax(player.getDuration());
								updateProgress();
								playPauseButton.setOnClickListener(new PlayPauseClickListener());
								// Replaces DialogCancelListener; both stop playback the same way.
								mergedialog.setOnCancelListener(new PlayDialogCancelListener());
								
							}
							
							class PlayDialogCancelListener implements DialogInterface.OnCancelListener
							{

								

								@Override
								public void onCancel(DialogInterface arg0) 
								{
									activityMode="add";
									try
									{
										if(player!=null)
										{
										player.stop();
										player.release();
										progressHandler.removeCallbacks(progressRunnable);
										
										player=null;
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
									
								}
								
							}
							
							// The drawable set is the one shown after the toggle: the pause image
							// while paused and the play image while playing. This matches what the
							// play handler sets when playback starts.
							class PlayPauseClickListener implements OnClickListener
							{

								@Override
								public void onClick(View v) 
								{
									activityMode="add";
									
									try
									{
										if(player.isPlaying())
										{
											playPauseButton.setBackgroundResource(R.drawable.pause);	
											player.pause();
											
											
										}
										else
										{
											
											playPauseButton.setBackgroundResource(R.drawable.play);
											
											player.start();
											
										}
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								
							}
						});
						
						merge.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								mergedialog.dismiss();
								
								try
								{
									if(player!=null)
									{
									player.stop();
									player.release();
									progressHandler.removeCallbacks(progressRunnable);
									player=null;
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
								
								
						// Queues the chosen song in AudioUtils.songs, then drops every row marked
						// selected from songs, walking backwards so removals don't shift rows not
						// yet visited. Because songs may be AudioUtils.selectedSongs itself, that
						// shared list loses those rows too.
						AudioUtils.songs.add(ListActivity.this.songs.get(selectedPosition));
						for(int i=ListActivity.this.songs.size()-1;i>=0;i--)
						{
							if(ListActivity.this.songs.get(i).getSelected())
								ListActivity.this.songs.remove(i);
						}
						
						// Result code 2 is the same one the picker path sets after queuing a song.
						setResult(2,new Intent());
						finish();
						}});
						
						// Cancelling before play was pressed still resets the mode to "add" and
						// releases any player.
						mergedialog.setOnCancelListener(new DialogCancelListener());
						mergedialog.show();
				}
				else if("convertformate".equals(activityMode))
				{
					
					showConvertDialog(currentPath);
				}
				}
				
				catch(Exception ex)
					{
					ex.printStackTrace();
					Toast.makeText(ListActivity.this,R.string.crrupted_file_msg, Toast.LENGTH_LONG).show();
					}
			}
	 }
		}
		
		class DialogCancelListener implements DialogInterface.OnCancelListener
		{

			

			@Override
			public void onCancel(DialogInterface arg0) 
			{
				activityMode="add";
				try
				{
					if(player!=null)
					{
					player.stop();
					player.release();
					progressHandler.removeCallbacks(progressRunnable);
					
					player=null;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
			
		}
		
		/**
		 * Row tap feedback: sets a 100 ms colour fade, then right away a 50 ms fade back. It needs
		 * API 16 for setBackground.
		 */
		@SuppressLint("NewApi")
		public static void listEffect(final View view) {
		    TransitionDrawable transition = new TransitionDrawable(new ColorDrawable[]{
		            new ColorDrawable(Color.parseColor("#1c1c1c")),
		            new ColorDrawable(Color.parseColor("#3d3d3d"))});

		    view.setBackground(transition);
		    transition.startTransition(100);

		    TransitionDrawable transition2 = new TransitionDrawable(new ColorDrawable[]{
		    		new ColorDrawable(Color.parseColor("#3d3d3d")),
		            new ColorDrawable(Color.parseColor("#1c1c1c"))});

		    view.setBackground(transition2);
		    transition2.startTransition(50);

		}//colors change
	
		/**
		 * Request 11 carries the picker's "file_path" extra and is handled per mode; a null intent
		 * skips that handling. Request 33 and the ringtone flag are handled afterwards, and any
		 * exception in the request-11 handling is swallowed.
		 */
		@Override
		protected void onActivityResult(int requestCode,int resultCode,Intent intent)
		{
			
			super.onActivityResult(requestCode, resultCode, intent);
			if(requestCode ==11 && intent!=null )
			{
				
				String path;
				try
				{

					// Handling needs a non-empty AudioUtils.selectedSongs; with an empty list
					// nothing happens for this result.
					int len=AudioUtils.selectedSongs.size();
				if(len>0 && AudioUtils.selectedSongs!=null)
				{
				
					 path=intent.getStringExtra("file_path");
					if("trim".equals(activityMode))
						{
						// Opens the editor, then records the matching listed song as currentSong.
						openEditor(path.toString());
						currentSong=null;
						selectCurrentSong(path);
						}
					
					else if("convertformate".equals(activityMode)) 
					{
						currentSong=null;
						selectCurrentSong(path);
						// currentSong is resolved first so the dialog can name the default output
						// after it.
						showConvertDialog(path);
					}
					else if("metadata".equals(activityMode)) 
					{
						// One file on primary storage can be named through different prefixes.
						// These prefixes let a picker path be rewritten to the alias a listed song
						// uses.
						String roots[]={"/storage/emulated/legacy/","/storage/emulated/0/","/storage/sdcard0/","/sdcard/"};
						storageRoots=roots;
						currentRoot="";
						candidateRoot="";
						found=false;
						// currentRoot becomes the last prefix in the array that the path contains.
						// For example "/storage/emulated/0/Music/a.mp3" gives
						// "/storage/emulated/0/".
						for(int i=0;i<storageRoots.length;i++)
						{
							if(path.contains(storageRoots[i]))
								currentRoot=storageRoots[i];
						}
						
						
						
						// Walks the unmarked listed songs. For each one it finds the prefix that
						// song uses, and when both prefixes are known and differ it rewrites the
						// path to that prefix. Example: picker path "/sdcard/Music/a.mp3" against
						// listed "/storage/emulated/0/Music/a.mp3" gives roots "/sdcard/" and
						// "/storage/emulated/0/", so the path becomes
						// "/storage/emulated/0/Music/a.mp3" and matches. The rewrite carries into
						// later iterations, and the else-if still compares the original extra.
						for(int i=0;i<len;i++)
						{
							try
							{
								if(!AudioUtils.selectedSongs.get(i).getSelected())
								{
									candidatePath=AudioUtils.selectedSongs.get(i).getPath();
									for(int j=0;j<storageRoots.length;j++)
									{
										if(candidatePath.contains(storageRoots[j]))
										{
											candidateRoot=storageRoots[j];
											break;
										}
									}
									if(!currentRoot.equals(candidateRoot) && currentRoot!="" && candidateRoot!="")
									{
									path=path.replace(currentRoot, candidateRoot);
									currentRoot=candidateRoot;
									}
									// A match opens the tag editor with that listed song as
									// metaSong.
									if(path.equals(candidatePath))
									{
										Intent metaintent=new Intent(ListActivity.this,MetaInputActivity.class);
										metaSong=AudioUtils.selectedSongs.get(i);
										found=true;
										metaintent.putExtra("key", path.toString());
										startActivity(metaintent);
										break;
									}
									else if(intent.getStringExtra("file_path").equals(candidatePath))
									{
										Intent metaintent=new Intent(ListActivity.this,MetaInputActivity.class);
										metaSong=AudioUtils.selectedSongs.get(i);
										found=true;
										metaintent.putExtra("key", intent.getStringExtra("file_path").toString());
										startActivity(metaintent);
										
										break;
									}
									
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								found=false;
							}
								
							}

						
						// No listed song matched, so AudioUtils.loadSong builds one from the raw
						// picker path for the tag editor.
						if(!found)
						{
							found=false;
								metaSong=AudioUtils.loadSong(intent.getStringExtra("file_path"));
								Intent metaintent=new Intent(ListActivity.this,MetaInputActivity.class);
								metaintent.putExtra("key", intent.getStringExtra("file_path").toString());
								startActivity(metaintent);
						}
					}
					else if(activityMode.equals("add"))
					{
						// Same matching as in metadata mode. The matched song, or one freshly
						// loaded from the path, is appended to AudioUtils.songs, and the activity
						// finishes with result code 2.
						String roots[]={"/storage/emulated/legacy/","/storage/emulated/0/","/storage/sdcard0/","/sdcard/"};
						storageRoots=roots;
						currentRoot="";
						candidateRoot="";
						found=false;
						for(int i=0;i<storageRoots.length;i++)
						{
							if(path.contains(storageRoots[i]))
								currentRoot=storageRoots[i];
						}
						
						
						
						for(int i=0;i<len;i++)
						{
							try
							{
								if(!AudioUtils.selectedSongs.get(i).getSelected())
								{
									candidatePath=AudioUtils.selectedSongs.get(i).getPath();
									for(int j=0;j<storageRoots.length;j++)
									{
										if(candidatePath.contains(storageRoots[j]))
										{
											candidateRoot=storageRoots[j];
											break;
										}
									}
									if(!currentRoot.equals(candidateRoot) && currentRoot!="" && candidateRoot!="")
									{
									path=path.replace(currentRoot, candidateRoot);
									currentRoot=candidateRoot;
									}
									if(path.equals(candidatePath))
									{
									AudioUtils.songs.add(AudioUtils.selectedSongs.get(i));
									found=true;
						setResult(2,new Intent());
						finish();
						break;
									}
									else if(intent.getStringExtra("file_path").equals(candidatePath))
									{
										found=true;
										AudioUtils.songs.add(AudioUtils.selectedSongs.get(i));
										setResult(2,new Intent());
										finish();
										break;
									}
								}
							}
							catch(Exception e)
							{
								e.printStackTrace();
								found=false;
							}
						}
						if(!found)
						{
							found=false;
							AudioUtils.songs.add(AudioUtils.loadSong(intent.getStringExtra("file_path")));
							setResult(2,new Intent());
							finish();
							
						}
					
					}
			
						else if(activityMode.equals("mixing"))
						{
							// Same matching again. The matched or loaded song goes into the first
							// empty slot and the panel is shown; with both slots already full the
							// song is not placed.
							String roots[]={"/storage/emulated/legacy/","/storage/emulated/0/","/storage/sdcard0/","/sdcard/"};
							storageRoots=roots;
							currentRoot="";
							candidateRoot="";
							found=false;
							for(int i=0;i<storageRoots.length;i++)
							{
								if(path.contains(storageRoots[i]))
									currentRoot=storageRoots[i];
							}
							
							
							for(int i=0;i<len;i++)
							{
								try
								{
									if(!AudioUtils.selectedSongs.get(i).getSelected())
									{
										candidatePath=AudioUtils.selectedSongs.get(i).getPath();
										for(int j=0;j<storageRoots.length;j++)
										{
											if(candidatePath.contains(storageRoots[j]))
											{
												candidateRoot=storageRoots[j];
												break;
											}
										}
										if(!currentRoot.equals(candidateRoot) && currentRoot!="" && candidateRoot!="")
										{
											path=path.replace(currentRoot, candidateRoot);
											currentRoot=candidateRoot;
										}
										if(path.equals(candidatePath))
										{
											mixingLayout.setVisibility(View.VISIBLE);
											found=true;
											if(firstSong==null)
											{
												firstSong=AudioUtils.selectedSongs.get(i);
												firstSongName.setText(firstSong.getTitle());
											}
											else if(secondSong==null)
											{
												secondSong=AudioUtils.selectedSongs.get(i);
												secondSongName.setText(secondSong.getTitle());
											}
											if(firstSong!=null && secondSong!=null)
											{
												startMixingButton.setBackgroundColor(Color.parseColor("#030576"));
												
											}
											
										}
										else if(intent.getStringExtra("file_path").equals(candidatePath))
										{
											found=true;
											mixingLayout.setVisibility(View.VISIBLE);
											if(firstSong==null)
											{
												firstSong=AudioUtils.selectedSongs.get(i);
												firstSongName.setText(firstSong.getTitle());
											}
											else if(secondSong==null)
											{
												secondSong=AudioUtils.selectedSongs.get(i);
												secondSongName.setText(secondSong.getTitle());
											}
											if(firstSong!=null && secondSong!=null)
											{
												startMixingButton.setBackgroundColor(Color.parseColor("#030576"));
												
											}
										}
									}
								}
								catch(Exception e)
								{
									e.printStackTrace();
									found=false;
								}
									
							}
							if(!found)
							{
								found=false;
								mixingLayout.setVisibility(View.VISIBLE);
								if(firstSong==null)
								{
									firstSong=AudioUtils.loadSong(intent.getStringExtra("file_path"));
									firstSongName.setText(firstSong.getTitle());
								}
								else if(secondSong==null)
								{
									secondSong=AudioUtils.loadSong(intent.getStringExtra("file_path"));
									secondSongName.setText(secondSong.getTitle());
								}
								if(firstSong!=null && secondSong!=null)
								{
									startMixingButton.setBackgroundColor(Color.parseColor("#030576"));
								}
								
								
							}
					}
				}
				}
				catch(Exception e)
				{
				}
				
			}
			
			// Request 33 returning RESULT_OK stores the chosen URI in the waveform editor's static
			// ringtoneUri.
			if(requestCode==33 && resultCode==RESULT_OK)
			{
				fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneUri=intent.getData();
				
			}
			else if(fortune.audiocutter.waveformseekbar.RingdroidEditActivity.assignRingtoneFlag)
			{
				fortune.audiocutter.waveformseekbar.RingdroidEditActivity.assignRingtoneFlag=false;
				fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneUri=null;
				typeSpinner.setSelection(0);
				Toast.makeText(ListActivity.this, R.string.back_without_assing_ringtone_alert, Toast.LENGTH_LONG).show();
			}
			
		}
		
		/**
		 * Only a NullPointerException is caught, giving null; other exceptions from FileProvider
		 * reach the caller.
		 */
		public Uri getShareUri(String provider, File file) {
	         Uri contentUri = null;
	         try {
	        	 if (Build.VERSION.SDK_INT >= 24) {
	        	 contentUri = FileProvider.getUriForFile(this, provider + ".provider", file);
	        	 }
	        	 else
	        	 {
	        		 contentUri = Uri.fromFile(file); 
	        	 }
	         } catch (NullPointerException e) {
	         }
	         return contentUri;
	     }
		
		 @Override
		 protected void onResume() {

		        super.onResume();
		}
		
		/**
		 * Seeks only for user drags. Progress set by updateProgress arrives with fromUser false,
		 * so the polling never seeks the player.
		 */
		@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
	{
		try
		{
			if (player.isPlaying() || player!=null) {

				if (fromUser)
					player.seekTo(progress);

			              } 
			else
				if (player==null) {

					seekBar.setProgress(0);

				                  }

		
		}
		catch(Exception ex)
		{
				
		}
	}
	/**
	 * Moves the seek bar and time text to the player's position and reposts itself after 500 ms.
	 * The chain ends only when a dialog handler removes progressRunnable or the position passes
	 * the duration. The player, seekBar and currentTimeText must already be set, which the play
	 * handler does first.
	 */
	public void updateProgress() {

		if(player.getCurrentPosition()<=player.getDuration()){
		seekBar.setProgress(player.getCurrentPosition());
		progressHandler.postDelayed(progressRunnable,500);
		currentTimeText.setText(MediaUtils.formatTime(player.getCurrentPosition()));
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	/**
	 * Creates a player on first use with the completion listener, then loads and prepares the
	 * source synchronously and starts playback. Both branches start the player; isPlaying records
	 * false if it was already playing and true otherwise. Since every dialog exit nulls the
	 * player, each preview normally gets a fresh one.
	 */
	public void playSong(String data) {
		if(player==null)
		{
			player = new MediaPlayer();
			player.setOnCompletionListener(new PlaybackCompletionListener());
		}
		try {
			player.setDataSource(data);
			player.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    	
			try {
				if(player.isPlaying())
				{
					player.start();
					isPlaying=false;
				}
				else	
				{
		    		player.start();
		    		isPlaying=true;
				}
		    	} 
			
			catch (Exception e) {
				e.printStackTrace();
		                   			}
		             }

		/**
		 * On completion the button shows the pause image, the same look used while paused.
		 */
		class PlaybackCompletionListener implements OnCompletionListener {

				@Override
				public void onCompletion(MediaPlayer mp) {
					playPauseButton.setBackgroundResource(R.drawable.pause);
			}
		}

		@Override
		protected void onStop() {
			
			super.onStop();
			
		  	
		}
		@Override 
		public void onClick(View v) {
		}
		 @Override
		 protected void onStart() {
		        super.onStart();
		  }
		
		

       /**
        * Shows a details dialog for a path: the title from the adapter row at listPos, the size
        * via AudioUtils.formatFileSize, the type as the text after the last dot, and the path
        * itself. listPos must be a valid index into the current adapter's items.
        */
       void showFileInfo(String uriString,int listPos)
       {
    	   File file=new File(uriString);
    	   Dialog detailDialog=new Dialog(ListActivity.this,R.style.CustomStyle);
    	   detailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
   		detailDialog.setContentView(R.layout.dialog_detail);
   		detailDialog.show();
   		
   		TextView title=(TextView)detailDialog.findViewById(R.id.dialog_file_title);
   		TextView type=(TextView)detailDialog.findViewById(R.id.dialog_file_type);
   		TextView size=(TextView)detailDialog.findViewById(R.id.dialog_file_size);
   		TextView path=(TextView)detailDialog.findViewById(R.id.dialog_file_path);
   		
   		String fileType=uriString.trim().substring(uriString.trim().lastIndexOf(".")+1,uriString.trim().length());
   		
   		title.setText("Title: "+songAdapter.items.get(listPos).getTitle());
   		size.setText("Size: "+AudioUtils.formatFileSize(file));
   		type.setText("Type: "+fileType);
   		path.setText("Path: "+uriString);
    	   
    	   
       }

  /**
   * Not cancelable, so only its two buttons close it. The create button opens the internal-storage
   * settings screen with request code 5.
   */
  public void showMemoryAlert()
  {
 	 
	  final Dialog dialog=new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.memory_alert_dialog);
		LinearLayout cancelButton=(LinearLayout)dialog.findViewById(R.id.cancel_memory_aleart);
		LinearLayout createButton=(LinearLayout)dialog.findViewById(R.id.create_space);
		
		createButton.setOnClickListener(new OnClickListener() 
		{


			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent("android.settings.INTERNAL_STORAGE_SETTINGS"),5);
				dialog.dismiss();
          }
		});
	
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				dialog.dismiss();
				

				
			}
		});
		
		dialog.show();

  }
  private boolean hasStorageSpace;
  
  // Needs more than 30 MB free; otherwise offers to free up storage.
  private void checkStorageSpace() {
	  // The result is left in hasStorageSpace for the caller to read right afterwards. Example:
	  // 4096-byte blocks × 10,000 free = 40,960,000 bytes, which is 39 after integer division by
	  // 1,048,576, so the check passes.
	  hasStorageSpace=false;
	  
		// Below API 19 a device without SECONDARY_STORAGE has only the primary storage.
		if(Build.VERSION.SDK_INT >= 19 || System.getenv("SECONDARY_STORAGE")==null) {
			try
			{
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				long bytesAvailable =(long) stat.getBlockSize() *(long) stat.getAvailableBlocks();
				long megAvailable = bytesAvailable / 1048576 ;
				if(megAvailable > 30) 
					hasStorageSpace=true;
				
				else
				{
					hasStorageSpace=false;
					try
					{
						showMemoryAlert();
					}
					catch(Exception e)
					{
						hasStorageSpace=false;
					}
					 
				}
			}
				      catch(Exception e )
		          {
				    	  hasStorageSpace=false;
		          }
		}
	
		
			else
			{
				// Here the limit is 30,000,000 bytes (about 28.6 MiB) of free space on the
				// secondary storage. Below it, the primary storage gets the same 30 MiB check as
				// above.
				File sdCardDirectory = new File(System.getenv("SECONDARY_STORAGE"));
				long sdCardAvailableSize = sdCardDirectory.getFreeSpace();
				if(sdCardAvailableSize > 30000000) hasStorageSpace=true;
				else
				{
				try
				{
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				long bytesAvailable =(long) stat.getBlockSize() *(long) stat.getAvailableBlocks();
				long megAvailable = bytesAvailable / 1048576 ;
				
					if(megAvailable > 30)
						hasStorageSpace=true;
						else
						{
							hasStorageSpace=false;
							try
							{
								showMemoryAlert();
							}
							catch(Exception e)
							{
								hasStorageSpace=false;
							}
						}
				}
					catch(Exception e)
				{
					hasStorageSpace=false;
				}
				}
			}	
					
				}
		
	// Finds the listed song for a path, allowing the path to use another alias of the same storage root.
	void selectCurrentSong(String path)
		{
		// Uses the same alias matching as onActivityResult but rewrites a copy (spath), so the
		// else-if can still compare the unchanged path. If nothing matches, currentSong is loaded
		// from the path itself.
		String roots[]={"/storage/emulated/legacy/","/storage/emulated/0/","/storage/sdcard0/","/sdcard/"};
		storageRoots=roots;
		found=false;
			for(int i=0;i<storageRoots.length;i++)
			{
				if(path.contains(storageRoots[i]))
					currentRoot=storageRoots[i];
			}
				try
				{
				int len=AudioUtils.selectedSongs.size();
				String spath=path;
				for(int i=0;i<len;i++)
				{
						if(!AudioUtils.selectedSongs.get(i).getSelected())
						{
							candidatePath=AudioUtils.selectedSongs.get(i).getPath();
							for(int j=0;j<storageRoots.length;j++)
							{
								if(candidatePath.contains(storageRoots[j]))
								{
									candidateRoot=storageRoots[j];
									break;
								}
							}
							if(!currentRoot.equals(candidateRoot) && currentRoot!="" && candidateRoot!="")
							{
								spath=spath.replace(currentRoot, candidateRoot);
								currentRoot=candidateRoot;
							}
							if(spath.equals(candidatePath))
							{
								currentSong=AudioUtils.selectedSongs.get(i);
								found=true;
								break;
							}
							else if(path.equals(candidatePath))
							{
								found=true;
								currentSong=AudioUtils.selectedSongs.get(i);
								break;
							}
						}
					
				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(!found)
				{
					currentSong=AudioUtils.loadSong(path);
					found=false;
				}
				
				
			}
		
		/**
		 * Builds the convert dialog for a path: an extension label, format, bitrate and use-as
		 * spinners, and a filename box. OK validates the name, asks before overwriting an existing
		 * output, and checks storage. It then starts servicestart with flag "convertformate", the
		 * source path, the new title and the format string, and finishes this activity.
		 */
		public void showConvertDialog(String path)
		{
			
			final Dialog convertDialog=new Dialog(ListActivity.instance,R.style.CustomStyle);
			convertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			convertDialog.setContentView(R.layout.convert_formate_dialog);
			final EditText filenameInput=(EditText)convertDialog.findViewById(R.id.cf_filename);
			
			Button okButton=(Button)convertDialog.findViewById(R.id.cf_ok);
			Button cancelButton=(Button)convertDialog.findViewById(R.id.cf_cancel);
			TextView ext=(TextView)convertDialog.findViewById(R.id.current_ext);
	        
	        try
	        {
	        	 // candidatePath is reused here to hold the extension. Extensions under 5
	        	 // characters are shown with the label; longer text, such as a whole path when
	        	 // there is no dot, is cut to its first 3 characters.
	        	 candidatePath=path.trim().substring(path.trim().lastIndexOf(".")+1,path.trim().length());
	        if(candidatePath.length()<5)
	        	ext.setText(getString(R.string.current_audio_formate_text)+" "+candidatePath);
			else ext.setText(candidatePath.substring(0, 3));
	        }
	        catch(Exception ex)
	        {
	          ex.printStackTrace();
	        }
	        
	        final 	 Spinner formatSpinner=(Spinner)convertDialog.findViewById(R.id.spinner1); 
	        final Spinner bitrateSpinner=(Spinner)convertDialog.findViewById(R.id.spinner2); 
	        formatSpinner.setAdapter(new TrimFormatSpinnerAdapter(this,R.layout.spinner_formate_list, formats));   
	        bitrateSpinner.setAdapter(new SampleSpinnerAdapter(this,R.layout.spinner_sample_list, bitrates));
	        
	        // Kept in a field so onActivityResult can reset it after a ringtone pick.
	        typeSpinner=(Spinner)convertDialog.findViewById(R.id.select_type);
	        typeSpinner.setAdapter(new UseAsSpinnerAdapter(this,R.layout.spinner_rows,typeNames));
			  
	        formatSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

	 	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	 	          ListActivity.this.selectedFormat=(short) position;
	 	         view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
	 	        }

	 	        public void onNothingSelected(AdapterView<?> adapterView) {
	 	                return;
	 	        }
	 	    });
	        bitrateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

	        	 	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	        	 	        	bitrateIndex=(short) position; 
	        	 	         view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
	        	 	        }

	        	 	        public void onNothingSelected(AdapterView<?> adapterView) {
	        	 	                return;
	        	 	        }
	        	 	    });
	        
	        
	        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> arg0, View view,
						int pos, long arg3) 
				{
					selectedType=(short) pos;
					view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
					view.findViewById(R.id.icon).setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					
				}
	        	
	        });
	            
	    	
	    	filenameInput.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.showSoftInput(filenameInput,InputMethodManager.SHOW_IMPLICIT);
				}
			});
	    	
	    	// The default name is the title, the marker and the current time in milliseconds, so
	    	// repeated conversions get distinct names.
	    	if(currentSong!=null)
	    	filenameInput.setText(currentSong.getTitle()+" AEFmtConversion"+System.currentTimeMillis());
			okButton.setOnClickListener(new OnClickListener() {
				

				@Override
				public void onClick(View v) 
				{
					
					
					newFileName=filenameInput.getText().toString();
							newFileName=newFileName.trim();
							// The chosen use-as position sets the editor's ringtoneType before the
							// name is validated.
							fortune.audiocutter.waveformseekbar.RingdroidEditActivity.ringtoneType=AudioUtils.categoryNames[selectedType];
					  if(newFileName.length()>0)
					  {
						  // A name starting with '.' is refused with a toast; an empty name gets
						  // its own toast.
						  if(newFileName.charAt(0)!='.')
						  {
							  // An existing output with this name under "Format Conversion" needs
							  // confirmation in a second dialog. Both ways then run the same
							  // storage check and service start.
							  boolean fileExists=MainActivity.audioFileExists("Format Conversion",newFileName);
							  if(fileExists)
							  {
								  final Dialog alertDialog=new Dialog(ListActivity.this,R.style.CustomStyle);
									 alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									
									alertDialog.setContentView(R.layout.alert);
									
									Button alertCancelButton=(Button)alertDialog.findViewById(R.id.cf_cancel);
									Button alertOkButton=(Button)alertDialog.findViewById(R.id.cf_ok);
									alertOkButton.setOnClickListener(new View.OnClickListener()
									{


										@Override
										public void onClick(View v) 
										{
										
											checkStorageSpace();
											// With too little space, checkStorageSpace has already
											// shown the memory alert, and both dialogs stay open.
											if(hasStorageSpace) {
											outputFormat=formatSpinner.getSelectedItem().toString();
											selectedBitrate=bitrateSpinner.getSelectedItem().toString();
											Intent serviceIntent=new Intent(ListActivity.instance,servicestart.class);
											serviceIntent.putExtra("flag","convertformate");
											serviceIntent.putExtra("audiopath", path);
											serviceIntent.putExtra("title", newFileName);
											serviceIntent.putExtra("formate", outputFormat);
											startService(serviceIntent);
											finish();
											alertDialog.dismiss();
											convertDialog.dismiss();
											}
										}
									});
									
									alertCancelButton.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View arg0) {
											
											alertDialog.dismiss();
											

											
										}
									});
									
									alertDialog.show();
							  }
							  
							  else
							  {
								  checkStorageSpace();
								  if(hasStorageSpace) {
									   outputFormat=formatSpinner.getSelectedItem().toString();
									   selectedBitrate=bitrateSpinner.getSelectedItem().toString();
										Intent serviceIntent=new Intent(ListActivity.this, servicestart.class);
										serviceIntent.putExtra("flag","convertformate");
										serviceIntent.putExtra("audiopath", path);
										serviceIntent.putExtra("title", newFileName);
										serviceIntent.putExtra("formate", outputFormat);
										startService(serviceIntent);
										convertDialog.dismiss();
										finish();
								  }
							  }
						  }
						  else
						  {
							  Toast.makeText(ListActivity.this,R.string.filename_special_char_alert,Toast.LENGTH_SHORT).show();
						  }
					 }
					  else 
					  {
						  Toast.makeText(ListActivity.instance,R.string.filename_input_alert,Toast.LENGTH_SHORT).show();  
					  }
				}
					});
			
			cancelButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					convertDialog.dismiss();
					
				}
			});
			
			convertDialog.show();
			
		}
		
		List<String> typeNames=new ArrayList();

		/**
		 * WAV files go to the wave2 editor and every other extension to the waveformseekbar
		 * editor, both with request code 1 and the path in "song_path". AudioUtils.currentPath is
		 * cleared before either launch.
		 */
		public void openEditor(String callerpath)
		{


			try {
						AudioUtils.currentPath = null;
						


						String str = callerpath.trim().substring((callerpath.trim().lastIndexOf(".") + 1), (callerpath.trim().length()));
						if(str.equals("wav")) {
							Intent intent = new Intent(this, RingdroidEditActivity.class);
							intent.putExtra("song_path", callerpath);
							startActivityForResult(intent, 1);
							
						} else {
							Intent intent = new Intent(this, fortune.audiocutter.waveformseekbar.RingdroidEditActivity.class);
							intent.putExtra("song_path", callerpath);
							startActivityForResult(intent, 1);
							
						}
        }catch(Exception e)
        	    {
					e.printStackTrace();
					}

		}
		
		@Override
		protected void onDestroy() {
		    super.onDestroy();
		    // Marks this instance as finished once the activity is destroyed.
		    finished=true;
		}
		
		@Override
		protected void onPause()
		{
			super.onPause();
		}
}
