/*
 * Abstract handler, implementing the interface from the http.handler package rather than the one
 * beside it, that reads the whole response entity as text and parses it into a JSON object.
 */
package jp.talvalin.java.http2.handler;

import java.io.InputStream;

import jp.talvalin.java.util.IOUtils;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public abstract class JSONResponseHandler implements jp.talvalin.java.http.handler.HttpResponseHandler<JSONObject> {
	@Override
	public JSONObject onHttpRequestResultBuilder(HttpResponse resp) throws Exception {
		InputStream in = resp.getEntity().getContent();
		String json = IOUtils.getStringFrom(in);
		// Text that is not a JSON object makes this throw a JSONException, which the caller
		// receives.
		return new JSONObject(json);
	}
}
