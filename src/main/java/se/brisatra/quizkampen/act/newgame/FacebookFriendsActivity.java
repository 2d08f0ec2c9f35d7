/*
 * Lists the player's Facebook friends who also have game accounts and lets the player challenge
 * one of them. On create it either starts a Facebook login or asks whether to connect. A
 * successful login is checked against the Facebook id stored on the user, or it is linked through
 * the game API when none is stored, and then the Facebook helper is asked for friends. Each friend
 * page arrives in friendListReceived, which asks the game server which ids belong to players and
 * appends those rows to the shared friends list behind the adapter. Scrolling to the end requests
 * the next page, and the action-bar button unlinks Facebook from the account.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.facebook.AbstractFacebookHelper;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;

public class FacebookFriendsActivity extends QkBackgroundActivity implements QkFacebookListener, AbsListView.OnScrollListener {

	/**
	 * JSON key of the array of matched users in the server's search response.
	 */
	public static final String KEY_FACEBOOK_SEARCH_RESULT = "friends";

	private DatabaseHandler dbHandler;
	private QkSettingsHelper qkSettingsHelper;
	private User user;
	private ImageView infoBtn;
	/**
	 * Backing list given to userListAdapter. Rows are added to it in place before the adapter is
	 * notified, so the field must keep the same list instance.
	 */
	private ArrayList<UserListData> friends;
	private ListView listView;
	private UserListAdapter userListAdapter;
	private AbstractFacebookHelper mFacebookHelper;
	private AbstractFacebookLoggerDelegate logger;
	private TextView facebookEmptyView;

	/**
	 * Holds the lastItem value that last triggered a page request, so repeated onScroll calls at
	 * the same end position request only once. It starts at 0.
	 */
	private int preLastItem;

	final UserListAdapter.OnUserListClickListener onUserListClickListener =
		new UserListAdapter.OnUserListClickListener() {
			@Override
			public void onUserListClick(final UserListData userListData) {

			// The click sound plays for every row tap, including a self-challenge that gets
			// refused.
			SoundHandler.getInstance(FacebookFriendsActivity.this).playSound(FacebookFriendsActivity.this, SoundHandler.SOUND_CELL_CLICK);
			final User potentialOpponent = userListData.user;

			if (potentialOpponent.getId() != user.getId()) {

				FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FACEBOOK_FRIEND);

				QkPermissionsHelper.openGameModeSelector(FacebookFriendsActivity.this, user, potentialOpponent, dbHandler);
			} else {
				final CustomDialog dialog = QkHelper.getCustomOkDialog(FacebookFriendsActivity.this, getText(R.string.search_no_split_person), getText(R.string.search_cant_play_yourself));
				runOnUiThread(new Runnable() {
					public void run() {
						dialog.show();
					}
				});
			}
		}
	};

	/**
	 * Called after login when the account already has a Facebook id. Friends load only if the
	 * logged-in Facebook id matches; a different Facebook account opens the switch dialog instead.
	 */
	private void checkFacebookIdSameAsLoggedIn(String facebookId, String name) {
		if (user.getFacebookId().equals(facebookId)) {
			fetchFriendList();
		}
		else {
			showSwitchFacebookDialog(facebookId, name);
		}
	}

	private void fetchFriendList() {
		// The request is posted to the main looper so it runs on the UI thread whatever thread the
		// caller is on, such as an API callback. It does nothing if no helper has been created
		// yet.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(mFacebookHelper != null) {
					mFacebookHelper.makeFriendsRequest();
				}
			}
		});
	}

	private void openFacebookConnection() {
		// A new helper replaces any earlier one. Login results come back through onActivityResult
		// and this activity's QkFacebookListener callbacks.
		mFacebookHelper = new FacebookHelper(this);
		mFacebookHelper.login(this);
	}

	private void showConnectToFacebookDialog() {
		final CustomDialog dialog = new CustomDialog.Builder(this)
				.withTitle(R.string.search_no_fb)
				.withText(R.string.search_want_fb_connect)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View view) {
						// There is nothing to list without Facebook, so declining closes the
						// screen.
						finish();
					}
				}, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View view) {
						openFacebookConnection();
					}
				}, true, false)
				.build();

		runOnUiThread(new Runnable() {

			public void run() {
				dialog.show();
			}
		});
	}

	/**
	 * Shown when the player says No to switching accounts. OK logs out of Facebook, while Cancel
	 * leaves the screen.
	 */
	private void showInfo() {

		final CustomDialog dialog = new CustomDialog.Builder(this)
				.withTitle(R.string.search_other_fb)
				.withText(R.string.search_logout_fb_explain)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_cancel), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View view) {
						finish();
					}
				}, true, false)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_ok), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View view) {
						mFacebookHelper.logout();
					}
				}, true, false)
				.build();

		runOnUiThread(new Runnable() {
			public void run() {
				dialog.show();
			}
		});
	}

	private void showSwitchFacebookDialog(String fid, String realName) {
		// The "XX" placeholder in the explanation text is replaced with the Facebook display name.
		String textWithName = getResources().getString(R.string.search_other_fb_explain).replace("XX", realName);

		final String facebookId = fid;

		// Closing this dialog finishes the activity, No leads to showInfo, and Yes links the newly
		// logged-in Facebook id to the account.
		final CustomDialog switchDialog = new CustomDialog.Builder(this)
			.withTitle(R.string.search_other_fb)
			.withText(R.string.search_other_fb_explain)
			.withText(textWithName)
			.setShowClose(true)
			.setCloseListener(new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View view) {
					finish();
				}
			}, false)
			.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View view) {
					showInfo();
				}
			}, true, false)
			.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
				@Override
				public void onClick(@NonNull View view) {
					updateUserWithFacebookId(facebookId);
				}
			}, true, false)
			.build();

		runOnUiThread(new Runnable() {
			public void run() {
				switchDialog.show();
			}
		});
	}

	/**
	 * Links the Facebook id to the game account using the current Facebook access token, and a
	 * null id sends nothing. On success it saves the returned user, shows the unlink button and
	 * loads friends.
	 */
	private void updateUserWithFacebookId(final String facebookId) {
		if(facebookId != null) {
			QkApiWrapper api = QkApiWrapper.getInstance(this);
			api.addFacebookId(this, facebookId, AccessToken.getCurrentAccessToken().getToken())
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
					@Override
					protected void onApiSuccess(JSONObject response) {
						QkGaeJsonHelper.saveUserRequest(FacebookFriendsActivity.this, response, dbHandler);
						// User is updated
						user = dbHandler.getUser(user.getId());
						infoBtn.setVisibility(View.VISIBLE);
						fetchFriendList();
					}
				});
		}
	}

	/* Overrides */

	@Override
	public void connectionError() {

		// The dialog is built and shown on the UI thread, and dismissing it closes the activity
		// with its exit transition.
		FacebookFriendsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				new CustomDialog.Builder(FacebookFriendsActivity.this)
						.withTitle(R.string.error_oops_title)
						.withText(R.string.error_oops_mess)
						.setDismissListener(new Runnable() {
							@Override
							public void run() {
								supportFinishAfterTransition();
							}
						})
						.addButton(CustomDialog.Builder.ACTION_POSITIVE, FacebookFriendsActivity.this.getString(R.string.general_ok), null, true, true)
						.build()
						.show();
			}
		});

	}

	@Override
	public void facebookLoginSucceeded(String facebookId, String token, String name, String email) {

		// An account with no Facebook id is linked to the one just logged in. An account that
		// already has one is compared against it.
		if (user.isConnectedToFacebook()) {
			checkFacebookIdSameAsLoggedIn(facebookId, name);
		}
		else {
			updateUserWithFacebookId(facebookId);
		}
	}

	@Override
	public void fetchUserInfoFinished() {
	}

	@Override
	public void fetchUserInfoStart() {
	}

	@Override
	public void friendListReceived(List<String> idsString, final Map<String, String> fidRealNameMap, List<FacebookFriend> friendList) {

		QkApiWrapper api = QkApiWrapper.getInstance(this);
		// The page's Facebook ids are sent to the game server, which returns only those that
		// belong to registered players.
		api.searchForFacebookUsers(AccessToken.getCurrentAccessToken().getToken(), idsString)
			.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onFinish() {
				super.onFinish();
				fetchUserInfoFinished();
			}

			@Override
			protected void onApiSuccess(JSONObject response) {
				JSONArray usersInDb = response.optJSONArray(KEY_FACEBOOK_SEARCH_RESULT);

				List<FacebookFriend> finalList = new ArrayList<FacebookFriend>();

				if (usersInDb != null) {
					for (int i = 0; i < usersInDb.length(); ++i) {
						// This local user shadows the activity's user field, so inside the loop it
						// means the matched friend.
						User user = QkGaeJsonHelper.userFromJson(usersInDb.optJSONObject(i));
						String facebookId = user.getFacebookId();
						// realName is null when the returned id is not in the map.
						String realName = fidRealNameMap.get(facebookId);

						user.setRealName(realName);
						// Every user the server returns counts as a player.
						finalList.add(new FacebookFriend(user, FacebookFriendType.PLAYER));
					}
				}

				// Close the empty TextView
				facebookEmptyView.setVisibility(View.GONE);

				// Rows are appended and never replaced, so each page adds to earlier ones. When no
				// players have been loaded at all, the empty view shows and the list is hidden.
				if (!finalList.isEmpty()) {
					facebookEmptyView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					for (FacebookFriend quizKampenFriend : finalList) {
						friends.add(new UserListData(quizKampenFriend.getFriend(), UserListData.UserListType.FB_FRIEND));
					}
				} else if (friends.isEmpty()) {
					// Show empty view
					facebookEmptyView.setVisibility(View.VISIBLE);
					// The list stays visible after an empty page if earlier pages already added
					// rows.
					listView.setVisibility(View.GONE);
				}

				// Set the data
				userListAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void initActionBar() {
		// The unlink button stays hidden until the account has a Facebook id.
		// updateUserWithFacebookId makes it visible after linking.
		infoBtn = new ImageView(this);
		infoBtn.setImageResource(R.drawable.actionbar_trash_selector);

		if (!user.isConnectedToFacebook()) {
			infoBtn.setVisibility(View.GONE);
		}
		
		infoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeFacebookConnection();
			}
		});

		ArrayList<ImageView> imgViews = new ArrayList<>();
		imgViews.add(infoBtn);
		generateActionBar(imgViews);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed to the Facebook helper so its login flow can finish, once a helper
		// exists.
		super.onActivityResult(requestCode, resultCode, data);
		if(mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCancel() {
		// A cancelled Facebook login closes the screen.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dbHandler = new DatabaseHandler(this);

		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// The user id comes under DatabaseHandler.KEY_USER_ID, unlike the key used by
		// ChallengeUserActivity.
		long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
		user = dbHandler.getUser(userId);
		qkSettingsHelper = dbHandler.getSettings();

		logger = FacebookLoggerDelegateProvider.newLogger(this);

		setContentView(R.layout.qk_list_with_empty);

		// Login starts here, but friendListReceived writes to friends, the empty view, the list
		// and the adapter set up below. Those are all in place once onCreate returns.
		if (user.isConnectedToFacebook()) {
			openFacebookConnection();
		}
		else {
			showConnectToFacebookDialog();
		}

		friends = new ArrayList<UserListData>();
		facebookEmptyView = (TextView) findViewById(R.id.noResultText);
		facebookEmptyView.setText(R.string.search_no_fb_friends);
		listView = (ListView) findViewById(R.id.basicList);
		listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
		listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

		userListAdapter = new UserListAdapter(this, friends, onUserListClickListener);
		QkHeaderView header = new QkHeaderView(this, R.string.search_fb_friends, 0);
		userListAdapter.setQkHeaderView(header);
		listView.setAdapter(userListAdapter);
		listView.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: firstVisibleItem 12 with visibleItemCount 8 gives lastItem 20, and with
		// totalItemCount 20 that is the end of the list. totalItemCount includes the padding
		// header and footer.
		final int lastItem = firstVisibleItem + visibleItemCount;

		// Request the next page once when the end of the list is reached
		if (visibleItemCount > 2 && lastItem == totalItemCount) {
			if (preLastItem != lastItem) {
				mFacebookHelper.makeFriendsRequestNextPage();
				preLastItem = lastItem;
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}


	/**
	 * Asks for confirmation before unlinking, and No only dismisses the dialog. Yes removes the
	 * Facebook id on the server, then clears it on the local user, saves the user and closes the
	 * screen.
	 */
	public void removeFacebookConnection() {
		final CustomDialog dialog = new CustomDialog.Builder(this)
			.withTitle(R.string.search_remove_fb_title)
			.withText(R.string.search_remove_fb_text)
			.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
			.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View view) {
				QkApiWrapper api = QkApiWrapper.getInstance(FacebookFriendsActivity.this);
				api.removeFacebookId()
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(FacebookFriendsActivity.this) {
					@Override
					protected void onApiSuccess(JSONObject response) {
						user.setFacebookId(null);
						dbHandler.saveUser(user);
						finish();
					}
				});
			}
		}, true, false).build();

		runOnUiThread(new Runnable() {
			public void run() {
				dialog.show();
			}
		});
	}
}
