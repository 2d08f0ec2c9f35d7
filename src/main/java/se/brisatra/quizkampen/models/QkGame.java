/*
 * Holds one quiz match's state on the client: its rounds, players, scores, lifelines and coins. It
 * also translates between the in-app GameState and GameResult and the server's integer status
 * codes. Most turn and round queries go through getCurrentRound, which scans the rounds starting
 * from the cached 1-based round field and then rewrites that field, so getRound, isMyTurn and
 * isGameFinished all update the cache as a side effect. setGameStateFromServerFormat reads the
 * isMyTurn field, so that field must be set first, and the state must be set before any result
 * query runs. The OnServerFormat methods serialise rounds, answers and lifelines, and
 * getGameFinishedBody builds the end-of-game dialog view, routing its buttons to the dialog host.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Data model for a game. (see {@link se.brisatra.quizkampen.modelinterfaces.Game}).
 */
public class QkGame extends QkModel implements Game {


    private long id;

    /**
     * Rounds in play order. Round lookups index into this list by round number minus one, so it is
     * expected to hold nRounds entries and must not be empty.
     */
    private ArrayList<QkRound> rounds;

    private User opponent;
    private User mutual;


    /**
     * Raw turn flag as given by the constructor or setMyTurn. The overridden isMyTurn() method is
     * derived from it but can differ, because it also returns true while a sync is pending.
     */
    private boolean isMyTurn;

    private int nRounds;

    private int myScore;

    private int opponentScore;

    /**
     * Cache of the current round number, 1-based, where 0 means it has not been computed yet.
     * getCurrentRound rewrites it on every call.
     */
    private int round;

    private Boolean isRandom;
    private int  elapsedTime;
    /**
     * Points for this game as passed in the constructor's myScore argument. getPoints returns this
     * value, while getMyScore sums the per-round scores instead.
     */
    private int myPoints;
    private long userId;
    /**
     * Boxed flag telling whether the local user ended the game early. It is only unboxed after the
     * result is known to be GIVE_UP, so it has to be non-null in that case.
     */
    private Boolean youPrematuerlyEnded;

    private boolean acceptedInvitation;
    private boolean needsSyncing;
    private boolean haveSeenFinalResult;
    /**
     * Stays null until setGameState or setGameStateFromServerFormat runs. getGameResult calls
     * equals on it, so it must be set before any result query.
     */
    private GameState gameState;
    /**
     * Cached outcome. It is either assigned directly from a server status code or computed once
     * from the round scores in getGameResult.
     */
    private GameResult gameResult;

    /**
     * Values for mode. Every lifeline serialiser returns null while the game is in the normal
     * mode.
     */
    public static final int GAME_MODE_NORMAL=0;
    public static final int GAME_MODE_LIFELINES=1;

    private int mode;
    private String myLifelines;
    private String opponentLifelines;

    /**
     * Coins earned in this game that have not yet reached the server. updateUnsyncedCoins adds to
     * it, and giveUpCallback zeroes the stored copy in the database.
     */
    private long unsyncedCoins;

    private ArrayList<Integer> myFreeLifelines;
    private ArrayList<Integer> opponentFreeLifelines;
    private String opponentAvatarURL;
    private String cardImageURL;


    /**
     * Only copies the arguments into fields: gameState, gameResult, round and the per-round sizes
     * stay at their defaults until their setters run. The myScore argument is stored as myPoints,
     * not as myScore.
     */
    public QkGame(long id, ArrayList<QkRound> rounds, User opponent, boolean isMyTurn, int nRounds,
                  int myScore, Boolean isRandom, int elapsedTime, long userId, Boolean youPrematuerlyEnded, int mode, String myLifelines, String opponentLifelines, long coins, ArrayList<Integer> myFreeLifelines, ArrayList<Integer> opponentFreeLifelines, boolean isImageQuestionDisabled, User muitual, String opponentAvatarURL, String cardImageURL) {
        this.id = id;
        this.rounds = rounds;
        this.opponent = opponent;
        this.isMyTurn = isMyTurn;
        this.nRounds = nRounds;
        this.myPoints = myScore;
        this.isRandom = isRandom;
        this.elapsedTime = elapsedTime;
        this.userId = userId;
        this.youPrematuerlyEnded = youPrematuerlyEnded;
        this.mode = mode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = coins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.isImageQuestionDisabled = isImageQuestionDisabled;
        this.mutual = muitual;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
    }


    /**
     * Classifies a raw server status code. The finished set matches every code that
     * getGameStateOnServerFormat can emit for a finished or given-up game: 2, 5 and 6, plus -2
     * when haveGivenUp is set.
     */
    public static boolean isInvitationState(int state) {
        return state == 0;
    }

    public static boolean isOngoingState(int state) {
        return state == 1;
    }

    public static boolean isFinishedState(int state) {
        return state == -2 || state == 2 || state == 5 || state == 6;
    }

    @Override
    public boolean calculateIsLastMessageMine(Context context, long userId, long partnerId)
    {
        // Reads the locally stored conversation and compares the sender of its final message with
        // userId. There must be at least one stored message, since an empty list makes get(-1)
        // throw.
        DatabaseHandler db = new DatabaseHandler(context);

        List<QkMessage> currentMessages = db.getMessages(userId, partnerId);

        long latestMessageFromId = currentMessages.get(currentMessages.size()-1).getFromId();

        return latestMessageFromId == userId;

    }

