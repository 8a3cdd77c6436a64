/*
 * Broadcast receiver that, for any intent delivered to it, logs the action outside release mode
 * and starts InformationService; the action itself is never checked.
 */
package jp.dradeto.dradeto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlermReceiver extends BroadcastReceiver {
	
	private void log (String msg) {
		if (! App.modeIs(App.Mode.RELEASE))
			Log.d (this.getClass().getSimpleName(), msg);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		log ("onRecive -- " + action);
		
		Intent i = new Intent (context, InformationService.class);
		context.startService(i);
		log ("Service Started");
	}
}
