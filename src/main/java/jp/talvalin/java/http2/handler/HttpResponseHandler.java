/*
 * Callbacks for one HTTP request: one builds a typed result from the response and may throw, and
 * the others report success, failure with its status code and exception, and a final step.
 */
package jp.talvalin.java.http2.handler;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface HttpResponseHandler<TResult> {
	public TResult onHttpRequestBuildResult(HttpResponse response, HttpRequest req) throws Exception;
	public void onHttpRequestSuccess(TResult result, HttpRequest req);
	public void onHttpRequestFailed(int statusCode, TResult result, Exception e, HttpRequest req);
	public void onHttpRequestFinally(HttpRequest req);
}
