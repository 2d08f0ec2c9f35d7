/*
 * Checks the statistics menu and the top lists reached from the game table's statistics icon.
 * Tests log in by quick start, set up games or friends on the server through ServerPlayer calls,
 * then open the menu with statisticsMenu and assert on the screen dump. twoFinishedGames gives the
 * app's player one loss and one win. rows turns a top list's dump into "position name score"
 * lines, so whole lists can be compared as strings.
 */
package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.stats.FriendsTopListActivity;
import se.brisatra.quizkampen.act.stats.PieChart;
import se.brisatra.quizkampen.act.stats.StatisticsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.act.stats.TopListActivity;
import se.brisatra.quizkampen.act.stats.UserStatisticsActivity;
import se.brisatra.quizkampen.act.stats.WritersTopListActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.jobs.WorkshopJobsTest.ServerPlayer;

/** Statistics and top lists, from the game table's statistics icon. */
public class StatisticsJobsTest extends AppTestCase {

    private void quickStart(String name) {
        boot();
        // The wait lets the game table finish loading before a test taps the statistics icon.
        run("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done", "wait 1500");
    }

    /**
     * Two finished games of the app's player: JgRival challenged it, it answered a round (two of
     * three right, in the first category offered) and gave up; JgLoser challenged it and gave up.
     */
    private void twoFinishedGames() throws Exception {
        // me stands for the app's player: its id is the opponent in both games.
        ServerPlayer me = new ServerPlayer(), rival = new ServerPlayer("JgRival"), loser = new ServerPlayer("JgLoser");
        // The new game's id is nested in the reply's game object.
        long game = rival.call("games/new", "opponent_id", me.id, "mode", 0).getJSONObject("game").getLong("game_id");
        me.call("games/upload_round", "game_id", game, "answers", "[0,0,1]", "cat_choice", 0);
        // The app's player gives up this game, so it counts as a loss; in the next game the
        // challenger gives up, which makes it a win.
        me.call("games/give_up", "game_id", game);
        game = loser.call("games/new", "opponent_id", me.id, "mode", 0).getJSONObject("game").getLong("game_id");
        loser.call("games/give_up", "game_id", game);
    }

    private String statisticsMenu() {
        String screen = run("tap Statistics");
        assertTrue(device.activity() instanceof StatisticsMenuActivity);
        return screen;
    }

    /** The top list's rows as "position name score" lines. */
    private static String rows(String screen) {
        StringBuilder out = new StringBuilder();
        String pos = null, name = null;
        for (String line : screen.split("\n")) {
            String t = line.trim();
            // Takes the text between the first and last double quote on the line; a line without
            // quotes gives an empty value.
            String value = t.contains("\"") ? t.substring(t.indexOf('"') + 1, t.lastIndexOf('"')) : "";
            if (t.startsWith("posText")) pos = value;
            if (t.startsWith("usernameText")) name = value;
            // A row is written at each scoreText line with the latest position and name seen, so
            // the three views must come in that order; a missing earlier field prints as "null".
            if (t.startsWith("scoreText")) out.append(pos).append(' ').append(name).append(' ').append(value).append('\n');
        }
        return out.toString();
    }

    @Test
    public void statisticsMenuOffersTheTopListsAndYourStatistics() {
        quickStart("JgMenu");
        String screen = statisticsMenu();
        for (String row : new String[]{"\"Top lists\"", "\"Quiz of the month\"", "\"Lifeline rating\"", "\"Top list for the country\"", "\"Friends\"", "\"Question writers\""}) {
            assertTrue(row + "\n" + screen, screen.contains(row));
        }
        // Splitting on the row's text gives three pieces when the text occurs twice between other
        // text.
        assertEquals(screen, 3, screen.split("\"Lifeline rating\"").length); // the country's and the friends' lifeline lists
        // Scrolling to item 9 brings the Your statistics row onto the screen so the dump includes
        // it.
        screen = run("scroll basicList 9");
        assertTrue(screen, screen.contains("centerText AppCompatTextView \"Your statistics\""));
    }

    @Test
    public void ownStatisticsShowTheGamesPieRankAndCategories() throws Exception {
        quickStart("JgStats");
        twoFinishedGames();
        statisticsMenu();
        String screen = run("row basicList 9");
        assertTrue(device.activity() instanceof StatisticsActivity);
        assertTrue(screen, screen.contains("numberOfPlayedGamesValueText AppCompatTextView \"2 games\""));
        // One win and one loss give 50% each and no draws.
        assertTrue(screen, screen.contains("winsValueText AppCompatTextView \"50%\"") && screen.contains("lossesValueText AppCompatTextView \"50%\"")
                && screen.contains("drawsValueText AppCompatTextView \"0%\""));
        assertTrue(screen, screen.contains("averageValueText AppCompatTextView \"12.00 points\""));   // 2 of 3 right, over 18 questions

        // the pie: the lost half on the right of the top, the won half on the left
        View root = device.activity().getWindow().getDecorView();
        // The chart view is the first child of its layout container.
        PieChart pie = (PieChart) ((ViewGroup) root.findViewById(R.id.PieChart_layout)).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(drawn));
        int cx = pie.getWidth() / 2, cy = pie.getHeight() / 2;
        // The two samples lie 10 px right and left of the centre, 20 px up; the corner pixel at
        // (1,1) is outside the circle and stays transparent (0).
        assertEquals(root.getResources().getColor(R.color.stats_loss_color), drawn.getPixel(cx + 10, cy - 20));
        assertEquals(root.getResources().getColor(R.color.stats_green_color), drawn.getPixel(cx - 10, cy - 20));
        assertEquals(0, drawn.getPixel(1, 1));

