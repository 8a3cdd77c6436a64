package jp.talvalin.java.concurrent.task;

/**
 * Callbacks are called on the thread running the task, not on a UI thread.
 */
public interface TaskStateListener<TResult> {

	/**
	 * Called once, right after the state becomes RUNNING and before process.
	 */
	public abstract void onTaskStart(final Task<TResult> task);

	/**
	 * タスクがキャンセルされた時に呼び出されます。
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskCanceled(final Task<TResult> task);

	/**
	 * タスクが成功した時に呼び出されます。
	 * @param result タスクの実行結果
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskSuccessed(final TResult result, final Task<TResult> task);

	/**
	 * タスクが失敗した時に呼び出されます。
	 * @param error 発生したエラー
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskFailed(final Exception error, final Task<TResult> task);

	/**
	 * 結果にかかわらず、必ずタスク終了時に呼び出されます。
	 * @param result タスクの実行結果
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskFinally(final TResult result, final Task<TResult> task);

	/**
	 * タスクが進行した際に呼び出されます。読み込んだサイズなどに利用できます。
	 * @note ストリームから読み込みを行う際などに利用します。
	 * @param progress 今回増加した進行量
	 * @param progressSize 現在までの進行状況の合計
	 * @param progressMax setProgressMax()で設定された最大値
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskProgressUpdated(long progress, long progressSize, long progressMax, Task<TResult> task);

	/**
	 * タスクの進行状態における、最大値が変更された際に呼び出されます。
	 * @param progressMax 最大値
	 * @param progressMaxOld 変更前の最大値
	 * @param task 実行したタスクの参照
	 */
	public abstract void onTaskProgressMaxUpdated(long progressMax, long progressMaxOld, Task<TResult> task);

}
