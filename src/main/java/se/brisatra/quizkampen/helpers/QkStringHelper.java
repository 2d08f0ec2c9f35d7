/*
 * Strips or detects the case-insensitive "#hara#" and "#bold#" text markers; null input is passed
 * through as null or treated as false.
 */
package se.brisatra.quizkampen.helpers;

public class QkStringHelper {
	private static final String harabara = "#hara#";
	private static final String bold = "#bold#";
	
	/**
	 * Removes the #hara# and #bold# markers, ignoring case.
	 */
	public static String filterString(String data) {
		if (data != null) {
			return data.replaceAll("(?i)" + harabara, "").replaceAll("(?i)" + bold, "");
		}
		return null;
	}

	public static boolean isBold(String string) {
		// Lowercasing the input makes this match any case of the lowercase marker.
		return string != null && string.toLowerCase().contains(bold);
	}
	
	public static boolean isHarabara(String string) {
		return string != null && string.toLowerCase().contains(harabara);
	}
}
