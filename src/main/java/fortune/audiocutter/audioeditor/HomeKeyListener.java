/*
 * Callback for the two close-system-dialogs reasons HomeKeyWatcher reports: home key and recent
 * apps.
 */
package fortune.audiocutter.audioeditor;

public interface HomeKeyListener {

	void onHomePressed();
	void onRecentAppsPressed();
}
