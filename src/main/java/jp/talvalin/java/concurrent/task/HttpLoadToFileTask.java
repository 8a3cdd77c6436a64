/*
 * Writes an HTTP response body into a file chosen at construction and yields that same File as the
 * task result. Execution, progress and error handling come from HttpRequestTask.
 */
package jp.talvalin.java.concurrent.task;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.talvalin.android.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

public class HttpLoadToFileTask extends HttpRequestTask<File> {

	private File mFile;

	public HttpLoadToFileTask(
			HttpClient httpClient
		, HttpUriRequest request
		, File file
	) {
		super(httpClient, request);
		mFile = file;
	}

	@Override
	public File handleResult(
			InputStream inputStream
		, HttpResponse response
	) throws IllegalStateException, IOException, JSONException {
		// The returned File is the instance passed to the constructor. An exception while saving
		// is caught by the HttpRequestTask handler and recorded as the task error.
		IOUtils.saveToFile(inputStream, mFile);
		return mFile;
	}

}
