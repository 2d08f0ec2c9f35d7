package se.brisatra.quizkampen;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.de.premium.R;

/**
 * Display the EULA
 */
public class EulaActivity extends QkBackgroundActivity {

	private WebView webView;

	/** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
                
    	// Locate WebView in the layout
    	webView = (WebView) findViewById(R.id.webview);
    
    	// Enable Javascript
    	WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
    
    	// Force links and redirects to open in the WebView instead of in a browser
    	webView.setWebViewClient(new EulaWebViewClient(this));

    	
    	// Load the url from String resources
		String eulaUrl = getString(R.string.terms_url);
    	// Loads the terms_url resource in the same WebView layout used for question creation.
    	webView.loadUrl(eulaUrl);
    }
}
