/*
 * Base for loaders that fetch a URI over HTTP through a cache. load builds a GET request, asks the
 * subclass for the task that will run it, attaches the listener and passes the task to the
 * inherited load, keyed by the URI string. One HTTP client serves all tasks until shutdown.
 */
package jp.talvalin.android.concurrent;

import android.net.Uri;

import jp.talvalin.java.concurrent.CachedLoader;
import jp.talvalin.java.concurrent.task.HttpRequestTask;
import jp.talvalin.java.concurrent.task.TaskStateListener;
import jp.talvalin.java.data.cache.Cache;
import jp.talvalin.java.http.HttpUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class BaseCachedLoader<TResult> extends CachedLoader<TResult>{

	private HttpClient mHttpClient;

	public BaseCachedLoader(Cache<String, TResult> storage) {
		super(storage);

		mHttpClient = HttpUtils.newThreadSafeHttpClient(5000, 15000);
	}

	public BaseCachedLoader(Cache<String, TResult> storage, HttpClient httpClient) {
		super(storage);

		mHttpClient = httpClient;
	}

	public void load(Uri uri, TaskStateListener<TResult> listener) {
		// A URI without a scheme is dropped and the listener is never notified.
		if(uri == null || uri.getScheme() == null)
			return;

		HttpGet req = HttpUtils.createGetRequest(uri.toString());
		HttpRequestTask<TResult> task = createLoaderTask(mHttpClient, req);
		task.addTaskStateListener(listener);
		load(uri.toString(), task);
	}

	protected abstract HttpRequestTask<TResult> createLoaderTask(HttpClient httpClient, HttpUriRequest req);

	public void shutdown() {
		mHttpClient.getConnectionManager().shutdown();
		mHttpClient = null;
	}

}
