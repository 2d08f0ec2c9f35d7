package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;

public class StartJobsTest extends AppTestCase {

    private static final String GAME_TABLE_ALONE = "== activity act.gametable.GameTableActivity\n";


    /** A fresh install shows the start screen; a logged-in player's launch opens his game table. */
    @Test
    public void launcherRoutesALoggedInPlayerToHisGameTable() {
        String screen = boot();
        assertTrue(screen, screen.contains("== activity act.login.MainActivity\n") && screen.contains("quickStartButton"));

        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done", "back");
        screen = run("launch");

        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("usernameText CustomFontTextView \"Anna\""));
        assertEquals(screen, 2, screen.split("toolbar_logo").length);
        long userId = new DatabaseHandler(device.activity()).getSettings().getCurrentUserID();
        assertEquals(userId, device.activity().getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, -1));
    }

    /**
     * Quick start: a name and the tutorial's OK create the account and open its game table,
     * where the new player's tutorials show: the game table's once, then the new-game screen's.
     */
    @Test
    public void quickStartWithANameOpensTheGameTableAndItsTutorials() {
        TutorialSeenStore.clearTutorial(RuntimeEnvironment.getApplication());
        boot();
        String screen = run("tap quickStartButton", "wait 2000", "type usernameEditText Bertil", "tap OK", "wait 2000");

        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("usernameText CustomFontTextView \"Bertil\""));
        DatabaseHandler db = new DatabaseHandler(device.activity());
        assertEquals("Bertil", db.getUser(db.getSettings().getCurrentUserID()).getName());
        assertTrue(screen, screen.contains("\"Tap here to start a new game.\""));

        screen = run("tap \"Start a new game\"", "wait 2000"); // the tutorial lets the tap through to what it points at
        assertTrue(screen, screen.contains("act.newgame.NewGameActivity") && screen.contains("\"Play against a random opponent.\""));
        screen = run("tap \"Random opponent\"", "tap Classic", "wait 1500");
        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("\"Your turn against\"")
                && !screen.contains("Tap here to start a new game."));
    }
}
