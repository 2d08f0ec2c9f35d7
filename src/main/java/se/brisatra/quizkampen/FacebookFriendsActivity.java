/*
 * Shows the user's Facebook friends after a Facebook login, offering to connect an account when
 * the user has none. onCreate loads the user from the id extra, then either logs in through
 * FacebookSession or asks first; the session reports back through the FacebookCallback methods.
 * onFacebookAccountFound loads friends when the Facebook id matches the stored one, asks when it
 * differs, and links it through the account service when none is stored. onFriendsLoaded hands the
 * Facebook data to the account service with a FriendsLoadedCallback. progressDialog is created
 * only in showProgress, and the methods that show or dismiss it use it without a null check, so
 * showProgress must have run first.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.facebook.FacebookCallback;
import se.brisatra.quizkampen.facebook.FacebookSession;
import se.brisatra.quizkampen.model.Friend;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.server.AccountService;
import se.brisatra.quizkampen.server.PasswordService;

public class FacebookFriendsActivity extends BaseActivity implements FacebookCallback {

	User user;
	DatabaseHelper database;
	FriendsAdapter adapter;
	ImageView trashButton;
	TypefacedTextView noResultText;
    
    private ArrayList<Friend> friends;
    private ProgressDialog progressDialog;
    private FacebookSession session;
    
    /**
     * The friends list is created here so the same instance exists before onCreate hands it to
     * FriendsAdapter.
     */
    public FacebookFriendsActivity() {
        super();
        friends = new ArrayList<Friend>();
    }
    
    /**
     * Explains that another Facebook account has to be logged out first
     */
    static void showFacebookLogoutDialog(FacebookFriendsActivity activity) {
    	// The dialog has a single neutral OK button; both pressing OK and cancelling are routed to
    	// listeners that receive this activity.
    	String title = activity.getResources().getString(R.string.search_other_fb);
    	String description = activity.getResources().getString(R.string.search_logout_fb_explain);
    	String ok = activity.getString(android.R.string.ok);
    	
    	AlertDialog dialog = new AlertDialog.Builder(activity).create();
    	dialog.setTitle(title);
    	dialog.setMessage(description);
    	dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ok, new LogoutFacebookOkListener(activity));
    	dialog.setOnCancelListener(new LogoutFacebookCancelListener(activity));
    	
    	dialog.show();
    }
    
	/**
	 * Facebook login (or offer to connect)
	 * Display friend list
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    database = new DatabaseHelper(this);
	    // getExtras() must be non-null, so the starting Intent has to carry the user id extra.
	    long userId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_USER_ID);
	    user = database.getUser(userId);
	    
	    setContentView(R.layout.facebook_friends);
	    
	    // A user with a stored Facebook id logs in straight away; otherwise the yes, no and cancel
	    // listeners decide whether connecting happens.
	    if (user.hasFacebook()) {
	    	connectFacebook();
	    } else {
	    	String title = getResources().getString(R.string.search_no_fb);
	    	String description = getResources().getString(R.string.search_want_fb_connect);
	    	String yes = getResources().getString(R.string.general_yes);
	    	String no = getResources().getString(R.string.general_no);
	    	
	    	AlertDialog dialog = new AlertDialog.Builder(this).create();
	    	dialog.setTitle(title);
	    	dialog.setMessage(description);
	    	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DeclineFacebookConnectListener(this));
	    	dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new AcceptFacebookConnectListener(this));
	    	dialog.setOnCancelListener(new CancelFacebookConnectListener(this));
	    	
	    	dialog.show();
	    }
	    
	    ListView list = (ListView)findViewById(R.id.list);
	    adapter = new FriendsAdapter(this, friends, user, database, true);
	    list.setAdapter(adapter);
	}

	void connectFacebook() {
		session = new FacebookSession(this);
		// Asks Facebook for the "email" permission.
		session.login(this, true, session, Arrays.asList("email"));
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The result is forwarded to the active Facebook session so its login flow can finish; the
	    // null check skips this when no session exists.
	    super.onActivityResult(requestCode, resultCode, data);
	    if (Session.getActiveSession() != null) {
		    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    }
	}
	
	/**
	 * With an active session the progress dialog is shown if hidden and friends are requested,
	 * with results arriving in onFriendsLoaded; with none, the dialog is only dismissed.
	 */
	void refreshFacebookSession() {
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			
			session.loadFriends(activeSession);
		}
		else {
			progressDialog.dismiss();
		}
	}

	private void linkFacebookAccount(String fbId)
	{
		progressDialog.dismiss();
		
		// A null Facebook id ends here after the progress dialog is dismissed, with nothing
		// linked.
		if (fbId != null) {
			PasswordService accountService = AccountService.getService(this);
			
			FacebookLinkCallback accountLinkCallback = new FacebookLinkCallback(this);
			
			// The link outcome is reported to FacebookLinkCallback, not returned.
			accountService.connectFacebook(user, fbId, this, database, accountLinkCallback);
		}
	}

	@Override
	public final void onFacebookAccountFound(final String fbId, String firstName,
			String lastName, String fullName, String email)
	{
		if (user.hasFacebook()) {
			// The same Facebook id as stored needs no linking, so friends are loaded directly.
			if (user.getFacebookId().equals(fbId)) {
				refreshFacebookSession();
				return;
			}
			
        	String title = getResources().getString(R.string.search_other_fb);
        	String description = getResources().getString(R.string.search_other_fb_explain);
        	// The "XX" placeholder in the description resource is replaced by the found account's
        	// full name.
        	description = description.replace("XX", fullName);
        	
        	String yes = getResources().getString(R.string.general_yes);
        	String no = getResources().getString(R.string.general_no);
        	
        	AlertDialog dialog = new AlertDialog.Builder(this).create();
        	dialog.setTitle(title);
        	dialog.setMessage(description);
        	
        	// The progress dialog is dismissed before the choice is shown.
        	progressDialog.dismiss();
        	
        	dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DeclineOtherFacebookListener(this));
        	// The yes listener is given the new Facebook id so it can act on that account.
        	dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new AcceptOtherFacebookListener(this, fbId));
        	dialog.setOnCancelListener(new CancelOtherFacebookListener(this));
        	
        	dialog.show();
		}
		else {
			linkFacebookAccount(fbId);
		}
	}

	@Override
	public final void showProgress() {
		String loading = getResources().getString(R.string.general_loading);
		// Each call replaces the field with a new dialog that has an empty title.
		progressDialog = ProgressDialog.show(this, "", loading);
	}

	public final void hideProgress() {
		progressDialog.dismiss();
	}
	
	@Override
	public final void onFriendsLoaded(final ArrayList<String> friendUuids, HashMap<String, String> friendMapping, final ArrayList<Friend> friends) {
		
		// The friends parameter shadows the field; the callback is given the parameter list, not
		// the one shown by the adapter.
		final PasswordService accountService = AccountService.getService(this);
		final Activity currentObject = this;
		
		final FriendsLoadedCallback callback = new FriendsLoadedCallback(this, friends);
		
		accountService.loadFriends(friendUuids, currentObject, friendMapping, callback);
	}
	
	@Override
	public final void close() {
		finish();
	}
	
	/**
	 * General error dialog
	 */
	@Override
	public final void showErrorDialog() {
		// The error dialog's dismiss and cancel are both routed to listeners taking this activity.
		progressDialog.dismiss();
		
		AlertDialog dialog = DialogHelper.createErrorDialog(this);
		dialog.setOnDismissListener(new ErrorDialogDismissListener(this));
		dialog.setOnCancelListener(new ErrorDialogCancelListener(this));
		
		dialog.show();
	}
	
	/**
	 * Confirm removal of facebook account
	 */
	public final void confirmRemoveFacebook() {
		String title = getResources().getString(R.string.search_remove_fb_title);
		String message = getResources().getString(R.string.search_remove_fb_text);
		String yes = getResources().getString(R.string.general_yes);
		String no = getResources().getString(R.string.general_no);
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		
		dialog.setTitle(title);
		dialog.setMessage(message);

		// No keeps the Facebook link and yes removes it, each through a listener holding this
		// activity.
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new KeepFacebookListener(this));
		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new RemoveFacebookListener(this));

		dialog.show();
	}

	@Override
	public final void addHeaderButtons()
	{
		// The trash button is built in code and hidden when the user has no Facebook link; clicks
		// go to TrashClickListener.
		trashButton = new ImageView(this);

		trashButton.setImageResource(R.drawable.actionbar_trash_selector);
		
		// noResultText is only looked up here, so it stays null until addHeaderButtons has run.
		noResultText = (TypefacedTextView)findViewById(R.id.noResultText);
		
		if (!user.hasFacebook()) {
			trashButton.setVisibility(View.GONE);
		}
		
		trashButton.setOnClickListener(new TrashClickListener(this));
		
		ArrayList<ImageView> list = new ArrayList<ImageView>();
		list.add(trashButton);
		
		// The header receives a one-item list holding just the trash button.
		setHeaderButtons(list);
	}
}
