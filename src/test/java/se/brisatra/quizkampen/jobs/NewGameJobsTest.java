/*
 * Drives the app's new-game screens as a person would, through the text commands that run() and
 * boot() send to the device, and checks each job both in the printed screen dump and in the app's
 * database. quickStart registers a player and lands on the game table; me(), games() and rows()
 * then read the current user, their games and the table's row texts. otherPhone lets a second
 * player act on the server with his own session cookie, which sets up blocks and opponents before
 * the app is tapped.
 */
package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.stubserver.StubGameServer;

/** New games: each job from the app's start on the device. */
public class NewGameJobsTest extends AppTestCase {

    /** The app's dialogs animate in and out 300 ms after the tap, later than the device settles: a person waits. */
    private static final String DIALOG = "wait 700";

    private void quickStart(String name) {
        String start = boot();
        // The done key submits the typed name; the boot dump is put before the screen dump in the
        // failure message so a failed start shows the whole path.
        String screen = run("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done");
        assertTrue(start + screen, screen.contains("act.gametable.GameTableActivity"));
    }

    private User me() {
        // Needs a finished quick start: the current user id comes from the saved settings, and
        // that id then picks the user.
        DatabaseHandler db = new DatabaseHandler(device.activity());
        return db.getUser(db.getSettings().getCurrentUserID());
    }

