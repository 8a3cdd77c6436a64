/*
 * Gives activities shared UI helpers and a way to send crash reports. Alert, confirm and toast
 * calls go to UiUtils or to a Toast built on the UI thread, and getHandler hands out one
 * main-looper Handler shared by all instances. On each onStart, checkAndSendErrorReporting asks
 * the BaseApplication's reporter for a saved report; if one exists, it shows
 * ErrorReportingDialogFragment with the report text in its arguments. The dialog's positive button
 * calls openEmailActivity with the recipient and subject the application supplies. The activity
 * must run inside a BaseApplication, since getBaseApplication casts getApplication() to it.
 */
package jp.talvalin.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import jp.talvalin.android.util.UiUtils;
import jp.talvalin.androlib.R;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Static, so every activity subclass instance shares one main-looper handler, created lazily
     * by getHandler.
     */
    private static Handler mHandler;

	/**
	 * Both hooks are empty here; a subclass overrides them to send trace messages to a log.
	 */
	protected void __(String msg) {}
	protected void __i(String aLogcatText) {}

    public void alert(int messageTextResId) {
        UiUtils.alert(this, messageTextResId);
    }

    public void alert(String text) {
        UiUtils.alert(this, text);
    }

	/**
	 * Runs on every onStart, and does anything only when reporting is enabled and a stored report
	 * exists. The report text is read before the dialog exists and goes into the fragment
	 * arguments, so the dialog can be rebuilt on recreation without asking the reporter again.
	 */
	public void checkAndSendErrorReporting() {
		final BaseApplication app = getBaseApplication();
		if (app.getErrorReportingEnabled()) {
			if (app.getErrorHandler().existsReport()) {
				final String content = app.getErrorHandler().getReportContentAndDelete();
				DialogFragment dialog = new ErrorReportingDialogFragment();
				Bundle args = new Bundle();
				args.putString("content", content);
				dialog.setArguments(args);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(dialog, "confirm");
				// commitAllowingStateLoss lets the commit go through even after the activity state
				// has been saved; in that case the dialog may not come back after recreation.
				ft.commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Static, with the report in its arguments, so that the fragment manager can make it again
	 * when the screen is recreated.
	 */
	public static class ErrorReportingDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The cast requires the hosting activity to be a BaseActivity.
			final BaseActivity activity = (BaseActivity) getActivity();
			final BaseApplication app = activity.getBaseApplication();
			final String content = getArguments().getString("content");
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.error_reporting_confirm_title);
			builder.setMessage(R.string.error_reporting_confirm_body);
			builder.setPositiveButton(R.string.error_reporting_do, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Recipient and subject come from the application; BaseApplication throws for
					// both, so a subclass must override them.
					activity.openEmailActivity(app.getErrorReportingTo(), app.getErrorReportingSubject(), content);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			return builder.create();
		}
	}

    /**
     *
     * @param messageTextResId
     * @param onOk	ボタンの click のリスナーです。
     */
    public void confirm(int messageTextResId, DialogInterface.OnClickListener onOk) {
        UiUtils.confirm(this, messageTextResId, onOk);
    }

    /**
     *
     * @param messageTextResId
     * @param onOk		OK ボタンの click のリスナーです。
     * @param onCancel	Cancel ボタンの click のリスナーです。
     */
    public void confirm(int messageTextResId, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        UiUtils.confirm(this, messageTextResId, onOk, onCancel);
    }

    /**
     *
     * @param message
     * @param onOk	ボタンの click のリスナーです。
     */
    public void confirm(String message, DialogInterface.OnClickListener onOk) {
        UiUtils.confirm(this, message, onOk);
    }

    /**
     *
     * @param message
     * @param onOk		OK ボタンの click のリスナーです。
     * @param onCancel	Cancel ボタンの click のリスナーです。
     */
    public void confirm(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        UiUtils.confirm(this, message, onOk, onCancel);
	}

	public BaseApplication getBaseApplication() {
		// Throws ClassCastException unless the app's application class extends BaseApplication.
		return (BaseApplication) this.getApplication();
	}

    /**
     * Creates the shared handler on first use; anything posted to it runs on the UI thread,
     * whichever thread posts it.
     */
    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    public void noop(View view) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Asks UiUtils to hide the soft keyboard as each activity is created.
        UiUtils.requestHideSoftInput(this);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onStart() {
		super.onStart();
		// エラーレポートの送信
		this.checkAndSendErrorReporting();
	}

    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to email apps; mailTo is appended as it
     * is. Returns false when no activity can handle the intent, and true once one has started.
     */
    public boolean openEmailActivity(String mailTo, String subject, String content) {
    	try {
        	Intent email = new Intent();
        	email.setAction(Intent.ACTION_SENDTO);
        	email.setData(Uri.parse("mailto:" + mailTo));
        	email.putExtra(Intent.EXTRA_SUBJECT, subject);
        	email.putExtra(Intent.EXTRA_TEXT, content);
        	startActivity(email);
    	}
    	catch (ActivityNotFoundException e) {
    		return false;
    	}
    	return true;
    }

    /**
     * 渡された文字列を Toast で表示します。
     *
     * @param resId
     */
    public void toast(int resId) {
    	// Resolves the string resource, then reuses the varargs toast.
    	final String text = this.getString(resId);
    	toast(text);
    }

    /**
     * 渡された文字列を Toast で表示します。
     *
     * @param text
     */
    public void toast(String... text) {
    	// Joins the parts with no separator, so toast("Saved ", "3", " items") shows "Saved 3
    	// items". runOnUiThread lets background threads call this.
    	final String msg = TextUtils.join("", text);
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_LONG);
                // Centred on the screen and shifted 100 pixels up from the centre.
                toast.setGravity(Gravity.CENTER, 0, -100);
                toast.show();
            }
        });
    }
}
