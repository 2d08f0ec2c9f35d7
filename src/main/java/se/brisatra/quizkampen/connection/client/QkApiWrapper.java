/*
 * Builds the requests the client sends to its quiz server and returns each as an unexecuted
 * Retrofit Call. Most request methods first turn their arguments into strings. They join them with
 * generateBaseAuthString, Base64-encode the result, and pass it with the plain arguments to the
 * matching IQkApiService method. getInstance chooses the enterprise or GAE subclass through a
 * static product flag, which login also reads. Many methods call showProgressDialog, which queues
 * a loading dialog on the activity set through setActivityForDialog and schedules its removal;
 * cancelProgressDialog removes one dialog and stops the timer.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.stats.TopListItem;
import se.brisatra.quizkampen.act.stats.TopListValueComparator;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Purchase;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizAnswers;

/**
 * Abstract base for the enterprise and GAE server wrappers. Final methods fix the request format
 * for both. Non-final methods that only call unsupportedByServer throw unless a subclass overrides
 * them.
 */
public abstract class QkApiWrapper {
	private static final String KEY_TAGLINE = "tagline";
	private static final String KEY_AVATAR_CODE = "avatar_code";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USERS = "users";
	private static final String KEY_NAME = "name";

	/**
	 * Reload reason codes, exposed as short string constants so they can be passed and compared as
	 * plain strings.
	 */
	public static final String RELOAD_PUSH = "_p";
	public static final String RELOAD_TIME_OUT = "_t";
	public static final String RELOAD_PUSH_TIME_OUT = "_pt";
	public static final String RELOAD_FIRST = "_f";
	public static final String RELOAD_MANUAL = "_m";

	@StringDef( {RELOAD_PUSH, RELOAD_TIME_OUT, RELOAD_FIRST, RELOAD_MANUAL} )
	@Retention( RetentionPolicy.SOURCE )
	public @interface ReloadType {
	}

	@StringDef( {QUESTION_TYPE_TEXT, QUESTION_TYPE_IMAGE} )
	@interface QuestionType {
	}

	/**
	 * Wire codes for the question type: postQuestion sends the text code and postImageQuestion
	 * sends the image code.
	 */
	static final String QUESTION_TYPE_TEXT = "0";
	static final String QUESTION_TYPE_IMAGE = "1";

	/**
	 * Backing Retrofit service; invalidateService sets it to null, after which isInitialized
	 * reports false.
	 */
	IQkApiService mService;

	private Activity mActivityForDialog;
	/**
	 * FIFO of open loading dialogs: showProgressDialog appends and removeProgressDialog cancels
	 * the head, so a removal always closes the oldest dialog, not necessarily the one whose
	 * timeout fired.
	 */
	private Queue<ProgressDialog> mProgressDialogs = new ArrayDeque<>();
	/**
	 * Created lazily on the first dialog and dropped by cancelProgressDialog; every dialog's
	 * 45-second removal task runs on it.
	 */
	private Timer mTimer;
	/**
	 * Static, so it is shared by all wrapper instances and keeps its value between getInstance
	 * calls; it starts as false, which selects the GAE wrapper.
	 */
	private static boolean isEnterprise;

	/**
	 * True only when a wrapper exists and its service has not been cleared by invalidateService.
	 */
	public static boolean isInitialized( QkApiWrapper api ) {
		return api != null && api.mService != null;
	}

	/**
	 * With a non-null context the product is re-read and stored in isEnterprise before the
	 * subclass is chosen. With a null context the stored flag from the last call decides, or false
	 * (GAE) if none was made.
	 */
	@Contract( "!null -> !null" )
	public static QkApiWrapper getInstance( @Nullable Context context ) {
		QkApiWrapper api;

		if ( context != null ) {
			// This flag also decides in login whether the email or the regular login endpoint is
			// used.
			isEnterprise = ( ProductHelper.getProduct( context ) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE );
		}

		if ( QkApiWrapper.isEnterprise ) {
			api = QkEnterpriseApiWrapper.getInstance( context );
		} else {
			api = QkGaeApiWrapper.getInstance( context );
		}
		return api;
	}

	/**
	 * Package-private; instances come from the subclasses' getInstance, which is why the service
	 * is required here.
	 */
	QkApiWrapper( @NonNull IQkApiService service ) {
		mService = service;
	}

