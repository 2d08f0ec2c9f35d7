package se.brisatra.quizkampen;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens every link and redirect of the EULA page in the EULA's own web view instead of a browser.
 */
public class EulaWebViewClient extends WebViewClient {

	public EulaWebViewClient(Activity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
