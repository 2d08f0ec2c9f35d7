package se.brisatra.quizkampen.act.settings;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.models.User;

public class HelpActivity extends QkBackgroundActivity {
    private WebView wb;
    private ImageButton refreshBtn;
    private DatabaseHandler dbHandler;
    private User user;

    /**
     * Steps back through the page history before leaving the screen.
     */
    @Override
    public void onBackPressed () {
        if (wb.canGoBack()) wb.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        dbHandler = new DatabaseHandler(this);
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);
        String url = String.format("%s/help?app=1", ProductHelper.getBackendLink(this));
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            QkEnterpriseConfigurationHelper config = QkEnterpriseConfigurationHelper.getInstance(this);
            // The token is applied to the base URL before the user parameters are appended.
            url = config.tokenizeUrl(url);
        }
        // Each value is URL-encoded as UTF-8, and email is added only when the user has one. UTF-8
        // is always available in Java, so the catch is not expected to run. If it did, the URL
        // would be loaded without the user parameters.
        try {
            String id = String.valueOf(user.getId());
            String device = URLEncoder.encode(String.valueOf(Build.MODEL), "utf-8");
            String osVersion = URLEncoder.encode(String.valueOf(Build.VERSION.SDK_INT), "utf-8");
            url = String.format("%s&username=%s&userid=%s&device=%s&osv=%s", url, URLEncoder.encode(user.getName(), "utf-8"), id, device, osVersion);
            if (user.getEmail() != null)
                url += String.format("&email=%s", URLEncoder.encode(user.getEmail(), "utf-8"));
        } catch (UnsupportedEncodingException ignored) {}

        wb = (WebView) findViewById(R.id.webview);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.setWebViewClient(new myClient());
        wb.loadUrl(url);
    }

    class myClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * Every link opens in this same WebView, which keeps it in the back history used by
         * onBackPressed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
