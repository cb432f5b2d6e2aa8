/*
 * Listens for the close-system-dialogs broadcast and turns its "reason" extra into HomeKeyListener
 * calls for the home and recent-apps keys. setListener must come first, since it creates the
 * receiver; until then start and stop do nothing. Calling stopWatching without a matching
 * startWatching makes unregisterReceiver throw.
 */
package fortune.audiocutter.audioeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {

	private Context context;
	private IntentFilter filter;
	private HomeKeyReceiver receiver;
	private HomeKeyListener listener;

	public HomeKeyWatcher(Context context) {
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		this.context = context;
	}

	public void startWatching() {
		if (receiver != null)
			context.registerReceiver(receiver, filter);
	}

	public void stopWatching() {
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	public void setListener(HomeKeyListener listener) {
		this.listener = listener;
		// Each call creates a new receiver, so call it before startWatching rather than between
		// start and stop.
		receiver = new HomeKeyReceiver();
	}

	class HomeKeyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra("reason");

				// Other reasons, a missing reason or a missing listener are ignored.
				if (reason != null && listener != null) {
					if (reason.equals("homekey"))
						listener.onHomePressed();
					else if (reason.equals("recentapps"))
						listener.onRecentAppsPressed();
				}
			}
		}
	}
}
