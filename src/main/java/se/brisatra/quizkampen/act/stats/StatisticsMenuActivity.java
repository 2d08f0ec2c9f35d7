/*
 * Builds the statistics menu as a single ListView with two sections: a leaderboards section and a
 * personal-statistics section. Settings decide which leaderboard entries appear. A monthly quiz
 * entry appears when one is found, lifeline entries appear in lifeline mode, rating entries appear
 * unless only lifeline mode is used, and a writers entry appears for product values 0 and 2. Each
 * entry carries an Action whose go() launches the matching screen with a mode flag and the user id
 * as extras. The personal entry is gated on premium features and otherwise offers a
 * BuyPremiumDialog. The database handler opened in onCreate stays open until onDestroy.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialog;
import se.brisatra.quizkampen.dialogs.BuyPremiumDialogListener;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;

public class StatisticsMenuActivity extends QkBackgroundActivity implements BuyPremiumDialogListener {

    /**
     * Menu listing the top-lists and the account's own statistics.
     * Uses the layout R.layout.qk_list
     */

    // Class layout variables
    private Activity activity;

    /**
     * Opened in onCreate and used for the user and settings lookups; it is closed in onDestroy, so
     * it must not be used after that.
     */
    private DatabaseHandler dbHandler;
    /**
     * Loaded once in onCreate and read later by the entry actions at click time to pass the user
     * id on.
     */
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById for basicList, or the list view would not exist yet.
        setContentView(R.layout.qk_list);

        activity = this;
        dbHandler = new DatabaseHandler(this);

        // The launching intent must carry extras. getExtras returns null when there are none, and
        // the next line would then throw; a missing key gives user id 0.
        Bundle extras = getIntent().getExtras();
        long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);
        // A settings snapshot taken once. The lifeline-mode checks below read this snapshot, while
        // isOnlyUsingLifelineMode is looked up statically from the context.
        QkSettingsHelper qkSettingsHelper = dbHandler.getSettings();

        final ArrayList<BasicListData> topLists = new ArrayList<BasicListData>();

        // Get a quiz that we have participated in
        final QkMonthlyQuiz qkMonthlyQuiz = QkMonthlyQuiz.getLatestQuizInStats(this);
        // The monthly entry is only added when a quiz is found; the final reference is captured so
        // the click handler can pass its id.
        if (qkMonthlyQuiz != null) {
            topLists.add(new BasicListData(R.drawable.flag_wave_monthly, dbHandler.getSettings().getMonthlyQuizMenuName(), getString(R.string.monthly_quiz_leaderboards), new BasicListData.Action() {
                @Override
                public void go() {
                    // Logs the entry into monthly quiz stats with its source screen and the user
                    // id before navigating.
                    Bundle params = new Bundle();
                    params.putString("from", "stats_menu");
                    params.putLong("user_id", user.getId());
                    FacebookLoggerDelegateProvider.newLogger(StatisticsMenuActivity.this).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", params);
                    // Marks the monthly stats as seen before the new screen opens.
                    QkSettingsHelper.setHasSeenMonthlyQuizStats(StatisticsMenuActivity.this);
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                    final Intent intent = new Intent(activity, AggregatedMonthlyQuizTopListActivity.class);
                    intent.putExtra("quiz_id", qkMonthlyQuiz.getId());
                    // Mode 1 is the lifeline flag also used by the other leaderboard screens in
                    // this menu.
                    intent.putExtra("NEW_GAME_MODE", 1);
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(intent);
                }
            }, qkMonthlyQuiz.getId()));
        }


        // Lifeline leaderboard entry: TopListActivity with mode 1 loads the lifeline ranking.
        if (qkSettingsHelper.isUsingLifeLineMode()) {
            topLists.add(new BasicListData(R.drawable.stats_avatar_powerup_rating, R.string.stats_tactic, R.string.stats_tactic_sub, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                    // Open top-list activity
                    Intent intent = new Intent(activity, TopListActivity.class);
                    intent.putExtra("NEW_GAME_MODE", 1);
                    startActivity(intent);
                }
            }, this));
        }
        // Rating entry. Its title and subtitle switch to the _no_mode strings when lifeline mode
        // is off. For example, with lifeline on it shows stats_rating over stats_toplist_country,
        // and with it off it shows stats_rating_no_mode over stats_toplist_country_no_mode.
        if (!QkSettingsHelper.isOnlyUsingLifelineMode(this)) {
            topLists.add(new BasicListData(R.drawable.flag_wave, (qkSettingsHelper.isUsingLifeLineMode() ? R.string.stats_rating : R.string.stats_rating_no_mode), (qkSettingsHelper.isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode), new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                    // Open top-list activity
                    Intent intent = new Intent(activity, TopListActivity.class);
                    // Mode 0 makes TopListActivity load the plain rating ranking.
                    intent.putExtra("NEW_GAME_MODE", 0);
                    startActivity(intent);
                }
            }, this));
        }

        // Friends leaderboards mirror the two global ones: mode 1 for lifelines and mode 0 for
        // rating, each also given the user id.
        if (qkSettingsHelper.isUsingLifeLineMode()) {
            topLists.add(new BasicListData(R.drawable.friends_toplist_icon_stats, R.string.stats_tactic, R.string.monthly_quiz_friends_leaderboard, new BasicListData.Action() {
                @Override
                public void go() {
                    // Open friends top-list activity
                    Intent intent = new Intent(activity, FriendsTopListActivity.class);
                    intent.putExtra("NEW_GAME_MODE", 1);
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(intent);
                }
            }, this));
        }
        if (!QkSettingsHelper.isOnlyUsingLifelineMode(this)) {
            topLists.add(new BasicListData(R.drawable.friends_toplist_icon, (qkSettingsHelper.isUsingLifeLineMode() ? R.string.stats_rating : R.string.stats_rating_no_mode), R.string.monthly_quiz_friends_leaderboard, new BasicListData.Action() {
                @Override
                public void go() {
                    // Open friends top-list activity
                    Intent intent = new Intent(activity, FriendsTopListActivity.class);
                    intent.putExtra("NEW_GAME_MODE", 0);
                    intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(intent);
                }
            }, this));
        }


        // The entries show in the order added: monthly, lifeline, rating, lifeline friends, rating
        // friends, writers.
        int currentHwidNumber = ProductHelper.getProduct(this);

        // The writers leaderboard is only added for product values 0 and 2.
        if (currentHwidNumber == 0 || currentHwidNumber == 2) {
            topLists.add(new BasicListData(R.drawable.stats_avatar_writers, R.string.stats_q_writers, R.string.stats_n_approved_qs, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                    Intent intent = new Intent(activity, WritersTopListActivity.class);
                    startActivity(intent);
                }
            }, this));
        }


        // The second section always holds exactly one entry, the account's own statistics.
        final ArrayList<BasicListData> yourStatistics = new ArrayList<>();

        // The account's own statistics entry
        yourStatistics.add(new BasicListData(AvatarFactory.getAvatarDrawable(this, user), R.string.game_your_stats, new BasicListData.Action() {
            @Override
            public void go() {
                // Premium access is checked on each click rather than once when the menu is built.
                if (QkSettingsHelper.hasPremiumFeatures(StatisticsMenuActivity.this, user)) {
                    openUserStatsActivity();
                } else {
                    final String itemTitleBuy = getString(R.string.game_your_stats);
                    final String itemMessageBuy = getString(R.string.premium_stat_mess);

                    // This activity serves as both the context and the listener; its listener
                    // callbacks below are empty, so closing the dialog leaves the menu unchanged.
                    final BuyPremiumDialog dialog = new BuyPremiumDialog(StatisticsMenuActivity.this, StatisticsMenuActivity.this, itemTitleBuy, itemMessageBuy);
                    // runOnUiThread runs show() at once when already on the UI thread and posts it
                    // otherwise.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.show();
                        }
                    });
                }
            }
        }, this));

        // Create two adapters, one for each list
        BasicListAdapter topListsAdapter = new BasicListAdapter(this, topLists);
        // The first section header gets no top margin, while the second gets qk_list_top_margin to
        // space it from the first. The float dimension is truncated by the int cast, so 12.75
        // becomes 12.
        topListsAdapter.setQkHeaderView(new QkHeaderView(this, R.string.stats_toplists, 0));

        BasicListAdapter yourStatisticsAdapter = new BasicListAdapter(this, yourStatistics);
        yourStatisticsAdapter.setQkHeaderView(new QkHeaderView(this, R.string.game_your_stats, (int) getResources().getDimension(R.dimen.qk_list_top_margin)));

        // Merge the adapters
        MergeListAdapter adapter = new MergeListAdapter();
        // The order in which adapters are added fixes section order: leaderboards first, then your
        // statistics.
        adapter.addAdapter(topListsAdapter);
        adapter.addAdapter(yourStatisticsAdapter);

        ListView basicList = (ListView) findViewById(R.id.basicList);
        // Padding views are added as header and footer before setAdapter, since older ListView
        // versions reject addHeaderView after an adapter is set.
        basicList.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        basicList.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));

        basicList.setAdapter(adapter);
    }

    /**
     * Plays the click sound and opens StatisticsActivity for this user; it is reached only after
     * the premium check passes.
     */
    private void openUserStatsActivity() {

        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
        Intent intent = new Intent(activity, StatisticsActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the handler after the base teardown; nothing in this activity uses it afterwards.
        dbHandler.close();
    }

    @Override
    public void openedGooglePlay() {
    }

    @Override
    public void canceledDialog() {
    }
}
