/*
 * Supplies the recommended-opponent header for game lists: a server list of suggested players is
 * cached as JSON in the "PREF_GAME_MODE" shared preferences with a timestamp and refetched once it
 * is seven or more days old. loadRecommendedOppponents fills recommendedOpponents, and
 * refreshRecommendedOpponents filters it and writes one chosen user into the caller's header cell
 * list. Navigation and getRecommendedOpponentAt read filteredRecommendedOpponents, which only the
 * constructor and refreshRecommendedOpponents assign. currentRecommendedIndex and
 * showFirstRecommended carry the shown position from nextRecommendedOpponent or
 * previousRecommendedOpponent into the refresh they trigger. Button sets differ depending on
 * whether the host activity is a GameTableActivity.
 */
package se.brisatra.quizkampen.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.RecommendedOpponentDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.User;

public class RecommendedHelper {
    /**
     * Upper bound on the size of a filtered list, fixed per instance by the constructor argument.
     */
    public final int MAX_RECOMMENDED_OPP;
    /**
     * Age in days after which loadRecommendedOppponents fetches from the server instead of parsing
     * the stored JSON.
     */
    public final int RECOMMENDED_REFRESH_DAYS = 7;
    private static final String KEY_RECOMMENDED_OPPONENTS = "recommended_opponents";
    private static final String KEY_RECOMMENDED_LAST_UPDATED = "recommended_last_updated";
    private DatabaseHandler dbHandler;
    private Activity context;
    private QkSettingsHelper settingsHelper;
    private ArrayList<User> recommendedOpponents;
    private User user;
    /**
     * Rebuilt by every filterRecommended call and then holds only the OPPONENT_TURN games from its
     * input, not the full list passed in.
     */
    private List<Game> activeGames;
    /**
     * Opponents of WAITING_ACCEPT games from the last filterRecommended call, used to exclude
     * pending challenges.
     */
    private ArrayList<User> waitingUsers;
    private boolean isGameTableActivity;
    /**
     * Position in filteredRecommendedOpponents of the user shown in the header.
     */
    private int currentRecommendedIndex;
    /**
     * While true, refresh resets the index to 0; next and previous set it false just before their
     * refresh, and each refresh sets it back to true.
     */
    private boolean showFirstRecommended;
    private View.OnClickListener onNextClick;
    private View.OnClickListener onPreviousClick;
    private View.OnClickListener onSkipClick;
    private View.OnClickListener onClearClick;
    private ArrayList<User> filteredRecommendedOpponents;

    /**
     * The two listener arguments are read by host type: in a GameTableActivity they become skip
     * and clear, otherwise next and previous.
     */
    public RecommendedHelper(Activity context, User user, DatabaseHandler dbHandler,
                             QkSettingsHelper settingsHelper, ArrayList<User> recommendedOpponents,
                             View.OnClickListener onNextOrSkipClick, View.OnClickListener onPreviousOrClearClick, int maxRecommendedOpp) {
        this.context = context;
        this.dbHandler = dbHandler;
        this.settingsHelper = settingsHelper;
        this.recommendedOpponents = recommendedOpponents;
        this.user = user;
        this.MAX_RECOMMENDED_OPP = maxRecommendedOpp;
        this.isGameTableActivity = context instanceof GameTableActivity;
        this.showFirstRecommended = true;
        if (!this.isGameTableActivity){
            this.onNextClick = onNextOrSkipClick;
            this.onPreviousClick = onPreviousOrClearClick;
        }else{
            this.onSkipClick = onNextOrSkipClick;
            this.onClearClick = onPreviousOrClearClick;
        }
        this.filteredRecommendedOpponents = new ArrayList<>();
        this.activeGames = new ArrayList<>();
        this.waitingUsers = new ArrayList<>();
    }

