/*
 * Ordered list of name/value parts, sent either as a URL query string or as a multipart POST body.
 * Duplicate names are kept, which is how array values are sent.
 */
package jp.talvalin.java.http;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.talvalin.java.util.TextBuilder;

import org.apache.http.entity.mime.MultipartEntity;

public class RequestData extends ArrayList<RequestDataPart> {
	private static final long serialVersionUID = -5362776383634293331L;

	public void add(String name, Object value) {
		this.add(new RequestDataPart(name, value));
	}

	public void addAsArray(String name, Iterable<?> items) {
		// For name ids and items 1 and 2 this adds two parts, both named ids[].
		String arrayName = String.format("%1$s[]", name);
		for (Object item : items) {
			add(arrayName, item);
		}
	}

	public void remove(String name) {
		ArrayList<RequestDataPart> removes = new ArrayList<RequestDataPart>();
		// 削除するものを指定
		for (RequestDataPart param : this) {
			// Matches by prefix, so remove("id") also drops ids[] and idx.
			if (param.name.startsWith(name)) {
				removes.add(param);
			}
		}
		// 削除
		for (RequestDataPart param : removes) {
			// A second pass is needed because removing while iterating would throw
			// ConcurrentModificationException.
			remove(param);
		}
	}

	public MultipartEntity toMultipartEntity() {
		MultipartEntity multiPartEntity = new MultipartEntity();
		for (RequestDataPart p : this) {
			try {
				p.addTo(multiPartEntity);
			} catch (UnsupportedEncodingException e) {
				// A part that fails to convert is left out, and the rest are still added.
				e.printStackTrace();
			}
		}
		return multiPartEntity;
	}

	public String toQueryParams() {
		TextBuilder params = new TextBuilder();
		for (RequestDataPart param : this) {
			params.add(param);
		}
		return params.join("&");
	}

	@Override
	public String toString() {
		return toQueryParams();
	}
}
