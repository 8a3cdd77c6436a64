/*
 * One named request value, turned either into a URL-encoded name=value pair for a query string or
 * into a multipart body part chosen by the value's type.
 */
package jp.talvalin.java.http2;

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

	public void addTo(MultipartEntity entity) throws UnsupportedEncodingException {
		entity.addPart(name, toContentBodyPart());
	}

	public ContentBody toContentBodyPart() throws UnsupportedEncodingException {
		ContentBody value;
		// Checked in this order: a ContentBody is used as is, and a File becomes a FileBody. An
		// InputStream or a byte array becomes a body whose file name is the part name. Anything
		// else is sent as its toString text in the platform default charset, with null sent as an
		// empty string.
		if (this.value instanceof ContentBody) {
			value = (ContentBody)this.value;
		} else if (this.value instanceof File) {
			File file = (File)this.value;
			value = new FileBody(file);
		} else if (this.value instanceof InputStream) {
			InputStream in = (InputStream)this.value;
			value = new InputStreamBody(in, name);
		} else if (this.value instanceof byte[]) {
			byte[] bytes = (byte[])this.value;
			value = new ByteArrayBody(bytes, name);
		} else {
			String s = this.value == null ? "" : this.value.toString();
			value = new StringBody(s, Charset.defaultCharset());
		}
		return value;
	}

	public String toQueryPart() {
		// The one-argument URLEncoder.encode uses the platform default encoding and turns spaces
		// into "+", so the name "a b" with a null value gives "a+b=".
		return String.format("%1$s=%2$s", URLEncoder.encode(name), URLEncoder.encode(value == null ? "" : value.toString()));
	}
	
	@Override
	public String toString() {
		return toQueryPart();
	}

}
