/*
 * Describes a game as the game table and game screens use it. Besides ids, turn, rounds and both
 * scores, it exposes each side's lifelines, the give-up and time-out outcomes, and its state and
 * in-game state. Screens get the texts, button title and body view of the finished and give-up
 * dialogs from the game itself, and the game renders its own table cell and saves itself for a
 * user. Callers set its points, state, sync, unread-message and seen-final-result flags.
 */
package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.User;

/**
 * A game shown in the game table and played in the game screens: a duel or a monthly quiz.
 */
public interface Game {
	long getId();

	String getStringId();

	boolean calculateIsLastMessageMine(Context context, long userId, long partnerId);

	boolean isMyTurn();

	void declineInvitation();

	boolean isInSyncstate();

	ArrayList<QkRound> getRounds();

	User getOpponent();

	int getPoints();

	void setPoints(int points);

	String getElapsedTimeString(Context ctx);

	int getElapsedTime();

	int getRound();

	int getRoundWithoutIncrement();

	QkRound getCurrentRound();

	int getMyScore();

	ArrayList<ArrayList<QkLifeline>> getMyLifelines();

	int getOpponentScore();

	boolean readyForUpdate();

	void setHaveSeenFinalResult(boolean haveSeenFinalResult);

	int getMode();

	int getLastPlayedRound();

	boolean isHaveQuestions();

	GameResult getGameResult();

	boolean opponentGaveUp();

	boolean opponentTimedOut();

	boolean youGaveUp();

	boolean youTimedOut();

	boolean gamePrematuerlyEnded();

	void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell gameTableCell, User user);

	void saveGame(Context context, User user);

	/**
	 * The one-argument form takes whether the user has finished a first game and returns nothing;
	 * the no-argument form below reports the outcome.
	 */
	void isImageQuestionDisabled(boolean haveFinishedFirstGame);

	boolean isImageQuestionDisabled();

	User getMutual();

	String getGameFinishedMessage(Context ctx);

	String getGameFinishedTitle(Context context);

	boolean shouldAlwaysShowStats();

	boolean shouldShowGameFinishedDialog();

	int getGameStatusFooterLeftButtonVisibility();

	boolean shouldShowFlagOnStats();

	/**
	 * Builds the finished dialog's body view; the dialog is passed in as host and the stored user
	 * alongside, with flags for showing a review and an app share dialog.
	 */
	View getGameFinishedBody(Context context, boolean shouldShowReview, boolean shouldShowAppShareDialog, GameFinishedDialog dialogHost, User storedUser);

	GameState getGameState();

	boolean isActiveGame();

	boolean isActiveOrPendingGame();

	void setGameState(GameState state);

	boolean shouldChooseCategoryState();

	String getGiveupText(Context context);

	String getGiveupDialogTitle(Context context);

	String getGiveupButtonTitle(Context context);

	/**
	 * The listener is the GiveUpDialogListener, which hears userGaveUp with a title and message,
	 * and removedGameFromDb.
	 */
	void giveUpCallback(Context context, User myUser, GiveUpDialogListener giveUpDialogListener);

	void onBackPressed(AnswerQuestionView answerQuestionView);

	boolean shouldShowResult();

	boolean isHaveUnreadMessages();

	void setHaveUnreadMessages(boolean haveUnreadMessages);

	int getInGameState();

	void updateUnsyncedCoins(long amount);

	ArrayList<Integer> getMyFreeLifelines();

	ArrayList<Integer> getOpponentFreeLifelines();

	void setNeedsSyncing(boolean needsSyncing);
}
