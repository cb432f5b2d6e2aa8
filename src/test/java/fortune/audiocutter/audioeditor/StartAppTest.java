/*
 * Checks app start-up. The first test follows the launcher intent to the splash screen, advances
 * the main looper four seconds, and builds MainActivity from the intent the splash started. It
 * prints the transition and the visible view tree, then checks which player button shows. The
 * second test builds the splash twice and checks that each of two broadcast actions still has
 * exactly one receiver on the application.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its host does and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherLeadsThroughSplashToMainScreen() throws Exception {
        TestMedia.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the splash class, which is loaded by reflection rather than
        // referenced directly.
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Advances the main looper four seconds so work the splash posts with a delay runs before
        // the next started activity is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println(launch.getComponent().getShortClassName() + " -> " + next.getComponent().getShortClassName());
        print(main.findViewById(android.R.id.content), "");

        assertEquals(View.VISIBLE, main.findViewById(R.id.player_button1).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.player_button).getVisibility());
    }

    @Test
    public void splashCreatedAgainKeepsOneReceiverPerBroadcast() {
        // Only create() is called, so each registration checked below must happen during onCreate.
        Robolectric.buildActivity(SplashActivity.class).create();
        Robolectric.buildActivity(SplashActivity.class).create();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.dorsalia.audio_cut_broadcast")).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("fortune.audiocutter.audioeditor.next")).size());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // Views without an id, and the content root itself, are not printed, but their children
        // still are, each level indented two more spaces.
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + (label == null ? "" : ": " + label));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
