/*
 * Shows a list of possible opponents passed in through the launching intent and lets the player
 * pick one to challenge. onCreate loads the current user from the database by id and wraps each
 * non-null parcelled User as a friend row. It then hands the rows to a UserListAdapter, with this
 * activity as the click listener. onUserListClick either refuses a self-challenge with a dialog,
 * or it records the pick, logs a started-game event and opens the game mode selector. The click
 * handler reads the user and mDatabaseHandler fields, so it relies on onCreate having set them.
 */
package se.brisatra.quizkampen.act.newgame;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class ChallengeUserActivity extends QkBackgroundActivity implements UserListAdapter.OnUserListClickListener {

	/**
	 * Each key is prefixed with the class's string form, which is "class " plus the qualified
	 * name, so callers must use these constants and not literal keys.
	 */
	static final String ARGUMENT_KEY_USER_ID 				= String.valueOf(ChallengeUserActivity.class) + ".USER_ID";
	static final String ARGUMENT_KEY_POTENTIAL_OPPONENTS 	= String.valueOf(ChallengeUserActivity.class) + ".POTENTIAL_OPPONENTS";

	private User user;
	private DatabaseHandler mDatabaseHandler;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qk_list);

		mDatabaseHandler = new DatabaseHandler(this);

		// The launching intent is expected to carry extras, because both keys below are read from
		// them.
		Bundle extras = getIntent().getExtras();

		// Bundle.getLong returns 0 when the key is absent.
		long userId = extras.getLong(ARGUMENT_KEY_USER_ID);
		user = mDatabaseHandler.getUser(userId);

		// The list may be null when the extra is missing. Each entry is cast to User, so every
		// element must be a User parcel.
		List<Parcelable> potentialOpponentParcels = extras.getParcelableArrayList(ARGUMENT_KEY_POTENTIAL_OPPONENTS);

		List<UserListData> potentialOpponents = new ArrayList<>();
		if(potentialOpponentParcels != null) {
			for(Parcelable parcelable : potentialOpponentParcels) {
				User potentialOpponent = (User) parcelable;
				if(potentialOpponent != null) {
					potentialOpponents.add(new UserListData(potentialOpponent, UserListData.UserListType.FRIEND));
				}
			}
		}

		ListView listView = (ListView) findViewById(R.id.basicList);
		// The padding header and footer are added before setAdapter, which older Android versions
		// require for ListView header and footer views.
		listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		UserListAdapter userListAdapter = new UserListAdapter(this, potentialOpponents, this);
		// This header belongs to the adapter and carries the random-opponent text. It is separate
		// from the padding views above.
		QkHeaderView header = new QkHeaderView(this, R.string.search_random_opponent, 0);
		userListAdapter.setQkHeaderView(header);
		listView.setAdapter(userListAdapter);
	}

	@Override
	public void onUserListClick(@NonNull UserListData userListData) {
		final User potentialOpponent = userListData.user;

		// Picking yourself only shows an OK dialog and starts nothing.
		if(potentialOpponent.getId() == user.getId()) {
			final CustomDialog dialog = QkHelper.getCustomOkDialog(this, getText(R.string.search_no_split_person), getText(R.string.search_cant_play_yourself));
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.show();
				}
			});
		} else {
			// The chosen opponent is stored as recently challenged before the mode selector opens.
			QkSettingsHelper.setRecentlyChallengedUser(this, potentialOpponent);

			AbstractFacebookLoggerDelegate loggerDelegate = FacebookLoggerDelegateProvider.newLogger(this);
			QkSettingsHelper qkSettingsHelper = mDatabaseHandler.getSettings();
			FbEventsHelper.startedGame(loggerDelegate, qkSettingsHelper, FbEventsHelper.StartedGameValues.FIND_OPPONENT);

			QkPermissionsHelper.openGameModeSelector(this, user, potentialOpponent, mDatabaseHandler);
		}
	}
}
