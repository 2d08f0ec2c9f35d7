package se.brisatra.quizkampen.act.gametable;

/**
 * Told to remove the finished games from the game table.
 */
public interface ClearedGamesListener {
    void clearGames();
}
