/*
 * One name/value pair of a request, rendered either as a URL-encoded name=value query fragment or
 * as a multipart body part chosen by the type of the value.
 */
package jp.talvalin.java.http;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

public class RequestDataPart {
	public String name;
	public Object value;

	public RequestDataPart(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public void addTo(List<String> queryParams) {
		queryParams.add(toQueryPart());
	}

	public void addTo(MultipartEntity entity)
			throws UnsupportedEncodingException {
		entity.addPart(name, toContentBodyPart());
	}

	public ContentBody toContentBodyPart() throws UnsupportedEncodingException {
		ContentBody value;

		// Checked in order: a ContentBody is used as is, File, InputStream and byte[] get matching
		// bodies, and anything else, null included, becomes text.
		if (this.value instanceof ContentBody) {
			value = (ContentBody) this.value;
		} else if (this.value instanceof File) {
			File file = (File) this.value;
			value = new FileBody(file);
		} else if (this.value instanceof InputStream) {
			InputStream in = (InputStream) this.value;
			// The part name doubles as the filename for stream and byte-array bodies.
			value = new InputStreamBody(in, name);
		} else if (this.value instanceof byte[]) {
			byte[] bytes = (byte[]) this.value;
			value = new ByteArrayBody(bytes, name);
		} else {
			String s = (this.value == null ? "" : this.value.toString());
			// Text uses the platform default charset, so the same value can encode differently on
			// another machine.
			value = new StringBody(s, Charset.defaultCharset());
		}

		return value;
	}

	public String toQueryPart() {
		// Both sides use URLEncoder with the platform default encoding: name a b with value x&y
		// gives a+b=x%26y, and a null value gives an empty right side.
		return String.format("%1$s=%2$s", URLEncoder.encode(name),
				URLEncoder
						.encode(value == null ? "" : this.value.toString()));
	}

	@Override
	public String toString() {
		return toQueryPart();
	}
}
