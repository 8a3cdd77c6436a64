/*
 * Single-method contract that turns a response body stream, its status code and the response into
 * a typed result, and may throw protocol or I/O errors.
 */
package jp.talvalin.java.http2.handler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public interface HttpResultBuilder<TResult> {
	public TResult build(InputStream respInputStream, int statusCode, HttpResponse resp) throws ClientProtocolException, IOException;
}
