/*
 * Frame that starts hidden and whose show and hide post their visibility changes to a main-thread
 * handler, so either may be called from any thread. Each constructor sets the view as its own
 * click listener and then ignores clicks.
 */
package jp.dradeto.dradeto.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ProgressView
extends FrameLayout
implements View.OnClickListener
{

	/**
	 * Handler on the main looper, shared by all instances. Posts go through one queue, so show and
	 * hide take effect in the order they were called.
	 */
	protected static Handler mHandler = new Handler(Looper.getMainLooper());

	public ProgressView(final Context context) {
		super(context);

		// Setting a listener makes the view clickable, so taps on it while shown are consumed
		// here.
		setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public ProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public ProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public void hide() {
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setVisibility(View.GONE);
			}
		});
	}

	public void onClick(final View view) {
		// ignore
	}

	public void show() {
		mHandler.post(new Runnable()
		{
			public void run()
			{
				setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
