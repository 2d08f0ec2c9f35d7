/*
 * Orders users by mutual-opponent count, highest first. rhs is compared to lhs, so 5 sorts before
 * 2.
 */
package se.brisatra.quizkampen.act.gametable;

import java.util.Comparator;

import se.brisatra.quizkampen.models.User;

public class RecommendedComparator implements Comparator<User>{

	@Override
	public int compare(User lhs, User rhs) {
		Integer n1=lhs.getnMutualOpponents();
		return new Integer(rhs.getnMutualOpponents()).compareTo(n1);
	}
	

}
