/*
 * Keeps the local SQLite copy of quiz games in the qk_games table and reconciles it with game data
 * received from the server. Server attributes go through saveGame or saveGames: the matching local
 * row is read inside a transaction, mergeGame combines server and local values so unsent local
 * progress survives, isDifferent decides whether the server copy changed anything, and only then
 * is a row inserted or updated. Reads go the other way, turning a cursor row into a QkGame through
 * gameFromAttrs, optionally with questions loaded by the question table helper. Smaller methods
 * change single flags (cleared, gift, unread messages, unsynced coins), prune games and their
 * questions missing from an id list, and add columns to older schemas. Methods that run their own
 * queries open the database with DatabaseHandler.getDatabase and pass the pair's first value back
 * to closeDatabase when done.
 */
package se.brisatra.quizkampen.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.brisatra.quizkampen.connection.common.QkDbGameAttributes;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameAttributes;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

/**
 * Rows are keyed by the server's game id (id INTEGER PRIMARY KEY), so one game id maps to one
 * local row and saving means insert-or-update rather than append.
 */
public class QkGameTableHelper extends AbstractTableHelper<QkGame> {
	private final static String TABLE_GAMES = "qk_games";
	
	private final String KEY_CATEGORY_CHOICES = "categoryChoices";
	private final String KEY_GAME_STATE = "game_state";
	private final String KEY_N_CATEGORY_ALT = "nCategoryAlt";
	private final String KEY_N_QUESTIONS_PER_ROUND = "n_questions_per_round";
	private final String KEY_N_ROUNDS = "nRounds";
	private final String KEY_OPPONENT_ANSWERS = "opponent_answers";
	private final String KEY_OPPONENT_NAME = "opponent_name";
	private final String KEY_MY_ANSWERS = "my_answers";
	private final String KEY_UPDATED_AT = "updated_at";
	private final String KEY_IS_RANDOM_GAME = "is_random_game";
	private final String KEY_GAME_ELAPSED_HOURS = "elapsed_hours";
	private final String KEY_IS_MY_TURN = "is_my_turn";
	private final String KEY_NEEDS_SYNCING = "needs_syncing";
	private final String KEY_USER_ID = "user_id";
	private final String KEY_OPPONENT_ID = "opponent_id";
	private final String KEY_OPPONENT_AVATAR = "opponent_avatar";
	private final String KEY_MY_POINTS = "my_points";
	private final String KEY_HAVE_UNREAD_MESSAGES = "have_unread_messages";
	/**
	 * Written only by setGameAsCleared; neither save path puts this column, so rows inserted by
	 * saveGame start as NULL and a cleared game stays cleared through later server syncs.
	 */
	private final String KEY_IS_CLEARED = "is_cleared";
	private final String KEY_YOU_GAVE_UP = "you_gave_up";
	private final String KEY_HAVE_SEEN_RESULT = "have_seen_result";
	private final String KEY_SHOW_GIFT = "show_gift";
	private final String KEY_GAME_MODE = "mode";
	private final String KEY_MY_LIFELINES = "my_lifelines";
	private final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
	private final String KEY_UNSYNCED_COINS = "unsynced_coins";
	private final String KEY_MY_FREE_LIFELINES = "my_free_lifelines";
	private final String KEY_OPPONENT_FREE_LIFELINES = "opponent_free_lifelines";
    private final String KEY_MY_QUESTION_TYPES = "question_types";
	private final String KEY_OPPONENT_QUESTION_TYPES = "opponent_question_types";
    private final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";
    private final String KEY_MUTUAL_ID = "mutual_id";
    private final String KEY_MUTUAL_NAME = "mutual_name";
    private final String KEY_MUTUAL_AVATAR = "mutual_avatar";
	private final String KEY_OPPONENT_AVATAR_URL = "opponent_avatar_url";
	private final String KEY_CARD_IMAGE_URL = "card_image_url";
	private final String KEY_SPECIAL = "special";

	/**
	 * Used by getGameWithQuestions to load a game's questions; deleteGamesAndQuestionsNotInArray
	 * is handed its own question helper instead of using this one.
	 */
	private QkQuestionTableHelper questionsTable;

	/**
	 * The table name goes to the base helper, whose generic row queries (getFirstRowWithQuery,
	 * getRowsWithQuery) are built on it.
	 */
	public QkGameTableHelper(QkQuestionTableHelper questionsTable) {
		super(TABLE_GAMES);
		
		this.questionsTable = questionsTable;
	}

	/**
	 * Turns merged attributes into column values for both insert and update; id and user_id are
	 * left out here and added by saveGame only on insert, so an update never rewrites the key or
	 * owner. is_cleared and updated_at are never written.
	 */
	private ContentValues contentValuesFromGameAttributes(QkDbGameAttributes attrs) {
		ContentValues values = new ContentValues();
		
		values.put(KEY_CATEGORY_CHOICES, attrs.categoryChoices);
		values.put(KEY_GAME_STATE, attrs.gameState);
		values.put(KEY_N_CATEGORY_ALT, attrs.nCategoryAlt);
		values.put(KEY_N_QUESTIONS_PER_ROUND, attrs.nQuestionsPerRound);
		values.put(KEY_N_ROUNDS, attrs.nRounds);
		values.put(KEY_MY_ANSWERS, attrs.myAnswers);
		values.put(KEY_OPPONENT_ANSWERS, attrs.opponentAnswers);
		values.put(KEY_OPPONENT_NAME, attrs.opponentName);
		// Left out when null, so an update keeps the stored value and an insert leaves the column
		// NULL, which getRowObject reads back as a null Boolean rather than false.
		if(attrs.isRandomGame != null) {
			values.put(KEY_IS_RANDOM_GAME, attrs.isRandomGame.booleanValue());
		}
		values.put(KEY_IS_MY_TURN, attrs.isMyTurn);
		values.put(KEY_GAME_ELAPSED_HOURS, attrs.elapsedHours);
		values.put(KEY_NEEDS_SYNCING, attrs.needsSyncing);
		values.put(KEY_USER_ID, attrs.userId);
		values.put(KEY_OPPONENT_ID, attrs.opponentId);
		values.put(KEY_MY_POINTS, attrs.myPoints);
		values.put(KEY_HAVE_SEEN_RESULT, attrs.haveSeenFinalResult);
		values.put(KEY_HAVE_UNREAD_MESSAGES, attrs.haveUnreadMessages);
		if(attrs.youGaveUp != null) values.put(KEY_YOU_GAVE_UP, attrs.youGaveUp);
		values.put(KEY_OPPONENT_AVATAR, attrs.opponentAvatarCode);
		values.put(KEY_SHOW_GIFT, attrs.showGift);
		values.put(KEY_GAME_MODE, attrs.mode);
		values.put(KEY_MY_LIFELINES, attrs.myLifelines);
		values.put(KEY_OPPONENT_LIFELINES, attrs.opponentLifelines);
		values.put(KEY_UNSYNCED_COINS, attrs.unsyncedCoins);
		values.put(KEY_MY_FREE_LIFELINES, attrs.myFreeLifelines);
		values.put(KEY_OPPONENT_FREE_LIFELINES, attrs.opponentFreeLifelines);
        values.put(KEY_MY_QUESTION_TYPES, attrs.myQuestionTypes);
		values.put(KEY_OPPONENT_QUESTION_TYPES, attrs.opponentQuestionTypes);
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, attrs.isImageQuestionDisabled);
        values.put(KEY_MUTUAL_ID, attrs.mutualId);
        values.put(KEY_MUTUAL_NAME, attrs.mutualName);
        values.put(KEY_MUTUAL_AVATAR, attrs.mutualAvatarCode);
		values.put(KEY_OPPONENT_AVATAR_URL, attrs.opponentAvatarURL);
		values.put(KEY_CARD_IMAGE_URL, attrs.cardImageURL);
		values.put(KEY_SPECIAL, attrs.special);

