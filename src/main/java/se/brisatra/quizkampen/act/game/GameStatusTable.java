/*
 * Builds a vertical stack of status rows, one per round of the game, all sized the same from the
 * given height, the row view's aspect ratio and a maximum width. Each row's view type follows the
 * round's state: finished, current, or otherwise a plain row that may show a turn text when either
 * side gave up or timed out. The row size is kept in fields so later calls can derive the bump
 * height and find the score dots in the latest row. That lookup relies on rows being added in
 * round order, so child n-1 holds round n.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class GameStatusTable extends LinearLayout {
	private User user;
	private Game gameInterface;
	private int actualRowHeight;
	private int actualRowWidth;
	
	public GameStatusTable(Context _ctx, int _height, int _maxWidth, Game _gameInterface, User _myUser, int _bottomMargin) {
		super(_ctx);
		setOrientation(LinearLayout.VERTICAL);
		gameInterface = _gameInterface;
		user = _myUser;
		
		setClipChildren(false);

	    ArrayList<QkRound> rounds = _gameInterface.getRounds();
	    final int nbrRounds = rounds.size();
	    // Height is split evenly across rounds, and an empty round list divides by zero here.
	    // Example: 600 px over 6 rounds gives 100 px rows; with aspect ratio 3.0 the width is 300,
	    // and if _maxWidth is 240 the width becomes 240 and the height 80.
	    int innerRowHeight = (_height / nbrRounds);
	    float aspectRatio = GameStatusRowView.getAspectRatio(_ctx);
	    int innerRowWidth = (int) (innerRowHeight * aspectRatio);

	    if (innerRowWidth > _maxWidth) {
	      innerRowWidth = _maxWidth;
	      innerRowHeight = (int) (_maxWidth / aspectRatio);
	    }
	    actualRowHeight = innerRowHeight;
	    actualRowWidth = innerRowWidth;

	    LinearLayout.LayoutParams innerRowParams = new LinearLayout.LayoutParams(actualRowWidth, actualRowHeight);
	    innerRowParams.setMargins(0, 0, 0, _bottomMargin);

	    for (int i = 0; i < nbrRounds; i++) {
	      QkRound round = rounds.get(i);
	      addRow(_ctx, innerRowParams, round);
	    }
	}
	
	private void addRow(Context _ctx, LinearLayout.LayoutParams _params, QkRound _round) {
		GameStatusRowView innerWrapper;
		
		// The finished check comes first, so a round that is both current and finished gets the
		// finished view.
		if (_round.isRoundFinished()) {
			innerWrapper = new GameStatusFinishedRowView(_ctx, actualRowHeight, actualRowWidth, _round, user, gameInterface.getOpponent(), gameInterface);
		} else if (gameInterface.getCurrentRound() == _round) {
			innerWrapper = new GameStatusCurrentRowView(_ctx, actualRowHeight, actualRowWidth, _round, user, gameInterface.getOpponent(), gameInterface.isMyTurn(), gameInterface);
		} else {
			innerWrapper = new GameStatusRowView(_ctx, actualRowHeight, actualRowWidth, _round, user, gameInterface.getOpponent(), gameInterface);
			// The user's own give-up or timeout is checked first, so if both sides qualify only
			// the my-turn text is added.
			if (gameInterface.youGaveUp() || gameInterface.youTimedOut()) {
				innerWrapper.addMyTurnText(_ctx);
			} else if (gameInterface.opponentGaveUp() || gameInterface.opponentTimedOut()) {
				innerWrapper.addOpponentTurnText(_ctx);
			} 
		}
		addView(innerWrapper, _params);
	}

	public int getHeightOfBump() {
		// The bump is 30% of the row height, truncated; an 80 px row gives 24.
		return (int) (((float) actualRowHeight) * 0.3);
	}
	
	public LinearLayout getLatestScoreDots(int _id) {
		LinearLayout latestScoreDots = null;

		// The current round counts as latest only once the user has answered in it; otherwise the
		// previous round does. Round numbers map to child index n-1, so current round 3 unanswered
		// gives round 2 and index 1.
		int latestRowRow = gameInterface.getCurrentRound().userHasAnsweredQuestions() ? gameInterface.getCurrentRound().getRoundNbr() : gameInterface.getCurrentRound().getRoundNbr() - 1;

		// For the first round before answering the index is -1, and getChildAt returns null for
		// it, so the method returns null.
		GameStatusRowView latestStatusRow = (GameStatusRowView) getChildAt(latestRowRow - 1);
		
		if (latestStatusRow != null) {
			for (int child = 0; child < latestStatusRow.getChildCount(); child++) {
				View childView = latestStatusRow.getChildAt(child);
				// If several children carry the id, the last one found wins.
				if (childView instanceof LinearLayout && (childView.getId() == _id)) {
					latestScoreDots = (LinearLayout) childView;
				}
			}
		}
		return latestScoreDots;
	}
}
