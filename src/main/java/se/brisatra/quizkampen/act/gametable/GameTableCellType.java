package se.brisatra.quizkampen.act.gametable;

/**
 * Kind of a game table row. The ordinal is the list's view type, and OPPONENT_TURN sorts before
 * WAITING_ACCEPT among cells that report the same game state.
 */
public enum GameTableCellType {
    MY_TURN, OPPONENT_TURN, WAITING_ACCEPT, FINISHED, RECOMMENDED_OPPONENT, PLAY_BUTTON
}
