/*
 * Handler that builds a JSONObject from the response through HttpUtils.getJSONFrom, leaving the
 * success and failure callbacks to subclasses.
 */
package jp.talvalin.java.http.handler;

import jp.talvalin.java.http.HttpUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class JSONResponseHandler implements HttpResponseHandler<JSONObject> {

	public JSONObject onHttpRequestResultBuilder(HttpResponse response) throws Exception {
		return HttpUtils.getJSONFrom(response);
	}

}
