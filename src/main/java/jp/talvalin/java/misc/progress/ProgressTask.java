/*
 * Base for a unit of work whose progress and maximum are forwarded to a ProgressObserver.
 * ProgressObserver.add must set the observer before publishProgress or setMax, since both call it
 * directly.
 */
package jp.talvalin.java.misc.progress;

public abstract class ProgressTask {

	private long 				 mProgress = 0;
	private long				 mProgressMax = 0;
	private ProgressObserver	 mProgressObserver;

	public long getMax() {
		return mProgressMax;
	}

	public long getProgress() {
		return mProgress;
	}

	protected void publishProgress(int diff) {
		mProgress += diff;
		mProgressObserver.onProgressTaskUpdated(diff, mProgress);
	}

	public void setMax(long max) {
		// The old maximum is passed before it is replaced, so the observer can add the difference.
		mProgressObserver.onProgressTaskMaxUpdated(max, mProgressMax);
		mProgressMax = max;
	}

	public void setProgressObsever(ProgressObserver observer) {
		mProgressObserver = observer;
	}
}
