/*
 * Shows progress while the media scanner rescans the paths of AudioUtils.selectedSongs entries
 * whose getSelected() is false. ScanTask, started from onCreate, submits each path from a
 * background thread, and each completion callback moves to the UI thread to advance scannedCount,
 * the bar and the percent text. scanDone becomes true once scannedCount reaches totalFiles, the
 * size of that list, or at once when the list is empty; back and the OK button close the screen
 * only after that.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TransparentActivity extends Activity {

	private View.OnClickListener cancelClickListener =new CancelClickListener();
	/**
	 * scannedCount changes only on the UI thread, inside ScanProgressUpdater.
	 */
	private int scannedCount=0,totalFiles=0;
	private ProgressBar progressBar;
	private TextView scanPercentView;
	private TextView scanningTextView;
	/**
	 * Gates both back navigation and the OK button.
	 */
	private boolean scanDone=false;
	private Button scanOkButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparent);
		try {
			progressBar=null;
			scanPercentView=null;
			scannedCount=0;
			// If the list is null the exception leaves totalFiles at 0, which marks the scan done
			// at once.
			totalFiles=AudioUtils.selectedSongs.size();
		} catch (Exception e) {
		}
		scanDone=totalFiles==0;
		try {
			progressBar=(ProgressBar)findViewById(R.id.progressBar);
			scanPercentView=(TextView)findViewById(R.id.scan_percent);
			progressBar.setMax(totalFiles);
			scanOkButton=(Button)findViewById(R.id.scan_ok_cancel);
			if(scanOkButton!=null)
			scanOkButton.setOnClickListener(cancelClickListener);
			scanningTextView=(TextView)findViewById(R.id.scanning_textview);
		} catch (Exception e) {
		}
		
		try {
			// The constructor calls execute itself, so creating the object starts the task.
			new ScanTask();
		} catch (Exception e) {
		}
		
	}

	
	class CancelClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(scanDone)
				finish();
		}
	}
	
	class ScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener{

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Scanner callbacks arrive off the UI thread, so the view updates are posted back to
			// it.
			runOnUiThread(new ScanProgressUpdater());
		}
		class ScanProgressUpdater implements Runnable{

			@Override
			public void run() {
				try {
					scannedCount++;
					progressBar.setProgress(scannedCount);
					// Integer percent: 3 of 8 scanned gives 300/8 = 37%.
					scanPercentView.setText((scannedCount*100)/totalFiles+"%");
					if(scannedCount>=totalFiles){
						scanDone=true;
						scanOkButton.setBackgroundColor(Color.parseColor("#4d5afa"));
						scanPercentView.setText("100%");
						scanningTextView.setText(getString(R.string.scanning_done_text));
					}
				} catch (Exception e) {
					// Any failure while updating the views still marks the scan done so the screen
					// can be closed.
					scanDone=true;
					scanPercentView.setText("100%");
					scanningTextView.setText(getString(R.string.scanning_done_text));
				}
			}
			
		}
	}
	
	private void scanFile(String path) {
		try{
			MediaScannerConnection.scanFile(this, new String[] { path }, null, new ScanCompletedListener());
		} catch(Exception e){}
	}
	
	/**
	 * The String[] casts below work because the constructor passes a String[] as the whole
	 * parameter array.
	 */
	private class ScanTask extends AsyncTask {
		
		public ScanTask()
		{
			execute(new String[0]);
			
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Object doInBackground(Object[] objectArray) {
			return scanPendingFiles((String[]) objectArray);
		}
		@Override
		protected void onPostExecute(Object object) {
			onScanFinished((String)object);
		}
		@Override
		protected void onProgressUpdate(Object[] values) {
			onScanProgress((String[])values);
		}
		protected void onScanProgress(String... values) {
			
		}
		protected String scanPendingFiles(String ... values) {

			// Runs on the background thread and only submits scans; their results come back
			// through ScanCompletedListener.
			for (int i = 0; i <totalFiles; i++) {
				if(!AudioUtils.selectedSongs.get(i).getSelected())
					scanFile(AudioUtils.selectedSongs.get(i).getPath());
			}
			return "";
		}
		protected void onScanFinished(String object) {
			
		}

	}
	
	/**
	 * Back is ignored until scanDone is true.
	 */
	@Override
	public void onBackPressed() {
		if(scanDone)
		super.onBackPressed();
	}
	
}
