/*
 * Declares each server endpoint as a Retrofit method. The annotations fix the HTTP method and
 * relative path, and each parameter's annotation names the header, form field or multipart part it
 * fills, so a Java parameter name and its wire name can differ. Each method returns an unexecuted
 * Call with a JSONObject body, and nothing is sent until the caller executes or enqueues it. The
 * interface is package-private, so only classes in its own package can use it.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.RequestBody;

import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

/**
 * The game server's API as the wrappers call it. The first String of most methods is the Base64
 * auth string, sent in the "hmac" header that QkAbstractApiClient signs. Calls without parameters
 * are GETs, the others form POSTs; null values are left out of the request. The session travels
 * as the "auth" cookie. Parameter names tell what the callers pass.
 */
interface IQkApiService {

	// Accounts

	@FormUrlEncoded
	@POST( "users/login" )
	Call<JSONObject> login( @Header( "hmac" ) String auth, @Field( "name" ) String nameOrEmail, @Field( "password" ) String password );

	/**
	 * Unlike login, which sends a name or an email under "name", this path takes the address in
	 * its own "email" field.
	 */
	@FormUrlEncoded
	@POST( "users/login_email" )
	Call<JSONObject> loginUsingEmail( @Header( "hmac" ) String auth, @Field( "email" ) String email, @Field( "password" ) String password );

	/**
	 * Sends the registration id and the user id, and no password.
	 */
	@FormUrlEncoded
	@POST( "users/auto_login" )
	Call<JSONObject> autoLogin( @Header( "hmac" ) String auth, @Field( "reg_id" ) String regId, @Field( "user_id" ) String userId );

	/**
	 * Sends the Facebook id and token as "facebook_id" and "facebook_token", with no password.
	 */
	@FormUrlEncoded
	@POST( "users/login_facebook" )
	Call<JSONObject> loginUsingFacebook( @Header( "hmac" ) String auth, @Field( "facebook_id" ) String facebookId, @Field( "facebook_token" ) String token );

	/**
	 * Same shape as the Facebook login, with "vk_id" and "vk_token" fields.
	 */
	@FormUrlEncoded
	@POST( "users/login_vk" )
	Call<JSONObject> loginUsingVk( @Header( "hmac" ) String auth, @Field( "vk_id" ) String vkId, @Field( "vk_token" ) String token );

	/**
	 * Only the email is sent.
	 */
	@FormUrlEncoded
	@POST( "users/request_pin" )
	Call<JSONObject> requestLoginPin( @Header( "hmac" ) String auth, @Field( "email" ) String email );

	/**
	 * Sends name, email and password plus the same two Facebook fields as the Facebook login; the
	 * token is the last parameter, after the password.
	 */
	@FormUrlEncoded
	@POST( "users/create" )
	Call<JSONObject> createUser( @Header( "hmac" ) String auth, @Field( "name" ) String name, @Field( "email" ) String email,
								 @Field( "facebook_id" ) String facebookId, @Field( "password" ) String password,
								 @Field( "facebook_token" ) String facebookToken );

	/**
	 * Mirrors createUser, with "vk_id" and "vk_token" in the Facebook fields' places.
	 */
	@FormUrlEncoded
	@POST( "users/create_vk" )
	Call<JSONObject> createUserByVkId( @Header( "hmac" ) String auth, @Field( "name" ) String name, @Field( "email" ) String email,
									   @Field( "vk_id" ) String vkId, @Field( "password" ) String password, @Field( "vk_token" ) String vkToken );

	/**
	 * A GET with no hmac header and no fields.
	 */
	@GET( "users/create_tv" )
	Call<JSONObject> createTvUser();

	/**
	 * Takes createUser's fields in the same order, with "tagline" added at the end.
	 */
	@FormUrlEncoded
	@POST( "users/update_settings" )
	Call<JSONObject> updateUserSettings( @Header( "hmac" ) String auth, @Field( "name" ) String name, @Field( "email" ) String email,
										 @Field( "facebook_id" ) String facebookId, @Field( "password" ) String password,
										 @Field( "facebook_token" ) String facebookToken, @Field( "tagline" ) String tagline );

	/**
	 * The VK counterpart of updateUserSettings, ending with the same "tagline" field.
	 */
	@FormUrlEncoded
	@POST( "users/update_settings_vk" )
	Call<JSONObject> updateUserSettingsVk( @Header( "hmac" ) String auth, @Field( "name" ) String name, @Field( "email" ) String email,
										   @Field( "vk_id" ) String vkId, @Field( "password" ) String password,
										   @Field( "vk_token" ) String vkToken, @Field( "tagline" ) String tagline );