	/**
	 * The password is never sent as typed: it is transformed with a product- or region-dependent
	 * salt from getRandomString. Email and transformed password are then combined into the auth
	 * string.
	 */
	public final Call<JSONObject> login( @NonNull Context ctx, @NonNull String email, @NonNull String password ) {
		String random = getRandomString( ctx );
		String encryptedPassword = QkHelper.generatePseudoEncryption( password, random );

		showProgressDialog();

		// Order of the arguments does not matter here, because generateBaseAuthString sorts its
		// components before joining them.
		String preSendData = generateBaseAuthString( email, encryptedPassword );

		// getBytes() uses the platform default charset, so non-ASCII input encodes according to
		// the device's default.
		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		// Enterprise builds log in by email, other builds through the regular login endpoint; both
		// receive the same three values.
		return isEnterprise ? mService.loginUsingEmail( preSendDataEncoded, email, encryptedPassword ) :
				mService.login( preSendDataEncoded, email, encryptedPassword );
	}

	/**
	 * Logs in with the stored registration id for this user instead of a password.
	 */
	public final Call<JSONObject> autoLogin( @NonNull Context ctx, long user_id ) {
		String regID = QkSettingsHelper.getRegId( ctx, user_id );
		String userIdString = null;

		// The user id is only sent together with a registration id. When none is stored, both stay
		// null and the auth string is built from no components at all.
		if ( regID != null ) {
			userIdString = String.valueOf( user_id );
		}

		showProgressDialog();

		String preSendData = generateBaseAuthString( regID, userIdString );

		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.autoLogin( preSendDataEncoded, regID, userIdString );
	}

