/*
 * Background check for information entries from the server, driven by alarms. On each start with
 * notifications enabled, a worker thread asks the API for entries newer than the stored request
 * time and saves the server's request_at for the next query. It then posts a notification for each
 * entry, which opens PostListActivity, sets an alarm one hour ahead and stops the service. With
 * notifications disabled nothing runs and no further alarm is set, so the hourly chain ends there.
 */
package jp.dradeto.dradeto;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import jp.talvalin.android.app.BaseService;
import jp.talvalin.java.http2.ErrorResultException;
import jp.dradeto.dradeto.activities.PostListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationService extends BaseService{
	/**
	 * Extra keys put on the PostListActivity intent built in raiseNotification.
	 */
	public static final String INFO_EXTRA_URL = "extra_url";
	public static final String INFO_ID = "notification_id";
	/**
	 * Action set on the alarm broadcast intent in setNextChecking.
	 */
	public static final String CHECK_INFORMATION = "check_information";
	// Interval between information checks, in seconds.
	private static final long CHECKING_SPAN  = 60 * 60;

	@Override
	protected void __(String message) {
		if (!App.modeIs(App.Mode.RELEASE)) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only start requests are supported; binding throws.
		throw new RuntimeException("バインドは想定していません。");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		__("onStart");
		AppPreference pref = App.Preference();

		if(pref.isEnabledNotification()){
			__("onStart -- Create Thread.");

			Thread th = new Thread(){
				@Override
				public void run() {
					__("onStart -- ON Thread.");
					// 情報をチェックする
					chackInformationAndNotify();

					// 次回のチェックを設定する
					setNextChecking();

					// サービスを停止する
					stopSelf();
				}
			};
			th.start();
		}
	}

	private void chackInformationAndNotify(){
		__i("chackInformationAndNotify");
		// Without a connection, no request is made and the stored request time stays unchanged.
		if(App.hasNetworkConnectionNow()){
			__("chackInformationAndNotify -- Net OK.");

			try {
				String request_at = App.Preference().getLastInformationRequestTime();
				__("chackInformationAndNotify -- Request with more_newer_at: " + request_at);

				JSONObject json = App.API().findInformations(request_at);
				__("chackInformationAndNotify -- Request successed.");

				// The returned time is saved before the entries are read, so a malformed
				// informations array still advances the next query.
				String next_time = json.getString("request_at");
				App.Preference().putLastInformationRequestTime(next_time);
				__("chackInformationAndNotify -- request_at saved: " + next_time);


				JSONArray informations = json.getJSONArray("informations");
				__("chackInformationAndNotify -- informations size: " + json.length());

				for(int i = 0, _i = informations.length(); i < _i; i++){
					JSONObject info = informations.getJSONObject(i);
					// Missing fields become id 0 and empty strings; raiseNotification skips an
					// entry whose content is empty.
					int id = info.optInt("id", 0);
					String message = info.optString("content");
					String url = info.optString("url");

					__("chackInformationAndNotify -- Raise notification with: "
							+ message + "    " + url);
					raiseNotification(id, message, url);
				}
				__i("chackInformationAndNotify -- Done.");
				return;
			} catch (ErrorResultException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			__("chackInformationAndNotify -- Process ERROR.");
		}
	}
	private void raiseNotification(final int notification_id, String message, String url){
		__i("raiseNotification for " + notification_id);

		if(TextUtils.isEmpty(message)){
			__i("raiseNotification -- Canceled. empty message.");
			return;
		}
		__("raiseNotification -- Build notification");
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.ic_actionbar);
		notification.setTicker(getString(R.string.app_name_long));
		notification.setContentTitle(getString(R.string.app_name_long));
		notification.setWhen(System.currentTimeMillis());
		notification.setContentText(message);


		__("raiseNotification -- Build action");
		Intent intent = new Intent(this, PostListActivity.class);
		intent.putExtra(INFO_ID, notification_id);
		if(!TextUtils.isEmpty(url)){
			intent.putExtra(INFO_EXTRA_URL, url);
		}
		// The notification id doubles as the request code. Entries with the same id share one
		// PendingIntent, FLAG_UPDATE_CURRENT replaces its extras, and notify replaces the earlier
		// notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notification_id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setContentIntent(contentIntent);


		__("raiseNotification -- Send");
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		manager.notify(notification_id, notification.build());

		__("raiseNotification -- Done");
	}
	private void setNextChecking(){
		__("setNextChecking");

		Intent intent = new Intent(this, AlermReceiver.class);
		intent.setAction(CHECK_INFORMATION);
		// The fixed request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent, so
		// an older alarm holding it cannot fire alongside the new one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT);

		// 3600 seconds times 1000 gives 3,600,000 ms, one hour from now; RTC_WAKEUP wakes the
		// device for it.
		long next = System.currentTimeMillis() + (CHECKING_SPAN * 1000);

		AlarmManager manager = (AlarmManager)getSystemService(ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, next, pendingIntent);

		__i("setNextChecking -- Done. with next after: " + CHECKING_SPAN);
	}
}
