package jp.talvalin.java.concurrent;

import jp.talvalin.java.concurrent.task.Task;

/**
 * @see TaskRunner
 * @param <TResult>
 */
public interface TaskRunnerStateListener<TResult> {

    /**
     * タスクが追加されたときに呼ばれる.
     * @param lTask タスク
     */
    public void onTaskAdded(Task<TResult> lTask);

    /**
     * タスクが終了したときに呼ばれる.
     * @param lProgress プログレス合計値
     * @param lProgressMax プログレス合計最大値
     * @param lNumLeft 残数
     * @param lTask タスク
     */
    public void onTaskFinished(long lProgress, long lProgressMax, final int lNumLeft, Task<TResult> lTask);

    /**
     * プログレスが更新されたとき.
     * @param lProgress プログレス合計値
     * @param lProgressMax プログレス合計最大値
     * @param lNumLeft 残数
     */
    public void onTaskProgressUpdated(final long lProgress, long lProgressMax, final int lNumLeft);

    /**
     * ランナーが開始したとき.
     */
    public void onTaskRunnarStarted();

    /**
     * ランナーが終了したとき.
     */
    public void onTaskRunnerFinished();
    
}
