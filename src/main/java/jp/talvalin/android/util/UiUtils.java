/*
 * Static UI helpers for FragmentActivity screens. alert, confirm and toast post their work to the
 * UI thread and skip a null activity with a log line, showing dialogs as DialogFragments committed
 * with state loss allowed. startActivityForResult stores a callback per request code in a static
 * table; handleOnActivityResult, called from the host's onActivityResult, looks it up, removes it
 * and invokes it once. Display density is read once and cached for the dp and px conversions, and
 * the other helpers wrap system services for the soft keyboard, network state and display size.
 */
package jp.talvalin.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class UiUtils {

	/**
	 * Receives the raw arguments that handleOnActivityResult was given, including the unmasked
	 * request code.
	 */
	public static interface ActivityResultHandller {
		public void onResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Handlers are keyed by request code and removed once their result has been handled.
	 */
	private static SparseArray<ActivityResultHandller> mActivityResultHandlles = new SparseArray<ActivityResultHandller>();
	/**
	 * Cached display density; 0f marks it as not yet read, so the first context passed in decides
	 * the value for the rest of the process.
	 */
	private static float mDensity = 0f;

	/**
	 * The string is resolved here, so the null check must come before getString.
	 */
	public static void alert(final FragmentActivity activity, int messageId) {
		if (activity == null) {
			Log.w(UiUtils.class.getName(), "Canceled alert dialog. Not provided activity.");
			return;
		}
		String message = activity.getString(messageId);
		alert(activity, message);
	}

	public static void alert(final FragmentActivity activity, final String message) {
		if (activity == null) {
			Log.w(UiUtils.class.getName(), "Canceled alert dialog. Not provided activity.");
			return;
		}
		// Posting to the UI thread lets callers invoke this from any thread; the destroyed check
		// runs when the post executes, not at call time.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A screen destroyed by now shows nothing, as a missing one.
				if (activity.getSupportFragmentManager().isDestroyed()) return;
				DialogFragment alert = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, null);
						return builder.create();
					}
				};
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.add(alert, "alert");
				// commitAllowingStateLoss lets the dialog be added after the activity has saved
				// its state, where commit would throw; such a dialog can be lost if the activity
				// is recreated.
				ft.commitAllowingStateLoss();
			}
		});
	}

	public static void confirm(final FragmentActivity activity, int messageResId,
			final OnClickListener onExecute) {
		// A null activity goes on to the logged, skipped path of the string overload.
		String message = (activity != null) ? activity.getString(messageResId) : null;
		confirm(activity, message, onExecute);
	}

	public static void confirm(final FragmentActivity activity, int messageResId,
			final OnClickListener onExecute, final OnClickListener onCancel) {
		String message = (activity != null) ? activity.getString(messageResId) : null;
		confirm(activity, message, onExecute, onCancel);
	}

	public static void confirm(final FragmentActivity activity, final String message,
			final OnClickListener onExecute) {
		confirm(activity, message, onExecute, null);
	}

	public static void confirm(final FragmentActivity activity, final String message,
			final OnClickListener onExecute, final OnClickListener onCancel) {
		if (activity == null) {
			Log.w(UiUtils.class.getName(), "Canceled confirm dialog. Not provided activity.");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogFragment confirm = new DialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(message);
						// A null onCancel, from the three-argument overloads, makes Cancel only
						// close the dialog.
						builder.setPositiveButton(android.R.string.yes, onExecute);
						builder.setNegativeButton(android.R.string.cancel, onCancel);
						return builder.create();
					}
				};
				FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
				ft.add(confirm, "confirm");
				ft.commitAllowingStateLoss();
			}
		});
	}

	public static int dp2px(Context context, float dp) {
		// Example: at density 2.0, 10.3 dp becomes 20.6 and rounds to 21 px.
		return Math.round(getDisplayDensity(context) * dp);
	}

	@SuppressWarnings("deprecation")
	public static Display getDefaultDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}

	public static float getDisplayDensity(Context context) {
		if (0f == mDensity) {
			mDensity = context.getResources().getDisplayMetrics().density;
		}
		return mDensity;
	}

	public static boolean handleOnActivityResult(int requestCode, int resultCode,  Intent data) {
		// The lookup masks to the low 16 bits, so a code carrying extra bits, such as 0x1F7E0,
		// finds the handler stored under 0xF7E0; registration stores the code unmasked, so only
		// codes within 16 bits can ever match.
		ActivityResultHandller handler = mActivityResultHandlles.get(requestCode & 0xFFFF);
		// Removed as it is used, so the map does not keep a finished screen's handler.
		mActivityResultHandlles.remove(requestCode & 0xFFFF);
		boolean result;
		// Returns true only when a handler was found and run, telling the caller whether the
		// result was consumed.
		if (handler != null) {
			handler.onResult(requestCode, resultCode, data);
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}

	public static boolean hasNetworkConnectionNow(Context context) {
		boolean connected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when there is no active network; the resulting
			// exception, like any other failure here, is reported as false.
			connected = cm.getActiveNetworkInfo().isConnected();
		}
		catch (Exception e) {
			connected = false;
		}
		return connected;
	}

	@SuppressWarnings("deprecation")
	public static void measureWindowSize(Context context, Point point) {
		Display disp = getDefaultDisplay(context);
		// Display.getSize(Point) is found by reflection and fills the given point in place; if the
		// lookup or the call fails, the deprecated getWidth and getHeight fill it instead.
		try {
			Class<Display> disp_class = Display.class;
			Class<?> point_class = Class.forName("android.graphics.Point");
			Method getSize = disp_class.getMethod("getSize", point_class);
			getSize.invoke(disp, point);
			return;
		} catch (NoSuchMethodException | ClassNotFoundException | IllegalArgumentException
				| IllegalAccessException | InvocationTargetException e) {
			// fall back to the deprecated size getters
		}
		point.x = disp.getWidth();
		point.y = disp.getHeight();
	}

	public static float px2dp(Context context, int px) {
		// Inverse of dp2px without rounding: 21 px at density 2.0 gives 10.5 dp.
		return px / getDisplayDensity(context);
	}

	public static void requestHideSoftInput(Activity activity) {
		InputMethodManager manager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		// With no focused view there is no window token, so nothing is hidden.
		if (null != view) {
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void requestHideSoftInput(View targetView) {
		InputMethodManager manager = (InputMethodManager)targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(targetView.getWindowToken(), 0);
	}

	public static void requestNoWindowTitle(Activity activity) {
		// The platform requires window features to be requested before the activity's content view
		// is set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static void showSoftInput(View targetView) {
		// Any exception from the service lookup or the call is swallowed, so a failed request
		// shows and reports nothing.
		try {
			InputMethodManager manager = (InputMethodManager)targetView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			// denied.
		}
	}

	public static void startActivityForResult(Activity activity, Class<? extends Activity> activityClass,
			int requestCode, ActivityResultHandller callback, Integer... flags) {
		Intent intent = new Intent();
		startActivityForResult(activity, activityClass, intent, requestCode, callback, flags);
	}

	public static void startActivityForResult(Activity activity, Class<? extends Activity> activityClass, Intent intent,
			int requestCode, ActivityResultHandller callback, Integer... flags) {
		// Sets an explicit target class through the activity's base context while keeping extras
		// already on the intent.
		intent.setClass(activity.getBaseContext(), activityClass);
		startActivityForResult(activity, intent, requestCode, callback, flags);
	}

	public static void startActivityForResult(Activity activity, Intent intent,
			int requestCode, ActivityResultHandller callback, Integer... flags) {
		// Every flag is added before launch. Registering a second callback under the same request
		// code replaces the earlier one, which then never runs.
		for (int flag : flags) {
			intent.addFlags(flag);
		}
		mActivityResultHandlles.put(requestCode, callback);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void toast(final FragmentActivity activity, int messageId) {
		String message = (activity != null) ? activity.getString(messageId) : null;
		toast(activity, message);
	}

	public static void toast(final FragmentActivity activity, final String message) {
		if (activity == null) {
			Log.w(UiUtils.class.getName(), "Canceled alert dialog. Not provided activity.");
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Shown with LENGTH_LONG from the UI thread, so callers may be on any thread.
				Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
}
