/*
 * Schedules one-shot alarms that come back to this same receiver, which then posts a notification
 * whose tap opens BlocklyWebViewActivity. Title, body and params travel as intent extras from
 * sendPushNotification through the alarm to onReceive. Params then travel on into the activity's
 * intent under EXTRA_PARAMS. sendPushNotification needs an instance built with a Context, while
 * onReceive uses the context the system passes in.
 */
package com.renvitix.blockly.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renvitix.blockly.ui.BlocklyWebViewActivity;
import com.w2.logging.LoggingHelper;

/**
 * Schedules a notification for a given time; when the alarm fires, this receiver posts it, and a
 * tap on it opens the main screen with the notification's params.
 */
public class LocalNotificationAlarm extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationAlarm";
    private static final String CHANNEL_ID = "blockly_reminders";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_BODY = "body";
    /**
     * Public because BlocklyWebViewActivity reads the params under this key.
     */
    public static final String EXTRA_PARAMS = "params";

    /**
     * Set only by the one-argument constructor; the no-argument one leaves it null.
     */
    private Context context;

    /**
     * The system creates the receiver through this constructor when a broadcast arrives.
     */
    public LocalNotificationAlarm() {
    }

    public LocalNotificationAlarm(Context context) {
        this.context = context;
    }

    public void sendPushNotification(String title, String body, String params, long timeMillis) {
        Intent intent = new Intent(context, LocalNotificationAlarm.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_PARAMS, params);
        // The request code is the time cast to int, which keeps its low 32 bits. Two calls for the
        // same millisecond map to one PendingIntent, and with FLAG_UPDATE_CURRENT the later extras
        // and alarm replace the earlier ones.
        PendingIntent alarm = PendingIntent.getBroadcast(context, (int) timeMillis, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device when the wall-clock time is reached.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, alarm);
        LoggingHelper.i(TAG, "notification scheduled at %d", timeMillis);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String params = intent.getStringExtra(EXTRA_PARAMS);
        // SINGLE_TOP delivers the intent to onNewIntent when the activity is already on top.
        // NEW_TASK is required to start an activity from a receiver's context.
        Intent open = new Intent(context, BlocklyWebViewActivity.class)
                .putExtra(EXTRA_PARAMS, params)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both the request code and the notification id come from the params' hash, or 0 when
        // params is null. A later notification with equal params therefore replaces the earlier
        // one and its tap intent.
        PendingIntent tap = PendingIntent.getActivity(context, params == null ? 0 : params.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android O on, and creating one that already exists changes
            // nothing, so doing it on every alarm does not duplicate it. The app's label names the
            // channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification once it is tapped.
        Notification notification = builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentText(intent.getStringExtra(EXTRA_BODY))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        manager.notify(params == null ? 0 : params.hashCode(), notification);
    }
}
