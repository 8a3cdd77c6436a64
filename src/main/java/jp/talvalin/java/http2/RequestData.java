/*
 * Ordered list of named values that HttpUtils sends either as a GET query string or as a POST
 * multipart body; repeated names stay as separate entries.
 */
package jp.talvalin.java.http2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.talvalin.java.util.TextBuilder;

import org.apache.http.entity.mime.MultipartEntity;

public class RequestData extends ArrayList<RequestDataPart> {

	private static final long serialVersionUID = -5362776383634293331L;

	public void add(String name, Object value) {
		add(new RequestDataPart(name, value));
	}
	
	public void addAsArray(String name, Iterable<?> items) {
		// Name "ids" with items 1 and 2 gives two parts, both named "ids[]"; an empty iterable
		// adds none.
		String s = String.format("%1$s[]", name);
		for (Object item : items) {
			add(s, item);
		}
	}
	
	public void remove(String name) {
		ArrayList<RequestDataPart> removes = new ArrayList<RequestDataPart>();
		for (RequestDataPart param : this) {
			// Matches by prefix, so remove("ids") also drops the "ids[]" parts. Matches are
			// gathered first because removing them inside this loop would break the iteration.
			if (param.name.startsWith(name)) {
				removes.add(param);
			}
		}
		for (RequestDataPart param : removes) {
			remove(param);
		}
	}
	
	public MultipartEntity toMultipartEntity() {
		final MultipartEntity multiPartEntity = new MultipartEntity();
		for (final RequestDataPart p : this) {
			try {
				p.addTo(multiPartEntity);
			} catch (UnsupportedEncodingException e) {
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