		return values;
	}

	/**
	 * gameIds is a ready-made comma-separated list of numeric ids placed straight into the IN
	 * clause; an empty string means nothing to delete, so no database is opened.
	 */
	private void deleteGamesInArray(SQLiteOpenHelper databaseHandler, String gameIds) {
		if(gameIds.length() > 0) {
			Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
			sqLiteDatabaseResult.second.delete(TABLE_GAMES, " id in ("+gameIds+")", null);
			DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
		}
	}
	
	/**
	 * Builds the opponent and the mutual user from the stored id, name and avatar code, then lets
	 * the server-format converter assemble the game; questions may be null when the caller only
	 * needs game state.
	 */
	private static QkGame gameFromAttrs(QkDbGameAttributes attrs, List<QkQuestion> questions) {

		User opponent = UserFactory.createUser(attrs.opponentId, attrs.opponentName, attrs.opponentAvatarCode, null);
        opponent.setShowGift(attrs.showGift);
		opponent.setSpecial(attrs.special);

        User mutual = UserFactory.createUser(attrs.mutualId, attrs.mutualName, attrs.mutualAvatarCode, null);
		
        QkGame game = QkGaeJsonHelper.fromServerFormatToQkGame(attrs.id, attrs.nCategoryAlt, attrs.nRounds, attrs.nQuestionsPerRound,
				                                               attrs.categoryChoices, attrs.opponentAnswers, attrs.myAnswers, attrs.gameState, attrs.isMyTurn, 
				                                               questions, attrs.elapsedHours, opponent, attrs.isRandomGame, attrs.myPoints, attrs.userId, 
				                                               attrs.haveUnreadMessages, attrs.youGaveUp, attrs.mode, attrs.myLifelines, attrs.opponentLifelines, 
				                                               attrs.unsyncedCoins, attrs.myFreeLifelines, attrs.opponentFreeLifelines, attrs.myQuestionTypes,
                                                               attrs.opponentQuestionTypes, attrs.isImageQuestionDisabled, mutual, attrs.opponentAvatarURL, attrs.cardImageURL);
        
        // These two flags are not among the converter's arguments, so they are applied to the
        // finished game afterwards.
        game.setHaveSeenFinalResult(attrs.haveSeenFinalResult);
        game.setNeedsSyncing(attrs.needsSyncing);
        
        return game;
	}

	/**
	 * Runs on the caller's open database, inside saveGame's transaction; returns null when no row
	 * has this id, which saveGame treats as "insert".
	 */
	private QkDbGameAttributes getGameAttributes(long gameId, SQLiteDatabase database) {
		QkDbGameAttributes attrs = null;
		
		String gameIdStr = String.valueOf(gameId);
		
		Cursor cursor = database.query(getTableName(), null, "id=?", new String[] { gameIdStr }, null, null, null, null);
		if (cursor.moveToFirst()) {
			attrs = getGameAttributesFromCursor(cursor);
		}
		cursor.close();
		
		return attrs;
	}

	/**
	 * Reads only the columns that mergeGame and isDifferent use, so the result lacks the opponent
	 * name, round counts and other display fields and is not enough to build a full QkGame.
	 * Boolean columns count as true only when their integer value is above zero.
	 */
	private QkDbGameAttributes getGameAttributesFromCursor(Cursor cursor) {

		int columnId = cursor.getColumnIndex("id");
		long id = cursor.getLong(columnId);

		int columnNeedsSync = cursor.getColumnIndex(KEY_NEEDS_SYNCING);
		boolean needsSync = (cursor.getInt(columnNeedsSync)) > 0;

		int columnState = cursor.getColumnIndex(KEY_GAME_STATE);
		int state = cursor.getInt(columnState);

		int columnCategoryChoices = cursor.getColumnIndex(KEY_CATEGORY_CHOICES);
		String categoryChoices = cursor.getString(columnCategoryChoices);

		int col = cursor.getColumnIndex(KEY_GAME_STATE);
		int gameState = cursor.getInt(col);

		int colMyAnswers = cursor.getColumnIndex(KEY_MY_ANSWERS);
		String myAnswers = cursor.getString(colMyAnswers);
		
		int colOppAnswers = cursor.getColumnIndex(KEY_OPPONENT_ANSWERS);
		String oppAnswers = cursor.getString(colOppAnswers);

		int colIsMyTurn = cursor.getColumnIndex(KEY_IS_MY_TURN);
		boolean isMyTurn = cursor.getInt(colIsMyTurn) > 0 ? true : false;

		int colHaveUnreadMessages = cursor.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES);
		boolean haveUnreadMessages = cursor.getInt(colHaveUnreadMessages) > 0 ? true : false;

		int colHaveSeenResult = cursor.getColumnIndex(KEY_HAVE_SEEN_RESULT);
		boolean haveSeenResult = cursor.getInt(colHaveSeenResult) > 0 ? true : false;
		
		int colIsCleared = cursor.getColumnIndex(KEY_IS_CLEARED);
		boolean isCleared = cursor.getInt(colIsCleared) > 0 ? true : false;
		
		int colElapsedHours = cursor.getColumnIndex(KEY_GAME_ELAPSED_HOURS);
		int elapsedHours = cursor.getInt(colElapsedHours);
		
		int colShowGift = cursor.getColumnIndex(KEY_SHOW_GIFT);
		boolean showGift = cursor.getInt(colShowGift) > 0 ? true : false;

		int colGameMode = cursor.getColumnIndex(KEY_GAME_MODE);
		int gameMode = cursor.getInt(colGameMode);
		
		int colMyLifelines = cursor.getColumnIndex(KEY_MY_LIFELINES);
		String myLifelines = cursor.getString(colMyLifelines);
		
		int colOppLifelines = cursor.getColumnIndex(KEY_OPPONENT_LIFELINES);
		String oppLifelines = cursor.getString(colOppLifelines);
		
		int colUnsyncedCoins = cursor.getColumnIndex(KEY_UNSYNCED_COINS);
		int unsyncedCoins = cursor.getInt(colUnsyncedCoins);
		
		int colMyFreeLifelines = cursor.getColumnIndex(KEY_MY_FREE_LIFELINES);
		String myFreeLifelines = cursor.getString(colMyFreeLifelines);
		
		int colOppFreeLifelines = cursor.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES);
		String oppFreeLifelines = cursor.getString(colOppFreeLifelines);
        
        int colQuestionTypes = cursor.getColumnIndex(KEY_MY_QUESTION_TYPES);
        String myQuestionTypes = cursor.getString(colQuestionTypes);
        
        int colOppQuestionTypes = cursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES);
        String oppQuestionTypes = cursor.getString(colOppQuestionTypes);
        
        int colIsImageQuestionQuestionDisabled = cursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED);
        boolean isImageQuestionDisabled = cursor.getInt(colIsImageQuestionQuestionDisabled) > 0 ? true : false;
		
		int colOppAvatarURL = cursor.getColumnIndex(KEY_OPPONENT_AVATAR_URL);
		String oppAvatarURL = cursor.getString(colOppAvatarURL);

		int colCardImageURL = cursor.getColumnIndex(KEY_CARD_IMAGE_URL);
		String cardImageURL = cursor.getString(colCardImageURL);

		int colSpecial = cursor.getColumnIndex(KEY_SPECIAL);
		String special = cursor.getString(colSpecial);

		QkDbGameAttributes attrs = new QkDbGameAttributes(id, needsSync, state, categoryChoices, myAnswers, oppAnswers, 
				isMyTurn, haveUnreadMessages, haveSeenResult, isCleared, elapsedHours, showGift, 
				gameMode, myLifelines, oppLifelines, unsyncedCoins, myFreeLifelines, oppFreeLifelines, 
                myQuestionTypes, oppQuestionTypes, isImageQuestionDisabled, oppAvatarURL, cardImageURL, special);
		// The constructor used above takes no opponent id, but saveGames needs it to spread
		// unread-message flags across games with the same opponent.
		attrs.opponentId = cursor.getLong(cursor.getColumnIndex(KEY_OPPONENT_ID));
		return attrs;
	}

	/**
	 * Fetches every existing local row for the given server games in one query instead of one per
	 * game. The ids are longs joined with commas, e.g. games 12, 40 and 7 give " id in (12,40,7)";
	 * ids without a local row are simply absent from the map.
	 */
	private Map<Long, QkDbGameAttributes> getGameDbAttributes(ArrayList<QkGameAttributes> gameCandidates, SQLiteDatabase database) {
		final String orClause;
		StringBuilder filterClause = new StringBuilder();
		{
			int counter = 0;
			for(QkGameAttributes attrs : gameCandidates) {
				if(counter != 0) {
					filterClause.append(",");
				}
				filterClause.append(attrs.id);
				counter++;
			}
			
			orClause = filterClause.toString();
			filterClause = new StringBuilder();
		}

		filterClause.append(" id in (" + orClause + ")");

		Cursor cursor = database.query(getTableName(), null, filterClause.toString(), null, null, null, null);

		Map<Long, QkDbGameAttributes> dbAttrsMap = new HashMap<Long, QkDbGameAttributes>();
		
		if (cursor.moveToFirst()) {
			do {
				QkDbGameAttributes attrs = getGameAttributesFromCursor(cursor);
				
				// Keyed by id so saveGames can look up each server game's local row directly.
				dbAttrsMap.put(new Long(attrs.id), attrs);
			} while(cursor.moveToNext());
		}
		cursor.close();

		return dbAttrsMap;
	}
	
	/**
	 * Answers whether the server copy differs from the stored row enough to need a write; it
	 * starts at true and becomes false only when every comparison below passes. A row with
	 * needsSyncing set always counts as different, so pending local state goes through mergeGame's
	 * output again.
	 */
	private boolean isDifferent(QkGameAttributes apiAttrs, QkDbGameAttributes dbAttrs) {
		boolean result = true;
		
		// A null haveUnreadMessages from the server means "no information" and is skipped instead
		// of counted as a change.
		if(!dbAttrs.needsSyncing && (dbAttrs.gameState == apiAttrs.gameStatus) && apiAttrs.choosenCategories.equals(dbAttrs.categoryChoices)
				&& dbAttrs.myAnswers.equals(apiAttrs.myanswers) && dbAttrs.opponentAnswers.equals(apiAttrs.opponentanswers)
				&& (dbAttrs.isMyTurn == apiAttrs.isMyTurn)
                && (apiAttrs.haveUnreadMessages == null || dbAttrs.haveUnreadMessages == apiAttrs.haveUnreadMessages)
				&& apiAttrs.showGift.equals(dbAttrs.showGift) && (apiAttrs.mode == dbAttrs.mode)
                && (apiAttrs.isImageQuestionDisabled == dbAttrs.isImageQuestionDisabled)
				&& (apiAttrs.unsyncedCoins == dbAttrs.unsyncedCoins)) {
            
            // Question types, like unread messages, are compared only when the server sent them; a
            // null on the server side matches anything stored.
            if(apiAttrs.myQuestionTypes == null || apiAttrs.myQuestionTypes.equals(dbAttrs.myQuestionTypes)) {
                if (apiAttrs.opponentQuestionTypes == null || apiAttrs.opponentQuestionTypes.equals(dbAttrs.opponentQuestionTypes)) {

                    // Lifelines are checked only when the server sent both the player's and the
                    // opponent's value; any mismatch returns true at once, skipping the
                    // elapsed-time check.
                    if (apiAttrs.myFreeLifelines != null && apiAttrs.opponentFreeLifelines != null) {
                        if (!apiAttrs.myFreeLifelines.equals(dbAttrs.myFreeLifelines)
                                || !apiAttrs.opponentFreeLifelines.equals(dbAttrs.opponentFreeLifelines)) {
                            return true;
                        }
                    }

                    if (apiAttrs.myLifelines != null && apiAttrs.opponentLifelines != null) {
                        if (!apiAttrs.myLifelines.equals(dbAttrs.myLifelines)
                                || !apiAttrs.opponentLifelines.equals(dbAttrs.opponentLifelines)) {
                            return true;
                        }
                    }

                    // Elapsed time is only compared at a coarser resolution the older the game is
                    if (apiAttrs.elapsedHours < 60) {
                        // Games under 60 hours must match to within one hour, e.g. 30 stored and
                        // 30 received is unchanged while 30 and 31 is a change. A row whose id
                        // differs from the server game's id always counts as different.
                        if (Math.abs(apiAttrs.elapsedHours - dbAttrs.elapsedHours) < 1) {
                            if (dbAttrs.id == apiAttrs.id) {
                                result = false;
                            }
                        }
                    } else if (apiAttrs.elapsedHours < 2 * 24 * 60) {
                        // From 60 up to 2880 hours the values are compared after dividing by 60,
                        // so 120 and 130 both land on about 2 and count as unchanged, saving a
                        // write for every small drift.
                        if (Math.abs(apiAttrs.elapsedHours / 60 - dbAttrs.elapsedHours / 60) < 1) {
                            if (dbAttrs.id == apiAttrs.id) {
                                result = false;
                            }
                        }
                    } else if (dbAttrs.id == apiAttrs.id) {
                        // At 2880 hours or more elapsed time is ignored, and only the id has to
                        // match.
                        result = false;
                    }
                }
            }
		}

		return result;
	}
	
	/**
	 * Builds the attributes to store, starting from the server values and then keeping local
	 * progress the server hasn't seen yet. The database argument is not used. When no local row
	 * exists the result is the server copy with needsSyncing false.
	 */
	private QkDbGameAttributes mergeGame(QkGameAttributes testAttributes, QkDbGameAttributes mergeAttributes, SQLiteDatabase database) {
		QkDbGameAttributes attrs = new QkDbGameAttributes();

		attrs.id = testAttributes.id;
		attrs.categoryChoices = testAttributes.choosenCategories;
		attrs.gameState = testAttributes.gameStatus;
		attrs.nCategoryAlt = testAttributes.nCategoryAlt;
		attrs.nQuestionsPerRound = testAttributes.nQuestionsPerRound;
		attrs.myAnswers = testAttributes.myanswers;
		attrs.opponentAnswers = testAttributes.opponentanswers;
		attrs.opponentName = testAttributes.opponent.getName();
		attrs.isRandomGame = testAttributes.isRandomGame;
		attrs.isMyTurn = testAttributes.isMyTurn;
		attrs.elapsedHours = testAttributes.elapsedHours;
		// A pure server copy is in sync by definition; when a local row exists its own flag
		// replaces this below.
		attrs.needsSyncing = false;
		attrs.userId = testAttributes.userId;
		attrs.opponentId = testAttributes.opponent.getId();
		attrs.myPoints = testAttributes.myPoints;
		attrs.showGift = testAttributes.showGift;
		attrs.mode = testAttributes.mode;
		attrs.myLifelines = testAttributes.myLifelines;
		attrs.opponentLifelines = testAttributes.opponentLifelines;
		attrs.unsyncedCoins = testAttributes.unsyncedCoins;
		attrs.myFreeLifelines = testAttributes.myFreeLifelines;
		attrs.opponentFreeLifelines = testAttributes.opponentFreeLifelines;
        attrs.myQuestionTypes = testAttributes.myQuestionTypes;
        attrs.opponentQuestionTypes = testAttributes.opponentQuestionTypes;
        attrs.isImageQuestionDisabled = testAttributes.isImageQuestionDisabled;
        // A game without a mutual user stores id 0 and null name and avatar instead of failing on
        // the null reference.
        attrs.mutualId = testAttributes.mutual != null ? testAttributes.mutual.getId() : 0;
        attrs.mutualName = testAttributes.mutual != null ? testAttributes.mutual.getName() : null;
        attrs.mutualAvatarCode = testAttributes.mutual != null ? testAttributes.mutual.getAvatarCode() : null;
        
        // Unread state falls back from the server value to the stored one and then to false, so a
        // server that omits the flag does not clear a local unread marker.
        if(testAttributes.haveUnreadMessages != null) {
			attrs.haveUnreadMessages = testAttributes.haveUnreadMessages;
		}
		else {
			attrs.haveUnreadMessages = mergeAttributes != null ? mergeAttributes.haveUnreadMessages : Boolean.FALSE;
		}

		attrs.youGaveUp = testAttributes.youGaveUp;
		attrs.nRounds = testAttributes.nRounds;
		attrs.opponentAvatarCode = testAttributes.opponent.getAvatarCode();
		attrs.opponentAvatarURL = testAttributes.opponentAvatarURL;
		attrs.cardImageURL = testAttributes.cardImageURL;
		attrs.special = testAttributes.opponent.getSpecial();

		//Avigt konflikthantering
		if(mergeAttributes != null) {

			// Local values are copied out first because the checks below decide, field by field,
			// whether they override the server copy.
			int investGameState = mergeAttributes.gameState;
			String investMyAnswers = mergeAttributes.myAnswers;
			String investOppAnswers = mergeAttributes.opponentAnswers;
			String investChoosenCategories = mergeAttributes.categoryChoices;
			String investMyLifelines = mergeAttributes.myLifelines;
            String investMyQuestionTypes = mergeAttributes.myQuestionTypes;
			long investUnsyncedCoins = mergeAttributes.unsyncedCoins;
			String investMyFreeLifelines = mergeAttributes.myFreeLifelines;
			boolean investIsMyTurn = mergeAttributes.isMyTurn;
			boolean investNeedsSyncing = mergeAttributes.needsSyncing;
            boolean investIsImageQuestionSet = mergeAttributes.isImageQuestionDisabled;

			// Local sync status and "result seen" are kept, since the server copy has no say in
			// either.
			attrs.needsSyncing = investNeedsSyncing;
			attrs.haveSeenFinalResult = mergeAttributes.haveSeenFinalResult;

			// If the server still reports an invitation but the local game is already ongoing, the
			// local state wins, so a game started on this device is not reset to invitation by an
			// older server copy.
			if(QkGame.isInvitationState(testAttributes.gameStatus) && QkGame.isOngoingState(investGameState)) {
				attrs.gameState = investGameState;
			}

			// Unread flags are OR-ed: either side reporting unread keeps the game unread.
			if(mergeAttributes.haveUnreadMessages != null) {
				attrs.haveUnreadMessages = attrs.haveUnreadMessages || mergeAttributes.haveUnreadMessages;
			}

			// Local answers longer than the server's mean answers given here are not yet on the
			// server. Only string lengths are compared, not content.
			if(investMyAnswers.length() > testAttributes.myanswers.length()) {

				// Local answers are kept only when both sides have the same number of opponent
				// answers, e.g. local mine 6 and opponent 3 against server mine 3 and opponent 3
				// keeps the local 6; if the server has more opponent answers, the server copy wins
				// as a whole.
				if(investOppAnswers.length() - testAttributes.opponentanswers.length() == 0) {
					attrs.myAnswers = investMyAnswers;
					attrs.myLifelines = investMyLifelines;
					attrs.unsyncedCoins = investUnsyncedCoins;
					attrs.myFreeLifelines = investMyFreeLifelines;
                    attrs.myQuestionTypes = investMyQuestionTypes;
                    attrs.isImageQuestionDisabled = investIsImageQuestionSet;

					// When the local copy has already passed the turn, the kept answers have not
					// been confirmed by the server, so the row is flagged for syncing.
					if(!investIsMyTurn) {
						attrs.needsSyncing = true;
					}

					// Category choices follow the same rule as answers: the longer local string is
					// kept.
					if(investChoosenCategories.length() > testAttributes.choosenCategories.length()) {
						attrs.categoryChoices = investChoosenCategories;
					}
				}
			}

		} else {
			attrs.id = testAttributes.id;

			// A game first seen already finished is marked as having its result seen.
			if(QkGame.isFinishedState(testAttributes.gameStatus)) {
				attrs.haveSeenFinalResult = true;
			}
		}

		return attrs;
	}
	
	/**
	 * Schema upgrade that probes column names with a LIMIT 0 query, which returns no rows. All
	 * three columns are added only when the first is missing, so the code relies on them having
	 * been added together. The cursor is closed before ALTER TABLE runs.
	 */
	public void addCustomGameImagesColumns(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		
		if(cursor.getColumnIndex(KEY_OPPONENT_AVATAR_URL) == -1) {
			cursor.close();
			
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_AVATAR_URL + " TEXT");
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_CARD_IMAGE_URL + " TEXT");
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_SPECIAL + " TEXT");
		} else {
			cursor.close();
		}
	}
	
	/**
	 * Adds the column without checking that it exists; SQLite rejects a duplicate column, so this
	 * must run only on a table that lacks it. DEFAULT 0 gives existing rows "not cleared".
	 */
	public void addIsClearedColumn(SQLiteDatabase database) {
		database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IS_CLEARED + " DEFAULT 0");
	}
    
    /**
     * Probes first like addCustomGameImagesColumns, so running it on a table that already has the
     * column is harmless.
     */
    public void addIsImageQuestionDisabledColumn(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        
        if(cursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED) == -1) {
            cursor.close();
        
            database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_IS_IMAGE_QUESTION_DISABLED + " INTEGER");
        } else {
            cursor.close();
        }
    }
    
    /**
     * Adds all six lifeline-era columns at once with no existence check; mode and unsynced_coins
     * default to 0 so existing rows read as mode 0 with no pending coins.
     */
    public void addLifelineColumns(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_GAME_MODE + " INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_LIFELINES + " TEXT");
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_LIFELINES + " TEXT");
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_UNSYNCED_COINS + " INTEGER DEFAULT 0");
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_FREE_LIFELINES + " TEXT");
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_FREE_LIFELINES + " TEXT");
    }
    
    /**
     * The mutual-user columns are added together, checked through mutual_id alone.
     */
    public void addMutualOpponentColumns(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
        
        if(cursor.getColumnIndex(KEY_MUTUAL_ID) == -1) {
            cursor.close();
            
            database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_ID + " INTEGER");
            database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_NAME + " TEXT");
            database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MUTUAL_AVATAR + " TEXT");

        } else {
            cursor.close();
        }
    }
	
	/**
	 * Checks for the column first, so repeated calls are harmless.
	 */
	public void addOpponentQuestionTypesColumn(SQLiteDatabase database) {
		
		Cursor cursor = database.rawQuery("SELECT * FROM " + getTableName() + " LIMIT 0", null);
		
		if(cursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES) == -1) {
			cursor.close();
			
			database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_OPPONENT_QUESTION_TYPES + " TEXT");
		} else {
			cursor.close();
		}
	}
	
	/**
	 * Unconditional and without a declared type, so SQLite gives the column no type affinity; must
	 * run only when the column is missing.
	 */
	public void addQuestionTypesColumn(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_MY_QUESTION_TYPES);
	}
	
	/**
	 * Unconditional and untyped like addQuestionTypesColumn; must run only when show_gift is
	 * missing.
	 */
	public void addShowGiftColumn(SQLiteDatabase database) {
		database.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + KEY_SHOW_GIFT);
	}

	/**
	 * Removes local games whose ids are not in gameIdCandidates, together with their questions.
	 * The id list is collected with one query and the connection is closed before the two deletes,
	 * each of which opens its own connection; questions go first, through the question helper,
	 * then the game rows.
	 */
	public void deleteGamesAndQuestionsNotInArray(SQLiteOpenHelper databaseHandler, ArrayList<Long> gameIdCandidates, QkQuestionTableHelper questionsTableHelper) {
		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("READ", databaseHandler);
		
		SQLiteDatabase database = sqLiteDatabaseResult.second;

		final String orClause;
		StringBuilder filterClause = new StringBuilder();
		{
			int counter = 0;
			for(long id : gameIdCandidates) {
				if(counter != 0) {
					filterClause.append(",");
				}
				filterClause.append(id);
				counter++;
			}
			
			orClause = filterClause.toString();
			filterClause = new StringBuilder();
		}

		// The candidate ids are joined with commas as in getGameDbAttributes, e.g. candidates 3
		// and 9 select every local game except 3 and 9.
		filterClause.append(" id NOT in (" + orClause + ")");

		String table = TABLE_GAMES;
		String[] columns = { "id" };


		Cursor cursor = database.query(table, columns, filterClause.toString(), null, null, null, null);

		StringBuilder gameIdsStringBuilder = new StringBuilder();

		// Builds the comma-separated id string that both delete calls take, e.g. local rows 4 and
		// 5 give "4,5"; with no matching rows it stays empty.
		if(cursor.moveToFirst()) {
			int counter = 0;
			int columnId = cursor.getColumnIndex("id");

			do {
				if(counter != 0) {
					gameIdsStringBuilder.append(",");
				}
				long id = cursor.getLong(columnId);
				gameIdsStringBuilder.append(id);
				counter++;

			} while(cursor.moveToNext());
		}

		cursor.close();

		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);

		String gameIdsString = gameIdsStringBuilder.toString();

		// Ta bort frågor för alla spel som inte finns i gameIdCandidates.
		questionsTableHelper.deleteQuestionsWithGameIds(databaseHandler, gameIdsString);

		// Ta bort spel som inte är i gameIdCandidates.
		deleteGamesInArray(databaseHandler, gameIdsString);
	}

	/**
	 * Insert values are the update values plus the key and owner, which an update never changes.
	 */
	@Override
	protected ContentValues getContentValuesInsert(QkGame game) {

		ContentValues values = getContentValuesUpdate(game);
		values.put("id", game.getId());
		values.put(KEY_USER_ID, game.getUserId());

		return values;
	}

	/**
	 * Writes every stored field from a QkGame in the same server string formats that saveGame
	 * stores, so rows from both paths read back the same way. is_cleared is left out, so saving a
	 * game never undoes a clear.
	 */
	@Override
	protected ContentValues getContentValuesUpdate(QkGame game) {

		ContentValues values = new ContentValues();
		values.put(KEY_CATEGORY_CHOICES, game.getCategoryChoicesOnServerFormat());
		values.put(KEY_GAME_STATE, game.getGameStateOnServerFormat());
		values.put(KEY_N_CATEGORY_ALT, game.getnCategoryAlt());
		values.put(KEY_N_QUESTIONS_PER_ROUND, game.getnQuestionsPerRound());
		values.put(KEY_N_ROUNDS, game.getnRounds());
		values.put(KEY_MY_ANSWERS, game.getMyanswersOnServerFormat());
		values.put(KEY_OPPONENT_ANSWERS, game.getOpponentanswersOnServerFormat());
		values.put(KEY_OPPONENT_NAME, game.getOpponent().getName());
		values.put(KEY_OPPONENT_ID, game.getOpponent().getId());
		if(game.isRandom() != null) values.put(KEY_IS_RANDOM_GAME, game.isRandom());
		values.put(KEY_IS_MY_TURN, game.isMyTurn());
		values.put(KEY_GAME_ELAPSED_HOURS, game.getElapsedTime());
		values.put(KEY_NEEDS_SYNCING, game.isNeedsSyncing());
		values.put(KEY_MY_POINTS, game.getPoints());
		values.put(KEY_OPPONENT_AVATAR, game.getOpponent().getAvatarCode());
		values.put(KEY_HAVE_UNREAD_MESSAGES, game.isHaveUnreadMessages());
		values.put(KEY_HAVE_SEEN_RESULT, game.isHaveSeenFinalResult());
		values.put(KEY_SHOW_GIFT, game.getOpponent().showGift());
		values.put(KEY_GAME_MODE, game.getMode());
		values.put(KEY_MY_LIFELINES, game.getMyLifelinesOnServerFormat());
		values.put(KEY_OPPONENT_LIFELINES, game.getOpponentLifelines());
		values.put(KEY_UNSYNCED_COINS, game.getUnsyncedCoins());
		values.put(KEY_MY_FREE_LIFELINES, game.getMyFreeLifelinesOnServerFormat());
		values.put(KEY_OPPONENT_FREE_LIFELINES, game.getOpponentFreeLifelinesOnServerFormat());
		values.put(KEY_MY_QUESTION_TYPES, game.getMyQuestionTypesOnServerFormat());
        values.put(KEY_OPPONENT_QUESTION_TYPES, game.getOpponentQuestionTypesOnServerFormat());
        values.put(KEY_IS_IMAGE_QUESTION_DISABLED, game.isImageQuestionDisabled());
		// getMutual() and getOpponent() are dereferenced without checks, so the game must carry
		// both users.
		values.put(KEY_MUTUAL_ID, game.getMutual().getId());
		values.put(KEY_MUTUAL_NAME, game.getMutual().getName());
		values.put(KEY_MUTUAL_AVATAR, game.getMutual().getAvatarCode());
		values.put(KEY_OPPONENT_AVATAR_URL, game.getOpponentAvatarURL());
		values.put(KEY_CARD_IMAGE_URL, game.getCardImageURL());
		values.put(KEY_SPECIAL, game.getOpponent().getSpecial());

		// A null "gave up" state is not written, keeping any stored value, as
		// contentValuesFromGameAttributes does.
		Boolean youGaveUp = game.youGaveUp();
		if(youGaveUp != null) values.put(KEY_YOU_GAVE_UP, youGaveUp);

		return values;
	}

	/**
	 * Fresh-install schema, which already includes every column the add...Column methods add to
	 * older tables.
	 */
	@Override
	protected String getCreateTableString() {
		return "CREATE TABLE "
                + getTableName()
                + "("
                + "id INTEGER PRIMARY KEY,"
                + KEY_CATEGORY_CHOICES + " TEXT,"
                + KEY_GAME_STATE + " INTEGER,"
                + KEY_N_CATEGORY_ALT + " INTEGER,"
                + KEY_N_QUESTIONS_PER_ROUND + " INTEGER,"
                + KEY_N_ROUNDS + " INTEGER,"
                + KEY_OPPONENT_ANSWERS + " TEXT,"
                + KEY_OPPONENT_NAME + " TEXT,"
                + KEY_OPPONENT_AVATAR + " TEXT,"
                + KEY_MY_ANSWERS + " TEXT,"
                + KEY_UPDATED_AT + " DATETIME,"
                + KEY_IS_RANDOM_GAME + " BOOLEAN,"
                + KEY_GAME_ELAPSED_HOURS + " INTEGER,"
                + KEY_IS_MY_TURN + " BOOLEAN,"
                + KEY_NEEDS_SYNCING + " BOOLEAN,"
                + KEY_HAVE_UNREAD_MESSAGES + " BOOLEAN,"
                + KEY_USER_ID + " INTEGER,"
                + KEY_OPPONENT_ID + " INTEGER,"
                + KEY_MY_POINTS + " INTEGER,"
                + KEY_IS_CLEARED + " BOOLEAN,"
                + KEY_YOU_GAVE_UP + " BOOLEAN,"
                + KEY_HAVE_SEEN_RESULT + " BOOLEAN,"
                + KEY_MY_QUESTION_TYPES + " TEXT,"
                + KEY_SHOW_GIFT + " BOOLEAN,"
                + KEY_GAME_MODE + " INTEGER,"
                + KEY_MY_LIFELINES + " TEXT,"
                + KEY_OPPONENT_LIFELINES + " TEXT,"
                + KEY_UNSYNCED_COINS + " INTEGER DEFAULT 0,"
                + KEY_MY_FREE_LIFELINES + " TEXT, "
                + KEY_OPPONENT_FREE_LIFELINES + " TEXT,"
                + KEY_OPPONENT_QUESTION_TYPES + " TEXT,"
                + KEY_IS_IMAGE_QUESTION_DISABLED + " INTEGER DEFAULT 0,"
                + KEY_MUTUAL_ID + " INTEGER,"
                + KEY_MUTUAL_NAME + " TEXT,"
                + KEY_MUTUAL_AVATAR + " TEXT,"
                + KEY_OPPONENT_AVATAR_URL + " TEXT,"
                + KEY_CARD_IMAGE_URL + " TEXT,"
                + KEY_SPECIAL + " TEXT)";
	}


	/**
	 * With checkNeedsSync the query also requires needs_syncing=1, so a game already in sync
	 * yields no row; the game is built through getRowObject(cursor) and so carries no questions.
	 */
	public QkGame getGame(long id, boolean checkNeedsSync, SQLiteOpenHelper databaseHandler) {

		String where = "id=?";
		
		if(checkNeedsSync) {
			where += " AND " + KEY_NEEDS_SYNCING + "=1";
		}

		String stringId = String.valueOf(id);
		String[] selectionArgs = { stringId };

		return getFirstRowWithQuery(databaseHandler, where, selectionArgs);

	}
	
	/**
	 * Sums the coins not yet sent to the server over all of the user's games, e.g. rows with 5 and
	 * -2 give 3; with no matching rows the result is 0.
	 */
	public long getGameCoinsUnsynced(long userId, SQLiteOpenHelper databaseHandler) {

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
		long coins = 0;
		
		String table = TABLE_GAMES;
		String[] columns = null;
		// Rows with 0 coins are filtered out in SQL since they add nothing to the sum.
		String where = KEY_USER_ID + "=?" + " AND (" + KEY_UNSYNCED_COINS + " != 0)" ;
		String stringId = String.valueOf(userId);
		String[] selectionArgs = { stringId };
		String groupBy = null;
		String having = null;
		String orderBy = null;
		
		Cursor cursor = sqLiteDatabaseResult.second.query(table, columns, where, selectionArgs, groupBy, having, orderBy);
		
		if (cursor.moveToFirst()) {
			do {
				int columnCoinsUnsynced = cursor.getColumnIndex(KEY_UNSYNCED_COINS);
				long coinsUnsynced= cursor.getLong(columnCoinsUnsynced);
				coins += coinsUnsynced;
			} while(cursor.moveToNext());
		}
		
		cursor.close();
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);

		return coins;
	}

	/**
	 * Loads the questions first, through the question helper, then reads the game row and builds
	 * it with them; returns null when no row has this id.
	 */
	public QkGame getGameWithQuestions(long id, SQLiteOpenHelper databaseHandler) {

		ArrayList<QkQuestion> questions = questionsTable.getQuestions(databaseHandler, id);

		String stringId = String.valueOf(id);
		String[] selectionArgs = { stringId };
		
		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("READ", databaseHandler);
		Cursor cursor = sqLiteDatabaseResult.second.query(this.getTableName(), null, "id=?", selectionArgs, null, null, null, null);
		QkGame game = null;

		if (cursor.moveToFirst()) {
			game = getRowObject(cursor, questions);
		}

		cursor.close();
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
		
		return game;
	}

	/**
	 * Returns the user's games as Game, leaving out cleared ones; an empty list comes back when
	 * nothing matches.
	 */
	public ArrayList<Game> getGamesForUser(User user, SQLiteOpenHelper databaseHandler) {

		// Inserted rows never set is_cleared and the create statement gives it no default, so NULL
		// must count as "not cleared" too.
		String where = KEY_USER_ID + "=? AND (" + KEY_IS_CLEARED + "=0 OR " + KEY_IS_CLEARED + " IS NULL)";

		String stringUserId = String.valueOf(user.getId());
		String[] selectionArgs = { stringUserId };
		
		ArrayList<QkGame> gameList = getRowsWithQuery(databaseHandler, where, selectionArgs, null);
		
		ArrayList<Game> returnGames = new ArrayList<Game>();

		if(gameList != null) {
			for(QkGame game : gameList) {
				returnGames.add(game);
			}
		}

		return returnGames;
	}

	/**
	 * The base class builds rows without questions through this overload.
	 */
	@Override
	protected QkGame getRowObject(Cursor cursor) {
		return getRowObject(cursor, null);
	}

	/**
	 * Reads a full row and builds a QkGame with the given questions, which may be null; unlike
	 * getGameAttributesFromCursor it needs every column, because gameFromAttrs uses the display
	 * fields.
	 */
	protected QkGame getRowObject(Cursor cursor, List<QkQuestion> questions) {

		int columnId = cursor.getColumnIndex("id");
		long id = cursor.getLong(columnId);

		int columnCategoryChoices = cursor.getColumnIndex(KEY_CATEGORY_CHOICES);
		String categoryChoices = cursor.getString(columnCategoryChoices);

		int columnState = cursor.getColumnIndex(KEY_GAME_STATE);
		int state = cursor.getInt(columnState);

		int columnNCategoryAlt = cursor.getColumnIndex(KEY_N_CATEGORY_ALT);
		int nCategoryAlt = cursor.getInt(columnNCategoryAlt);

		int columnNQuestionsPerRound = cursor.getColumnIndex(KEY_N_QUESTIONS_PER_ROUND);
		int nQuestionsPerRound = cursor.getInt(columnNQuestionsPerRound);

		int columnNRounds = cursor.getColumnIndex(KEY_N_ROUNDS);
		int nRounds = cursor.getInt(columnNRounds);

		int columnMyAnswers = cursor.getColumnIndex(KEY_MY_ANSWERS);
		String myAnswers = cursor.getString(columnMyAnswers);

		int columnOpponentAnswers = cursor.getColumnIndex(KEY_OPPONENT_ANSWERS);
		String opponentAnswers = cursor.getString(columnOpponentAnswers);

		int columnOpponentName = cursor.getColumnIndex(KEY_OPPONENT_NAME);
		String opponentName = cursor.getString(columnOpponentName);

		int columnIsRandomGame = cursor.getColumnIndex(KEY_IS_RANDOM_GAME);
		
		// Random-game and gave-up are three-state: a NULL column stays null rather than turning
		// into false.
		Boolean isRandomGame = null;
		if(!cursor.isNull(columnIsRandomGame)) { 
			boolean isRandom = cursor.getInt(columnIsRandomGame) > 0 ? true : false;
			isRandomGame = Boolean.valueOf(isRandom);
		}

		int columnIsMyTurn = cursor.getColumnIndex(KEY_IS_MY_TURN);
		boolean isMyTurn = cursor.getInt(columnIsMyTurn) > 0 ? true : false;

		int columnElapsedHours = cursor.getColumnIndex(KEY_GAME_ELAPSED_HOURS);
		int elapsedHours = cursor.getInt(columnElapsedHours);

		int columnUserId = cursor.getColumnIndex(KEY_USER_ID);
		long userId = cursor.getLong(columnUserId);

		int columnOpponentId = cursor.getColumnIndex(KEY_OPPONENT_ID);
		long opponentId = cursor.getLong(columnOpponentId);

		int columnOppAvatar = cursor.getColumnIndex(KEY_OPPONENT_AVATAR);
		String oppAvatar = cursor.getString(columnOppAvatar);

		int columnNeedsSync = cursor.getColumnIndex(KEY_NEEDS_SYNCING);
		boolean needsSync = (cursor.getInt(columnNeedsSync) > 0);

		int columnMyPoints = cursor.getColumnIndex(KEY_MY_POINTS);
		int myPoints = cursor.getInt(columnMyPoints);

		int columnHaveUnreadMessages = cursor.getColumnIndex(KEY_HAVE_UNREAD_MESSAGES);
		boolean haveUnreadMessages = cursor.getInt(columnHaveUnreadMessages) > 0 ? true : false;

		int columnYouGaveUp = cursor.getColumnIndex(KEY_YOU_GAVE_UP);
		
		Boolean youGaveUp = null;
		if(!cursor.isNull(columnYouGaveUp)) {
			boolean haveGivenUp = cursor.getInt(columnYouGaveUp) > 0 ? true : false;
			youGaveUp = Boolean.valueOf(haveGivenUp);
		}

		int columnHaveSeenResult = cursor.getColumnIndex(KEY_HAVE_SEEN_RESULT);
		boolean haveSeenResult = cursor.getInt(columnHaveSeenResult) > 0 ? true : false;
		
		int columnIsCleared = cursor.getColumnIndex(KEY_IS_CLEARED);
		boolean isCleared = cursor.getInt(columnIsCleared) > 0 ? true : false;
		
		int colShowGift = cursor.getColumnIndex(KEY_SHOW_GIFT);
		// show_gift may be NULL in tables that got it through addShowGiftColumn; that reads as
		// false.
		Boolean showGift = false;
		
		if(!cursor.isNull(colShowGift)) {
			showGift = cursor.getInt(colShowGift) > 0 ? true : false;
		}


		int colGameMode = cursor.getColumnIndex(KEY_GAME_MODE);
		int gameMode = cursor.getInt(colGameMode);
		
		int colMyLifelines = cursor.getColumnIndex(KEY_MY_LIFELINES);
		String myLifelines = cursor.getString(colMyLifelines);
		
		int colOppLifelines = cursor.getColumnIndex(KEY_OPPONENT_LIFELINES);
		String oppLifelines = cursor.getString(colOppLifelines);
		
		int colUnsyncedCoins = cursor.getColumnIndex(KEY_UNSYNCED_COINS);
		long unsyncedCoins = cursor.getLong(colUnsyncedCoins);
		
		int colMyFreeLifelines = cursor.getColumnIndex(KEY_MY_FREE_LIFELINES);
		String myFreeLifelines = cursor.getString(colMyFreeLifelines);
		
		int colOppFreeLifelines = cursor.getColumnIndex(KEY_OPPONENT_FREE_LIFELINES);
		String oppFreeLifelines = cursor.getString(colOppFreeLifelines);
        
        int colQuestionTypes = cursor.getColumnIndex(KEY_MY_QUESTION_TYPES);
        String myQuestionTypes = cursor.getString(colQuestionTypes);
        
        int colOppQuestionTypes = cursor.getColumnIndex(KEY_OPPONENT_QUESTION_TYPES);
        String oppQuestionTypes = cursor.getString(colOppQuestionTypes);
        
        int colIsImageQuestionQuestionDisabled = cursor.getColumnIndex(KEY_IS_IMAGE_QUESTION_DISABLED);
        boolean isImageQuestionDisabled = cursor.getInt(colIsImageQuestionQuestionDisabled) > 0 ? true : false;
        
        int colMutualId = cursor.getColumnIndex(KEY_MUTUAL_ID);
        long mutualId = cursor.getLong(colMutualId);
        
        int colMutualName = cursor.getColumnIndex(KEY_MUTUAL_NAME);
        String mutualName = cursor.getString(colMutualName);

        int colMutualAvatar = cursor.getColumnIndex(KEY_MUTUAL_AVATAR);
        String mutualAvatar = cursor.getString(colMutualAvatar);
		
		int colOppAvatarURL = cursor.getColumnIndex(KEY_OPPONENT_AVATAR_URL);
		String oppAvatarURL = cursor.getString(colOppAvatarURL);
		
		int colCardImageURL = cursor.getColumnIndex(KEY_CARD_IMAGE_URL);
		String cardImageURL = cursor.getString(colCardImageURL);
		
		int colSpecial = cursor.getColumnIndex(KEY_SPECIAL);
		String special = cursor.getString(colSpecial);


		// The long constructor carries every column, so gameFromAttrs can rebuild the opponent,
		// mutual user and game.
		QkDbGameAttributes attrs = new QkDbGameAttributes(id, categoryChoices, state, nCategoryAlt, nQuestionsPerRound, 
				nRounds, myAnswers, opponentAnswers, opponentName, isRandomGame, isMyTurn, elapsedHours, userId, opponentId, 
				needsSync, oppAvatar, myPoints, haveUnreadMessages, youGaveUp, haveSeenResult, isCleared, showGift, 
				gameMode, myLifelines, oppLifelines, unsyncedCoins, myFreeLifelines, oppFreeLifelines, 
                myQuestionTypes, oppQuestionTypes, isImageQuestionDisabled, mutualId, mutualName, mutualAvatar, oppAvatarURL, cardImageURL, special);

		QkGame game = gameFromAttrs(attrs, questions);
		
		return game;
	}

	/*
	 * Spar QkGame om game-raden i databasen skiljer sig från server-objektet.
	 */
	
	public QkGame saveGame(QkGameAttributes apiAttrs, SQLiteOpenHelper databaseHandler) {
		// Reads the stored row and writes the merged result in one transaction, so nothing can
		// change the row between the comparison and the write. endTransaction in finally rolls
		// back if anything throws before setTransactionSuccessful.
		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);

		SQLiteDatabase db = sqLiteDatabaseResult.second;
		
		try {
			db.beginTransaction();
			QkDbGameAttributes dbAttrs = getGameAttributes(apiAttrs.id, db);
			saveGame(apiAttrs, dbAttrs, db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
		}

		// Reads the game back with its questions after the transaction, so the caller gets what is
		// stored; when isDifferent found no change that is the unchanged existing row.
		return getGameWithQuestions(apiAttrs.id, databaseHandler);
	}

	/**
	 * Works on an open database so saveGame and saveGames can run it inside their own
	 * transactions. The merge always runs, but the write only happens for a new game or when
	 * isDifferent reports a change between the server copy and the stored row.
	 */
	public QkGame saveGame(QkGameAttributes apiAttrs, QkDbGameAttributes dbAttrs, SQLiteDatabase db) {
		QkDbGameAttributes mergeAttrs = mergeGame(apiAttrs, dbAttrs, db);		
		
		// isDifferent compares the raw server values with the stored row, while the values written
		// are the merged ones, so local progress kept by mergeGame is preserved.
		if(dbAttrs == null || isDifferent(apiAttrs, dbAttrs)) {
			ContentValues values = contentValuesFromGameAttributes(mergeAttrs);
			if(dbAttrs == null) {
				// Insert
				values.put("id", mergeAttrs.id);
				values.put(KEY_USER_ID, mergeAttrs.userId);
				
				db.insert(getTableName(), null, values);
				
			} else {
				// Update
				db.update(getTableName(), values, "id = ?", new String[] { String.valueOf(apiAttrs.id) });
			}
		}
		
		// Built from the merged attributes even when nothing was written, and without questions.
		return gameFromAttrs(mergeAttrs, null);
	}

	/**
	 * Saves a batch of server games in one transaction, fetching all existing rows with a single
	 * query first; returns the merged games without questions, leaving out those whose local row
	 * is marked deleted.
	 */
	public ArrayList<QkGame> saveGames(ArrayList<QkGameAttributes> apiAttrsArray, SQLiteOpenHelper databaseHandler) {
		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);

		SQLiteDatabase database = sqLiteDatabaseResult.second;
		
		ArrayList<QkGame> savedGames = new ArrayList<QkGame>();
		
		try {
			database.beginTransaction();
			
			Map<Long, QkDbGameAttributes> dbAttrsMap = getGameDbAttributes(apiAttrsArray, database);

			// Unread messages are tracked per opponent: if any game with an opponent is unread, on
			// the server or locally, every game in this batch with that opponent is marked unread.
			// E.g. games 1 and 2 both against opponent 7, with only game 1 unread, leaves both
			// unread.
			Map<Long, Boolean> unreadOpponents = new HashMap<Long, Boolean>();

			for(QkGameAttributes attrs : apiAttrsArray) {
				if(Boolean.TRUE.equals(attrs.haveUnreadMessages)) {
					long opponentId = attrs.opponent.getId();
					unreadOpponents.put(opponentId, true);
				}
			}

			// Stored unread flags count too, so a server batch cannot clear an unread state that
			// is only known locally.
			for(QkDbGameAttributes dbAttrs : dbAttrsMap.values()) {
				if(dbAttrs.haveUnreadMessages) {
					long opponentId = dbAttrs.opponentId;
					unreadOpponents.put(opponentId, true);
				}
			}
			
			for(QkGameAttributes apiAttrs : apiAttrsArray) {
				
				QkDbGameAttributes dbAttrs = dbAttrsMap.get(new Long(apiAttrs.id));

				// This sets the flag on the caller's own QkGameAttributes object, so the change is
				// visible after the call returns.
				if(unreadOpponents.containsKey(apiAttrs.opponent.getId())) {
					apiAttrs.haveUnreadMessages = true;
				}
				
				if(dbAttrs == null || !dbAttrs.isDeleted) {
					// skip games that have been deleted in the local db
					QkGame newGame = saveGame(apiAttrs, dbAttrs, database);
					savedGames.add(newGame);
				}
				
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
		}

		return savedGames;
	}

	/**
	 * Sets is_cleared to 1 and leaves the row in place; getGamesForUser stops returning it, and
	 * later saves keep the flag because they never write this column.
	 */
	public void setGameAsCleared(QkGame game, SQLiteOpenHelper databaseHandler) {

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
        
		SQLiteDatabase database = sqLiteDatabaseResult.second;

		ContentValues values = new ContentValues();

		int boolValCleared = 1;
		
		values.put(KEY_IS_CLEARED, boolValCleared);
		
		String where = "id = ?";
		String[] whereArgs = { String.valueOf(game.getId())};
		
		database.update(getTableName(), values, where, whereArgs);
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
	}

	/**
	 * Replaces, rather than adds to, the unsynced coin count of one game; getGameCoinsUnsynced
	 * sums these values per user.
	 */
	public void setGameCoinsUnsynced(long gameId, long coins, SQLiteOpenHelper databaseHandler) {

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
        
		SQLiteDatabase database = sqLiteDatabaseResult.second;


		String twoIds =  "(" + "id" + "=? " + ")";

		String stringGameId = String.valueOf(gameId);
		String[] selectionArgs = { stringGameId };

		ContentValues valuesGameId = new ContentValues();
		valuesGameId.put(KEY_UNSYNCED_COINS, coins);

		database.update(getTableName(), valuesGameId, twoIds, selectionArgs);
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
	}

	/**
	 * Despite the name, this turns the gift flag off on every game where the id appears as either
	 * the owner or the opponent; the text "0" reads back as 0 through getInt.
	 */
	public void setShowGift(long userId, SQLiteOpenHelper databaseHandler) {

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
        
		SQLiteDatabase database = sqLiteDatabaseResult.second;


		String strUserId = String.valueOf(userId);
		String[] selectionArgs = { strUserId, strUserId };

		ContentValues valuesGameId = new ContentValues();
		valuesGameId.put(KEY_SHOW_GIFT, "0");

		database.update(getTableName(), valuesGameId, "((" + KEY_USER_ID + "=? ) OR (" + KEY_OPPONENT_ID + "=?" + "))", selectionArgs);
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
	}

	/**
	 * Clears the unread flag only on games owned by userId against opponentId, one direction; the
	 * argument order matches the placeholders, opponent first.
	 */
	public void setUnreadMessagesOnAllMessages(long userId, long opponentId, SQLiteOpenHelper databaseHandler) {

		String opponentString = String.valueOf(opponentId);
		String userString = String.valueOf(userId);
		String[] selectionArgs = { opponentString, userString };

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);

		SQLiteDatabase db = sqLiteDatabaseResult.second;
		
		ContentValues values = new ContentValues();
		values.put(KEY_HAVE_UNREAD_MESSAGES, 0);

		db.update(getTableName(), values, KEY_OPPONENT_ID + "=? AND " + KEY_USER_ID + "=?", selectionArgs);
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
	}

	/**
	 * Clears the unread flag on games between the two users in both directions, whichever of them
	 * owns the row; the four arguments follow the placeholder order (user, opponent, opponent,
	 * user).
	 */
	public void sethaveReadMessages(long userId, long opponentId, SQLiteOpenHelper databaseHandler) {

		Pair<String, SQLiteDatabase> sqLiteDatabaseResult = DatabaseHandler.getDatabase("WRITE", databaseHandler);
        
		SQLiteDatabase database = sqLiteDatabaseResult.second;
		
		String twoIds = "((" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID + "=?" + ") OR (" + KEY_USER_ID + "=? AND " + KEY_OPPONENT_ID + "=?))";

		String stringUserOpponentId = String.valueOf(userId);
		String stringOwnerOpponentId = String.valueOf(opponentId);
		String[] selectionArgs = { stringUserOpponentId, stringOwnerOpponentId, stringOwnerOpponentId, stringUserOpponentId };

		ContentValues valuesGameId = new ContentValues();
		valuesGameId.put(KEY_HAVE_UNREAD_MESSAGES, "0");

		database.update(getTableName(), valuesGameId, twoIds, selectionArgs);
		
		DatabaseHandler.closeDatabase(sqLiteDatabaseResult.first);
	}
}
