/*
 * WebViewClient that shows an optional progress view while a page loads and hides it when loading
 * finishes. It forwards page-start, page-finish and URL-loading decisions to an optional listener.
 * Both the view and the listener are set after construction and may stay null.
 */
package jp.dradeto.dradeto;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {
	private View mProgressView;

	private AppWebViewActionListener mActionListener;

	public AppWebViewClient(){
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(mProgressView != null){
			mProgressView.setVisibility(View.GONE);
		}
		if(mActionListener != null)mActionListener.onWebViewPageFinished(view,url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if(mProgressView != null){
			mProgressView.setVisibility(View.VISIBLE);
		}
		if(mActionListener != null)mActionListener.onWebViewPageStarted(view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Load errors are ignored.
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(mActionListener != null){
			// The listener's answer is returned as is: true stops the WebView from loading the
			// URL, and false lets it load.
			return mActionListener.onWebViewOverrideUrlLoading(view, url);

		}else {
			// With no listener, the default WebViewClient decision applies.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	public void setActionListener(AppWebViewActionListener listener){
		mActionListener = listener;
	}
	public void setProgressView(View progressView){
		mProgressView = progressView;
	}

	public interface AppWebViewActionListener {
		public boolean onWebViewOverrideUrlLoading(WebView view, String url);

		public void onWebViewPageFinished(WebView view, String url);
		public void onWebViewPageStarted(WebView view, String url);
	}
}
