/*
 * Drives the logged-in app with simulated push messages and checks that each push posts a
 * notification with the expected id and text, and that tapping the notification opens the screen
 * it names. The helpers build on each other: quickStart boots the app and logs a player in, and
 * quizPush builds a push command from the monthly quiz the game table loaded. notification reads a
 * posted notification back from the shadow NotificationManager. post talks to the server over HTTP
 * as a separate client whose session cookie lives in a one-element array. Every UI step goes
 * through the inherited run method, and the screen text it returns is passed along as the failure
 * message.
 */
package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.QkGameModeSelectorActivity;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class PushJobsTest extends AppTestCase {

    /**
     * User payloads embedded in push commands; their user_id values (2 and 3) are what the mode
     * selector must receive as the opponent id, so assertOpponentsModeSelector checks against
     * these numbers.
     */
    private static final String HANNA = "{\"user_id\":2,\"name\":\"Hanna\",\"avatar_code\":\"0201020102\",\"real_name\":\"Hanna Berg\"}";
    private static final String IVAR = "{\"user_id\":3,\"name\":\"Ivar\",\"avatar_code\":\"0302030103\"}";

    /** Quick start with a name: the shortest way to a logged-in player on the game table. */
    private long quickStart(String name) {
        boot();
        // The returned screen dump is used as the assertion message, so a failure prints what was
        // actually shown instead of the game table.
        String screen = run("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done");
        assertTrue(screen, device.activity() instanceof GameTableActivity);
        // The stored current user id is what the tests later send to the server as this player's
        // id.
        return QkSettingsHelper.getCurrentUserId(device.activity());
    }

    /** The server's invitation to its current monthly quiz, with the quiz's id and name as the game table got them. */
    private String quizPush() {
        // Reads the quiz through the running activity, so this needs the game table to have loaded
        // its quizzes; the push then carries the same id the app will look up when the
        // notification is opened.
        QkMonthlyQuiz quiz = QkMonthlyQuiz.getLatestQuiz(device.activity());
        return "push action=monthly_quiz_invite quiz_id=" + quiz.getId() + " user_name=Hanna quiz_name=" + quiz.getName()
                + " quiz_color=#8E44AD message_text=Hanna invites you to the quiz";
    }

    private Notification notification(int id) {
        // The application context is used, not the current activity, so the lookup does not depend
        // on which screen is in front.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    /** A form POST to the stand-in server as another client (its own session cookie, or none). */
    private static String post(String path, String form, String[] cookie) throws Exception {
        // Delegates to the inherited overload that takes the cookie string; cookie[0] is null for
        // a client that has no session yet.
        HttpURLConnection c = post(path, form, cookie[0]);
        String set = c.getHeaderField("Set-Cookie");
        // Keeps only the name=value part before the first ';' and writes it back into the array,
        // so later calls by the same caller reuse the session; for example "sid=abc; Path=/"
        // becomes "sid=abc".
        if (set != null) cookie[0] = set.split(";", 2)[0];
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body as UTF-8, and try-with-resources closes the response stream
            // even if reading fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The game mode selector for a game against the opponent with this id, over the game table. */
    private void assertOpponentsModeSelector(String screen, long opponentId) {
        // The exact back-stack text requires the selector to sit directly over the game table,
        // with no other screen between them.
        assertTrue(screen, screen.contains("QkGameModeSelectorActivity  (back stack: GameTableActivity QkGameModeSelectorActivity)"));
        // 0 is the fallback when the extra is missing, so a selector opened without an opponent id
        // fails this check.
        assertEquals(opponentId, device.activity().getIntent().getLongExtra(QkGameModeSelectorActivity.KEY_OPPONENT_ID, 0));
    }

    @Test
    public void theGameTableRegistersTheDeviceTokenForPushes() throws Exception {
        long me = quickStart("Pusher");
        Activity table = device.activity();
        // The registration token is stored per user id; the next line requires it to be marked as
        // uploaded by the time the game table shows.
        String token = QkSettingsHelper.getRegId(table, me);
        assertTrue(QkSettingsHelper.isRegIdUploaded(table, me));
        // the server now knows the device of this player by that token
        String reply = post("users/auto_login", "user_id=" + me + "&reg_id=" + token, new String[1]);
        assertTrue(reply, reply.contains("\"logged_in\":true"));
    }

    @Test
    public void pushesShowNotificationsThatOpenWhatTheyName() {
        quickStart("Nora");

        // Notification ids depend on the action: start_game and challenge_friend use the
        // opponent's user id (2 and 3), the quiz invite uses 1 and a plain message uses 0, as the
        // asserted "== notification N:" lines show.
        String screen = run("push action=start_game message_text=Hanna is now playing user=" + HANNA);
        assertTrue(screen, screen.contains("== notification 2: Quiz Duel | Hanna is now playing"));
        screen = run("notify 2");
        assertOpponentsModeSelector(screen, 2);

        // back returns to the game table before each push, so the next selector again lands
        // directly over it.
        screen = run("back", "push action=challenge_friend message_text=Play Ivar again? user=" + IVAR);
        assertTrue(screen, screen.contains("== notification 3: Quiz Duel | Play Ivar again?"));
        screen = run("notify 3");
        assertOpponentsModeSelector(screen, 3);

        screen = run("back", quizPush());
        assertTrue(screen, screen.contains("== notification 1: (own layout) Hanna invites you to the quiz"));
        screen = run("notify 1");
        assertTrue(screen, screen.contains("GameActivity  (back stack: GameTableActivity GameActivity)"));
        assertTrue(screen, screen.contains("\"Everyone\""));
        // Opening the quiz notification also removes it from the notification list.
        assertFalse(screen, screen.contains("== notification 1:"));

        // a plain message, with the app closed (the open game table clears these as it refreshes)
        screen = run("back", "back", "push message_text=Your turn against Ivar");
        assertTrue(screen, screen.contains("== notification 0: Quiz Duel | Your turn against Ivar"));
        // A non-null sound shows that the notification-sound preference is on by default.
        assertNotNull(notification(0).sound); // sound on, vibration off: the default settings
        screen = run("notify 0");
        assertTrue(screen, device.activity() instanceof GameTableActivity);
        assertFalse(screen, screen.contains("== notification 0:"));
    }

    // The g key
    @Test
    public void theGKeyRefreshesTheTableOrTheNamedGame() throws Exception {
        long me = quickStart("Olle");
        String[] rival = new String[1];
        // The rival signs up as its own client, and post stores its session cookie in rival for
        // the calls below.
        post("users/create", "name=Rival&password=x", rival);
        // The rival starts a game against the app's player; the game id is then pulled out of the
        // JSON reply with a regex.
        String reply = post("games/new", "opponent_id=" + me + "&mode=0", rival);
        Matcher m = Pattern.compile("\"game_id\":(\\d+)").matcher(reply);
        assertTrue(reply, m.find());

        // g=0 names no game, so the app refreshes its whole game table and shows the new
        // challenge.
        String screen = run("push message_text=Rival challenges you g=0");
        assertTrue(screen, screen.contains("\"Rival challenges you!\""));

        post("games/give_up", "game_id=" + m.group(1), rival);
        // A nonzero g names the game, so the app loads that game and shows it as finished after
        // the rival gave up.
        screen = run("push message_text=Rival gave up g=" + m.group(1));
        assertTrue(screen, screen.contains("\"Game finished\""));
        assertTrue(screen, screen.contains("\"Your opponent gave up.\""));
    }

    @Test
    public void theQuizNotificationsCloseButtonRemovesIt() {
        quickStart("Closer");
        String screen = run(quizPush());
        assertTrue(screen, screen.contains("== notification 1:"));
        // The close argument taps the notification's close button instead of its body, so the app
        // stays on the game table.
        screen = run("notify 1 close");
        assertFalse(screen, screen.contains("== notification 1:"));
        assertTrue(screen, device.activity() instanceof GameTableActivity);
    }

    @Test
    public void theLoginDataProviderServesTheCurrentPlayer() {
        long me = quickStart("Sharer");
        Activity table = device.activity();
        // The user id served through the login data provider must match the player created by
        // quick start.
        assertEquals(me, QkSettingsHelper.getUserIdFromLiteApp(table));
    }
}
