/*
 * Builds a full-screen game-mode picker entirely in code, stacking a title, a mode selector view
 * and a "?" help link in one FrameLayout. The user comes from the database and an optional
 * opponent from intent extras. Choosing classic or lifeline calls startGame with type 0 or 1,
 * which asks for either a random game or a game against that opponent. Once a game has been
 * started, the next window-focus gain finishes the activity. If setBeforeFinishDialog queued a
 * dialog, it is shown first and the activity finishes when it is dismissed.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class QkGameModeSelectorActivity extends QkBackgroundActivity implements ModeSelectorListner {

    /**
     * Keys for the launching intent's extras. The opponent is only built when both an id and a
     * name arrive under these keys.
     */
    public static String KEY_OPPONENT_NAME = "KEY_OPPONENT_NAME";
    public static String KEY_OPPONENT_ID = "KEY_OPPONENT_ID";
    public static String KEY_OPPONENT_TAGLINE = "KEY_OPPONENT_TAGLINE";
    public static String KEY_WAS_RECOMMENDED = "KEY_WAS_RECOMMENDED";
    private FrameLayout parentView;
    private ModeSelectorView modeSelectorView;
    private FeoAutoFitTextView2 title;
    /**
     * Optional dialog queued through setBeforeFinishDialog. It is shown once, on the first focus
     * gain after a game starts, then cleared.
     */
    private CustomDialog.Builder mBeforeFinishDialog;

    /**
     * Becomes true after a mode is chosen, and switches onWindowFocusChanged from animating the
     * buttons in to finishing the activity.
     */
    private boolean startedGame = false;

    private DatabaseHandler dbHandler;
    private User user;
    private User opponent;
    private boolean wasRecommended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QkBackgroundActivity.setBackgroundWithPattern(this);

        dbHandler = new DatabaseHandler(this);
        // The intent must carry extras. A missing id reads as 0 from getLong.
        long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
        long opponentId = getIntent().getExtras().getLong(KEY_OPPONENT_ID);
        String opponentName = getIntent().getExtras().getString(KEY_OPPONENT_NAME);
        String opponentTagline = getIntent().getExtras().getString(KEY_OPPONENT_TAGLINE);
        // An opponent id of 0 or a missing name leaves opponent null, which sends startGame down
        // the random-opponent path.
        if (opponentId != 0 && opponentName != null) {
            opponent = new User(opponentId, opponentName, null, opponentTagline);
        }
        wasRecommended = getIntent().getExtras().getBoolean(KEY_WAS_RECOMMENDED);

        hideActionbar();

        user = dbHandler.getUser(userId);

        parentView = new FrameLayout(this);
        // Turning off clipping lets child views, such as animated selector buttons, draw outside
        // this layout's bounds.
        parentView.setClipChildren(false);
        parentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // FrameLayout draws later children on top, so this order puts the help button above the
        // selector and the selector above the title.
        addTitle();
        addModeSelector();
        addHelpButton();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            parentView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setContentView(parentView);
    }

    private void addHelpButton() {
        TextView helpButton = new TextView(this);
        helpButton.setText("?");
        helpButton.setTextColor(Color.parseColor("#99FFFFFF"));

        // The "?" glyph is sized to 8% of screen width, set in raw pixels. For example, a 1080 px
        // wide screen gives (int)86.4 = 86 px text.
        int pixels = (int) (screenWidth * 0.08f);
        int margin = DpHelper.dipsToIntPixels(5f, this);
        helpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);

        FrameLayout.LayoutParams helpParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        helpParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        // The only nonzero margin passed is the 5 dp value, which keeps the button off the screen
        // edge at bottom-right.
        ViewHelper.setMarginCompat(this, helpParams, 0, 0, margin, 0);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QkGameModeSelectorActivity.this, QkWebActivity.class);
                // The web page URL is the backend link followed by "/?infopage=news", passed under
                // "KEY_URL".
                intent.putExtra("KEY_URL", String.format("%s/?infopage=news",
                        ProductHelper.getBackendLink(QkGameModeSelectorActivity.this)));
                startActivity(intent);

            }
        });

        parentView.addView(helpButton, helpParams);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (!startedGame) {
                // With no game started yet, every focus gain replays the button entrance,
                // including on return from the help page.
                modeSelectorView.animateButtonsIn();
            } else {
                if (mBeforeFinishDialog != null) {
                    // Finishing is deferred to the dialog's dismissal, so the dialog stays visible
                    // until the user closes it.
                    mBeforeFinishDialog.setDismissListener(new Runnable() {
                        @Override
                        public void run() {
                            supportFinishAfterTransition();
                        }
                    }).build().show();
                    // Cleared so that a later focus gain finishes directly instead of showing the
                    // same builder again.
                    mBeforeFinishDialog = null;
                }else {
                    supportFinishAfterTransition();
                }
            }


        }
    }

    @Override
    protected void onDestroy() {
        // The selector is cleared before super.onDestroy while the view is still attached.
        modeSelectorView.clear();
        super.onDestroy();
    }

    private void addTitle() {
        // Title width is 65% of the screen width, and its top margin is 7% of the screen height.
        // For example, 1920 px height gives a 134 px margin.
        int width = (int) (screenWidth * 0.65f);
        int height = (int) (screenHeight * 0.07f);
        String textString = getString(R.string.mode_select_title);
        title = new FeoAutoFitTextView2(this);
        title.setGravity(Gravity.CENTER);
        title.setText(textString);
        title.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_huge);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        title.setSingleLine(true);
        FeoGraphicsHelper.addMiguelStyle1(title);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, height, 0, 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        parentView.addView(title, lp);
    }

    private void addModeSelector() {
        // The selector gets 80% of the screen width and this activity as its ModeSelectorListner,
        // so its callbacks land in selected, classicModeSelected and lifelineModeSelected.
        float width = screenWidth * 0.80f;
        modeSelectorView = new ModeSelectorView(this, width, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        modeSelectorView.setClipChildren(false);

        parentView.addView(modeSelectorView, params);
    }

    @Override
    public void selected() {

        // Fades the title out over one second once a mode has been picked.
        ViewPropertyAnimator.animate(title).setDuration(1000).alpha(0);
    }

    @Override
    public void classicModeSelected() {

        // Game type 0 means classic and 1 means lifeline. The flag is set after the request so the
        // next focus gain finishes the activity.
        startGame(0);
        startedGame = true;
    }

    @Override
    public void lifelineModeSelected() {

        startGame(1);
        startedGame = true;
    }

    private void startGame(int gameType) {
        // No opponent was supplied, so a random game is requested. Otherwise the recommendation
        // flag from the intent is forwarded with the opponent.
        if (opponent == null) {
            QkPermissionsHelper.createRandomGamePermission(dbHandler, user, gameType, this);
        } else {
            QkPermissionsHelper.createGamePermission(dbHandler, user, opponent, gameType, this, wasRecommended);
        }
    }


    @Override
    protected void hideActionbar() {
        doHideActionbar();
    }

    /**
     * Lets other code queue a dialog that must be seen before this activity closes after a game
     * start.
     */
    public void setBeforeFinishDialog(@NonNull CustomDialog.Builder beforeFinishDialog) {
        mBeforeFinishDialog = beforeFinishDialog;
    }
}
