/*
 * Handler that builds a String from the response through HttpUtils.getStringFrom; subclasses
 * supply the success and failure callbacks.
 */
package jp.talvalin.java.http.handler;

import jp.talvalin.java.http.HttpUtils;

import org.apache.http.HttpResponse;

public abstract class TextResponseHandler implements HttpResponseHandler<String> {

	public String onHttpRequestResultBuilder(HttpResponse response) throws Exception {
		return HttpUtils.getStringFrom(response);
	}

}
