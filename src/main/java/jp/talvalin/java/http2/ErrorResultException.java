/*
 * Checked exception that wraps a failure together with the HttpUriRequest that caused it; toString
 * puts the request's text above the usual exception text.
 */
package jp.talvalin.java.http2;

import org.apache.http.client.methods.HttpUriRequest;

public class ErrorResultException extends Exception {

	private static final long serialVersionUID = 7031553709805708598L;

	private HttpUriRequest mRequest; 
	
	public ErrorResultException(Exception e, HttpUriRequest request) {
		super(e);
		mRequest = request;
	}

	public HttpUriRequest getRequest() {
		return mRequest;
	}
	
	@Override
	public String toString() {
		return mRequest.toString() + "\n" + super.toString();
	}
}
