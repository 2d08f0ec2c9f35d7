/*
 * Builds a confirmation dialog for giving up a game, built once at construction and reused by
 * show(). Cancel has no handler of its own. The positive button hands the context, user and
 * listener to Game.giveUpCallback, which does the actual give-up.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GiveUpGameDialog {
  private Activity mActivity;
  private CustomDialog mDialog;
  private DatabaseHandler mDbHandler;
  private Game mGame;
  private GiveUpDialogListener mListener;
  private User mUser;

  public GiveUpGameDialog(
      @NonNull Activity activity,
      Game game,
      DatabaseHandler dbHandler,
      GiveUpDialogListener listener,
      User user) {
    mDbHandler = dbHandler;
    mGame = game;
    mListener = listener;
    mUser = user;
    mActivity = activity;
    // initDialog calls getOpponent() on the game, so the game must already have an opponent when
    // this dialog is constructed.
    mDialog = initDialog(activity);
  }

  private CustomDialog initDialog(@NonNull final Context context) {
    boolean hasPremium = ProductHelper.getProduct(context) == 2;

    boolean noLoss = hasPremium && mGame.getOpponent().isNotHuman();

    String messageResourceNoLoss, message;
    messageResourceNoLoss = context.getString(noLoss ? R.string.game_giveup_mess_no_loss : R.string.game_giveup_mess);
    message = noLoss ? messageResourceNoLoss
        : String.format(Locale.ENGLISH, messageResourceNoLoss, mDbHandler.getSettings().getGiveUpPointLoss());

    // Title, text and positive button label all come from the game, so each game type supplies its
    // own wording.
    return new CustomDialog.Builder(context)
      .withTitle(mGame.getGiveupDialogTitle(context))
      .withText(mGame.getGiveupText(context))
      .addButton(CustomDialog.Builder.ACTION_NEGATIVE, context.getString(R.string.general_cancel), null, true, false)
      .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                 mGame.getGiveupButtonTitle(context),
                 new View.OnClickListener() {
                   @Override
                   public void onClick(@NonNull View v) {
                     // The give-up itself and any listener notification are left to the game; this
                     // dialog adds no state change of its own.
                     mGame.giveUpCallback(context, mUser, mListener);
                   }
                 },
                 true,
                 false)
      .build();
  }

  /**
   * Shows the dialog built in the constructor; repeated calls reuse the same instance.
   */
  public void show() {
    mDialog.show();
  }

}
