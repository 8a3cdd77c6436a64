/*
 * Loads task results through a string-keyed cache. A request is answered at once from the cache,
 * or joins its listeners to a task already running for the same key, or registers its task and
 * runs it on the inherited thread pool. An observer attached to each started task fills the cache
 * on success and clears the in-progress entry when the task finishes, so a later request for that
 * key finds either a cached result or no running task.
 */
package jp.talvalin.java.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.concurrent.task.TaskStateObserver;
import jp.talvalin.java.data.cache.Cache;

/**
 * キャッシュを利用してタスクの結果を読み込むローダー.
 * 
 * @param <TResult> 
 */
public class CachedLoader<TResult> extends TaskRunner<TResult> {

    private Cache<String, TResult> mStorage;

    private Map<Object, Task<TResult>> mInProgressTasks;

    /**
     * @param storage
     */
    public CachedLoader(Cache<String, TResult> storage) {
        // Tasks are keyed by cacheKey, so at most one task per key runs while it is in progress.
        // Worker threads remove finished tasks, so the map is a concurrent one.
        mStorage = storage;
        mInProgressTasks = new ConcurrentHashMap<Object, Task<TResult>>();
    }

    /**
     * @param defKey
     * @param cacheKey
     */
    private void __(String defKey, String cacheKey) {
    }

    /**
     * @return
     */
    public Cache<String, TResult> getStorage() {
        return mStorage;
    }

    /**
     * キャッシュがあればそれを使い、同じキーのタスクが実行中ならそれにリスナを統合し、
     * どちらでもなければタスクを実行して結果をキャッシュする.
     * @param cacheKey
     * @param lTask
     */
    public void load(final String cacheKey, Task<TResult> lTask) {

        // Storage then map are both locked, so the cache check, the in-progress lookup and the
        // registration of a new task form one step for other callers of load.
        synchronized (this.mStorage) {
            synchronized (this.mInProgressTasks) {

                __("Load: Request", cacheKey);

                // Read once: a finishing task can leave the map at any moment.
                Task<TResult> origin = this.mInProgressTasks.get(cacheKey);
                // A cached value wins even if a task for the key is still listed. The listeners
                // run on the calling thread, the task is never enqueued, and onTaskFinally still
                // runs if onTaskSuccessed throws.
                if (this.mStorage.has(cacheKey)) {

                    __("Load: Cache used", cacheKey);

                    final TResult cached = this.mStorage.get(cacheKey);
                    try {
                        lTask.getTaskStateListeners().onTaskSuccessed(cached, lTask);
                    } finally {
                        lTask.getTaskStateListeners().onTaskFinally(cached, lTask);
                    }

                } else if (origin != null) {

                    __("Load: Union request", cacheKey);

                    // The second task is never run; its listeners are appended to the running
                    // task's list so they receive that task's outcome.
                    origin.getTaskStateListeners().addAll(lTask.getTaskStateListeners());

                } else {

                    __("Load: Loading -- Start", cacheKey);

                    this.mInProgressTasks.put(cacheKey, lTask);
                    // Inserted at index 0, ahead of the listeners the caller already added.
                    lTask.getTaskStateListeners().add(0, new TaskStateObserver<TResult>() {

                        @Override
                        public void onTaskSuccessed(TResult result, Task<TResult> task) {
                            __("Load: Loading -- Success", cacheKey);
                            CachedLoader.this.mStorage.put(cacheKey, result);
                        }

                        @Override
                        public void onTaskFailed(Exception e, Task<TResult> task) {
                            e.printStackTrace();
                            __("Load: Loading -- Failed", cacheKey);
                        }

                        @Override
                        public void onTaskFinally(TResult result, Task<TResult> task) {
                            __("Load: Loading -- Fainally", cacheKey);
                            // Removing here rather than in onTaskSuccessed also frees the key
                            // after a failure, so the next load for it starts a new task.
                            CachedLoader.this.mInProgressTasks.remove(cacheKey);
                        }
                    });

                    this.enqueue(lTask);

                }
            }
        }
    }

    /**
     * @param lLoader
     */
    public synchronized void load(Task<TResult> lLoader) {
        // Bypasses both the cache and the in-progress map.
        this.enqueue(lLoader);
    }

    /**
     * @param lStorage
     */
    public void setStorage(Cache<String, TResult> lStorage) {
        this.mStorage = lStorage;
    }

}
