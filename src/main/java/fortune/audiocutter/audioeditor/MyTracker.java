/*
 * Application subclass whose onCreate only calls the superclass.
 */
package fortune.audiocutter.audioeditor;

import android.app.Application;

public class MyTracker extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
