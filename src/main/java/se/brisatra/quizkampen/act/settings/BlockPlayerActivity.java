/*
 * Shows the user's blocked players as a list that starts with a row for blocking someone new,
 * which opens SearchUserBlockActivity. onCreate loads the user from the local database by the id
 * in the intent extras and wires the adapter, the header's edit toggle and the click handlers.
 * onResume rebuilds the shared blockedPlayers list from the database each time the screen returns,
 * so blocks added on the search screen show up. Unblocking in edit mode calls the server first,
 * and only on success removes the relation from the database and the row from the list.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class BlockPlayerActivity extends QkBackgroundActivity {
	/**
	 * Backing list shared by reference with the adapter and mutated in place; after onResume,
	 * index 0 is the block button row, followed by one BLOCKED row per blocked user.
	 */
	private ArrayList<UserListData> blockedPlayers;
	private UserListAdapter blockedPlayerListAdapter;

	private DatabaseHandler dbHandler;
	private User user;

	/**
	 * Triggered when a user is clicked. Checks which type was clicked, and routes to the correct activity.
	 */
	final UserListAdapter.OnUserListClickListener onUserListClickListener =
			data -> {
				// Only the block button row reacts here; taps on blocked-user rows do nothing.
				if (data.type == UserListData.UserListType.BLOCK_BUTTON) {
					SoundHandler.getInstance(BlockPlayerActivity.this).playSound(BlockPlayerActivity.this, SoundHandler.SOUND_CELL_CLICK);
					Intent i = new Intent(BlockPlayerActivity.this, SearchUserBlockActivity.class);
					// Passes the owner's id on under the same key this activity reads in onCreate.
					i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					startActivity(i);
				}
			};

	/**
	 * Unblocks the user, updates listview.
	 */
	final EditUserModeClick editUserModeClick = new EditUserModeClick() {

		@Override
		public void onUnToggledButtonClick(View v, User friend) {

		}

		@Override
		public void onToggledButtonClick(View v, final User target) {
			QkApiWrapper
					.getInstance(BlockPlayerActivity.this)
					.removeBlockedUser(target)
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(BlockPlayerActivity.this) {
						@Override
						protected void onApiSuccess(JSONObject data) {
							// Local state changes only after the server confirms the unblock; on
							// failure nothing is removed here.
							dbHandler.removeBlockedUser(user.getId(), target.getId());
							removeUserListData(target);
						}
					});
		}
	};

	/**
	 * Sets the edit mode of all user list data.
	 */
	final ToggleEditModeClick toggleEditModeClick = new ToggleEditModeClick() {

		@Override
		public void onToggleButtonClick(int mode) {
			// The header toggle forwards its mode unchanged, so one tap switches the edit mode of
			// every row at once.
			blockedPlayerListAdapter.setEditMode(mode);
		}

	};

	/**
	 * Helper function to remove a blocked user from the listadapter.
	 */
	private void removeUserListData(User user) {
		// Rows are matched by user id, and rows without a user, such as the button row, are
		// skipped; -1 means no match, and then the list and adapter are left untouched.
		int index = -1;
		for (int i = 0; i < blockedPlayers.size(); i++) {
			User usr = blockedPlayers.get(i).user;
			if (usr != null && usr.getId() == user.getId()) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			blockedPlayers.remove(index);
			blockedPlayerListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dbHandler = new DatabaseHandler(this);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry an extras bundle; if KEY_USER_ID is missing, getLong
		// returns 0.
		long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(userId);

		setContentView(R.layout.qk_list);
		ListView lv = (ListView) findViewById(R.id.basicList);
		//Space view for the top and bottom
		View space = new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0);
		View spaceEnd = new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0);
		// The padding views add a qk_top_margin gap above the first row and below the last.
		lv.addHeaderView(space);
		lv.addFooterView(spaceEnd);

		blockedPlayers = new ArrayList<>();
		blockedPlayerListAdapter = new UserListAdapter(this, blockedPlayers, onUserListClickListener);
		blockedPlayerListAdapter.setEditMode(editUserModeClick);
		QkHeaderView qkHeaderView = new QkHeaderView(this, R.string.search_block_list, 0);
		qkHeaderView.setEditMode(toggleEditModeClick);
		blockedPlayerListAdapter.setQkHeaderView(qkHeaderView);
		lv.setAdapter(blockedPlayerListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing before refilling keeps repeated resumes from duplicating rows and drops anyone
		// unblocked elsewhere.
		blockedPlayers.clear();
		//Button for blocking another player.
		blockedPlayers.add(new UserListData(UserListData.UserListType.BLOCK_BUTTON));

		ArrayList<User> users = dbHandler.getBlockedUsers(user.getId());
		// A null result is treated as no blocked users, leaving only the button row.
		if (users != null) {
			for (User u : users) {
				blockedPlayers.add(new UserListData(u, UserListData.UserListType.BLOCKED));
			}
		}
		blockedPlayerListAdapter.notifyDataSetChanged();
	}
}
