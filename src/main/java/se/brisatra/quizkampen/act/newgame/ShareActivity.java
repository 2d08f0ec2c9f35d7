/*
 * Shows a list of apps the user can invite friends with and launches the chosen one. onCreate
 * fills the mail, Twitter and SMS templates with the user's name and the site link. A background
 * task then asks FeoShareHelper for labeled share intents, excluding some packages when the intent
 * marks an inactive player. onPostExecute turns those intents into one row per source package with
 * the app's icon and label. The Facebook app's row runs an in-app game request dialog instead of
 * an intent. Clicks are logged to Flurry and Facebook events before launching. onActivityResult
 * forwards results to the Facebook callback manager created for that dialog.
 */
package se.brisatra.quizkampen.act.newgame;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.models.User;

public class ShareActivity extends QkBackgroundActivity {

    private ArrayList<ShareListData> shareList;
    private ShareListAdapter shareListAdapter;
    private CallbackManager mFbFriendChallengeCallbackManager;
    private QkSettingsHelper mQkSettingsHelper;
    private AbstractFacebookLoggerDelegate mLogger;
    private PerformBackgroundTask mLoadTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The manager only exists after the Facebook row has been tapped. Until then, results are
        // not forwarded.
        if (mFbFriendChallengeCallbackManager != null) {
            mFbFriendChallengeCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        ListView listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        listView.addFooterView(new QkPaddingView(this, 0, (int) getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
        String subject = this.getString(R.string.share_mail_subject);
        String mail_message = this.getString(R.string.share_mail_mess);
        String twitter_message = this.getString(R.string.share_twitter_mess);
        String sms_message = this.getString(R.string.share_sms_mess);
        // The share link is the website URL with "/app" appended.
        String share_link = Uri.parse(getString(R.string.url_website) + "/app").toString();
        String shareImage = "";
        DatabaseHandler dbh = new DatabaseHandler(this);
        User user = dbh.getUser(getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID));
        mQkSettingsHelper = dbh.getSettings();
        // The database is closed as soon as the user and settings have been read, since nothing
        // later in this activity uses it.
        dbh.close();
        mLogger = FacebookLoggerDelegateProvider.newLogger(this);
        // Fill in $s in the strings
        mail_message = String.format(mail_message, user.getName(), share_link);
        twitter_message = String.format(twitter_message, user.getName(), share_link);
        sms_message = String.format(sms_message, user.getName(), share_link);
        shareList = new ArrayList<ShareListData>();
        shareListAdapter = new ShareListAdapter(this, shareList);

        shareListAdapter.setQkHeaderView(new QkHeaderView(this, R.string.share_invite_friends, 0));

        shareListAdapter.setOnShareListClickListener(onShareListClickListener);
        listView.setAdapter(shareListAdapter);

        mLoadTask = new PerformBackgroundTask();
        // The argument order matters: doInBackground hands params[0] to params[5] to
        // FeoShareHelper in exactly this order (subject, mail, Twitter, link, SMS, image).
        mLoadTask.execute(subject, mail_message, twitter_message, share_link, sms_message, shareImage);
    }

    @Override
    protected void onDestroy() {
        if (mLoadTask != null) {
            // Cancelling means AsyncTask will not call onPostExecute. The progress dialog is
            // therefore dismissed here so it does not outlive the activity.
            mLoadTask.cancel(true);
            if (mLoadTask.Dialog.isShowing()) {
                mLoadTask.Dialog.dismiss();
            }
            mLoadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Only passed to FeoShareHelper when the intent marks an inactive player. How these names are
     * matched is up to that helper.
     */
    private static final String[] sExcludedPackages = {"com.facebook.katana", "twitter", "instagram"};

    private class PerformBackgroundTask extends AsyncTask<String, Void, List<LabeledIntent>> {

        /**
         * Created with the task, shown in onPreExecute, and dismissed in onPostExecute or in
         * onDestroy.
         */
        private ProgressDialog Dialog = new ProgressDialog(ShareActivity.this);

        @Override
        protected List<LabeledIntent> doInBackground(String... params) {
            // The exclusion list is used only when the "inactive_player" extra is present and
            // true. Otherwise every labeled intent is requested.
            if (ShareActivity.this.getIntent().hasExtra("inactive_player") && ShareActivity.this.getIntent().getBooleanExtra("inactive_player", false)) {
                return FeoShareHelper.getLabeledIntents(ShareActivity.this, params[0], params[1], params[2], params[3], params[4], params[5], sExcludedPackages);
            } else {
                return FeoShareHelper.getLabeledIntents(ShareActivity.this, params[0], params[1], params[2], params[3], params[4], params[5]);
            }
        }

        @Override
        protected void onPostExecute(List<LabeledIntent> labeledIntents) {
            try {
                // Any exception from dismissing is swallowed so the list is still filled.
                if (Dialog.isShowing()) {
                    Dialog.dismiss();
                }
            } catch (Exception e) {
            }

            // Any earlier rows are dropped before the list is rebuilt.
            shareList.clear();

            final PackageManager pm = getPackageManager();

            Locale systemLocale = ShareActivity.this.getResources().getConfiguration().locale;

            // Records each package already handled. Only the first intent from a given app becomes
            // a row, even if it offers several.
            List<String> packages = new ArrayList<String>();
            if (labeledIntents != null)
                for (LabeledIntent labeledIntent : labeledIntents) {
                    if (!packages.contains(labeledIntent.getSourcePackage())) {
                        packages.add(labeledIntent.getSourcePackage());
                        try {
                            String pkg = labeledIntent.getSourcePackage();
                            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkg, 0);
                            final Drawable drawable = pm.getApplicationIcon(applicationInfo);

                            // Facebook's app gets a row with no intent and a
                            // ChallengeFacebookFriendsRunnable, typed "facebook_friends", so a tap
                            // opens a game request rather than a share.
                            if (pkg.contains("facebook.katana")) {
                                shareList.add(new ShareListData(drawable,
                                        getString(R.string.fb_invite_friends),
                                        null,
                                        new ChallengeFacebookFriendsRunnable(),
                                        "facebook_friends"));
                            } else {
                                // The app's own resources are switched to the system locale before
                                // its label is read.
                                Resources res = pm.getResourcesForApplication(labeledIntent.getSourcePackage());
                                Configuration conf = new Configuration();
                                conf.locale = systemLocale;
                                res.updateConfiguration(conf, ShareActivity.this.getBaseContext().getResources().getDisplayMetrics());
                                // Apps without a label resource (labelRes 0) fall back to the
                                // PackageManager label.
                                String name = applicationInfo.labelRes != 0 ? res.getString(applicationInfo.labelRes) : pm.getApplicationLabel(applicationInfo).toString();
                                // When the label comes from a resource and the system language
                                // does not match English's, the label is reloaded in English. That
                                // English name is what the row displays and what analytics use.
                                if (applicationInfo.labelRes != 0 && systemLocale.getLanguage() != Locale.ENGLISH.getLanguage()) {
                                    conf.locale = Locale.ENGLISH;
                                    res.updateConfiguration(conf, ShareActivity.this.getBaseContext().getResources().getDisplayMetrics());
                                    name = res.getString(applicationInfo.labelRes);
                                }
                                String shareType = name.toLowerCase();
                                // For example, a label "WhatsApp" lowercases to "whatsapp", which
                                // contains "whatsapp" and becomes "whats_app". Other apps keep
                                // their lowercased name as the share type.
                                if (shareType.contains("whatsapp")) {
                                    shareType = "whats_app";
                                }
                                // Apps that give no icon get no row.
                                if (drawable != null) {
                                    shareList.add(new ShareListData(drawable, name, labeledIntent, null, shareType));
                                }
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                        }
                    }
                }
            shareListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            String loading_text = getString(R.string.general_loading);
            Dialog.setMessage(loading_text);
            Dialog.show();
        }
    }

    private class ChallengeFacebookFriendsRunnable implements Runnable {
        @Override
        public void run() {
            final GameRequestDialog gameRequestDialog = new GameRequestDialog(ShareActivity.this);
            final GameRequestContent gameRequestContent = new GameRequestContent.Builder()
                    .setTitle(ShareActivity.this.getString(R.string.fb_invite_friends))
                    .setMessage(ShareActivity.this.getString(R.string.share_fb_invite_message))
                    .build();
            // A fresh manager is made on every tap and stored in the field, so onActivityResult
            // routes the dialog's result to it.
            mFbFriendChallengeCallbackManager = CallbackManager.Factory.create();

            gameRequestDialog.registerCallback(mFbFriendChallengeCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                }
            });

            // The dialog is shown on the UI thread, and only if the Facebook SDK reports it can
            // show this content.
            ShareActivity.this.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (gameRequestDialog.canShow(gameRequestContent)) {
                                gameRequestDialog.show(gameRequestContent);
                            }
                        }
                    }
            );
        }
    }

    final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
        @Override
        public void onShareListClick(ShareListData clickedShare) {
            LabeledIntent clickedLabeledIntent = clickedShare.getIntent();
            Runnable runnable = clickedShare.getRunnable();

            String analyticsShareValue = clickedShare.getText();
            // The two analytics values differ. Flurry gets the displayed text as-is, while
            // Facebook events get the share type, falling back to the lowercased text. For
            // example, "WhatsApp" logs "share_WhatsApp_clicked" and "whats_app".
            String prodAnalyticsShareValue = clickedShare.getShareType() != null ? clickedShare.getShareType() : clickedShare.getText().toLowerCase();

            FlurryDelegateProvider.getDelegate().logEvent("share_" + analyticsShareValue + "_clicked");
            FbEventsHelper.shared(mLogger, mQkSettingsHelper, prodAnalyticsShareValue);

            if (clickedLabeledIntent != null) {
                // The activity is started with a plain Intent copy of the labeled intent.
                startActivity(new Intent(clickedLabeledIntent));
            } else if (runnable != null) {
                // Intent-less rows (the Facebook row) run their runnable later on the main looper
                // rather than inline inside the click.
                new Handler(ShareActivity.this.getMainLooper()).post(runnable);
            }
        }
    };
}
