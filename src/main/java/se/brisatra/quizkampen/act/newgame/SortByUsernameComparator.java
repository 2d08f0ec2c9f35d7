/*
 * Sorts users alphabetically by name, ignoring case by lowercasing both names before comparing
 * them.
 */
package se.brisatra.quizkampen.act.newgame;

import java.util.Comparator;

import se.brisatra.quizkampen.models.User;

public class SortByUsernameComparator implements Comparator<User> {
    @Override
    public int compare(User o1, User o2) {
        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
    }
}
