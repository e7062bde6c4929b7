/*
 * Turns a broadcast carrying subject, message and URL extras into a status-bar notification, and
 * tapping it opens the URL under the app's own scheme. onReceive ignores the broadcast unless all
 * three extras are present. sendNotification builds the notification for the running API level and
 * posts it under a fixed tag and id, and createPendingIntent rewrites the URL into a view intent.
 */
package jp.valdefen.libs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import jp.valdefen.president.R;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "NotificationAlarmReceiver";
	private static final String NOTIFICATION_ALARM_TAG = "NotificationAlarm";
	@Override
	public void onReceive(Context context, Intent intent) {
		String subject = intent.getStringExtra("SUBJECT");
		String message = intent.getStringExtra("MESSAGE");
		String url = intent.getStringExtra("URL");
		if(subject != null && message != null && url != null) {
			sendNotification(context, subject, message, url);
		}
	}

	private void sendNotification(Context context, String subject, String message, String url) {
		Log.d(TAG, "sendNotification: subject = " + subject + ", message = " + message + ", url = " + url);
		Notification notification;
		// From Jelly Bean on, the compat builder is used and subject and message are parsed as
		// HTML. Older releases use the plain subject as ticker and take the title from a string
		// resource.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
					.setContentTitle(Html.fromHtml(subject))
					.setContentText(Html.fromHtml(message))
					.setTicker(Html.fromHtml(message))
					.setSmallIcon(R.drawable.small_icon)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
					.setContentIntent(createPendingIntent(context, url));
		notification = builder.build();
		}
		else {
			@SuppressWarnings("deprecation")
			Notification notice = new Notification(R.drawable.icon, subject, System.currentTimeMillis());
			notice.setLatestEventInfo(context, context.getString(R.string.notification_title), message, createPendingIntent(context, url));
			notification = notice;
		}
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tag and id are the same each time, so every alarm replaces the previous notification
		// instead of stacking.
		manager.cancel(NOTIFICATION_ALARM_TAG, R.string.app_name);
		manager.notify(NOTIFICATION_ALARM_TAG, R.string.app_name, notification);
	}

	private PendingIntent createPendingIntent(Context context, String url) {
		String valdefenUrl = url.replaceFirst("http://", "coloplpresident://");
		long systemTime = System.currentTimeMillis();
		valdefenUrl = valdefenUrl + (valdefenUrl.contains("?") ? "&" : "?") + "rt=" + systemTime;
		Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(valdefenUrl));
		// Carries the tag and id the notification was posted under to the activity that opens.
		resultIntent.putExtra("notifyid", R.string.app_name);
		resultIntent.putExtra("notifytag", NOTIFICATION_ALARM_TAG);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent instead of
		// creating another one.
		return PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
