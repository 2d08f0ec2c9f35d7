package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

/**
 * Adds a style on top of GameStatusRowView's round text. Otherwise it passes every constructor
 * argument straight to the parent.
 */
public class GameStatusFinishedRowView extends GameStatusRowView {

  public GameStatusFinishedRowView(Context context, int iconWidth, int iconHeight,
                                   QkRound round, User currentUser, User opponentUser, Game game) {
    super(context, iconWidth, iconHeight, round, currentUser, opponentUser, game);
  }

  /**
   * Takes the round text view built by the parent and applies addMiguelStyle1 to it before
   * returning it.
   */
  @Override
  protected TextView getRoundTextView(Context context, String pointString) {
    TextView roundTextView = super.getRoundTextView(context, pointString);
    FeoGraphicsHelper.addMiguelStyle1(roundTextView);
    return roundTextView;
  }
}
