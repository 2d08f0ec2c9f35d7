package se.brisatra.quizkampen;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.User;

/**
 * Shows the question creation web page for the current user
 */
public class CreateQuestionActivity extends SherlockActivity {

	private WebView webView;
	private DatabaseHelper database;
	private User user;
	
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
    	webView.setWebViewClient(new QuestionWebViewClient(this));

    	String questionUrl = getString(R.string.create_questions_url);
    	
    	// db
    	database = new DatabaseHelper(this);
    	// Expects the launching intent to carry EXTRA_USER_ID for a user stored in the local
    	// database.
    	long userId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_USER_ID);
    	user = database.getUser(userId);
    	
    	try{
    		// Every "XX" in the URL resource is replaced with the username, URL-encoded as UTF-8
    		// so spaces or '&' can't break the query; "Anna B" becomes "Anna+B".
    		questionUrl = questionUrl.replace("XX", URLEncoder.encode(user.getUsername(), "utf-8"));
    	} catch(UnsupportedEncodingException e) {	}
    	
    	// Load the url from String resources
    	webView.loadUrl(questionUrl);
    }
    
    /**
     * The custom action bar view is set before the search button is looked up, because
     * findViewById only finds the button once that view is attached.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Setup the actionbar
    	getSupportActionBar().setCustomView(R.layout.create_question_actionbar);
    	
    	// Click listeners
    	ImageButton wikipediaButton = (ImageButton) findViewById(R.id.search_facts);

    	// String with search url
    	String wikiSearch = getString(R.string.url_wikipedia); 
    	
    	// Listener for button
    	wikipediaButton.setOnClickListener(new WikipediaSearchListener(this,wikiSearch));
    	
        return super.onCreateOptionsMenu(menu);
    }
}
