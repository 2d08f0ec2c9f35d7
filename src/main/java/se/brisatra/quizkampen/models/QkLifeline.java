/*
 * Represents one lifeline use as a type code plus, for some types, the answer indices it removed
 * or guarded. It converts to and from the server's JSON form.
 */
package se.brisatra.quizkampen.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QkLifeline {
	public static final int FREE_LIFELINE_WILDCARD = 0;
	public static final int LIFELINE_5050 = 1;
	public static final int LIFELINE_STATS = 2;
	public static final int LIFELINE_GUARD = 3;

	public static final int LIFELINE_TIME = 4;
	public static final int _LIFELINE_SUPPORT = 4;
	/**
	 * Lists the three supported types: 50/50, stats and guard.
	 */
	public static int[] LIFELINES_SUPPORT = {LIFELINE_5050, LIFELINE_STATS, LIFELINE_GUARD};

	public int type;
	public ArrayList<Integer> removed;
	public ArrayList<Integer> guarded;

	public static QkLifeline fromServerFormat(JSONObject json) {
		QkLifeline ll = new QkLifeline();

		// A missing type reads as 0, the free wildcard; neither list is then created, as with
		// stats or any other type.
		ll.type = json.optInt("type");

		switch (ll.type) {
			case LIFELINE_5050: {
				// The list is created even when the array is absent, so a 50/50 lifeline always
				// has a non-null, possibly empty, removed list.
				ll.removed = new ArrayList<Integer>();
				JSONArray arr = json.optJSONArray("removed");
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						ll.removed.add(arr.optInt(i));
					}
				}
			}
			break;
			case LIFELINE_GUARD: {
				ll.guarded = new ArrayList<Integer>();
				JSONArray arr = json.optJSONArray("guarded");
				if (arr != null) {
					for (int i = 0; i < arr.length(); i++) {
						int o = arr.optInt(i);
						ll.guarded.add(o);
					}
				}
			}
			break;
		}

		return ll;
	}

	public JSONObject toServerFormat() {
		JSONObject ll = new JSONObject();

		try {
			ll.put("type", type);

			switch (type) {
				case LIFELINE_5050: {
					JSONArray removed_o = new JSONArray();
					// A null list is written as an empty array, e.g. a guard lifeline with guarded
					// null gives {"type":3,"guarded":[]}.
					if (removed != null) {
						for (int i = 0; i < removed.size(); i++) {
							removed_o.put(removed.get(i));
						}
					}
					ll.put("removed", removed_o);
				}
				break;
				case LIFELINE_GUARD: {
					JSONArray guarded_o = new JSONArray();
					if (guarded != null) {
						for (int i = 0; i < guarded.size(); i++) {
							guarded_o.put(guarded.get(i));
						}
					}
					ll.put("guarded", guarded_o);
				}
				break;
			}

		} catch (JSONException e) {
		}

		return ll;
	}
}
