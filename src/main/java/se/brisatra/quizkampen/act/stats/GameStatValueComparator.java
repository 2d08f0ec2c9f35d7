/*
 * Orders statistics items by total number of games, largest first, by comparing b's count against
 * a's.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

public class GameStatValueComparator implements Comparator<UserStatisticsListItem> {

    @Override
    public int compare(UserStatisticsListItem a, UserStatisticsListItem b) {

        Integer a_val = a.getTotalNofGames();
        return Integer.valueOf(b.getTotalNofGames()).compareTo(a_val);
    }

}
