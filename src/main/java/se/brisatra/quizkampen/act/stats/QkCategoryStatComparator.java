/*
 * Sorts category statistics so the highest correct frequency comes first, by negating the natural
 * Double comparison.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

public class QkCategoryStatComparator implements Comparator<QkCategoryStats> {

    // Highest correct frequency first
    @Override
    public int compare(QkCategoryStats lhs, QkCategoryStats rhs) {
        Double a = lhs.getCorrectFrequency();
        Double b = rhs.getCorrectFrequency();
        return -a.compareTo(b);
    }
}
