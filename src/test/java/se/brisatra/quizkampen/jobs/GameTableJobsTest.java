package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.act.stats.StatisticsActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.stubserver.StubGameServer;

/**
 * The game table. Other players are made through the stand-in server's own HTTP API: they
 * challenge, play and give up as people on other phones would; a push then tells the device.
 * A tall screen keeps every section of the table on it.
 */
@Config(qualifiers = "w400dp-h1400dp")
public class GameTableJobsTest extends AppTestCase {

    private static String[] player(String name) throws Exception {
        String[] p = {null};
        api(p, "users/create", "name", name, "password", "secret");
        return p;
    }

    private static long id(String[] player) throws Exception {
        return api(player, "games/active").getJSONObject("user").getLong("user_id");
    }

    private static JSONArray games(String[] player) throws Exception {
        return api(player, "games/active").getJSONObject("user").getJSONArray("games");
    }

    /** from challenges to; returns the game id. */
    private static long challenge(String[] from, String[] to) throws Exception {
        return api(from, "games/new", "opponent_id", String.valueOf(id(to)), "mode", "0").getJSONObject("game").getLong("game_id");
    }

    /** Plays an accepted challenge to its end: the challenged player answers right, the challenger wrong. */
    private static void playToTheEnd(String[] challenged, String[] challenger, long game) throws Exception {
        int[][] turns = {{0, 3}, {1, 6}, {0, 9}, {1, 12}, {0, 15}, {1, 18}, {0, 18}}; // who, answers so far
        for (int[] t : turns) {
            StringBuilder answers = new StringBuilder("[");
            for (int k = 0; k < t[1]; k++) answers.append(k == 0 ? "" : ",").append(t[0]);
            api(t[0] == 0 ? challenged : challenger, "games/upload_round", "game_id", String.valueOf(game),
                    "answers", answers.append(']').toString(), "cat_choice", "0");
        }
    }

    /** Starts the app and quick-starts as name; returns that player's session, read from the app's cookie store. */
    private String[] quickStart(String name) {
        boot();
        String screen = settled("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done");
        assertTrue(screen, screen.contains("GameTableActivity"));
        return new String[]{QkSettingsHelper.getAuthCookie(device.activity()).getValue()};
    }

    /** Another player challenges me, I accept, they lose the game; the push shows its result. */
    private String wonGameAgainst(String[] me, String name) throws Exception {
        String[] other = player(name);
        long game = challenge(other, me);
        String screen = settled("push message_text=" + name + " g=0");
        assertTrue(screen, screen.contains(name + " challenges you!"));
        run("tap YES");
        playToTheEnd(me, other, game);
        return settled("push message_text=" + name + " g=" + game);
    }

