/*
 * Gives every TaskRunnerStateListener callback an empty body, so a listener handed to
 * setTaskRunnerStateListener can extend this class and override only the events it needs.
 */
package jp.talvalin.java.concurrent;

import jp.talvalin.java.concurrent.task.Task;

/**
 * @see TaskRunner
 * @param <TResult>
 */
public class TaskRunnerStateObserver<TResult> implements TaskRunnerStateListener<TResult> {

    @Override
    public void onTaskAdded(Task<TResult> lTask) {
    }

    @Override
    public void onTaskFinished(long lProgress, long lProgressMax, int lNumLeft, Task<TResult> lTask) {
    }

    @Override
    public void onTaskProgressUpdated(long lProgress, long lProgressMax, int lNumLeft) {
    }

    @Override
    public void onTaskRunnarStarted() {
    }

    @Override
    public void onTaskRunnerFinished() {
    }

}
