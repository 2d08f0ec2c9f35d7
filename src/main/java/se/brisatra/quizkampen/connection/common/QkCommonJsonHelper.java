/*
 * Turns server JSON into app models and hands game data to the local database. The JSON parsers
 * read fields through QkJson.getString or the optX getters, so a missing number becomes 0 and a
 * missing string becomes null, and most lists are sorted by a comparator before they are returned.
 * createGame and createGames first store each game's questions and messages and only then save the
 * game, because the message step reads whether the game already exists and can set the unread flag
 * that saveGame then receives. userStatsFromJson merges two JSON objects and derives averages and
 * percentages from the raw counts.
 */
package se.brisatra.quizkampen.connection.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.gametable.RecommendedComparator;
import se.brisatra.quizkampen.act.stats.GameStatValueComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStatComparator;
import se.brisatra.quizkampen.act.stats.QkCategoryStats;
import se.brisatra.quizkampen.act.stats.QkUserModeStats;
import se.brisatra.quizkampen.act.stats.QkUserStats;
import se.brisatra.quizkampen.act.stats.UserStatisticsListItem;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.UserFactory;

public class QkCommonJsonHelper {

	private static final String KEY_AVATAR_CODE = "avatar_code";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_N_MUTUAL = "n_mutual";
	private static final String KEY_MUTUALS = "mutuals";
	private static final String KEY_TAGLINE = "tagline";
	private static final String KEY_GAME_STATS = "game_stats";
	private static final String KEY_USERS = "users";
	/**
	 * KEY_TIED, KEY_WINS and KEY_LOSSES hold the same strings as KEY_GAMES_TIED, KEY_GAMES_WON and
	 * KEY_GAMES_LOST, so either name reads the same JSON field.
	 */
	private static final String KEY_TIED = "n_games_tied";

	private static final String KEY_WINS = "n_games_won";
	private static final String KEY_LOSSES = "n_games_lost";
	private static final String KEY_GAMES_TIED = "n_games_tied";
	private static final String KEY_GAMES_WON = "n_games_won";
	private static final String KEY_GAMES_LOST = "n_games_lost";
	private static final String KEY_APPROVED_QUESTIONS = "n_approved_questions";
	private static final String KEY_SUBMITTED_QUESTIONS = "n_submitted_questions";
	private static final String KEY_GAMES_PLAYED = "n_games_played";
    private static final String KEY_PERFECT_GAMES = "n_perfect_games";
	private static final String KEY_QUESTIONS_ANSWERED = "n_questions_answered";
	private static final String KEY_QUESTIONS_CORRECT = "n_questions_correct";
	private static final String KEY_RATING = "rating";
    private static final String KEY_RANKING = "rank";
	private static final String KEY_RATING_LIFELINE = "rating_lifelines";
    private static final String KEY_N_USERS = "n_users";
    private static final String KEY_CAT_STATS = "cat_stats";
    private static final String KEY_MODES = "modes";

	/**
	 * Builds one list item per entry in the game_stats array, holding win, loss and tie counts as
	 * strings together with their sum. The list is sorted by GameStatValueComparator before it is
	 * returned.
	 */
	public static ArrayList<UserStatisticsListItem> gameStatsFromJson(JSONObject json) {
		JSONArray statsArray = json.optJSONArray(KEY_GAME_STATS);

		ArrayList<UserStatisticsListItem> resultList = new ArrayList<UserStatisticsListItem>();

		for (int i = 0; i < statsArray.length(); i++) {
			JSONObject opp = statsArray.optJSONObject(i);
			String avatarCode = QkJson.getString(opp, KEY_AVATAR_CODE);
			String oppName = QkJson.getString(opp, KEY_NAME);
			String tagline = QkJson.getString(opp, KEY_TAGLINE);
			// user_id is not read here, so each opponent is built with id 0 from name, avatar and
			// tagline only.
			User user = new User(0, oppName, avatarCode, tagline);

			// optLong gives 0 for a missing count, so an entry with no n_games_lost still yields
			// "0" rather than failing.
			String wins = "" + opp.optLong(KEY_WINS);
			String losses = "" + opp.optLong(KEY_LOSSES);
			String ties = "" + opp.optLong(KEY_TIED);

			// The counts are parsed back from their string form to get the total; for example wins
			// "5", losses "3" and ties "1" give 9.
			int totalNumberOfGames = Integer.valueOf(wins) + Integer.valueOf(losses) + Integer.valueOf(ties);
			UserStatisticsListItem item = new UserStatisticsListItem(totalNumberOfGames, wins, losses, ties,
					user);
			resultList.add(item);
		}

		Collections.sort(resultList, new GameStatValueComparator());
		return resultList;

	}

