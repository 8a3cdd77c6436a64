/*
 * Runs loadInBackground on a fresh thread for each start and reports its lifecycle on the main
 * thread through LoaderCallbacks: onLoadingStart, then onLoadingSuccess, onLoadingCanceled or
 * onLoadingFailed, then onLoadingFinally. mTask marks the current load, and start cancels the
 * previous one first. Each posted callback checks isCurrent on the main thread, so a superseded
 * load reports nothing more.
 */
package jp.dradeto.dradeto;

import android.os.Handler;
import android.os.Looper;

public abstract class AsyncLoader<TResult extends Object>{
	/**
	 * The load now running. It is null after requestCancel, which lets the cancelled thread's
	 * remaining callbacks still run.
	 */
	Thread mTask = null;
	private Handler mHandler;

	private LoaderCallbacks<TResult> mCallbacks;

	protected abstract TResult loadInBackground() throws Exception ;

	protected Handler getHandler(){
		if(mHandler == null){
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	/**
	 * Meant to be called from loadInBackground. The callback runs later on the main thread.
	 */
	protected void publishProgress(){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (mCallbacks != null)mCallbacks.onLoadingProgress();
			}});
	}
	public void requestCancel(){
		if (mTask != null && mTask.isAlive()) {
			// This only interrupts the thread; loadInBackground must check the interrupt flag, or
			// it runs to completion.
			mTask.interrupt();
			mTask = null;
		}
	}
	/**
	 * False once a later start has replaced the given load, whose callbacks are then dropped.
	 */
	private boolean isCurrent(Thread thread){
		return mTask == null || mTask == thread;
	}
	public void restart(){
		start();
	}
	protected void runOnUiThread(Runnable action){
		getHandler().post(action);
	}
	public void setLoaderCallbacks(LoaderCallbacks<TResult> callbacks){
		mCallbacks = callbacks;
	}
	public void start(){
		// 多重起動避け
		requestCancel();

		// Example: start() runs load A, and a second start() sets mTask to B. A's pending posts
		// then see mTask == B and are dropped.
		mTask = new Thread(){
			@Override
			public void run() {
				TResult result = null;
				final Thread thread = this;

				try{
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (mCallbacks != null && isCurrent(thread))mCallbacks.onLoadingStart();
						}});
					result = loadInBackground();

					final TResult fresult = result;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (mCallbacks == null || !isCurrent(thread)) return;
							// requestCancel cleared mTask; a dead thread's interrupt flag can't tell.
							if (mTask == null) {
								mCallbacks.onLoadingCanceled();
							} else {
								mCallbacks.onLoadingSuccess(fresult);
							}
						}});
				}catch(final Exception e){
					e.printStackTrace();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if (mCallbacks != null && isCurrent(thread))mCallbacks.onLoadingFailed(e);
						}});

				}finally{

					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							if (mCallbacks != null && isCurrent(thread))mCallbacks.onLoadingFinally();
						}});
				}
			}

		};
		mTask.start();
	}

	public interface LoaderCallbacks<TResult extends Object> {
		public void onLoadingCanceled();
		public void onLoadingFailed(Exception error);
		public void onLoadingFinally();
		public void onLoadingProgress();
		public void onLoadingStart();
		public void onLoadingSuccess(TResult data);
	}
}
