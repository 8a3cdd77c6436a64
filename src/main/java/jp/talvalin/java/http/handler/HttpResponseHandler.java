/*
 * Callbacks for a typed HTTP response: build a result from it, then report success or failure.
 */
package jp.talvalin.java.http.handler;

import org.apache.http.HttpResponse;

public interface HttpResponseHandler<TResult> {

	void onHttpRequestFailed(TResult result, Exception e);

	TResult onHttpRequestResultBuilder(HttpResponse response) throws Exception;

	void onHttpRequestSuccess(TResult result);

}