	/**
	 * Stores the game's questions and messages before saveGame, so that saveGame receives the
	 * haveUnreadMessages value set by the helper.
	 */
	public static QkGame createGame(final QkGameAttributes gameAttributes, final DatabaseHandler dbHandler) {
		createGameHelper(gameAttributes, dbHandler);
		return dbHandler.saveGame(gameAttributes);
	}

	/**
	 * Runs the question and message step for every game before the single saveGames call, so each
	 * game already exists in the database only after all its messages are checked.
	 */
	public static ArrayList<Game> createGames(final ArrayList<QkGameAttributes> gameAttributes, final DatabaseHandler dbHandler) {
		for (QkGameAttributes gameAtt: gameAttributes) {
			createGameHelper(gameAtt, dbHandler);
		}
		return dbHandler.saveGames(gameAttributes);
	}

	/**
	 * Saves questions under the game id, then saves each message. Each null list is skipped.
	 */
	private static void createGameHelper(final QkGameAttributes gameAttributes, final DatabaseHandler dbHandler) {
		if (gameAttributes.questions != null) {
			dbHandler.saveQuestions(gameAttributes.questions, gameAttributes.id);
		}

		if (gameAttributes.messages != null) {
			// Computed once, before anything is saved for this game, so it tells whether the game
			// is new to the local database; checking after saveGame would always find it.
			boolean cancelReadNotifications = !dbHandler.isGameExisting(gameAttributes.id);
			for (QkMessage message : gameAttributes.messages) {
				// A game that is new locally and already in a finished state has its messages
				// marked read before they are stored.
				if (cancelReadNotifications && QkGame.isFinishedState(gameAttributes.gameStatus)) {
					message.setRead(true);
				}
				// saveMessage returning true sets the unread flag; a false result never clears a
				// flag that is already set.
				if (dbHandler.saveMessage(message)) {
					gameAttributes.haveUnreadMessages = true;
				}
			}
		}
	}

	/**
	 * Builds a User through UserFactory and sets the remaining fields. The nullable Boolean and
	 * String arguments are applied only when non-null, so the User keeps whatever the factory set
	 * for them; email and facebookId are always set, even to null.
	 */
	public static User createUser(long userId, String name, String email, String facebookId, String tagline,
			Boolean isQuestionContributor, Boolean isOef, String gender, @Nullable String avatarCode, @Nullable String vkId) {
		User user = UserFactory.createUser(userId, name, tagline, avatarCode);
		user.setEmail(email);
		if (isOef != null) {
			user.setOef(isOef);
		}
		if (isQuestionContributor != null) {
			user.setQuestionContributor(isQuestionContributor);
		}
		user.setFacebookId(facebookId);
		if (gender != null) {
			user.setGender(gender);
		}
		if (vkId != null) {
			user.setVkId(vkId);
		}
		return user;
	}