    private boolean spinning() {
        View swipe = device.activity().findViewById(R.id.swipe);
        return swipe instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) swipe).isRefreshing();
    }

    /**
     * Runs the commands, then lets the device go on until the game table is on top with its
     * spinner stopped: the table takes one refresh at a time, and a slow machine may still be
     * waiting for a reply when a command's screen is printed. Returns the screen then.
     */
    private String settled(String... commands) {
        run(commands);
        String screen = run("wait 400"); // what a reply shows, a dialog slides in 300 ms later
        for (int i = 0; i < 40 && (!(device.activity() instanceof GameTableActivity) || spinning()); i++) screen = run("wait 250");
        return screen;
    }

    @Test
    public void tableShowsHeaderAndSections() throws Exception {
        String[] anna = quickStart("Anna");
        String[] bea = player("Bea"), cleo = player("Cleo");
        challenge(anna, bea);
        api(cleo, "games/give_up", "game_id", String.valueOf(challenge(cleo, anna)));
        String screen = settled("push message_text=news g=0");
        String[] inOrder = {"avatarImage", "Logged in as", "usernameText CustomFontTextView \"Anna\"", "Start a new game",
                "Your turn against Everyone", "Waiting for opponent", "Waiting for 1 players",
                "Finished games", "Remove finished games", "Your opponent gave up.", "against Cleo"};
        int at = 0;
        for (String s : inOrder) {
            at = screen.indexOf(s, at);
            assertTrue(s + " in\n" + screen, at >= 0);
        }
        screen = run("tap Waiting for 1 players", "wait 500"); // a dialog slides in after 300 ms
        assertTrue(screen, screen.contains("(on top)") && screen.contains("Bea"));
    }

    @Test
    public void refreshByPushPullAndButtonStopsTheSpinner() throws Exception {
        String[] anna = quickStart("Anna");
        challenge(player("Bea"), anna);
        String screen = settled("push message_text=Bea g=0"); // a push right after the start's own refresh
        assertTrue(screen, screen.contains("Bea challenges you!"));
        assertFalse(spinning());
        run("tap YES");
        challenge(player("Cleo"), anna);
        screen = run("refresh"); // a pull within refresh_frequency (10 s) of the last full refresh asks nothing
        assertFalse(screen, screen.contains("Cleo challenges you!"));
        assertFalse(spinning());
        screen = settled("wait 10000", "tap Refresh");
        assertTrue(screen, screen.contains("Cleo challenges you!"));
        assertFalse(spinning());
    }

    @Test
    public void tappingAGameOpensItsStatusScreen() throws Exception {
        String[] anna = quickStart("Anna");
        long game = api(anna, "games/new_random", "mode", "0").getJSONObject("game").getLong("game_id");
        settled("push message_text=x g=" + game);
        String screen = run("tap Your turn against");
        assertTrue(screen, device.activity() instanceof GameActivity);
        assertEquals(game, device.activity().getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, -1));
    }

    @Test
    public void invitationYesMakesItMyTurnAndNoDeclinesIt() throws Exception {
        String[] anna = quickStart("Anna");
        String[] bea = player("Bea"), cleo = player("Cleo");
        challenge(bea, anna);
        challenge(cleo, anna);
        String screen = settled("push message_text=x g=0");
        assertTrue(screen, screen.contains("Bea challenges you!") && screen.indexOf("Cleo challenges you!") > screen.indexOf("Bea challenges you!"));
        screen = run("tap YES"); // Cleo's, on top
        assertTrue(screen, screen.contains("Your turn against") && screen.contains("\"Cleo 0-0 Anna\""));
        screen = run("tap NO"); // Bea's
        assertFalse(screen, screen.contains("challenges you!") || screen.contains("Bea"));
        assertEquals(-1, games(bea).getJSONObject(0).getInt("state"));
        DatabaseHandler db = new DatabaseHandler(device.activity());
        assertEquals(1, db.getGames(db.getUser(id(anna))).size()); // Bea's is gone from the phone too
    }

    @Test
    public void clearButtonClearsFinishedGames() throws Exception {
        String[] anna = quickStart("Anna");
        String[] bea = player("Bea");
        api(bea, "games/give_up", "game_id", String.valueOf(challenge(bea, anna)));
        String screen = settled("push message_text=x g=0");
        assertTrue(screen, screen.contains("Finished games") && screen.contains("against Bea"));
        screen = run("tap Remove finished games");
        assertFalse(screen, screen.contains("Finished games") || screen.contains("against Bea"));
        screen = settled("push message_text=x g=0");
        assertFalse(screen, screen.contains("against Bea"));
    }

    @Test
    public void gameFinishedDialogShowsResultAndOpensStatisticsOrBrag() throws Exception {
        String[] anna = quickStart("Anna");
        String screen = wonGameAgainst(anna, "Bea");
        assertTrue(screen, screen.contains("Game finished") && screen.contains("18 - 0") && screen.contains("You won against Bea!")
                && screen.contains("+10 p") && screen.contains("REMATCH"));
        // the phone has apps to share pictures in: the dialog offers to brag, and the brag screen lists them
        screen = run("tap BRAG", "wait 500");
        assertTrue(screen, device.activity() instanceof BragActivity && screen.contains("\"Twitter\"") && screen.contains("\"Instagram\""));
        screen = settled("back", "wait 1000", "back", "wait 500", "back"); // the brag screen, the game's result on it, the game
        assertTrue(screen, device.activity() instanceof GameTableActivity);
        // without them it offers the statistics instead
        for (String app : new String[] {"com.facebook.katana", "com.twitter.android", "com.instagram.android"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(new ComponentName(app, app + ".ShareActivity"));
        }
        screen = wonGameAgainst(anna, "Cleo");
        assertTrue(screen, screen.contains("You won against Cleo!"));
        assertTrue(run("tap YOUR STATISTICS").contains("StatisticsActivity")); // the premium app has premium features
        assertTrue(device.activity() instanceof StatisticsActivity);
    }

    @Test
    public void recommendedOpponentAddFriendAndPlay() throws Exception {
        String[] anna = quickStart("Anna");
        String quiz = api(anna, "games/active").getJSONObject("user").getJSONArray("quizzes").getJSONObject(0).getString("quiz_id");
        api(anna, "quiz/answers", "quiz_id", quiz, "answers", "[]", "give_up", "1"); // no game is my turn now
        String screen = settled("push message_text=x g=0");
        assertTrue(screen, screen.contains("Recommended opponents") && screen.contains("\"Quizmaster\""));
        run("tap Quizmaster", "wait 300");
        screen = run("tap Add friend", "wait 300");
        assertEquals("Quizmaster", api(anna, "games/active").getJSONObject("user").getJSONArray("friends").getJSONObject(0).getString("name"));
        assertTrue(screen, screen.contains("\"Hanna\"") && !screen.contains("\"Quizmaster\""));
        run("tap Hanna", "wait 300", "tap Play");
        screen = settled("tap Classic");
        assertTrue(screen, screen.contains("Your turn against") && screen.contains("\"Hanna\""));
        assertEquals("Hanna", games(anna).getJSONObject(0).getJSONObject("opponent").getString("name"));
    }

    @Test
    public void cornerButtonOpensTheWebPage() throws Exception {
        quickStart("Anna");
        String screen = run("tap CornerButton");
        assertTrue(screen, device.activity() instanceof QkWebActivity);
        assertTrue(device.activity().getIntent().getStringExtra("KEY_URL").endsWith("/static/news.html"));
    }

    @Test
    public void promoCornerOpensThePromo() throws Exception {
        StubGameServer.setCornerAction("fullscreen_promo");
        quickStart("Anna");
        String screen = run("wait 500", "tap CornerButton", "wait 500"); // the corner shows once the promo's picture is in
        assertTrue(screen, screen.contains("Quiz night") && screen.contains("Read more"));
        screen = run("tap ImageView", "wait 500"); // its close button
        assertFalse(screen, screen.contains("Quiz night"));
        screen = run("tap CornerButton", "wait 500", "tap Read more");
        assertTrue(screen, screen.contains("outside the app: Intent { act=android.intent.action.VIEW dat=http://127.0.0.1:8787/"));
    }

    @Test
    public void inactiveOpponentDialogLeadsToShare() throws Exception {
        String[] anna = quickStart("Anna");
        wonGameAgainst(anna, "Dora");
        StubGameServer.setLastSeenDaysAgo("Dora", 30);
        run("tap REMATCH");
        String screen = settled("tap Classic", "wait 500");
        assertEquals(0, games(anna).getJSONObject(0).getInt("state")); // the rematch's challenge is sent
        assertTrue(screen, screen.contains("Inactive player") && screen.contains("Dora has not played for a while."));
        screen = run("wait 4000", "tap YES"); // the table opens at most one screen in 4 s (the mode selector was the last)
        assertTrue(screen, device.activity() instanceof ShareActivity);
        screen = settled("back");
        assertFalse(screen, screen.contains("Inactive player")); // asked once
        screen = settled("wait 4000", "tap Start a new game", "back");
        assertTrue(screen, device.activity() instanceof GameTableActivity);
        assertFalse(screen, screen.contains("Inactive player"));
    }
}