    /**
     * A timestamp of 0 makes the next load fetch from the server, since now minus 0 always exceeds
     * seven days. The two writes use separate asynchronous apply calls.
     */
    public static void clearRecommendedCache(Context context) {
        context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).edit().putString(KEY_RECOMMENDED_OPPONENTS, "").apply();
        context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).edit().putLong(KEY_RECOMMENDED_LAST_UPDATED, 0L).apply();
    }

    /**
     * Starts from the plain count text and replaces it when names are known. With one listed name
     * it uses the single-name string. With more, it shows up to three names: all but the last
     * joined by commas, plus the last one separately. For five names A to E this gives "A, B" and
     * "C" with the "more" string; for two names it gives "A" and "B" with the "less" string.
     */
    public static String getMutualOpponentsDialogText(Context context, User opponent) {
        String mutualOppText = String.format(context.getString(R.string.n_common_opponents), opponent.getnMutualOpponents());
        ArrayList<User> mutualOpponentsList = opponent.getMutualOpponents();
        String mutualOppNames;
        if (mutualOpponentsList != null && mutualOpponentsList.size() > 0) {
            mutualOppNames = "";

            int iteratorCount = mutualOpponentsList.size() > 3 ? 3 : mutualOpponentsList.size();

            if (iteratorCount == 1) {
                mutualOppText = String.format(context.getString(R.string.recommended_opponents_x_is_mutual_opponent), mutualOpponentsList.get(0).getName());
            } else {
                for (int i = 0; i < (iteratorCount - 1); i++) {
                    mutualOppNames += mutualOpponentsList.get(i).getName() + ", ";
                }

                // Strips the trailing ", ". At least one name was appended, because iteratorCount
                // is 2 or 3 here.
                mutualOppNames = mutualOppNames.substring(0, mutualOppNames.length() - 2);

                if (mutualOpponentsList.size() > 3) {
                    mutualOppText = String.format(context.getString(R.string.recommended_opponents_nr_mutual_more), opponent.getnMutualOpponents(), mutualOppNames, mutualOpponentsList.get(iteratorCount - 1).getName());
                } else {
                    mutualOppText = String.format(context.getString(R.string.recommended_opponents_nr_mutual_less), opponent.getnMutualOpponents(), mutualOppNames, mutualOpponentsList.get(iteratorCount - 1).getName());
                }
            }
        }
        return mutualOppText;
    }

    /**
     * Returns 0 when nothing was ever stored, which forces a fetch.
     */
    public static long getRecommendedLastUpdated(Context context) {
        return context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).getLong(KEY_RECOMMENDED_LAST_UPDATED, 0);
    }

    public static String getStoredRecommended(Context context) {
        // Returns null before the first store; refreshRecommendedOpponents checks for that before
        // parsing.
        return context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).getString(KEY_RECOMMENDED_OPPONENTS, null);
    }

    public static void setRecommendedLastUpdated(Context context, long millis) {
        context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).edit().putLong(KEY_RECOMMENDED_LAST_UPDATED, millis).apply();
    }

    public static void storeRecommended(Context context, JSONObject response) {
        String recommendedJson = response.toString();
        context.getSharedPreferences("PREF_GAME_MODE", Context.MODE_PRIVATE).edit().putString(KEY_RECOMMENDED_OPPONENTS, recommendedJson).apply();
    }

    /**
     * Returns null when the feature is off or either input is null. Otherwise it replaces
     * recommendedOpponents and rebuilds the exclusion lists. It returns a new list in input order,
     * which it does not assign to the filteredRecommendedOpponents field.
     */
    public ArrayList<User> filterRecommended(ArrayList<User> recommendedOpponents, List<Game> activeGames) {
        if (!settingsHelper.isRecommendedOpponentsEnabled()){
            return null;
        }else if (activeGames == null || recommendedOpponents == null) {
            return null;
        }else {
            this.recommendedOpponents = recommendedOpponents;
            ArrayList<User> filteredRecommendedOpponents = new ArrayList<>();
            this.activeGames.clear();
            waitingUsers.clear();

            for (Game game : activeGames) {
                User opponent;
                // Games in any other state, such as MY_TURN, add no exclusion.
                switch (game.getGameState()) {
                    case OPPONENT_TURN:
                        this.activeGames.add(game);
                        break;
                    case WAITING_ACCEPT:
                        opponent = game.getOpponent();
                        waitingUsers.add(opponent);
                        break;
                }
            }

            ArrayList<User> friends = dbHandler.getFriends(user.getId());
            for (User recommendedUser : recommendedOpponents) {
                // becomes true when the user is already a friend or current opponent and must be skipped
                boolean add = false;
                // Stops as soon as the cap is reached. With a cap of 3 and ten candidates, only
                // the first three that pass are kept and the rest are never checked.
                if (filteredRecommendedOpponents.size() == MAX_RECOMMENDED_OPP) {
                    return filteredRecommendedOpponents;
                }

                if (friends != null) {
                    for (User friend : friends) {
                        // The flag is OR-accumulated across all three loops, so one match with a
                        // friend, active opponent or waiting user is enough to drop the candidate.
                        add = recommendedUser.getId() == friend.getId() || add;
                    }
                }

                for (Game activeGame : this.activeGames) {
                    add = activeGame.getOpponent().getId() == recommendedUser.getId() || add;
                }

                for (User waitingUser : waitingUsers) {
                    add = waitingUser.getId() == recommendedUser.getId() || add;
                }

                if (!add && filteredRecommendedOpponents.size() < MAX_RECOMMENDED_OPP) {
                    filteredRecommendedOpponents.add(recommendedUser);
                }
            }

            return filteredRecommendedOpponents;
        }
    }

    public int getCurrentRecommendedIndex() {
        return currentRecommendedIndex;
    }

    public User getRecommendedOpponentAt(int index) {
        return filteredRecommendedOpponents.get(index);
    }

    public ArrayList<User> getRecommendedOpponents() {
        return recommendedOpponents;
    }

    /**
     * Does nothing, not even onFinish, when the feature is disabled. On the cached path, onFinish
     * runs only if the stored JSON parses without a JSONException.
     */
    public void loadRecommendedOppponents(final List<Game> activeGames, final Runnable onFinish) {
        if (settingsHelper.isRecommendedOpponentsEnabled()){
            long millis = Calendar.getInstance().getTimeInMillis();
            long limit = TimeUnit.DAYS.toMillis(RECOMMENDED_REFRESH_DAYS);
            // For example, a list last updated eight days ago gives a difference of at least seven
            // days in milliseconds, so it is refetched.
            if ((millis - getRecommendedLastUpdated(context)) >= limit) {
                QkApiWrapper.getInstance(context).findMutualOpponents().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
                    @Override
                    protected void onApiSuccess(JSONObject json) {
                        recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(json);
                        filterRecommended(recommendedOpponents, activeGames);
                        // Stores the raw response so that later loads and game-table refreshes can
                        // reparse it without a network call.
                        storeRecommended(RecommendedHelper.this.context, json);
                        setRecommendedLastUpdated(RecommendedHelper.this.context, Calendar.getInstance().getTimeInMillis());
                    }

                    @Override
                    protected void onFinish() {
                        super.onFinish();
                        // The caller's callback runs after the base callback's own finish
                        // handling.
                        onFinish.run();
                    }
                });
            } else {
                try {
                    recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(new JSONObject(getStoredRecommended(context)));
                    this.filterRecommended(recommendedOpponents, activeGames);
                    onFinish.run();
                } catch (JSONException e) {
                }
            }
        }
    }

    /**
     * Finds the shown user, which is the first header cell, in the filtered list by name and
     * advances the index, wrapping to 0 from the last entry. With three entries and the last
     * shown, the index becomes 0. It returns without change if no name matches.
     */
    public void nextRecommendedOpponent(List<Game> activeGames, ArrayList<GameTableCell> headerData, GameTableAdapter adapter) {
        if (settingsHelper.isRecommendedOpponentsEnabled()) {
            if (headerData == null) {
                return;
            }

            User currentOpponent = headerData.get(0).getUser();
            for (int i = 0; i < filteredRecommendedOpponents.size(); i++) {
                if (currentOpponent.getName().equals(filteredRecommendedOpponents.get(i).getName())) {
                    // The non-wrapping branch steps from currentRecommendedIndex, not from the
                    // matched position i.
                    currentRecommendedIndex = i == filteredRecommendedOpponents.size() - 1 ? 0 : currentRecommendedIndex + 1;
                    showFirstRecommended = false;

                    refreshRecommendedOpponents(activeGames, headerData, adapter);
                    setRecommendedHeader(adapter);
                    return;
                }
            }
        }
    }

    /**
     * Mirror of nextRecommendedOpponent: it steps back and wraps from the first entry to the last.
     * With three entries and index 0 shown, the index becomes 2.
     */
    public void previousRecommendedOpponent(List<Game> activeGames, ArrayList<GameTableCell> headerData, GameTableAdapter adapter) {
        if (settingsHelper.isRecommendedOpponentsEnabled()) {
            if (headerData == null) {
                return;
            }

            User currentOpponent = headerData.get(0).getUser();
            for (int i = 0; i < filteredRecommendedOpponents.size(); i++) {
                if (currentOpponent.getName().equals(filteredRecommendedOpponents.get(i).getName())) {
                    currentRecommendedIndex = i == 0 ? filteredRecommendedOpponents.size() - 1 : currentRecommendedIndex - 1;
                    showFirstRecommended = false;

                    refreshRecommendedOpponents(activeGames, headerData, adapter);
                    setRecommendedHeader(adapter);
                    return;
                }
            }
        }
    }

    /**
     * In a GameTableActivity, the list is reparsed from storage first. The filtered result
     * replaces filteredRecommendedOpponents. A null result returns early and leaves the header
     * data untouched.
     */
    public void refreshRecommendedOpponents(List<Game> activeGames, ArrayList<GameTableCell> headerData, GameTableAdapter adapter) {
        if (settingsHelper.isRecommendedOpponentsEnabled() && activeGames != null) {
            if (isGameTableActivity) {
                try {
                    if (getStoredRecommended(context) != null) {
                        recommendedOpponents = QkCommonJsonHelper.recommendedOpponentsFromJson(new JSONObject(getStoredRecommended(context)));
                    }
                } catch (JSONException e) {}
            }
            int activeTurn = 0;

            for (Game game : activeGames) {
                if (game.getGameState() == GameState.MY_TURN) {
                    activeTurn++;
                }
            }

            filteredRecommendedOpponents = filterRecommended(recommendedOpponents, activeGames);

            if (filteredRecommendedOpponents == null) {
                return;
            }

            // In a game table, the header is also hidden while any game is MY_TURN or while the
            // current time has not passed the stored hide time.
            boolean showRecommended = filteredRecommendedOpponents.size() > 0;

            if (isGameTableActivity) {
                if (activeTurn != 0)
                    showRecommended = false;

                if (new Date().getTime() <= QkSettingsHelper.getHideRecommendedTime(context)) {
                    showRecommended = false;
                }
            }

            currentRecommendedIndex = showFirstRecommended ? 0 : currentRecommendedIndex;
            // Cleared even when nothing will be shown, so the recommendation disappears from the
            // header.
            headerData.clear();
            if (showRecommended) {
                headerData.add(new GameTableCell(filteredRecommendedOpponents.get(currentRecommendedIndex)));
                if (adapter != null) {
                    setRecommendedHeader(adapter);
                }
            }

            // Resetting the flag here means that any refresh not triggered by next or previous
            // starts again from the first recommendation.
            showFirstRecommended = true;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds a fresh header view on each call. Outside the game table, previous and next appear
     * only with more than one opponent. In the game table, the last position gets a clear button
     * and other positions a skip button, so a single opponent at index 0 gets clear.
     */
    public void setRecommendedHeader(GameTableAdapter adapter) {
        if (settingsHelper.isRecommendedOpponentsEnabled()) {
            QkHeaderView headerView = new QkHeaderView(context, R.string.recommended_opponents_header_title, (int) context.getResources().getDimension(R.dimen.qk_list_top_margin), false);
            if (!isGameTableActivity && filteredRecommendedOpponents != null && filteredRecommendedOpponents.size() > 1) {
                headerView.setPreviousButton(onPreviousClick, null);
                headerView.setNextButton(onNextClick, null);
            } else if (isGameTableActivity && filteredRecommendedOpponents != null) {
                if (currentRecommendedIndex == (filteredRecommendedOpponents.size() - 1)) {
                    headerView.setClearButton(onClearClick);
                } else {
                    headerView.setSkipButton(onSkipClick);
                }
            }
            adapter.setQkHeaderView(headerView);
            adapter.notifyDataSetChanged();
        }
    }

    public void showChallengeOpponentDialog(User opponent, Runnable onSuccess, Runnable onFailure) {
        // The dialog receives the current user, loaded from the database by the id held in the
        // settings.
        User currentUser = dbHandler.getUser(settingsHelper.getCurrentUserID());
        new RecommendedOpponentDialog(context, currentUser, opponent, this.dbHandler, this.settingsHelper, onSuccess, onFailure).show();
    }
}
