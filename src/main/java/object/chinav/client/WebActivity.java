/*
 * Builds its WebView in code during onCreate, and both Back handling and onDestroy use that same
 * instance, so they rely on onCreate having run first. JavaScript is switched on before the first
 * page loads.
 */
package object.chinav.client;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import object.chinav.client.widget.BaseActivity;

/**
 * Shows the page at the extra "url", titled with the extra "title". Links open in the same view,
 * and Back goes back through its history before it closes the screen.
 */
public class WebActivity extends BaseActivity {

    private WebView mWebView;

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps navigation inside this WebView, so each followed link adds
        // to the history that canGoBack walks.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        setTitle(getIntent().getStringExtra("title"));
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // The WebView is released here and must not be used after this call.
        mWebView.destroy();
        super.onDestroy();
    }
}
