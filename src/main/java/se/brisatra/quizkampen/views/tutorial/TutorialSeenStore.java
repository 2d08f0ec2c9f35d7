/*
 * Counts, for each tutorial id, how many times the tutorial has been dismissed, and keeps the
 * counts in a private SharedPreferences file. An id that was never written reads as 0,
 * setTutorialSeen adds one, and clearTutorial resets every id at once.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialSeenStore
{
    private static final String TUTORIAL_STATUS = "tutorial_status";
    private static final String TUTORIAL_STATUS_KEY = "t_";

    public static void clearTutorial(Context ctx)
    {
        ctx.getSharedPreferences(TUTORIAL_STATUS, 0).edit().clear().apply();
    }

    public static int getTutorialSeen(Context ctx, int id)
    {
        return ctx.getSharedPreferences(TUTORIAL_STATUS, 0).getInt(keyForTutorial(id), 0);
    }

    private static String keyForTutorial(int id)
    {
        // For example, id 20 gives the key "t_20".
        return TUTORIAL_STATUS_KEY + String.valueOf(id);
    }

    public static void setTutorialSeen(Context ctx, int id)
    {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(TUTORIAL_STATUS, 0).edit();
        // Read, increment, write; apply saves to storage asynchronously.
        int seen = getTutorialSeen(ctx, id);
        seen++;
        editor.putInt(keyForTutorial(id), seen);
        editor.apply();
    }
}