	/**
	 * These account-creation calls are not supported here and throw UnsupportedOperationException
	 * through unsupportedByServer.
	 */
	public Call<JSONObject> createTvUser() {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUser( @NonNull Context ctx, @NonNull String name, String email, @NonNull String password ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUser( @NonNull Context ctx, @NonNull String name, String email, String password, String avatarCode, String tagline ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> createUserByVkId( @NonNull Context ctx, @NonNull String vkId, String name, String email, String password, String avatarCode ) {
		return unsupportedByServer();
	}

	/**
	 * Settings fields that are null are skipped in the auth string but still passed to the service
	 * unchanged.
	 */
	public final Call<JSONObject> updateUserSettings( @NonNull Context ctx, String nickname, String tagline, String avatarCode, String password, String passwordConfirmation, String email ) {
		String encryptedPassword = null;

		// A null or empty password means no password change: encryptedPassword stays null. Only a
		// non-empty password is salted and transformed; the confirmation value is passed as given.
		if ( !TextUtils.isEmpty( password ) ) {
			String random = getRandomString( ctx );
			encryptedPassword = QkHelper.generatePseudoEncryption( password, random );
		}

		showProgressDialog();

		String preSendData = generateBaseAuthString( nickname, tagline, avatarCode, encryptedPassword, passwordConfirmation, email );

		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.updateUserSettings( preSendDataEncoded, nickname, tagline, avatarCode, encryptedPassword, passwordConfirmation, email );
	}

	/**
	 * Same request construction as updateUserSettings, sent to the service's Vk variant of the
	 * settings endpoint.
	 */
	public final Call<JSONObject> updateUserSettingsVk( @NonNull Context ctx, String nickname, String tagline, String avatarCode, String password, String passwordConfirmation, String email ) {
		String encryptedPassword = null;

		if ( !TextUtils.isEmpty( password ) ) {
			String random = getRandomString( ctx );
			encryptedPassword = QkHelper.generatePseudoEncryption( password, random );
		}

		showProgressDialog();

		String preSendData = generateBaseAuthString( nickname, tagline, avatarCode, encryptedPassword, passwordConfirmation, email );

		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.updateUserSettingsVk( preSendDataEncoded, nickname, tagline, avatarCode, encryptedPassword, passwordConfirmation, email );
	}

	public final Call<JSONObject> updateAvatarCode( @NonNull String avatarCode ) {
		showProgressDialog();

		String preSendData = generateBaseAuthString( avatarCode );

		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.updateAvatarCode( preSendDataEncoded, avatarCode );
	}

	/**
	 * The second field is always the constant "1", which is part of both the auth string and the
	 * request.
	 */
	public final Call<JSONObject> updateRegistrationId( String regId ) {
		String createAccountBoolean = "1";

		showProgressDialog();

		String preSendData = generateBaseAuthString( regId, createAccountBoolean );

		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.updateRegistrationId( preSendDataEncoded, regId, createAccountBoolean );
	}

	public final Call<JSONObject> getCategories() {
		showProgressDialog();

		return mService.getCategories();
	}

	/**
	 * The games array is serialized once so the auth string and the sent data are built from the
	 * same text.
	 */
	public final Call<JSONObject> getGames( @NonNull JSONArray games ) {
		String preSendData = games.toString();
		showProgressDialog();
		// Unlike most requests here, the auth string is passed without Base64 encoding.
		return mService.getGames( generateBaseAuthString( preSendData ), preSendData );
	}

	public final Call<JSONObject> getActiveGames( String user_id ) {
		showProgressDialog();

		return mService.getActiveGames( user_id );
	}

	public final Call<JSONObject> getTopList() {
		showProgressDialog();

		return mService.getTopList();
	}

	public final Call<JSONObject> getWritersTopList() {
		showProgressDialog();

		return mService.getWritersTopList();
	}

	public final Call<JSONObject> getGameStats() {
		showProgressDialog();

		return mService.getGameStats();
	}

	/**
	 * Also sends its auth string without Base64. Example: id 5 and ids [1, 2] give components "5"
	 * and "[1,2]". They sort to "5[1,2]" because '5' comes before '[' in character order.
	 */
	public final Call<JSONObject> getTopListFriends( int id, List<Long> idList ) {
		showProgressDialog();
		String preSendData = String.valueOf( id );

		// Gson writes the list as a JSON array, e.g. [1,2].
		String jsonIds = new GsonBuilder().create().toJson( idList );

		String baseAuthString = generateBaseAuthString( preSendData, jsonIds );

		return mService.getTopListFriends( baseAuthString, preSendData, jsonIds );
	}

	/**
	 * Turns the "users" array of a top-list response into TopListItems, reading the score from
	 * valueKey, then sorts them with TopListValueComparator.
	 */
	public final List<TopListItem> handleTopListRequest( @NonNull JSONObject response, String valueKey ) {
		JSONArray users = response.optJSONArray( KEY_USERS );
		List<TopListItem> items = new ArrayList<>();
		for ( int i = 0; i < users.length(); i++ ) {
			JSONObject userObject = users.optJSONObject( i );
			String userId = QkJson.getString( userObject, KEY_USER_ID );
			String avatarCode = QkJson.getString( userObject, KEY_AVATAR_CODE );
			String name = QkJson.getString( userObject, KEY_NAME );
			String tagline = QkJson.getString( userObject, KEY_TAGLINE );
			// Only an all-digit, non-empty user id is parsed. "123" becomes 123, while "" or "12a"
			// fall back to 0.
			User user = new User( !TextUtils.isEmpty( userId ) && TextUtils.isDigitsOnly( userId ) ? Long.parseLong( userId ) : 0L,
					name, avatarCode, tagline );
			// optLong yields 0 when valueKey is missing or not numeric, so such a user is shown
			// with the value "0".
			String value = String.valueOf( userObject.optLong( valueKey ) );
			items.add( new TopListItem( value, user ) );
		}
		Collections.sort( items, new TopListValueComparator() );
		return items;
	}

	/**
	 * The game mode is sent as its decimal string and is the only component of the auth string.
	 */
	public final Call<JSONObject> startNewRandomGame( int mode ) {
		String preSendData = String.valueOf( mode );
		showProgressDialog();
		String baseAuthString = generateBaseAuthString( preSendData );
		return mService.startNewRandomGame( Base64.encode( baseAuthString.getBytes() ), preSendData );
	}

	/**
	 * Starts a game against a user given by id. The challenge flag is sent as "1" or "0".
	 */
	public final Call<JSONObject> startNewGame( long user_id, int gameMode, boolean startWithFriendChallengeMenu ) {
		String preSendDataId = String.valueOf( user_id );
		String preSendDataGameMode = String.valueOf( gameMode );
		String preSendDataShouldGoToFriendChallenge = startWithFriendChallengeMenu ? "1" : "0";
		showProgressDialog();
		// Passing the already joined string through generateBaseAuthString again leaves it
		// unchanged, since sorting a single component and concatenating it returns the same text.
		String baseAuthString = generateBaseAuthString( generateBaseAuthString( preSendDataId, preSendDataGameMode, preSendDataShouldGoToFriendChallenge ) );
		return mService.startNewGame( Base64.encode( baseAuthString.getBytes() ), preSendDataId, preSendDataGameMode, preSendDataShouldGoToFriendChallenge );
	}

	/**
	 * Same as the id-based overload, but the id comes from User.getStringId().
	 */
	public final Call<JSONObject> startNewGame( @NonNull User user, int gameMode, boolean startWithFriendChallengeMenu ) {
		String preSendDataId = user.getStringId();
		String preSendDataGameMode = String.valueOf( gameMode );
		String preSendDataShouldGoToFriendChallenge = startWithFriendChallengeMenu ? "1" : "0";
		showProgressDialog();
		String baseAuthString = generateBaseAuthString( generateBaseAuthString( preSendDataId, preSendDataGameMode, preSendDataShouldGoToFriendChallenge ) );

		return mService.startNewGame( Base64.encode( baseAuthString.getBytes() ), preSendDataId, preSendDataGameMode, preSendDataShouldGoToFriendChallenge );
	}

	/**
	 * Only the user id goes into the auth string; game_id is sent alongside it without being part
	 * of it.
	 */
	public final Call<JSONObject> loadGame( long user_id, String game_id ) {
		String preSendData = String.valueOf( user_id );

		showProgressDialog();

		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.loadGame( preSendDataEncoded, preSendData, game_id );
	}

	/**
	 * Sends the player's answers and question types for the current round as JSON integer arrays,
	 * together with category and lifeline data.
	 */
	public final Call<JSONObject> uploadRound( @NonNull QkGame game, @NonNull User user ) {
		@Nullable List<Integer> answers = game.getMyanswers();
		@Nullable List<Integer> questionTypes = game.getMyQuestionTypes();
		JSONArray answersArray = new JSONArray();
		JSONArray questionTypesArray = new JSONArray();
		for ( Integer answer : answers ) {
			answersArray.put( (int) answer );
		}

		for ( Integer questionType : questionTypes ) {
			questionTypesArray.put( (int) questionType );
		}

		String lastCategoryChosen = null;
		String jsonString = null;
		// Without category choices, the whole game is serialized to JSON and sent. Otherwise only
		// the last character of the choice string is sent, e.g. "021" gives "1".
		String categoryChoicesOnServerFormat = game.getCategoryChoicesOnServerFormat();
		if ( categoryChoicesOnServerFormat == null || categoryChoicesOnServerFormat.length() <= 0 ) {
			jsonString = QkGaeJsonHelper.jsonFromGame( game, user );
		} else {
			lastCategoryChosen = categoryChoicesOnServerFormat.substring( categoryChoicesOnServerFormat.length() - 1 );
		}

		String answersString = answersArray.toString();
		String questionTypesString = questionTypesArray.toString();
		// "1" when image questions are disabled for this game, else "0".
		String isTopCategoryString = game.isImageQuestionDisabled() ? "1" : "0";

		String lifelines = null;
		// Lifelines are sent only in lifelines mode; otherwise the value stays null and is dropped
		// from the auth string.
		if ( game.getMode() == QkGame.GAME_MODE_LIFELINES ) {
			lifelines = game.getMyLifelinesOnServerFormat();
		}
		String gameId = game.getStringId();

		showProgressDialog();

		// Of lastCategoryChosen and jsonString, one is always null, so only the other contributes
		// to the auth string.
		String preSendData = generateBaseAuthString( answersString, questionTypesString, isTopCategoryString, lifelines, gameId, lastCategoryChosen, jsonString );
		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.uploadRound( preSendDataEncoded, answersString, questionTypesString, isTopCategoryString, lifelines, gameId, lastCategoryChosen, jsonString );
	}

	/**
	 * No progress dialog is shown for votes. The topCategory string is passed through as given,
	 * and the numeric fields are sent as decimal strings.
	 */
	public final Call<JSONObject> voteQuestion( int type, long gameId, String topCategory, int categoryIndex, long questionId, int voteType ) {
		String preSendDataType = String.valueOf( type );
		String preSendDataGameId = String.valueOf( ( gameId ) );
		String preSendDataCategoryIndex = String.valueOf( categoryIndex );
		String preSendDataQuestionId = String.valueOf( questionId );
		String preSendDataVoteType = String.valueOf( voteType );
		String baseAuthString = generateBaseAuthString( preSendDataType, preSendDataGameId, topCategory, preSendDataCategoryIndex, preSendDataQuestionId, preSendDataVoteType );
		return mService.voteQuestion( Base64.encode( baseAuthString.getBytes() ), preSendDataType, preSendDataGameId, topCategory, preSendDataCategoryIndex, preSendDataQuestionId,
				preSendDataVoteType );
	}

	/**
	 * Text question: no auth string is built and no files map is sent.
	 */
	public final Call<JSONObject> postQuestion( @NonNull String gameIdentifier, @NonNull String questionText,
										 @NonNull String firstAnswer, @NonNull String secondAnswer, @NonNull String thirdAnswer,
										 long categoryId, @NonNull String correctAnswerString, @NonNull String imagePath ) {
		showProgressDialog();

		return mService.postQuestion( gameIdentifier, questionText, firstAnswer, secondAnswer, thirdAnswer,
				String.valueOf( categoryId ), imagePath, correctAnswerString, null, QUESTION_TYPE_TEXT, null );
	}

	/**
	 * Uploads the PNG bytes as a multipart part with the fixed filename upload.png and content
	 * type image/png.
	 */
	public final Call<JSONObject> postImageQuestion( @NonNull String gameIdentifier, @NonNull String questionText,
											  @NonNull String firstAnswer, @NonNull String secondAnswer, @NonNull String thirdAnswer,
											  long categoryId, @NonNull String correctAnswerString, @NonNull String imagePath, @NonNull byte[] image ) {
		showProgressDialog();
		String filename = "upload.png";
		String contentType = "image/png";

		// Map key is the multipart part name. The embedded quotes turn it into image_data with a
		// filename attribute of upload.png when it is placed inside name="..." in the part's
		// Content-Disposition header.
		Map<String, RequestBody> files = new HashMap<>( 1 );
		files.put(
				String.format( Locale.ENGLISH, "image_data\"; filename=\"%s", filename ),
				RequestBody.create( MediaType.parse( contentType ), image ) );

		return mService.postQuestion( gameIdentifier, questionText, firstAnswer, secondAnswer, thirdAnswer,
				String.valueOf( categoryId ), imagePath, correctAnswerString, QUESTION_TYPE_IMAGE, contentType, files );
	}

	/**
	 * Sends the answers as Gson JSON together with a give-up flag of "1" or "0".
	 */
	public Call<JSONObject> postQuizAnswers( @NonNull String quizId, @NonNull QkMonthlyQuizAnswers quizAnswers ) {
		showProgressDialog();
		String answers = new GsonBuilder().create().toJson( quizAnswers.getAnswers() );
		String giveUpPreSendDataBoolean = quizAnswers.didGiveUp() ? "1" : "0";
		String preSendData = generateBaseAuthString( quizId, answers, giveUpPreSendDataBoolean );
		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );
		return mService.postQuizAnswers( preSendDataEncoded, quizId, answers, giveUpPreSendDataBoolean );
	}

	public Call<JSONObject> getEnterpriseSettings() {
		return unsupportedByServer();
	}

	/**
	 * Sent without an auth string and without a progress dialog.
	 */
	public final Call<JSONObject> getUserStats() {
		return mService.getUserStats();
	}

	/**
	 * Sent without a progress dialog. The friend ids go as a Gson JSON array both in the auth
	 * string and in the request.
	 */
	public Call<JSONObject> getFriendsQuizTopList( @NonNull String quizId, @NonNull List<Long> ids ) {
		String friendIdsArrayString = new GsonBuilder().create().toJson( ids );
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( quizId, friendIdsArrayString ).getBytes() );

		return mService.getFriendsQuizTopList( preSendDataEncoded, quizId, friendIdsArrayString );
	}

	public Call<JSONObject> getGlobalQuizTopList( @NonNull String quizId ) {
		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( quizId ).getBytes() );
		return mService.getGlobalQuizTopList( preSendDataEncoded, quizId );
	}

