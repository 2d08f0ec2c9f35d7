/*
 * Lets the player pick how to start a new game: challenge a recommended opponent, search for a
 * user, find social-network friends, play a bot or random opponent, or pick from their saved
 * friend list. onCreate builds one ListView from a MergeListAdapter that stacks three adapters in
 * a fixed order: the action rows, the recommended-opponents game table, and the friend list. All
 * three share one DatabaseHandler. The recommended cells and the friend rows live in lists that
 * are changed in place, and their adapters are then told to redraw. onResume rebuilds the friend
 * list each time, and removing or adding a friend also refreshes the recommended table through
 * RecommendedHelper.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable2;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.EditUserModeClick;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ToggleEditModeClick;
import se.brisatra.quizkampen.adapters.UserListAdapter;
import se.brisatra.quizkampen.adapters.UserListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.GiftPremiumButton;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Logic for the make new game activity. User can choose to challenge one of his recommended friends,
 * find a friend on facebook, find a friend on vkontakte, search for an opponent or start an online game vs a random opponent
 *
 */
public class NewGameActivity extends QkBackgroundActivity {

    /**
     * Intent extra key under which callers pass an ArrayList of parcelable User objects; onCreate
     * reads it and hands the list, possibly null if absent, to RecommendedHelper.
     */
    public static final String KEY_RECOMMENDED_OPPONENTS = "key_recommended_opponents";
    /**
     * the maximum number of recommended opponents visible in the recommended opponents game table
     */
    public static final int MAX_RECOMMENDED_OPPONENTS = 100000;

    /**
     * Opened in onCreate and closed in onDestroy; every list refresh and friend change in this
     * activity reads or writes through it.
     */
    private DatabaseHandler dbHandler;

    private User user;
    /**
     * Backing list of userListAdapter, created once in onCreate and then cleared, refilled or
     * trimmed in place, so the adapter keeps seeing the same instance.
     */
    private ArrayList<UserListData> users;

    private GameTableAdapter recommendedOpponentsAdapter;
    /**
     * Shared with both recommendedOpponentsAdapter and RecommendedHelper; the helper's refresh and
     * next/previous calls receive this same list and adapter on every call.
     */
    private ArrayList<GameTableCell> recommendedOpponentsCells;

    private UserListAdapter userListAdapter;
    private RecommendedHelper recommendedHelper;

    private QkSettingsHelper qkSettingsHelper;
    private ListView listView;
    private AbstractFacebookLoggerDelegate logger;

    /**
     * Non-null only while the tutorial is in use; onBackPressed checks it, and the layout listener
     * nulls it when no target row exists.
     */
    private TutorialGameTable2 tutorialGameTable;

    private QkIapHelper qkIapHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper gets the first chance at the result; the default handling runs only
        // if the helper is missing or reports it did not consume the result.
        if (qkIapHelper == null || !qkIapHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the tutorial overlay is active, so the tutorial cannot be left
        // halfway through.
        if (tutorialGameTable == null || !tutorialGameTable.isActive()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        //initiate database
        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();
        logger = FacebookLoggerDelegateProvider.newLogger(this);

        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), null);

        //get extras
        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the key is missing; the user is then looked up by that id.
        long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
        this.user = dbHandler.getUser(userId);
        ArrayList<User> recommendedOpponents = extras.getParcelableArrayList(KEY_RECOMMENDED_OPPONENTS);

        //initiate recommended opponents
        recommendedHelper = new RecommendedHelper(this, user, dbHandler, qkSettingsHelper, recommendedOpponents,
                nextRecommendedClick, previousRecommendedClick, MAX_RECOMMENDED_OPPONENTS);


        ArrayList<BasicListData> data = new ArrayList<BasicListData>();

        //create recommended opponents list
        recommendedOpponentsCells = new ArrayList<GameTableCell>();
        recommendedOpponentsAdapter = new GameTableAdapter(this, recommendedOpponentsCells, user);
        recommendedOpponentsAdapter.setOnGameTableClickListener(new GameTableAdapter.OnGameTableClickListener() {

            @Override
            public void onGameTableClick(GameTableCell selectedCell) {
                SoundHandler.getInstance(NewGameActivity.this).playSound(
                        NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);

                //show challenge dialog
                showChallengeOpponentDialog(selectedCell.getUser());
            }

        });
        // The header is set before the first refresh fills recommendedOpponentsCells from the
        // user's stored games.
        recommendedHelper.setRecommendedHeader(recommendedOpponentsAdapter);

