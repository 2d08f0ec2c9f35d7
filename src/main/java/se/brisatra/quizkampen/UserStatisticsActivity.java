/*
 * Shows the local user's statistics in a list that has a header with username and avatar and a
 * footer. onCreate loads the user from the local database by the id in the intent extras, builds
 * the list hidden and then asks AccountService to load statistics with a UserStatisticsCallback.
 * showList and setStatistics are the entry points that make the list visible and hand rows to the
 * adapter; nothing in this class calls them.
 */
package se.brisatra.quizkampen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.Statistic;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.server.AccountService;
import se.brisatra.quizkampen.views.AvatarLoader;

public class UserStatisticsActivity extends BaseActivity {

	private User user;

	private LinearLayout headerView;
	private LinearLayout footerView;

	private TextView usernameView;

	private ListView listView;
	private UserStatisticsAdapter adapter;

	private DatabaseHelper database;
	private ArrayList<Statistic> statistics = new ArrayList<Statistic>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new DatabaseHelper(this);

		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with the user id extra.
		long user_id = getIntent().getExtras().getLong(DatabaseHelper.USER_ID_EXTRA);

		// Hämta den lokala användaren
		user = database.getUser(user_id);

		setContentView(R.layout.user_statistics);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and not attached, so header and footer join the screen only
		// through addHeaderView and addFooterView below.
		headerView = (LinearLayout) inflater.inflate(R.layout.user_statistics_header, null,false);
		footerView = (LinearLayout) inflater.inflate(R.layout.user_statistics_footer, null, false);

		usernameView = (TextView) headerView.findViewById(R.id.usernameText);
		usernameView.setText(user.getUsername());

		AvatarLoader.loadAvatar(this, (ImageView) headerView.findViewById(R.id.avatarImage), user);

		listView = (ListView) findViewById(R.id.listView);
		// The list starts GONE, so header, footer and rows stay hidden until showList is called.
		listView.setVisibility(View.GONE);
		// Headers and footers are added before setAdapter because older ListView versions reject
		// them afterwards; keep this order.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		adapter = new UserStatisticsAdapter(this);
		listView.setAdapter(adapter);

		AccountService.getInstance(this).loadUserStatistics(this, new UserStatisticsCallback(this));
	}

	protected final void showList() {
		listView.setVisibility(View.VISIBLE);
	}

	protected final void setStatistics(
			ArrayList<Statistic> statistics) {
		adapter.setStatistics(statistics);
	}

}
