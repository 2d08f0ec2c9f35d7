package se.brisatra.quizkampen.act.stats;

import java.util.Comparator;

/**
 * Helper for comparing a TopListItem. Compares an score integer value.
 */
public class TopListValueComparator implements Comparator<TopListItem> {

	@Override
	public int compare(TopListItem lhs, TopListItem rhs) {
		
		// Values must be integer strings; anything else throws NumberFormatException. Higher
		// values sort first.
		Integer l = Integer.valueOf(lhs.getValue());
		Integer r = Integer.valueOf(rhs.getValue());
		
		return r.compareTo(l);
	}

}
