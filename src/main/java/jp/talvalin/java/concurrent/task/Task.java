/*
 * Base for a Runnable task with a tracked state, result, error and progress, reported to listeners
 * held in one TaskStateListenerCollection. run moves the state from READY to RUNNING and calls the
 * subclass's process. It then picks SUCCESSED, FAILED or CANCELED, fires the matching callback and
 * finally onTaskFinally. cancel, setError and setResult can change the state or result while
 * process runs, and run keeps such a change instead of choosing the outcome itself. Progress is a
 * running total raised by publishProgress against a maximum set with setProgressMax.
 */
package jp.talvalin.java.concurrent.task;

/**
 * 非同期タスクであることを表すクラス。
 * @param <TResult> タスクが返す結果の型
 * @note java.util.concurrent.Futureとの違い: キャンセルするタイミング、エラーの取得機能(の有無)。
 *                                            キャンセルされてもエラーは返ってきません。キャンセルのみが返ってきます。
 */
public abstract class Task<TResult> implements Runnable {
	public static enum State {
		CANCELED,
		SUCCESSED,
		FAILED,
		READY,
		RUNNING
	}
	
	private TResult mResult;
	private State mState = State.READY;
	/**
	 * Holds the thread currently inside run. It is null before and after run, so cancel has no
	 * thread to interrupt once the task has ended.
	 */
	private Thread mThread = null;
	private Exception mError = null;
	private long mProgress = 0, mProgressMax = 0;
	private TaskStateListenerCollection<TResult> mListeners;

	public Task() {
		mListeners = new TaskStateListenerCollection<TResult>();
	}
	
	/**
	 * タスクが実行開始するときの状態を監視するリスナーを追加します。
	 * @param value 追加するリスナー
	 */
	public void addTaskStateListener(final TaskStateListener<TResult> value) {
		mListeners.add(value);
	}

	/**
	 * このタスクをキャンセルします。
	 * @return キャンセルに成功した場合はtrue, しない場合はfalse
	 */
	public boolean cancel() {
		boolean result = false;

		// The thread is interrupted only while running. A cancel before run still sets CANCELED
		// and returns false, and run then skips process and fires onTaskCanceled.
		if (isRunning() && mThread != null) {
			mThread.interrupt();
			result = true;
		}

		mState = State.CANCELED;

		return result;
	}

	/**
	 * このタスクで発生したエラーを取得します
	 * @return エラーが発生している場合は例外を返します
	 */
	public Exception getError() {
		return mError;
	}

	/**
	 * この関数が返す値は、このタスクの進行状態を返します。
	 * タスクの開始時は0となります。
	 * タスクが終了し、完了するとgetProgressMax()の戻り値 と同じ値になります。
	 */
	public long getProgress() {
		return mProgress;
	}

	/**
	 * 進行状況の目標値となります。
	 * タスクがこの値まで進行すると、完了になります。
	 */
	public long getProgressMax() {
		return mProgressMax;
	}

	/**
	 * 残りの進行量を取得します。
	 */
	public long getRemainingProgress() {
		// Clamped at zero. With the maximum unset at 0 and progress 500, the result is 0 rather
		// than -500.
		return Math.max(0, mProgressMax - mProgress);
	}

	/**
	 * このタスクが成功した時に返される結果を取得します。
	 */
	public TResult getResult() {
		return mResult;
	}

	/**
	 * このタスクのリスナーコレクションを取得します。
	 */
	public TaskStateListenerCollection<TResult> getTaskStateListeners() {
		return mListeners;
	}

	/**
	 * エラーが発生しているかどうかを確認します。
	 */
	public boolean hasError() {
		return mError != null;
	}

	/**
	 * キャンセルされたかどうかを確認します。
	 */
	public boolean isCanceled() {
		return State.CANCELED == mState;
	}
	
	/**
	 * タスクが成功したかどうかを確認します。
	 */
	public boolean isSuccessed() {
		return State.SUCCESSED == mState;
	}
	
	/**
	 * 失敗したかどうかを確認します。
	 */
	public boolean isFailed() {
		return State.FAILED == mState;
	}
	
	/**
	 * 実行する準備ができているかどうかを確認します。
	 */
	public boolean isReady() {
		return State.READY == mState;
	}
	
	/**
	 * 実行中かどうかを確認します。
	 */
	public boolean isRunning() {
		return State.RUNNING == mState;
	}
	
	/**
	 * 実行が終了したかどうかを確認します。
	 */
	public boolean isFinished() {
		return isSuccessed() || isFailed() || isCanceled();
	}

	/**
	 * タスクの進行状態を通知します。
	 */
	public void publishProgress(long increment) {
		// The increment is added before notifying, so listeners get both the step and the new
		// total. For example, a total of 2048 plus a step of 1024 is reported as 1024 and 3072.
		mProgress += increment;
		mListeners.onTaskProgressUpdated(increment, mProgress, mProgressMax, this);
	}

	@Override
	public void run() {
		try {
			mThread = Thread.currentThread();

			// A task not in READY skips process, so calling run on a finished task only re-fires
			// its stored final state and onTaskFinally.
			if (isReady()) {
				mState = State.RUNNING;
				mListeners.onTaskStart(this);
				
				try {
					mResult = this.process();
				}
				catch (InterruptedException e) {
					mError = e;
					// Restores the interrupt flag so the check below turns this outcome into
					// CANCELED.
					Thread.currentThread().interrupt();
				}
				catch (Exception e) {
					mError = e;
				}

				// If cancel or setError has already moved the state away from RUNNING, that state
				// is kept.
				if (isRunning()) {
					// Thread.interrupted also clears the flag, so a canceled task does not leave
					// its worker thread marked as interrupted.
					if (Thread.interrupted()) {
						mState = State.CANCELED;
					}
					else if (mError != null) {
						mState = State.FAILED;
					}
					else {
						mState = State.SUCCESSED;
					}
				}
			} // if (isReady())

			switch (mState) {
				case SUCCESSED:
					mListeners.onTaskSuccessed(mResult, this);
					break;
				case FAILED:
					mListeners.onTaskFailed(mError, this);
					break;
				case CANCELED:
					mListeners.onTaskCanceled(this);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!isFailed()) {
				mState = State.FAILED;
			}
		} finally {
			try {
				mListeners.onTaskFinally(mResult, this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			mThread = null;
		}
	}
	
	/**
	 * このインスタンス固有の実行処理をします。
	 */
	public abstract TResult process() throws Exception;

	/**
	 * エラーを設定して、タスクの実行状態を失敗にします。
	 */
	protected void setError(final Exception value) {
		// When called inside process, this makes run keep FAILED instead of deciding the state
		// from the outcome of process.
		mState = State.FAILED;
		mError = value;
	}

	/**
	 * タスクの進行状況の状態に対する、最大値を設定します。
	 * @note getProgressMax()メソッドを利用すれば、最大値は取得できます。
	 */
	protected void setProgressMax(final long value) {
		long oldProgressMax = mProgressMax;
		mProgressMax = value;
		mListeners.onTaskProgressMaxUpdated(value, oldProgressMax, this);
	}
	
	/**
	 * タスクの実行結果を設定します。
	 */
	protected void setResult(final TResult value) {
		mResult = value;
	}

}