    /**
     * Turns the mutuals array into Users; a null array gives an empty list. Each entry needs a
     * numeric user_id string, since Long.parseLong throws NumberFormatException on null or
     * non-numeric text.
     */
    private static ArrayList<User> mutualOpponentsFromJson(JSONArray mutuals) {
        ArrayList<User> mutualOpponents = new ArrayList<>();
        if (mutuals != null) {
            for (int j = 0; j < mutuals.length(); j++) {
                JSONObject m = mutuals.optJSONObject(j);
                String userId = QkJson.getString(m, KEY_USER_ID);
                String name = QkJson.getString(m, KEY_NAME);
                String avatarCode = QkJson.getString(m, KEY_AVATAR_CODE);
                String tagline = QkJson.getString(m, KEY_TAGLINE);
                long longId = Long.parseLong(userId);
                User mutualOpponent = new User(longId, name, avatarCode, tagline);
                mutualOpponents.add(mutualOpponent);
            }
        }
        return mutualOpponents;
    }

    /**
     * Reads the users array into Users that carry the mutual-friend count and the list of mutual
     * opponents. A missing array gives an empty list. n_mutual and user_id arrive as strings and
     * are parsed, so both must be present and numeric. The result is sorted by
     * RecommendedComparator.
     */
    public static ArrayList<User> recommendedOpponentsFromJson(JSONObject json) {
        JSONArray usersJson = json.optJSONArray(KEY_USERS);
        ArrayList<User> foes = new ArrayList<User>();
        if (usersJson != null) {
            for (int i = 0; i < usersJson.length(); i++) {
                JSONObject user = usersJson.optJSONObject(i);
                String userId = QkJson.getString(user, KEY_USER_ID);
                String name = QkJson.getString(user, KEY_NAME);
                String avatarCode = QkJson.getString(user, KEY_AVATAR_CODE);
                String nMutual = QkJson.getString(user, KEY_N_MUTUAL);

                final JSONArray mutuals = user.optJSONArray(KEY_MUTUALS);
                final ArrayList<User> mutualOpponents = mutualOpponentsFromJson(mutuals);
                String tagline = QkJson.getString(user, KEY_TAGLINE);
                final int mutual = Integer.parseInt(nMutual);
                final long longId = Long.parseLong(userId);
                User foe = new User(longId, name, avatarCode, mutual, mutualOpponents, tagline);
                foes.add(foe);
            }
        }
        Collections.sort(foes, new RecommendedComparator());

        return foes;
    }

