/*
 * Reads JSON values with fixed fallbacks. getFloat gives 1 when the key is absent or not numeric,
 * and getString gives null when the key is absent or JSON null.
 */
package se.brisatra.quizkampen.connection.common;

import org.json.JSONObject;

public class QkJson {

	public static float getFloat(JSONObject json, String key) {
		float value = 1;
		if (json.has(key)) {
			value = (float) json.optDouble(key, 1);
		}
		return value;
	}

	public static String getString(JSONObject json, String key) {
		String value = null;
		if (!json.isNull(key)) {
			value = json.optString(key, null);
		}
		return value;
	}
}