	@FormUrlEncoded
	@POST( "users/update_avatar" )
	Call<JSONObject> updateAvatarCode( @Header( "hmac" ) String auth, @Field( "avatar_code" ) String avatarCode );

	/**
	 * The "create" field is a String, so the caller's text is sent as it is.
	 */
	@FormUrlEncoded
	@POST( "users/update_reg_id" )
	Call<JSONObject> updateRegistrationId( @Header( "hmac" ) String auth, @Field( "reg_id" ) String regId, @Field( "create" ) String create );

	@FormUrlEncoded
	@POST( "users/reset_password" )
	Call<JSONObject> resetPassword( @Header( "hmac" ) String auth, @Field( "email" ) String email );

	/**
	 * Sends no fields, so nothing in the call itself names the account.
	 */
	@GET( "users/remove_facebook" )
	Call<JSONObject> removeFacebookId();

	/**
	 * The VK counterpart of removeFacebookId, likewise without fields.
	 */
	@GET( "users/remove_vk" )
	Call<JSONObject> removeVkId();

	/**
	 * The code is sent under "code" with the hmac header.
	 */
	@FormUrlEncoded
	@POST( "users/promo_code" )
	Call<JSONObject> postPromotionalCode( @Header( "hmac" ) String auth, @Field( "code" ) String code );

	@GET( "users/enterprise_settings" )
	Call<JSONObject> getEnterpriseSettings();

	// Players

	@FormUrlEncoded
	@POST( "users/search" )
	Call<JSONObject> searchForUser( @Header( "hmac" ) String auth, @Field( "query" ) String query );

	/**
	 * All ids travel in the single text field "facebook_ids", so the caller must join them into
	 * one string first.
	 */
	@FormUrlEncoded
	@POST( "users/search_facebook" )
	Call<JSONObject> searchForFacebookUsers( @Header( "hmac" ) String auth, @Field( "facebook_ids" ) String facebookIds, @Field( "facebook_token" ) String token );

	/**
	 * Here the token comes before the id, the reverse of searchForFacebookUsers, so callers must
	 * pass them in this order.
	 */
	@FormUrlEncoded
	@POST( "users/search_vk" )
	Call<JSONObject> searchForVkUsers( @Header( "hmac" ) String auth, @Field( "vk_token" ) String token, @Field( "vk_id" ) String vkId );

	/**
	 * Each of the four friend and block calls sends only one "user_id"; the path alone says which
	 * list changes.
	 */
	@FormUrlEncoded
	@POST( "users/add_friend" )
	Call<JSONObject> addFriend( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId );

	@FormUrlEncoded
	@POST( "users/remove_friend" )
	Call<JSONObject> removeFriend( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId );

	@FormUrlEncoded
	@POST( "users/add_blocked" )
	Call<JSONObject> addBlockedUser( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId );

	@FormUrlEncoded
	@POST( "users/remove_blocked" )
	Call<JSONObject> removeBlockedUser( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId );

	/**
	 * Both opponent lists are plain GETs that differ only in path.
	 */
	@GET( "users/mutual_opponents" )
	Call<JSONObject> findMutualOpponents();

	@GET( "users/suggested_opponents" )
	Call<JSONObject> findSuggestedOpponents();

	// Games

	@FormUrlEncoded
	@POST( "games/active" )
	Call<JSONObject> getActiveGames( @Field( "reload" ) String reloadType );

	/**
	 * All game ids share the one field "game_ids".
	 */
	@FormUrlEncoded
	@POST( "games/list" )
	Call<JSONObject> getGames( @Header( "hmac" ) String auth, @Field( "game_ids" ) String gameIds );

	/**
	 * Sends the same "reload" field as getActiveGames, plus the game id.
	 */
	@FormUrlEncoded
	@POST( "games/load" )
	Call<JSONObject> loadGame( @Header( "hmac" ) String auth, @Field( "game_id" ) String gameId, @Field( "reload" ) String reloadType );

	/**
	 * Sends only the mode, with no opponent, unlike startNewGame.
	 */
	@FormUrlEncoded
	@POST( "games/new_random" )
	Call<JSONObject> startNewRandomGame( @Header( "hmac" ) String auth, @Field( "mode" ) String mode );

	/**
	 * The "recommended" field is a String, so the caller chooses its text form.
	 */
	@FormUrlEncoded
	@POST( "games/new" )
	Call<JSONObject> startNewGame( @Header( "hmac" ) String auth, @Field( "opponent_id" ) String opponentId, @Field( "mode" ) String mode,
								   @Field( "recommended" ) String isRecommendation );

	@GET( "games/new_bot" )
	Call<JSONObject> startNewBotGame();