    /**
     * Ranking, user count, per-mode stats and category stats come from jsonUser; all other
     * counters come from jsonStats. Missing counters are 0.
     */
    public static QkUserStats userStatsFromJson(JSONObject jsonUser, JSONObject jsonStats) {

        final JSONObject modes = jsonUser.optJSONObject(KEY_MODES);
        ArrayList<QkUserModeStats> qkUserModeStats = null;
        if (modes != null) {
            // Mode "0" is added first and mode "1" second, so list index matches the mode key;
            // when modes is absent the list stays null.
            final JSONObject gameModeTwo = modes.optJSONObject("1");
            final JSONObject gameModeOne = modes.optJSONObject("0");
            qkUserModeStats = new ArrayList<>();
            qkUserModeStats.add(qkuserModeStatsFromJson(gameModeOne));
            qkUserModeStats.add(qkuserModeStatsFromJson(gameModeTwo));
        }


        int nApprovedQuestions = jsonStats.optInt(KEY_APPROVED_QUESTIONS);
        int nSubmittedQuestions = jsonStats.optInt(KEY_SUBMITTED_QUESTIONS, 0);
        int nLost = jsonStats.optInt(KEY_LOSSES);
        int nTied = jsonStats.optInt(KEY_TIED);
        int nWon = jsonStats.optInt(KEY_WINS);
        int nGamesPlayed = jsonStats.optInt(KEY_GAMES_PLAYED);
        int nPerfectGames = jsonStats.optInt(KEY_PERFECT_GAMES);
        int nQuestionsAnswered = jsonStats.optInt(KEY_QUESTIONS_ANSWERED);
        int nQuestionsCorrect = jsonStats.optInt(KEY_QUESTIONS_CORRECT);
        int rating = jsonStats.optInt(KEY_RATING);
        int lifeLinesRating = jsonStats.optInt(KEY_RATING_LIFELINE);
        int ranking = jsonUser.optInt(KEY_RANKING);
        int nUsers = jsonUser.optInt(KEY_N_USERS);

        double average18 = 0;
        // Scales the share of correct answers to 18 questions; for example 9 correct of 12
        // answered gives 0.75 × 18 = 13.5. With no correct answers it stays 0.
        if (nQuestionsCorrect > 0) {
            average18 = ((float) nQuestionsCorrect / nQuestionsAnswered) * 18.0;
        }

        int nWonPercentage = 0;
        int nLostPercentage = 0;
        int nTiedPercentage = 0;
        // Loss and tie percentages are truncated by integer division, and the win percentage takes
        // the rest so the three always sum to 100. For example 3 lost and 1 tied of 7 played gives
        // 42 lost, 14 tied and 44 won. With no games played all three stay 0.
        if (nGamesPlayed > 0) {
            nLostPercentage = (nLost * 100) / nGamesPlayed;
            nTiedPercentage = (nTied * 100) / nGamesPlayed;
            nWonPercentage = 100 - nLostPercentage - nTiedPercentage;
        }
        JSONArray catStatsJsonArray = jsonUser.optJSONArray(KEY_CAT_STATS);
        ArrayList<QkCategoryStats> qkCatStats = new ArrayList<>();
        if (catStatsJsonArray != null) {
            for (int i = 0; i < catStatsJsonArray.length(); i++) {
                JSONObject cat = catStatsJsonArray.optJSONObject(i);
                qkCatStats.add(new QkCategoryStats(cat));
            }
        }

        // Category stats are sorted by QkCategoryStatComparator before they are stored.
        Collections.sort(qkCatStats, new QkCategoryStatComparator());

        return new QkUserStats(ranking, nUsers,
                qkCatStats,
                nApprovedQuestions,
                nLost, nWon,
                nTied,
                nGamesPlayed,
                nPerfectGames,
                nQuestionsAnswered,
                nQuestionsCorrect,
                rating,
                lifeLinesRating,
                average18,
                nWonPercentage,
                nLostPercentage,
                nTiedPercentage,
                nSubmittedQuestions,
                qkUserModeStats);
    }

    /**
     * Fills a QkUserModeStats from one mode object; missing counters are 0 and the category list
     * is sorted the same way as in userStatsFromJson.
     */
    private static QkUserModeStats qkuserModeStatsFromJson(JSONObject jsonStats) {
        final QkUserModeStats qkUserModeStats = new QkUserModeStats();
        qkUserModeStats.nGamesLost = jsonStats.optInt(KEY_GAMES_LOST);
        qkUserModeStats.nGamesTied = jsonStats.optInt(KEY_GAMES_TIED);
        qkUserModeStats.nGamesWon = jsonStats.optInt(KEY_GAMES_WON);
        qkUserModeStats.nGamesPlayed = jsonStats.optInt(KEY_GAMES_PLAYED);
        qkUserModeStats.nPerfectGames = jsonStats.optInt(KEY_PERFECT_GAMES);
        qkUserModeStats.nQuestionsAnswered = jsonStats.optInt(KEY_QUESTIONS_ANSWERED);
        qkUserModeStats.nQuestionsCorrect = jsonStats.optInt(KEY_QUESTIONS_CORRECT);

        JSONArray catStatsJsonArray = jsonStats.optJSONArray(KEY_CAT_STATS);
        ArrayList<QkCategoryStats> qkCatStats = new ArrayList<>();
        if (catStatsJsonArray != null) {
            for (int i = 0; i < catStatsJsonArray.length(); i++) {
                JSONObject cat = catStatsJsonArray.optJSONObject(i);
                qkCatStats.add(new QkCategoryStats(cat));
            }
        }

        Collections.sort(qkCatStats, new QkCategoryStatComparator());
        qkUserModeStats.categoryStats = qkCatStats;
        return qkUserModeStats;
    }
}
