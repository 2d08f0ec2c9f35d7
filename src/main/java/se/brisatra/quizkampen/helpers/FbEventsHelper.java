/*
 * Turns app actions into named Facebook analytics events. Each public method builds an optional
 * Bundle of parameters, such as user and opponent ids or the string of one of the nested enums. It
 * then passes the Bundle to the private logEvent, which checks the settings opt-in before calling
 * the logger delegate. The enums pair a fixed parameter key with a value string, so callers pick a
 * constant instead of typing values.
 */
package se.brisatra.quizkampen.helpers;

import android.os.Bundle;

import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.models.User;

public class FbEventsHelper {

	/**
	 * Bundle keys for the current user's id and the other user's id; both ids are stored as longs.
	 */
	public final static String USER_ID = "USER_ID";
	public final static String OPPONENT_ID = "OPPONENT_ID";

	public static void facebookOnLoginPopupClosed(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper) {
		logEvent(facebookLog, settingsHelper, "EVENT_CLOSED_POPUP", null);
	}

	/**
	 * Sends only when settingsHelper is null or reports analytics enabled, so a null settings
	 * object counts as logging on. A null Bundle selects the name-only overload, as
	 * facebookOnLoginPopupClosed uses.
	 */
	private static void logEvent(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, String eventName, Bundle params) {
		if(settingsHelper == null || settingsHelper.isFbAnalyticsEnabled()) {
			if(params != null) {
				facebookLog.logEvent(eventName, params);
			} else {
				facebookLog.logEvent(eventName);
			}
		}
	}
	
	/**
	 * Every constant shares the key from getParamName, and only the getType value differs; for
	 * example REMATCH adds EVENT_PARAM_START_GAME_TYPE = "Rematch".
	 */
	public static enum StartedGameValues {
		REMATCH("Rematch"),
		FRIEND("Friend"),
		RANDOM("Random"),
		FIND_OPPONENT("Find Opponent"),
		FACEBOOK_FRIEND("Facebook friend"),
		ENTERPRISE_BOT("Enterprise bot"),
		START_NEW_GAME("Start New Game"),
		GAME_TABLE("Game Table");

		private String type;

		StartedGameValues(String fbEvenetValue) {
			this.type = fbEvenetValue;
		}
		
		public String getParamName() {
			return "EVENT_PARAM_START_GAME_TYPE";
		}
		
		public String getType() {
			return type;
		}
	}
	
	/**
	 * startedGameValue must be non-null because its key and value are read unconditionally;
	 * settingsHelper may be null here.
	 */
	public static void startedGame(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, StartedGameValues startedGameValue) {
		Bundle params = new Bundle();
		params.putString(startedGameValue.getParamName(), startedGameValue.getType());
		logEvent(facebookLog, settingsHelper, "EVENT_STARTED_GAME", params);
	}

    /**
     * Same pattern as StartedGameValues, but every constant shares the key EVENT_PARAM_VIEW.
     */
    public static enum AddedFriendValues {
		SCOREBOARD("Scoreboard"),
		FIND_OPPONENT("Find Opponent"),
		FIND_OPPONENT_ASK("Find Opponent Ask"),
		START_NEW_GAME("Start New Game"),
		GAME_TABLE("Game Table");


		private String type;

		AddedFriendValues(String fbEvenetValue) {
			this.type = fbEvenetValue;
		}
		
		public String getParamName() {
			return "EVENT_PARAM_VIEW";
		}
		
		public String getType() {
			return type;
		}
	}
	
	/**
	 * settingsHelper and aUser must be non-null, since their ids are read before logEvent's null
	 * check; a null params only leaves out the view entry.
	 */
	public static void recommendedAddedFriend(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, User aUser, AddedFriendValues params) {
		Bundle param = new Bundle();
		param.putLong(USER_ID, settingsHelper.getCurrentUserID());
        param.putLong(OPPONENT_ID, aUser.getId());

        if (params != null) {
			param.putString(params.getParamName(), params.getType());
		}
		
		logEvent(facebookLog, settingsHelper, "EVENT_RECOMMENDED_ADD_FRIEND", param);
	}

    /**
     * settingsHelper is dereferenced for the user id, so unlike in startedGame it cannot be null.
     */
    public static void recommendedHideOpponents(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper) {
		Bundle params = new Bundle();
		params.putLong(USER_ID, settingsHelper.getCurrentUserID());
		logEvent(facebookLog, settingsHelper, "EVENT_RECOMMENDED_HIDE_OPPONENTS", params);
	}
	
	public static void recommendedOpponentsVisible(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper) {
		Bundle params = new Bundle();
		params.putLong(USER_ID, settingsHelper.getCurrentUserID());
		logEvent(facebookLog, settingsHelper, "EVENT_RECOMMENDED_VISIBLE", params);
	}
	
	public static void recommendedSkipOpponent(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, User opponent) {
		Bundle params = new Bundle();
		params.putLong(USER_ID, settingsHelper.getCurrentUserID());
		params.putLong(OPPONENT_ID, opponent.getId());
		logEvent(facebookLog, settingsHelper, "EVENT_RECOMMENDED_SKIP_OPPONENT", params);
	}

    /**
     * Mirrors recommendedAddedFriend but takes a StartedGameValues, so the optional entry uses the
     * start-game-type key.
     */
    public static void recommendedStartedGame(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, User aUser, StartedGameValues params) {
		Bundle param = new Bundle();
		param.putLong(USER_ID, settingsHelper.getCurrentUserID());
        param.putLong(OPPONENT_ID, aUser.getId());

        if (params != null) {
			param.putString(params.getParamName(), params.getType());
		}
		
		logEvent(facebookLog, settingsHelper, "EVENT_RECOMMENDED_START_GAME", param);
	}

    /**
     * getParamName here returns the plain key "type" rather than an EVENT_PARAM_ key.
     */
    public static enum LeaderboardValues {
		RATING("Rating"),
		TACTIC("Tactic"),
		FRIENDS("Friends"),
		WRITING("Writing"),
		FRIENDS_TACTICAL("FriendsTactical");

		private String type;

		LeaderboardValues(String fbEvenetValue) {
			this.type = fbEvenetValue;
		}
		
		public String getParamName() {
			return "type";
		}
		
		public String getType() {
			return type;
		}
	}

    /**
     * The caller's string is stored unchanged under EVENT_PARAM_SHARED_TYPE, with the lowercase
     * event name "share".
     */
    public static void shared(AbstractFacebookLoggerDelegate facebookLog, QkSettingsHelper settingsHelper, String sharedType) {
		Bundle params = new Bundle();
		params.putString("EVENT_PARAM_SHARED_TYPE", sharedType);
		logEvent(facebookLog, settingsHelper, "share", params);
	}
	
}
