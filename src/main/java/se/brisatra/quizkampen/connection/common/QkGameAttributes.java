/*
 * Carries one game's data from the JSON parsers to QkCommonJsonHelper and the database handler.
 * Almost all fields are final and set once by the only constructor. haveUnreadMessages stays
 * mutable because the message step in QkCommonJsonHelper sets it after construction and before the
 * game is saved, and opponentAvatarURL and cardImageURL are also non-final.
 */
package se.brisatra.quizkampen.connection.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;

public class QkGameAttributes {
	/**
	 * Either list may be null; the save helper then skips storing questions or messages for this
	 * game.
	 */
	public final ArrayList<QkQuestion> questions;
	public final ArrayList<QkMessage> messages;

	public final long id;
	public final int nCategoryAlt;
	public final int nRounds;
	public final int nQuestionsPerRound;
	public final String choosenCategories;
	public final String opponentanswers;
	public final String myanswers;
	public final int gameStatus;
	public final boolean isMyTurn;
	public final int elapsedHours;
	public final User opponent;
	/**
	 * The constructor has no parameter for this field and always sets it to null.
	 */
	public final Boolean isRandomGame;
	public final int myPoints;
	public final long userId;
	/**
	 * Not final, so createGameHelper can set it to true when a saved message is reported as
	 * unread.
	 */
	public Boolean haveUnreadMessages;
	public final Boolean youGaveUp;
	public final Boolean showGift;
	public final int mode;
	public final String myLifelines;
	public final String opponentLifelines;
	public final long unsyncedCoins;
	public final String myFreeLifelines;
	public final String opponentFreeLifelines;
	public final String myQuestionTypes;
    public final String opponentQuestionTypes;
    public final boolean isImageQuestionDisabled;
    private final List<QkCategory> mCustomCategories;
    public final User mutual;
    public String opponentAvatarURL;
    public String cardImageURL;

    // @formatter:off
	public QkGameAttributes(ArrayList<QkQuestion> questions,
			ArrayList<QkMessage> messageItems, long gameId,
			int numberOfCategoryAlternatives, int numberOfRounds,
			int numberOfQuestionsPerRound, String selectedCategories, @Nullable List<QkCategory> customCategories,
			String opponentAnswers, String myAnswers,
			int gameStatus, boolean isMyTurn, int elapsedHours, User opponent,
			int myPoints,
			long userId,
			Boolean haveUnreadMessages, Boolean youGaveUp, Boolean showGift, int gameMode,
			String myLifelines, String opponentLifelines,
			long unsyncedCoins, String myFreeLifelines, String opponentFreeLifelines,
			String myQuestionTypes, String opponentQuestionTypes, boolean isImageQuestionDisabled,
			User mutualFriend, String opponentAvatarURL, String cardImageURL) {
		this.questions = questions;
		this.messages = messageItems;
		this.id = gameId;
		this.nCategoryAlt = numberOfCategoryAlternatives;
		this.nRounds = numberOfRounds;
		this.nQuestionsPerRound = numberOfQuestionsPerRound;
		this.choosenCategories = selectedCategories;
		this.opponentanswers = opponentAnswers;
		this.myanswers = myAnswers;
		this.gameStatus = gameStatus;
		this.isMyTurn = isMyTurn;
		this.elapsedHours = elapsedHours;
		this.opponent = opponent;
		this.isRandomGame = null;
		this.myPoints = myPoints;
		this.userId = userId;
		this.haveUnreadMessages = haveUnreadMessages;
		this.youGaveUp = youGaveUp;
		this.showGift = showGift;
		this.mode = gameMode;
		this.myLifelines = myLifelines;
		this.opponentLifelines = opponentLifelines;
		this.unsyncedCoins = unsyncedCoins;
		this.myFreeLifelines = myFreeLifelines;
		this.opponentFreeLifelines = opponentFreeLifelines;
		this.myQuestionTypes = myQuestionTypes;
        this.opponentQuestionTypes = opponentQuestionTypes;
        this.isImageQuestionDisabled = isImageQuestionDisabled;
        this.mCustomCategories = customCategories;
        this.mutual = mutualFriend;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
    }

	// @formatter:on
}
