/*
 * Text view shown only while there is no network connection. Each constructor sets the visibility
 * from the current connection state and then registers with the app's connection handler, whose
 * callbacks keep the visibility in line with later changes.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.dradeto.dradeto.App;
import jp.dradeto.dradeto.helpers.NetworkConnectionChangedSender;

public class NoneNetworkNotifiyerView
extends TextView
implements NetworkConnectionChangedSender.NetworkConnectionChangedListener
{

	public NoneNetworkNotifiyerView(final Context context) {
		super(context);

		setVisibilityByNetworkConnection();

		// Registering after the first check means later changes arrive through
		// onNetworkConnectionChanged.
		App.getNetworkConnectionChangedHandler().register(this);
	}

	public NoneNetworkNotifiyerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setVisibilityByNetworkConnection();

		App.getNetworkConnectionChangedHandler().register(this);
	}

	public void onNetworkConnectionChanged(boolean isConnected) {
		setVisibilityByNetworkConnection(isConnected);
	}

	public void setVisibilityByNetworkConnection() {
		final boolean isConnected = App.hasNetworkConnectionNow();

		setVisibilityByNetworkConnection(isConnected);
	}

	public void setVisibilityByNetworkConnection(final boolean isConnected) {
		// Connected hides the notice entirely; disconnected shows it.
		this.setVisibility(isConnected ? View.GONE : View.VISIBLE);
	}

}
