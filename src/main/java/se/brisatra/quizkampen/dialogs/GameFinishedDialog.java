/*
 * Builds and shows the end-of-game dialog and carries out the action chosen from its body. The
 * constructor works in a set order. It counts a win in private SharedPreferences, then decides
 * whether to offer a review, which reads that count. Next it decides whether a brag option
 * applies, and last it builds the dialog, whose message lookup also counts a played game.
 * handleAction routes an action code to one go-to method and then dismisses the dialog. show()
 * marks the game's final result as seen and saves it before displaying.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.stats.StatisticsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoShareHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.User;

public class GameFinishedDialog implements BuyPremiumDialogListener {

  /**
   * Action codes accepted by handleAction; DO_NOTHING matches no case in the switch and only
   * dismisses the dialog.
   */
  public static final int DO_NOTHING = 0;
  public static final int GOTO_GAME = 1;
  public static final int GOTO_STATS = 2;
  public static final int GOTO_REVIEW = 3;
  public static final int GOTO_BRAG = 4;
  public static final int GOTO_REMATCH = 5;
  /**
   * Number of counted wins at which the review offer is first made.
   */
  private static final int N_WINS_THE_SHOW_REVIEW = 5;
  /**
   * Name of the private SharedPreferences file holding the played, won and don't-show-again values
   * below.
   */
  private static final String KEY_WINS_SHARED_PREFS = "KEY_WINS_SHARED_PREFS";
  private static final String KEY_N_GAMES = "KEY_N_GAMES";
  private static final String KEY_N_WINS = "N_WINS";
  private static final String KEY_DONT_SHOW_AGAIN = "KEY_DONT_SHOW_AGAIN";
  /**
   * Fixed at construction, so the review offer is decided once per dialog even if the counters
   * change later.
   */
  private final boolean isShouldViewReview;
  private DatabaseHandler mDbHandler;
  private Game mGame;
  private CustomDialog mDialog;
  private User mUser;
  private Activity mActivity;
  /**
   * Left null unless the brag option was judged available in the constructor.
   */
  private BragCallback mBragCallback;

  public GameFinishedDialog(
      Activity activity, Game game, DatabaseHandler dbHandler, User user) {
    this(activity, game, dbHandler, user, null);
  }

  public GameFinishedDialog(
      @NonNull Activity activity,
      Game game,
      DatabaseHandler dbHandler,
      User user,
      @Nullable BragCallback bragCallback) {
    mDbHandler = dbHandler;
    mGame = game;
    mUser = user;
    mActivity = activity;

    // A plain win and a game the opponent gave up both count as wins. Because && binds tighter
    // than ||, GIVE_UP alone does not count: a GIVE_UP result with opponentGaveUp() false adds
    // nothing.
    if (game.getGameResult() == GameResult.WIN
        || game.getGameResult() == GameResult.GIVE_UP && game.opponentGaveUp()) {
      // Must run before shouldViewReview so that the win just recorded is included in the
      // threshold check.
      incrementWins(activity);
    }
    isShouldViewReview = shouldViewReview(activity);
    // Brag is offered only when a callback is given, an image share app is available, and the
    // product is not PRODUCT_QUIZKAMPEN_ENTERPRISE.
    boolean shouldShowBrag =
        bragCallback != null
            && FeoShareHelper.hasImageShareApp(activity)
            && ProductHelper.getProduct(activity) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
    if (shouldShowBrag) {
      mBragCallback = bragCallback;
    }
    mDialog = initDialog(activity, shouldShowBrag);
  }

  @NonNull
  private String getGameFinishedMessage(@NonNull Context context, Game game) {
    // Counting the played game here ties the counter to dialog construction, since initDialog
    // calls this once per instance.
    incrementPlayed(context);

    return game.getGameFinishedMessage(context);
  }

  /**
   * Reads KEY_N_GAMES, adds one, writes it back and returns the new total. A missing key starts at
   * 0, so the first call returns 1.
   */
  private long incrementPlayed(Context context) {
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

    long nGames = sharedPreferences.getLong(KEY_N_GAMES, 0);
    nGames++;

    sharedPreferencesEditor.putLong(KEY_N_GAMES, nGames);
    // apply() writes to disk in the background, while later reads through SharedPreferences in
    // this process already see the new value.
    sharedPreferencesEditor.apply();

    return nGames;
  }

  /**
   * Same read-increment-apply pattern as incrementPlayed, applied to KEY_N_WINS.
   */
  private void incrementWins(Context context) {
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

    long nWins = sharedPreferences.getLong(KEY_N_WINS, 0);
    nWins++;

    sharedPreferencesEditor.putLong(KEY_N_WINS, nWins);
    sharedPreferencesEditor.apply();
  }

  @NonNull
  private CustomDialog initDialog(@NonNull Context context, boolean shouldShowBrag) {

    CustomDialog.Builder builder = new CustomDialog.Builder(context);

    builder.withTitle(mGame.getGameFinishedTitle(mActivity));
    builder.withText(getGameFinishedMessage(context, mGame));
    builder.setShowClose(true);
    builder.setCancelable(true);
    // The body gets both visibility flags and this object as the target of its actions.
    builder.withBody(mGame.getGameFinishedBody(context, isShouldViewReview, shouldShowBrag, this, mUser));

    return builder.build();
  }

  /**
   * Returns true only the first time the win count has reached the threshold, and at that moment
   * sets KEY_DONT_SHOW_AGAIN so later calls return false. For example, 4 wins gives false, while 5
   * gives true and writes the flag.
   */
  private boolean shouldViewReview(Context context) {
    // An exception in the installer or settings checks is only logged. The method then goes on to
    // the preference checks as if neither check had returned false.
    try {
      if (QkHelper.isInstalledByAmazon(context)) return false;
      if (!mDbHandler.getSettings().isReviewPopupEnabled()) return false;
    } catch (Exception e) {
      Log.e(GameFinishedDialog.class.getName(), e.getMessage(), e);
    }
    SharedPreferences sharedPreferences =
        context.getSharedPreferences(KEY_WINS_SHARED_PREFS, Context.MODE_PRIVATE);
    boolean dontShowAgain = sharedPreferences.getBoolean(KEY_DONT_SHOW_AGAIN, false);
    if (dontShowAgain) return false;

    boolean shouldViewReview;
    long nWins = sharedPreferences.getLong(KEY_N_WINS, 0);
    if (nWins >= N_WINS_THE_SHOW_REVIEW) {
      shouldViewReview = true;
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      sharedPreferencesEditor.putBoolean(KEY_DONT_SHOW_AGAIN, true);
      sharedPreferencesEditor.apply();
    } else shouldViewReview = false;

    return shouldViewReview;
  }

  /**
   * The buy dialog opened from goToStats reports back here, and neither outcome needs any
   * follow-up.
   */
  @Override
  public void canceledDialog() {}

  public void goToBragActivity() {
    // Brag index 0 is passed unchanged to the callback.
    mBragCallback.brag(0);
  }

  /**
   * Reopens the game screen with the game id, the user id and the game's concrete class under
   * "game_type".
   */
  public void goToGame(Context context) {
    Intent i = new Intent(context, GameActivity.class);

    i.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
    i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
    i.putExtra("game_type", mGame.getClass());
    context.startActivity(i);
  }

  /**
   * A missing user, game or opponent silently aborts the rematch before any event is logged.
   */
  public void goToRematch() {
    if (mUser == null) {
      return;
    }
    if (mGame == null) {
      return;
    }
    User opponent = mGame.getOpponent();
    if (opponent == null) {
      return;
    }

    // Logs the rematch start before opening the mode selector, which gets the same user, opponent
    // and database handler.
    FbEventsHelper.startedGame(FacebookLoggerDelegateProvider.newLogger(mActivity),
                               mDbHandler.getSettings(),
                               FbEventsHelper.StartedGameValues.REMATCH);
    QkPermissionsHelper.openGameModeSelector(mActivity,
                                             mUser,
                                             opponent,
                                             mDbHandler);
  }

  /**
   * Opens whatever URL QkHelper supplies through an ACTION_VIEW intent.
   */
  public void goToReview(Context context) {
    final String reviewURL = QkHelper.getReviewURL(context);

    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
    marketLaunch.setData(Uri.parse(reviewURL));
    context.startActivity(marketLaunch);
  }

  public void goToStats(Context context) {
    // Statistics open directly when the user has premium features or the product id equals 2.
    // Otherwise a BuyPremiumDialog is shown with this object as its listener.
    if (QkSettingsHelper.hasPremiumFeatures(context, mUser)
        || ProductHelper.getProduct(context) == 2) {
      Intent i = new Intent(context, StatisticsActivity.class);
      i.putExtra(DatabaseHandler.KEY_GAME_ID, mGame.getId());
      i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
      context.startActivity(i);
    } else {
      String title = context.getString(R.string.game_your_stats);
      String text = context.getString(R.string.premium_stat_mess);
      new BuyPremiumDialog(context, this, title, text).show();
    }
  }

  /**
   * The dialog is dismissed after every action, including codes that match no case.
   */
  public void handleAction(@GameCompletedAction int action, @Nullable Context context) {
    switch (action) {
      case GOTO_GAME:
        goToGame(context);
        break;
      case GOTO_REVIEW:
        goToReview(context);
        break;
      case GOTO_STATS:
        goToStats(context);
        break;
      case GOTO_REMATCH:
        goToRematch();
        break;
      case GOTO_BRAG:
        goToBragActivity();
        break;
    }
    if (mDialog != null) {
      mDialog.dismiss(false);
    }
  }

  @Override
  public void openedGooglePlay() {}

  public void show() {
    try {
      if (mActivity == null || mActivity.isFinishing()) {
        return;
      }

      // The game is flagged and saved before the dialog is shown, so the flag is kept even if
      // showing then fails.
      mGame.setHaveSeenFinalResult(true);
      mGame.saveGame(mActivity, mUser);

      mDialog.show();
    } catch (Exception e) {
      Log.e(GameFinishedDialog.class.getCanonicalName(), e.getClass().getName(), e);
    }
  }

  /**
   * Source-only int constraint that limits handleAction's action parameter to the codes above.
   */
  @Retention(RetentionPolicy.SOURCE)
  @IntDef({DO_NOTHING, GOTO_GAME, GOTO_STATS, GOTO_REVIEW, GOTO_BRAG, GOTO_REMATCH})
  private @interface GameCompletedAction {}
}
