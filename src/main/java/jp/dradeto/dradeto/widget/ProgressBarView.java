/*
 * Progress bar whose show, hide, setMax and setProgress can be called off the main thread. Each
 * wraps its work in a runnable for runOnUiThread, which posts it to the view's handler while
 * attached and otherwise runs it at once on the calling thread. setProgressTarget resets the byte
 * count, shows the bar with a maximum of 100, and hooks a MonitorInputStream. Each read adds to
 * the count and sets a percentage, and the end of the stream hides the bar.
 */
package jp.dradeto.dradeto.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import jp.talvalin.java.io.MonitorInputStream;
import jp.talvalin.java.io.MonitorInputStreamListener;

public class ProgressBarView
extends ProgressBar
{

	/**
	 * Bytes read so far. It is volatile because the stream callback writes it and a posted
	 * runnable reads it, possibly on different threads.
	 */
	private volatile long mProgress;

	public ProgressBarView(final Context context) {
		super(context);
	}

	public ProgressBarView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressBarView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void hide() {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	protected void runOnUiThread(final Runnable action) {
		Handler handler = getHandler();

		// getHandler returns null while the view is detached, and then the action runs at once on
		// the caller's thread.
		if (handler != null) {
			handler.post(action);
		} else {
			action.run();
		}
	}

	public void setMax(final int max) {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Calling the superclass method directly keeps this override from posting itself
				// again.
				ProgressBarView.super.setMax(max);
			}
		});
	}

	public void setProgress(final int progress) {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				ProgressBarView.super.setProgress(progress);
			}
		});
	}

	public void setProgressTarget(final Activity activity, final MonitorInputStream stream, final long progressMax) {
		mProgress = 0;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// show and setMax post once more, so they take effect one handler pass after this
				// runnable.
				show();
				setMax(100);
			}
		});

		stream.setStreamMonitor(new MonitorInputStreamListener()
		{
			public void onStreamEnd(MonitorInputStream stream)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						hide();
					}
				});
			}

			public void onStreamRead(int read_length, MonitorInputStream stream)
			{
				mProgress += read_length;

				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// Example: 500 of 2000 bytes gives 0.25 × 100 = 25. With progressMax 0,
						// float division gives Infinity, which the int cast turns into
						// Integer.MAX_VALUE, or NaN, which becomes 0.
						int percent = (int)(((float)mProgress / (float)progressMax) * 100);

						setProgress(percent);
					}
				});
			}
		});
	}

	public void show() {
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				setVisibility(View.VISIBLE);
			}
		});
	}

}
