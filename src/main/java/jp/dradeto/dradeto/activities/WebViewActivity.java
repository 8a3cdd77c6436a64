package jp.dradeto.dradeto.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dradeto.dradeto.AppActivity;
import jp.dradeto.dradeto.AppWebViewClient;
import jp.dradeto.dradeto.R;

public class WebViewActivity extends AppActivity implements AppWebViewClient.AppWebViewActionListener {

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        AppWebViewClient client = new AppWebViewClient();
        client.setActionListener(this);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(client);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

    }

    /**
     * Nothing is offered for sharing from this screen.
     */
    @Override
    public String getShareContent() {
        return null;
    }

    /**
     * The URL is loaded on every resume, so coming back to the screen reloads the page from the
     * start.
     */
    @Override
    public void onResume() {
        super.onResume();
        String url = getIntent().getStringExtra("webview_url");
        mWebView.loadUrl(url);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView = null;
    }

    /**
     * Returns true only after an external activity was started. False lets the WebView load the
     * URL itself.
     */
    @Override
    public boolean onWebViewOverrideUrlLoading(WebView webview, String url) {
        boolean handled = false;

        // Play ストアの URL は market:// スキームに変換して外部で開く
        try {
            String _url = url;
            String storeUrl = "^https?://play\\.google\\.com/store/apps/";
            Pattern playStoreUrlPattern = Pattern.compile(storeUrl);
            Matcher playStoreUrlMatcher = playStoreUrlPattern.matcher(_url);

            if (playStoreUrlMatcher.find()) {
                _url = playStoreUrlMatcher.replaceFirst("");

                Intent intent = new Intent(Intent.ACTION_VIEW);

                // details?id=jp.example.app ⇒ market://details?id=jp.example.app
                if (Pattern.compile("details\\?id=").matcher(_url).find()) {
                    intent.setData(Uri.parse("market://" + _url));
                } else if (Pattern.compile("^category").matcher(_url).find()) {
                    String[] categories = _url.split("/");
                    Pattern simpleCatPattern = Pattern.compile("(.*)(?=\\?)");
                    if (2 <= categories.length) {
                        String simpleCategory;
                        if (simpleCatPattern.matcher(categories[1]).find()) {
                            simpleCategory = categories[1].split("\\?")[0];
                        } else {
                            simpleCategory = categories[1];
                        }
                        intent.setData(Uri.parse("market://search?q=category:" + simpleCategory));
                    }
                }

                // For any other Play Store path, the intent is started with no data. Any
                // exception, such as ActivityNotFoundException when no app handles the intent,
                // leaves handled false, so the WebView loads the URL instead.
                startActivity(intent);
                handled = true;
            }
        } catch (Exception ignored) {

        }

        return handled;
    }

    /**
     * Hides the progress indicator once a page has finished loading.
     */
    public void onWebViewPageFinished(WebView webview, String url) {
        hideProgress();
    }

    /**
     * Shows the progress indicator as each page starts loading, including redirects the client
     * reports.
     */
    public void onWebViewPageStarted(WebView webview, String url) {
        showProgress();
    }

}