    /**
     * True while a sync is pending, even after the user has finished answering; otherwise true
     * only when the turn flag is set and the current round is still unanswered.
     */
    @Override
    public boolean isMyTurn() {
        return needsSyncing || readyForUpdate();
    }

    public boolean isNeedsSyncing() {
        return needsSyncing;
    }

    public void acceptInvitation() {
        this.acceptedInvitation = true;
    }

    @Override
    public void declineInvitation() {
        this.acceptedInvitation = false;
    }

    /**
     * A finished local turn that has not yet been uploaded. Checking it also refreshes the cached
     * round number through getCurrentRound.
     */
    @Override
    public boolean isInSyncstate() {

        return this.isNeedsSyncing() && this.isMyTurnFinished();
    }

    /**
     * Returns null in normal mode. Otherwise it builds a JSON array of arrays, with one inner
     * array per question of every round whose category was chosen, filled with each lifeline's
     * server form. For example, two chosen rounds of three questions each give an outer array of
     * six entries.
     */
    public String getMyLifelinesOnServerFormat() {

        String lifeLinesOnServerFormat=null;

        if(getMode()==GAME_MODE_NORMAL)
        {

        }
        else
        {
            ArrayList<ArrayList<QkLifeline>> lifeLinesFormat = this.getMyLifelines();

            JSONArray  jsonArray = new JSONArray();

            for (ArrayList<QkLifeline> lifeLines:
                    lifeLinesFormat) {

                JSONArray lifeLinessJsonArray = new JSONArray();

                for (QkLifeline qkLifeline:
                        lifeLines) {
                    lifeLinessJsonArray.put(qkLifeline.toServerFormat());

                }

                jsonArray.put(lifeLinessJsonArray);
            }

            lifeLinesOnServerFormat = jsonArray.toString();

        }


        return lifeLinesOnServerFormat;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public ArrayList<QkRound> getRounds() {
        return rounds;
    }

    @Override
    public User getOpponent() {
        return opponent;
    }

    public long getUserId() {
        return userId;
    }

    public int getnRounds() {
        return nRounds;
    }

    @Override
    public int getPoints() {
        return myPoints;
    }

    public long getUnsyncedCoins() {
        return unsyncedCoins;
    }

    public Boolean isRandom() {
        return isRandom;
    }

    public boolean isHaveSeenFinalResult() {
        return haveSeenFinalResult;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOpponent(User opponent) {
        this.opponent = opponent;
    }

    public void setMyTurn(boolean myTurn) {
        isMyTurn = myTurn;
    }

    public void setUnsyncedCoins(int unsyncedCoins) {
        this.unsyncedCoins = unsyncedCoins;
    }

    @Override
    public void setPoints(int points) {
        myPoints = points;
    }

    public void setRandom(boolean random) {
        isRandom = random;
    }

    public void setRound(int round) {
        this.round = round;
    }

    /**
     * Values under 60 are shown with the minute string. Values of 60 or more are divided by 60
     * with integer division and shown with the hour string, so 135 becomes "2" followed by a space
     * and the hour word, and 59 stays "59" with the minute word.
     */
    @Override
    public String getElapsedTimeString(Context ctx)
    {
        boolean isTime = true;
        int formattedTime = elapsedTime;

        if (elapsedTime >= 60) {
            isTime = false;
            formattedTime = elapsedTime/60;
        }

        String time =  " " +  ctx.getResources().getString(R.string.general_hour);

        if (isTime) {
            time = " " + ctx.getResources().getString(R.string.general_minute);
        }

        return  formattedTime + time;
    }

    @Override
    public int getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Calls getCurrentRound only for its side effect of refreshing the round field, then returns
     * that field. getRoundWithoutIncrement returns the cached value without rescanning.
     */
    @Override
    public int getRound() {

        getCurrentRound();

        return this.round;
    }

    @Override
    public int getRoundWithoutIncrement()
    {
        return round;
    }

    public String getCardImageURL() {
        return cardImageURL;
    }

    /**
     * Scans forward from the cached round over finished rounds, so earlier rounds are never
     * rechecked. If every round is finished, i reaches nRounds and is clamped back to the last
     * index. Example with six rounds and the first two finished, starting from round 0: i stops at
     * 2, round becomes 3, and rounds.get(2) is returned. With all six finished, i reaches 6, is
     * clamped to 5, and round becomes 6.
     */
    @Override
    public QkRound getCurrentRound() {

        int i = 0;

        if(this.round != 0)
            i = this.round-1;

        while ( i < this.rounds.size() && this.rounds.get(i).isRoundFinished())
        {
            i++;
        }

        if(i == this.getnRounds())
            i--;

        this.setRound(i+1);

        return this.rounds.get(i);
    }



    public void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * Sums the per-round scores on every call rather than reading the stored myScore field.
     * getOpponentScore works the same way for the opponent.
     */
    @Override
    public int getMyScore() {
        int count = 0;

        for (QkRound round: this.rounds) {
            count = count + round.getMyScore();
        }

        return count;
    }

    public String getMyFreeLifelinesOnServerFormat()
    {
        return (getMode() == GAME_MODE_NORMAL) ? null : getFreeLifelinesOnServerFormat(myFreeLifelines);
    }

    /**
     * Joins the list with commas and no spaces, so [1, 3, 5] gives "1,3,5". An empty list gives an
     * empty string, and a null list gives null. The parameter is shadowed by its name, so the
     * caller decides which player's list is encoded.
     */
    public String getFreeLifelinesOnServerFormat(ArrayList<Integer> myFreeLifelines) {


        if(myFreeLifelines == null) return null;
        StringBuilder builder = new StringBuilder();

        for(int i =0; i< myFreeLifelines.size(); i++)
        {
            builder.append(myFreeLifelines.get(i));

            if(i != myFreeLifelines.size()-1)
                builder.append(",");
        }

        return builder.toString();

    }

    /**
     * Only rounds whose category has been chosen contribute, one entry per question in the chosen
     * set, in round order. The result lines up with the question order used by
     * getMyLifelinesOnServerFormat.
     */
    @Override
    public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {

            ArrayList<ArrayList<QkLifeline>> yourLifelines = new ArrayList<>();

            for (QkRound round : this.rounds) {
                if (round.isCategoryChosen()) {
                    for(Question question : round.getChosenQuestionSet().getQuestions())
                    {
                        yourLifelines.add(question.getMyLifelines());
                    }

                }
            }
            return yourLifelines;
    }

    @Override
    public int getOpponentScore() {
        int count = 0;

        for (QkRound round: this.rounds) {
            count = count + round.getOpponentScore();
        }

        return count;
    }

    /**
     * Concatenates each round's encoded part in round order with no separator. The four answer and
     * question-type serialisers below follow the same pattern.
     */
    public String getCategoryChoicesOnServerFormat() {
        String value = "";


        for (QkRound round: this.rounds) {
            value = value + round.getCategoryChoiceOnServerFormat();
        }

        return value;
    }

    public String getMyQuestionTypesOnServerFormat() {
        String value = "";


        for (QkRound round: this.rounds) {
            value = value + round.getQuestionTypesOnServerFormat();
        }

        return value;
    }



    public String getOpponentQuestionTypesOnServerFormat() {
        String value = "";


        for (QkRound round: this.rounds) {
            value = value + round.getOpponentQuestionTypesOnServerFormat();
        }

        return value;
    }

    public String getMyanswersOnServerFormat() {
        String value = "";


        for (QkRound round: this.rounds) {
            value = value + round.getMyAnswersOnServerFormat();
        }

        return value;
    }

    public String getOpponentanswersOnServerFormat() {
        String value = "";


        for (QkRound round: this.rounds) {
            value = value + round.getOpponentAnswersOnServerFormat();
        }

        return value;
    }

    /**
     * Requires both the raw turn flag and an unanswered current round, so a turn that has been
     * played but not yet synced is not ready for another update.
     */
    @Override
    public boolean readyForUpdate() {
        boolean value = false;

        if (this.isMyTurn && !isMyTurnFinished())
            value = true;

        return value;
    }

    /**
     * Delegates to the current round, which also refreshes the cached round number.
     */
    private boolean isMyTurnFinished() {
        boolean value = false;

        value = this.getCurrentRound().userHasAnsweredQuestions();

        return value;
    }

    public int getnQuestionsPerRound() {
        return nQuestionsPerRound;
    }

    public int getnCategoryAlt() {
        return nCategoryAlt;
    }


    private int nQuestionsPerRound;
    private int nCategoryAlt;




    public void setnQuestionsPerRound(int nQuestionsPerRound) {
        this.nQuestionsPerRound = nQuestionsPerRound;
    }

    public void setnCategoryAlt(int nCategoryAlt) {
        this.nCategoryAlt = nCategoryAlt;
    }

    public void setnRounds(int nRounds) {
        this.nRounds = nRounds;
    }

    /**
     * Acts as a one-way latch: passing false never clears a result that has already been marked as
     * seen.
     */
    @Override
    public void setHaveSeenFinalResult(boolean haveSeenFinalResult) {
        if(haveSeenFinalResult) {
            this.haveSeenFinalResult = true;
        }
    }

    public String getOpponentAvatarURL() {
        return opponentAvatarURL;
    }

    public String getOpponentLifelines() {
        return (getMode() == GAME_MODE_NORMAL) ? null : this.opponentLifelines;
    }

    public void setOpponentLifelines(String opponentLifelines) {
        this.opponentLifelines = opponentLifelines;
    }

    @Override
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Uses the same scan and clamp as getCurrentRound but leaves the round field untouched, then
     * steps back one round if the user has not yet answered the current one. Example: the current
     * round is 3 and still unanswered, so the method returns 2. If the first round is unanswered,
     * the result is 0.
     */
    @Override
    public int getLastPlayedRound() {
        int i = 0;
        if(this.round != 0)
            i = this.round-1;

        while ( i < this.rounds.size() && this.rounds.get(i).isRoundFinished())
        {
            i++;
        }

        if(i == this.getnRounds())
            i--;

        if(!this.rounds.get(i).userHasAnsweredQuestions())
            i--;


        return i + 1;
    }

    @Override
    public boolean isHaveQuestions() {
        return haveQuestions;
    }

    public void setHaveQuestions(boolean haveQuestions) {
        this.haveQuestions = haveQuestions;
    }

    private boolean haveGivenUp;
    private boolean haveQuestions;

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }

    /**
     * Only a FINISHED game has a real result. A result set from the server, such as GIVE_UP or
     * TIMED_OUT, is kept as it is; otherwise the result is computed once from the summed scores
     * and cached. Example: 12 against 9 gives WIN, and 9 against 9 gives DRAW.
     */
    @Override
    public GameResult getGameResult() {

        if(!gameState.equals(GameState.FINISHED))
        {
            return GameResult.UNFINNISHED;
        }

        if(gameResult == null)
        {
            int myScore = this.getMyScore();
            int opponentScore = this.getOpponentScore();
            gameResult = (myScore > opponentScore) ? GameResult.WIN : ( myScore < opponentScore ? GameResult.LOSS  : GameResult.DRAW);
        }

        return gameResult;
    }

    public void setGameResult(GameResult gameResult) {
        this.gameResult = gameResult;
    }

    /**
     * GIVE_UP does not say which side gave up, so youPrematuerlyEnded decides it. The && stops the
     * unboxing from happening for any other result.
     */
    @Override
    public boolean opponentGaveUp() {
        return (getGameResult() == GameResult.GIVE_UP) && !youPrematuerlyEnded;
    }

    /**
     * Uses the isMyTurn() method, not the field, so a timeout counts as the opponent's only when
     * it is not the user's turn by that measure, which includes a pending sync.
     */
    @Override
    public boolean opponentTimedOut() {
        return (getGameResult() == GameResult.TIMED_OUT) && !isMyTurn();
    }


    @Override
    public boolean youGaveUp()
    {
       return (getGameResult() == GameResult.GIVE_UP) && youPrematuerlyEnded;
    }

    @Override
    public boolean youTimedOut()
    {
        return (getGameResult() == GameResult.TIMED_OUT) && isMyTurn();
    }

    @Override
    public boolean gamePrematuerlyEnded() {
        GameResult result = getGameResult();

        return (GameResult.TIMED_OUT == result || result == GameResult.GIVE_UP) ? true : false;
    }

    /**
     * True for an early end, or when the last round is current and finished. getRound rescans the
     * rounds once more after the explicit getCurrentRound call.
     */
    private boolean isGameFinished() {

        boolean gameFinishedNaturally;
        QkRound currentRound = getCurrentRound();
        gameFinishedNaturally = getRound() == getnRounds() && currentRound.isRoundFinished();
        return gamePrematuerlyEnded() || gameFinishedNaturally;
    }


    @Override
    public void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell gameTableCell, User user) {

        // Every case except MY_TURN tags the row root as inactive before rendering. A MY_TURN row
        // leaves that tag as it was.
        switch (gameTableCell.getGameTableCellType())
        {
            case MY_TURN:
                holder.renderYourTurn(gameTableCell, user);
                break;
            case WAITING_ACCEPT:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderWaiting(gameTableCell);
                break;
            case OPPONENT_TURN:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderOpponentPlaying(gameTableCell);
                break;
            case FINISHED:
                holder.root.setTag(R.id.TAG_INACTIVE, 1);
                holder.renderFinished(gameTableCell);
                break;
        }
    }

