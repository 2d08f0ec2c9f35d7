package se.brisatra.quizkampen.act.base;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;

/**
 * Screen that shows one web page, taken from the KEY_URL intent extra, in a single WebView.
 * Subclasses can hook page completion and link handling.
 */
public class QkWebActivity extends QkBackgroundActivity {

    public static final String KEY_URL = "KEY_URL";

    protected String url;

    protected WebView wb;

    /**
     * Enables JavaScript in the web view.
     */
    public void enableJavascript() {
        wb.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected int getActionbarBgInt(final Activity paramActivity) {
        return QkColorHelper.getActionbarColor(0, paramActivity);
    }

    @Override
    protected int getBgInt(final Activity paramActivity) {
        return QkColorHelper.getBackgroundColor(0, paramActivity);
    }

    /**
     * Inflates the layout, reads the URL from the intent and sets up the web view.
     */
    protected void initWebViews() {
        setContentView(R.layout.webview);

        // The starting intent must carry extras. Without any extras, getExtras() returns null and
        // this line throws.
        url = getIntent().getExtras().getString(KEY_URL);
        wb = (WebView) findViewById(R.id.webview);

        wb.getSettings().setDomStorageEnabled(true);
        wb.getSettings().setUseWideViewPort(true);
        wb.getSettings().setJavaScriptEnabled(true);
        // The client must be set before the first loadUrl, so that every link goes through
        // shouldOverrideUrlLoading below.
        wb.setWebViewClient(new QkWebViewClient());
        wb.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initWebViews();
        // initWebViews must run first, because it assigns both url and wb.
        wb.loadUrl(url);
    }

    /**
     * Called when a page has finished loading; subclasses may override.
     */
    public void onPageFinishedCallBack() {
    }

    /**
     * Loads every requested URL in the same web view; subclasses may override.
     *
     * @param parView the web view
     * @param parUrl  the requested URL
     * @return always true
     */
    public boolean shouldOverrideUrlLoading(final WebView parView, final String parUrl) {
        // Returning true after loading here keeps every followed link inside this WebView.
        parView.loadUrl(parUrl);
        return true;
    }

    class QkWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView parView, final String parUrl) {
            super.onPageFinished(parView, parUrl);
            onPageFinishedCallBack();
        }

        @Override
        public void onReceivedError(final WebView parView, final int parInt, final String parString1, final String parString2) {
            super.onReceivedError(parView, parInt, parString1, parString2);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView parView, final String parUrl) {
            // Delegates to the activity so that subclasses can change link handling by overriding
            // one method.
            return QkWebActivity.this.shouldOverrideUrlLoading(parView, parUrl);
        }
    }

}
