/*
 * Turns the game server's JSON replies into the app's user, game, question, coin, message,
 * settings and monthly-quiz models, and stores them. It also builds the small JSON body the client
 * sends back for a game. saveUserRequestHelper takes a full user reply and works through it in
 * order: it deletes local games the server no longer lists, replaces blocked users, parses games
 * and monthly quizzes, replaces friends, and saves the user and then the settings through the
 * DatabaseHandler. Each game object goes through fromJsonHelper, which flattens answer arrays into
 * digit strings inside a QkGameAttributes. fromServerFormatToQkGame later cuts those digit strings
 * back into rounds, question sets and per-question answers.
 */
package se.brisatra.quizkampen.connection.common;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkMessage;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.PromoDialogHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GsonModel;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkStats;
import se.brisatra.quizkampen.models.QkVote;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/**
 * Every member is static. The only mutable state is mIsAsyncRunning, which all monthly-quiz save
 * tasks share.
 */
public class QkGaeJsonHelper
{
    // Top level
    public static final String KEY_USER_INFO        = "user";
    /**
     * Feature flags and ad values that createSettings reads from the settings object, each with
     * its own fallback there.
     */
    private static final String KEY_FB_ANALYTICS_ENABLED = "fba_enabled";
    private static final String KEY_CQM_ENABLED = "cqm_enabled";
    private static final String KEY_WIQ_ENABLED = "wiq_enabled";
    private static final String KEY_AD_PROVIDER = "ad_provider";
    private static final String KEY_AD_FREQUENCY = "ad_frequency";
    private static final String KEY_AD_FREQUENCY_FOR_LIFELINES = "ad_frequency_for_lifelines";
    private static final String KEY_PROMO_CODE_ENABLED = "promo_code_enabled";
    private static final String KEY_RECOMMENDED_OPPONENTS_ENABLED = "recommended_opponents_enabled";
    private static final String KEY_REVIEW_POPUP_ENABLED = "review_popup_enabled";
    /**
     * Public key for the potential-opponents list; this class defines it but does not read it.
     */
    public static final String KEY_POTENTIAL_OPPONENTS = "opponents";

    /**
     * Read per user by userFromJson; fromJsonHelper takes the game's showGift value from the
     * opponent user parsed with this key.
     */
    private static final String KEY_USER_SHOW_GIFT  = "show_gift";
    public static final String KEY_TAGLINE = "tagline";

    /**
     * Read into User.setBoardGamePlayer by userFromJson.
     */
    private static final String KEY_USER_BOARD_GAME_PLAYER = "board_game_player";

    // User settings
    public static final String KEY_USER_SETTINGS     = "settings";
    /**
     * Also sent under the alias KEY_USER_USERID when jsonFromGame builds the outgoing game body.
     */
    public static final String KEY_USER_ID           = "user_id";
    public static final String KEY_USER_NAME         = "name";
    /**
     * Stored with User.setRealName; read with QkJson.getString, like most string fields here.
     */
    private static final String KEY_USER_REAL_NAME = "real_name";
    public static final String KEY_USER_AVATAR_CODE  = "avatar_code";
    /**
     * Nested object that userFromJson hands to coinsObjectFromJson; the user keeps its coins
     * untouched when this key is absent.
     */
    private static final String KEY_USER_COINS        = "coins";

    /**
     * Short server key, read as the question-contributor flag passed to
     * QkCommonJsonHelper.createUser.
     */
    private static final String KEY_USER_QUESTION_CONTRIBUTOR = "qc";
    private static final String KEY_USER_FACEBOOK_ID = "facebook_id";
    private static final String KEY_USER_VK_ID = "vk_id";
    private static final String KEY_USER_EMAIL = "email";
    private static final String KEY_USER_GENDER = "gender";

    /**
     * Read from the user object, and also from the settings object in saveUserRequestHelper, which
     * copies it onto the user object before parsing.
     */
    public static final String KEY_USER_FEO = "feo";
    public static final String KEY_USER_FULMIUM = "fulmium";
    /**
     * Array of user objects that handleFriends turns into the stored friend list.
     */
    private static final String KEY_USER_FRIENDS = "friends";
    /**
     * Short server key that createSettings reads as a double into the premium popup frequency
     * argument.
     */
    private static final String KEY_PREMIUM_POPUP_FREQUENCY = "ppf";
    public static final String KEY_SHOW_FACEBOOK_ON_LOGIN_POPUP = "show_fb_popup";
    /**
     * Read as a double; a missing key yields NaN from optDouble.
     */
    private static final String KEY_SPLASH_FREQUENCY = "splash_freq";

    // Active games
    private static final String KEY_ACTIVE_GAMES = "games";
    /**
     * saveUserRequestHelper reads this array from the user object; quizzesFromJson reads it from
     * whatever object it is given.
     */
    private static final String KEY_QUIZZES = "quizzes";
    /**
     * Optional user object on a game; it is parsed only when present and otherwise passed on as
     * null.
     */
    private static final String KEY_MUTUAL = "mutual";

    /**
     * messageFromJSON reads this as the sent date of a message; saveMessages compares it against
     * the newest stored message date.
     */
    private static final String KEY_DATE_TIME = "created_at";
    /**
     * Read as an int into the settings; missing means 0.
     */
    private static final String KEY_MAX_N_FREE_GAMES = "max_free_games";

    /**
     * Nested category object, looked up either on the object itself or under its "question" child
     * by customCategoryFromJson.
     */
    private static final String KEY_CATEGORY_OBJECT = "category";
    /**
     * Flat category fields read directly from a question object, separate from the nested custom
     * category.
     */
    private static final String KEY_CATEGORY = "cat_name";
    private static final String KEY_CATEGORY_ID = "cat_id";
    /**
     * Keys inside the nested category object; the color string is handed to the QkCategory
     * constructor, which may reject it.
     */
    private static final String KEY_CATEGORY_NAME_INSIDE_OBJECT = "name";
    private static final String KEY_CATEGORY_COLOR_INSIDE_OBJECT = "color";
    private static final String KEY_CATEGORY_ID_INSIDE_OBJECT = "cat_id";
    /**
     * Optional explanation object on a question, parsed by explanationFromJson.
     */
    private static final String KEY_EXPLANATION = "extra_explanation";
    /**
     * Keys inside the explanation object: text, plus arrays of image objects (url) and video
     * objects (youtube_id).
     */
    public final static String KEY_EXPLANATION_TEXT = "text";
    public final static String KEY_EXPLANATION_IMAGES = "images";
    public final static String KEY_EXPLANATION_VIDEOS = "videos";
    public final static String KEY_EXPLANATION_YOUTUBE_ID = "youtube_id";
    public final static String KEY_EXPLANATION_IMAGE_URL = "url";

    private static final String KEY_MESSAGES = "messages";

    /**
     * Server id of a chat message.
     */
    private static final String KEY_ID = "id";

    private static final String KEY_TEXT = "text";
    private static final String KEY_TO_ID = "to";
    private static final String KEY_FROM_ID = "from";
    /**
     * Optional second message id, set on the message only when the key exists.
     */
    private static final String KEY_RUBY_ID = "ruby_id";

    /**
     * Game id, read both when parsing a game and when collecting ids to keep in removeOldGames.
     */
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_GAME_STATE = "state";
    private static final String KEY_GAME_MODE = "mode";
    /**
     * Integer arrays that fromJsonHelper flattens into digit strings; fromServerFormatToQkGame
     * reads your_answers one digit per round and the other two one digit per question.
     */
    private static final String KEY_MY_ANSWERS = "your_answers";
    private static final String KEY_OPPONENT_ANSWERS = "opponent_answers";
    private static final String KEY_CATEGORY_CHOICES = "cat_choices";
    /**
     * Read from the settings object by createSettings, not from a game.
     */
    private static final String KEY_FEO_SECONDS = "feos";
    private static final String KEY_OPPONENT_HASH = "opponent";
    /**
     * Free lifelines arrays, turned into comma-separated strings by
     * getFreeLifelinesOnServerFormat.
     */
    private static final String KEY_MY_FREE_LIFELINES = "your_lifelines_left";
    private static final String KEY_OPPONENT_FREE_LIFELINES = "opponent_lifelines_left";
    /**
     * Used lifelines arrays, kept as raw JSON text and read back by index in lifelines mode.
     */
    private static final String KEY_MY_LIFELINES = "your_lifelines";
    private static final String KEY_OPPONENT_LIFELINES = "opponent_lifelines";
    private static final String KEY_QUESTIONS = "questions";
    /**
     * Image questions are appended after the regular questions, so their positions follow the
     * regular ones.
     */
    private static final String KEY_IMAGE_QUESTIONS = "image_questions";
    private static final String KEY_IS_MY_TURN = "your_turn";
    private static final String KEY_GAME_POINTS = "rating_bonus";
    private static final String KEY_GAME_ELAPSED_MINUTES = "elapsed_min";
    private static final String KEY_IS_IMAGE_QUESTION_DISABLED = "is_image_question_disabled";
    private static final String KEY_OPPONENT_AVATAR = "opponent_avatar";
    private static final String KEY_CARD_IMAGE = "card_image";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_COPYRIGHT = "image_copyright";
    private static final String KEY_CENTER = "image_center";
    private static final String KEY_PROFILE = "image_profilepic";
    private static final String KEY_LOGO = "image_logotype";
    /**
     * Digit arrays of the question types each player used, read back per question by
     * getImageTypeAnswered.
     */
    private static final String KEY_MY_USED_QUESTION_TYPES = "your_question_types";
    private static final String KEY_OPPONENT_USED_QUESTION_TYPES = "opponent_question_types";

