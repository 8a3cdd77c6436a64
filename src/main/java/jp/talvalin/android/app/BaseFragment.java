/*
 * Gives support fragments the same alert, confirm and toast helpers as BaseActivity, routed
 * through the attached activity, plus a static main-looper Handler for posting work. Each
 * overridden lifecycle callback first passes a short trace line to the __ hook and then calls the
 * superclass. The hook is empty here, so behaviour stays the same unless a subclass overrides __.
 */
package jp.talvalin.android.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.talvalin.android.util.UiUtils;

public class BaseFragment extends Fragment {

    /**
     * Static, so every BaseFragment instance shares this handler; it is separate from the ones
     * held by BaseActivity and BaseApplication.
     */
    private static Handler mHandler;

	/**
	 * Empty hooks; a subclass overrides __ to see the lifecycle trace produced below.
	 */
	protected void __(String msg) {}
	protected void __i(String aLogcatText) {}

	/**
	 * These helpers pass getActivity() as the dialog context, so they need the fragment to be
	 * attached.
	 */
	public void alert(int messageTextResId) {
		UiUtils.alert(getActivity(), messageTextResId);
	}

	/**
	 * The parts are joined with no separator, as in toast.
	 */
	public void alert(String... text) {
		String msg = TextUtils.join("", text);
		UiUtils.alert(getActivity(), msg);
	}

    /**
     *
     * @param messageTextResId
     * @param onOk	ボタンの click のリスナーです。
     */
    public void confirm(int messageTextResId, DialogInterface.OnClickListener onOk) {
        UiUtils.confirm(getActivity(), messageTextResId, onOk);
    }

    /**
     *
     * @param messageTextResId
     * @param onOk		OK ボタンの click のリスナーです。
     * @param onCancel	Cancel ボタンの click のリスナーです。
     */
    public void confirm(int messageTextResId, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        UiUtils.confirm(getActivity(), messageTextResId, onOk, onCancel);
    }

    /**
     *
     * @param message
     * @param onOk	ボタンの click のリスナーです。
     */
    public void confirm(String message, DialogInterface.OnClickListener onOk) {
        UiUtils.confirm(getActivity(), message, onOk);
    }

    /**
     *
     * @param message
     * @param onOk		OK ボタンの click のリスナーです。
     * @param onCancel	Cancel ボタンの click のリスナーです。
     */
    public void confirm(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        UiUtils.confirm(getActivity(), message, onOk, onCancel);
	}

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

	public void onActivityCreated(Bundle savedInstanceState) {
		// Each lifecycle override reports through __ before calling super, so an overriding __
		// sees the callbacks in order; the saved state prints as "null" on a first creation.
		__("onActivityCreated: " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));
		super.onActivityCreated(savedInstanceState);
	}

	public void onAttach(Activity activity) {
		__("onAttach --> " + activity.getClass().getSimpleName());
		super.onAttach(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		__("onCreate: " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		__("onCreateView: " + (savedInstanceState != null ? savedInstanceState.toString() : "null"));
		// Returns whatever the support Fragment returns, so a subclass supplies its own view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void onDestroy() {
		__("onDestroy");
		super.onDestroy();
	}

	public void onDestroyView() {
		__("onDestroyView");
		super.onDestroyView();
	}

	public void onDetach() {
		__("onDetach");
		super.onDetach();
	}

	public void onPause() {
		__("onPause");
		super.onPause();
	}

	public void onResume() {
		__("onResume");
		super.onResume();
	}

	public void onSaveInstanceState(Bundle outState) {
		__("onSaveInstanceState: " + (outState != null ? outState.toString() : "null"));
		super.onSaveInstanceState(outState);
	}

	public void onStart() {
		__("onStart");
		super.onStart();
	}

	public void onStop() {
		__("onStop");
		super.onStop();
	}

    /**
     * Unlike Activity.runOnUiThread, this always posts, so even on the UI thread the action runs
     * after the current message.
     */
    public void runOnUiThread(Runnable action) {
        getHandler().post(action);
    }

   /**
     * 渡された文字列を Toast で表示します。
     *
     * @param resId
     */
    public void toast(int resId) {
    	// getString resolves through the attached activity's resources.
    	final String text = this.getString(resId);
    	toast(text);
    }

    /**
     * 渡された文字列を Toast で表示します。
     *
     * @param text
     */
    public void toast(String... text) {
    	final String msg = TextUtils.join("", text);
        // getActivity() is read both here and inside run, and both results must be non-null, so
        // the fragment must still be attached when the runnable runs.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -100);
                toast.show();
            }
        });
    }
}
