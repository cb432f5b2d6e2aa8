package fortune.audiocutter.audioeditor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On BOOT_COMPLETED starts CheckRecentRun again, which reschedules its daily alarm that a reboot
 * clears.
 */
public class AutoStartWidgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            context.startService(new Intent(context, CheckRecentRun.class));
        }
    }
}
