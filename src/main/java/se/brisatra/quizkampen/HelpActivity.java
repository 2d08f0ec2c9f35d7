/*
 * Shows the FAQ web page for the user named by the intent's user id. The URL carries app=1, the
 * username, user id, device model and SDK level, plus the email when the user has one, each
 * URL-encoded. The back key steps back through the page history before leaving the screen.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.User;

public class HelpActivity extends BaseActivity {
	private DatabaseHelper database;
	private WebView webView;
	private User currentUser;

	@Override
	protected final int getDefaultTab(Activity context) {
		return getTab(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		database = new DatabaseHelper(this);

		long userId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_USER_ID);
		currentUser = database.getUser(userId);

		String uString = getString(R.string.url_faq);
		// The first parameter uses "?", so every later parameter is joined with "&".
		uString = String.format("%s?app=1", uString);

		try {
			uString = String.format("%s&username=%s&userid=%s&device=%s&osv=%s", uString, URLEncoder.encode(currentUser.getUsername(), "utf-8"), String.valueOf(currentUser.getId()), URLEncoder.encode(String.valueOf(android.os.Build.MODEL), "utf-8"),
					URLEncoder.encode(String.valueOf(android.os.Build.VERSION.SDK_INT), "utf-8"));
			// The email parameter is added only when the user has an email.
			uString = currentUser.getEmail() == null ? uString : uString + String.format("&email=%s", URLEncoder.encode(currentUser.getEmail(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new HelpWebViewClient(this));
		webView.loadUrl(uString);
	}

	@Override
	protected void onDestroy() {
		// The null check covers a database that was never opened.
		if (database != null) {
			database.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back moves through the web page history first and leaves the screen only when there is
		// no earlier page.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
