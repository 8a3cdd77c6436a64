/*
 * Sums the progress and maximums of several ProgressTask objects into one total and reports to a
 * single UnionProgressListener. Tasks call back in when their progress or maximum changes and when
 * they finish. setStateMonitor must come before add, because every path calls the listener.
 */
package jp.talvalin.java.misc.progress;

import java.util.ArrayList;
import java.util.List;

public class ProgressObserver {
	private List<ProgressTask> 	mProgresses = new ArrayList<ProgressTask>();
	private long 				mProgress;
	private long 				mProgressMax;
	private UnionProgressListener mListener;

	/**
	 * Registers itself as the task's observer. A task added to an empty list resets the totals and
	 * starts a new run; for example, adding tasks with maximums 100 and then 50 gives a maximum of
	 * 150.
	 */
	public synchronized void add(ProgressTask progress) {
		progress.setProgressObsever(this);
		if (mProgresses.size() == 0) {
			mProgress = 0;
			mProgressMax = progress.getMax();
			mProgresses.add(progress);
			mListener.onProgressStarted();
			mListener.onProgressItemAdded(progress);
		} else {
			mProgressMax += progress.getMax();
			mProgresses.add(progress);
			mListener.onProgressItemAdded(progress);
		}
	}

	private void notifyProgressUpdate() {
		mListener.onProgressUpdated(mProgress, mProgressMax, mProgresses.size());
	}

	/**
	 * The totals are not reduced here; they reset only when a task is next added to an empty list.
	 */
	public void onProgressTaskFinished(ProgressTask progress) {
		mProgresses.remove(progress);
		mListener.onProgressItemFinished(progress);
		if (mProgresses.size() == 0) {
			mListener.onProgressFinishedAll();
		}
	}

	public void onProgressTaskMaxUpdated(long newMax, long oldMax) {
		// For example, a maximum changing from 100 to 120 adds 20 to the combined maximum.
		mProgressMax += (newMax - oldMax);
		notifyProgressUpdate();
	}

	public void onProgressTaskStarted() {
	}

	/**
	 * Only diff is summed; value is not used.
	 */
	public void onProgressTaskUpdated(int diff, long value) {
		mProgress += diff;
		notifyProgressUpdate();
	}

	public void setStateMonitor(UnionProgressListener listener) {
		mListener = listener;
	}
}
