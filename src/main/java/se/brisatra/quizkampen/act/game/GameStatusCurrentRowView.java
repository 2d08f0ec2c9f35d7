/*
 * Extends the finished round row for the round still in play by adding a turn text. The text is
 * chosen from the game's timeout or give-up state, whose turn it is, and the inherited flags for
 * whether each player's dots are already showing.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.TextView;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusCurrentRowView extends GameStatusFinishedRowView {

  public GameStatusCurrentRowView(Context context, int iconWidth, int iconHeight,
                                  QkRound round, User myUser, User opponentUser, boolean myTurn, Game game) {
    super(context, iconWidth, iconHeight, round, myUser, opponentUser, game);
    this.game = game;

    // Order matters here. An opponent timeout or give-up wins first, then your own, then the turn.
    // If it is your turn and your dots already show, no text is added.
    if ((game.opponentTimedOut() || game.opponentGaveUp()) && !opponentDotsAreShowing) {
      addOpponentTurnText(context);
    } else if ((game.youTimedOut() || game.youGaveUp()) && !myDotsAreShowing) {
      addMyTurnText(context);
    } else if (myTurn && !myDotsAreShowing) {
      addMyTurnText(context);
    } else if (!myTurn) {
      addOpponentTurnText(context);
    }
  }

  private void addPlayStateTextView(TextView touView) {
   
  }
}
