/*
 * Robolectric tests of the splash permission request, the main screen's record button, its footer
 * share and privacy links, and the reminder service. The reminder is started on back, schedules an
 * alarm, and is restarted after boot. openMain installs the test media store before building the
 * main screen. The locale test changes the default Locale and restores it in a finally block.
 */
package fortune.audiocutter.audioeditor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.Calendar;
import java.util.Locale;

import fortune.audiocutter.PrivacyPolicyActivity;
import fortune.audiocutter.testutil.TestMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application supplies system services, strings, broadcasts and the started-service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openMain() {
        TestMedia.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void deniedPermissionToastsAndFinishes() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The splash screen asks for its permissions during setup with request code 201.
        assertEquals(201, request.requestCode);

        // Two grants and one denial; a single denial is enough to take the failure path.
        splash.onRequestPermissionsResult(201, request.requestedPermissions, new int[] {
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // Idles 5 s of looper time so any delayed reaction to the result runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertEquals("Premission not granted", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        // Drains every started activity: only permission-request screens may appear, never the
        // next app screen.
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction());
        }
    }

    @Test
    public void recordingIsMovedIntoRecordings() {
        MainActivity main = openMain();
        main.findViewById(R.id.recording).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, request.intent.getAction());

        File recorded = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Sounds/voice.wav"), 1);
        long length = recorded.length();
        Uri uri = TestMedia.register(recorded, "voice", "rec", "me");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The recording must be moved, not linked: one AERecord<digits>.wav in Recordings with the
        // same length, and the original deleted.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/Recordings").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("AERecord\\d+\\.wav"));
        assertEquals(length, saved[0].length());
        assertFalse(recorded.exists());
        assertEquals(app.getString(R.string.msg_after_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingStaysWhereItIsWhenItCannotBeCopied() throws Exception {
        File recordings = new File(Environment.getExternalStorageDirectory(), "AudioEditorCutter/Recordings");
        recordings.getParentFile().mkdirs();
        // A plain file at the folder's path makes creating the folder and copying into it fail.
        assertTrue(recordings.createNewFile()); // a file where the folder belongs: no copy can be written
        MainActivity main = openMain();
        main.findViewById(R.id.recording).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        File recorded = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Sounds/voice.wav"), 1);
        Uri uri = TestMedia.register(recorded, "voice", "rec", "me");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));

        assertTrue(recorded.exists());
        // On failure the original stays and the success toast is not shown.
        assertNotEquals(app.getString(R.string.msg_after_record), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void footerSharesTheAppAndOpensThePrivacyText() {
        MainActivity main = openMain();
        main.findViewById(R.id.lower_column2_layout).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a message, a space and an https store link that ends with this
        // package's id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches(".*\\S https://\\S+details\\?id=fortune.audiocutter.audioeditor"));

        main.findViewById(R.id.privacy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        // The privacy screen's content root has the text view as its first child.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.privacy_policy_text), text.getText().toString());
    }

    @Test
    public void backStartsTheReminderWhichSchedulesTomorrowAtFourAndRebootRestartsIt() {
        MainActivity main = openMain();
        main.onBackPressed();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CheckRecentRun.class.getName(), service.getComponent().getClassName());

        // The time is read before the service is created, so "tomorrow" is computed from the same
        // moment the service sees.
        long now = System.currentTimeMillis();
        // Creating the service is what schedules the alarm.
        Robolectric.buildService(CheckRecentRun.class, service).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.getNextScheduledAlarm().triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(now);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Year and day-of-year are compared instead of day-of-month, so month and year ends still
        // match; on the last day of a year, tomorrow is day 1 of the next year. Hour 16 is four in
        // the afternoon.
        assertArrayEquals(new int[] {tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.DAY_OF_YEAR), 16},
                new int[] {at.get(Calendar.YEAR), at.get(Calendar.DAY_OF_YEAR), at.get(Calendar.HOUR_OF_DAY)});

        // The boot broadcast must start the reminder service again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(CheckRecentRun.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void reminderOnTheLastDayOfTheLocalWeekSchedulesAheadNotInThePast() {
        Locale locale = Locale.getDefault();
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // A week that starts tomorrow, as Monday does after a Sunday in much of Europe.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7]));
        try {
            Robolectric.buildService(CheckRecentRun.class).create();
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // Starting the week later must not put the alarm before now.
            assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        } finally {
            // The default Locale is process-wide, so it is restored even if an assertion fails.
            Locale.setDefault(locale);
        }
    }
}
