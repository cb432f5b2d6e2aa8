/*
 * Runs as a short-lived service that counts the days it runs on a new weekday and, once the stored
 * count reaches 7, posts a notification that opens MainActivity and resets the count. The enabled
 * flag, the count and the last weekday seen live in AppSettings. Each start, onCreate updates that
 * state, re-arms the alarm that starts this service again, then stops the service.
 */
package fortune.audiocutter.audioeditor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CheckRecentRun extends Service {

    // schedules this service to run again on the next day at 4 PM
    public void scheduleAlarm() {
        AlarmManager manager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent myIntent = new Intent(this, CheckRecentRun.class);

        // The same request code and target intent identify one alarm, and FLAG_CANCEL_CURRENT
        // replaces any earlier PendingIntent. Cancelling before set leaves a single pending alarm
        // instead of one per run.
        PendingIntent pendingIntent = PendingIntent.getService(this,
                131313, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        manager.cancel(pendingIntent);

        Calendar calendar = Calendar.getInstance();
        // HOUR is the 12-hour field, so 4 with AM_PM set to PM gives 16:00:00 today, and both
        // branches below add one day. For example, a run at 09:00 on Monday arms Tuesday 16:00.
        calendar.set(Calendar.HOUR, 4);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.AM_PM, Calendar.PM);
        int today = calendar.get(Calendar.DAY_OF_WEEK) + 1;

        if (today == 8) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showNotification() {

        // Tapping opens MainActivity and auto-cancel then removes the notice; DEFAULT_ALL adds the
        // default sound, vibration and lights.
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        this, 131314, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setContentTitle("Audio Mp3 Editor")
                .setContentText("Start Creating Awesome Ringtones, Audio Editing, Merging & more...")
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Start Creating Awesome Ringtones, Audio Editing, Merging & more...")
                .setWhen(System.currentTimeMillis());

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.getNotification();

        // With a fixed notification id, a new post replaces any earlier one still showing.
        notificationManager.notify(131315, notification);

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings settings;

        settings = AppSettings.getInstance(CheckRecentRun.this);
        // The count rises at most once per weekday change. For example, with a stored count of 6
        // and Monday as the weekday, a Tuesday run makes the count 7, and the next run posts the
        // notice and resets it to 0. Repeated runs on the same weekday leave it unchanged.
        if (settings.isEnabled()) {
            if (settings.getDayCount() >= 7) {
                showNotification();
                settings.setDayCount(0);
            } else {
                if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != settings.getWeekDay()) {
                    settings.setDayCount(settings.getDayCount() + 1);
                    settings.setWeekDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
                }
            }
        }
        // The alarm is re-armed whether or not the feature is enabled, and stopSelf ends the
        // service because all its work is done here in onCreate.
        scheduleAlarm();
        CheckRecentRun.this.stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
