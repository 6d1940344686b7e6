/*
 * Turns an alarm broadcast into one notification on the promotion channel; tapping it opens the
 * app's launch screen. On API 26 and later the channel is created on every receipt, before notify,
 * because a notification posted to a channel that does not exist is not shown.
 */
package com.lorrelix.homeinn.server.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorrelix.homeinn.R;

/** The promotion reminder that tools.Utils.setUpAlarm schedules: a notification that opens the app. */
public class HomeAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A receiver has no activity task of its own, so starting an activity from it needs a new
		// task.
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "promotion")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.label_promotion_notification))
				.setContentIntent(content)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("promotion", context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The fixed id 1 makes a later alarm replace the earlier notification instead of adding a
		// second one.
		manager.notify(1, builder.build());
	}
}
