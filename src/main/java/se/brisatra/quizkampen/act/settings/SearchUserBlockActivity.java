/*
 * Lets a user pick another player to block, either from a prepared list of candidates or by
 * running a search query against the server. On creation the list is filled from
 * DeclinedOpponents.getBlockCandidates, which is given the declined opponents, the users already
 * blocked and the user's games. Submitting a query replaces that list with the server's result.
 * Tapping a row other than the user's own opens a confirmation dialog. Confirming sends the block
 * request to the API, records the block in the local database on success and closes the screen.
 * The users list is shared by the adapter and the search callback, which edits it in place and
 * then notifies the adapter.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.User;

public class SearchUserBlockActivity extends QkBackgroundActivity implements SearchView.OnQueryTextListener {

    /**
     * JSON key under which the search response holds the matched user, as a single object rather
     * than an array.
     */
    private static final String KEY_SEARCH_RESULT = "u";

    private DatabaseHandler dbHandler;
    private User user;
    private UserListAdapter searchUserAdapter;
    private TextView noResult;
    /**
     * Backing list owned by searchUserAdapter. It is assigned once and then changed in place, so
     * the adapter keeps working on the same instance.
     */
    private ArrayList<UserListData> users;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHandler = new DatabaseHandler(this);

        // Requires extras on the launching Intent; a missing key gives id 0 from getLong.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);

        user = dbHandler.getUser(userId);


        setContentView(R.layout.search_user);

        noResult = (TextView) findViewById(R.id.noResultText);
        noResult.setText(R.string.search_no_hits);
        SearchView sv = (SearchView) findViewById(R.id.searchView1);
        // Shows the query field expanded rather than as an icon, so the user can type right away.
        sv.setIconifiedByDefault(false);
        sv.setFocusable(true);

        sv.setOnQueryTextListener(this);

        ArrayList<User> intermediate = DeclinedOpponents.getBlockCandidates(
                DeclinedOpponents.getDeclinedOpponents(this),
                dbHandler.getBlockedUsers(user.getId()),
                dbHandler.getGames(user));

        users = new ArrayList<UserListData>();
        // A null candidate list is treated as empty, leaving no rows until a search is run.
        if (intermediate != null) {
            for (User u : intermediate) {
                users.add(new UserListData(u, UserListData.UserListType.SEARCH));
            }
        }

        listView = (ListView) findViewById(R.id.basicList);

        listView.addHeaderView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0,
                (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        searchUserAdapter = new UserListAdapter(this, users, onUserListClickListener);

        listView.setAdapter(searchUserAdapter);

    }

    /**
     * Set up in a field initializer, so the listener already exists when onCreate hands it to the
     * adapter.
     */
    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {
        @Override
        public void onUserListClick(UserListData userToAdd) {
            // Compares ids, not objects, so a row for the signed-in user does nothing and this
            // path never asks users to block themselves.
            if (user.getId() != userToAdd.user.getId()) {
                getCustomDialog(userToAdd.user).build().show();
            }
        }
    };

    private void blockUser(final User rowUser) {
        // Only success is handled here. The local block record is written only after the server
        // accepts the request, and finish then returns to the previous screen.
        QkApiWrapper.getInstance(this).addBlockedUser(rowUser).enqueue(new QkErrorAgnosticCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject json) {
                dbHandler.addBlockedUser(user, rowUser);
                finish();
            }
        });
    }

    /**
     * Builds the confirmation dialog naming the player but does not show it. Only the positive
     * button has a listener, and it calls blockUser.
     */
    private CustomDialog.Builder getCustomDialog(@NonNull final User rowUser) {
        return new CustomDialog.Builder(this)
                .withTitle(R.string.search_block_player)
                .withText(getString(R.string.block_player_mess, rowUser.getName()))
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getText(R.string.general_cancel),
                        null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getText(R.string.general_yes),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View v) {
                                blockUser(rowUser);
                            }
                        }, true, true);
    }

    private void searchForuser(String query) {
        QkApiWrapper.getInstance(this).searchForUser(query).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject json) {
                // optJSONObject returns null when the key is missing or is not an object, which
                // counts as no hit, so each search finds at most one user.
                JSONObject searchResult = json.optJSONObject(KEY_SEARCH_RESULT);

                List<User> usersFound = new ArrayList<User>();
                if (searchResult != null) {
                    User rowUser = QkGaeJsonHelper.userFromJson(searchResult);
                    usersFound.add(rowUser);
                }

                noResult.setVisibility(View.GONE);
                // Clears the list before filling it, so a search result replaces the initial
                // candidates instead of being added to them.
                users.clear();
                if (!usersFound.isEmpty()) {
                    noResult.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    // The loop variable shadows the user field: inside the loop it is the found
                    // user, not the signed-in one.
                    for (User user : usersFound) {
                        users.add(new UserListData(user, UserListData.UserListType.SEARCH));
                    }
                } else {
                    // With no hit the list is hidden and the no-result text is shown; the next
                    // search that finds someone makes the list visible again.
                    noResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }
                searchUserAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default handling; no search runs until the
        // query is submitted.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        searchForuser(query);
        return true;
    }
}
