/*
 * Shows one of two server leaderboards, chosen by the NEW_GAME_MODE extra: 1 for the lifeline
 * ranking and 0 for the rating ranking. onCreate reads the mode before base setup, and the title
 * getters and loadContent branch on it. On a successful response the list is shown with initGUI,
 * then filled from entries parsed under the matching JSON key. A leaderboard event naming the
 * chosen type is logged on creation.
 */
package se.brisatra.quizkampen.act.stats;

import android.os.Bundle;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;

public class TopListActivity extends AbstractTopListActivity {
    /**
     * The JSON keys that handleTopListRequest reads the ranking value from, one per mode.
     */
    private static final String KEY_RATING = "rating";
    private static final String KEY_RATING_LIFELINES = "rating_lifelines";

    // Class layout variables
    private int mode;

    @Override
    protected String getHeaderTitle() {
        return (mode == 1 ? getResources().getString(R.string.stats_tactic) : getResources().getString(R.string.stats_rating));
    }

    @Override
    protected String getSubHeaderTitle() {
        // In rating mode the subtitle also depends on whether lifeline mode is in use, mirroring
        // the wording chosen in the statistics menu.
        return (mode == 1 ? getResources().getString(R.string.stats_tactic_sub) : getResources().getString((new DatabaseHandler(this)).getSettings().isUsingLifeLineMode() ? R.string.stats_toplist_country : R.string.stats_toplist_country_no_mode));
    }

    @Override
    protected void loadContent() {
        // Mode values other than 0 and 1 start no request, so the list stays empty.
        if (mode == 1) {
            QkApiWrapper.getInstance(this).getTopListLifelines().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(final JSONObject jsonObject) {
                    // The list is made visible before it is filled; errors go to the callback's
                    // dialog handling and never reach here.
                    initGUI();
                    updateListView(QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(jsonObject, KEY_RATING_LIFELINES));
                }
            });

        } else if (mode == 0) {
            QkApiWrapper.getInstance(this).getTopList().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(final JSONObject jsonObject) {
                    initGUI();
                    updateListView(QkApiWrapper.getInstance(TopListActivity.this).handleTopListRequest(jsonObject, KEY_RATING));
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Read before super.onCreate so mode is already set if base setup calls the overridden
        // getters or loadContent. A missing extra gives 0, the rating board.
        mode = extras.getInt("NEW_GAME_MODE");

        super.onCreate(savedInstanceState);
        // Mode 1 logs TACTIC and any other value logs RATING.
        FbEventsHelper.LeaderboardValues eventValues = mode == 1 ? FbEventsHelper.LeaderboardValues.TACTIC : FbEventsHelper.LeaderboardValues.RATING;
        Bundle params = new Bundle();
        params.putString(eventValues.getParamName(), eventValues.getType());
        FacebookLoggerDelegateProvider.newLogger(this).logEvent("game_leaderboard", params);
    }
}
