/*
 * Lets the signed-in user search for other users and lists the results. onCreate loads the user
 * whose id came in the intent extras. On API 8 and up it wires an action-bar SearchView; on older
 * systems it wires an EditText with a search button instead. A submitted query goes to
 * AccountService.searchUsers with a SearchResultCallback that holds this activity. The one
 * DatabaseHelper opened in onCreate is shared with the list adapter and closed in onDestroy.
 */
package se.brisatra.quizkampen;

import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;

import java.util.ArrayList;

import se.brisatra.quizkampen.c.AccountService;
import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.User;

public class SearchUserBlockActivity extends BaseActivity implements OnQueryTextListener{
	UserListAdapter userAdapter;
	private User user;
	/**
	 * Starts empty and is handed to the adapter in onCreate.
	 */
	private ArrayList<User> users = new ArrayList<User>();
	private DatabaseHelper databaseHelper;

	TypefacedTextView noResultText;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		databaseHelper = new DatabaseHelper(this);

		Bundle extras = getIntent().getExtras();

		// The caller must put EXTRA_USER_ID in the intent; getLong returns 0 when that key is
		// absent.
		long userId = extras.getLong(DatabaseHelper.EXTRA_USER_ID);
		user = databaseHelper.getUser(userId);
		

		// The layout and the search input both depend on this version check, so each layout must
		// hold the views looked up in its own branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			setContentView(R.layout.search_user);

			SearchView searchView = (SearchView)findViewById(R.id.searchView1);

			searchView.setIconifiedByDefault(false);
			searchView.setFocusable(true);
			searchView.requestFocus();
			searchView.setOnQueryTextListener(this);

		}else{
			setContentView(R.layout.search_user_pre_froyo);
			EditText editText = (EditText)this.findViewById(R.id.editText1);
			Button searchButton = (Button)this.findViewById(R.id.searchButton);
			searchButton.setFocusable(true);
			searchButton.setOnClickListener(new SearchButtonListener(this, editText));
		}

		// Both layouts must contain a view with id list.
		ListView list = (ListView) findViewById(R.id.list);
		userAdapter = new UserListAdapter(this, users, user, databaseHelper);
		list.setAdapter(userAdapter);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView's default handling, so a search runs
		// only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String search) {
		searchUsers(search);

		// True marks the submit as handled by this listener.
		return true;
	}

	private void searchUsers(String search) {
		AccountService.getInstance(this).searchUsers(search, this, new SearchResultCallback(this));
	}

	@Override
	public void onDestroy() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setCustomView(R.layout.standard_actionbar);
		// noResultText is looked up only when the options menu is built, after the custom action
		// bar view has been set.
		noResultText = (TypefacedTextView)this.findViewById(R.id.noResultText);
		return super.onCreateOptionsMenu(menu);
	}

}
