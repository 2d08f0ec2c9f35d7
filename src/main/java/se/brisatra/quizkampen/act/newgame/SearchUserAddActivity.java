/*
 * Searches for players by name and lets the user challenge or befriend a result. Submitting a
 * query calls the search API. The response's "users" array is parsed, and the entries are either
 * put into the shared users list behind the adapter or replaced by a "no hits" text. Tapping a row
 * opens the game-mode selector against that user, after recording them as recently challenged and
 * logging a started-game event. Choosing yourself shows a dialog instead. A row's untoggled button
 * runs the add-friend permission check.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class SearchUserAddActivity extends QkBackgroundActivity implements SearchView.OnQueryTextListener {

    /**
     * JSON key of the result array in the search response.
     */
    private static final String KEY_SEARCH_RESULT = "users";

    private ArrayList<UserListData> users;
    private UserListAdapter searchUserAdapter;
    private QkSettingsHelper qkSettingsHelper;

    private TextView noResult;
    private DatabaseHandler dbHandler;
    private User user;
    private ListView listView;

    private Activity activity;
    private AbstractFacebookLoggerDelegate logger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = FacebookLoggerDelegateProvider.newLogger(this);
        dbHandler = new DatabaseHandler(this);
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);
        qkSettingsHelper = dbHandler.getSettings();
        // Kept so the anonymous listeners below can pass an Activity to helpers and dialogs.
        activity = this;
        setContentView(R.layout.search_user);

        noResult = (TextView) findViewById(R.id.noResultText);
        noResult.setText(R.string.search_no_hits);

        SearchView searchView = (SearchView) findViewById(R.id.searchView1);
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);
        searchView.requestFocus();
        searchView.setOnQueryTextListener(this);

        users = new ArrayList<UserListData>();

        listView = (ListView) findViewById(R.id.basicList);
        // Header and footer padding views of the top-margin height keep the first and last rows
        // clear of the list edges.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        // The adapter keeps a reference to users, so each response refreshes the list by clearing
        // and refilling that same ArrayList.
        searchUserAdapter = new UserListAdapter(this, users, onUserListClickListener);

        searchUserAdapter.setQkHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        searchUserAdapter.setEditMode(editUserModeClick);

        listView.setAdapter(searchUserAdapter);
    }

    private void searchForUser(String query) {

        // The request runs asynchronously. Only the success path is handled here, and UI fields
        // are updated from that callback.
        QkApiWrapper.getInstance(this).searchForUser(query).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject jsonObject) {

                // optJSONArray yields null when "users" is absent. The list then stays empty and
                // the "no hits" text is shown.
                JSONArray usersObject = jsonObject.optJSONArray(KEY_SEARCH_RESULT);
                List<User> userList = new ArrayList<User>();
                if (usersObject != null) {

                    for (int i = 0; i < usersObject.length(); i++) {
                        // A malformed entry is skipped on its own, so one bad user does not
                        // discard the rest.
                        try {
                            JSONObject userJson = usersObject.getJSONObject(i);
                            User user = QkGaeJsonHelper.userFromJson(userJson);
                            userList.add(user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                noResult.setVisibility(View.GONE);
                // Earlier results are dropped on every response, so consecutive searches never
                // accumulate rows.
                users.clear();
                if (!userList.isEmpty()) {
                    noResult.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    for (User user : userList) {
                        users.add(new UserListData(user, UserListData.UserListType.SEARCH));
                    }
                } else {
                    noResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                searchUserAdapter.notifyDataSetChanged();

                // When the response also carries a "user" object, it is handed to saveUserRequest
                // together with the whole response.
                if (jsonObject.optJSONObject("user") != null) {
                    QkGaeJsonHelper.saveUserRequest(SearchUserAddActivity.this, jsonObject, dbHandler);
                }
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String searchText) {
        // Returning false leaves text edits to the SearchView, so a search only fires on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String searchText) {
        searchForUser(searchText);
        // Returning true marks the query as handled, so the SearchView skips its default submit
        // action.
        return true;
    }

    final EditUserModeClick editUserModeClick = new EditUserModeClick() {

        @Override
        public void onUnToggledButtonClick(View view, User user) {

            // Passes the logged-in user (the outer field) and the tapped user, which shadows it
            // inside this method.
            QkPermissionsHelper.checkAddFriendPermissions(dbHandler, SearchUserAddActivity.this.user, user, activity);
        }

        @Override
        public void onToggledButtonClick(View view, User user) {
            // NOT USED!
        }
    };


    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData clickedUser) {
            User user = clickedUser.user;
            // Don't accept that the player wants to play against himself.
            if (user.getId() == SearchUserAddActivity.this.user.getId()) {
                final CustomDialog dialog = QkHelper.getCustomOkDialog(activity, activity.getText(R.string.search_no_split_person),
                        activity.getText(R.string.search_cant_play_yourself));
                // The dialog is built here but shown through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                });
            } else {
                // The opponent is stored as recently challenged and the event is logged before the
                // mode selector opens.
                QkSettingsHelper.setRecentlyChallengedUser(SearchUserAddActivity.this, user);

                FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FIND_OPPONENT);
                QkPermissionsHelper.openGameModeSelector(activity, SearchUserAddActivity.this.user, user, dbHandler);
            }
        }
    };
}
