/*
 * Shows a splash layout, asks for storage and audio permissions, and opens MainActivity four
 * seconds after all of them are granted. onCreate also registers four broadcast receivers on the
 * application context, guarded by the static receiversContext so a later launch in the same
 * process skips registration. The delayed launch is launchRunnable posted on handler; back removes
 * it and closes the screen, so MainActivity does not open afterwards. Refusing any permission
 * closes the screen.
 */
package fortune.audiocutter.audioeditor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dorsalia.ffmpeg.AudioCutBroadcastRecever;
import com.dorsalia.ffmpeg.VideoAudioCodecBroadcast;

import fortune.audiocutter.audioplayer.receiver.NotificationBroadcast;

public class SplashActivity extends Activity {

	/**
	 * Created while the activity is constructed on the main thread, so launchRunnable runs there.
	 */
	Handler handler=new Handler();
	/**
	 * Application context the receivers were registered on; static, so it outlives this activity
	 * and resets only with the process.
	 */
	static Context receiversContext;

	@Override
	public void onBackPressed() {
		try {
			handler.removeCallbacks(launchRunnable);
		}catch (Exception e){

		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// When permissions are missing, the launch is scheduled later from
		// onRequestPermissionsResult instead.
		if (checkPermissions()){
			scheduleLaunch();
		}

		// New receivers are created on every onCreate, but the guard below drops them when
		// registration already happened.
		AudioCutBroadcastRecever audioCutReceiver=new AudioCutBroadcastRecever();
		VideoAudioCodecBroadcast videoToAudioReceiver=new VideoAudioCodecBroadcast();
		AutoStartWidgetReceiver widgetReceiver=new AutoStartWidgetReceiver();

		NotificationBroadcast notificationReceiver= new  NotificationBroadcast();

		IntentFilter audioCutFilter=new IntentFilter("com.dorsalia.audio_cut_broadcast");
		IntentFilter videoToAudioFilter=new IntentFilter("com.dorsalia.videoToAudioCodecBroadcast");
		IntentFilter bootCompletedFilter=new IntentFilter("android.intent.action.BOOT_COMPLETED");
		IntentFilter notificationfilter = new IntentFilter();
		notificationfilter.addAction("fortune.audiocutter.audioeditor.openapp");
		notificationfilter.addAction("fortune.audiocutter.audioeditor.delete");
		notificationfilter.addAction("fortune.audiocutter.audioeditor.pause");
		notificationfilter.addAction("fortune.audiocutter.audioeditor.next");
		notificationfilter.addAction("fortune.audiocutter.audioeditor.play");
		notificationfilter.addAction("fortune.audiocutter.audioeditor.previous");
		notificationfilter.addAction("android.intent.action.MEDIA_BUTTON");



		// Registered once per application: the jobs' broadcasts still need them after this screen is gone.
		if (receiversContext == getApplicationContext())
			return;
		receiversContext = getApplicationContext();
		// From Android 14 a receiver of the app's own broadcasts must say who may send to it, or
		// registering throws; these hear only this app and the system.
		if (Build.VERSION.SDK_INT >= 33) {
			getApplicationContext().registerReceiver(audioCutReceiver, audioCutFilter, Context.RECEIVER_NOT_EXPORTED);
			getApplicationContext().registerReceiver(videoToAudioReceiver, videoToAudioFilter, Context.RECEIVER_NOT_EXPORTED);
			getApplicationContext().registerReceiver(widgetReceiver, bootCompletedFilter, Context.RECEIVER_NOT_EXPORTED);
			getApplicationContext().registerReceiver(notificationReceiver, notificationfilter, Context.RECEIVER_NOT_EXPORTED);
			return;
		}
		getApplicationContext().registerReceiver(audioCutReceiver, audioCutFilter);
		getApplicationContext().registerReceiver(videoToAudioReceiver, videoToAudioFilter);
		getApplicationContext().registerReceiver(widgetReceiver, bootCompletedFilter);
		getApplicationContext().registerReceiver(notificationReceiver, notificationfilter);



	}

	/**
	 * Finishing after startActivity removes the splash from the back stack.
	 */
	Runnable launchRunnable=new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			SplashActivity.this.finish();
		}};



	/**
	 * Returns true when nothing has to be requested: before Android M, or when all three
	 * permissions are held. Otherwise it requests all three under code 201 and returns false, and
	 * the answer arrives in onRequestPermissionsResult.
	 */
	boolean checkPermissions() {
		int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int hasRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		int hasReadExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

		// Request pending permissions.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				&& ((hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED ||
				hasRecordAudioPermission != PackageManager.PERMISSION_GRANTED||
				hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED))
				) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO},
					201);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 201:
				// Results follow the request order write, read, record audio, and all three must
				// be granted; an empty result, as when the request is interrupted, counts as
				// refused.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED&&grantResults[1] == PackageManager.PERMISSION_GRANTED&&grantResults[2] == PackageManager.PERMISSION_GRANTED) {
					scheduleLaunch();

				} else {
					Toast.makeText(this, "Premission not granted", Toast.LENGTH_SHORT).show();
					finish();
				}
				return;
		}
	}

	public void scheduleLaunch() {
		// The 4000 ms delay can be cancelled because onBackPressed removes this same runnable
		// instance.
		handler.postDelayed(launchRunnable, 4000);
	}




}
