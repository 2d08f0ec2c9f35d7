package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;


import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.database.DatabaseHandler;

public class StartJobsTest extends AppTestCase {

    private static final String GAME_TABLE_ALONE = "== activity act.gametable.GameTableActivity\n";


    /** J1: a fresh install shows the start screen; a logged-in player's launch opens his game table. */
    @Test
    public void launcherRoutesALoggedInPlayerToHisGameTable() {
        String screen = boot();
        assertTrue(screen, screen.contains("== activity act.login.MainActivity\n") && screen.contains("quickStartButton"));

        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done", "back");
        screen = run("launch");

        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("usernameText CustomFontTextView \"Anna\""));
        long userId = new DatabaseHandler(device.activity()).getSettings().getCurrentUserID();
        assertEquals(userId, device.activity().getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, -1));
    }

    /** J2: quick start: a name and the tutorial's OK create the account and open its game table. */
    @Test
    public void quickStartWithANameOpensTheGameTable() {
        boot();
        String screen = run("tap quickStartButton", "wait 2000", "type usernameEditText Bertil", "tap OK");

        assertTrue(screen, screen.contains(GAME_TABLE_ALONE) && screen.contains("usernameText CustomFontTextView \"Bertil\""));
        DatabaseHandler db = new DatabaseHandler(device.activity());
        assertEquals("Bertil", db.getUser(db.getSettings().getCurrentUserID()).getName());
    }
}
