/*
 * Lets the user build an ordered list of audio tracks in the shared AudioUtils.songs list, reorder
 * or remove them, and send them to the servicestart service for merging. The add button opens
 * ListActivity with request 2, and a result of 2 redraws the list. The merge dialog collects an
 * output name, a fade-transition flag and a "use as" category. It then reads each track's
 * extension and, on API 16 and up, its sample rate through MediaExtractor. If every extension and
 * rate matches and no transition is chosen, it writes a text file with one "file '<path>'" line
 * per track and sends flag "merge". Otherwise it sends "dmerge" with the paths. The scan fields
 * are activity state shared by the OK handler and the overwrite-confirm handler.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalia.ffmpeg.servicestart;

import fortune.audiocutter.waveformseekbar.RingdroidEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeActivity extends Activity {

	private RelativeLayout addButton;
	private RelativeLayout cancelButton;
	private RelativeLayout clearButton;
	private RelativeLayout mergeButton;

	private ListView listView;
	MergeListAdapter adapter;
	/**
	 * Set to false by the comparison loop when a track's extension differs from the first track's.
	 * Read together with transition and sameSampleRate to choose between the "merge" and "dmerge"
	 * service requests.
	 */
	private boolean allSameExtension = true;
	private List<String> extensions = new ArrayList<String>();
	/**
	 * "0" means no fade and "1" means the fade dialog was confirmed. It is reset to "0" each time
	 * the merge dialog opens and is passed to the service only on the "dmerge" path.
	 */
	private String transition = "0";
	private EditText fileNameInput;
	private List<String> typeNames = new ArrayList<String>();
	private Spinner typeSpinner;
	/**
	 * Returns the list file at the root of external storage. The same call gives the write target
	 * in writeCommandFile and the "filepath" extra, so the writer and the service refer to the
	 * same file.
	 */
	public static String getCommandFilePath()
	{
	     return Environment.getExternalStorageDirectory() + "/mAudio.txt";
	}
	/**
	 * Collects one "file '...'" line per track. The full text is passed to writeCommandFile after
	 * each line, so the file ends up holding every line gathered so far.
	 */
	private String commandText = "";
	/**
	 * Replaces the file's contents with text, because FileOutputStream opens without append.
	 * Errors are printed and not rethrown, so a caller cannot tell whether the write succeeded.
	 */
	public static void writeCommandFile(String text)
	{
	    FileOutputStream fos = null;
	    try {
	        File file = new File(getCommandFilePath());
	        fos = new FileOutputStream(file);
	        try {
	            file.createNewFile();            
	            fos.write(text.getBytes());
	            fos.flush();
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                fos.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        try {
	            if (fos != null) {
	                fos.close();
	            }
	        } catch (IOException e1) {
	            e1.printStackTrace();
	        }               
	    }
	}
	/**
	 * Handles results from screens started by this activity. Request 33 returning OK stores the
	 * picked URI in RingdroidEditActivity.ringtoneUri. Any other result during a pending ringtone
	 * assignment clears that state and resets the spinner.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == 33) && (resultCode == RESULT_OK)){
			RingdroidEditActivity.ringtoneUri = data.getData();
		}else if(RingdroidEditActivity.assignRingtoneFlag){
			// if the ring tone assignment was not success then default uri assigned null, and spinner selection reset to -> UseAs
				RingdroidEditActivity.assignRingtoneFlag = false;
				RingdroidEditActivity.ringtoneUri = null;
				resultHandled = true;
				typeSpinner.setSelection(0);
		}
		// Example: ListActivity returns with result 2, so only the list is redrawn. Returning from
		// the storage settings opened with request 5 takes the else branch, and the activity
		// finishes unless resultHandled is true.
		if ((requestCode == 2) && (resultCode == 2)) {
			adapter.notifyDataSetChanged();

		}else{
			if (!resultHandled) {
				finish();
				resultHandled = false;
			}
		}
	}
	
	/**
	 * Becomes true after a failed ringtone assignment was handled above, which stops the following
	 * check from finishing the activity.
	 */
	private boolean resultHandled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merge_activity);
		listView = (ListView) findViewById(R.id.merge_list_view);
		addButton = (RelativeLayout) findViewById(R.id.add_button);
		mergeButton = (RelativeLayout) findViewById(R.id.merge_button);
		clearButton = (RelativeLayout) findViewById(R.id.clear_button);
		cancelButton = (RelativeLayout) findViewById(R.id.cancel_button);
		/*
		 * typeSelectionSpinner List
		 */
		typeNames.add(getString(R.string.music_text)); 
		// The spinner position is later used as an index into AudioUtils.categoryNames, so the order
		// of these entries must match that array.
		typeNames.add(getString(R.string.defoult_ringtone_text));
		typeNames.add(getString(R.string.defoult_alarm_text)); 
		typeNames.add(getString(R.string.defoult_notifcation_text));

		// Resets the shared category index so the spinner choice starts at the first entry (music)
		// each time this screen opens.
		ListActivity.selectedType = 0;
		refreshList();
		// A failure while attaching the press effect is ignored, and the click listener below is
		// still attached.
		try {
			buttonEffect(addButton);
		} catch (Exception e) {
		}
		addButton.setOnClickListener(new AddClickListener());
		try {
			buttonEffect(cancelButton);
		} catch (Exception e) {
		}
		cancelButton.setOnClickListener(new CancelClickListener());

		try {
			buttonEffect(clearButton);
		} catch (Exception e) {
			e.printStackTrace();
		}
		clearButton.setOnClickListener(new ClearClickListener());

		try {
			buttonEffect(mergeButton);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mergeButton.setOnClickListener(new MergeClickListener());
		listView.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * Adds a touch listener that darkens the view's background while it is pressed.
	 */
	public static void buttonEffect(View button) {
		button.setOnTouchListener(new ButtonEffectListener());
	}

	static class ButtonEffectListener implements OnTouchListener {

		
		/**
		 * ACTION_DOWN puts a translucent black filter over the background with SRC_ATOP, which
		 * tints only the drawn pixels. ACTION_UP removes the filter. Returning false leaves the
		 * event unconsumed, so the view's click listener still fires.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.getBackground().setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
				v.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				v.getBackground().clearColorFilter();
				v.invalidate();
				break;
			}
			return false;
		}
	}

	/**
	 * Holds the result of checkFreeSpace. It is read right after each call, before a merge starts.
	 */
	private boolean enoughSpace;

	/**
	 * Requires more than 50 MB free. On API 19 and up, or when no SECONDARY_STORAGE variable
	 * exists, only primary external storage is checked. Otherwise the secondary storage is checked
	 * first and primary storage second. Example: 20,000 free blocks × 4,096 bytes = 81,920,000
	 * bytes, and dividing by 1,048,576 gives 78 MB, so there is enough space.
	 */
	private void checkFreeSpace() {
		enoughSpace = false;
		// New Devices, and devices without secondary storage
		if (Build.VERSION.SDK_INT >= 19 || System.getenv("SECONDARY_STORAGE") == null) {
			try {
				StatFs statFs = new StatFs(Environment
						.getExternalStorageDirectory().getPath());
				// Both factors are cast to long before multiplying. 3,000,000 blocks × 4,096 bytes
				// is about 12.3 billion, which would overflow an int.
				long actualSpace = (long) statFs.getAvailableBlocks()
						* (long) statFs.getBlockSize() / (1024L * 1024L);
				if (actualSpace > 50) {
					enoughSpace = true;
					return;
				}
				enoughSpace = false;
			} catch (Exception e) {
				enoughSpace = false;
				return;
			}
		}
		// Device with secondary storage
		else {
			// This threshold is 50,000,000 bytes, about 47.7 MiB, while the StatFs checks compare
			// whole MiB against 50.
			if (new File(System.getenv("SECONDARY_STORAGE")).getFreeSpace() > (50000000)) {
				enoughSpace = true;
				return;
			}
			try {
				StatFs statFs = new StatFs(Environment
						.getExternalStorageDirectory().getPath());

				long actualSpace = (long) statFs.getAvailableBlocks()
						* (long) statFs.getBlockSize() / (1024L * 1024L);
				if (actualSpace > 50) {
					enoughSpace = true;
					return;
				}
				enoughSpace = false;
			} catch (Exception e) {
				enoughSpace = false;
				return;
			}
		}
		// Not enough free space: ask the user to free some
		try {
			showMemoryAlert();
		} catch (Exception e) {
			enoughSpace = false;
		}
	}

	
	/**
	 * Marks ListActivity as being in "add" mode and starts it with request 2. Tracks picked there
	 * go into AudioUtils.songs, and a result of 2 triggers the redraw in onActivityResult.
	 */
	class AddClickListener implements OnClickListener {

		
		public void onClick(View v) {
			ListActivity.activityMode = "add";
			Intent intent = new Intent(MergeActivity.this, ListActivity.class);
			intent.putExtra("key", "add");
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * The adapter is bound to the same list object, so clearing it and notifying empties the
	 * screen.
	 */
	class ClearClickListener implements OnClickListener {

		
		public void onClick(View v) {
			AudioUtils.songs.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears the shared static list so the next merge session starts with no tracks.
	 */
	class CancelClickListener implements OnClickListener {

		
		public void onClick(View v) {
			finish();
			AudioUtils.songs.clear();
		}
	}

	/**
	 * Binds a new adapter each time. It is called from onCreate and onPause.
	 */
	void refreshList() {
		try {
			// The adapter is rebuilt over AudioUtils.songs, the same list that the add
			// screen and the dialogs change.
			adapter = new MergeListAdapter(this, AudioUtils.songs);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Original track paths gathered during the merge scan. They are copied into the service intent
	 * and then cleared.
	 */
	private List<String> audioPaths = new ArrayList<String>();
	private boolean sameSampleRate = true;
	/**
	 * A rate is appended only when a file's format could be read. The comparison loop reads it by
	 * track index, so indexes line up only when every file was read.
	 */
	private List<Integer> sampleRates = new ArrayList<Integer>();
	private String outputName= "";
	
	/**
	 * A merge needs at least two tracks. With fewer, a centered toast is shown instead of the
	 * dialog.
	 */
	class MergeClickListener implements OnClickListener {

		
		public void onClick(View v) {
			if (AudioUtils.songs.size() >= 2) {
				extensions.clear();
				transition = "0";
				final Dialog dialog = new Dialog(MergeActivity.this,R.style.CustomStyle);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.merge_dialog_layout);
				Button okButton = (Button) dialog.findViewById(R.id.merge_ok);
				Button dialogCancelButton = (Button) dialog.findViewById(R.id.merge_cancel);
				final ImageView transitionCheck = (ImageView) dialog.findViewById(R.id.merge_transition_cheak);
				LinearLayout transitionLayout = (LinearLayout) dialog.findViewById(R.id.merge_transition_layout);
				fileNameInput = (EditText) dialog.findViewById(R.id.merge_filename);
				// The default output name uses the current time in milliseconds, so two dialogs
				// opened in different milliseconds get different names.
				fileNameInput.setText("AEMerge" + System.currentTimeMillis());
				// Toggles the transition. When it is "0", the fade dialog opens and its OK sets
				// "1" and shows the checked icon. When it is "1", it returns to "0" at once.
				transitionLayout.setOnClickListener(new OnClickListener() {
		
					public void onClick(View v) {

						final Dialog fadeDialog = new Dialog(MergeActivity.this,R.style.CustomStyle);
						fadeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						fadeDialog.setContentView(R.layout.fedinalertdialog);
						Button fadeOkButton = (Button) fadeDialog.findViewById(R.id.fed_ok);
						fadeOkButton.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								transition = "1";
								transitionCheck.setImageResource(R.drawable.cheak);
								fadeDialog.dismiss();
								}
							});
						if(transition.equals("0")){
							fadeDialog.show();
						}else{
							transitionCheck.setImageResource(R.drawable.uncheak);
							transition = "0";
						}
				}
				});
				
				fileNameInput.setOnClickListener(new OnClickListener() {
		
					public void onClick(View v) {
						// Show software keyboard
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(fileNameInput, InputMethodManager.SHOW_IMPLICIT);
		
					}
				});
				// When ListActivity has a current song, its title is put in front of the generated
				// name.
				if (ListActivity.currentSong != null) {
					fileNameInput.setText(ListActivity.currentSong.getTitle() + " AEMerge" + System.currentTimeMillis());
				}
				// The spinner positions follow the order of typeNames. TypeSelectedListener saves
				// the chosen position for the OK handler.
				try {
					typeSpinner = (Spinner) dialog.findViewById(R.id.select_type);
					UseAsSpinnerAdapter spinnerAdapter = new UseAsSpinnerAdapter(MergeActivity.this, R.layout.spinner_rows,typeNames);
					typeSpinner.setAdapter(spinnerAdapter);
					typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Checks run in this order: an empty name shows a toast; a name starting with "."
				// shows a toast; an existing file under "Merged" opens an overwrite prompt whose
				// OK runs ConfirmMergeClickListener. Only when all pass does it check free space,
				// scan and dispatch.
				okButton.setOnClickListener(new OnClickListener() {

					@SuppressLint("NewApi")
					@TargetApi(16)
					public void onClick(View v) {

						outputName = fileNameInput.getText().toString().trim();
						// The category is stored before the name is checked, so a rejected attempt
						// still updates ringtoneType.
						RingdroidEditActivity.ringtoneType = AudioUtils.categoryNames[ListActivity.selectedType];
						if (outputName.length() <= 0) {
							// throw alert for empty filname
							Toast.makeText(MergeActivity.this,R.string.filename_input_alert, Toast.LENGTH_LONG).show();
						} else 
						if (outputName.charAt(0) == '.') {
							Toast.makeText(MergeActivity.this,R.string.filename_special_char_alert, Toast.LENGTH_SHORT).show();
						}
						else if (MainActivity.audioFileExists("Merged", outputName)) {
							// if same audioFile exists overwrite alert
							final Dialog overwriteDialog = new Dialog(MergeActivity.this,R.style.CustomStyle);
							overwriteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							overwriteDialog.setContentView(R.layout.alert);
							Button alertCancel = (Button) overwriteDialog.findViewById(R.id.cf_cancel);
							Button alertOk = (Button) overwriteDialog.findViewById(R.id.cf_ok);
							alertOk.setOnClickListener(new ConfirmMergeClickListener());
							alertCancel.setOnClickListener(new OnClickListener() {
		
								public void onClick(View v) {
									// cancel alert dialog
									overwriteDialog.dismiss();
								}
							});
							overwriteDialog.show();
						} else {
							checkFreeSpace();
							if (enoughSpace) {
								String ext = "";
								int firstSampleRate = 0;
								// For each track, reads the sample rate of track 0 and takes the
								// extension after the last dot. Example: "/m/a.mp3" gives "mp3". A
								// path with no dot gives lastIndexOf -1, so the whole path becomes
								// the extension.
								for (int i = 0; i < AudioUtils.songs.size(); i++) {
									String audioPath = AudioUtils.songs.get(i).getPath();
									if (Build.VERSION.SDK_INT >= 16) {
										MediaExtractor extractor = new MediaExtractor();
										try {
											extractor.setDataSource(audioPath);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										try {
											MediaFormat format = extractor.getTrackFormat(0);
											int fileSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
											MergeActivity.this.sampleRates.add(fileSampleRate);
											if (i == 0) {
												firstSampleRate = fileSampleRate;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Released after both the success and the failure path, so
										// each file's extractor is freed before the next one is
										// created.
										extractor.release();
									}
									String extension = audioPath.trim().substring(
											audioPath.trim().lastIndexOf(".") + 1,
											audioPath.trim().length());
									extensions.add(extension);
									audioPaths.add(audioPath);
									if (i == 0) {
										ext = extension;
									}
								}
								// Stops at the first mismatch. Example: extensions mp3, mp3, m4a
								// set allSameExtension to false at i = 2. Rates are compared with
								// the first track's rate only while the extensions match.
								for (int i = 0; i < extensions.size(); i++) {
									try {
										if (!extensions.get(i).equals(ext)) {
											allSameExtension = false;
											break;
										} else {
											if (Build.VERSION.SDK_INT >= 16) {
												int fileSampleRate = sampleRates.get(i);
												if (firstSampleRate != fileSampleRate) {
													sameSampleRate = false;
													break;
												}
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								if (allSameExtension && transition.equals("0") && sameSampleRate) {
									for (int i = 0; i < AudioUtils.songs.size(); i++) {
										try {
											String audioPath = AudioUtils.songs.get(i).getPath();
											// Each list line wraps the path in single quotes, so a
											// path that contains one is copied to a new path with
											// every ' replaced by "1". Example: "/m/it's.mp3" is
											// copied to "/m/it1s.mp3", and the line becomes file
											// '/m/it1s.mp3'.
											if(audioPath.contains("'")){
												File sourceFile = new File(audioPath); 
												audioPath = audioPath.replace("'", "1");
												MainActivity.instance.copyFile(sourceFile, new File(audioPath));
												
											}
											commandText = commandText + "file '"+ audioPath + "'\n";
											writeCommandFile(commandText);
										} catch (Exception e) {
											e.printStackTrace();
										}
		
									}
									// "mext" is the first track's extension. "audiolist" holds the
									// paths as scanned, before any quote replacement.
									Intent intent = new Intent(MergeActivity.this,servicestart.class);
									intent.putExtra("filepath", ""+ MergeActivity.getCommandFilePath());
									intent.putExtra("song_name",outputName);
									intent.putExtra("flag", "merge");
									intent.putExtra("mext", ext);
									// A copy, because audioPaths is cleared right after the call.
									intent.putStringArrayListExtra("audiolist",new ArrayList<String>(audioPaths));
									startService(intent);
									audioPaths.clear();
									// The shared list is cleared after the service starts, so
									// reopening this screen shows no tracks.
									AudioUtils.songs.clear();
									commandText = null;
		
								} else {
		
									// Used when the extensions or sample rates differ, or a
									// transition was chosen. The service gets the paths, the
									// transition flag and the output name, with no list file.
									Intent intent = new Intent(MergeActivity.this,servicestart.class);
									intent.putStringArrayListExtra("audiolist",new ArrayList<String>(audioPaths));
									intent.putExtra("transition", transition);
									intent.putExtra("outputpath", outputName);
									intent.putExtra("flag", "dmerge");
									startService(intent);
									audioPaths.clear();
									AudioUtils.songs.clear();
									commandText = null;
									sampleRates.clear();
									
								}
								// Both merge paths close the dialog and the activity once the
								// service request is sent.
								finish();
								dialog.dismiss();
							}

						}
					}
					
					// Runs the same scan and dispatch as the OK button once the user agrees to
					// overwrite. Here a single quote in a path is written as '\'' (close the quote,
					// an escaped quote, reopen it), with a notice shown.
					class ConfirmMergeClickListener implements OnClickListener{

						@SuppressLint("NewApi")
						@TargetApi(16)
						
						public void onClick(View v) {
							checkFreeSpace();
							if (enoughSpace) {
								String ext = "";
								int firstSampleRate = 0;
								for (int i = 0; i < AudioUtils.songs
										.size(); i++) {
									String audioPath = AudioUtils.songs
											.get(i).getPath();
									String extension = audioPath
											.trim()
											.substring(
													audioPath.trim()
															.lastIndexOf(".") + 1,
													audioPath.trim().length());
									extensions.add(extension);
									audioPaths.add(audioPath);
									if (i == 0) {
										ext = extension;
									}
									if (Build.VERSION.SDK_INT >= 16) {
										MediaExtractor extractor = new MediaExtractor();
										try {
											extractor
													.setDataSource(audioPath);
										} catch (IOException e1) {
											e1.printStackTrace();
										}
										// A file the extractor cannot read is passed over, as on the OK button.
										try {
											MediaFormat format = extractor
													.getTrackFormat(0);
											int fileSampleRate = format
													.getInteger(MediaFormat.KEY_SAMPLE_RATE);
											MergeActivity.this.sampleRates
													.add(fileSampleRate);
											if (i == 0) {
												firstSampleRate = fileSampleRate;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										extractor.release();
									}

								}
								for (int i = 0; i < extensions.size(); i++) {
									if (!extensions.get(i).equals(ext)) {
										allSameExtension = false;
										break;
									} else {
										if (Build.VERSION.SDK_INT >= 16) {
											try {
												int fileSampleRate = sampleRates
														.get(i);
												if (firstSampleRate != fileSampleRate) {
													sameSampleRate = false;
													break;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
								// The intent is built in either branch and started once below.
								Intent service;
								if (allSameExtension && transition.equals("0")
										&& sameSampleRate) {

									for (int i = 0; i < AudioUtils.songs
											.size(); i++) {
										String audioPath = AudioUtils.songs
												.get(i).getPath();
										
										if(audioPath.contains("'")){
											Toast.makeText(getApplicationContext(), "contain", Toast.LENGTH_LONG).show();
										}
										
										// Example: "/m/it's.mp3" is written as file
										// '/m/it'\''s.mp3'.
										commandText = commandText + "file '"
												+ audioPath.replace("'", "'\\''") + "'\n";
										writeCommandFile(commandText);
									}
									service = new Intent(
											MergeActivity.this,
											servicestart.class);
									service.putExtra("filepath", ""
											+ getCommandFilePath());
									service.putExtra("song_name",
											outputName);
									service.putExtra("flag", "merge");
									service.putExtra("mext", ext);
									service.putStringArrayListExtra(
											"audiolist", new ArrayList<String>(audioPaths));

								}

								else {

									service = new Intent(
											MergeActivity.this,
											servicestart.class);
									service.putStringArrayListExtra(
											"audiolist", new ArrayList<String>(audioPaths));
									service.putExtra("transition", transition);
									service.putExtra("outputpath", outputName);
									service.putExtra("flag", "dmerge");

								}
								// After starting the service, the paths and the shared list are
								// cleared and the activity closes, as on the OK path.
								startService(service);
								audioPaths.clear();
								AudioUtils.songs.clear();
								commandText = null;
								finish();
								dialog.dismiss();
							}
							
						}
						
					}

					
				});
				dialogCancelButton.setOnClickListener(new OnClickListener() {

					
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else {
				Toast toast = Toast.makeText(MergeActivity.this,R.string.merge_button_alert_when_click_without_selected,Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}


		class TypeSelectedListener implements OnItemSelectedListener {

		
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Stores the chosen position as the index into AudioUtils.categoryNames that is read
				// when OK is pressed.
				ListActivity.selectedType = (short) position;
				// Hides the two icons on the row view that the closed spinner shows for the chosen
				// item.
				view.findViewById(R.id.spiner_icon).setVisibility(View.GONE);
				view.findViewById(R.id.icon).setVisibility(View.GONE);
			}

		
			public void onNothingSelected(AdapterView<?> parent) {
			}
		}

	}

	/**
	 * Opens the options dialog for the tapped row, using its position in AudioUtils.songs.
	 */
	class ItemClickListener implements OnItemClickListener {

		
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			showSongOptions(position);
		}

	}

	/**
	 * The dialog acts on the position captured when it opened. Move up is hidden for the first
	 * row, move down for the last row, and both when there is only one track. This keeps position
	 * − 1 and position + 1 inside the list.
	 */
	void showSongOptions(final int position) {
		final Dialog dialog = new Dialog(this,R.style.CustomStyle);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.song_selection_dialog);

		TextView title = (TextView) dialog.findViewById(R.id.merge_title);
		TextView delete = (TextView) dialog.findViewById(R.id.merge_delete);
		TextView moveUp = (TextView) dialog.findViewById(R.id.merge_moveup);
		TextView moveDown = (TextView) dialog.findViewById(R.id.merge_movedown);
		LinearLayout moveUpLayout = (LinearLayout) dialog.findViewById(R.id.merge_moveup_layout);
		LinearLayout moveDownLayout = (LinearLayout) dialog.findViewById(R.id.merge_movedown_layout);
		if(AudioUtils.songs.size() <= 1){
			moveUpLayout.setVisibility(View.GONE);
			moveDownLayout.setVisibility(View.GONE);
		}else{
			if(position == 0){
				moveUpLayout.setVisibility(View.GONE);
			}else if(position == AudioUtils.songs.size()-1){
				moveDownLayout.setVisibility(View.GONE);
			}
		}
		dialog.show();
		try {
			title.setText(AudioUtils.songs.get(position).getTitle());
		} catch (Exception e) {
			e.printStackTrace();
		}
		delete.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				try {
					// Removes by index, because position is an int, and the adapter redraws the
					// shorter list.
					AudioUtils.songs.remove(position);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		moveUp.setOnClickListener(new OnClickListener() {

		
			public void onClick(View v) {
				try {
					// Swaps with the previous entry, which changes the merge order. This option is
					// hidden at position 0, so the index stays ≥ 0.
					Collections.swap(AudioUtils.songs, position, position-1);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		moveDown.setOnClickListener(new OnClickListener() {

		
			public void onClick(View v) {
				try {
					// Swaps with the next entry. This option is hidden on the last row, so the
					// index stays within the list.
					Collections.swap(AudioUtils.songs, position, position+1);
					adapter.notifyDataSetChanged();
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * The alert cannot be dismissed by tapping outside. "Create space" opens the internal storage
	 * settings with request 5. When that screen returns, onActivityResult takes its else branch.
	 */
	public void showMemoryAlert() {
		final Dialog dialog = new Dialog(MergeActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.memory_alert_dialog);
		LinearLayout cancel = (LinearLayout) dialog
				.findViewById(R.id.cancel_memory_aleart);
		LinearLayout createSpace = (LinearLayout) dialog
				.findViewById(R.id.create_space);
		createSpace.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				Intent intent = new Intent(
						Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
				startActivityForResult(intent, 5);
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {

			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Clears the shared track list so leaving with Back does not carry tracks into the next
	 * session.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AudioUtils.songs.clear();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rebinds the adapter to AudioUtils.songs, which ListActivity may change while this screen
		// is paused.
		refreshList();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
