/*
 * Handler whose result is the response body's raw content stream; subclasses supply the success
 * and failure callbacks.
 */
package jp.talvalin.java.http.handler;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public abstract class InputStreamResponseHandler implements HttpResponseHandler<InputStream> {

	public InputStream onHttpRequestResultBuilder(HttpResponse response) throws Exception {
		return response.getEntity().getContent();
	}

}