    @Override
    public void saveGame(@NonNull Context context, @NonNull User user) {

        // In lifelines mode the user's unsynced coin total is stored before the game row, so both
        // are written on each save in that mode.
        DatabaseHandler db = new DatabaseHandler(context);

        if(this.getMode() == GAME_MODE_LIFELINES)
        {
            db.setUserCoinsUnsynced(user.getId(), user.getUnsyncedCoins());
        }

        db.saveGame(this);
    }

    private boolean isImageQuestionDisabled;

    @Override
    public void isImageQuestionDisabled(boolean haveFinishedFirstGame) {
        this.isImageQuestionDisabled = haveFinishedFirstGame;
    }

    @Override
    public boolean isImageQuestionDisabled() {
        return isImageQuestionDisabled;
    }

    @Override
    public User getMutual() {
        return mutual;
    }

    /**
     * Builds the text from the current result. For GIVE_UP and TIMED_OUT it picks the side through
     * the helper predicates, and the text stays empty if neither predicate holds.
     */
    @Override
    public String getGameFinishedMessage(@NonNull Context ctx)
    {
        StringBuilder message = new StringBuilder();

        switch (getGameResult())
        {
            case GIVE_UP:
                if(this.opponentGaveUp())
                    message.append(ctx.getString(R.string.opponent_gave_up));
                else
                    if(this.youGaveUp())
                        message.append(ctx.getText(R.string.you_gave_up));
                break;
            case WIN:
                message.append(ctx.getString(R.string.game_you_won_vs_x, getOpponent().getName()));
                break;
            case LOSS:
                message.append(ctx.getString(R.string.game_you_lost_vs_x, getOpponent().getName()));
                break;
            case DRAW:
                message.append(ctx.getString(R.string.game_you_tied_vs_x, getOpponent().getName()));
                break;
            case TIMED_OUT:
                if(this.youTimedOut())
                    message.append(ctx.getString(R.string.you_timed_out));
                else
                if(this.opponentTimedOut())
                    message.append(ctx.getString(R.string.opponent_timed_out));
                break;
            default:
                break;

        }

        return message.toString();
    }

