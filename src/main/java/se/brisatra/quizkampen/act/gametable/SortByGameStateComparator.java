package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.GameState;

/**
 * Compare two games by sorting order
 *
 */
public class SortByGameStateComparator implements Comparator<GameTableCell> {
    @Override
    public int compare(GameTableCell lhs, GameTableCell rhs) {
        GameState lastate = lhs.getGameState();
        GameState rhstate = rhs.getGameState();
        GameTableCellType lhstype = lhs.getGameTableCellType();
        GameTableCellType rhstype = rhs.getGameTableCellType();
        int rc = 0;

        // A PLAY_BUTTON cell sorts ahead of every other cell.
        if (lhstype == GameTableCellType.PLAY_BUTTON) {
            rc = -1;
        } else if (rhstype == GameTableCellType.PLAY_BUTTON) {
            rc = 1;
        } else {
            // Main comparison: on GameState
            rc = lastate.compareTo(rhstate);

            // Further compare type if it's on OPPONENT_TURN
            if (rc == 0 && lastate == GameState.OPPONENT_TURN) {
                // Cells that have no game all report OPPONENT_TURN, so the type is what orders
                // them.
                rc = lhstype.compareTo(rhstype);
            }

            // Then compare on elapsed time
            if (rc == 0) {
                // Smaller elapsed time sorts first.
                rc = new Integer(lhs.getQkGame().getElapsedTime()).compareTo(rhs.getQkGame().getElapsedTime());
            }

            // Last shot, compare on ID
            if (rc == 0) {
                // The id ends ties, so two distinct games never compare equal.
                rc =  Long.valueOf(lhs.getQkGame().getId()).compareTo(rhs.getQkGame().getId());
            }

        }
        return rc;
    }


}