        //build game table content
        recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);

        //create list action items
        data.add(new BasicListData(R.drawable.users_search_avatar, R.string.search_find_opponent, new BasicListData.Action() {

            @Override
            public void go() {
                SoundHandler.getInstance(NewGameActivity.this).playSound(
                        NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);
                Intent intent = new Intent(NewGameActivity.this, SearchUserAddActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                startActivity(intent);
            }

        },this));

        // The enterprise product shows a bot-game row in place of the social-network friend rows,
        // so the action rows differ by product.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            data.add(new BasicListData(R.drawable.users_training_avatar, R.string.bot_game, new BasicListData.Action() {

                @Override
                public void go() {
                    SoundHandler.getInstance(NewGameActivity.this).playSound(
                            NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.ENTERPRISE_BOT);

                    QkPermissionsHelper.createBotGamePermission(dbHandler, user, NewGameActivity.this);

                }

            }, this));
        } else {
            // This check and the VK check decide which rows exist, and the tutorial's child offset
            // in initTutorial relies on that row count.
            if (Build.VERSION.SDK_INT >= 8) {
                data.add(new BasicListData(R.drawable.users_facebook_avatar, R.string.search_fb_friends, new BasicListData.Action() {

                    @Override
                    public void go() {
                        SoundHandler.getInstance(NewGameActivity.this).playSound(
                                NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);

                        Intent intent = new Intent(NewGameActivity.this, FacebookFriendsActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));
            }
            if (VkHelper.shouldShowVk(this)) {
                data.add(new BasicListData(R.drawable.users_vk_avatar, R.string.search_vk_friends, new BasicListData.Action() {

                    @Override
                    public void go() {
                        SoundHandler.getInstance(NewGameActivity.this).playSound(
                                NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);

                        Intent intent = new Intent(NewGameActivity.this, VkFriendsActivity.class);
                        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        startActivity(intent);
                    }
                }, this));
            }
        }
        data.add(new BasicListData(R.drawable.users_random_avatar, R.string.search_random_opponent, new BasicListData.Action() {

            @Override
            public void go() {
                //play sound
                SoundHandler.getInstance(NewGameActivity.this).playSound(
                        NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);

                // The enterprise product asks the server for suggested opponents and opens
                // ChallengeUserActivity with them. Other products log a random-game event and open
                // the game mode selector directly.
                if (ProductHelper.getProduct(NewGameActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                    QkApiWrapper.getInstance(NewGameActivity.this)
                            .findSuggestedOpponents()
                            .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(NewGameActivity.this) {
                                @Override
                                protected void onApiSuccess(@NonNull JSONObject json) {
                                    List<User> opponents = new ArrayList<User>();

                                    JSONArray users = null;
                                    try {
                                        // If the response has no "opponents" array, the error is
                                        // logged, users stays null, and the empty opponents list
                                        // means no screen is opened.
                                        users = json.getJSONArray("opponents");
                                    } catch (JSONException e) {
                                        Log.e(NewGameActivity.class.getName(), e.getClass().getName(), e);
                                    }

                                    if (users != null) {
                                        for (int i = 0; i < users.length(); i++) {
                                            User u = QkGaeJsonHelper.userFromJson(users.optJSONObject(i));
                                            opponents.add(u);
                                        }
                                    }

                                    if (!opponents.isEmpty()) {
                                        Bundle b = new Bundle();
                                        // The cast holds because opponents was created as an
                                        // ArrayList above.
                                        b.putParcelableArrayList(ChallengeUserActivity.ARGUMENT_KEY_POTENTIAL_OPPONENTS, (ArrayList<User>) opponents);
                                        b.putLong(ChallengeUserActivity.ARGUMENT_KEY_USER_ID, user.getId());

                                        Intent intent = new Intent(NewGameActivity.this, ChallengeUserActivity.class);
                                        intent.putExtras(b);
                                        startActivity(intent);
                                    }
                                }
                            });
                } else {
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.RANDOM);
                    QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, dbHandler);
                }
            }

        },this));

        //create list view and adapters
        listView = (ListView)findViewById(R.id.basicList);
        // Padding header and footer add the top margin above and below the list. The header also
        // occupies child index 0, which the tutorial offset counts.
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        MergeListAdapter mergeListAdapter = new MergeListAdapter();
        BasicListAdapter optionsAdapter = new BasicListAdapter(this, data);
        users = new ArrayList<UserListData>();
        userListAdapter = new UserListAdapter(this, users, onUserListClickListener);
        userListAdapter.setEditMode(editUserModeClick);
        QkHeaderView header = new QkHeaderView(this, R.string.search_friend_list, (int) this.getResources().getDimension(R.dimen.qk_list_top_margin));
        header.setEditMode(toggleEditModeClick);
        userListAdapter.setQkHeaderView(header);

        // Adapter order sets row order: action rows first, then the recommended table, then the
        // friend list with its own header.
        mergeListAdapter.addAdapter(optionsAdapter);
        mergeListAdapter.addAdapter(recommendedOpponentsAdapter);
        mergeListAdapter.addAdapter(userListAdapter);

        //set adapter
        listView.setAdapter(mergeListAdapter);

        // The tutorial is only considered for guest users, and initTutorial further skips it once
        // it has been seen.
        if (QkSettingsHelper.isGuestUser(this)) {
            //creates and shows a tutorial for the new game screen
            initTutorial();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both helpers are closed after super.onDestroy, and no further callbacks here are
        // expected to use them afterwards.
        qkIapHelper.close(); //close in-app purchase helper
        dbHandler.close(); //close database
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here picks up friends added in screens started from this one, such as search
        // or the friend finders, when the user returns.
        updateFriendList();
    }

    private void initTutorial() {
        // Skipped once TutorialView records this tutorial as seen within
        // TutorialGameTable2.SEEN_TIME.
        if (!TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_GAME_TABLE_2, TutorialGameTable2.SEEN_TIME)) {

            int defaultRadius = DpHelper.dipsToIntPixels(37, this);
            // corner radius for the highlighted list row.
            final int[] customCornerRadius = new int[] {defaultRadius, defaultRadius, defaultRadius, defaultRadius,
                    defaultRadius, defaultRadius, defaultRadius, defaultRadius};
            tutorialGameTable = new TutorialGameTable2(this, false, null);
            tutorialGameTable.insert();
            // Target rows only exist as child views after layout, so the target lookup waits for
            // the first global layout pass.
            listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once so the target is picked only on the
                    // first layout, not on every later one.
                    listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // When the target row's index is not among the laid-out children the tutorial is
                    // torn down and nulled so back works again.
                    if (listView.getChildCount() <= 3 + (VkHelper.shouldShowVk(NewGameActivity.this) ? 1 : 0)) {
                        tutorialGameTable.removeAndClear();
                        tutorialGameTable = null;
                    } else {
                        // With the list at the top, children are padding header, search, facebook,
                        // then random, so index 3 is the random-opponent row. With VK shown, the
                        // VK row sits before it and the index becomes 4.
                        int offset = 3;
                        if (VkHelper.shouldShowVk(NewGameActivity.this)) {
                            offset = offset + 1;
                        }
                        View genericTarget = listView.getChildAt(offset);
                        tutorialGameTable.addTargetView(new TutorialTarget(genericTarget,
                            TutorialTarget.TargetViewType.ROUNDED_RECT,
                            customCornerRadius));
                        // The target is added before show and step so the first step can highlight
                        // it.
                        tutorialGameTable.show();
                        tutorialGameTable.step();
                    }
                }
            });
        }
    }

    /**
     * Handles both kinds of friend-list rows: the share row opens ShareActivity, and a friend row
     * starts a game against that friend.
     */
    final UserListAdapter.OnUserListClickListener onUserListClickListener = new UserListAdapter.OnUserListClickListener() {

        @Override
        public void onUserListClick(UserListData object) {
            SoundHandler.getInstance(NewGameActivity.this).playSound(
                    NewGameActivity.this, SoundHandler.SOUND_CELL_CLICK);
            if (object.type == UserListData.UserListType.SHARE_BUTTON) {
                Intent intent = new Intent(NewGameActivity.this, ShareActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                startActivity(intent);
            } else {
                final User opponent = object.user;

                // Ids are compared, so picking the logged-in user's own entry shows a dialog and
                // never opens a game.
                if (opponent.getId() == user.getId()) {
                    final CustomDialog dialog = QkHelper.getCustomOkDialog(NewGameActivity.this,
                            getText(R.string.search_no_split_person),
                            getText(R.string.search_cant_play_yourself));
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.show();
                        }
                    });
                } else {
                    FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.FRIEND);
                    QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, opponent, dbHandler);
                }

            }
        }
    };

    /**
     * Moves the recommended table forward, passing fresh games from the database on each click.
     */
    private final View.OnClickListener nextRecommendedClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            recommendedHelper.nextRecommendedOpponent(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
        }

    };

    private final View.OnClickListener previousRecommendedClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            recommendedHelper.previousRecommendedOpponent(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
        }

    };


    /**
     * toggles the edit mode of the friend list
     */
    final ToggleEditModeClick toggleEditModeClick = new ToggleEditModeClick() {

        @Override
        public void onToggleButtonClick(int mode) {
            userListAdapter.setEditMode(mode);
        }

    };

    /**
     * handles clicks on the row buttons of the friend list
     */
    final EditUserModeClick editUserModeClick = new EditUserModeClick() {

        @Override
        public void onUnToggledButtonClick(View v, User editThisUser) {
            // The clicked view is cast to GiftPremiumButton, so this callback expects it to be the
            // row's gift button.
            qkIapHelper.doGiftPremiumAction((GiftPremiumButton)v, editThisUser, "friends");
        }

        @Override
        public void onToggledButtonClick(View v, final User target) {
            //remove the friend on the server, then locally
            QkApiWrapper.getInstance(NewGameActivity.this)
                    .removeFriend(target)
                    .enqueue(new QkErrorAgnosticCallback(NewGameActivity.this) {
                        @Override
                        protected void onApiSuccess(JSONObject object) {
                            dbHandler.removeFriend(user.getId(), target.getId());

                            //remove the user from the list
                            removeUserListData(target);
                            //update recommended list
                            recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                        }
                    });
        }

    };

    /**
     * Linear search by id that removes only the first matching row. The share row has a null user
     * and is skipped. If nothing matches, the list and adapter are left untouched.
     */
    private void removeUserListData(User user) {
        int pos = -1;
        for (int i = 0; i < users.size(); i++) {
            User saved = users.get(i).user;
            if (saved != null && saved.getId() == user.getId()) {
                pos = i;
                break;
            }
        }
        if (pos != -1) {
            users.remove(pos);
            userListAdapter.notifyDataSetChanged();
        }
    }

    private void updateFriendList() {
        // Cleared and refilled rather than replaced, because userListAdapter holds this same list.
        users.clear();

        //add share button
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // The share row always comes first, except in the enterprise product where it is left
            // out.
            users.add(new UserListData(UserListData.UserListType.SHARE_BUTTON));
        }

        // If the database returns null, the list ends up with at most the share row.
        ArrayList<User> friends = dbHandler.getFriends(user.getId());

        if (friends != null) {
            // Sorted with SortByUsernameComparator before the rows are built, so friends appear in
            // username order.
            Collections.sort(friends, new SortByUsernameComparator());

            for (User u : friends) {
                users.add(new UserListData(u, UserListData.UserListType.FRIEND));
            }
        }

        userListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds two actions and hands both to RecommendedHelper's dialog, which decides which of them
     * to run.
     */
    public void showChallengeOpponentDialog(final User opponent) {
        Runnable addFriendAction = new Runnable() {
            @Override
            public void run() {
                // Storing the friend first means both refreshes below read the new friendship from
                // the database.
                dbHandler.addFriend(user, opponent);
                recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                updateFriendList();
            }
        };

        Runnable openGameModeSelectors = new Runnable() {
            @Override
            public void run() {
                // The recommended table is refreshed only when openGameModeSelector returns true;
                // otherwise the table is left as it was.
                if (QkPermissionsHelper.openGameModeSelector(NewGameActivity.this, user, opponent, dbHandler, true)) {
                    recommendedHelper.refreshRecommendedOpponents(dbHandler.getGames(user), recommendedOpponentsCells, recommendedOpponentsAdapter);
                }
            }
        };

        recommendedHelper.showChallengeOpponentDialog(opponent, addFriendAction, openGameModeSelectors);
    }

}
