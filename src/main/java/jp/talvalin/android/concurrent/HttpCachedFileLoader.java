/*
 * Downloads URIs into files through a cache keyed by the URI string, and relays task events to
 * callbacks on a handler thread. The callback forms of loadFile wrap the callbacks in a listener
 * that posts each event through getHandler, then fall through to the listener form. That form
 * builds an HttpLoadToFileTask that writes to the destination file. The overloads without a
 * destination first create a temporary file, and all tasks share one HTTP client until shutdown.
 */
package jp.talvalin.android.concurrent;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import jp.talvalin.android.util.IOUtils;
import jp.talvalin.java.concurrent.CachedLoader;
import jp.talvalin.java.concurrent.task.HttpLoadToFileTask;
import jp.talvalin.java.concurrent.task.HttpRequestTask;
import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.concurrent.task.TaskStateListener;
import jp.talvalin.java.data.cache.Cache;
import jp.talvalin.java.http.HttpUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpCachedFileLoader extends CachedLoader<File>{
	
	public static interface LoadingFileCallbacks{
		public void onFileLoadingCanceled(Uri uri);
		public void onFileLoadingFailed(Uri uri, Exception e);
		public void onFileLoadingFinally(File result, Uri uri);
		public void onFileLoadingProgressUpdated(long progress, long progressDiff, long max, Uri uri);
		public void onFileLoadingStart(Uri uri);
		public void onFileLoadingSuccessed(File result, Uri uri);
	}
	
	/**
	 * Only the success callback has to be written; the other events do nothing by default.
	 */
	public static abstract class LoadingFileObserver implements LoadingFileCallbacks{
		@Override
		public void onFileLoadingCanceled(Uri uri) { }
		@Override
		public void onFileLoadingFailed(Uri uri, Exception e) { }
		@Override
		public void onFileLoadingFinally(File result, Uri uri) { }
		@Override
		public void onFileLoadingProgressUpdated(long progress, long progressDiff, long max, Uri uri) { }
		@Override
		public void onFileLoadingStart(Uri uri) { }
		@Override
		public abstract void onFileLoadingSuccessed(File result, Uri uri);
		
	}

	private HttpClient mHttpClient;
	private Handler mHandler;

	public HttpCachedFileLoader(Cache<String, File> storage) {
		super(storage);

		// Uses a thread-safe client, built with the fixed arguments 5000 and 15000, because one
		// client serves every task.
		mHttpClient = HttpUtils.newThreadSafeHttpClient(5000, 15000);
	}

	public HttpCachedFileLoader(Cache<String, File> storage, HttpClient httpClient) {
		super(storage);

		mHttpClient = httpClient;
	}

	/**
	 * Created lazily on the main looper, so callbacks run on the UI thread unless setHandler
	 * supplies another handler.
	 */
	public Handler getHandler(){
		if(mHandler == null){
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	public void loadFile(final Uri uri, final File destfile, final LoadingFileCallbacks callbacks){
		// Each event is posted rather than called directly, so callbacks run on the handler's
		// thread and not on the thread the task reports from; the max-progress event is not
		// forwarded.
		TaskStateListener<File> listener = new TaskStateListener<File>(){
			@Override
			public void onTaskCanceled(final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingCanceled(uri);
					}
				});
			}
			@Override
			public void onTaskFailed(final Exception exception, final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingFailed(uri, exception);
					}
				});
			}
			@Override
			public void onTaskFinally(final File result, final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingFinally(result, uri);
					}
				});
			}
			@Override
			public void onTaskProgressMaxUpdated(long newMax, long oldMax, Task<File> task) { }
			@Override
			public void onTaskProgressUpdated(final long progress, final long progressDiff, final long max, final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingProgressUpdated(progress, progressDiff, max, uri);
					}
				});
			}
			@Override
			public void onTaskStart(final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingStart(uri);
					}
				});
			}
			@Override
			public void onTaskSuccessed(final File result, final Task<File> task) {
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						callbacks.onFileLoadingSuccessed(result, uri);
					}
				});
			}
		};
		
		loadFile(uri, destfile, listener);
	}
	public void loadFile(Uri uri, File destfile, TaskStateListener<File> listener) {
		// A null URI returns at once and the listener hears nothing.
		if(uri == null)
			return;

		HttpGet req = HttpUtils.createGetRequest(uri.toString());
		HttpRequestTask<File> task = new HttpLoadToFileTask(mHttpClient, req, destfile);
		task.addTaskStateListener(listener);
		load(uri.toString(), task);
	}

	public void loadFile(Uri uri, LoadingFileCallbacks listener) throws IOException {
		// The temporary file is created before the URI is checked, so a null URI still leaves one
		// behind, removed only when the virtual machine exits. An IOException from creating it
		// reaches the caller.
		File destFile = IOUtils.getTempFile();
		destFile.deleteOnExit();
		loadFile(uri, destFile, listener);
	}
	public void loadFile(Uri uri, TaskStateListener<File> listener) throws IOException {
		File destFile = IOUtils.getTempFile();
		destFile.deleteOnExit();
		loadFile(uri, destFile, listener);
	}

	/**
	 * Passing null makes the next getHandler call fall back to a new main-looper handler.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Shuts down the shared client's connections and clears the field, so it belongs after the
	 * last load.
	 */
	public void shutdown() {
		mHttpClient.getConnectionManager().shutdown();
		mHttpClient = null;
	}

}
