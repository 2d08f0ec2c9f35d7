package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;

public class DeclinedOpponents {
    public static final String PREF_DECLINED_OPPONENTS = "PREF_DECLINED_OPPONENTS";
    public static final String KEY_DECLINED_OPPONENTS = "KEY_DECLINED_OPPONENTS";
    public static final int MAX_DECLINED_OPPONENTS = 20;

    /**
     * The declined list lives in its own private preferences file as one JSON array string.
     */
    private static SharedPreferences getPrefs(Context ctx) {
        return ctx.getSharedPreferences(PREF_DECLINED_OPPONENTS, Context.MODE_PRIVATE);
    }

    public static boolean inArray(ArrayList<User> opponents, long userId) {
        for (User u : opponents) {
            if (u.getId() == userId) return true;
        }
        return false;
    }

    /**
     * Opponents are matched by user id, and one that is already present is left unchanged. The new
     * entry goes first, so the list stays newest-first. Up to MAX_DECLINED_OPPONENTS older entries
     * are kept after it, and the rest drop off the end.
     */
    public static void addDeclinedOpponent(Context ctx, User opponent) {
        SharedPreferences prefs = getPrefs(ctx);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Get old list of declined
        String json = prefs.getString(KEY_DECLINED_OPPONENTS, "[]");
        JSONArray arr = null;
        try {
            arr = new JSONArray(json);
        } catch (JSONException ignored) {}

        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            if (j.optLong("user_id") == opponent.getId()) {
                // Not adding double opponents - they are already declined
                return;
            }
        }

        // Build new opponent
        JSONObject oppJ = new JSONObject();
        try {
            oppJ.put("user_id", opponent.getId());
            oppJ.put("name", opponent.getName());
            oppJ.put("avatar_code", opponent.getAvatarCode());
        } catch (JSONException ignored) {}

        JSONArray newArray = new JSONArray();
        newArray.put(oppJ);

        // Copy existing opponents to new array, but at most MAX_DECLINED_OPPONENTS of them
        for (int i = 0, n = Math.min(arr.length(), MAX_DECLINED_OPPONENTS); i < n; i++) {
            JSONObject j = arr.optJSONObject(i);
            newArray.put(j);
        }

        // Add new declined opponent to saved list
        prefsEditor.putString(KEY_DECLINED_OPPONENTS, newArray.toString());
        // The write is synchronous, so a read straight after this sees the new list.
        prefsEditor.commit();
    }

    /**
     * A null list counts as empty. Contacts come first and opponents after them. Opponents are
     * skipped when they are not human, are blocked, or are already present by id. Contacts are not
     * checked against each other.
     */
    public static ArrayList<User> getBlockCandidates(ArrayList<User> contacts,
                                                     ArrayList<User> blockedUsers,
                                                     ArrayList<Game> recentGames) {
        ArrayList<User> users = new ArrayList<>();

        if (contacts == null) contacts = new ArrayList<>();
        if (blockedUsers == null) blockedUsers = new ArrayList<>();
        if (recentGames == null) recentGames = new ArrayList<>();

        // Add all contacts that are not in the blocked list
        for (User u : contacts) {
            if (!inArray(blockedUsers, u.getId())) {
                users.add(u);
            }
        }

        // Also add all game opponents that are not in contacts or blocked lists
        for (Game g : recentGames) {
            User u = g.getOpponent();
            long userId = u.getId();
            if (!u.isNotHuman() && !inArray(users, userId) && !inArray(blockedUsers, userId)) {
                users.add(u);
            }
        }

        return users;
    }

    /**
     * Returns users in stored order, newest first. addDeclinedOpponent never writes "tagline", so
     * these users get the optString default for it.
     */
    public static ArrayList<User> getDeclinedOpponents(Context ctx) {
        SharedPreferences prefs = getPrefs(ctx);

        // Get list of declined opponents
        String json = prefs.getString(KEY_DECLINED_OPPONENTS, "[]");
        JSONArray arr = null;
        try {
            arr = new JSONArray(json);
        } catch (JSONException ignored) {}

        ArrayList<User> opponents = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.optJSONObject(i);
            User u = new User(j.optLong("user_id"), QkJson.getString(j, "name"), QkJson.getString(j, "avatar_code"), j.optString("tagline"));
            opponents.add(u);
        }

        return opponents;
    }
}
