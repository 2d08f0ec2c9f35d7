/*
 * Shows a list of apps that can share a screenshot together with a brag message, with the header
 * and text chosen by the brag mode in the launching intent. onCreate sets up the list, builds the
 * message and starts a background task. The task shows a loading dialog while it collects share
 * intents for the image and message. When it finishes, each intent becomes a row with the app's
 * icon and label, and a tap logs an event and starts a copy of that intent.
 */
package se.brisatra.quizkampen.act.game;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.ListView;

import com.mopub.mobileads.WidespacePermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.adapters.ShareListAdapter;
import se.brisatra.quizkampen.adapters.ShareListData;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;

/**
 * Expects the <code>KEY_SCREENSHOT</code> extra containing a string reference of
 * your <code>bitmap_path</code>.
 *
 */
public class BragActivity extends QkBackgroundActivity {

    public static final String KEY_SCREENSHOT = "KEY_SCREENSHOT";
    public static final int BRAG_MODE_CLASSIC = 0;
    public static final int BRAG_MODE_SHARE_COMPLETED_GAME = 1;
    public static String KEY_BRAG_MODE = BragActivity.class.getCanonicalName() + ".KEY_BRAG_MODE";
    private ArrayList<ShareListData> shareList;
    private ShareListAdapter shareListAdapter;
    private PerformBackgroundTask backgroundTask;
    @StringRes
    private int getHeaderRes(@BragMode int bragMode){
        switch (bragMode){
            case BRAG_MODE_CLASSIC:
                return R.string.brag_btn;
            case BRAG_MODE_SHARE_COMPLETED_GAME:
                return R.string.monthly_quiz_share;
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }
    }


    @NonNull
    private CharSequence getText(@BragMode int bragMode,@Nullable String... textArgs){
        switch (bragMode){
            case BRAG_MODE_CLASSIC:
                if (textArgs == null){
                    throw new IllegalArgumentException("Classic brag requires opponentName and url");
                }
                //textArgs = String[]{opponentName, url}
                return getString(R.string.brag_wall_text, textArgs[0], textArgs[1]);
            case BRAG_MODE_SHARE_COMPLETED_GAME:
                return getText(com.facebook.R.string.com_facebook_share_button_text);
            default:
                throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized brag mode : %d", bragMode));
        }
    }
    /**
     * The event name is brag_ followed by the row's text and _clicked, and a new Intent copied
     * from the stored one is started.
     */
    final ShareListAdapter.OnShareListClickListener onShareListClickListener = new ShareListAdapter.OnShareListClickListener() {
        @Override
        public void onShareListClick(final ShareListData packageName) {
            final LabeledIntent intent = packageName.getIntent();
            FlurryDelegateProvider.getDelegate().logEvent("brag_"+ packageName.getText() + "_clicked");

            startActivity(new Intent(intent));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        final ListView dialog = (ListView) findViewById(R.id.basicList);
        int marginSize = (int) getResources().getDimension(R.dimen.qk_top_margin);
        dialog.addHeaderView(new QkPaddingView(this, 0, marginSize, 0, 0));
        dialog.addFooterView(new QkPaddingView(this, 0, marginSize, 0, 0));

        shareList = new ArrayList<>();
        shareListAdapter = new ShareListAdapter(this, shareList);
        // Falls back to classic mode when the extra is missing.
        @BragMode int bragMode = getIntent().getIntExtra(KEY_BRAG_MODE, BRAG_MODE_CLASSIC);
        shareListAdapter.setQkHeaderView(new QkHeaderView(this, getHeaderRes(bragMode), 0));
        shareListAdapter.setOnShareListClickListener(onShareListClickListener);
        dialog.setAdapter(shareListAdapter);

        // The launching intent must carry extras: the screenshot path comes from them, and so does
        // the opponent name, which only classic mode uses.
        String bitmapPath = getIntent().getExtras().getString(KEY_SCREENSHOT);
        String appUrl = getString(R.string.url_website) + "/app";
        CharSequence message = getText(bragMode, getIntent().getExtras().getString("opponent"), appUrl);

        backgroundTask = new PerformBackgroundTask();
        // The arguments go in the order doInBackground reads them: path first, then message.
        backgroundTask.execute(bitmapPath, message);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the progress dialog from outliving the activity's window.
        if (backgroundTask != null && backgroundTask.Dialog.isShowing()) {
            backgroundTask.Dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Also forwards the permission result to the ad library's callback.
        WidespacePermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private class PerformBackgroundTask extends AsyncTask<CharSequence, Void, List<LabeledIntent>> {

        /**
         * Created with the activity as its context and shown in onPreExecute before the background
         * work starts.
         */
        private ProgressDialog Dialog = new ProgressDialog(BragActivity.this);

        @Override
        protected List<LabeledIntent> doInBackground(CharSequence... params) {
            return FeoShareHelper.getImageIntents(BragActivity.this, params[0], params[1]);
        }

        @Override
        protected void onPostExecute(final List<LabeledIntent> result) {
            // Any exception from dismissing is ignored, so the list still gets filled.
            try {
                if (Dialog.isShowing()) {
                    Dialog.dismiss();
                }
            } catch (Exception ignored) {
            }

            // The list is cleared even when no intents came back, leaving it empty in that case.
            shareList.clear();

            if (result != null) {
                for (final LabeledIntent intent : result) {
                    Drawable icon = null;

                    // If the source package is not found, the row keeps a null icon.
                    try {
                        ApplicationInfo info = getPackageManager().getApplicationInfo(intent.getSourcePackage(), 0);
                        icon = getPackageManager().getApplicationIcon(info);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }

                    String title = intent.getNonLocalizedLabel().toString();
                    shareList.add(new ShareListData(icon, title, intent, null));
                }
            }

            shareListAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            String text = getString(R.string.general_loading);
            Dialog.setMessage(text);
            Dialog.show();
        }

    }

    @android.support.annotation.IntDef({BRAG_MODE_CLASSIC, BRAG_MODE_SHARE_COMPLETED_GAME})
    public @interface BragMode{}


}