    /** The texts of each row of a list, as a person scrolling through it reads them ("|" between texts). */
    private List<String> rows(int listId) {
        // Assumes the activity holds a ListView with this id; a cast error means the wrong screen.
        ListView list = (ListView) device.activity().findViewById(listId);
        List<String> rows = new ArrayList<>();
        // Each row is built from a fresh adapter view (no view to reuse), so rows scrolled off
        // screen are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row starts with "|" and each text is followed by one, e.g. texts "Your turn
            // against" and "Tina" give "|Your turn against|Tina|", which lets onTheTable match
            // whole texts by substring.
            StringBuilder texts = new StringBuilder("|");
            texts(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder out) {
        // A view that is not visible hides its whole subtree, as it would from a person.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        // Depth-first in child order; for a view that is not a ViewGroup the loop runs zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The player's games ("opponent/mode") as the server sent them; the monthly quiz left out. */
    private List<String> games() {
        List<String> games = new ArrayList<>();
        for (Game g : new DatabaseHandler(device.activity()).getGames(me())) {
            // Mode is the game's number, e.g. a Classic game against Tina gives "Tina/0".
            if (g instanceof QkGame) games.add(g.getOpponent().getName() + "/" + g.getMode());
        }
        return games;
    }

    /** Whether the game table shows a row with this text. */
    private boolean onTheTable(String text) {
        // R.id.list is only the game table's list while the table is the current activity.
        assertTrue(device.activity() instanceof GameTableActivity);
        for (String row : rows(R.id.list)) if (row.contains(text)) return true;
        return false;
    }

    /** Another person's phone calling the server (with his session cookie, if any); returns the session it gets. */
    static String otherPhone(String session, String path, String form) throws Exception {
        // The response body is never read; only the session cookie matters.
        HttpURLConnection c = post(path, form, session);
        String cookie = c.getHeaderField("Set-Cookie");
        c.disconnect();
        // Keeps the cookie's name=value part, e.g. "a=b; Path=/" gives "a=b"; with no new cookie
        // the passed session, or null, is returned.
        return cookie == null ? session : cookie.split(";")[0];
    }

    @Test
    public void randomOpponentThroughTheModeSelectorAppearsOnTheTable() {
        quickStart("Rita");
        // A new player starts with no games.
        assertTrue(games().isEmpty());
        run("tap \"Start a new game\"");
        String screen = run("tap \"Random opponent\"");
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity") && screen.contains("Classic"));
        // The wait lets the new-game request come back and be saved before the database is read.
        run("tap Lifelines", "wait 1500");
        List<String> games = games();
        assertEquals(games.toString(), 1, games.size());
        assertTrue(games.get(0), games.get(0).endsWith("/1")); // the lifelines mode went to the server and came back
        // The opponent's name is the part of the games() entry before "/".
        assertTrue(rows(R.id.list).toString(), onTheTable("|Your turn against|" + games.get(0).split("/")[0] + "|"));
    }

    @Test
    public void searchShowsHitsChallengesAddsFriendAndSaysWhenNothingIsFound() {
        quickStart("Sara");
        run("tap \"Start a new game\"", "tap \"Find opponent\"");
        String screen = run("type search_src_text nobody-like-this", "key search_src_text search");
        // A search with no hits shows the empty-result text.
        assertTrue(screen, screen.contains("noResultText AppCompatTextView \"No players found\""));
        screen = run("type search_src_text Tina", "key search_src_text search");
        assertTrue(screen, screen.contains("centerText AppCompatTextView \"Tina\"") && !screen.contains("No players found"));

        run("tap \"Add friend\"");
        User me = me();
        List<User> friends = new DatabaseHandler(device.activity()).getFriends(me.getId());
        // The added friend is saved on the phone at once.
        assertEquals("Tina", friends.get(0).getName());

        // Tapping a hit's name challenges that player through the mode selector.
        screen = run("tap centerText");
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity"));
        run("tap Classic", "wait 1500");
        // Classic is sent as mode 0.
        assertEquals("[Tina/0]", games().toString());
        assertTrue(rows(R.id.list).toString(), onTheTable("|Your turn against|Tina|"));
    }

    @Test
    public void aSecondGameAgainstTheSameOpponentAndAChallengeTheServerRefusesAreTold() throws Exception {
        // Bertil's session cookie is kept for his later calls.
        String bertil = otherPhone(null, "users/create", "name=Bertil&password=0123456789abcdef");
        quickStart("Olle");
        // Bertil blocks Olle by Olle's user id, so the server refuses Olle's challenge below.
        otherPhone(bertil, "users/add_blocked", "user_id=" + me().getId());

        // the server refuses: its popup shows on the mode selector, closing it goes back
        run("tap \"Start a new game\"", "tap \"Find opponent\"", "type search_src_text Bertil", "key search_src_text search", "tap centerText");
        String screen = run("tap Classic", "wait 1500");
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity") && screen.contains("You cannot play against Bertil."));
        screen = run("tap ImageView", DIALOG); // the popup's close button
        assertTrue(screen, screen.contains("== activity act.newgame.SearchUserAddActivity"));
        // A refused challenge saves no game.
        assertTrue(games().isEmpty());

        // a running game: a second challenge is not sent. The app opens a second screen within 4 s
        // only after a result came back (QkBackgroundActivity), and the selector sends none: a person waits.
        screen = run("wait 4000", "type search_src_text Tina", "key search_src_text search", "tap centerText", "tap Classic", "wait 1500");
        // The Tina game is accepted and saved, giving the running game the next challenge meets.
        assertEquals(screen, "[Tina/0]", games().toString());
        run("tap \"Start a new game\"", "tap \"Find opponent\"", "type search_src_text Tina", "key search_src_text search");
        screen = run("tap centerText", DIALOG);
        // The app refuses before the selector opens, so no request is made.
        assertTrue(screen + games(), screen.contains("You are already playing against Tina.") && !screen.contains("QkGameModeSelectorActivity"));
        assertEquals("[Tina/0]", games().toString());
    }

    @Test
    public void friendListChallengesRemovesAndGiftsPremiumUnpaid() throws Exception {
        // Only Bertil's account is needed here, not his session.
        otherPhone(null, "users/create", "name=Bertil&password=0123456789abcdef");
        quickStart("Frida");
        // Back leaves the search for the new-game screen, whose list shows the friend.
        run("tap \"Start a new game\"", "tap \"Find opponent\"", "type search_src_text Bertil", "key search_src_text search",
                "tap \"Add friend\"", "back");
        String screen = run("scroll basicList 8");
        assertTrue(screen, screen.contains("centerText AppCompatTextView \"Bertil\""));

        // gift premium: the store stand-in answers unpaid, nothing is given
        screen = run("tap GiftPremiumButton", DIALOG);
        assertTrue(screen, screen.contains("YES ($2.99)"));
        screen = run("tap \"YES ($2.99)\"", DIALOG);
        // The dump line ending right after the button's name is read as enabled.
        assertTrue(screen, screen.contains("act.newgame.NewGameActivity") && screen.contains("GiftPremiumButton\n")); // enabled again
        User me = me();
        DatabaseHandler db = new DatabaseHandler(device.activity());
        // An unpaid purchase leaves no gift premium stored for the friend.
        assertEquals(null, db.getGiftPremium(db.getFriends(me.getId()).get(0).getId()));

        // challenge the friend
        screen = run("tap Bertil");
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity"));
        run("tap Classic", "wait 1500");
        assertEquals("[Bertil/0]", games().toString());
        // The friend's game starts as an invitation, not as a turn.
        assertTrue(rows(R.id.list).toString(), onTheTable("|Waiting for 1 players|")); // his answer to the invitation

        // edit mode: remove the friend
        run("tap \"Start a new game\"", "tap Edit", "scroll basicList 8");
        screen = run("tap Delete");
        assertFalse(screen, screen.contains("\"Bertil\""));
        // With the last friend removed the database returns null, not an empty list.
        assertEquals(null, new DatabaseHandler(device.activity()).getFriends(me.getId()));
    }

    @Test
    public void facebookFriendsConnectListChallengeAndUnlink() {
        quickStart("Fia");
        run("tap \"Start a new game\"");
        String screen = run("tap \"Facebook friends\"", DIALOG);
        assertTrue(screen, screen.contains("Connect with Facebook to find your friends?"));
        // Yes connects; the listed Facebook friends come from the server.
        screen = run("tap Yes", DIALOG);
        assertTrue(screen, screen.contains("\"Gustav\"") && screen.contains("\"Hanna\"") && screen.contains("\"Ivar\""));
        // The Facebook id is saved on the user on connecting.
        assertNotNull(me().getFacebookId());

        screen = run("tap Gustav");
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity"));
        run("tap Classic", "wait 1500");
        assertEquals("[Gustav/0]", games().toString());
        assertTrue(rows(R.id.list).toString(), onTheTable("|Your turn against|Gustav|"));

        run("tap \"Start a new game\"", "tap \"Facebook friends\""); // linked: straight to the list
        screen = run("tap ImageView", DIALOG); // the action bar's unlink button
        assertTrue(screen, screen.contains("Unlink your Facebook account?"));
        screen = run("tap Yes", DIALOG);
        assertTrue(screen, screen.contains("act.newgame.NewGameActivity"));
        // Unlinking clears the saved Facebook id.
        assertEquals(null, me().getFacebookId());
    }

    @Test
    public void shareListsThePhonesShareAppsAndTheFacebookGameRequest() {
        quickStart("Siv");
        run("tap \"Start a new game\"");
        // The wait lets the share list of the phone's apps fill.
        String screen = run("tap \"Invite friends\"", "wait 500");
        assertTrue(screen, screen.contains("act.newgame.ShareActivity"));
        assertTrue(screen, screen.contains("centerText AppCompatTextView \"Gmail\"") && screen.contains("centerText AppCompatTextView \"Messaging\""));
        assertTrue(screen, screen.contains("centerText AppCompatTextView \"Invite friends\"")); // the Facebook game request
        screen = run("tap Gmail");
        // Gmail is reached through a send intent of mail type that carries the player's name.
        assertTrue(screen, screen.contains("outside the app: Intent { act=android.intent.action.SEND typ=message/rfc822")
                && screen.contains("com.google.android.gm") && screen.contains("Siv"));
    }

    @Test
    public void tvAppGetsUserIdAndTokenAndTheCornerAsksBeforeLeaving() {
        // Set before quickStart, so the stub server has it from the app's first requests.
        StubGameServer.setCornerAction("tvn");
        quickStart("Tove");
        // A new player has no TV token until the TV app asks.
        assertEquals(null, me().getTvToken());
        // The get_tv request arrives as if another app had sent it.
        String screen = run("send application/get_tv", DIALOG);
        assertTrue(screen, screen.contains("Allow the TV app to log in with your account?"));
        screen = device.exec("tap Yes") + run(DIALOG); // the result is told once
        String token = me().getTvToken();
        assertNotNull(token); // made by createTvUser
        // The answer to the TV app carries the user id and the token now saved.
        assertTrue(screen, screen.contains("result to the sending app: OK") && screen.contains("feoUserId=" + me().getId())
                && screen.contains("feoTvToken=" + token));

        screen = run("tap QkCornerButton", DIALOG);
        // The confirm dialog shows over the game table, which stays open until it is answered.
        assertTrue(screen, screen.contains("You are about to open the TV app. Continue?") && screen.contains("== activity act.gametable.GameTableActivity"));
    }
}
