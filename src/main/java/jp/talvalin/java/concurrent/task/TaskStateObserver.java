/*
 * Adapter whose TaskStateListener callbacks all do nothing, so a subclass overrides only the
 * events it needs and can then be passed to Task.addTaskStateListener. Being abstract, it must be
 * subclassed before use.
 */
package jp.talvalin.java.concurrent.task;

public abstract class TaskStateObserver<TResult> implements TaskStateListener<TResult> {

	@Override
	public void onTaskStart(Task<TResult> task) {
	}
	
	@Override
	public void onTaskCanceled(final Task<TResult> task) {
	}

	@Override
	public void onTaskSuccessed(final TResult result, final Task<TResult> task) {
	}

	@Override
	public void onTaskFailed(final Exception error, final Task<TResult> task) {
	}

	@Override
	public void onTaskFinally(TResult result, Task<TResult> task) {
	}

	@Override
	public void onTaskProgressMaxUpdated(long progressMax, long progressMaxOld, Task<TResult> task) {
	}

	@Override
	public void onTaskProgressUpdated(long progress, long progressSize, long progressMax, Task<TResult> task) {
	}

}
