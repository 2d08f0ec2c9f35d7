/*
 * Links the signed-in player to a VK account and lists those VK friends who also play, so one can
 * be tapped to start a game. onCreate loads the user by the id in the launching intent, then
 * either starts the VK login through VkHelper or first asks whether to connect. The login result
 * comes back through vkLoginSucceeded. It registers a new VK id with the server or, when another
 * id is already stored, asks whether to switch. Once the ids agree, makeFriendsRequest queries the
 * server and refills the friends list that the adapter shows.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;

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
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.vk.QkVkListener;

public class VkFriendsActivity extends QkBackgroundActivity implements QkVkListener {

    /**
     * JSON key under which the server's VK search response carries the array of friend entries
     * that makeFriendsRequest reads.
     */
    public static final String KEY_VK_SEARCH_RESULT = "friends";


    /**
     * The signed-in player, loaded in onCreate and reloaded after the server stores a new VK id;
     * its stored VK id decides which path a login takes.
     */
    private User user;
    private TextView vkEmptyView;
    private ListView listView;
    private DatabaseHandler dbHandler;
    private UserListAdapter userListAdapter;
    /**
     * Backing list shared with userListAdapter; makeFriendsRequest clears and refills this same
     * instance, so the adapter must be notified after each change rather than given a new list.
     */
    private ArrayList<UserListData> friends;
    /**
     * Action bar button that opens the remove-VK dialog; hidden while the user has no VK link and
     * made visible once a VK id is saved.
     */
    private ImageView infoBtn;
    private QkSettingsHelper qkSettingsHelper;
    private AbstractFacebookLoggerDelegate logger;
    /**
     * Created in openVkConnection and null until a login starts, so onActivityResult forwards
     * results only once it exists.
     */
    private VkHelper mVkHelper;

    /**
     * Used when the user already has a VK id stored: a matching login goes straight to the friend
     * fetch, and a different one asks whether to replace the stored id.
     */
    private void checkVkIdSameAsLoggedIn(String vkId, String name) {
        if (user.getVkId().equals(vkId)) {
            fetchFriendList();
        } else {
            showSwitchVkDialog(vkId, name);
        }
    }

    /**
     * Posts the request onto the main looper so it runs on the UI thread even when invoked from a
     * network or SDK callback.
     */
    private void fetchFriendList() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                makeFriendsRequest();
            }
        });
    }

    /**
     * Each call builds a fresh helper with this activity as both context and listener, so login
     * results arrive through the QkVkListener methods below.
     */
    private void openVkConnection() {
        mVkHelper = new VkHelper(this, this);
        mVkHelper.login();
    }

    /**
     * Shown when the user has no VK link; declining closes the screen, and accepting starts the VK
     * login.
     */
    private void showConnectToVkDialog() {
        final CustomDialog customDialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_no_vk)
                .withText(R.string.search_want_vk_connect)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        openVkConnection();
                    }
                }, true, false)
                .build();

        // Showing is posted to the UI thread; every dialog in this screen follows the same
        // pattern.
        runOnUiThread(new Runnable() {
            public void run() {
                customDialog.show();
            }
        });
    }

    /**
     * Reached by refusing the VK switch: cancel closes the screen, and OK logs out of VK through
     * the helper.
     */
    private void showInfo() {
        final CustomDialog customDialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_fb)
                .withText(R.string.search_logout_fb_explain)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        mVkHelper.logout();
                    }
                }, true, false)
                .build();

        runOnUiThread(new Runnable() {
            public void run() {
                customDialog.show();
            }
        });
    }

    /**
     * Offered when the VK account just logged in differs from the one stored on the user. Yes
     * saves the new id on the server, no leads to showInfo, and closing the dialog ends the
     * screen.
     */
    private void showSwitchVkDialog(final String vkId, String name) {
        // Every occurrence of the literal XX in the localized text is replaced with the VK account
        // name.
        String text = getResources().getString(R.string.search_other_vk_explain).replace("XX", name);

        final CustomDialog customDialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_other_vk)
                .withText(R.string.search_other_vk_explain)
                .withText(text)
                .setShowClose(true)
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        finish();
                    }
                }, false)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        showInfo();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        updateUserWithVkId(vkId);
                    }
                }, true, false)
                .build();

        runOnUiThread(new Runnable() {
            public void run() {
                customDialog.show();
            }
        });
    }

    /**
     * Sends the VK id with the current VK access token to the server; a null id does nothing. On
     * success the response is written to the database and the user is reloaded from it, then the
     * friend list is fetched with the new id.
     */
    private void updateUserWithVkId(String vkId) {
        if (vkId != null) {

            // Create async connection
            QkApiWrapper.getInstance(this).addVkId(
                    VkFriendsActivity.this,
                    vkId,
                    VKAccessToken.currentToken().accessToken)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                @Override
                protected void onApiSuccess(JSONObject responseBody) {
                    QkGaeJsonHelper.saveUserRequest(VkFriendsActivity.this, responseBody, dbHandler);
                    // The reload makes user.getVkId() and isConnectedToVk() reflect what the
                    // server stored, which makeFriendsRequest and later logins read.
                    user = dbHandler.getUser(user.getId());
                    infoBtn.setVisibility(View.VISIBLE);

                    fetchFriendList();
                }
            });

        }
    }


    /**
     * Listener hooks with no work to do here; fetchUserInfoFinished is still called when a friend
     * request finishes.
     */
    @Override
    public void fetchUserInfoStart() {
    }

    @Override
    public void fetchUserInfoFinished() {
    }

    /**
     * Builds a single action bar button that asks to remove the VK link. It reads
     * user.isConnectedToVk(), so user must already be loaded when this runs.
     */
    @Override
    public void initActionBar() {
        infoBtn = new ImageView(this);
        infoBtn.setImageResource(R.drawable.actionbar_trash_selector);

        if (!user.isConnectedToVk()) {
            infoBtn.setVisibility(View.GONE);
        }

        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeVkConnection();
            }
        });

        ArrayList<ImageView> btnList = new ArrayList<>();
        btnList.add(infoBtn);

        generateActionBar(btnList);
    }

    /**
     * Asks the server which of the user's VK friends are players, using the current VK token and
     * the stored VK id. Each array entry with a user_dict becomes a PLAYER VkFriend whose real
     * name is its VK first and last name joined by a space. The result replaces the adapter's rows
     * and switches between the list and the empty view.
     */
    public void makeFriendsRequest() {
        // Create async connection
        QkApiWrapper.getInstance(this).searchForVkUsers(
                VKAccessToken.currentToken().accessToken, user.getVkId()
        ).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                // A missing or non-array value gives null, which is handled below as an empty
                // result.
                JSONArray jsonArray = responseBody.optJSONArray(VkFriendsActivity.KEY_VK_SEARCH_RESULT);

                List<VkFriend> mVkSearchResult = new ArrayList<>();

                if (jsonArray != null) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        // Obtain friend JSON to extract *user_dict*
                        JSONObject jsonObjectFriend = jsonArray.optJSONObject(index);
                        String first_name = jsonObjectFriend.optString("first_name");
                        String last_name = jsonObjectFriend.optString("last_name");

                        // Only entries carrying a user_dict are kept, so friends without a game
                        // account are left out; for example, three entries with one user_dict
                        // yield one row.
                        if (jsonObjectFriend.has("user_dict")) {
                            User usr = QkGaeJsonHelper.userFromJson(jsonObjectFriend.optJSONObject("user_dict"));
                            usr.setRealName(first_name + " " + last_name);
                            VkFriend vkFriend = new VkFriend(usr, VkFriendType.PLAYER);
                            mVkSearchResult.add(vkFriend);
                        }
                    }
                }

                vkEmptyView.setVisibility(View.GONE);
                // The list is refilled in place because the adapter holds this same instance.
                friends.clear();

                if (!mVkSearchResult.isEmpty()) {
                    vkEmptyView.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    for (VkFriend mPlayer : mVkSearchResult) {
                        // The VkFriend wrapper is dropped here and only its User is kept, shown
                        // with UserListData's FB_FRIEND row type.
                        friends.add(new UserListData(mPlayer.getFriend(), UserListData.UserListType.FB_FRIEND));
                    }
                } else {
                    vkEmptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                }

                // Needed after the in-place change so the ListView redraws from the updated list.
                userListAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                fetchUserInfoFinished();
            }
        });
    }

    /**
     * The VK login can return its result as an activity result; it is passed on to the helper only
     * if a login was started.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mVkHelper != null) {
            mVkHelper.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Cancelling the VK login closes the screen.
     */
    @Override
    public void onCancel() {
        finish();
    }

    /**
     * The dialog is built and shown on the UI thread. Dismissing the error dialog in any way ends
     * the activity with its exit transition.
     */
    @Override
    public void connectionError() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        final CustomDialog customDialog = new CustomDialog.Builder(VkFriendsActivity.this)
                                .withTitle(R.string.error_oops_title)
                                .withText(R.string.error_oops_mess)
                                .setDismissListener(new Runnable() {
                                    @Override
                                    public void run() {
                                        supportFinishAfterTransition();
                                    }
                                })
                                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_ok), null, true, true)
                                .build();
                        customDialog.show();
                    }
                }
        );
    }

    /**
     * The friend list comes from the server in makeFriendsRequest, not from this callback, so the
     * data passed here is ignored.
     */
    @Override
    public void vkFriendListReceived(List<String> vkIds, Map<String, String> friendNames, List<VkFriend> startTimes) {
        // Nothing to do
    }

    /**
     * With a VK id already stored, the logged-in account is compared to it. Otherwise the new id
     * is registered directly, and its success triggers the friend fetch.
     */
    @Override
    public void vkLoginSucceeded(String vkId, String vkToken, String name, String email) {
        if (user.isConnectedToVk()) {
            checkVkIdSameAsLoggedIn(vkId, name);
        } else {
            updateUserWithVkId(vkId);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dbHandler = new DatabaseHandler(this);
        // Precondition: the launching intent must carry the KEY_USER_ID extra; without any extras
        // this line throws.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);

        user = dbHandler.getUser(userId);
        qkSettingsHelper = dbHandler.getSettings();
        logger = FacebookLoggerDelegateProvider.newLogger(this);

        setContentView(R.layout.qk_list_with_empty);

        // Decides the entry path: an existing VK link goes straight to login, otherwise the user
        // is first asked whether to connect.
        if (user.isConnectedToVk()) {
            openVkConnection();
        } else {
            showConnectToVkDialog();
        }

        friends = new ArrayList<>();

        vkEmptyView = (TextView) findViewById(R.id.noResultText);
        vkEmptyView.setText(R.string.search_no_vk_friends);

        listView = (ListView) findViewById(R.id.basicList);

        // Top-margin padding as header and footer keeps the first and last rows away from the list
        // edges.
        listView.addHeaderView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(
                new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        userListAdapter = new UserListAdapter(this, friends, onUserListClickListener);
        userListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.search_vk_friends, 0));
        listView.setAdapter(userListAdapter);
    }

    /**
     * Confirms before asking the server to drop the VK id. On success the id is cleared locally,
     * the user is saved to the database and the screen closes; choosing no just dismisses the
     * dialog.
     */
    public void removeVkConnection() {
        final CustomDialog customDialog = new CustomDialog.Builder(this)
                .withTitle(R.string.search_remove_vk_title)
                .withText(R.string.search_remove_vk_text)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {

                        // Create async connection
                        QkApiWrapper.getInstance(VkFriendsActivity.this).removeVkId()
                                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(VkFriendsActivity.this) {

                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                user.setVkId(null);
                                dbHandler.saveUser(user);
                                finish();
                            }
                        });
                    }
                }, true, false)
                .build();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customDialog.show();
            }
        });
    }


    /**
     * Handles a tap on a friend row: tapping the signed-in user shows a cannot-play-yourself
     * dialog, and any other user opens the game mode selector against that player.
     */
    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {

        @Override
        public void onUserListClick(UserListData data) {
            SoundHandler.getInstance(VkFriendsActivity.this).playSound(VkFriendsActivity.this, SoundHandler.SOUND_CELL_CLICK);

            final User player2 = data.user;
            // Compares ids because the row's User is a separate object parsed from the server
            // response.
            if (player2.getId() == user.getId()) {
                final CustomDialog customDialog = QkHelper.getCustomOkDialog(
                        VkFriendsActivity.this,
                        VkFriendsActivity.this.getText(R.string.search_no_split_person),
                        VkFriendsActivity.this.getText(R.string.search_cant_play_yourself));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        customDialog.show();
                    }
                });
            } else {
                QkPermissionsHelper.openGameModeSelector(VkFriendsActivity.this, user, player2, dbHandler);
            }
        }
    };
}