    /**
     * Read from the opponent object and stored with User.setSpecial.
     */
    private static final String KEY_SPECIAL = "special";

    // New game
    private static final String KEY_UPDATE_GAME = "game";

    // Questions
    private static final String KEY_QUESTION = "question";
    /**
     * Index carried on an image question wrapper; regular questions get their index from their
     * array position instead.
     */
    private static final String KEY_INDEX = "index";
    /**
     * Question fields read by both question parsers; stats is kept as JSON text and answer_time
     * becomes a nullable float.
     */
    private static final String KEY_QUESTION_TIMESTAMP = "timestamp";
    private static final String KEY_QUESTION_ID = "q_id";
    private static final String KEY_QUESTION_STATS = "stats";
    private static final String KEY_QUESTION_ANSWER_TIME = "answer_time";
    /**
     * Optional vote object, mapped onto QkVote with Gson.
     */
    private static final String KEY_VOTE = "vote";

    /**
     * The correct answer becomes alternative 0; wrong answers are read as "wrong" plus 1, 2 and 3,
     * giving alternatives 1 to 3.
     */
    private static final String KEY_QUESTION_CORRECT = "correct";
    private static final String KEY_ALTERNATIVE_X = "wrong";

    // Settings
    private static final String KEY_REFRESH_FREQUENCY = "refresh_frequency";
    private static final String KEY_FULL_REFRESH_FREQUENCY = "refresh_table_freq";
    /**
     * Override, coin bundles and lifelines are nested objects that createSettings stores as their
     * JSON text.
     */
    private static final String KEY_OVERRIDE_DICT = "override";
    private static final String KEY_PROMO_ID = "promo_id";
    /**
     * Corner object holding image, url, action and promo_id, all read only when the object exists.
     */
    private static final String KEY_TV_DICT = "corner";
    private static final String KEY_TV_ACTION = "action";
    private static final String KEY_TV_URL = "url";
    private static final String KEY_TV_IMG_URL = "image";
    private static final String KEY_LIFELINES_ENABLED = "lifelines_enabled";
    private static final String KEY_SETTINGS_COIN_BUNDLES = "coin_bundles";
    private static final String KEY_SETTINGS_LIFELINES = "lifelines";
    private static final String KEY_SETTINGS_STARTING_COINS = "n_starting_coins";
    private static final String KEY_GIVE_UP_POINT_LOSS = "give_up_point_loss";
    private static final String KEY_SETTINGS_FREE_COIN_GENERATION_TIME = "free_coin_generation_time";
    private static final String KEY_SETTINGS_FREE_COIN_AMOUNT = "n_free_coins_per_generation";
    private static final String KEY_IMAGE_QUESTION_RETRIES = "n_image_question_retries";

    /**
     * Read as the user's TV token via setTvToken.
     */
    private static final String KEY_TT2 = "tt2";
    /**
     * Alias of KEY_USER_ID, used as the key for the user id in the outgoing game body.
     */
    private static final String KEY_USER_USERID = KEY_USER_ID;
    /**
     * Whether the current user gave up, passed straight into the game attributes.
     */
    private static final String KEY_YOU_GAVE_UP = "you_gave_up";

    /**
     * Shared across calls. It is set and cleared on the background thread, and also cleared in the
     * task's completion and cancel callbacks.
     */
    private static volatile boolean mIsAsyncRunning = false;

    /**
     * Builds a QkSettingsHelper from the settings object. Missing keys fall back to the optX
     * defaults: 0 for ints and longs, NaN for doubles read without a fallback, and false for
     * booleans unless another fallback is given. Some flags use explicit fallbacks, so they stay
     * on when the key is absent. The current user's id is passed in because the settings object
     * does not carry it.
     */
    public static QkSettingsHelper createSettings(@NonNull final Context context, final JSONObject jsonObject, final long currentUserId)
    {
        final double feoSeconds = jsonObject.optDouble(KEY_FEO_SECONDS);
        final int maxNumberOfFreeGames = jsonObject.optInt(KEY_MAX_N_FREE_GAMES);
        final int giveUpPointLoss = jsonObject.optInt(KEY_GIVE_UP_POINT_LOSS);

        final double promopopupFrequency = jsonObject.optDouble(KEY_PREMIUM_POPUP_FREQUENCY);
        final double splashFrequency = jsonObject.optDouble(KEY_SPLASH_FREQUENCY);
        final String adProvider = QkJson.getString(jsonObject, KEY_AD_PROVIDER);
        final double adFrequencyForLifelines = jsonObject.optDouble(KEY_AD_FREQUENCY_FOR_LIFELINES);

        final int refreshFrequency = jsonObject.optInt(KEY_REFRESH_FREQUENCY);
        final int fullRefreshFrequency = jsonObject.optInt(KEY_FULL_REFRESH_FREQUENCY);

        // Nested objects are turned into JSON text below, so QkSettingsHelper receives strings or
        // null, never JSONObjects.
        final JSONObject overrideDict = jsonObject.optJSONObject(KEY_OVERRIDE_DICT);
        final JSONObject coinBundles = jsonObject.optJSONObject(KEY_SETTINGS_COIN_BUNDLES);
        final JSONObject lifelinesArr = jsonObject.optJSONObject(KEY_SETTINGS_LIFELINES);

        final String overrideForAndroidHashString = (overrideDict != null) ? overrideDict.toString() : null;
        final String coinBundlesString = (coinBundles != null) ? coinBundles.toString() : null;
        final String lifelinesString = (lifelinesArr != null) ? lifelinesArr.toString() : null;

        final boolean lifelinesEnabled = jsonObject.optBoolean(KEY_LIFELINES_ENABLED);

        // Corner values stay null, and the promo id stays 0, when the settings have no corner
        // object.
        final JSONObject cornerObject = jsonObject.optJSONObject(KEY_TV_DICT);
        String imageUrl = null;
        String url = null;
        String action = null;
        long promoId = 0;

        if (cornerObject != null)
        {
            imageUrl = QkJson.getString(cornerObject, KEY_TV_IMG_URL);
            url = QkJson.getString(cornerObject, KEY_TV_URL);
            action = QkJson.getString(cornerObject, KEY_TV_ACTION);
            // The promo id is read only when QkJson.getString yields a value for promo_id;
            // otherwise it stays 0.
            promoId = QkJson.getString(cornerObject, KEY_PROMO_ID) != null ? cornerObject.optLong(KEY_PROMO_ID) : 0;
        }

        // Seconds are converted to milliseconds, for example 1.5 becomes 1500. A missing key gives
        // NaN, and casting NaN to long gives 0.
        final long freeCoinGenerationTimeInMillis = (long)(jsonObject.optDouble(KEY_SETTINGS_FREE_COIN_GENERATION_TIME) * 1000.);
        final long nFreeCoinsPerGeneration = jsonObject.optLong(KEY_SETTINGS_FREE_COIN_AMOUNT);
        final long nStartingCoins = jsonObject.optLong(KEY_SETTINGS_STARTING_COINS);
        final int nImageQuestionRetries = jsonObject.optInt(KEY_IMAGE_QUESTION_RETRIES);
        // This flag is on unless the server sends false; the next four are off unless the server
        // sends true.
        final boolean fachievementsEnabled = jsonObject.optBoolean(KEY_FB_ANALYTICS_ENABLED, true);
        final boolean cqmEnabled = jsonObject.optBoolean(KEY_CQM_ENABLED, false);
        final boolean wiqEnabled = jsonObject.optBoolean(KEY_WIQ_ENABLED, false);
        final boolean promoCodeEnabled = jsonObject.optBoolean(KEY_PROMO_CODE_ENABLED, false);
        final boolean recommendedOpponentsEnabled = jsonObject.optBoolean(KEY_RECOMMENDED_OPPONENTS_ENABLED, false);
        // Without the key, the review popup is on for every product except the enterprise one, as
        // reported by ProductHelper.
        final boolean reviewPopupEnabled = jsonObject.optBoolean(KEY_REVIEW_POPUP_ENABLED, ProductHelper.getProduct(context) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);
        // The has() check makes a missing key give 1 instead of the NaN that optDouble would
        // return; 0.25 from the server becomes 0.25f.
        final float adFrequency = jsonObject.has(KEY_AD_FREQUENCY) ? (float) jsonObject.optDouble(KEY_AD_FREQUENCY) : 1f;

        return new QkSettingsHelper(feoSeconds, maxNumberOfFreeGames, giveUpPointLoss, promopopupFrequency, splashFrequency, adProvider, currentUserId, refreshFrequency, fullRefreshFrequency, imageUrl, url, action, overrideForAndroidHashString, coinBundlesString, lifelinesString, freeCoinGenerationTimeInMillis, nFreeCoinsPerGeneration, adFrequencyForLifelines, lifelinesEnabled, nStartingCoins, nImageQuestionRetries, fachievementsEnabled, cqmEnabled, reviewPopupEnabled, wiqEnabled, promoCodeEnabled, recommendedOpponentsEnabled, adFrequency, promoId);
    }

