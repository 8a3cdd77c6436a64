/*
 * Sends HTTP requests through one shared HttpClient, created on first use and replaceable, and
 * turns each response into a result in one of three ways: a callback handler, a result builder
 * that throws ErrorResultException, or a raw ResponseHandler. The get and post helpers build an
 * HttpGet, with RequestData in the query string, or an HttpPost, with RequestData as a multipart
 * body. They pass it to request, and every request overload ends in the one that executes on the
 * shared client. The async variants run the handler-based request on a new thread for each call.
 * StringBuilder and JSONBuilder are ready-made builders for text and JSON bodies.
 */
package jp.talvalin.java.http2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.java.http2.handler.HttpResponseHandler;
import jp.talvalin.java.http2.handler.HttpResultBuilder;
import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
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
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpUtils {
	/**
	 * Shared client behind every request; getHttpClient creates it on first use and setHttpClient
	 * replaces it.
	 */
	private static HttpClient mHttpClient;

	/**
	 * Reads the whole body into a String; an IllegalStateException is rethrown as IOException to
	 * fit build's declared exceptions.
	 */
	public static final HttpResultBuilder<String> StringBuilder = new HttpResultBuilder<String>() {
		@Override
		public String build(InputStream in, int responseCode, HttpResponse response) throws ClientProtocolException,
				IOException {
			try {
				return IOUtils.getStringFrom(in);
			} catch (IllegalStateException e) {
				throw new IOException(e);
			}
		}
	};

	public static final HttpResultBuilder<JSONObject> JSONBuilder = new HttpResultBuilder<JSONObject>() {
		@Override
		public JSONObject build(InputStream in, int responseCode, HttpResponse response)
				throws ClientProtocolException, IOException {
			// Declared outside the try so that the JSONException branch can put the raw text that
			// failed to parse into its message.
			String json = null;
			try {
				json = IOUtils.getStringFrom(in);
				return new JSONObject(json);
			} catch (IllegalStateException e) {
				throw new IOException(e);
			} catch (JSONException e) {
				throw new IOException("INPUT:\n" + json, e);
			}
		}
	};

	public static <TResult> void asyncGet(String uri, HttpResponseHandler<TResult> handler) {
		final HttpGet request = createGetRequest(uri);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncGet(String uri, RequestData params, HttpResponseHandler<TResult> handler) {
		final HttpGet request = createGetRequest(uri, params);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncPost(String uri, HttpResponseHandler<TResult> handler) {
		final HttpPost request = createPostRequest(uri);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncPost(String uri, RequestData data, HttpResponseHandler<TResult> handler) {
		final HttpPost request = createPostRequest(uri, data);
		asyncRequest(request, handler);
	}

	public static <TResult> void asyncRequest(final HttpUriRequest request, final HttpResponseHandler<TResult> handler) {
		// Each call starts a new thread and drops the result, so the caller learns the outcome
		// only through the handler's callbacks, which run on that thread.
		final Thread task = new Thread() {
			@Override
			public void run() {
				request(request, handler);
			}
		};
		task.start();
	}

	public static HttpGet createGetRequest(String uri) {
		return new HttpGet(uri);
	}

	public static HttpGet createGetRequest(String uri, RequestData params) {
		if (params != null) {
			String format;
			if (-1 == uri.indexOf("?")) {
				format = "%s?%s";
			} else {
				format = "%s&%s";
			}
			uri = String.format(format, uri, params.toQueryParams());
		}
		return new HttpGet(uri);
	}

	public static HttpPost createPostRequest(String uri) {
		return new HttpPost(uri);
	}

	public static HttpPost createPostRequest(String uri, RequestData data) {
		final HttpPost request = new HttpPost(uri);
		// With null data the POST is sent without a body.
		if (data != null) {
			final MultipartEntity entity = data.toMultipartEntity();
			request.setEntity(entity);
		}
		return request;
	}

	public static <TResult> TResult get(String uri, HttpResponseHandler<TResult> handler) {
		final HttpGet request = createGetRequest(uri);
		return request(request, handler);
	}

	public static <TResult> TResult get(String uri, HttpResultBuilder<TResult> builder) throws ErrorResultException {
		final HttpGet request = createGetRequest(uri);
		try {
			return request(request, builder);
		} catch (ErrorResultException e) {
			e.printStackTrace();
			throw new ErrorResultException(e, request);
		}
	}

	public static <TResult> TResult get(String uri, RequestData params, HttpResponseHandler<TResult> handler) {
		final HttpGet request = createGetRequest(uri, params);
		return request(request, handler);
	}

	public static <TResult> TResult get(String uri, RequestData params, HttpResultBuilder<TResult> builder)
			throws ErrorResultException {
		final HttpGet request = createGetRequest(uri, params);
		try {
			return request(request, builder);
		} catch (ErrorResultException e) {
			e.printStackTrace();
			throw new ErrorResultException(e, request);
		}
	}

	private static HttpClient getHttpClient() {
		// The first use builds a thread-safe client with a 5000 ms connect timeout and a 15000 ms
		// socket timeout. A client set through setHttpClient before that is kept.
		if (mHttpClient == null) {
			mHttpClient = newThreadSafeHttpClient(5000, 15000);
		}
		return mHttpClient;
	}

	/**
	 * Client with the given connect and socket timeouts in milliseconds and no custom connection
	 * manager.
	 */
	public static HttpClient newHttpClient(int connTimeout, int socketTimeout) {
		final HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		final HttpClient client = new DefaultHttpClient(params);
		return client;
	}

	public static HttpClient newThreadSafeHttpClient(int connTimeout,int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		// Registers http on port 80 and https on port 443 under a ThreadSafeClientConnManager, so
		// one client can serve several threads at once, as asyncRequest needs.
		final SchemeRegistry schreg = new SchemeRegistry();
		schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schreg);
		return new DefaultHttpClient(connManager, params);
	}

	public static <TResult> TResult post(String uri, HttpResponseHandler<TResult> handler) {
		final HttpPost request = createPostRequest(uri);
		return request(request, handler);
	}

	public static <TResult> TResult post(String uri, HttpResultBuilder<TResult> builder) throws ErrorResultException {
		final HttpPost request = createPostRequest(uri);
		try {
			return request(request, builder);
		} catch (ErrorResultException e) {
			e.printStackTrace();
			throw new ErrorResultException(e, request);
		}
	}

	public static <TResult> TResult post(String uri, RequestData data, HttpResponseHandler<TResult> handler) {
		final HttpPost request = createPostRequest(uri, data);
		return request(request, handler);
	}

	public static <TResult> TResult post(String uri, RequestData data, HttpResultBuilder<TResult> builder)
			throws ErrorResultException {
		final HttpPost request = createPostRequest(uri, data);
		try {
			return request(request, builder);
		} catch (ErrorResultException e) {
			e.printStackTrace();
			throw new ErrorResultException(e, request);
		}
	}

	/**
	 * Reports the outcome only through the handler. Transport errors are printed, reach the
	 * handler's failure and finally callbacks, and give null.
	 */
	public static <TResult> TResult request(final HttpUriRequest request, final HttpResponseHandler<TResult> handler) {
		try {
			return request(request, new ResponseHandler<TResult>() {
				public TResult handleResponse(HttpResponse response) {
					// Stays 0 if reading the status line throws.
					int responseCode = 0;
					TResult result = null;
					try {
						responseCode = response.getStatusLine().getStatusCode();
						// The result is built before the status check. A response judged
						// unsuccessful therefore still reaches onHttpRequestFailed with its result
						// and a null exception, which sets it apart from a thrown error.
						result = handler.onHttpRequestBuildResult(response, request);
						if (HttpUtils.responseIsSuccess(response)) {
							handler.onHttpRequestSuccess(result, request);
						} else {
							handler.onHttpRequestFailed(responseCode, result, null, request);
						}
					} catch (Exception e) {
						// A failure while building or in a callback reports a null result with the
						// status code read so far. onHttpRequestFinally still runs once, in the
						// finally block.
						e.printStackTrace();
						handler.onHttpRequestFailed(responseCode, null, e, request);
					} finally {
						handler.onHttpRequestFinally(request);
					}
					return result;
				}
			});
		} catch (ClientProtocolException e) {
			// Transport errors never reach the inner handler, so the failure and finally callbacks
			// are called here, with code 0 and no result.
			e.printStackTrace();
			handler.onHttpRequestFailed(0, null, e, request);
			handler.onHttpRequestFinally(request);
		} catch (IOException e) {
			e.printStackTrace();
			handler.onHttpRequestFailed(0, null, e, request);
			handler.onHttpRequestFinally(request);
		}
		return null;
	}

	public static <TResult> TResult request(final HttpUriRequest request, final HttpResultBuilder<TResult> builder)
			throws ErrorResultException {
		try {
			return request(request, new ResponseHandler<TResult>() {
				public TResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					// The builder must read the stream before it returns, since execute consumes
					// the entity once handleResponse has finished.
					final int responseCode = response.getStatusLine().getStatusCode();
					// A response without a body, such as 204 or a HEAD answer, gives the builder null.
					final InputStream in = (response.getEntity() != null) ? response.getEntity().getContent() : null;
					return builder.build(in, responseCode, response);
				}
			});
		} catch (Exception e) {
			// Transport errors, builder errors and runtime exceptions are all printed and rethrown
			// as ErrorResultException, carrying the request.
			e.printStackTrace();
			throw new ErrorResultException(e, request);
		}
	}

	public static <TResult> TResult request(HttpUriRequest request, ResponseHandler<TResult> handler)
			throws ClientProtocolException, IOException {
		// Every other request overload ends here, on the shared client.
		return getHttpClient().execute(request, handler);
	}

	public static boolean responseIsSuccess(HttpResponse response) {
		final int responseCode = response.getStatusLine().getStatusCode();
		// Integer division makes any code from 200 to 399 count as success: 204 / 200 and 302 /
		// 200 both give 1, 404 / 200 gives 2 and 199 / 200 gives 0.
		return (responseCode / 200) == 1;
	}

	public static File responseToFile(final HttpResponse response, File file) throws IllegalStateException,
			IOException {
		// Expects a response with a body; its stream goes to IOUtils.saveToFile, and the File that
		// call returns is handed back.
		final HttpEntity entity = response.getEntity();
		InputStream in = entity.getContent();
		return IOUtils.saveToFile(in, file);
	}

	public static void setHttpClient(final HttpClient client) {
		// Replaces the client for all later requests; null makes the next request build the
		// default client again.
		mHttpClient = client;
	}

}
