/*
 * Abstract handler, also implementing the http.handler package interface, that returns the whole
 * response entity as text and leaves the other callbacks to subclasses.
 */
package jp.talvalin.java.http2.handler;

import java.io.InputStream;

import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpResponse;

public abstract class StringResponseHandler implements jp.talvalin.java.http.handler.HttpResponseHandler<String> {
	@Override
	public String onHttpRequestResultBuilder(HttpResponse resp) throws Exception {
		InputStream in = resp.getEntity().getContent();
		return IOUtils.getStringFrom(in);
	}
}
