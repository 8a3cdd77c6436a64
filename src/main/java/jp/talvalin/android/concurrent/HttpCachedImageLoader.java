/*
 * Loads bitmaps for URIs and can show them in image views. HTTP and HTTPS URIs go through the
 * cache as HttpBitmapLoaderTask runs keyed by the URI string. Other URIs are decoded at once on
 * the calling thread through the context. The callback form wraps callbacks in a listener that
 * posts each event through getHandler, and displayImage passes an observer that posts only the
 * success result into the view.
 */
package jp.talvalin.android.concurrent;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.util.Locale;

import jp.talvalin.android.concurrent.task.HttpBitmapLoaderTask;
import jp.talvalin.android.util.ImageUtils;
import jp.talvalin.android.util.UriUtils;
import jp.talvalin.java.concurrent.CachedLoader;
import jp.talvalin.java.concurrent.task.Task;
import jp.talvalin.java.concurrent.task.TaskStateListener;
import jp.talvalin.java.concurrent.task.TaskStateObserver;
import jp.talvalin.java.data.cache.Cache;
import jp.talvalin.java.http.HttpUtils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class HttpCachedImageLoader extends CachedLoader<Bitmap>{
	
	public static interface LoadImageCallbacks{
		public void onImageLoadingCanceled(Uri uri);
		public void onImageLoadingFailed(Uri uri, Exception e);
		public void onImageLoadingFinally(Bitmap result, Uri uri);
		public void onImageLoadingProgressUpdated(long progress, long progressDiff, long max, Uri uri);
		public void onImageLoadingStart(Uri uri);
		public void onImageLoadingSuccessed(Bitmap result, Uri uri);
	}
	
	/**
	 * Every method is a no-op and none is abstract, so a subclass overrides just the events it
	 * needs.
	 */
	public static class LoadingImageObserver implements LoadImageCallbacks{
		@Override
		public void onImageLoadingCanceled(Uri uri) { }
		@Override
		public void onImageLoadingFailed(Uri uri, Exception e) { }
		@Override
		public void onImageLoadingFinally(Bitmap result, Uri uri) { }
		@Override
		public void onImageLoadingProgressUpdated(long progress, long progressDiff, long max, Uri uri) { }
		@Override
		public void onImageLoadingStart(Uri uri) { }
		@Override
		public void onImageLoadingSuccessed(Bitmap result, Uri uri) { }
	}

	/**
	 * Used only for non-HTTP URIs, where it is passed to UriUtils.exists and
	 * ImageUtils.decodeBitmap.
	 */
	private Context mContext;
	private Handler mHandler;
	private HttpClient mHttpClient;

	/**
	 * Created lazily on the main looper, so posted callbacks and view updates run on the UI thread
	 * unless setHandler replaces it.
	 */
	public Handler getHandler(){
		if(mHandler == null){
			mHandler = new Handler(Looper.getMainLooper());
		}
		return mHandler;
	}

	public HttpCachedImageLoader(Context context, Cache<String, Bitmap> storage) {
		super(storage);
		mContext = context;

		mHttpClient = HttpUtils.newThreadSafeHttpClient(5000, 15000);
	}
	public HttpCachedImageLoader(Context context, final Cache<String, Bitmap> storage, HttpClient httpClient) {
		super(storage);
		mContext = context;

		mHttpClient = httpClient;
	}

	public void displayImage(ImageView imgView, String imageUri) {
		displayImage(imgView, imageUri, null);
	}
	public void displayImage(final ImageView imgView, String imageUri, ImageUtils.ResizeOption option) {
		Uri uri = Uri.parse(imageUri);
		displayImage(imgView, uri, option);
	}
	public void displayImage(final ImageView imgView, Uri uri, ImageUtils.ResizeOption option) {
		// Only success is handled; on failure or cancel the view keeps what it showed before. The
		// bitmap is posted because views must be touched on the main thread, which the default
		// handler provides.
		loadImage(uri, option, new TaskStateObserver<Bitmap>() {
            @Override
            public void onTaskSuccessed(final Bitmap result, final Task<Bitmap> task) {
            	getHandler().post(new Runnable() {
					@Override
					public void run() {
						imgView.setImageBitmap(result);
					}
				});
            }
        });
	}

	public void loadImage(final Uri uri, final ImageUtils.ResizeOption option, final LoadImageCallbacks callbacks){
		// Null callbacks give a null listener; the local-file paths below then do nothing.
		TaskStateListener<Bitmap> listener = null;
		if(callbacks != null){
			// Events are posted rather than called directly, so the callbacks run on the handler's
			// thread even for local files decoded synchronously; the max-progress event is
			// dropped.
			listener = new TaskStateListener<Bitmap>(){
				@Override
				public void onTaskCanceled(final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingCanceled(uri);
						}
					});
				}
				@Override
				public void onTaskFailed(final Exception exception, final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingFailed(uri, exception);
						}
					});
				}
				@Override
				public void onTaskFinally(final Bitmap result, final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingFinally(result, uri);
						}
					});
				}
				@Override
				public void onTaskProgressMaxUpdated(long newMax, long oldMax, Task<Bitmap> task) { }
				@Override
				public void onTaskProgressUpdated(final long progress, final long progressDiff, final long max, final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingProgressUpdated(progress, progressDiff, max, uri);
						}
					});
				}
				@Override
				public void onTaskStart(final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingStart(uri);
						}
					});
				}
				@Override
				public void onTaskSuccessed(final Bitmap result, final Task<Bitmap> task) {
					getHandler().post(new Runnable(){
						@Override
						public void run() {
							callbacks.onImageLoadingSuccessed(result, uri);
						}
					});
				}};
		}
		loadImage(uri, option, listener);
	}
	public void loadImage(Uri uri, ImageUtils.ResizeOption option, TaskStateListener<Bitmap> listener) {
		if(uri == null || uri.getScheme() == null)
			return;

		// HTTPの場合
		String scheme = uri.getScheme().toLowerCase(Locale.getDefault());
		if(scheme.startsWith("http")){
			HttpGet req = HttpUtils.createGetRequest(uri.toString());
			HttpBitmapLoaderTask task = new HttpBitmapLoaderTask(mHttpClient, req, option);
			task.addTaskStateListener(listener);
			load(uri.toString(), task);
		}
		// ローカルファイルの場合
		else if(listener == null){
			return;
		}
		else if(UriUtils.exists(mContext, uri)){
			listener.onTaskStart(null);
			Bitmap b = null;
			// Only FileNotFoundException becomes a failure event; any other exception propagates
			// after onTaskFinally runs, and finally receives b, which stays null if decoding
			// threw.
			try {
				b = ImageUtils.decodeBitmap(mContext, uri, option);
				listener.onTaskSuccessed(b, null);
			} catch (FileNotFoundException e) {
				listener.onTaskFailed(e, null);
			}
			finally{
				listener.onTaskFinally(b, null);
			}
		}
		// 存在しないURIの場合
		else{
			// A missing local URI still produces the start, failure and finally events, with a
			// null exception and a null result, so callers see the same event order as for other
			// failures.
			listener.onTaskStart(null);
			try {
				listener.onTaskFailed(null, null);
			}
			finally{
				listener.onTaskFinally(null, null);
			}
		}
	}

	/**
	 * Passing null makes getHandler fall back to a new main-looper handler on its next call.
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
