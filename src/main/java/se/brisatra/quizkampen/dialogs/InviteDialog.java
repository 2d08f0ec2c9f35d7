/*
 * Presents an incoming game invitation and applies the answer both locally and on the server. No
 * marks the game declined, records the opponent in DeclinedOpponents and asks the API to decline.
 * The game is removed from the local database only after the server succeeds. Yes saves the game
 * at once, tells the listener, then asks the API to accept. On success it sets the state to
 * MY_TURN, saves again and tells the listener a second time. The dismiss listener reports the game
 * id through isShown.
 */
package se.brisatra.quizkampen.dialogs;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.settings.DeclinedOpponents;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;

public class InviteDialog {

  /**
   * Kept for the API wrapper and its callbacks, which take an Activity rather than the plain
   * Context passed to initDialog.
   */
  private final Activity activity;
  private final CustomDialog mDialog;
  private final DatabaseHandler mDbHandler;
  private final Game mGame;
  private final InviteDialogListener mListener;

  public InviteDialog(
      @NonNull Activity activity,
      Game game,
      DatabaseHandler dbHandler,
      @Nullable InviteDialogListener listener) {
    mDbHandler = dbHandler;
    mGame = game;
    mListener = listener;
    this.activity = activity;
    mDialog = initDialog(activity);
  }

  private CustomDialog initDialog(@NonNull final Context context) {
    final User opponent = mGame.getOpponent();

    final User mutual = mGame.getMutual();
    String mess;
    // A missing mutual friend, or one with id 0, gives the plain invitation text. Otherwise the
    // mutual friend's name is added as a second format argument.
    if (mutual == null || mutual.getId() == 0) {
      mess = context.getString(R.string.games_x_invites_you, opponent.getName());
    } else {
      mess = context.getString(R.string.games_x_friend_of_x_invites_you, opponent.getName(), mutual.getName());
    }

    return new CustomDialog.Builder(context)
      .withTitle(R.string.games_new_game)
      .withText(mess)
      .addButton(CustomDialog.Builder.ACTION_NEGATIVE,
                 context.getString(R.string.general_no),
                 new View.OnClickListener() {
          @Override
          public void onClick(@NonNull View v) {
            mGame.declineInvitation();

            // The opponent is recorded as declined right away, before the server answers.
            DeclinedOpponents.addDeclinedOpponent(context, mGame.getOpponent());

            QkApiWrapper.getInstance(activity).declineInvitation(mGame)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(activity) {
                  // Local removal happens only in onApiSuccess, so a failed decline request leaves
                  // the game in the database.
                  @Override
                  protected void onApiSuccess(JSONObject jsonResponse) {
                    // The database and API calls take QkGame, so this dialog works only for games
                    // of that class; any other Game type throws ClassCastException at these casts.
                    mDbHandler.removeGame((QkGame) mGame);
                  }
                });
          }
        },
        true,
        true)
      .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                 context.getString(R.string.general_yes),
                 new View.OnClickListener() {
          @Override
          public void onClick(@NonNull View v) {
            // Saved before the server call so the accepted game exists locally while the request
            // is pending.
            mDbHandler.saveGame((QkGame) mGame);

            if (mListener != null) {
              mListener.invitationAccepted();
            }
            QkApiWrapper.getInstance(activity).acceptInvitation((QkGame) mGame)
                .enqueue(new QkErrorAgnosticCallback(InviteDialog.this.activity) {
                  @Override
                  protected void onApiSuccess(JSONObject jsonResponse) {
                    // The game becomes MY_TURN only after the server confirms, and it is saved
                    // again with that state.
                    mGame.setGameState(GameState.MY_TURN);

                    mDbHandler.saveGame((QkGame) mGame);

                    if (mListener != null) {
                      mListener.invitationAccepted();
                    }
                  }
                });
          }
        },
        true,
        true)
      .setDismissListener(new Runnable() {
          @Override
          public void run() {
            // With a null listener, dismissal has no effect; otherwise the game id is passed
            // through isShown.
            if (mListener != null) {
              mListener.isShown(mGame.getId());
            }
          }
        })
      .build();
  }

  public void show() {
    mDialog.show();
  }
}