	/**
	 * Several field names differ from the parameter names: imageQuestionDisabled goes as
	 * "image_disabled", lastCategoryChoice as "cat_choice" and gameJson as "game". Answers,
	 * question types and lifelines each travel as one text.
	 */
	@FormUrlEncoded
	@POST( "games/upload_round" )
	Call<JSONObject> uploadRound( @Header( "hmac" ) String auth, @Field( "answers" ) String answers, @Field( "question_types" ) String questionTypes,
								  @Field( "image_disabled" ) String imageQuestionDisabled, @Field( "lifelines" ) String lifelines,
								  @Field( "game_id" ) String gameId, @Field( "cat_choice" ) String lastCategoryChoice, @Field( "game" ) String gameJson );

	/**
	 * The "accept" text comes before the game id, both in the parameters and in the form.
	 */
	@FormUrlEncoded
	@POST( "games/process_request" )
	Call<JSONObject> processGameRequest( @Header( "hmac" ) String auth, @Field( "accept" ) String accept, @Field( "game_id" ) String gameId );

	@FormUrlEncoded
	@POST( "games/give_up" )
	Call<JSONObject> giveUpGame( @Header( "hmac" ) String auth, @Field( "game_id" ) String gameId );

	/**
	 * The message goes under "text", beside the game id.
	 */
	@FormUrlEncoded
	@POST( "games/post_message" )
	Call<JSONObject> postMessage( @Header( "hmac" ) String auth, @Field( "game_id" ) String gameId, @Field( "text" ) String text );

	/**
	 * answerIndex is sent as "answer"; the game id comes after the vote fields.
	 */
	@FormUrlEncoded
	@POST( "games/vote_question" )
	Call<JSONObject> voteQuestion( @Header( "hmac" ) String auth, @Field( "question_type" ) String questionType, @Field( "q_id" ) String questionId,
								   @Field( "vote_type" ) String voteType, @Field( "vote" ) String vote, @Field( "game_id" ) String gameId,
								   @Field( "answer" ) String answerIndex );

	/**
	 * Sends a user id and name with the question; questionTimestamp goes as "timestamp", and
	 * factual, spelling, category and inappropriate are separate text fields.
	 */
	@FormUrlEncoded
	@POST( "games/report_question" )
	Call<JSONObject> reportQuestion( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId, @Field( "user_name" ) String userName,
									 @Field( "comment" ) String comment, @Field( "timestamp" ) String questionTimestamp, @Field( "q_id" ) String questionId,
									 @Field( "factual" ) String factual, @Field( "spelling" ) String spelling, @Field( "category" ) String category,
									 @Field( "inappropriate" ) String inappropriate, @Field( "question_type" ) String questionType );

	// Statistics

	@GET( "stats/toplist" )
	Call<JSONObject> getTopList();

	/**
	 * These top lists are plain GETs that differ only in path.
	 */
	@GET( "stats/toplist_lifelines" )
	Call<JSONObject> getTopListLifelines();

	@GET( "stats/toplist_writers" )
	Call<JSONObject> getWritersTopList();

	/**
	 * The only statistics call that posts: it sends a mode and the "ids" text with the hmac
	 * header.
	 */
	@FormUrlEncoded
	@POST( "stats/toplist_friends" )
	Call<JSONObject> getTopListFriends( @Header( "hmac" ) String auth, @Field( "mode" ) String mode, @Field( "ids" ) String ids );

	/**
	 * Both statistics calls are plain GETs.
	 */
	@GET( "stats/game_stats" )
	Call<JSONObject> getGameStats();

	@GET( "stats/user_stats" )
	Call<JSONObject> getUserStats();

	// Question workshop

	@GET( "questions/categories" )
	Call<JSONObject> getCategories();

	/**
	 * Multipart rather than form-encoded, and without the hmac header. Each String becomes its own
	 * part, questionTypeOrContentType goes in "question_type", and each map key names the part its
	 * RequestBody fills.
	 */
	@Multipart
	@POST( "questions/post" )
	Call<JSONObject> postQuestion( @Part( "question" ) String question, @Part( "correct" ) String correct, @Part( "wrong1" ) String wrong1,
								   @Part( "wrong2" ) String wrong2, @Part( "wrong3" ) String wrong3, @Part( "cat_id" ) String categoryId,
								   @Part( "user_name" ) String userName, @Part( "user_id" ) String userId, @Part( "is_image" ) String isImage,
								   @Part( "question_type" ) String questionTypeOrContentType, @PartMap Map<String, RequestBody> files );

	@GET( "questions/to_rate" )
	Call<JSONObject> getQuestionsToRate();

	@GET( "questions/complaint_types" )
	Call<JSONObject> getComplaintTypes();

