/*
 * Reads the whole HTTP response body into a String through IOUtils.getStringFrom. Request
 * execution, progress reporting and error capture are left to HttpRequestTask, and the string
 * becomes getResult's value.
 */
package jp.talvalin.java.concurrent.task;

import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

public class HttpStringLoaderTask extends HttpRequestTask<String> {

	public HttpStringLoaderTask(
			HttpClient httpClient
		, HttpUriRequest request
	) {
		super(httpClient, request);
	}

	@Override
	public String handleResult(
			InputStream inputStream
		, HttpResponse response
	) throws IllegalStateException, IOException, JSONException {
		return IOUtils.getStringFrom(inputStream);
	}

}
