/*
 * Mutable holder for one game's fields as they move to and from the local database. The first
 * constructor fills every field, including opponent, mutual-friend and random-game data. The
 * second fills only the round state, flags, lifelines, question types and images, and leaves every
 * other field at its default. The no-argument constructor leaves all fields at defaults so callers
 * can assign them one by one.
 */
package se.brisatra.quizkampen.connection.common;

public class QkDbGameAttributes {
	public long id;
	public String categoryChoices;
	public int gameState;
	public int nCategoryAlt;
	public int nQuestionsPerRound;
	public int nRounds;
	public String myAnswers;
	public String opponentAnswers;
	public String opponentName;
	/**
	 * isRandomGame, haveUnreadMessages, youGaveUp and showGift are boxed, so unlike the primitive
	 * flags they can hold null.
	 */
	public Boolean isRandomGame;
	public boolean isMyTurn;
	public int elapsedHours;
	public long userId;
	public long opponentId;
	public boolean needsSyncing;
	public String opponentAvatarCode;
	public int myPoints;
	/**
	 * Stored as a Boolean, although both constructors take a primitive boolean, so they never
	 * leave it null.
	 */
	public Boolean haveUnreadMessages;
	public Boolean youGaveUp;
	public boolean haveSeenFinalResult;
	public boolean isDeleted;
	public Boolean showGift;
	public int mode;
	public String myLifelines;
	public String opponentLifelines;
	public long unsyncedCoins;
	public String myFreeLifelines;
	public String opponentFreeLifelines;
	public String myQuestionTypes;
    public String opponentQuestionTypes;
    public boolean isImageQuestionDisabled;
    public long mutualId;
    public String mutualName;
    public String mutualAvatarCode;
    public String opponentAvatarURL;
    public String cardImageURL;
    public String special;

	// @formatter:off
	public QkDbGameAttributes(long id, String categoryChoices,
			int gameStatus, int nCategoryAlt, int nQuestionsPerRound,
			int nRounds, String myAnswers, String opponentAnswers,
			String opponentName, Boolean isRandomGame, boolean isMyTurn,
			int elapsedHours, long userId, long opponentId,
			boolean needsSyncing, String opponentAvatarCode,
			int myPoints, boolean haveUnreadMessages, Boolean youGaveUp, boolean haveSeenFinalResult,
            boolean isDeleted, Boolean showGift, int gameMode,
            String myLifelines, String opponentLifelines,
            long unsyncedCoins, String myFreeLifelines, String opponentFreeLifelines,
            String myQuestionTypes, String opponentQuestionTypes, boolean isImageQuestionDisabled,
            long mutualFriendId, String mutualFriendName, String mutualFriendAvatarURL,
            String opponentAvatarURL, String cardImageURL, String special) {
		this.id = id;
		this.categoryChoices = categoryChoices;
		this.gameState = gameStatus;
		this.nCategoryAlt = nCategoryAlt;
		this.nQuestionsPerRound = nQuestionsPerRound;
		this.nRounds = nRounds;
		this.myAnswers = myAnswers;
		this.opponentAnswers = opponentAnswers;
		this.opponentName = opponentName;
		this.isRandomGame = isRandomGame;
		this.isMyTurn = isMyTurn;
		this.elapsedHours = elapsedHours;
		this.userId = userId;
		this.opponentId = opponentId;
		this.needsSyncing = needsSyncing;
		this.opponentAvatarCode = opponentAvatarCode;
		this.myPoints = myPoints;
		this.haveUnreadMessages = haveUnreadMessages;
		this.youGaveUp = youGaveUp;
		this.haveSeenFinalResult = haveSeenFinalResult;
		this.isDeleted = isDeleted;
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
        this.mutualId = mutualFriendId;
        this.mutualName = mutualFriendName;
        this.mutualAvatarCode = mutualFriendAvatarURL;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
        this.special = special;
	}

    /**
     * Leaves opponentName, isRandomGame, userId, opponentId, opponentAvatarCode, myPoints,
     * youGaveUp, nCategoryAlt, nRounds, nQuestionsPerRound and the mutual fields unset: 0 for
     * numbers and null for objects.
     */
    public QkDbGameAttributes(long id, boolean needsSyncing,
            int gameState,
            String categoryChoices, String myAnswers, String opponentAnswers,
            boolean isMyTurn,
            boolean haveUnreadMessages, boolean haveSeenFinalResult, boolean isDeleted,
            int elapsedHours, Boolean showGift, int gameMode,
            String myLifelines, String opponentLifelines,
            long unsyncedCoins, String myFreeLifelines, String opponentFreeLifelines, String myQuestionTypes,
            String opponentQuestionTypes, boolean isImagequestionDisabled, String opponentAvatarURL,
            String cardImageURL, String special) {

        this.needsSyncing = needsSyncing;
        this.gameState = gameState;
        this.categoryChoices = categoryChoices;
        this.myAnswers = myAnswers;
        this.opponentAnswers = opponentAnswers;
        this.isMyTurn = isMyTurn;
        this.id = id;
        this.haveUnreadMessages = haveUnreadMessages;
        this.haveSeenFinalResult = haveSeenFinalResult;
        this.isDeleted = isDeleted;
        this.elapsedHours = elapsedHours;
        this.showGift = showGift;
        this.mode = gameMode;
        this.myLifelines = myLifelines;
        this.opponentLifelines = opponentLifelines;
        this.unsyncedCoins = unsyncedCoins;
        this.myFreeLifelines = myFreeLifelines;
        this.opponentFreeLifelines = opponentFreeLifelines;
        this.myQuestionTypes = myQuestionTypes;
        this.opponentQuestionTypes = opponentQuestionTypes;
        this.isImageQuestionDisabled = isImagequestionDisabled;
        this.opponentAvatarURL = opponentAvatarURL;
        this.cardImageURL = cardImageURL;
        this.special = special;
    }

    public QkDbGameAttributes() {
    }
	// @formatter:on
}