	/**
	 * The year is sent as a decimal string; no progress dialog is shown.
	 */
	public Call<JSONObject> getYearlyFriendsQuizTopList( @NonNull List<Long> ids, int year ) {
		String yearString = String.valueOf( year );
		String friendIdsArrayString = new GsonBuilder().create().toJson( ids );
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( yearString, friendIdsArrayString ).getBytes() );

		return mService.getYearlyFriendsQuizTopLost( preSendDataEncoded, yearString, friendIdsArrayString );
	}

	public Call<JSONObject> getFriendsThatHasNotPlayedQuiz( long monthId, @NonNull List<Long> ids ) {
		String monthString = String.valueOf( monthId );
		String friendIdsArrayString = new GsonBuilder().create().toJson( ids );
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( monthString, friendIdsArrayString ).getBytes() );

		return mService.getFriendsThatHasNotPlayedQuiz( preSendDataEncoded, monthString, friendIdsArrayString );
	}

	/**
	 * Only the message text is sent, together with the game id as a string.
	 */
	public final Call<JSONObject> postMessage( long gameId, @NonNull QkMessage message ) {
		String gameIdString = String.valueOf( gameId );
		String messageData = message.getMessage();
		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( gameIdString, messageData ).getBytes() );
		return mService.postMessage( preSendDataEncoded, gameIdString, messageData );
	}

	/**
	 * Acceptance is applied to the local game object first, and no request reaches mService.
	 */
	public final Call<JSONObject> acceptInvitation( @NonNull QkGame game ) {
		game.acceptInvitation();
		// Accepting is handled locally; the returned call only reports an empty success response.
		return new Call<JSONObject>() {
			@Override
			public Response<JSONObject> execute() throws IOException {
				throw new UnsupportedOperationException( "Unimplemented: Synchronous execution of this mockup" );
			}

			@Override
			public void enqueue( Callback<JSONObject> responseCallback ) {
				if ( responseCallback != null ) {
					try {
						// JSONException is only declared by the constructor; parsing the literal
						// "{}" is not expected to throw, so the catch does nothing.
						responseCallback.onResponse( Response.success( new JSONObject( "{}" ) ), null );
					} catch ( JSONException ignored ) {

					}

				}
			}

			@Override
			public void cancel() {
				throw new UnsupportedOperationException( "Unimplemented: Cancellation of execution of this mockup" );
			}

			@Override
			public Call<JSONObject> clone() {
				throw new UnsupportedOperationException( "Unimplemented: Cloning of this mockup" );
			}
		};
	}

	public final Call<JSONObject> getMessages() {
		// Messages are not fetched from the server; the returned call only reports an empty success response.
		return new Call<JSONObject>() {
			@Override
			public Response<JSONObject> execute() throws IOException {
				throw new UnsupportedOperationException( "Unimplemented: Synchronous execution of this mockup" );
			}

			@Override
			public void enqueue( Callback<JSONObject> responseCallback ) {
				if ( responseCallback != null ) {
					try {
						responseCallback.onResponse( Response.success( new JSONObject( "{}" ) ), null );
					} catch ( JSONException ignored ) {

					}

				}
			}

			@Override
			public void cancel() {
				throw new UnsupportedOperationException( "Unimplemented: Cancellation of execution of this mockup" );
			}

			@Override
			public Call<JSONObject> clone() {
				throw new UnsupportedOperationException( "Unimplemented: Cloning of this mockup" );
			}
		};
	}

	/**
	 * Answers a game invitation, sending "1" to accept or "0" to decline with the game id.
	 */
	private final Call<JSONObject> processGameRequest( boolean accept, @NonNull String gameId ) {
		String preSendData = accept ? "1" : "0";
		showProgressDialog();
		String baseAuthString = generateBaseAuthString( preSendData, gameId );
		return mService.processGameRequest( Base64.encode( baseAuthString.getBytes() ), preSendData, gameId );
	}

	/**
	 * Marks the game declined locally before sending the decline request, so local state changes
	 * even if the request later fails.
	 */
	public Call<JSONObject> declineInvitation( @NonNull Game game ) {
		game.declineInvitation();
		return processGameRequest( false, game.getStringId() );
	}

	/**
	 * The game id is the only component of the auth string.
	 */
	public Call<JSONObject> giveUpGame( @NonNull Game game ) {
		String preSendData = game.getStringId();
		showProgressDialog();
		String baseAuthString = generateBaseAuthString( preSendData );
		return mService.giveUpGame( Base64.encode( baseAuthString.getBytes() ), preSendData );
	}

	/**
	 * The search text is sent as typed; a null search string would simply be dropped from the auth
	 * string.
	 */
	public Call<JSONObject> searchForUser( String search_string ) {
		showProgressDialog();
		String preSendData = generateBaseAuthString( search_string );
		String preSendDataEncoded = Base64.encode( preSendData.getBytes() );

		return mService.searchForUser( preSendDataEncoded, search_string );
	}

	public Call<JSONObject> searchForVkUsers( @NonNull String vkId, @NonNull String vkToken ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> loginUsingVk( @NonNull String vkId, @NonNull String vkToken ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> addVkId( @NonNull Context ctx, @NonNull String vkId, @NonNull String vkToken ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> removeVkId() {
		return unsupportedByServer();
	}

	public Call<JSONObject> loginUsingFacebook( @NonNull String fbId, @NonNull String fbToken ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> addFacebookId( @NonNull Context ctx, @NonNull String fbId, @NonNull String fbToken ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> removeFacebookId() {
		return unsupportedByServer();
	}

	public Call<JSONObject> searchForFacebookUsers( @NonNull String fbId, @NonNull List<String> friendsIds ) {
		return unsupportedByServer();
	}

	/**
	 * Adding and removing a friend or blocked user all send only the other user's string id.
	 */
	public final Call<JSONObject> addFriend( @NonNull User friend ) {
		String preSendData = friend.getStringId();
		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.addFriend( preSendDataEncoded, preSendData );
	}

	public final Call<JSONObject> removeFriend( @NonNull User friend ) {
		String preSendData = friend.getStringId();
		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.removeFriend( preSendDataEncoded, preSendData );
	}

	public Call<JSONObject> findMutualOpponents() {
		showProgressDialog();
		return mService.findMutualOpponents();
	}

	public Call<JSONObject> findSuggestedOpponents() {
		return unsupportedByServer();
	}

	/**
	 * The given user id is both the only auth component and the sent value.
	 */
	public final Call<JSONObject> resetPassword( @NonNull String userId ) {
		showProgressDialog();
		String preSendData = userId;
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.resetPassword( preSendDataEncoded, preSendData );
	}

	public final Call<JSONObject> addBlockedUser( @NonNull User blocked ) {
		String preSendData = blocked.getStringId();
		showProgressDialog();

		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.addBlockedUser( preSendDataEncoded, preSendData );
	}

	public final Call<JSONObject> removeBlockedUser( @NonNull User blocked ) {
		String preSendData = blocked.getStringId();
		showProgressDialog();

		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData ).getBytes() );

		return mService.removeBlockedUser( preSendDataEncoded, preSendData );
	}

	/**
	 * Reports a question. The question's timestamp and string id are sent in the fields named
	 * list-of-questions and last-played, and each complaint flag as "1" or "0".
	 */
	public final Call<JSONObject> reportQuestion( @NonNull QkQuestion question, @NonNull User user,
										   @NonNull String message, boolean complaint1, boolean complaint2,
										   boolean complaint3, boolean complaint4 ) {
		String preSendData = user.getStringId();
		String preSendDataUserName = user.getName();
		// Timestamp is sent as-is; a null value would be skipped in the auth string.
		String preSendDataListOfQuestions =
				question.getTimestamp();
		String preSendDataLastPlayed = question.getStringId();
		String preSendDataComplaint1 = complaint1 ? "1" : "0";
		String preSendDataComplaint2 = complaint2 ? "1" : "0";
		String preSendDataComplaint3 = complaint3 ? "1" : "0";
		String preSendDataComplaint4 = complaint4 ? "1" : "0";
		String preSendDataQuestionType = String.valueOf( question.getType() );

		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( preSendData, preSendDataUserName, message, preSendDataListOfQuestions, preSendDataLastPlayed, preSendDataComplaint1, preSendDataComplaint2, preSendDataComplaint3, preSendDataComplaint4, preSendDataQuestionType ).getBytes() );

		return mService.reportQuestion( preSendDataEncoded, preSendData, preSendDataUserName, message, preSendDataListOfQuestions, preSendDataLastPlayed, preSendDataComplaint1,
				preSendDataComplaint2, preSendDataComplaint3, preSendDataComplaint4, preSendDataQuestionType );
	}

	public Call<JSONObject> postPromotionalCode( @NonNull CharSequence code ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> postCqmVote( long quizId, int monthId, float starsGiven, int correctAnswersIndex, ArrayList<String> tags, ArrayList<String> additionalTopics ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> addCoins( @NonNull Purchase purchase ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> canGivePremium( long userId ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> givePremium( long userId, @NonNull Purchase purchase ) {
		return unsupportedByServer();
	}

	/**
	 * The quiz id is stringified and the friend ids are sent as a Gson JSON array; no progress
	 * dialog is shown.
	 */
	public Call<JSONObject> inviteFriendsToQuiz( long quizId, @NonNull List<Long> friendIds ) {
		String quizId_str = String.valueOf( quizId );
		String jsonIds = new GsonBuilder().create().toJson( friendIds );
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( quizId_str, jsonIds ).getBytes() );

		return mService.inviteFriendsToQuiz( preSendDataEncoded, quizId_str, jsonIds );
	}

	/**
	 * Null values are left out of the auth string but still passed to the service.
	 */
	public Call<JSONObject> logEvent( @NonNull String name, String value1, String value2 ) {
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( name, value1, value2 ).getBytes() );

		return mService.logEvent( preSendDataEncoded, name, value1, value2 );
	}

	public Call<JSONObject> getQuiz( @NonNull String quizId ) {
		showProgressDialog();
		String preSendDataEncoded = Base64.encode( generateBaseAuthString( quizId ).getBytes() );
		return mService.getQuiz( preSendDataEncoded, quizId );
	}

	/**
	 * No auth string and no progress dialog for this request.
	 */
	public Call<JSONObject> getAllQuizzes() {
		return mService.getAllQuizzes();
	}

	/**
	 * Throws instead of returning, so callers get an UnsupportedOperationException at the point of
	 * building the request, before any Call exists.
	 */
	private Call<JSONObject> unsupportedByServer() {
		throw new UnsupportedOperationException( "Operation not supported by this server." );
	}

	/**
	 * Does nothing until setActivityForDialog has been called. The dialog and its timer are set up
	 * on the UI thread, since dialogs must be created there.
	 */
	void showProgressDialog() {
		if ( mActivityForDialog != null ) {
			mActivityForDialog.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// Skipped for a finishing activity, because showing a dialog on it can fail
					// with a window error.
					if ( mActivityForDialog != null && !mActivityForDialog.isFinishing() ) {
						// Cancel dialog after 45 seconds if it still is open
						if ( mTimer == null ) {
							// Recreated after cancelProgressDialog has cancelled and cleared it,
							// because a cancelled java.util.Timer rejects new tasks.
							mTimer = new Timer();
						}

						TimerTask timerTask = new TimerTask() {
							@Override
							public void run() {
								removeProgressDialog();
							}
						};

						// Each shown dialog gets its own removal task. Each task removes the head
						// of the queue, one dialog per task.
						mTimer.schedule( timerTask, 45000 );
						String message = mActivityForDialog.getResources().getString( R.string.general_loading );
						// ProgressDialog.show both displays the dialog and returns it, and the
						// queue keeps it so a later removal can cancel it.
						if ( mProgressDialogs != null && mActivityForDialog != null )
							mProgressDialogs.add( ProgressDialog.show( mActivityForDialog, "", message ) );
					}
				}
			} );
		}
	}

	/**
	 * Closes one queued dialog and cancels the timer, which discards every pending 45-second
	 * removal task.
	 */
	public void cancelProgressDialog() {
		removeProgressDialog();
		// Nulling the timer after cancel makes showProgressDialog build a fresh one next time.
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The queue is only touched on the main thread, because the removal is posted to the main
	 * looper; timer threads call this method too.
	 */
	private synchronized void removeProgressDialog() {
		Handler handler = new Handler( Looper.getMainLooper() );
		handler.post( new Runnable() {
			@Override
			public void run() {
				// With no queued dialog, or no activity set, the removal is a no-op, so extra
				// timeouts after a cancel do nothing.
				if ( mActivityForDialog != null && !mProgressDialogs.isEmpty() ) {
					// remove() takes the oldest dialog; the isEmpty check above keeps it from
					// throwing on an empty queue.
					ProgressDialog dialog = mProgressDialogs.remove();
					try {
						dialog.cancel();
					} catch ( Exception e ) {
					}
				}
			}
		} );
	}

	/**
	 * Must be called before dialogs can appear; the activity is held until replaced.
	 */
	void setActivityForDialog( @NonNull Activity mActivityForDialog ) {
		this.mActivityForDialog = mActivityForDialog;
	}

	/**
	 * After this, isInitialized returns false for the wrapper.
	 */
	static void invalidateService( QkApiWrapper wrapper ) {
		wrapper.mService = null;
	}

	public Call<JSONObject> getComplaintTypes() {
		return unsupportedByServer();
	}

	public Call<JSONObject> requestLoginPin( @NonNull String username ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getUnratedQuestions( int minNumberOfRatings ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getQuestionsToRate() {
		return unsupportedByServer();
	}

	public Call<JSONObject> getEditorApprovedQuestions( int month ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getCrowdApprovedQuestions( int minRatings ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getDeclinedQuestions( int month ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> cancelSubmittedQuestion( long questionId ) {
		return unsupportedByServer();
	}

	public Call<JSONObject> getTopListLifelines() {
		return unsupportedByServer();
	}

	public Call<JSONObject> startNewBotGame() {
		return unsupportedByServer();
	}

	/**
	 * Returns the salt used when transforming passwords: a fixed literal for Sweden or Norway,
	 * otherwise the password_salt string resource.
	 */
	static String getRandomString( @NonNull Context ctx ) {
		String random;
		// Checked first, so the region rule applies regardless of product or server.
		if ( QkHelper.isSwedenOrNorway( ctx ) ) {
			random = "3,141 592 653 589 793";
		} else if ( ProductHelper.getProduct( ctx ) == 2 ) {
			random = ctx.getString( R.string.password_salt );
		} else if ( QkGaeApiClient.getInstance( ctx ).isDevelopmentServer() ) {
			random = ctx.getString( R.string.password_salt );
		} else {
			random = ctx.getString( R.string.password_salt );
		}
		return random;
	}

	/**
	 * Drops null components, sorts the rest in String natural order and concatenates them.
	 * Example: "b", null, "a" gives "ab", and "10" sorts before "9" because the comparison is by
	 * character. Callers may therefore pass components in any order.
	 */
	String generateBaseAuthString( @NonNull String... components ) {
		List<String> unsortedComponentsList = new ArrayList<>();
		List<String> sortedComponentsList;
		StringBuilder generateString = new StringBuilder();

		for ( String component : components ) {
			// Skipping nulls lets optional fields be passed directly without affecting the result.
			if ( component != null ) unsortedComponentsList.add( component );
		}

		// Sorting makes the result independent of argument order, so the same values always yield
		// the same string.
		Collections.sort( unsortedComponentsList );

		sortedComponentsList = unsortedComponentsList;

		for ( String component : sortedComponentsList ) {
			generateString.append( component );
		}

		return generateString.toString();
	}
}
