/*
 * Static HTTP helpers built on Apache HttpClient. create*Request builds a GET or POST from a
 * trimmed URI and optional RequestData, request runs it on one shared client, and the handler
 * overloads turn the response into callbacks. The async variants do the same work on a new thread
 * per call, so callbacks run on that thread and not the caller's. The shared client is built on
 * first use with a pooled connection manager, or is replaced through setHttpClient.
 */
package jp.talvalin.java.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.java.http.handler.HttpResponseHandler;
import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {
	/*
	 * ===========================================================================
	 * Static Field
	 * ===========================================================================
	 */
	private static HttpClient mHttpClient;

	/*
	 * ===========================================================================
	 * GET Methods
	 * ===========================================================================
	 */
	public static <TResult> void asyncGet(String uri,
			HttpResponseHandler<TResult> handler) {
		HttpGet request = createGetRequest(uri);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncGet(final String uri,
			final RequestData params, HttpResponseHandler<TResult> handler) {
		HttpGet request = createGetRequest(uri, params);
		asyncRequest(request, handler);
	}

	/*
	 * ===========================================================================
	 * POST Methods
	 * ===========================================================================
	 */
	public static <TResult> void asyncPost(String uri,
			HttpResponseHandler<TResult> handler) {
		HttpPost request = createPostRequest(uri);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncPost(final String uri,
			final RequestData data, HttpResponseHandler<TResult> handler) {
		HttpPost request = createPostRequest(uri, data);
		asyncRequest(request, handler);
	}

	/*
	 * ===========================================================================
	 * Sync/Async Methods
	 * ===========================================================================
	 */
	public static <TResult> void asyncRequest(final HttpUriRequest request,
			HttpResponseHandler<TResult> handler) {
		// One new thread per call; request catches its own exceptions, so asyncRequest returns at
		// once and reports outcomes only through the handler.
		Thread task = new Thread() {
			@Override
			public void run() {
				HttpUtils.request(request, handler);
			}
		};
		task.start();
	}

	public static <TResult> void get(String uri,
			HttpResponseHandler<TResult> handler) {
		HttpGet request = createGetRequest(uri);
		request(request, handler);
	}

	public static <TResult> void get(final String uri,
			final RequestData params, HttpResponseHandler<TResult> handler) {
		HttpGet request = createGetRequest(uri, params);
		request(request, handler);
	}

	public static <TResult> void post(String uri,
			HttpResponseHandler<TResult> handler) {
		HttpPost request = createPostRequest(uri);
		request(request, handler);
	}

	public static <TResult> void post(final String uri,
			final RequestData data, HttpResponseHandler<TResult> handler) {
		HttpPost request = createPostRequest(uri, data);
		request(request, handler);
	}

	/**
	 * Runs on the calling thread and returns only after the handler callbacks have finished.
	 */
	public static <TResult> void request(final HttpUriRequest request,
			HttpResponseHandler<TResult> handler) {
		try {
			HttpResponse response = request(request);

			TResult result = null;
			if (null != handler) {
				// The result is built before the status check, so the handler sees the raw
				// response in both cases, and the same result goes to whichever callback follows.
				result = handler.onHttpRequestResultBuilder(response);
			}

			if (responseIsSuccess(response)) {
				if (null != handler) {
					handler.onHttpRequestSuccess(result);
				}
			} else {
				if (null != handler) {
					handler.onHttpRequestFailed(result, null);
				}
			}
			// Whatever the handler read, the rest of the body is read out so the pooled
			// connection is released.
			EntityUtils.consumeQuietly(response.getEntity());
		} catch (Exception e) {
			// Also reached when a handler callback itself throws; failure is then reported with a
			// null result.
			e.printStackTrace();
			if (null != handler) {
				handler.onHttpRequestFailed(null, e);
			}
		}
	}

	/*
	 * ===========================================================================
	 * Private Methods
	 * ===========================================================================
	 */
	private static synchronized HttpClient getHttpClient() {
		// Lazily created under the class lock, so two threads calling at once share one client.
		if (mHttpClient == null) {
			// The default shared client uses a 5000 ms connect timeout and a 15000 ms socket
			// timeout.
			mHttpClient = newThreadSafeHttpClient(5000, 15000);
		}
		return mHttpClient;
	}

	public static boolean responseIsSuccess(HttpResponse response) {
		int responseCode = response.getStatusLine().getStatusCode();
		// Integer division accepts 200 to 399: 204/200 and 302/200 give 1, while 199/200 gives 0
		// and 404/200 gives 2.
		return ((responseCode / 200) == 1);
	}

	/*
	 * ===========================================================================
	 * Response Methods
	 * ===========================================================================
	 */
	public static JSONObject getJSONFrom(HttpResponse response)
			throws IllegalStateException, IOException, JSONException {
		// Reads the whole body as text first; text that does not parse as a JSON object raises
		// JSONException.
		final String content = HttpUtils.getStringFrom(response);
		return new JSONObject(content);
	}

	public static String getStringFrom(HttpResponse response)
			throws IllegalStateException, IOException {
		InputStream in = null;
		try {
			HttpEntity entity = response.getEntity();
			in = entity.getContent();
			return IOUtils.getStringFrom(in);
		} finally {
			// Closed even when reading throws.
			IOUtils.closeQuietly(in);
		}
	}

	public static File saveToFile(File file, HttpResponse response)
			throws IllegalStateException, IOException {
		HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		return IOUtils.saveToFile(in, file);
	}

	public static void setHttpClient(HttpClient client) {
		// Replaces the shared client for all later requests; calling it before the first request
		// keeps getHttpClient from building the default one.
		mHttpClient = client;
	}

	public static HttpGet createGetRequest(String uri) {
		// Leading and trailing whitespace is trimmed because HttpGet parses the string with
		// URI.create, which throws IllegalArgumentException on spaces.
		String url = uri.trim();
		return new HttpGet(url);
	}

	public static HttpGet createGetRequest(String uri,
			RequestData params) {
		String url = uri.trim();

		if (params != null) {
			String format;

			// Appends with ? when there is no query yet and with & otherwise: /p with a=1 becomes
			// /p?a=1, and /p?x=0 becomes /p?x=0&a=1.
			if (-1 == url.indexOf("?")) {
				format = "%s?%s";
			} else {
				format = "%s&%s";
			}

			url = String.format(format, url, params.toQueryParams());
		}

		return new HttpGet(url);
	}

	public static HttpPost createPostRequest(String uri) {
		String url = uri.trim();
		return new HttpPost(url);
	}

	public static HttpPost createPostRequest(String uri,
			RequestData data) {
		String url = uri.trim();
		HttpPost request = new HttpPost(url);
		// Without data the POST has no body; with data, every part goes into one multipart entity,
		// even when all parts are plain strings.
		if (data != null) {
			MultipartEntity entity = data
					.toMultipartEntity();
			request.setEntity(entity);
		}

		return request;
	}

	/**
	 * Builds a standalone client with the given timeouts and no pooled manager; the shared
	 * getHttpClient path does not use it.
	 */
	public static HttpClient newHttpClient(int connTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout); // 接続確立のタイムアウト(ミリ秒)
		HttpConnectionParams.setSoTimeout(params, socketTimeout); // ソケットのタイムアウト(ミリ秒)
		HttpClient client = new DefaultHttpClient(params);

		return client;
	}

	/**
	 * クライアントを生成します。
	 * @param connTimeout　接続時のタイムアウト(ミリ秒)。
	 * @param socketTimeout　ソケットのタイムアウト(ミリ秒)。
	 * @return　HTTPクライアントインスタンス。
	 */
	public static HttpClient newThreadSafeHttpClient(int connTimeout,
			int socketTimeout) {

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);

		// スレッドセーフのConnectionManagerを生成
		SchemeRegistry schreg = new SchemeRegistry();
		// Only the http and https schemes are registered, with 80 and 443 as their default ports.
		schreg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schreg.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// The pooled manager lets the one shared client serve several threads at once, as the
		// async methods need.
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
				params, schreg);

		return new DefaultHttpClient(connManager, params);
	}

	/**
	 * Synchronous variants that return the raw response and let IO errors propagate.
	 */
	public static HttpResponse get(String uri)
			throws ClientProtocolException, IOException {
		HttpGet request = createGetRequest(uri);
		return request(request);
	}

	public static HttpResponse get(final String uri,
			final RequestData params)
			throws ClientProtocolException, IOException {
		HttpGet request = createGetRequest(uri, params);
		return request(request);
	}

	public static HttpResponse post(String uri)
			throws ClientProtocolException, IOException {
		HttpPost request = createPostRequest(uri);
		return request(request);
	}

	public static HttpResponse post(final String uri,
			final RequestData data)
			throws ClientProtocolException, IOException {
		HttpPost request = createPostRequest(uri, data);
		return request(request);
	}

	public static HttpResponse request(final HttpUriRequest request)
			throws ClientProtocolException, IOException {
		// The caller owns the returned response and should read or consume its entity so the
		// pooled connection is freed.
		return getHttpClient().execute(request);
	}
}
