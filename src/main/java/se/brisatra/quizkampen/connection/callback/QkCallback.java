package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.connectivity.Logger;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

/**
 * Callback for all requests, handles general application wide responses and errors.
 * Extends and specialise this for individual requests that requires more specific action than
 * default (all customised Callbacks should go in this folder).
 */
public abstract class QkCallback implements Callback<JSONObject> {
    private static final String JSON_KEY_LINK = "link";
    private static final String JSON_KEY_LINK_TITLE = "link_title";
    private static final String JSON_KEY_GOOGLE_PLAY_VERIFICATION = "google_play_verification";

    private final Resources mResources;

    private static final String JSON_KEY_SKIP = "skip";

    final Activity mActivity;
    protected final Context mContext;
    private String mUsername;

    private static final String JSON_KEY_POPUP_ACTION = "popup_action";
    public static final String JSON_KEY_POPUP_TITLE = "popup_title";
    public static final String JSON_KEY_POPUP_MESS = "popup_mess";

    /**
     * To get the request to run as expected with exit dialogs, exception cases where the back buttons
     * features needs to be used, the correct activity should be sent in here. Log out and similar
     * results in the need for an activity (since it may be cleared).
     *
     * @param context The activity or context that the callback code is running on.
     */
    QkCallback(@NonNull Context context) {
        // When an Activity is passed, mActivity and mContext are the same object. For any other
        // context mActivity stays null, so the link and action dialogs are never shown.
        if (context instanceof Activity) {
            mActivity = (Activity) context;

            if (mActivity != null) {
                mContext = mActivity;
            } else {
                mContext = null;
            }
        } else {
            mContext = context;
            mActivity = null;
        }

        // The user name is read once here. If there is no settings row, mUsername stays null.
        DatabaseHandler databaseHandler = new DatabaseHandler(mContext);
        QkSettingsHelper qkSettingsHelper = databaseHandler.getSettings();
        if (qkSettingsHelper != null) {
            mUsername = databaseHandler.getUser(qkSettingsHelper.getCurrentUserID()).getName();
        }

        // Needs a non-null context. getString relies on these resources later.
        mResources = mContext.getResources();
    }

    /**
     * Called only from onFailure. Without an Activity that is still running, no dialog is shown.
     */
    private void onNetworkError() {
        // Only shown in an activity that isn't finishing
        if ((mContext instanceof Activity) && !((Activity) mContext).isFinishing()) {
            QkHelper.showConnectionErrorCustomDialog(mContext);
        }
    }

    private void registerTimeoutInFlurry() {
        //get device time for when the timeout occurred
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS", Locale.ENGLISH);
        String simpleDate = simpleDateFormat.format(new Date());

        String user = mUsername;
        if (TextUtils.isEmpty(user)) { // nullidentifieraren ska skickas med om det inte finns nån användare
            user = "null";
        }

        FlurryDelegateProvider.getDelegate().logEvent
                ("TIMEOUT", new String[] {"user", user},
                        new String[] {"UTC", simpleDate},
                        new String[] {"API", String.valueOf(Build.VERSION.SDK_INT)},
                        new String[] {"DEVICE", Build.MODEL});
    }

    /**
     * Needs an Activity. If the callback was built with a plain Context, this shows nothing.
     */
    private void showActionDialog(JSONObject response) {
        String action = QkJson.getString(response, JSON_KEY_POPUP_ACTION);
        String title = QkJson.getString(response, JSON_KEY_POPUP_TITLE);
        String mess = QkJson.getString(response, JSON_KEY_POPUP_MESS);

        if (mActivity != null) {
            QkHelper.showActionDialog(mActivity, title, mess, action);
        }
    }

    private void showLinkDialog(JSONObject response) {
        String link = QkJson.getString(response, JSON_KEY_LINK);
        String linkTitle = QkJson.getString(response, JSON_KEY_LINK_TITLE);
        String title = QkJson.getString(response, JSON_KEY_POPUP_TITLE);
        String mess = QkJson.getString(response, JSON_KEY_POPUP_MESS);

        if (mActivity != null) {
            QkHelper.showUrlLinkCustomDialog(mActivity, title, mess, linkTitle, link);
        }
    }

    /**
     * Only a QkActivity runs the license check. For other contexts the server's verification flag
     * has no effect.
     */
    private void softVerificationCheck() {
        if (mContext instanceof QkActivity) {
            QkActivity qkActivity = (QkActivity) mContext;

            qkActivity.clearLicenseCache();
            qkActivity.doLicenseCheck();
        }
    }


    /**
     * Transport failure with no HTTP response. Neither onApiError nor onApiSuccess runs, but
     * onFinish still closes the progress dialog.
     */
    @Override
    public void onFailure(Throwable t) {
        FacebookLoggerDelegateProvider.newLogger(mContext).logEvent("connection_problem",
                Logger.getBundledReport(mContext, t));

        onNetworkError();
        onFinish();
    }

    /**
     * Steps run in this order: verification, at most one dialog, the success hook unless skip is
     * set, then onFinish. Example: {"popup_title":"X"} reaches both onApiError and onApiSuccess.
     * {"popup_title":"X","skip":true} reaches only onApiError.
     */
    @Override
    public void onResponse(Response<JSONObject> response, Retrofit arg1) {
        // A null response or a null body shows the generic error, and neither subclass hook runs.
        if (response == null) {
            // Only shown in an activity that isn't finishing
            if ((mContext instanceof Activity) && !((Activity) mContext).isFinishing()) {
                QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
            }
        } else {
            JSONObject result = response.body();

            if (result == null) {
                if ((mContext instanceof Activity) && ((Activity) mContext).isFinishing()) {
                    // Don't show anything when in a finishing activity
                } else {
                    QkHelper.showErrorCustomOkDialog(mContext, getString(R.string.error_oops_mess));
                }
            } else {
                // optBoolean gives false when the key is absent, so the check runs only when the
                // server asks for it.
                boolean isSoftVerificationCheckNeeded = result.optBoolean(JSON_KEY_GOOGLE_PLAY_VERIFICATION);

                if (isSoftVerificationCheckNeeded) {
                    softVerificationCheck();
                }

                String title = QkJson.getString(result, JSON_KEY_POPUP_TITLE);
                String url = QkJson.getString(result, JSON_KEY_LINK);
                String action = QkJson.getString(result, JSON_KEY_POPUP_ACTION);

                // Only one branch runs, in the priority link, then action, then title. A response
                // that has a link or an action never reaches onApiError, even if it also carries
                // popup_title.
                if(url != null){
                    showLinkDialog(result);
                }else if(action != null){
                    showActionDialog(result);
                }else if (title != null) {
                    onApiError(result);
                }

                // An absent skip key counts as false, so success runs by default, even after
                // onApiError.
                if (!result.optBoolean(JSON_KEY_SKIP)) {
                    onApiSuccess(result);
                }
            }
        }

        // Reached on every path, including null responses, so the progress dialog is always
        // closed.
        onFinish();
    }

    protected abstract void onApiError(JSONObject result);
    protected abstract void onApiSuccess(JSONObject result);

    /**
     * Override this to keep track of when stopping progress dialogs (more error/success stuff)
     */
    protected void onFinish() {
        QkApiWrapper apiWrapper = QkApiWrapper.getInstance(null);
        if (apiWrapper != null) {
            apiWrapper.cancelProgressDialog();
        }
    }

    /**
     * Uses the Resources captured when the callback was constructed.
     */
    protected String getString(@StringRes int resource) {
        return mResources.getString(resource);
    }
}