        screen = run("scroll basicList 1");
        // The category name is read from the server's stats for the app's player, so the test
        // works whatever category was offered first; 66% is two of three right.
        String category = new ServerPlayer().call("stats/user_stats").getJSONArray("cat_stats").getJSONObject(0).getString("cat_name");
        assertTrue(screen, screen.contains("categoryNameText CustomFontTextView \"1. " + category + "\"") && screen.contains("\"66%\""));
        // the rank meter: 6th of 9 players (six bots, JgStats, JgRival, JgLoser)
        assertTrue(screen, screen.contains("typefacedTextView1 CustomFontTextView \"\u200E6\"") && screen.contains("typefacedTextView2 CustomFontTextView \"\u200E9\""));
    }

    @Test
    public void resultsPerOpponent() throws Exception {
        quickStart("JgVersus");
        twoFinishedGames();
        statisticsMenu();
        run("row basicList 9");
        String screen = run("row basicList 3");   // "Your statistics: against your friends"
        assertTrue(device.activity() instanceof UserStatisticsActivity);
        assertTrue(screen, screen.contains("opponent_text CustomFontTextView \"JgRival\"\n        wins CustomFontTextView \"0\"\n"
                + "        draws CustomFontTextView \"0\"\n        losses CustomFontTextView \"1\""));
        assertTrue(screen, screen.contains("opponent_text CustomFontTextView \"JgLoser\"\n        wins CustomFontTextView \"1\"\n"
                + "        draws CustomFontTextView \"0\"\n        losses CustomFontTextView \"0\""));
    }

    @Test
    public void countryTopListsForRatingAndLifelineRating() throws Exception {
        quickStart("JgCountry");
        ServerPlayer loser = new ServerPlayer("JgLoser");   // gives up a lifeline game: +10 lifeline rating only
        // The player starts a mode 1 game against the app's player and gives it up at once, so
        // only the lifeline list changes: 1000 in the country list, 1010 in the lifeline list.
        loser.call("games/give_up", "game_id", loser.call("games/new", "opponent_id", new ServerPlayer().id, "mode", 1).getJSONObject("game").getLong("game_id"));
        statisticsMenu();
        String screen = run("tap \"Top list for the country\"");
        assertTrue(device.activity() instanceof TopListActivity);
        // startsWith is used because the list may go on below these five rows.
        assertTrue(screen, rows(screen).startsWith("1 Quizmaster 1350\n2 Hanna 1210\n3 Gustav 1120\n4 Tina 1060\n5 JgCountry 1000\n"));
        run("back");
        screen = run("tap \"Lifeline rating\"");
        assertTrue(screen, screen.contains("topListsubHeader AppCompatTextView \"Top list for lifeline games\""));
        assertTrue(screen, rows(screen).startsWith("1 Quizmaster 1350\n2 Hanna 1210\n3 Gustav 1120\n4 Tina 1060\n5 JgCountry 1010\n"));
    }

    @Test
    public void friendsTopListUsesTheFacebookFriendsWhenConnected() {
        boot();
        run("tap facebookButton", "type usernameEditText JgFacebook", "tap OK", "wait 1500");
        statisticsMenu();
        String screen = run("tap Friends");
        assertTrue(device.activity() instanceof FriendsTopListActivity);
        // the Facebook stand-in's friends 100000000000002/3/4 are Gustav, Hanna and Ivar
        assertEquals("1 Hanna 1210\n2 Gustav 1120\n3 JgFacebook 1000\n4 Ivar 980\n", rows(screen));
    }

    @Test
    public void friendsTopListWithoutFacebookShowsTheGameFriends() {
        quickStart("JgPlain");
        // The app's player adds the new player as a game friend on the server; both start at 1000,
        // and players who are not friends stay off the list.
        new ServerPlayer().call("users/add_friend", "user_id", new ServerPlayer("JgBuddy").id);
        statisticsMenu();
        String screen = run("tap Friends");
        assertEquals("1 JgPlain 1000\n2 JgBuddy 1000\n", rows(screen));
        assertFalse(screen, screen.contains("Hanna"));
    }

    @Test
    public void questionWritersTopList() {
        quickStart("JgReader");
        statisticsMenu();
        String screen = run("tap \"Question writers\"");
        assertTrue(device.activity() instanceof WritersTopListActivity);
        // The whole list is compared, so a change in the order of players with equal counts also
        // fails the test.
        assertEquals("1 Ivar 4\n2 Gustav 3\n3 Hanna 3\n4 Quizmaster 3\n5 Tina 2\n6 Bosse 2\n", rows(screen));
    }
}
