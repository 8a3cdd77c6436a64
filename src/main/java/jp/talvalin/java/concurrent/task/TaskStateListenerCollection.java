/*
 * Ordered listener list that is itself a TaskStateListener, so a Task holds one instance and
 * reaches every registered listener with a single call. The overridden add methods and every
 * dispatch method are synchronized on the collection. A registration from another thread therefore
 * waits until a running dispatch finishes. Each dispatch walks the list in insertion order, skips
 * null entries, and catches and prints an Exception from one listener so the rest still get the
 * event.
 */
package jp.talvalin.java.concurrent.task;

import java.util.Collection;
import java.util.LinkedList;

public class TaskStateListenerCollection<TResult> extends LinkedList<TaskStateListener<TResult>> implements TaskStateListener<TResult> {

	/**
	 * java.io.Serialization用のバージョン番号
	 */
	private static final long serialVersionUID = -8516678345556384379L;

	@Override
	public synchronized void add(int location, TaskStateListener<TResult> object) {
		super.add(location, object);
	}

	@Override
	public synchronized boolean add(TaskStateListener<TResult> object) {
		return super.add(object);
	}

	@Override
	public synchronized boolean addAll(Collection<? extends TaskStateListener<TResult>> collection) {
		return super.addAll(collection);
	}

	@Override
	public synchronized boolean addAll(int location,
			Collection<? extends TaskStateListener<TResult>> collection) {
		return super.addAll(location, collection);
	}

	@Override
	public synchronized void addFirst(TaskStateListener<TResult> object) {
		super.addFirst(object);
	}

	@Override
	public synchronized void addLast(TaskStateListener<TResult> object) {
		super.addLast(object);
	}

	@Override
	public synchronized void onTaskCanceled(Task<TResult> task) {
		for (TaskStateListener<TResult> listener : this) {
			// LinkedList accepts null elements, so null entries are skipped rather than called.
			if (listener == null) {
				continue;
			}
			
			// Catching per listener lets later listeners in the list still be notified. The
			// exception is printed and not rethrown to Task.
			try {
				listener.onTaskCanceled(task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onTaskFailed(Exception error, Task<TResult> task) {
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskFailed(error, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onTaskFinally(TResult result, Task<TResult> task) {
		// Task.run calls this from its finally block, after whichever final-state callback fired.
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskFinally(result, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onTaskProgressMaxUpdated(long progressMax, long progressMaxOld, Task<TResult> task) {
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskProgressMaxUpdated(progressMax, progressMaxOld, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onTaskProgressUpdated(long progress, long progressSize, long progressMax, Task<TResult> task) {
		// Called once per publishProgress, which for an HTTP task is once per stream read. The
		// reading thread waits until every listener here has returned.
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskProgressUpdated(progress, progressSize, progressMax, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void onTaskStart(Task<TResult> task) {
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskStart(task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public synchronized void onTaskSuccessed(TResult result, Task<TResult> task) {
		for (TaskStateListener<TResult> listener : this) {
			if (listener == null) {
				continue;
			}
			
			try {
				listener.onTaskSuccessed(result, task);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
