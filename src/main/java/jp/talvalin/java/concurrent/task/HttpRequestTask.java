/*
 * Runs one HTTP request on the task's thread and turns the response body into a TResult through
 * the subclass's handleResult. process executes the request with an anonymous ResponseHandler. The
 * handler sets the progress maximum and wraps the body stream so each read is reported through
 * publishProgress. It then passes the stream to handleResult, stores the result and checks the
 * status code. Failures inside the handler are stored with setError instead of thrown, so run
 * finds the task already FAILED.
 */
package jp.talvalin.java.concurrent.task;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.java.io.MonitorInputStream;
import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpRequestTask<TResult> extends Task<TResult> {

	protected HttpClient mHttpClient;

	protected HttpUriRequest mRequest;

	public HttpRequestTask(HttpClient httpClient, HttpUriRequest request) {
		mHttpClient = httpClient;
		mRequest = request;
	}

	public HttpUriRequest getHttpRequest() {
		return mRequest;
	}

	@Override
	public TResult process() throws Exception {
		// The client can be given in the constructor or later through setHttpClient, but it must
		// be set before run calls process.
		if (mHttpClient == null) {
			throw new RuntimeException("Must be set HttpClient before begin loading.");
		}

		return mHttpClient.execute(mRequest, new ResponseHandler<TResult>() {
			@Override
			public TResult handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
				InputStream inputStream = null;
				TResult result = null;

				try {
					int statusCode = response.getStatusLine().getStatusCode();

					// use the content length as the progress maximum
					long contentLength = response.getEntity().getContentLength();
					// HttpEntity reports an unknown length as a negative number, and zero would
					// give an empty range. In both cases the maximum keeps its previous value,
					// which is 0 for a fresh task.
					if (0 < contentLength) {
						setProgressMax(contentLength);
					}

					inputStream = response.getEntity().getContent();
					inputStream = new BufferedInputStream(inputStream);
					// Each read reports its readSize as a progress increment, so getProgress grows
					// toward the content length as handleResult consumes the body.
					inputStream = new MonitorInputStream(inputStream) {
						@Override
						public void onStreamRead(int readSize, MonitorInputStream managedInputStream) {
							publishProgress(readSize);
						}
					};

					result = handleResult(inputStream, response);
					// The result is stored before the status check, so a non-success response
					// still leaves the handled body in getResult while the task ends as FAILED.
					setResult(result);

					// Integer division accepts any code from 200 to 399. For example, 204/200 = 1
					// passes, while 404/200 = 2 and 101/200 = 0 fail.
					if (statusCode / 200 != 1) {
						String reasonPhrase = response.getStatusLine().getReasonPhrase();
						throw new HttpResponseException(statusCode, reasonPhrase);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// setError moves the state to FAILED here, so run's isRunning check is false
					// afterwards and the stored error reaches onTaskFailed.
					setError(e);
				}
				finally {
					// This runs on success and on failure. The request is aborted once handling
					// ends, and the stream chain is closed through IOUtils.closeQuietly.
					// inputStream is still null if the exception came before getContent.
					mRequest.abort();
					IOUtils.closeQuietly(inputStream);
				}

				return result;
			}
		});
	}

	/**
	 * Subclasses read the body from inputStream and return the result. Anything they throw is
	 * caught by the handler in process and becomes the task error.
	 */
	public abstract TResult handleResult(
			InputStream inputStream
		, HttpResponse response
	) throws Exception;

	public void setHttpClient(HttpClient value) {
		mHttpClient = value;
	}

}
