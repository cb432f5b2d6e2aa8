package fortune.audiocutter.testutil;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/** Runs a job as the system would: the service an activity started, then each service started after it. */
public final class ServiceChain {
    private ServiceChain() {}

    /** Returns the outcome the worker reports to SucessFlagGetService (2 success, 3 failure). */
    public static int run(Intent first) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next = first;
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            if (next == null) {
                Thread.sleep(50);
                next = app.getNextStartedService();
                continue;
            }
            Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, next).create().startCommand(0, 1);
            if (type.getSimpleName().equals("SucessFlagGetService")) {
                return next.getIntExtra("flag", 0);
            }
            next = app.getNextStartedService();
        }
        throw new AssertionError("the job reported no outcome");
    }
}
