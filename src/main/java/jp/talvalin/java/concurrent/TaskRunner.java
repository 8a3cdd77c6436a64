/*
 * Runs tasks on a lazily created thread pool and sums their progress into runner-wide totals by
 * registering itself as each task's state listener. A task counts as remaining from its
 * onTaskStart until it succeeds, fails or is cancelled, so tasks still queued in the executor are
 * not counted. The first task to start on an empty list resets the totals, and the last success
 * reports the end of the run to the optional TaskRunnerStateListener.
 */
package jp.talvalin.java.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.concurrent.task.TaskStateListener;

/**
 * タスクをスレッドプールで実行し、進捗を集計するクラス 
 */
public class TaskRunner<TResult> implements TaskStateListener<TResult> {

    private ExecutorService mService;

    private List<Task<TResult>> mTasks;

    private TaskRunnerStateListener<TResult> mListener;

    private long mRunnerProgress = 0;

    private long mRunnerProgressMax = 0;

    public TaskRunner() {
        mTasks = new ArrayList<Task<TResult>>();
    }

    /**
     * @param lTask
     */
    public synchronized void enqueue(Task<TResult> lTask) {
        // Registered before execution so the runner sees this task's onTaskStart and later events.
        lTask.addTaskStateListener(this);
        this.getExecuterService().execute(lTask);
    }

    public synchronized ExecutorService getExecuterService() {
        if (this.mService == null) {
            // Created on first use unless setExecutorService supplied one; with no core threads,
            // idle workers end after 15 seconds, and extra work waits in the unbounded queue.
            this.mService = new ThreadPoolExecutor(0, 5, 15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }
        return this.mService;
    }

    public synchronized int getNumRemainingTasks() {
        return this.mTasks.size();
    }

    public synchronized boolean isRunning() {
        return getNumRemainingTasks() > 0;
    }

    @Override
    public synchronized void onTaskCanceled(Task<TResult> lTask) {
        this.mTasks.remove(lTask);
        // Adds the task's remaining progress to the runner total, as onTaskFailed does.
        long diff = lTask.getRemainingProgress();
        this.mRunnerProgress += diff;
    }

    @Override
    public synchronized void onTaskFailed(Exception e, Task<TResult> lTask) {
        this.mTasks.remove(lTask);
        long diff = lTask.getRemainingProgress();
        this.mRunnerProgress += diff;
    }

    @Override
    public synchronized void onTaskFinally(TResult result, Task<TResult> lTask) {
    }

    @Override
    public synchronized void onTaskProgressMaxUpdated(long lNewProgressMax, long lOldProgressMax, Task<TResult> lTask) {
        // Applies only the change, e.g. a max raised from 100 to 150 adds 50 to the runner
        // maximum.
        this.mRunnerProgressMax += lNewProgressMax - lOldProgressMax;
    }

    @Override
    public synchronized void onTaskProgressUpdated(final long lDiffProgress, final long lSumProgress, final long lSumMaxProgress, Task<TResult> lTask) {

        // The runner total grows by the diff, while the listener gets the task's own sums as
        // passed in, plus the number of started, unfinished tasks.
        this.mRunnerProgress += lDiffProgress;
        int left = this.mTasks.size();

        if (this.mListener != null) {
            this.mListener.onTaskProgressUpdated(lSumProgress, lSumMaxProgress, left);
        }

    }

    @Override
    public synchronized void onTaskStart(Task<TResult> lTask) {

        // An empty list starts a new run: A with max 100 gives 0 of 100, and B with max 50
        // starting before A ends raises the maximum to 150.
        if (this.mTasks.size() == 0) {

            this.mTasks.add(lTask);

            this.mRunnerProgress = 0;
            this.mRunnerProgressMax = lTask.getProgressMax();

            if (this.mListener != null) {
                this.mListener.onTaskRunnarStarted();
                this.mListener.onTaskAdded(lTask);
            }

        } else {
            this.mTasks.add(lTask);
            this.mRunnerProgressMax += lTask.getProgressMax();

            if (this.mListener != null) {
                this.mListener.onTaskAdded(lTask);
            }
        }
    }

    /**
     * @param listener
     */
    public void setTaskRunnerStateListener(TaskRunnerStateListener<TResult> listener) {
        this.mListener = listener;
    }

    /**
     * @param lService
     */
    public synchronized void setExecutorService(ExecutorService lService) {
        this.mService = lService;
    }

    @Override
    public synchronized void onTaskSuccessed(TResult result, Task<TResult> lTask) {

        this.mTasks.remove(lTask);

        // At zero, onTaskRunnerFinished follows the final onTaskFinished; a success adds no
        // remaining progress, unlike failure and cancel.
        int left = this.mTasks.size();

        if (this.mListener != null) {
            this.mListener.onTaskFinished(this.mRunnerProgress, this.mRunnerProgressMax, left, lTask);
        }

        if (left == 0) {
            if (this.mListener != null) {
                this.mListener.onTaskRunnerFinished();
            }
        }

    }

}
