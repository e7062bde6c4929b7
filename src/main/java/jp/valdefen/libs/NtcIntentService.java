package jp.valdefen.libs;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import jp.valdefen.president.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

// Fetches the game's notices and sets an alarm for each, which NotificationAlarmReceiver turns into a notification.
public class NtcIntentService extends IntentService {

	private static final String TAG = "NtcIntentService";

	public NtcIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject json = NetworkHelper.post("Notice", "list", NetworkHelper.params());
		JSONArray notices = json == null ? null : json.optJSONArray("notices");
		if (notices == null) {
			return;
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		for (int i = 0; i < notices.length(); i++) {
			JSONObject notice = notices.optJSONObject(i);
			Intent alarm = new Intent(this, NotificationAlarmReceiver.class);
			alarm.putExtra("SUBJECT", notice.optString("subject", null));
			alarm.putExtra("MESSAGE", notice.optString("message", null));
			alarm.putExtra("URL", notice.optString("url", null));
			// One request code a notice, so one alarm does not replace another.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, i, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC_WAKEUP, notice.optLong("time"), pendingIntent);
		}
	}
}