    /**
     * Builds a QkCategory from an object holding cat_id, name and color. Null input returns null.
     * A missing or mistyped key throws JSONException, which is logged at debug level and also
     * returns null. If the constructor throws IllegalArgumentException, it is built once more with
     * "#000000" as the colour, so a category with an unusable colour is still returned as long as
     * its id and name read cleanly.
     */
    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromInsideJson(final JSONObject categoryObject)
    {
        QkCategory customCategory = null;

        if (categoryObject != null)
        {
            try
            {
                customCategory = new QkCategory(
                        categoryObject.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT),
                        categoryObject.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT),
                        categoryObject.getString(KEY_CATEGORY_COLOR_INSIDE_OBJECT));
            }
            catch (JSONException e)
            {
                Log.d(QkGaeJsonHelper.class.getName(), e.getClass().getName(), e);
            }
            catch (IllegalArgumentException e) // color might be wrong
            {
                try
                {
                    // The retry reads id and name again; if either fails here, the JSONException
                    // is logged and null is returned.
                    customCategory = new QkCategory(
                            categoryObject.getInt(KEY_CATEGORY_ID_INSIDE_OBJECT),
                            categoryObject.getString(KEY_CATEGORY_NAME_INSIDE_OBJECT),
                            "#000000");
                }
                catch (JSONException ignored)
                {
                    Log.d(QkGaeJsonHelper.class.getName(), ignored.getClass().getName(), ignored);
                }
            }
        }

        return customCategory;
    }

    /**
     * Finds the category object directly under "category", or, when that key is absent, under
     * question.category, and passes it to customCategoryFromInsideJson. questionFromJson and
     * fromJsonHelper pass a question object, which uses the direct path. imageQuestionFromJson
     * passes its wrapper object, which uses the nested path. If neither path exists, the
     * JSONException is logged at error level and null is returned.
     */
    @Nullable
    @Contract(pure = true, value = "null -> null")
    public static QkCategory customCategoryFromJson(@SuppressWarnings("PyTypeChecker") final JSONObject jsonObject)
    {
        try
        {
            final JSONObject categoryObject = jsonObject.has(KEY_CATEGORY_OBJECT) ?
                    jsonObject.getJSONObject(KEY_CATEGORY_OBJECT) :
                    jsonObject.getJSONObject(KEY_QUESTION).getJSONObject(KEY_CATEGORY_OBJECT);
            return customCategoryFromInsideJson(categoryObject);
        }
        catch (JSONException ignored)
        {
            Log.e(QkGaeJsonHelper.class.getName(), ignored.getClass().getName(), ignored);
        }

        return null;
    }

    /**
     * Builds an AnswerExplanation from the text, image URLs and YouTube ids. An absent images or
     * videos array leaves that String[] null rather than empty. Missing text becomes optString's
     * empty string. The result is null only when the input object is null.
     */
    @Nullable
    public static QkQuestion.AnswerExplanation explanationFromJson(@Nullable final JSONObject explanationObject)
    {
        QkQuestion.AnswerExplanation explanation = null;
        if (explanationObject != null)
        {
            String[] images = null;
            String[] youtubeIds = null;

            final JSONArray imagesArray = explanationObject.optJSONArray(KEY_EXPLANATION_IMAGES);
            final JSONArray videosArray = explanationObject.optJSONArray(KEY_EXPLANATION_VIDEOS);

            if (imagesArray != null)
            {
                // Arrays are sized to the JSON length, so each position maps to one entry; each
                // entry is expected to be an object holding the url or youtube_id key.
                images = new String[imagesArray.length()];
                for (int i = 0; i < images.length; i++)
                {
                    images[i] = imagesArray.optJSONObject(i).optString(KEY_EXPLANATION_IMAGE_URL);
                }
            }

            if (videosArray != null)
            {
                youtubeIds = new String[videosArray.length()];
                for (int i = 0; i < youtubeIds.length; i++)
                {
                    youtubeIds[i] = videosArray.optJSONObject(i).optString(KEY_EXPLANATION_YOUTUBE_ID);
                }
            }

            explanation = new QkQuestion.AnswerExplanation(explanationObject.optString(KEY_EXPLANATION_TEXT), images, youtubeIds);
        }
        return explanation;
    }

    /**
     * Flattens one server game object into QkGameAttributes without touching the database. Integer
     * arrays become digit strings; for example, your_answers [1,0,2] becomes "102". Regular
     * questions get their array position as their index and add their custom category, if any, to
     * the list in order. Image questions are appended after them. Used lifelines stay as JSON text
     * and free lifelines become comma lists. The current user supplies only its id.
     */
    private static QkGameAttributes fromJsonHelper(@NonNull final Context context, final JSONObject jsonObject, final User currentUser)
    {
        final long gameId = jsonObject.optLong(KEY_GAME_ID);

        // jsonIntArrayToCompactString returns null when the key is absent and "" for an empty
        // array; later readers treat a short or missing string as unanswered (-1) or type 9.
        final String answeredByClient = jsonIntArrayToCompactString(jsonObject.optJSONArray(KEY_MY_ANSWERS));

        final String answeredByOponent = jsonIntArrayToCompactString(jsonObject.optJSONArray(KEY_OPPONENT_ANSWERS));

        final String categoryChoices = jsonIntArrayToCompactString(jsonObject.optJSONArray(KEY_CATEGORY_CHOICES));
        if (TextUtils.isEmpty(categoryChoices))
        {
        }

        String myQuestionTypes = jsonIntArrayToCompactString(jsonObject.optJSONArray(KEY_MY_USED_QUESTION_TYPES));
        String opponentQuestionTypes = jsonIntArrayToCompactString(jsonObject.optJSONArray(KEY_OPPONENT_USED_QUESTION_TYPES));

        final JSONObject friendJsonObject = jsonObject.optJSONObject(KEY_OPPONENT_HASH);
        // The opponent object is parsed as a full User, including its coins when present.
        final User oponentUser = userFromJson(friendJsonObject);

        JSONObject mutualObject = jsonObject.optJSONObject(KEY_MUTUAL);
        User mutual = null;

        if (mutualObject != null)
        {
            mutual = userFromJson(mutualObject);
        }

        final boolean myTurn = jsonObject.optBoolean(KEY_IS_MY_TURN);
        final JSONArray questionsArray = jsonObject.optJSONArray(KEY_QUESTIONS);
        final int points = jsonObject.optInt(KEY_GAME_POINTS);
        final int newElapsedMinutes = jsonObject.optInt(KEY_GAME_ELAPSED_MINUTES);
        final Boolean didOponentGiveUp = false;
        final int gameState = jsonObject.optInt(KEY_GAME_STATE);
        final int gameMode = jsonObject.optInt(KEY_GAME_MODE);

        String customCardImageUrl = null;
        String opponentAvatarImageUrl = null;

        // Image URLs are taken only when the object exists and has the url_xhdpi variant;
        // otherwise they stay null.
        if (jsonObject.has(KEY_CARD_IMAGE) && jsonObject.optJSONObject(KEY_CARD_IMAGE).has("url_xhdpi"))
        {
            customCardImageUrl = jsonObject.optJSONObject(KEY_CARD_IMAGE).optString("url_xhdpi");
        }

        if (jsonObject.has(KEY_OPPONENT_AVATAR) && jsonObject.optJSONObject(KEY_OPPONENT_AVATAR).has("url_xhdpi"))
        {
            opponentAvatarImageUrl = jsonObject.optJSONObject(KEY_OPPONENT_AVATAR).optString("url_xhdpi");
        }

        // optString gives "" when the opponent has no special value, so setSpecial receives a
        // string rather than null.
        oponentUser.setSpecial(jsonObject.optJSONObject(KEY_OPPONENT_HASH).optString(KEY_SPECIAL));

        String myLifelines = null;
        String opponentLifelines = null;

        // Both lifeline arrays must exist and be arrays before either is kept; otherwise both stay
        // null, so they are always set or unset together.
        if (jsonObject.has(KEY_MY_LIFELINES) && jsonObject.has(KEY_OPPONENT_LIFELINES))
        {
            final JSONArray myLifelinesJson = jsonObject.optJSONArray(KEY_MY_LIFELINES);
            final JSONArray opponentLifelinesJson = jsonObject.optJSONArray(KEY_OPPONENT_LIFELINES);

            if (myLifelinesJson != null && opponentLifelinesJson != null)
            {
                myLifelines = myLifelinesJson.toString();
                opponentLifelines = opponentLifelinesJson.toString();
            }
        }

        // Questions stay null when the game has no questions array; image questions are parsed
        // only inside that branch, so they are skipped as well.
        ArrayList<QkQuestion> questions = null;

        final boolean youGaveUp = jsonObject.optBoolean(KEY_YOU_GAVE_UP);

        List<QkCategory> customCategories = new ArrayList<>();

        if (questionsArray != null)
        {
            questions = new ArrayList<>();
            for (int i = 0; i < questionsArray.length(); i++)
            {
                final JSONObject questionObject = questionsArray.optJSONObject(i);
                final JSONObject categoryObject = questionObject;
                // The loop position i becomes the question's index, and the question object itself
                // is searched for a custom category.
                final QkQuestion question = questionFromJson(context, questionObject, i);

                final QkCategory category = customCategoryFromJson(categoryObject);
                if (category != null)
                    customCategories.add(category);

                questions.add(question);
            }

            // Image questions

            final JSONArray imageQuestionsArray;

            // Image questions carry their own index from the wrapper and are added after the
            // regular ones, so the list length is the regular count plus the image count.
            if ((imageQuestionsArray = jsonObject.optJSONArray(KEY_IMAGE_QUESTIONS)) != null)
            {
                for (int i = 0; i < imageQuestionsArray.length(); i++)
                {
                    final JSONObject questionObject = imageQuestionsArray.optJSONObject(i);
                    final QkImageQuestion question = imageQuestionFromJson(context, questionObject);

                    questions.add(question);
                }
            }
        }

        final JSONArray messagesArray = jsonObject.optJSONArray(KEY_MESSAGES);

        // Each message object is parsed in server order into QkMessage models.
        final ArrayList<QkMessage> qkMessages = new ArrayList<>();
        for (int m = 0; m < messagesArray.length(); m++)
        {
            qkMessages.add(messageFromJSON(messagesArray.optJSONObject(m)));
        }

        // The gift flag for the game comes from the opponent's user object, not from the game
        // object.
        boolean showGift = oponentUser.showGift();

        // Free lifelines are kept as comma lists; for example, [2,0,1] becomes "2,0,1", and an
        // absent key gives null.
        String myFreeLifelines = getFreeLifelinesOnServerFormat(jsonObject.optJSONArray(KEY_MY_FREE_LIFELINES));
        String opponentFreeLifelines = getFreeLifelinesOnServerFormat(jsonObject.optJSONArray(KEY_OPPONENT_FREE_LIFELINES));
        final boolean disableImageQuestion = jsonObject.optBoolean(KEY_IS_IMAGE_QUESTION_DISABLED);

        // The literal counts and the 0 are passed as constants, so no JSON value feeds them;
        // currentUser must be non-null because only its id is read.
        return new QkGameAttributes(questions, qkMessages, gameId, 3, 6,
                3, categoryChoices, customCategories,
                answeredByOponent, answeredByClient, gameState, myTurn, newElapsedMinutes, oponentUser, points,
                currentUser.getId(), didOponentGiveUp, youGaveUp, showGift, gameMode, myLifelines, opponentLifelines, 0,
                myFreeLifelines, opponentFreeLifelines, myQuestionTypes, opponentQuestionTypes, disableImageQuestion,
                mutual, opponentAvatarImageUrl, customCardImageUrl);
    }

    /**
     * Converts a api representation of a game to a model
     *
     * @param gameId                            The game id
     * @param numberOfAlternatives              The n alternatives, 0 means 3
     * @param numberOfRounds                    The n rounds (ex 6)
     * @param numberQuestionsPerRound           The n questions per round (ex 3)
     * @param myAnswers                         One digit per round, the index of the chosen question set (ex '10')
     * @param opponentAnswers                   One digit per question, the answers opponent has made
     * @param categoryChoices                   One digit per question, the answers client has made
     * @param gameState                         The game state on server format
     * @param amIUp                             Passed on to the game
     * @param qkQuestions                       The questions in the game, numberOfRounds x numberOfAlternatives x numberQuestionsPerRound of them, otherwise they are dropped
     * @param points                            The game <strong>rating</strong> points
     * @param opponent                          The opponent to set in the game
     * @param didOponentGiveUp                  Did opponent give up in this game?
     * @param newElapsedMinutes                 The number of minutes that has elapsed.
     * @param updatedAt                         The <i>updated_at</i> date from server
     * @param haveUnreadMessages                Set to <strong>true</strong> to mark the game as having unread messages, otherwise false
     * @param haveQuestions                     Passed on to the game
     * @param gameMode                          The game mode
     * @param disableImageQuestion              If client should not recieve/send any image question
     * @return The game model
     */
    public static QkGame fromServerFormatToQkGame(final long gameId, int numberOfAlternatives, int numberOfRounds, int numberQuestionsPerRound,
                                                  final String myAnswers, final String opponentAnswers, final String categoryChoices,
                                                  final int gameState, final boolean amIUp, List<QkQuestion> qkQuestions,
                                                  int points, final User opponent, final Boolean didOponentGiveUp,
                                                  final int newElapsedMinutes, final long updatedAt, final boolean haveUnreadMessages,
                                                  @Nullable final Boolean haveQuestions, int gameMode, @Nullable final String myLifelines,
                                                  @Nullable final String opponentLifelines, final long freeGamesCount,
                                                  @Nullable final String myFreeLifelines, @Nullable final String opponentFreeLifelines,
                                                  @Nullable final String myQuestionTypes, @Nullable final String opponentQuestionTypes, final boolean disableImageQuestion,
                                                  @Nullable final User mutual, @Nullable final String opponentAvatarImageUrl, @Nullable final String customCardImageUrl)
    {
        // Rounds are built in order, each holding numberOfAlternatives question sets of
        // numberQuestionsPerRound questions, read from one flat list.
        final ArrayList<QkRound> rounds = new ArrayList<>();

        if (numberOfAlternatives == 0)
            numberOfAlternatives = 3;

        // With the default 3 alternatives, 6 rounds and 3 questions per round, the list must hold
        // 6 * 3 * 3 = 54 questions.
        final int nQuestions = numberQuestionsPerRound * numberOfRounds * numberOfAlternatives;

        // A list of any other size is dropped completely, so every slot gets an empty QkQuestion
        // and haveQuestions ends up false.
        if (qkQuestions != null && qkQuestions.size() != nQuestions)
            qkQuestions = null;

        JSONArray myLifelinesJsonArray = null;

        // Used lifelines are parsed only in lifelines mode; invalid JSON leaves the array null,
        // and getLifelines then returns empty lists.
        if (gameMode == QkGame.GAME_MODE_LIFELINES)
        {
            if (myLifelines != null)
            {
                try
                {
                    myLifelinesJsonArray = new JSONArray(myLifelines);
                }
                catch (JSONException ignored)
                {
                }
            }
            if (opponentLifelines != null)
            {
                try
                {
                    new JSONArray(opponentLifelines);
                }
                catch (JSONException ignored)
                {
                }
            }
        }

        for (int roundIndex = 0; roundIndex < numberOfRounds; roundIndex++)
        {
            // Start of this round's block in the flat list; with 3 alternatives and 3 questions,
            // round index 1 starts at 9.
            final int offSet = roundIndex * numberOfAlternatives * numberQuestionsPerRound;

            final ArrayList<QkQuestionSet> qkQuestionSets = new ArrayList<>();
            final QkRound round = new QkRound(qkQuestionSets);
            round.setRoundNbr(roundIndex + 1);
            rounds.add(round);

            int myChosenAlternativeIndex = -1;

            // One digit per round names the chosen set; for "10", round 0 chose set 1 and round 1
            // chose set 0. Rounds past the string keep -1, so no set matches and none is chosen.
            if (myAnswers.length() > roundIndex)
                myChosenAlternativeIndex = Integer.parseInt(myAnswers.substring(roundIndex, roundIndex + 1));

            for (int alternativeIndex = 0; alternativeIndex < numberOfAlternatives; alternativeIndex++)
            {
                final List<Question> questions = new ArrayList<>();
                // Start of this set's questions; set 2 of round index 1 covers positions 15 to 17
                // in the example above.
                final int offSetQuestion = offSet + alternativeIndex * numberQuestionsPerRound;

                final QkQuestionSet qkQuestionSet = new QkQuestionSet(questions, alternativeIndex);
                qkQuestionSets.add(qkQuestionSet);
                // Only the chosen set receives answers, question types and lifelines; the other
                // sets hold bare questions.
                boolean haveQuestion = alternativeIndex == myChosenAlternativeIndex;

                if (haveQuestion)
                    round.setChosenQuestionSet(qkQuestionSet);

                for (int i = 0; i < numberQuestionsPerRound; i++)
                {
                    final int questionIndex = offSetQuestion + i;

                    final QkQuestion question;

                    if (qkQuestions != null) // Strict equality. We either have all questions, or none.
                        question = qkQuestions.get(questionIndex);
                    else
                        question = new QkQuestion();

                    questions.add(question);

                    if (haveQuestion)
                    {
                        // Answer strings are indexed per question played, not per set: round index
                        // 1, question 2 with 3 per round reads the digit at position 5. A missing
                        // digit gives -1.
                        int opponentChosenAlternativeIndex = getChoosenAlternative(opponentAnswers, numberQuestionsPerRound, roundIndex, i);
                        int clientChosenAlternativeIndex = getChoosenAlternative(categoryChoices, numberQuestionsPerRound, roundIndex, i);

                        question.setMyAnswerByIndex(clientChosenAlternativeIndex);
                        question.setOpponentAnswerByIndex(opponentChosenAlternativeIndex);
                        // A missing type digit gives 9 from getImageTypeAnswered, because a null
                        // or short type string is tolerated there.
                        question.setMyUsedType(getImageTypeAnswered(myQuestionTypes, numberQuestionsPerRound, roundIndex, i));
                        question.setOpponentUsedType(getImageTypeAnswered(opponentQuestionTypes, numberQuestionsPerRound, roundIndex, i));

                        if (gameMode == QkGame.GAME_MODE_LIFELINES)
                        {
                            // Each question played has its own entry, in the order the client
                            // uploads them. Each call builds a new list.
                            final ArrayList<QkLifeline> myLifelinesForQuestion = getLifelines(myLifelinesJsonArray, numberQuestionsPerRound, i, roundIndex);

                            question.setMyLifelines(myLifelinesForQuestion);
                        }
                    }
                }
            }
        }

        // The comma lists are turned back into Integer lists; a null string stays null.
        final ArrayList<Integer> myFreeLifelinesList = getFreeLifelinesOnClientFromServerFormat(myFreeLifelines);
        final ArrayList<Integer> opponentFreeLifelinesList = getFreeLifelinesOnClientFromServerFormat(opponentFreeLifelines);

        final QkGame qkGame = new QkGame(gameId, rounds, opponent, amIUp, numberOfRounds, newElapsedMinutes, didOponentGiveUp,
                points, updatedAt, haveQuestions, gameMode, myLifelines, opponentLifelines,
                freeGamesCount, myFreeLifelinesList, opponentFreeLifelinesList, disableImageQuestion,
                mutual, opponentAvatarImageUrl, customCardImageUrl);

        // These setters run after construction because the QkGame constructor is not passed these
        // values.
        qkGame.setnQuestionsPerRound(numberQuestionsPerRound);
        qkGame.setnCategoryAlt(numberOfAlternatives);
        qkGame.setGameStateFromServerFormat(gameState);
        // The haveQuestions flag is then set from whether the full question list survived the size
        // check above.
        qkGame.setHaveQuestions(qkQuestions != null);
        qkGame.setHaveUnreadMessages(haveUnreadMessages);

        return qkGame;
    }

    /**
     * Converts a api representation of a game to a model
     *
     * @param jsonObject                        The full json object of the game
     * @return The game model
     */
    public static QkGame gameFromJson(@NonNull final Context context, final JSONObject jsonObject, final DatabaseHandler cleanDbHandler, final User currentUser)
    {
        // Parsing and model building are separate steps: fromJsonHelper reads the JSON, then
        // QkCommonJsonHelper.createGame builds the game using the database handler.
        final QkGameAttributes qkGameAttributes = fromJsonHelper(context, jsonObject, currentUser);
        return QkCommonJsonHelper.createGame(qkGameAttributes, cleanDbHandler);
    }

    /**
     * Reads the game under the "game" wrapper of an update reply, marks it as not needing sync and
     * saves it. Returns null when the wrapper is missing.
     */
    public static QkGame gameFromUpdateGameRequest(@NonNull final Context context, final JSONObject jsonObject, final DatabaseHandler cleanDbHandler, final User currentUser)
    {
        final JSONObject json = jsonObject.optJSONObject(KEY_UPDATE_GAME);
        QkGame qkGame = null;

        if (json != null)
        {
            qkGame = gameFromJson(context, json, cleanDbHandler, currentUser);

            if (qkGame != null)
            {
                qkGame.setNeedsSyncing(false);
                cleanDbHandler.saveGame(qkGame);
            }
        }

        return qkGame;
    }

    /**
     * Parses every game object first, then builds all games in one QkCommonJsonHelper.createGames
     * call with the same database handler.
     */
    private static ArrayList<Game> gamesFromJson(@NonNull final Context context, final JSONArray gamesJson, final DatabaseHandler cleanDbHandler, final User currentUser)
    {
        final ArrayList<QkGameAttributes> gamesAttributes = new ArrayList<>();

        for (int i = 0; i < gamesJson.length(); i++)
        {
            final JSONObject jsonObject = gamesJson.optJSONObject(i);
            final QkGameAttributes game = fromJsonHelper(context, jsonObject, currentUser);

            if (game != null)
                gamesAttributes.add(game);
        }

        return QkCommonJsonHelper.createGames(gamesAttributes, cleanDbHandler);
    }

    /**
     * Reads one digit at round * nQuestionsPerRound + i; for "201120" with 3 per round, round 1,
     * question 0 reads position 3, giving 1. A string too short for that position gives -1. Only
     * single digits 0 to 9 can be read this way.
     */
    private static int getChoosenAlternative(final String string, final int nQuestionsPerRound, final int round, final int i)
    {
        int offSet = round * nQuestionsPerRound;

        if (string.length() > offSet + i)
            return Integer.parseInt(string.substring(offSet + i, offSet + i + 1));

        return -1;
    }

    /**
     * Turns a comma list back into integers; for example, "2,0,1" becomes [2, 0, 1]. Null input
     * returns null.
     */
    @Nullable
    private static ArrayList<Integer> getFreeLifelinesOnClientFromServerFormat(@Nullable final String string)
    {
        if (string == null)
            return null;

        final String[] strings = string.split(",");
        final ArrayList<Integer> returnValue = new ArrayList<>();

        for (String s : strings)
            returnValue.add(Integer.valueOf(s));

        return returnValue;
    }

    /**
     * Joins the array's ints with commas and no trailing comma; an empty array gives "". Elements
     * that are not numbers become 0 through optInt.
     */
    @Nullable
    private static String getFreeLifelinesOnServerFormat(@Nullable final JSONArray json)
    {
        if (json == null)
            return null;

        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < json.length(); i++)
        {
            stringBuilder.append(json.optInt(i));

            if (i != json.length() - 1)
                stringBuilder.append(",");
        }

        return stringBuilder.toString();
    }


    /**
     * Same indexing as getChoosenAlternative, but a null string is accepted, and a missing digit
     * yields 9 instead of -1.
     */
    private static int getImageTypeAnswered(final String string, final int nQuestionsPerRound, final int round, final int i)
    {
        int offSet = round * nQuestionsPerRound;

        if (string != null && string.length() > offSet + i)
            return Integer.parseInt(string.substring(offSet + i, offSet + i + 1));

        return 9;
    }

    /**
     * Returns a new list on each call, so questions never share a lifeline list; a null array
     * gives an empty list.
     */
    private static ArrayList<QkLifeline> getLifelines(@Nullable final JSONArray json, final int nQuestionsPerRound, final int question, final int round)
    {
        final ArrayList<QkLifeline> returnValue = new ArrayList<>();

        if (json == null)
            return returnValue;

        // Lifeline entries are looked up at round * nQuestionsPerRound + question: one entry per
        // question played. Any index at or past the array length gives an empty list. The entry at
        // that index must itself be an array.
        final int offSet = round * nQuestionsPerRound + question;

        if (offSet < json.length())
        {
            final JSONArray jsonArray = json.optJSONArray(offSet);

            if (jsonArray.length() == 0)
                return returnValue;

            for (int i = 0; i < jsonArray.length(); i++)
            {
                final JSONObject object = jsonArray.optJSONObject(i);
                // Each object in the entry becomes one QkLifeline through
                // QkLifeline.fromServerFormat, keeping server order.
                final QkLifeline qkLifeline = QkLifeline.fromServerFormat(object);
                returnValue.add(qkLifeline);
            }
        }

        return returnValue;
    }

    /**
     * Removes all stored friends of the user first and then adds each one from the array, so the
     * stored list matches the server array; an empty array leaves the user with no friends.
     */
    private static void handleFriends(final JSONArray jsonArray, final DatabaseHandler cleanDbHandler, final User user)
    {
        cleanDbHandler.removeAllFriends(user.getId());

        for (int i = 0; i < jsonArray.length(); i++)
        {
            cleanDbHandler.addFriend(user, userFromJson(jsonArray.optJSONObject(i)));
        }
    }

    /*
    * Returns true if the object holds anything besides a popup title and message
    */
    public static boolean hasMoreThanPopUp(JSONObject jsonObject)
    {
        // True when there is no popup_title, or when popup_title and popup_mess are both present
        // along with at least one other key. For example, {popup_title, popup_mess} gives false,
        // and adding "games" gives true.
        return !TextUtils.isEmpty(jsonObject.toString()) && (
                !jsonObject.has("popup_title") ||
                        (jsonObject.has("popup_title") && jsonObject.has("popup_mess") && jsonObject.length() > 2));
    }

    /**
     * Parses an image question from a wrapper holding "index" and a "question" object. Its
     * alternatives, stats, answer time, explanation and vote are read the same way as in
     * questionFromJson. The custom category is looked up from the wrapper, which reaches it
     * through the question.category path.
     */
    private static QkImageQuestion imageQuestionFromJson(@NonNull final Context context, final JSONObject jsonObj)
    {
        final JSONObject questionObject = jsonObj.optJSONObject(KEY_QUESTION);

        final int index = jsonObj.optInt(KEY_INDEX);

        final long questionId = questionObject.optLong(KEY_QUESTION_ID);
        final String questionString = QkJson.getString(questionObject, KEY_QUESTION);
        final String category = QkJson.getString(questionObject, KEY_CATEGORY);
        final int categoryId = questionObject.optInt(KEY_CATEGORY_ID);
        final String timeStamp = QkJson.getString(questionObject, KEY_QUESTION_TIMESTAMP);
        final ArrayList<Alternative> alternatives = new ArrayList<>();
        final String imageUrl = QkJson.getString(questionObject, KEY_IMAGE_URL);
        final String imageCopyright = QkJson.getString(questionObject, KEY_COPYRIGHT);
        final boolean contain = questionObject.optBoolean(KEY_CENTER);
        final boolean matchPropic = questionObject.optBoolean(KEY_PROFILE);
        final boolean matchLogo = questionObject.optBoolean(KEY_LOGO);

        // Alternative 0 is always the correct answer and 1 to 3 the wrong ones, so the order of
        // alternatives encodes correctness.
        for (int i = 0; i < 4; i++)
        {
            String picAlternative;
            if (i == 0)
            {
                picAlternative = QkJson.getString(questionObject, KEY_QUESTION_CORRECT);
            }
            else
            {
                picAlternative = QkJson.getString(questionObject, KEY_ALTERNATIVE_X + i);
            }
            final Alternative alternative = new QuestionAlternative(picAlternative, i);
            alternatives.add(alternative);
        }

        // stats
        String questionStats = null;
        final JSONObject statsJson = questionObject.optJSONObject(KEY_QUESTION_STATS);

        if (statsJson != null)
        {
            questionStats = statsJson.toString();
        }

        final Float qkAnswerTime;
        // optDouble returns NaN for a missing key; the has() check below turns that case into
        // null, so only a real answer time becomes a float.
        final Double answerTime = questionObject.optDouble(KEY_QUESTION_ANSWER_TIME);
        if (questionObject.has(KEY_QUESTION_ANSWER_TIME))
            qkAnswerTime = (float) (double) answerTime;
        else
            qkAnswerTime = null;

        final QkCategory customCategory = customCategoryFromJson(jsonObj);

        final QkQuestion.AnswerExplanation explanation = explanationFromJson(questionObject.optJSONObject(KEY_EXPLANATION));

        QkVote qkVote = null;
        JSONObject voteObject = questionObject.optJSONObject(KEY_VOTE);

        if (voteObject != null)
        {
            // Gson maps the vote object's fields onto QkVote by name.
            Gson gson = new GsonBuilder().create();
            qkVote = gson.fromJson(voteObject.toString(), QkVote.class);
        }

        return new QkImageQuestion(context, questionString, alternatives, category,
                categoryId, questionId, timeStamp, index, imageUrl, imageCopyright, null,
                matchPropic, matchLogo, contain, questionStats, qkAnswerTime, customCategory,
                explanation, qkVote);
    }

    /**
     * Creates a json object to send to the server from a game
     *
     * @param game                  The game to use
     * @param currentUser The client user
     * @return The json object as a string
     */
    public static String jsonFromGame(final QkGame game, final User currentUser)
    {
        final JSONObject json = new JSONObject();

        try
        {
            // The body carries the user id, the two answer strings, and the game state, each in
            // server format from the game.
            json.put(KEY_USER_USERID, currentUser.getId());

            json.put(KEY_MY_ANSWERS, game.getMyanswersOnServerFormat());

            json.put(KEY_CATEGORY_CHOICES, game.getCategoryChoicesOnServerFormat());

            json.put(KEY_GAME_STATE, game.getGameStateOnServerFormat());
        }
        catch (JSONException e)
        {
        }

        return json.toString();
    }

    /**
     * Concatenates the ints with no separator, so [1,0,2] gives "102". The digit readers take one
     * character per entry, so each value must be 0 to 9 to be read back unchanged.
     */
    private static String jsonIntArrayToCompactString(final JSONArray array)
    {
        if (array == null)
            return null;

        final StringBuilder encodedString = new StringBuilder();

        for (int i = 0; i < array.length(); i++)
            encodedString.append(array.optInt(i));

        return encodedString.toString();
    }

    /**
     * Builds a QkMessage from the text, server id, sender, recipient and sent date; ids missing
     * from the JSON become 0 through optLong.
     */
    private static QkMessage messageFromJSON(final JSONObject messageObject)
    {
        final String messageString = QkJson.getString(messageObject, KEY_TEXT);
        final String serverId = QkJson.getString(messageObject, KEY_ID);
        final long toId = messageObject.optLong(KEY_TO_ID);
        final long fromId = messageObject.optLong(KEY_FROM_ID);
        final String sentDate = QkJson.getString(messageObject, KEY_DATE_TIME);

        final QkMessage message = new QkMessage(serverId + "", messageString, toId, fromId, sentDate);

        // The ruby id is set only when the key exists, so messages without it keep the QkMessage
        // default.
        if (messageObject.has(KEY_RUBY_ID))
            message.setRubyId(messageObject.optLong(KEY_RUBY_ID));

        return message;
    }

    /**
     * Parses the question out of the json.
     *
     * @param json          The model as json form
     * @param questionIndex The index of the question. Use 0 if you do not care about index
     * @return The model
     */
    public static QkQuestion questionFromJson(@NonNull final Context context, final JSONObject json, final int questionIndex)
    {
        // Fields are read flat from the question object; the custom category is searched on the
        // same object.
        final long questionId = json.optLong(KEY_QUESTION_ID);
        final String questionString = QkJson.getString(json, KEY_QUESTION);
        final String category = QkJson.getString(json, KEY_CATEGORY);
        final int categoryId = json.optInt(KEY_CATEGORY_ID);
        final String timeStamp = QkJson.getString(json, KEY_QUESTION_TIMESTAMP);
        final ArrayList<Alternative> alternatives = new ArrayList<>();

        // Alternative 0 reads "correct" and alternatives 1 to 3 read wrong1 to wrong3, so the
        // index of an alternative encodes whether it is correct.
        for (int i = 0; i < 4; i++)
        {
            String picAlternative;
            if (i == 0)
            {
                picAlternative = QkJson.getString(json, KEY_QUESTION_CORRECT);
            }
            else
            {
                picAlternative = QkJson.getString(json, KEY_ALTERNATIVE_X + i);
            }

            final Alternative alternative = new QuestionAlternative(picAlternative, i);
            alternatives.add(alternative);
        }

        String questionStats = null;
        final JSONObject statsJson = json.optJSONObject(KEY_QUESTION_STATS);

        if (statsJson != null)
        {
            questionStats = statsJson.toString();
        }

        final Float qkAnswerTime;
        // As with image questions, the has() check keeps a missing answer time as null instead of
        // NaN.
        final Double answerTime = json.optDouble(KEY_QUESTION_ANSWER_TIME);
        if (json.has(KEY_QUESTION_ANSWER_TIME))
            qkAnswerTime = (float) (double) answerTime;
        else
            qkAnswerTime = null;

        final QkCategory customCategory = customCategoryFromJson(json);

        final QkQuestion.AnswerExplanation explanation = explanationFromJson(json.optJSONObject(KEY_EXPLANATION));
        QkVote qkVote = null;
        JSONObject jsonObject = json.optJSONObject(KEY_VOTE);

        if (jsonObject != null)
        {
            Gson gson = new GsonBuilder().create();
            qkVote = gson.fromJson(jsonObject.toString(), QkVote.class);
        }

        return new QkQuestion(context, questionString, alternatives, category, categoryId, questionId, timeStamp, questionIndex, questionStats, qkAnswerTime, customCategory, explanation, qkVote);
    }

    /**
     * Parses stored stats text; null or unparsable text gives a null JSONObject, so the private
     * overload returns null.
     */
    public static QkStats questionStatsFromJSON(final String object)
    {
        JSONObject jsonObj = null;

        if (object != null)
        {
            try
            {
                jsonObj = new JSONObject(object);
            }
            catch (JSONException ignored)
            {
            }
        }

        return questionStatsFromJSON(jsonObj);
    }

    /**
     * Fills the four answer percentages; missing keys become 0, and null input returns null.
     */
    private static QkStats questionStatsFromJSON(final JSONObject jsonObj)
    {
        QkStats qkStats = null;

        if (jsonObj != null)
        {
            qkStats = new QkStats();

            qkStats.correctAnswerPercent = jsonObj.optInt("correct_answer_percent");
            qkStats.wrong1AnswerPercent = jsonObj.optInt("wrong1_answer_percent");
            qkStats.wrong2AnswerPercent = jsonObj.optInt("wrong2_answer_percent");
            qkStats.wrong3AnswerPercent = jsonObj.optInt("wrong3_answer_percent");
        }

        return qkStats;
    }

    /**
     * Deserializes each quiz with GsonModel, loads its sponsor and opponent avatar images using
     * new ImageViews that are not kept, and sets the opponent name from a string resource. A null
     * object returns null; a missing quizzes array returns an empty list.
     */
    public static ArrayList<QkMonthlyQuiz> quizzesFromJson(@NonNull final Context context, final JSONObject object)
    {
        ArrayList<QkMonthlyQuiz> quizzes = new ArrayList<>();

        if (object == null)
        {
            return null;
        }

        JSONArray quizzesArray = object.optJSONArray(KEY_QUIZZES);

        if (quizzesArray == null)
        {
            return quizzes;
        }

        for (int i = 0; i < quizzesArray.length(); i++)
        {
            JSONObject quizObject = quizzesArray.optJSONObject(i);

            QkMonthlyQuiz quiz = GsonModel.deserialize(quizObject.toString(), QkMonthlyQuiz.class);

            if (quiz.getSponsor() != null)
                quiz.getSponsor().setImageBitmapForView(context, new ImageView(context));

            if (quiz.getOpponentAvatar() != null)
                FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, new ImageView(context), "mq_avatar_image", quiz.getOpponentAvatar().getUrlLdpi(), quiz.getOpponentAvatar().getUrlMdpi(), quiz.getOpponentAvatar().getUrlHdpi(), quiz.getOpponentAvatar().getUrlXhdpi(), "", "MQ_AVATAR_IMAGE", String.valueOf(quiz.getId()));

            quiz.setOpponentName(context.getString(R.string.monthly_quiz_country));
            quizzes.add(quiz);
        }

        return quizzes;
    }

    /**
     * Collects the id of every listed game and asks the database handler to delete all games whose
     * id is not among them.
     */
    private static void removeOldGames(final JSONArray jsonArray, final DatabaseHandler cleanDbHandler)
    {
        final ArrayList<Long> currentOnServerGames = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            currentOnServerGames.add(jsonArray.optJSONObject(i).optLong(KEY_GAME_ID));
        }

        cleanDbHandler.deleteGamesNotIn(currentOnServerGames);
    }

    /**
     * Parses the coins object and stores it for the given user id; a null object changes nothing.
     */
    public static void saveCoins(JSONObject object, long userId, DatabaseHandler dbHandler)
    {
        if (object != null)
        {
            dbHandler.setUserCoins(userId, coinsObjectFromJson(object));
        }
    }

    /**
     * Same as the id overload, but also puts the parsed coins on the in-memory user, so the object
     * and the database agree.
     */
    public static void saveCoins(JSONObject object, User currentUser, final DatabaseHandler cleanDbHandler)
    {
        if (object != null)
        {
            QkCoins qkCoins = coinsObjectFromJson(object);
            currentUser.setCoins(qkCoins);
            cleanDbHandler.setUserCoins(currentUser.getId(), qkCoins);
        }
    }

    /**
     * Missing counts become 0 through optLong. A missing next_coin_generation is passed as 0
     * rather than NaN, and QkCoins.generateFutureCoinsGenerationTime turns the value into the
     * stored time.
     */
    private static QkCoins coinsObjectFromJson(final JSONObject object)
    {
        if (object == null)
            return null;

        QkCoins qkCoins = new QkCoins();

        Long coins = object.optLong("n_coins");
        Long coinsToGenerate = object.optLong("n_coins_to_generate");
        qkCoins.nCoins = coins;
        qkCoins.nCoinsToGenerate = coinsToGenerate;

        Double nextCoinGenerationDouble = object.optDouble("next_coin_generation");
        Double nextCoinGeneration = object.has("next_coin_generation") ? nextCoinGenerationDouble : 0;
        qkCoins.nextCoinGenerationTime = QkCoins.generateFutureCoinsGenerationTime(nextCoinGeneration);
        return qkCoins;
    }

    /**
     * Runs each game object through gameFromJson; the returned games are discarded, so only what
     * that call does with cleanDbHandler remains.
     */
    public static void saveGames(@NonNull final Context context, final JSONArray jsonArray, final User currentUser, final DatabaseHandler cleanDbHandler)
    {
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                final JSONObject jsonObject = jsonArray.optJSONObject(i);
                gameFromJson(context, jsonObject, cleanDbHandler, currentUser);
            }
        }
    }

    /**
     * Reads the "m" array and saves messages as read, skipping any whose sent date starts with the
     * newest date already stored for the game. If no message is stored yet, every message is
     * saved.
     */
    public static void saveMessages(long gameId, final JSONObject json, final DatabaseHandler cleanDbHandler)
    {
        final JSONArray messages = json.optJSONArray("m");
        String latestDate = cleanDbHandler.getLatestMessage(gameId);

        for (int m = 0; m < messages.length(); m++)
        {
            final JSONObject messageJson = messages.optJSONObject(m);
            final QkMessage qkMessage = messageFromJSON(messageJson);
            qkMessage.setRead(true);

            String date = qkMessage.getSentDate();

            // With a stored newest date X, a message dated X followed by anything is skipped, and
            // any other date is saved.
            if ((latestDate != null && !date.startsWith(latestDate)) || latestDate == null)
            {
                cleanDbHandler.saveMessage(qkMessage);
            }
        }
    }

    /**
     * Returns the user id from the parsed reply, or 0 when the reply has no user object.
     */
    public static long saveUserRequest(@NonNull Context context, final JSONObject json, final DatabaseHandler cleanDbHandler)
    {
        final QkGameIdTuple tuple = saveUserRequestHelper(context, json, cleanDbHandler);
        return tuple != null ? tuple.getUid() : 0;
    }

    /**
     * Same processing as saveUserRequest, but returns the parsed games and quizzes together with
     * the user id.
     */
    public static QkGameIdTuple saveUserRequestActiveGames(@NonNull Context context, final JSONObject json, final DatabaseHandler cleanDbHandler)
    {
        return saveUserRequestHelper(context, json, cleanDbHandler);
    }

    /**
     * Processes a full user reply in order. It parses promo dialogs first, deletes stale games,
     * parses the user, replaces blocked users, parses games, merges and saves quizzes in the
     * background, replaces friends, and saves the user and settings. Promo dialogs are shown last.
     * A null reply, or a reply without a user object, returns null, but promo dialogs have already
     * been parsed in the second case.
     */
    private static QkGameIdTuple saveUserRequestHelper(@NonNull final Context context, @SuppressWarnings("PyTypeChecker") final JSONObject json, final DatabaseHandler cleanDbHandler)
    {
        if (json == null)
        {
            return null;
        }

        PromoDialogHelper.getInstance().promoDialogsFromJson(context, json);

        //noinspection PyTypeChecker
        JSONObject userInfo = json.optJSONObject(KEY_USER_INFO);

        if (userInfo == null)
        {
            return null;
        }

        JSONArray gamesServer = userInfo.optJSONArray(KEY_ACTIVE_GAMES);
        JSONArray quizzes = userInfo.optJSONArray(KEY_QUIZZES);
        JSONObject settingsJson = json.optJSONObject(KEY_USER_SETTINGS);

        // The feo and fulmium flags are copied from settings onto the user object before
        // userFromJson runs, so the saved user carries them. A flag missing from settings is
        // written as false.
        if (settingsJson != null)
        {
            final boolean feo = settingsJson.optBoolean(KEY_USER_FEO);
            final boolean fulmium = settingsJson.optBoolean(KEY_USER_FULMIUM);

            try
            {
                userInfo.put(KEY_USER_FEO, feo);
                userInfo.put(KEY_USER_FULMIUM, fulmium);
            }
            catch (Exception ignored)
            {
            }

        }

        final JSONArray friendsArray = userInfo.optJSONArray(KEY_USER_FRIENDS);

        // Stale local games are removed before the current ones are parsed, so the database keeps
        // only games the server still lists.
        if (gamesServer != null)
            removeOldGames(gamesServer, cleanDbHandler);

        final User currentUser = userFromJson(userInfo);

        final JSONArray blockedUsers = userInfo.optJSONArray("blocked");
        // Blocked users are replaced wholesale, but only when the reply contains the array.
        if (blockedUsers != null)
        {
            cleanDbHandler.removeAllBlockedUsers(currentUser.getId());
            for (int i = 0; i < blockedUsers.length(); i++)
            {
                cleanDbHandler.addBlockedUser(currentUser, userFromJson(blockedUsers.optJSONObject(i)));
            }
        }

        ArrayList<Game> games = new ArrayList<>();

        if (gamesServer != null)
        {
            games = gamesFromJson(context, gamesServer, cleanDbHandler, currentUser);
        }

        if (quizzes != null)
        {
            Map<QkMonthlyQuiz, Boolean> quizzesMapObject = new HashMap<>();
            // Stored quizzes are loaded once and matched by id with a linear search for each
            // incoming quiz.
            List<QkMonthlyQuiz> currentMonthlyQuizzes = SQLiteModel.getAll(context, QkMonthlyQuiz.class);

            for (int i = 0; i < quizzes.length(); i++)
            {
                JSONObject quizObject = quizzes.optJSONObject(i);

                QkMonthlyQuiz quiz = GsonModel.deserialize(quizObject.toString(), QkMonthlyQuiz.class);

                QkMonthlyQuiz existingQuiz = null;

                for (QkMonthlyQuiz monthlyQuiz : currentMonthlyQuizzes)
                {
                    if (monthlyQuiz.getId() == quiz.getId())
                    {
                        existingQuiz = monthlyQuiz;
                        break;
                    }
                }

                if (existingQuiz != null)
                {
                    // When the stored quiz has more answers than the server copy, the local
                    // answers win, so answers not yet on the server are kept.
                    if (existingQuiz.getMonthlyQuizAnswers().size() > quiz.getMonthlyQuizAnswers().size())
                    {
                        quiz.getAnswers().setAnswers(existingQuiz.getMonthlyQuizAnswers());
                    }
                    // A quiz cleared locally stays cleared after the merge.
                    if (existingQuiz.isCleared())
                        quiz.clear();
                }

                // A quiz is listed when it was not given up, is not cleared, and either its
                // published range has not ended or it has at least one answer. An ended quiz with
                // no answers is left out.
                if ((quiz.getAnswers() == null || !quiz.getAnswers().didGiveUp()) &&
                        (Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) <= 0
                                || quiz.getAnswers() != null && quiz.getAnswers().getAnswers() != null && quiz.getAnswers().getAnswers().size() != 0)
                        && !quiz.isCleared())
                    games.add(quiz);

                if (quiz.getSponsor() != null)
                    quiz.getSponsor().setImageBitmapForView(context, new ImageView(context));

                if (quiz.getOpponentAvatar() != null)
                    FeoGraphicsHelper.setImageBitmapForViewMultiRes(context, new ImageView(context), "mq_avatar_image", quiz.getOpponentAvatar().getUrlLdpi(), quiz.getOpponentAvatar().getUrlMdpi(), quiz.getOpponentAvatar().getUrlHdpi(), quiz.getOpponentAvatar().getUrlXhdpi(), "", "MQ_AVATAR_IMAGE", String.valueOf(quiz.getId()));

                quiz.setOpponentName(context.getString(R.string.monthly_quiz_country));
                // The map value tells save whether the quiz already existed locally.
                quizzesMapObject.put(quiz, existingQuiz != null);
            }

            // Quiz saving runs off the calling thread, so the returned list can contain quizzes
            // whose save has not finished yet.
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    // The flag is shared by every call. While an earlier save task is still
                    // running, a new task saves nothing and its quizzes are not written. The flag
                    // is cleared once a task has saved, finishes or is cancelled.
                    if (!mIsAsyncRunning)
                    {
                        mIsAsyncRunning = true;

                        for (Map.Entry<QkMonthlyQuiz, Boolean> entry : quizzesMapObject.entrySet())
                        {
                            // Each quiz is saved with its flag saying whether it was already
                            // stored.
                            entry.getKey().save(context, entry.getValue());
                        }

                        mIsAsyncRunning = false;
                    }

                    return null;
                }

                @Override
                protected void onCancelled()
                {
                    super.onCancelled();
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onCancelled(Void aVoid)
                {
                    super.onCancelled(aVoid);
                    mIsAsyncRunning = false;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    mIsAsyncRunning = false;
                }
            };

            asyncTask.execute();
        }

        // Friends are replaced only when the reply contains the array; otherwise the stored
        // friends are left as they are.
        if (friendsArray != null)
            handleFriends(friendsArray, cleanDbHandler, currentUser);

        // The user is flagged as coming from the server before it is saved.
        currentUser.fromServer = true;
        cleanDbHandler.saveUser(currentUser);

        if (settingsJson != null)
        {
            // Settings are saved last, tagged with the id of the user just saved.
            cleanDbHandler.saveSettings(createSettings(context, settingsJson, currentUser.getId()));
        }

        // Promo dialogs are shown only after everything else has been stored.
        PromoDialogHelper.getInstance().showPromoDialog(context, json);

        return new QkGameIdTuple(games, currentUser.getId());
    }

    /**
     * Parses the user object and creates a model for it. Will <strong>not</strong> parse games.
     *
     * @param json The model from json
     * @return The model
     */
    public static User userFromJson(final JSONObject json)
    {
        // String fields come from QkJson.getString; the id defaults to 0 and the flags to false
        // when absent.
        final String name = QkJson.getString(json, KEY_USER_NAME);
        final String gender = QkJson.getString(json, KEY_USER_GENDER);
        final long id = json.optLong(KEY_USER_ID);
        final String facebookId = QkJson.getString(json, KEY_USER_FACEBOOK_ID);
        final String vkId = QkJson.getString(json, KEY_USER_VK_ID);
        final String email = QkJson.getString(json, KEY_USER_EMAIL);
        final String avatarCode = QkJson.getString(json, KEY_USER_AVATAR_CODE);
        final boolean isFeo = json.optBoolean(KEY_USER_FEO);
        final boolean isFulmium = json.optBoolean(KEY_USER_FULMIUM);
        final boolean isQuestionContibutor = json.optBoolean(KEY_USER_QUESTION_CONTRIBUTOR);
        final boolean isBoardGamePlayer = json.optBoolean(KEY_USER_BOARD_GAME_PLAYER);
        final boolean showGift = json.optBoolean(KEY_USER_SHOW_GIFT);
        // Unlike the other strings, the tagline uses optString, so a missing tagline becomes "".
        final String tagLine = json.optString(KEY_TAGLINE);
        final String tt2 = QkJson.getString(json, KEY_TT2);
        final String real_name = QkJson.getString(json, KEY_USER_REAL_NAME);

        // createUser takes the core fields; the remaining values are applied through setters
        // afterwards.
        final User user = QkCommonJsonHelper.createUser(id, name, email, facebookId, avatarCode, isQuestionContibutor, isFeo, gender, tagLine, vkId);
        user.setFulmium(isFulmium);
        user.setTvToken(tt2);
        user.setBoardGamePlayer(isBoardGamePlayer);
        user.setShowGift(showGift);
        user.setRealName(real_name);

        final JSONObject coinsJson = json.optJSONObject(KEY_USER_COINS);
        // Coins are set only when the user object has a coins object, so otherwise the User keeps
        // whatever createUser gave it.
        QkCoins coins = coinsObjectFromJson(coinsJson);
        if (coins != null)
            user.setCoins(coins);

        return user;
    }
}
