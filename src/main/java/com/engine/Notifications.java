/*
 * set reserves the next request code from a counter in shared preferences and schedules an
 * RTC_WAKEUP alarm whose broadcast carries the icon, title, message and that code as id. Receiver
 * turns the broadcast into a notification with the same id. cancel walks every code issued since
 * the last cancel, cancels each alarm, resets the counter and removes all posted notifications.
 */
package com.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Local notifications: each is an alarm for its time whose receiver posts it. Alarms get request
 * codes 0, 1, 2 and so on, counted in preferences so that cancel finds them after a restart.
 */
public class Notifications {

	private static final String PREFS = "notifications";
	private static final String COUNT = "count";
	private static final String CHANNEL = "game";

	static PendingIntent alarmIntent(Context context, int requestCode, Intent intent) {
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// code; FLAG_IMMUTABLE stops holders from changing the intent.
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void set(Context context, int icon, String title, String message, long at) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		int requestCode = prefs.getInt(COUNT, 0);
		// commit writes synchronously, so two calls in a row get distinct codes: the first reads 0
		// and stores 1, the next reads 1 and stores 2.
		prefs.edit().putInt(COUNT, requestCode + 1).commit();

		Intent intent = new Intent(context, Receiver.class);
		intent.putExtra("icon", icon);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("id", requestCode);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// at is wall-clock milliseconds, and RTC_WAKEUP wakes the device to deliver the alarm.
		alarms.set(AlarmManager.RTC_WAKEUP, at, alarmIntent(context, requestCode, intent));
	}

	public static void cancel(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int requestCode = prefs.getInt(COUNT, 0) - 1; requestCode >= 0; requestCode--) {
			// Pending intents match by request code and intent target, not extras, so a bare
			// Intent to Receiver finds each alarm. Example: a count of 3 cancels codes 2, 1 and 0.
			alarms.cancel(alarmIntent(context, requestCode, new Intent(context, Receiver.class)));
		}
		// After the reset the next set reuses code 0.
		prefs.edit().putInt(COUNT, 0).commit();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}

	/**
	 * Posts the notification that an alarm carries; a tap opens the application.
	 */
	public static class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			// From Android O a notification needs a channel; creating one that already exists
			// leaves it as it is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Game", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL);
			} else {
				builder = new Notification.Builder(context);
			}
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch != null) {
				// A null launch intent leaves the notification with no tap action.
				builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
			}
			// setAutoCancel removes the notification when tapped; missing extras give icon 0 and
			// null text.
			builder.setSmallIcon(intent.getIntExtra("icon", 0))
					.setContentTitle(intent.getStringExtra("title"))
					.setContentText(intent.getStringExtra("message"))
					.setAutoCancel(true);
			// The alarm's request code is the notification id, so each alarm posts its own
			// notification instead of replacing another.
			manager.notify(intent.getIntExtra("id", 0), builder.build());
		}
	}
}
