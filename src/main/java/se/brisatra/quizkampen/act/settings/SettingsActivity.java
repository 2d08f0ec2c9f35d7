/*
 * Builds the settings menu as a list of rows, each playing a click sound and opening another
 * screen; which rows appear depends on stored setting flags and the product value. In lifeline
 * mode it also adds a coins bank header and a hidden coin store popup, fed by the in-app purchase
 * helper whose callbacks refresh coin counts and warning markers. Log-out goes through a
 * confirmation dialog: confirming sets a flag, shows a progress dialog and sends finish
 * broadcasts, and the dialog's dismiss listener then clears stored data and schedules a restart of
 * MainActivity. onResume compares the background colour and seen flags with the previous resume to
 * decide whether to redraw the list.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import se.brisatra.quizkampen.CreditsActivity;
import se.brisatra.quizkampen.EulaActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.CoinsStoreView;
import se.brisatra.quizkampen.act.game.LifelineBankView;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.LogOutReceiver;
import se.brisatra.quizkampen.act.login.MainActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguage;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class SettingsActivity extends QkBackgroundActivity implements LifelineBankView.LifelineBankInterface, CoinsStoreView.CoinsStoreListener, QkIapHelper.IabListener {

    /**
     * Progress dialog shown once log-out is confirmed; onPause dismisses it if it is still
     * showing.
     */
    private ProgressDialog mLogOutDialog;
    /**
     * Set only by the positive log-out button; the dismiss listener reads it so that closing the
     * dialog without confirming does not log out.
     */
    private boolean mLogOutConfirmed;

    private DatabaseHandler dbHandler;
    private Activity activity;
    private QkSettingsHelper qkSettings;
    private BasicListAdapter basicListAdapter;
    /**
     * Background colour recorded at the previous onResume; -1 marks that no resume has happened
     * yet, so the first resume never triggers a redraw.
     */
    private int oldBgIntColor = -1;
    /**
     * Null until the first onResume, so the first pass only records the flag without comparing it.
     */
    private Boolean oldSeenCqm = null;
    private Boolean oldSeenWiq = null;
    private User user;
    /**
     * Bank view in the list header; stays null unless the lifeline bank is shown.
     */
    private LifelineBankView lifelineBankView;
    /**
     * Popup content holding its own bank view plus coin packages; created only when the lifeline
     * bank is shown, which is why the IAP callbacks null-check it.
     */
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private FeoPopupHandler feoPopupHandler;
    private QkIapHelper qkIapHelper;

    /**
     * Sizes the store to the card width and full screen height, fills its bank view with the
     * user's current coins, and keeps it hidden until openCoinsStore hands it to the popup
     * handler.
     */
    private void addLifelineCoinsStoreView(int cardWidth) {
        lifelineCoinsStoreWrapper = new CoinsStoreView(this, cardWidth, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);
        lifelineCoinsStoreWrapper.setVisibility(View.GONE);
    }

    /**
     * The package name is lowercased with an English locale so that locale-specific case rules
     * cannot change the "premium" match; the broadcast is sent only for such packages when the
     * product value is not 2, and carries the package basename for LogOutReceiver.
     */
    private void broadcastLogOutToLite() {
        if(getPackageName().toLowerCase(Locale.ENGLISH).contains("premium") && ProductHelper.getProduct(this) != 2) {
            Intent logOutIntent = new Intent();
            logOutIntent.setAction("se.brisatra.quizkampen.base.ACTION_LOG_OUT");
            logOutIntent.putExtra(LogOutReceiver.EXTRA_PACKAGE_BASENAME, QkSettingsHelper.getPackageBasename(this));
            sendBroadcast(logOutIntent);
        }
    }

    /**
     * The cancel button has no listener and only closes the dialog; the yes button starts the
     * log-out, but data is cleared only later, in the dismiss listener, after the dialog has
     * closed.
     */
    private void confirmLogOut() {
        new CustomDialog.Builder(this)
                .withTitle(R.string.menu_log_out)
                .withText(R.string.log_out_confirm_dialog_body)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_cancel), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        // Must be set before the dialog dismisses, because the dismiss listener
                        // runs logOut only when this is true.
                        mLogOutConfirmed = true;
                        mLogOutDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.general_loading));
                        localCastFinish();
                        broadcastLogOutToLite();
                    }
                }, true, true)
                .setShowClose(false)
                .setDismissListener(new Runnable() {
                    @Override
                    public void run() {
                        // The dismiss listener also runs when the dialog is cancelled, so this
                        // flag is what keeps a cancel from clearing data.
                        if(mLogOutConfirmed) {
                            logOut();
                        }
                    }
                })
                .setCancelable(true)
                .build()
                .show();
    }

    /**
     * Sends a local broadcast whose action is this class's name with the finish extra set to true,
     * so local receivers listening on that action see the finish request before the app restarts.
     */
    private void localCastFinish() {
        Intent data = new Intent(SettingsActivity.class.getName());
        data.putExtra(GameTableActivity.KEY_ACTION_FINISH, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(data);
    }

    /**
     * Clears stored settings and the recommended cache, then schedules MainActivity in a new,
     * cleared task at RTC time 0; that time is already in the past, so the alarm fires at once.
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code 0.
     */
    private void logOut() {
        dbHandler.clearSettings();
        RecommendedHelper.clearRecommendedCache(this);

        // restart app and return to MainActivity
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent restartIntent = new Intent(this, MainActivity.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // use the alarm for our pending intent
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.RTC, 0, intent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.RTC, 0, intent);
        } else {
            mgr.set(AlarmManager.RTC, 0, intent);
        }
    }

    /**
     * Shared by the store's close button and by a successful purchase.
     */
    public void closeCoinsStore() {
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStoreCloseClicked() {
        closeCoinsStore();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData coinsData) {
        // Starts the purchase for the chosen package's SKU; the outcome comes back through
        // purchaseListener.
        qkIapHelper.performCoinsPurchase(coinsData.sku, purchaseListener, "settings");
    }

    @Override
    public void initActionBar() {
        // The action bar gets a single info icon that opens the credits screen for this user.
        ImageView info = new ImageView(this);
        info.setContentDescription(getResources().getString(R.string.settings_info_credits));
        info.setImageResource(R.drawable.icon_info_selector);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent infoIntent = new Intent(activity, CreditsActivity.class);
                infoIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(infoIntent);
            }
        });

        ArrayList<ImageView> items = new ArrayList<>();
        items.add(info);

        generateActionBar(items);
    }

    /**
     * The purchase flow returns through this method; the helper gets first pick, and only results
     * it does not claim, or every result when the helper is null, go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (qkIapHelper == null || !qkIapHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // When the popup handler returns true the press counts as handled, so back first deals
        // with an open coin store and only otherwise leaves the screen.
        if(!feoPopupHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qk_list);

        activity = this;

        dbHandler = new DatabaseHandler(this);

        // getExtras() returns null when the intent has no extras, so this screen must be started
        // with extras; a missing user id key yields 0.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        user = dbHandler.getUser(userId);

        // This activity is passed as the helper's listener, so queryDone and the sync callbacks
        // below are called here.
        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);

        qkSettings = dbHandler.getSettings();

        feoPopupHandler = new FeoPopupHandler(this);

        // Rows are added in display order; conditional rows are skipped, so the positions of later
        // rows shift with the flags.
        final ArrayList<BasicListData> settingsList = new ArrayList<>();

        // Unlike most rows, the promo code row opens its screen with startActivity rather than
        // forceStart and passes no user id.
        if(qkSettings.isPromoCodeEnabled()) {
            BasicListData promoCodeItem = new BasicListData(R.drawable.promo_code_avatar, R.string.menu_promo_code, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                    Intent promoCodeIntent = new Intent(activity, CodeInputActivity.class);
                    startActivity(promoCodeIntent);
                }
            }, this);
            settingsList.add(promoCodeItem);
        }

        BasicListData settingsItem = new BasicListData(R.drawable.settings_user_settings, R.string.menu_settings, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                Intent setIntent = new Intent(activity, UserSettingsActivity.class);
                setIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(setIntent);
            }
        }, this);
        settingsList.add(settingsItem);

        BasicListData avatarItem = new BasicListData(R.drawable.settings_create_avatar_icon, R.string.menu_avatar, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                Intent avatarIntent = new Intent(activity, CreateAvatarActivity.class);
                avatarIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(avatarIntent);
            }
        }, this);
        settingsList.add(avatarItem);

        BasicListData createPaletteItem = new BasicListData(R.drawable.settings_change_color_icon, R.string.menu_colors, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                Intent paletteIntent = new Intent(activity, ColorPaletteActivity.class);
                paletteIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(paletteIntent);
            }
        }, this);
        settingsList.add(createPaletteItem);

        // With CQM enabled the workshop row is used; otherwise every product except
        // PRODUCT_PIXDUEL gets the text question row, and PRODUCT_PIXDUEL gets the image question
        // row only when WIQ is enabled and the API level is at least 11. The two inner conditions
        // exclude each other, so at most one question row is added.
        if(qkSettings.isCqmEnabled()) {
            BasicListData writeQuestionItem = new BasicListData(R.drawable.settings_create_questions_icon, R.string.menu_question_workshop, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                    Intent questionRatingIntent = new Intent(activity, QuestionWorkshopActivity.class);
                    questionRatingIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    startActivity(questionRatingIntent);
                }
            }, this);
            settingsList.add(writeQuestionItem);
        } else {
            if(ProductHelper.getProduct(this) != ProductHelper.PRODUCT_PIXDUEL) {
                BasicListData writeQuestionItem = new BasicListData(R.drawable.settings_create_questions_icon, R.string.menu_write_questions, new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                        Intent questionOweIntent = new Intent(activity, WriteQuestionActivity.class);
                        questionOweIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(questionOweIntent);
                    }
                }, this);
                settingsList.add(writeQuestionItem);
            }

            if(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL && qkSettings.isWiqEnabled() && Build.VERSION.SDK_INT >= 11) {
                BasicListData writeQuestionItem = new BasicListData(R.drawable.settings_create_questions_icon, R.string.menu_write_questions, new BasicListData.Action() {
                    @Override
                    public void go() {
                        SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                        Intent questionOweIntent = new Intent(activity, WriteImageQuestionActivity.class);
                        questionOweIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                        forceStart(questionOweIntent);
                    }
                }, this);
                settingsList.add(writeQuestionItem);
            }
        }

        // The premium row appears only when the app is neither premium nor fulmium and the product
        // value is not 2.
        if(!QkSettingsHelper.isPremiumApp(this) && !ProductHelper.isFulmium(this) && ProductHelper.getProduct(this) != 2) {
            BasicListData getPremiumItem = new BasicListData(R.drawable.premium_icon, R.string.menu_premium, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, 2);

                    PremiumPlayIntent premiumIntent = new PremiumPlayIntent(SettingsActivity.this);
                    forceStart(premiumIntent);
                }
            }, this);
            settingsList.add(getPremiumItem);
        }

        BasicListData helpItem = new BasicListData(R.drawable.help_icon, R.string.menu_help, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);

                Intent helpIntent = new Intent(activity, HelpActivity.class);
                helpIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                forceStart(helpIntent);
            }
        }, this);
        settingsList.add(helpItem);

        // The log-out row needs a selected language that has a country code, and a product other
        // than PRODUCT_PIXDUEL.
        QkLanguage selectedLanguage = QkSettingsHelper.getSelectedLanguage(this);
        if(selectedLanguage != null && selectedLanguage.getCountryCode() != null && ProductHelper.getProduct(this) != ProductHelper.PRODUCT_PIXDUEL) {
            BasicListData logOutItem = new BasicListData(R.drawable.log_out_icon, R.string.menu_log_out, new BasicListData.Action() {
                @Override
                public void go() {
                    SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                    confirmLogOut();
                }
            }, this);
            settingsList.add(logOutItem);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The EULA link is a list footer rather than an adapter row, so it always sits below every
        // row.
        final CustomFontTextView eulaButton = (CustomFontTextView) inflater.inflate(R.layout.eula, null, false);
        eulaButton.setGravity(Gravity.CENTER);
        eulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                Intent intent = new Intent(activity, EulaActivity.class);
                forceStart(intent);
            }
        });

        boolean showLifelineBank = false;
        // The bank is shown only in lifeline mode, for products other than 2, and never for
        // fulmium.
        if(ProductHelper.getProduct(this) != 2 && qkSettings.isUsingLifeLineMode() && !ProductHelper.isFulmium(this)) {
            showLifelineBank = true;
        }

        FrameLayout topViewWrapper = null;
        if(showLifelineBank) {
            // Example: a 1080 px wide screen gives a 108 px bank, and the wrapper gets (int) 10.8
            // = 10 px of bottom padding.
            int coinsBankSize = (int) (screenWidth * 0.1f);

            topViewWrapper = new FrameLayout(this);
            lifelineBankView = new LifelineBankView(this, coinsBankSize, true, this);
            lifelineBankView.updateCoinsGUI(user, qkSettings);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(lifelineBankView.width, lifelineBankView.height);
            // RIGHT gravity pins the bank to the right edge of the full-width wrapper.
            params.gravity = Gravity.RIGHT;
            topViewWrapper.setPadding(0, 0, 0, (int)(coinsBankSize * 0.1f));
            topViewWrapper.addView(lifelineBankView, params);
        }

        ListView listView = (ListView) findViewById(R.id.basicList);
        int padding = (int) getResources().getDimension(R.dimen.qk_top_margin);
        // The top margin view comes first and the bank wrapper after it; headers and footers are
        // added before setAdapter, which older ListView versions require.
        listView.addHeaderView(new QkPaddingView(this, 0, padding, 0, 0));
        if(showLifelineBank) {
            listView.addHeaderView(topViewWrapper);
        }
        listView.addFooterView(eulaButton);

        basicListAdapter = new BasicListAdapter(this, settingsList);
        listView.setAdapter(basicListAdapter);

        // The store popup uses the card width QuestionCardFactory computes from the screen size
        // and its horizontal margin.
        int horizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        int cardWidth = QuestionCardFactory.getCardWidth(screenWidth, horizontalMargin);

        if(showLifelineBank) {
            addLifelineCoinsStoreView(cardWidth);
        }
    }

    @Override
    protected void onDestroy() {
        // qkIapHelper and dbHandler are always set in onCreate, so both can be closed without null
        // checks.
        super.onDestroy();
        dbHandler.close();
        qkIapHelper.close();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Log-out triggers an app restart, so the activity can pause while the progress dialog is
        // still up; dismissing it here keeps the dialog from outliving the activity's window.
        if(mLogOutDialog != null && mLogOutDialog.isShowing()) {
            mLogOutDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: on the first resume oldBgIntColor is -1 and both old flags are null, so nothing
        // redraws; after returning from the colour screen with a different colour, the values
        // differ and notifyDataSetChanged rebinds every row.
        int currentIntColor = getBgInt(this);
        boolean newSeenCqm = QkSettingsHelper.hasSeenCqm(this);
        boolean newSeenWiq = QkSettingsHelper.hasSeenWiq(this);
        if(oldBgIntColor != -1 && currentIntColor != oldBgIntColor) {
            basicListAdapter.notifyDataSetChanged();
        }
        if((oldSeenCqm != null && newSeenCqm != oldSeenCqm) || (oldSeenWiq != null && newSeenWiq != oldSeenWiq)) {
            basicListAdapter.notifyDataSetChanged();
        }
        // Stored for the comparison on the next resume.
        oldBgIntColor = currentIntColor;
        oldSeenCqm = newSeenCqm;
        oldSeenWiq = newSeenWiq;
    }

    @Override
    public void openCoinsStore() {
        // lifelineCoinsStoreWrapper is only created in lifeline mode, where the bank view that
        // leads here exists.
        feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
    }

    @Override
    public void queryDone() {
        if(lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettings);
        }
    }

    /**
     * Only success closes the store; the other outcomes leave it open, and error and begin only
     * log.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {
        @Override
        public void failure() {

        }

        @Override
        public void success() {
            Log.d("yo", "Final: Purchase coins success.");
            closeCoinsStore();
        }

        @Override
        public void error() {
            Log.d("yo", "Final: Purchase coins error.");
        }

        @Override
        public void begin() {
            Log.d("yo", "Final: Purchase coins begin.");
        }
    };

    @Override
    public void syncError() {
        // Both bank views exist only in lifeline mode, so the warning triangles are changed only
        // when both are set.
        if(lifelineCoinsStoreWrapper != null && lifelineBankView != null) {
            Log.d("yo", "Sync error!");
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineBankView.removeWarningTriangle();
        }
    }

    @Override
    public void syncFailure() {
        if(lifelineCoinsStoreWrapper != null && lifelineBankView != null) {
            Log.d("yo", "Sync failure!");
            // The triangle's click listener retries the sync, and the result comes back through
            // these callbacks.
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /**
     * Tapping a warning triangle asks the helper to push purchases to the server again.
     */
    final View.OnClickListener warningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };

    @Override
    public void syncedPurchase() {
        // Reloads the coins from the database into the user, then redraws both bank views and
        // clears their warnings, because the sync has succeeded.
        if(dbHandler != null && user != null) {
            QkCoins newCoins = dbHandler.getUserCoins(user.getId());
            user.setCoins(newCoins);
            // the bank views only exist in lifeline mode
            if(lifelineCoinsStoreWrapper != null && lifelineBankView != null) {
                lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettings);
                lifelineBankView.updateCoinsGUI(user, qkSettings);
                lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
                lifelineBankView.removeWarningTriangle();
            }
            Log.d("yo", "Sync purchase!");
        }
    }
}