	/**
	 * The two complaint lists go as "complaints_positive" and "complaints_negative", each as one
	 * text field.
	 */
	@FormUrlEncoded
	@POST( "questions/cqm_vote" )
	Call<JSONObject> postCqmVote( @Header( "hmac" ) String auth, @Field( "q_id" ) String questionId, @Field( "reaction" ) String reaction,
								  @Field( "answer_time" ) String answerTime, @Field( "answer" ) String answer,
								  @Field( "complaints_positive" ) String positiveComplaints, @Field( "complaints_negative" ) String negativeComplaints );

	/**
	 * This listing and the next three differ only in path; each sends the page as text under
	 * "page".
	 */
	@FormUrlEncoded
	@POST( "questions/unrated" )
	Call<JSONObject> getUnratedQuestions( @Header( "hmac" ) String auth, @Field( "page" ) String page );

	@FormUrlEncoded
	@POST( "questions/editor_approved" )
	Call<JSONObject> getEditorApprovedQuestions( @Header( "hmac" ) String auth, @Field( "page" ) String page );

	@FormUrlEncoded
	@POST( "questions/crowd_approved" )
	Call<JSONObject> getCrowdApprovedQuestions( @Header( "hmac" ) String auth, @Field( "page" ) String page );

	@FormUrlEncoded
	@POST( "questions/declined" )
	Call<JSONObject> getDeclinedQuestions( @Header( "hmac" ) String auth, @Field( "page" ) String page );

	/**
	 * Only the question id is sent, as "q_id".
	 */
	@FormUrlEncoded
	@POST( "questions/cancel" )
	Call<JSONObject> cancelSubmittedQuestion( @Header( "hmac" ) String auth, @Field( "q_id" ) String questionId );

	// Monthly quiz

	@FormUrlEncoded
	@POST( "quiz/get" )
	Call<JSONObject> getQuiz( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId );

	@GET( "quiz/all" )
	Call<JSONObject> getAllQuizzes();

	/**
	 * Sends the answers text and a "give_up" text with the quiz id.
	 */
	@FormUrlEncoded
	@POST( "quiz/answers" )
	Call<JSONObject> postQuizAnswers( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId, @Field( "answers" ) String answers,
									  @Field( "give_up" ) String giveUp );

	/**
	 * The global list sends only the quiz id, without "ids".
	 */
	@FormUrlEncoded
	@POST( "quiz/toplist" )
	Call<JSONObject> getGlobalQuizTopList( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId );

	/**
	 * Adds the "ids" text to the global list's quiz id.
	 */
	@FormUrlEncoded
	@POST( "quiz/toplist_friends" )
	Call<JSONObject> getFriendsQuizTopList( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId, @Field( "ids" ) String ids );

	/**
	 * Sends a "year" in place of a quiz id, with the same "ids" field.
	 */
	@FormUrlEncoded
	@POST( "quiz/toplist_friends_year" )
	Call<JSONObject> getYearlyFriendsQuizTopLost( @Header( "hmac" ) String auth, @Field( "year" ) String year, @Field( "ids" ) String ids );

	@FormUrlEncoded
	@POST( "quiz/friends_not_played" )
	Call<JSONObject> getFriendsThatHasNotPlayedQuiz( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId, @Field( "ids" ) String ids );

	/**
	 * Takes the same quiz id and "ids" fields as the two calls above.
	 */
	@FormUrlEncoded
	@POST( "quiz/invite" )
	Call<JSONObject> inviteFriendsToQuiz( @Header( "hmac" ) String auth, @Field( "quiz_id" ) String quizId, @Field( "ids" ) String ids );

	// Purchases and events

	@FormUrlEncoded
	@POST( "purchases/add_coins" )
	Call<JSONObject> addCoins( @Header( "hmac" ) String auth, @Field( "purchase" ) String signedData, @Field( "signature" ) String signature );

	/**
	 * Sends only "user_id"; givePremium below adds the purchase data.
	 */
	@FormUrlEncoded
	@POST( "purchases/can_give_premium" )
	Call<JSONObject> canGivePremium( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId );

	/**
	 * As in addCoins, the signed purchase data goes as "purchase" with its "signature", here
	 * alongside the user id and a "token".
	 */
	@FormUrlEncoded
	@POST( "purchases/give_premium" )
	Call<JSONObject> givePremium( @Header( "hmac" ) String auth, @Field( "user_id" ) String userId, @Field( "token" ) String token,
								  @Field( "purchase" ) String signedData, @Field( "signature" ) String signature );

	/**
	 * An event name and two free values, each sent as a text field.
	 */
	@FormUrlEncoded
	@POST( "events/log" )
	Call<JSONObject> logEvent( @Header( "hmac" ) String auth, @Field( "name" ) String name, @Field( "value1" ) String value1, @Field( "value2" ) String value2 );
}