    @Override
    public String getGameFinishedTitle(Context context) {
        return context.getString(R.string.game_game_finished);
    }

    @Override
    public boolean shouldAlwaysShowStats() {
        return false || false;
    }

    @Override
    public boolean shouldShowGameFinishedDialog() {
        return getGameState() == GameState.FINISHED;
    }

    @Override
    public int getGameStatusFooterLeftButtonVisibility() {
        return View.VISIBLE;
    }

    @Override
    public boolean shouldShowFlagOnStats() {
        return false || false;
    }

    /**
     * Builds the dialog content top to bottom: status header, result message, optional points
     * line, a footer action button, then the rematch button. Every button delegates to
     * dialogHost.handleAction with its own action code.
     */
    @Override
    public View getGameFinishedBody(@NonNull Context context, boolean shouldShowReview, boolean shouldShowAppShareDialog, @NonNull final GameFinishedDialog dialogHost, User storedUser) {


        LinearLayout container = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setLayoutParams(params);

        int version = Build.VERSION.SDK_INT;

        int backGourndColor = ContextCompat.getColor(context, R.color.custom_popup_default_background);

        Drawable back = new PaintDrawable(backGourndColor);


        // setBackground exists only from API 16, so older devices fall back to
        // setBackgroundDrawable. The same branch is repeated for the buttons below.
        if (version >= 16)
            container.setBackground(back);
        else
            container.setBackgroundDrawable(back);



        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();


        int padding =  (int) (context.getResources().getDimension(R.dimen.qk_top_margin));
        int innerPadding = (int)(padding * 1.5f);
        int statusWidth;
        int statusHeight;

        // Width is 95% of the smaller of 76% of the short screen side and 850 px, and height is
        // 20% of the long side. Example on a 1080x1920 screen: 0.76 × 1080 = 820.8, below 850, so
        // 0.95 × 820.8 gives 779 after truncation, and the height is 0.20 × 1920 = 384.
        if (version >= 13) {
            Point size = new Point();
            display.getSize(size);
            statusWidth = (int) (0.95 * Math.min(size.x < size.y ? size.x * 0.76f : size.y * 0.76f, 850));
            statusHeight = (int) (0.20 * (size.y > size.x ? size.y : size.x));
        } else {
            // Before API 13 the raw width and height are used without finding the shorter side, so
            // the result depends on orientation.
            statusWidth = (int) (0.95 * Math.min(display.getWidth() * 0.76f, 850));
            statusHeight = (int) (0.20 * display.getHeight());
        }


        GameStatusHeaderView gameStatusHeaderView = new GameStatusHeaderView(context, statusWidth, statusHeight, this, storedUser, true);
        LinearLayout.LayoutParams gameStatusParams = new LinearLayout.LayoutParams(statusWidth, statusHeight);
        gameStatusParams.bottomMargin += padding;
        container.addView(gameStatusHeaderView, gameStatusParams);



        TextView topMessageView = new FeoAutoFitTextView2(context);

        topMessageView.setText(getGameFinishedMessage(context));

        int messageColor = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ?
                ContextCompat.getColor(context, R.color.miguelStyle1TextColor)
                :
                ContextCompat.getColor(context, R.color.game_finished_dialog_dark_text);
        topMessageView.setTextColor(messageColor);
        topMessageView.setGravity(Gravity.CENTER);
        topMessageView.setMaxLines(2);
        topMessageView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        // The message line gets one sixth of the header height, for example 384 / 6 = 64 px.
        LinearLayout.LayoutParams topMessageParams = new LinearLayout.LayoutParams(statusWidth, statusHeight / 6);
        container.addView(topMessageView, topMessageParams);


        int points =  this.getPoints();
        TextView pointTextView = new FeoAutoFitTextView2(context);

        String pointsMessageFormat = context.getString(R.string.point_amount_template);

        // English locale keeps the digits Western whatever the device language. A positive amount
        // gets a plus prefix, with a space after it in right-to-left layouts.
        String localisedPointsResult = String.format(Locale.ENGLISH, pointsMessageFormat, points);

        if (points > 0) {


            String  pointsMessage =  FeoGraphicsHelper.isRTL(context) ? "+ %s" : "+%s";
            pointTextView.setText(String.format(pointsMessage, localisedPointsResult));
        } else {

            pointTextView.setText(localisedPointsResult);

        }
        pointTextView.setTextColor(Color.parseColor("#858585"));
        pointTextView.setGravity(Gravity.CENTER);
        pointTextView.setMaxLines(1);
        pointTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));


        // A zero score hides the points line, and its bottom padding moves to the message so the
        // spacing stays the same.
        if (points != 0) {
            LinearLayout.LayoutParams pointTextParams = new LinearLayout.LayoutParams(statusWidth, statusHeight / 6);
            pointTextParams.bottomMargin += padding;
            container.addView(pointTextView, pointTextParams);
        } else {
            topMessageParams.bottomMargin += padding;
        }


        String rematchButtonText = context.getText(R.string.game_rematch_button).toString().toUpperCase(Locale.ENGLISH);

        TextView rematchButton = new FeoAutoFitTextView2(context);


        rematchButton.setText(rematchButtonText);

        rematchButton.setMaxLines(1);

        int shadowColor = ContextCompat.getColor(context, R.color.green_action_shadow);
        // Rebuilds the shadow colour from its RGB parts only, which makes it fully opaque whatever
        // alpha the resource has.
        rematchButton.setShadowLayer(1f, 2f, 2f, Color.rgb(Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));

        rematchButton.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);

        rematchButton.setGravity(Gravity.CENTER);
        rematchButton.setClickable(true);


        Drawable rematchBackground = ContextCompat.getDrawable(context, R.drawable.game_completed_green_button_selector);

        if (version >= 16)
            rematchButton.setBackground(rematchBackground);
        else
            rematchButton.setBackgroundDrawable(rematchBackground);

        final View.OnClickListener rematchListener = new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                dialogHost.handleAction(GameFinishedDialog.GOTO_REMATCH, null);
            }
        };
        rematchButton.setOnClickListener(rematchListener);

        LinearLayout footerView =  new LinearLayout(context);



        View.OnClickListener listener = null;

        // Los botes del footer de status de juego terminado
        TextView statsButton;
        footerView.setClickable(true);
        Drawable footerBackground = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector);

        if (version >= 16)
            footerView.setBackground(footerBackground);
        else
            footerView.setBackgroundDrawable(footerBackground);

        footerView.setPadding(innerPadding, footerView.getPaddingTop(), innerPadding / 2, footerView.getPaddingBottom());
        ImageView buttonImageView = new ImageView(context);
        statsButton =  new FeoAutoFitTextView2(context);
        // The label gets weight 3 and the icon below gets weight 1, so the footer splits its width
        // 3:1 between them.
        LinearLayout.LayoutParams statsButtontextparams= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        statsButtontextparams.weight = 3;
        footerView.addView(statsButton, statsButtontextparams);

        statsButton.setMaxLines(1);




        // setMarginEnd exists from API 17. Earlier versions fall back to a right margin, which
        // does not mirror in right-to-left layouts.
        if (version >= 17) {
            ((LinearLayout.LayoutParams)statsButton.getLayoutParams()).setMarginEnd(innerPadding / 2);
        } else {
            ((LinearLayout.LayoutParams)statsButton.getLayoutParams()).rightMargin = innerPadding / 2;
        }

        statsButton.setGravity(Gravity.CENTER);
        statsButton.setTextColor(Color.WHITE);
        statsButton.setPadding(statsButton.getPaddingLeft(), statsButton.getPaddingTop() + innerPadding, statsButton.getPaddingRight(), statsButton.getPaddingBottom() + innerPadding);

        int popupShadowColor = ContextCompat.getColor(context, R.color.popup_title_shadow);
        // The title shadow colour is reused with alpha fixed at 60 out of 255.
        statsButton.setShadowLayer(1f, 2f, 2f, Color.argb(60, Color.red(popupShadowColor), Color.green(popupShadowColor), Color.blue(popupShadowColor)));
        Drawable icon;
        // The footer button shows a rate action when shouldShowReview is set. Otherwise it shows a
        // share action if requested, and stats if neither.
        if (shouldShowReview) {
            String whyNotEnjoyingString = context.getString(R.string.review_rate);
            statsButton.setText(whyNotEnjoyingString.toUpperCase(Locale.ENGLISH));
            icon = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_rate_icon);
            listener =  new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    dialogHost.handleAction(GameFinishedDialog.GOTO_REVIEW, context);
                }
            };

            buttonImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            buttonImageView.setPadding(buttonImageView.getPaddingLeft(), buttonImageView.getPaddingTop() + innerPadding, buttonImageView.getPaddingRight(), buttonImageView.getPaddingBottom() + innerPadding);
        } else if (shouldShowAppShareDialog) {
            String sharePopUpTitle = context.getString(R.string.brag_btn);
            statsButton.setText(sharePopUpTitle.toUpperCase(Locale.ENGLISH));
            icon = ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_share_icon);
            listener =  new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    dialogHost.handleAction(GameFinishedDialog.GOTO_BRAG, null);
                }
            };

            buttonImageView.setScaleType(ImageView.ScaleType.FIT_START);
            buttonImageView.setPadding(buttonImageView.getPaddingLeft(), buttonImageView.getPaddingTop() + innerPadding, buttonImageView.getPaddingRight(), buttonImageView.getPaddingBottom() + innerPadding);
        } else  {
            String yourStats = context.getString(R.string.game_your_stats);
            statsButton.setText(yourStats.toUpperCase(Locale.ENGLISH));
            icon =  ContextCompat.getDrawable(context, R.drawable.game_completed_stats_button_stats_icon);

            buttonImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            listener =  new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    dialogHost.handleAction(GameFinishedDialog.GOTO_STATS, context);
                }
            };

        }

        buttonImageView.setImageDrawable(icon);

        if(listener!=null)
        {
            statsButton.setOnClickListener(listener);
        }

        LinearLayout.LayoutParams statsButtonIMageViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        statsButtonIMageViewParams.weight = 1;
        footerView.addView(buttonImageView, statsButtonIMageViewParams);

        // The same params object is passed to both the footer and the rematch button. Both
        // therefore get 85% of the status width, half of its height, for example 192 px, and the
        // same bottom margin.
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams((int)(statusWidth * 0.85), statusHeight / 2);
        footerParams.bottomMargin +=  padding;

        container.addView(footerView, footerParams);
        container.addView(rematchButton, footerParams);



        return container;
    }

    @Override
    public GameState getGameState() {

        return gameState;
    }

    /**
     * An active game excludes WAITING_ACCEPT. isActiveOrPendingGame below adds it.
     */
    @Override
    public boolean isActiveGame() {


        GameState state = getGameState();
        return  state == GameState.INVITE || state == GameState.MY_TURN || state == GameState.OPPONENT_TURN;
    }


    @Override
    public boolean isActiveOrPendingGame() {
        GameState state = getGameState();
        return  state== GameState.INVITE || state==GameState.WAITING_ACCEPT || state== GameState.MY_TURN|| state== GameState.OPPONENT_TURN;
    }

    @Override
    public void setGameState(GameState state) {
        this.gameState = state;
    }

    public boolean isWaitingForAccept() {
        return getGameState() == GameState.WAITING_ACCEPT;
    }


    @Override
    public boolean shouldChooseCategoryState() {

        // Also refreshes the cached round number. It is true while the current round still lacks a
        // chosen category.
        QkRound round = getCurrentRound();
        return !round.isCategoryChosen();

    }

    @Override
    public String getGiveupText(Context context) {
        String title;

        // For right-to-left layouts the point loss is forced to be negative and formatted with the
        // English locale, so 20 is shown as -20 with Western digits. Other layouts pass the stored
        // value to getString unchanged.
        if(FeoGraphicsHelper.isRTL(context))
        {

            DatabaseHandler dbHandler = new DatabaseHandler(context);

            int lostPoints = 0;
            lostPoints = dbHandler.getSettings().getGiveUpPointLoss();

            if(lostPoints>0) lostPoints *= -1;


            title = String.format(Locale.ENGLISH, context.getString(R.string.game_giveup_mess), lostPoints);
        }
        else
        {

            title = context.getString(R.string.game_giveup_mess,  new DatabaseHandler(context).getSettings().getGiveUpPointLoss());
        }
        return title;
    }


    @Override
    public String getGiveupDialogTitle(Context context) {
        return context.getString(R.string.game_giveup_title_q);
    }


    @Override
    public String getGiveupButtonTitle(Context context) {
        return context.getResources().getString(R.string.game_giveup_title);
    }

    @Override
    public void giveUpCallback(@NonNull final Context context, final User myUser, final GiveUpDialogListener giveUpDialogListener) {
        // Runs asynchronously. Only the success path is handled here, and errors go to the
        // callback's dialog handling. On success the game returned under "game" is parsed against
        // the local database, and the title and message from "popup" are passed to the listener.
        QkApiWrapper.getInstance(context).giveUpGame(this).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(context) {
            @Override
            protected void onApiSuccess(JSONObject json) {
                JSONObject gameJson = json.optJSONObject("game");

                DatabaseHandler dbHandler = new DatabaseHandler(context);


                QkGame qkGame =  QkGaeJsonHelper.gameFromJson(context, gameJson, dbHandler, myUser);

                FacebookLoggerDelegateProvider.newLogger(context).logEvent("game_gave_up");

                //Coin if any has already been sumbitted, no need to keep track of it

                dbHandler.setGameCoinsUnsynced(qkGame.getId(), 0L);
                // After the game's unsynced coins are cleared, the user's total is recomputed from
                // the database and copied onto the in-memory user so the two agree.
                long coinGoal = dbHandler.updateUnsyncedCoinsCache(myUser.getId());
                myUser.setUnsyncedCoins(coinGoal);


                JSONObject dialogHeader = json.optJSONObject("popup");

                String title = QkJson.getString(dialogHeader, "popup_title");

                String message = QkJson.getString(dialogHeader, "popup_mess");

                giveUpDialogListener.userGaveUp(title, message);
            }
        });
    }

    /**
     * Flattens each round's list in round order into one list. getMyanswers does the same for
     * answers.
     */
    public ArrayList<Integer> getMyQuestionTypes() {

        ArrayList<Integer> questionTypes= new ArrayList<>();
        for (QkRound qkRound :
                this.rounds) {

            questionTypes.addAll(qkRound.getMyQuestionTypesOnGAEFormat());
        }



        return questionTypes;
    }

    public ArrayList<Integer> getMyanswers() {

        ArrayList<Integer> answers = new ArrayList<>();
        for (QkRound qkRound :
                this.rounds) {

            answers.addAll(qkRound.getMyAnswersOnGAEFormat());
        }

        return answers;
    }

    /**
     * Marks a local give-up. getGameStateOnServerFormat then reports -2 whatever the current state
     * is.
     */
    public void giveUp() {
        this.haveGivenUp = true;
    }

    @Override
    public void onBackPressed(AnswerQuestionView answerQuestionView) {
        //No back press handling.
    }

    /**
     * Maps the local state to a server code: DECLINED gives -1, WAITING_ACCEPT gives 0, INVITE
     * gives 1 if accepted and -1 if not, playing states give 1, and FINISHED gives 2, 5 or 6
     * depending on the result. Calling getGameResult here can compute and cache the score-based
     * result.
     */
    public int getGameStateOnServerFormat() {

        int gameStatus;

        switch (getGameState())
        {
            case DECLINED:
                gameStatus = -1;
                break;
            case FINISHED:

                // Game has finished naturally = 2
                gameStatus = 2;

                // Any reason to finish the game prematuerly will fall within
                // getGameResult bounderies

                if(getGameResult() == GameResult.GIVE_UP)
                {
                    // Game finished prematurely by giving up.
                    gameStatus = 5;
                }

                // Checked after GIVE_UP; the two results cannot both hold, so at most one of these
                // overrides applies.
                if(getGameResult() == GameResult.TIMED_OUT)
                {
                    gameStatus = 6;
                }

                break;



            case WAITING_ACCEPT:
                gameStatus = 0;
                break;

            case INVITE:
                gameStatus = acceptedInvitation ? 1 : -1;
                break;

            case MY_TURN:
            case OPPONENT_TURN:
            default:
                gameStatus = 1;
                break;

        }


        // Applied last, so a local give-up takes precedence over every mapped code.
        if(haveGivenUp)
            gameStatus = -2;

        return gameStatus;
    }


    /**
     * Reads the isMyTurn field, so it must be set first. Codes 4 and 10 are treated like 1, and 7
     * like 6. Code 3 latches the seen flag and then falls through to 2. Any unlisted code leaves
     * the state null. Example: -3 gives WAITING_ACCEPT when it is not the user's turn and DECLINED
     * otherwise.
     */
    public void setGameStateFromServerFormat(int gameStatus){

        GameState gameState = null;

        switch (gameStatus)
        {
            case -3:
                gameState = !isMyTurn ? GameState.WAITING_ACCEPT : GameState.DECLINED;
                break;
            case 1:
            case 4:
            case 10:
                gameState = isMyTurn ? GameState.MY_TURN : GameState.OPPONENT_TURN;
                break;
            case 0:
                gameState =  isMyTurn ? GameState.INVITE : GameState.WAITING_ACCEPT;
                break;

            case 3:
                this.setHaveSeenFinalResult(true);
            case 2:

                gameState = GameState.FINISHED;
                break;


            case 5:
                gameState = GameState.FINISHED;
                // Setting the result here stops getGameResult from later replacing it with a score
                // comparison.
                gameResult = GameResult.GIVE_UP;

                break;

            case 6:
            case 7:
                gameState = GameState.FINISHED;
                gameResult = GameResult.TIMED_OUT;

                break;

            case -1:
                gameState = GameState.DECLINED;


                break;


        }

        setGameState(gameState);




    }



    @Override
    public String toString() {
        return rounds != null ? rounds.toString() : "";
    }


    /**
     * Shown only once for a finished game. A timed-out or given-up game is not shown if the local
     * user was the one who gave up.
     */
    @Override
    public boolean shouldShowResult() {

        boolean canShowDialog = gameState == GameState.FINISHED && !this.haveSeenFinalResult;






        GameResult result = this.getGameResult();

        if((result == GameResult.TIMED_OUT) || (result == GameResult.GIVE_UP))
        {
            if(canShowDialog && !youGaveUp())
                canShowDialog = true;
            else
                canShowDialog = false;
        }


        return canShowDialog;

    }


    @Override
    public boolean isHaveUnreadMessages() {
        return haveUnreadMessages;
    }

    @Override
    public void setHaveUnreadMessages(boolean haveUnreadMessages) {
        this.haveUnreadMessages = haveUnreadMessages;
    }

    private boolean haveUnreadMessages;

    /**
     * Starts from play or wait based on isMyTurn(). A pending sync of a finished turn overrides
     * that, and otherwise a finished game shows the rematch state.
     */
    @Override
    public int getInGameState() {


        boolean isCurrentGameInMyTurn = isMyTurn();

        int state = isCurrentGameInMyTurn ? R.attr.state_play : R.attr.state_wait;



        if(isInSyncstate())
            state = R.attr.state_synch;
        else
        if(isGameFinished())
            state = R.attr.state_rematch;

        return state;

    }

    /**
     * Adds the amount to the running total, so a negative amount lowers it.
     */
    @Override
    public void updateUnsyncedCoins(long amount)
    {
        this.unsyncedCoins += amount;
    }

    @Override
    public ArrayList<Integer> getMyFreeLifelines() {
        return this.myFreeLifelines;
    }

    @Override
    public ArrayList<Integer> getOpponentFreeLifelines() {
        return this.opponentFreeLifelines;
    }

    public String getOpponentFreeLifelinesOnServerFormat() {

        return (getMode() == GAME_MODE_NORMAL) ? null : getFreeLifelinesOnServerFormat(opponentFreeLifelines);
    }

    /**
     * Setting this makes isMyTurn() return true and, once the turn is answered, puts the game into
     * the sync state.
     */
    @Override
    public void setNeedsSyncing(boolean needsSyncing) {
        this.needsSyncing = needsSyncing;
    }

}
