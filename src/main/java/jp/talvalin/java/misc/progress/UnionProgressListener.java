package jp.talvalin.java.misc.progress;

/**
 * Callbacks from ProgressObserver for run start, each task added or finished, all finished, and
 * summed updates.
 */
public interface UnionProgressListener {
	
	public void onProgressStarted ();
	public void onProgressItemAdded (ProgressTask progress);
	public void onProgressItemFinished (ProgressTask progress);
	public void onProgressFinishedAll ();
	public void onProgressUpdated (long now, long max, int num);

}
