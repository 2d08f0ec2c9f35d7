package se.brisatra.quizkampen.act.stats;

import java.util.ArrayList;

/**
 * One game mode's counters of a user's statistics, with that mode's category stats.
 */
public class QkUserModeStats {
    public int nGamesLost;
    public int nGamesTied;
    public int nGamesWon;
    public int nGamesPlayed;
    public int nPerfectGames;
    public int nQuestionsAnswered;
    public int nQuestionsCorrect;
    public ArrayList<QkCategoryStats> categoryStats;
}
