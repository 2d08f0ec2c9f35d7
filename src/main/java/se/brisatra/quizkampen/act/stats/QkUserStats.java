/*
 * Holds a user's overall game statistics, per-category results and mode entries, set either as
 * empty lists and zero values or all at once by the long constructor, with no setters afterwards.
 * Plain getters return the stored values, and the String variants turn them into display text:
 * percentages with a "%" sign, counts followed by a label the caller supplies, the ranking against
 * the user total, and mean points to two decimals.
 */
package se.brisatra.quizkampen.act.stats;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QkUserStats {

    /**
     * Position among nUsers; the two are shown together by getRankingString.
     */
    private int ranking;
    private int nUsers;
    private final List<QkCategoryStats> categoryStats;
    private final List<QkUserModeStats> modes;
    private int nApprovedQuestions;
    private int nGamesLost;
    private int nGamesWon;
    private int nGamesTied;
    private int nGamesPlayed;
    private int nPerfectGames;
    private int nQuestionsAnswered;
    private int nQuestionsCorrect;
    private int rating;
    private int ratingLifeline;
    private double meanPoints;
    /**
     * Whole-number percentages are stored as passed in and are not computed from the game counts.
     */
    private int winPercentage;
    private int lossPercentage;
    private int drawPercentage;
    private int nSubmittedQuestions;

    public QkUserStats() {
        categoryStats = new ArrayList<>();
        modes = new ArrayList<>();
    }

    /**
     * Both lists are kept by reference rather than copied, so changes the caller later makes to
     * categoryStats show through getCategoryStats.
     */
    public QkUserStats(int ranking, int nUsers, ArrayList<QkCategoryStats> categoryStats, int nApprovedQuestions, int nGamesLost, int nGamesWon, int nGamesTied, int nGamesPlayed, int nPerfectGames, int nQuestionsAnswered, int nQuestionsCorrect, int rating, int ratingLifeline, double meanPoints, int winPercentage, int lossPercentage, int drawPercentage, int nSubmittedQuestions, ArrayList<QkUserModeStats> modes) {
        this.ranking = ranking;
        this.nUsers = nUsers;
        this.categoryStats = categoryStats;
        this.nApprovedQuestions = nApprovedQuestions;
        this.nGamesLost = nGamesLost;
        this.nGamesWon = nGamesWon;
        this.nGamesTied = nGamesTied;
        this.nGamesPlayed = nGamesPlayed;
        this.nPerfectGames = nPerfectGames;
        this.nQuestionsAnswered = nQuestionsAnswered;
        this.nQuestionsCorrect = nQuestionsCorrect;
        this.rating = rating;
        this.ratingLifeline = ratingLifeline;
        this.meanPoints = meanPoints;
        this.winPercentage = winPercentage;
        this.lossPercentage = lossPercentage;
        this.drawPercentage = drawPercentage;
        this.modes = modes;
        this.nSubmittedQuestions = nSubmittedQuestions;
    }

    /**
     * Returns the stored list itself, so sorting it, for example with QkCategoryStatComparator,
     * reorders this object's list.
     */
    public List<QkCategoryStats> getCategoryStats() {
        return categoryStats;
    }

    /**
     * Appends "%" to the stored value, so 25 gives "25%"; the loss and win variants work the same
     * way.
     */
    public String getDrawPercentString() {
        return drawPercentage +"%";
    }

    public int getDrawPercentage() {
        return drawPercentage;
    }

    public String getLossPercentString() {
        return lossPercentage +"%";
    }

    public int getLossPercentage() {
        return lossPercentage;
    }

    public double getMeanPoints() {
        return meanPoints;
    }

    /**
     * The format argument is a unit label placed after a space in the non-Arabic branch.
     */
    public String getMeanPointsString(String format) {
        DecimalFormat df;
        if (Locale.getDefault().getLanguage().equals("ar")) {
            // Arabic: English digits, no unit suffix
            return String.format(Locale.ENGLISH, "%.2f", meanPoints);
        } else {
            // DecimalFormat takes its separator from the default locale and rounds half-even to
            // two places, so 12.5 with "points" gives "12.50 points" in English or "12,50 points"
            // in Swedish.
            df = new DecimalFormat("0.00");
            return df.format(meanPoints) + " " + format;
        }
    }

    public int getRanking() {
        return ranking;
    }

    public String getRankingString() {
        // With ranking 42 and nUsers 1000 this gives "42/1000".
        return ranking + "/" + nUsers;
    }

    public int getRating() {
        return rating;
    }

    public int getRatingLifeline() {
        return ratingLifeline;
    }

    public String getWinPercentString() {
        return winPercentage + "%";
    }

    public int getWinPercentage() {
        return winPercentage;
    }

    public int getnApprovedQuestions() {
        return nApprovedQuestions;
    }

    public int getnGamesLost() {
        return nGamesLost;
    }

    public int getnGamesPlayed() {
        return nGamesPlayed;
    }

    /**
     * With 7 games played and the label "games" this gives "7 games"; getnPerfectGamesString works
     * the same way.
     */
    public String getnGamesPlayedString(String games) {
        return nGamesPlayed+" "+games;
    }

    public int getnGamesTied() {
        return nGamesTied;
    }

    public int getnGamesWon() {
        return nGamesWon;
    }

    public int getnPerfectGames() {
        return nPerfectGames;
    }

    public String getnPerfectGamesString(String perfect) {
        return nPerfectGames+" "+perfect;
    }

    public int getnQuestionsAnswered() {
        return nQuestionsAnswered;
    }

    public int getnQuestionsCorrect() {
        return nQuestionsCorrect;
    }

    public int getnSubmittedQuestions() {
        return nSubmittedQuestions;
    }

    public int getnUsers() {
        return nUsers;
    }
}
