/*
 * Acts as a two-level picker: folders first, then the audio files of a tapped folder. The chosen
 * file's path goes back to the caller as the "file_path" extra with RESULT_OK. The static
 * ListActivity.activityMode picks the helpers: "metadata" counts and loads only mp3 files, other
 * modes use the track helpers, and "trim" also checks the extension before returning. Both lists
 * sit in one layout and swap by visibility. The back button and system back first step from files
 * back to folders. The files field is filled by a folder click and read by position on a file
 * click.
 */
package fortune.audiocutter.audioeditor.NewFilePicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import fortune.audiocutter.audioeditor.AudioFile;
import fortune.audiocutter.audioeditor.ListActivity;
import fortune.audiocutter.audioeditor.R;

import java.util.List;
import java.util.Map;

public class NewFilePicker extends Activity {

	ListView folderList;
	ListView fileList;
	Button backButton;

	Map<String, Integer> folderCounts;
	List<AudioFile> files;

	FolderAdapter folderAdapter;
	FileAdapter fileAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_file_picker);
		backButton = (Button) findViewById(R.id.back_from_file);
		folderList = (ListView) findViewById(R.id.file_picker_listview);
		fileList = (ListView) findViewById(R.id.file_picher_second_level);

		// count the number of tracks / mp3 in each folder
		if ("metadata".equals(ListActivity.activityMode))
			folderCounts = AudioFile.countMp3PerFolder(this);
		else
			folderCounts = AudioFile.countTracksPerFolder(this);
		// setup folder picker list view
		folderAdapter = new FolderAdapter(folderCounts, this);
		folderList.setAdapter(folderAdapter);
		folderList.setOnItemClickListener(new FolderClickListener());
		fileList.setOnItemClickListener(new FileClickListener());

		backButton.setOnClickListener(new BackClickListener());

	}

	@Override
	public void onBackPressed() {

		// While files are shown, back only swaps the lists back. The file adapter stays set until
		// the next folder click replaces it.
		if (fileList.getVisibility() == View.VISIBLE) {
			fileList.setVisibility(View.GONE);
			folderList.setVisibility(View.VISIBLE);
		} else
			super.onBackPressed();
	}

	class FolderClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// user clicked on one of the folders, now list its contents
			// load the tracks in the folder
			if ("metadata".equals(ListActivity.activityMode)) {
				// The position indexes the adapter's sorted folderPaths, matching the row the user
				// saw.
				files = AudioFile.loadMp3InFolder(NewFilePicker.this,
						folderAdapter.folderPaths.get(position));

			} else {
				files = AudioFile.loadInFolder(NewFilePicker.this,
						folderAdapter.folderPaths.get(position));
			}
			// file adapter list file picked files
			fileAdapter = new FileAdapter(NewFilePicker.this, files);
			// hide folder list, show files list
			folderList.setVisibility(View.GONE);
			fileList.setVisibility(View.VISIBLE);
			// setup the file list view
			fileList.setAdapter(fileAdapter);

		}

	}

	class FileClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if ("trim".equals(ListActivity.activityMode)) {
				// format checking need for cutter

				String filePath = files.get(position).getPath();
				// Takes the text after the last dot. The comparison below is case-sensitive, so
				// "song.MP3" gives "MP3" and is rejected.
				String ext = filePath.trim().substring(
						(filePath.trim().lastIndexOf(".") + 1),
						filePath.trim().length());
				// An unsupported extension only shows a toast, and the picker stays open for
				// another choice.
				if (ext.equals("3gpp") || ext.equals("3gp")
						|| ext.equals("mp3") || ext.equals("aac")
						|| ext.equals("amr") || ext.equals("m4a")
						|| ext.equals("wav")) {

					Intent intent = new Intent();
					intent.putExtra("file_path", files.get(position).getPath());
					setResult(RESULT_OK, intent);
					// Ends the picker so the caller receives the result intent set just above.
					finish();

				} else
					Toast.makeText(NewFilePicker.this,
							R.string.msg_when_audioformat_not_support,
							Toast.LENGTH_SHORT).show();
			} else {
				// Modes other than "trim" return any listed file without checking its format.
				Intent intent = new Intent();
				intent.putExtra("file_path", files.get(position).getPath());
				setResult(RESULT_OK, intent);
				finish();
			}

		}

	}

	class BackClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {

			// Mirrors onBackPressed, except that from the folder level it finishes directly.
			if (fileList.getVisibility() == View.VISIBLE) {
				fileList.setVisibility(View.GONE);
				folderList.setVisibility(View.VISIBLE);
			} else {
				finish();
			}

		}
	}

}
