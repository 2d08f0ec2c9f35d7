/*
 * Turns app-level requests into calls on the service interface, adding an authentication value
 * built from the request's own fields. One wrapper is shared through getInstance, which creates it
 * from the client's service and, when given an Activity, attaches that activity for the progress
 * dialog. Most methods convert their arguments to strings, show the progress dialog, and pass the
 * same strings in the same order to generateBaseAuthString. They then Base64-encode that result's
 * bytes and hand it, together with the strings, to the matching service method. Calls with no
 * parameters skip the auth value, and the returned Call is left for the caller to run.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.billing.Base64;
import se.brisatra.quizkampen.helpers.billing.Purchase;

final class QkGaeApiWrapper extends QkApiWrapper {
    private static volatile QkGaeApiWrapper instance = null;
    private static final Object LOCK = new Object();

    private QkGaeApiWrapper(@NonNull Context context) {
        // The service is taken from the client singleton, so a wrapper built before a client reset
        // keeps the old service until it is re-created.
        super(QkGaeApiClient.getInstance(context).getService(context));
    }

    public static QkGaeApiWrapper getInstance(Context context) {
        QkGaeApiWrapper wrapper = instance;
        // isInitialized decides reuse rather than a plain null check, so an existing instance it
        // rejects is replaced as well. The check repeats under the lock for concurrent callers.
        if (!isInitialized(wrapper)) {
            synchronized (LOCK) {
                wrapper = instance;
                if (!isInitialized(wrapper)) {
                    // With a null context and no usable instance, the local read above is
                    // returned, which may be null or an instance that failed isInitialized.
                    if (context != null) {
                        wrapper = instance = new QkGaeApiWrapper(context);
                    }
                }
            }
        }

        // Runs on every call, including for an existing instance, so the dialog follows the latest
        // Activity passed in. Other kinds of context leave the previous activity in place.
        if (instance != null && context != null && context instanceof Activity) {
            instance.setActivityForDialog((Activity) context);
        }

        return wrapper;
    }

    @Override
    public Call<JSONObject> addCoins(@NonNull Purchase purchase) {
        // The purchase's original JSON and signature are sent unchanged and are also the auth
        // string's inputs, in the same order.
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        showProgressDialog();
        String baseAuthString = generateBaseAuthString(signedData, signature);
        return mService.addCoins(Base64.encode(baseAuthString.getBytes()), signedData, signature);
    }

    @Override
    public Call<JSONObject> addFacebookId(@NonNull Context context, @NonNull String userId, @NonNull String accessToken) {
        // Delegates to updateUserSettings with userId and accessToken as the fourth and sixth
        // arguments and null for every other field after the context.
        return updateUserSettings(context, null, null, userId, null, accessToken, null);
    }

    @Override
    public Call<JSONObject> addVkId(@NonNull Context context, @NonNull String userId, @NonNull String accessToken) {
        // Same argument layout as addFacebookId, but routed to updateUserSettingsVk.
        return updateUserSettingsVk(context, null, null, userId, null, accessToken, null);
    }

    @Override
    public Call<JSONObject> canGivePremium(long userId) {
        // The numeric id is sent as its decimal text, so 42 becomes "42", and that exact text is
        // what the auth string is built from.
        String id = String.valueOf(userId);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(id);
        return mService.canGivePremium(Base64.encode(baseAuthString.getBytes()), id);
    }

    @Override
    public Call<JSONObject> cancelSubmittedQuestion(long questionId) {
        String id = String.valueOf(questionId);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(id);
        return mService.cancelSubmittedQuestion(Base64.encode(baseAuthString.getBytes()), id);
    }

    @Override
    public Call<JSONObject> createTvUser() {
        showProgressDialog();
        // No parameters, so no auth string is built for this request.
        return mService.createTvUser();

    }

    @Override
    public Call<JSONObject> createUser(@NonNull Context context, @NonNull String nickname, String password, @NonNull String userId) {
        // Shorter overload that passes null for email and gender.
        return createUser(context, nickname, password, null, userId, null);
    }

    @Override
    public Call<JSONObject> createUser(@NonNull Context context, @NonNull String nickname, String password,
                                       String email, String userId, String gender) {
        // The raw user id is not sent. It is transformed with a random string obtained from the
        // context, and the transformed value goes into both the auth string and the request.
        String encryptedUserId = QkHelper.generatePseudoEncryption(userId, getRandomString(context));

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(nickname, password, email, encryptedUserId, gender);
        return mService.createUser(Base64.encode(baseAuthString.getBytes()), nickname, password, email, encryptedUserId, gender);
    }

    @Override
    public Call<JSONObject> createUserByVkId(@NonNull Context context, @NonNull String nickname, String password,
                                             String email, String userId, String gender) {
        String encryptedUserId = QkHelper.generatePseudoEncryption(userId, getRandomString(context));

        showProgressDialog();

        // Same steps as createUser; only the service endpoint differs.
        String baseAuthString = generateBaseAuthString(nickname, password, email, encryptedUserId, gender);
        return mService.createUserByVkId(Base64.encode(baseAuthString.getBytes()), nickname, password, email, encryptedUserId, gender);
    }

    @Override
    public Call<JSONObject> getComplaintTypes() {
        showProgressDialog();
        return mService.getComplaintTypes();
    }

    @Override
    public Call<JSONObject> getCrowdApprovedQuestions(int pageNumber) {
        // Paged lists send the page number as text, so page 3 is sent as "3", and the auth string
        // is built from that value alone.
        String page = String.valueOf(pageNumber);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(page);
        return mService.getCrowdApprovedQuestions(Base64.encode(baseAuthString.getBytes()), page);
    }

    @Override
    public Call<JSONObject> getDeclinedQuestions(int pageNumber) {
        String page = String.valueOf(pageNumber);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(page);
        return mService.getDeclinedQuestions(Base64.encode(baseAuthString.getBytes()), page);
    }

    @Override
    public Call<JSONObject> getEditorApprovedQuestions(int pageNumber) {
        String page = String.valueOf(pageNumber);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(page);
        return mService.getEditorApprovedQuestions(Base64.encode(baseAuthString.getBytes()), page);
    }

    @Override
    public Call<JSONObject> getQuestionsToRate() {
        showProgressDialog();
        // This call and the other parameterless ones below send no auth value.
        return mService.getQuestionsToRate();
    }

    @Override
    public Call<JSONObject> getTopListLifelines() {
        showProgressDialog();
        return mService.getTopListLifelines();
    }

    @Override
    public Call<JSONObject> getUnratedQuestions(int pageNumber) {
        String page = String.valueOf(pageNumber);

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(page);
        return mService.getUnratedQuestions(Base64.encode(baseAuthString.getBytes()), page);
    }

    @Override
    public Call<JSONObject> givePremium(long userId, @NonNull Purchase purchase) {
        String id = String.valueOf(userId);
        String token = purchase.getToken();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        showProgressDialog();

        // Four values feed the auth string in the order id, token, original JSON, signature, which
        // matches the service's argument order.
        String baseAuthString = generateBaseAuthString(id, token, signedData, signature);
        return mService.givePremium(Base64.encode(baseAuthString.getBytes()), id, token, signedData, signature);
    }

    @Override
    public Call<JSONObject> loginUsingFacebook(@NonNull String userId, @NonNull String accessToken) {
        showProgressDialog();

        String baseAuthString = generateBaseAuthString(userId, accessToken);
        return mService.loginUsingFacebook(Base64.encode(baseAuthString.getBytes()), userId, accessToken);
    }

    @Override
    public Call<JSONObject> loginUsingVk(@NonNull String userId, @NonNull String accessToken) {
        showProgressDialog();

        String baseAuthString = generateBaseAuthString(userId, accessToken);
        return mService.loginUsingVk(Base64.encode(baseAuthString.getBytes()), userId, accessToken);
    }

    @Override
    public Call<JSONObject> postCqmVote(long userId, int questionId, float rating, int deviceDensity,
                                        ArrayList<String> correctAnswersId, ArrayList<String> wrongAnswersId) {
        // Unlike most methods here, the dialog is shown before the arguments are converted.
        showProgressDialog();

        String user = String.valueOf(userId);
        String question = String.valueOf(questionId);
        // String.valueOf gives float text, so 4.5f becomes "4.5".
        String rate = String.valueOf(rating);
        String density = String.valueOf(deviceDensity);

        // Each id list becomes a JSON array string, so ids "12" and "7" give ["12","7"] and an
        // empty list gives [].
        JSONArray correctAnswers = new JSONArray();

        for (String id : correctAnswersId) {
            correctAnswers.put(id);
        }

        String correct = correctAnswers.toString();

        JSONArray wrongAnswers = new JSONArray();

        for (String id : wrongAnswersId) {
            wrongAnswers.put(id);
        }

        String wrong = wrongAnswers.toString();

        String baseAuthString = generateBaseAuthString(user, question, rate, density, correct, wrong);
        return mService.postCqmVote(Base64.encode(baseAuthString.getBytes()), user, question, rate, density, correct, wrong);
    }

    @Override
    public Call<JSONObject> postPromotionalCode(@NonNull CharSequence code) {
        // The CharSequence is turned into a String once, so the auth string and the request carry
        // identical text.
        String promotionCode = code.toString();

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(promotionCode);
        return mService.postPromotionalCode(Base64.encode(baseAuthString.getBytes()), promotionCode);
    }

    @Override
    public Call<JSONObject> removeFacebookId() {
        showProgressDialog();
        return mService.removeFacebookId();
    }

    @Override
    public Call<JSONObject> removeVkId() {
        showProgressDialog();
        return mService.removeVkId();
    }

    @Override
    public Call<JSONObject> searchForFacebookUsers(@NonNull String accessToken, @NonNull List<String> userIds) {
        // The user ids are packed into one JSON array string, which is sent as the userId field.
        JSONArray jsonArray = new JSONArray();

        for (String id : userIds) {
            jsonArray.put(id);
        }

        String userId = jsonArray.toString();

        showProgressDialog();

        String baseAuthString = generateBaseAuthString(userId, accessToken);
        return mService.searchForFacebookUsers(Base64.encode(baseAuthString.getBytes()), userId, accessToken);
    }

    @Override
    public Call<JSONObject> searchForVkUsers(@NonNull String userId, @NonNull String accessToken) {
        showProgressDialog();

        // Unlike searchForFacebookUsers, the access token comes first here, in both the auth
        // string and the service call, so the two keep the same order.
        String baseAuthString = generateBaseAuthString(accessToken, userId);
        return mService.searchForVkUsers(Base64.encode(baseAuthString.getBytes()), accessToken, userId);
    }
}
