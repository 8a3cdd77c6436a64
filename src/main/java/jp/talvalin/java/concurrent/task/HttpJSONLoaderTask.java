/*
 * Loads an HTTP response body as a JSONObject, reusing the request, progress and error flow of
 * HttpRequestTask and adding only the parsing step.
 */
package jp.talvalin.java.concurrent.task;

import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJSONLoaderTask extends HttpRequestTask<JSONObject> {

	public HttpJSONLoaderTask(
			HttpClient httpClient
		, HttpUriRequest request
	) {
		super(httpClient, request);
	}

	@Override
	public JSONObject handleResult(
			InputStream inputStream
		, HttpResponse response
	) throws IllegalStateException, IOException, JSONException {
		String jsonString = IOUtils.getStringFrom(inputStream);
		// The whole body is read into memory first. A body that is not a JSON object raises
		// JSONException, which the HttpRequestTask handler catches and stores as the task error.
		JSONObject result = new JSONObject(jsonString);
		return result;
	}

}
