package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.settings.CqmMyQuestionStatsActivity;
import se.brisatra.quizkampen.act.settings.CqmRateActivity;
import se.brisatra.quizkampen.act.settings.QuestionWorkshopActivity;
import se.brisatra.quizkampen.act.settings.WriteImageQuestionActivity;
import se.brisatra.quizkampen.act.settings.WriteQuestionActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

import static org.robolectric.Shadows.shadowOf;

/** The question workshop, reached from the settings menu. */
public class WorkshopJobsTest extends AppTestCase {

    /**
     * Another client of the stand-in game server: a player on another phone, or (with the app's
     * session cookie) the app's own player there.
     */
    static final class ServerPlayer {
        /**
         * The session cookie as "name=value", sent with every call and replaced by any Set-Cookie
         * reply; the users/create call in the named constructor therefore logs this player in for
         * its later calls.
         */
        private String cookie;
        final long id;

        /**
         * Registers a new player with a fixed password; a reply without user.user_id fails the
         * test as an AssertionError instead of a checked JSONException.
         */
        ServerPlayer(String name) {
            try {
                id = call("users/create", "name", name, "password", "secret").getJSONObject("user").getLong("user_id");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        /** The player who is logged in in the app. */
        ServerPlayer() {
            // Needs a logged-in app: it takes the app's auth cookie value and the current user id
            // from the app's settings database, so calls act as the app's own player.
            cookie = "auth=" + QkSettingsHelper.getAuthCookie(RuntimeEnvironment.getApplication()).getValue();
            id = new DatabaseHandler(RuntimeEnvironment.getApplication()).getSettings().getCurrentUserID();
        }

        /**
         * Posts keysAndValues as an URL-encoded form of alternating key and value, so the array
         * must hold an even number of items; the parsed JSON reply is returned.
         */
        JSONObject call(String path, Object... keysAndValues) {
            // The default handler is cleared so this connection neither sends nor stores the app's
            // cookies; the finally block puts it back even when the call fails.
            CookieHandler appCookies = CookieHandler.getDefault(); // the app's cookies stay the app's
            CookieHandler.setDefault(null);
            try {
                StringBuilder form = new StringBuilder();
                // Example: ("name", "a b", "password", "secret") gives "name=a+b&password=secret";
                // values go through String.valueOf, so ints and longs work, and keys are appended
                // as they are.
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                            .append(URLEncoder.encode(String.valueOf(keysAndValues[i + 1]), "UTF-8"));
                }
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8787/" + path).openConnection();
                // With output enabled, HttpURLConnection sends the request as a POST whose body is
                // the form.
                c.setDoOutput(true);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
                // Reading a header sends the request; only the first Set-Cookie is used, cut at
                // the first ';' so attributes such as Path are dropped.
                String set = c.getHeaderField("Set-Cookie");
                if (set != null) cookie = set.split(";")[0];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = c.getInputStream()) {
                    byte[] b = new byte[4096];
                    // Copies the body in 4 KB chunks until read signals end of stream.
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                }
                JSONObject reply = new JSONObject(out.toString("UTF-8"));
                // A reply carrying popup_title is treated as a server error, and the test fails
                // with the path and the whole reply.
                assertFalse(path + ": " + reply, reply.has("popup_title"));
                return reply;
            } catch (IOException | JSONException e) {
                throw new AssertionError(path, e);
            } finally {
                CookieHandler.setDefault(appCookies);
            }
        }

        /**
         * Asks only for page 1 of a paged list and returns the array stored under key.
         */
        JSONArray list(String path, String key) {
            try {
                return call(path, "page", 1).getJSONArray(key);
            } catch (JSONException e) {
                throw new AssertionError(path, e);
            }
        }

        /** Reviews every question it is offered: reaction 5 (up) or 1 (down), answering the given alternative. */
        void reviewAll(int reaction, int answer) throws JSONException {
            // Votes only on the questions in the first page of the to_rate list.
            JSONArray qs = list("questions/to_rate", "questions");
            for (int i = 0; i < qs.length(); i++) {
                call("questions/cqm_vote", "q_id", qs.getJSONObject(i).getLong("q_id"), "reaction", reaction, "answer", answer);
            }
        }
    }

    /** Quick start with a name, then the settings menu; returns its screen. */
    private String settingsMenu(String name) {
        boot();
        // "wait 1500" lets the app run at least 1500 ms so the quick-start login completes before
        // Settings is tapped.
        run("tap quickStartButton", "type usernameEditText " + name, "key usernameEditText done", "wait 1500");
        return run("tap Settings");
    }

    private String openWorkshop(String name) {
        settingsMenu(name);
        return run("tap \"Question workshop\"");
    }

    /** Taps OK on the tutorial bubbles shown over the screen. */
    private String closeTutorials(String screen) {
        // Taps OK while the screen still shows ImageShrinkTitleButton2, the marker taken here for
        // a tutorial bubble; the limit of 3 ends the loop if OK never clears it.
        for (int i = 0; i < 3 && screen.contains("ImageShrinkTitleButton2"); i++) screen = run("tap OK");
        return screen;
    }

    private static boolean active(View tab) {
        // A tab counts as highlighted when its current drawable state contains the app's
        // state_active attribute.
        for (int state : tab.getDrawableState()) if (state == R.attr.state_active) return true;
        return false;
    }

    @Test
    public void workshopHubOpensWritingReviewingAndMyQuestions() {
        String screen = settingsMenu("JgHub");
        assertTrue(screen, screen.contains("\"Question workshop\""));   // the server enables the workshop
        assertFalse(screen, screen.contains("\"Write questions\""));
        screen = run("tap \"Question workshop\"");
        assertTrue(device.activity() instanceof QuestionWorkshopActivity);
        assertTrue(screen, screen.contains("\"Write a question\"") && screen.contains("\"Review questions\"") && screen.contains("\"My questions\""));
        // Opening the hub records in the app's settings that the workshop has been seen.
        assertTrue(QkSettingsHelper.hasSeenCqm(device.activity()));

        run("tap \"Write a question\"");
        assertTrue(device.activity() instanceof WriteQuestionActivity);
        run("back", "tap \"Review questions\"");
        assertTrue(device.activity() instanceof CqmRateActivity);
        screen = run("back");
        // Backing out of reviewing asks for confirmation; Yes returns to the hub before "My
        // questions" is tapped.
        assertTrue(screen, screen.contains("Stop reviewing questions?"));
        run("tap Yes", "tap \"My questions\"");
        assertTrue(device.activity() instanceof CqmMyQuestionStatsActivity);
    }

    @Test
    public void writeTextQuestionChecksTheFormAndPostsIt() throws Exception {
        openWorkshop("JgWriter");
        String screen = run("tap \"Write a question\"");
        assertTrue(screen, screen.contains("(8 rows)") && screen.contains("\"Choose a category\""));   // getCategories

        run("tap Submit");
        // The validation messages appear in a window above the form, so its texts are read
        // directly and each missing-field message is checked.
        screen = texts(topWindow());
        for (String missing : new String[]{"Correct answer missing", "Wrong answer missing", "Choose a category", "Accept the terms", "Question missing"}) {
            assertTrue(screen, screen.contains(missing));
        }
        run("tap OK");
        // new char[150] is all '\0', so replacing it gives 150 'x' characters: 150 triggers the
        // 140 limit, exactly 140 passes, and 35 already counts as too long for an answer.
        String longText = new String(new char[150]).replace('\0', 'x');
        screen = run("type \"Write your question here...\" " + longText);
        assertTrue(screen, screen.contains("The question may have at most 140 characters."));
        screen = run("tap OK", "type \"Write your question here...\" " + longText.substring(0, 140));
        assertFalse(screen, screen.contains("The question may have at most 140 characters."));
        screen = run("type correctEditText " + longText.substring(0, 35));
        assertTrue(screen, screen.contains("The answer is too long."));
        run("tap OK");

        run("tap \"Choose a category\"", "tap History", "type \"Write your question here...\" Which city hosted the 1912 Olympics?",
                "type correctEditText Stockholm", "type wrongEditText1 Oslo", "type wrongEditText2 Berlin", "type wrongEditText3 Paris", "tap checkBox");
        screen = run("tap Submit");
        // After a successful post the form is emptied: the question field and correctEditText show
        // only their hints.
        assertTrue(screen, screen.contains("hint \"Write your question here...\"") && screen.contains("correctEditText WriteQuestionAlternative hint"));

        // Uses the app player's session, so the unrated list holds only the question just
        // submitted.
        JSONArray mine = new ServerPlayer().list("questions/unrated", "questions");
        assertEquals(1, mine.length());
        JSONObject q = mine.getJSONObject(0);
        assertEquals("Which city hosted the 1912 Olympics?", q.getString("question"));
        assertEquals("Stockholm", q.getString("correct"));
        assertEquals("Paris", q.getString("wrong3"));
        assertEquals(6, q.getInt("cat_id"));   // History
    }

    @Test
    public void writeImageQuestionAsksForTheCameraAndPostsThePicture() throws Exception {
        openWorkshop("JgPhotographer");
        run("tap \"Write a question\"");
        String screen = run("tap \"Image question\"");
        assertTrue(device.activity() instanceof WriteImageQuestionActivity);
        assertTrue(screen, screen.contains("The app needs the camera"));
        screen = run("tap OK");
        assertTrue(screen, screen.contains("permission request: [android.permission.CAMERA]"));
        run("allow");

        TextureView preview = (TextureView) device.activity().findViewById(R.id.questionCard);
        // The preview's surface listener keeps the opened Camera in its field mCamera; the device
        // gives the TextureView a surface, and preview starts once the permission is allowed.
        Camera camera = ReflectionHelpers.getField(preview.getSurfaceTextureListener(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        screen = run("tap take_picture");
        // After the picture is taken, the capture button is gone and the card shows the author
        // credit.
        assertTrue(screen, screen.contains("\"Question by JgPhotographer \"") && !screen.contains("take_picture"));

        run("tap \"Choose a category\"", "tap Nature", "type \"Write your question here...\" Which animal is in the picture?",
                "type correctEditText Cat", "type wrongEditText1 Dog", "type wrongEditText2 Cow", "type wrongEditText3 Fox", "tap checkBox");
        // The extra 500 ms gives the submit call more time before the server's list is read.
        screen = run("tap Submit", "wait 500");
        assertTrue(screen, screen.contains("hint \"Write your question here...\""));
        // the server refuses an image question whose image part is missing
        JSONArray mine = new ServerPlayer().list("questions/unrated", "questions");
        assertEquals(1, mine.length());
        assertEquals("Which animal is in the picture?", mine.getJSONObject(0).getString("question"));
    }

    @Test
    public void deniedCameraOffersTheAppDetailsPage() {
        openWorkshop("JgNoCamera");
        run("tap \"Write a question\"", "tap \"Image question\"", "tap OK");
        String screen = run("deny");
        // Denial sends the player to the system's app-details settings for the package, printed as
        // leaving the app, and the workshop hub is again the top activity.
        assertTrue(screen, screen.contains("outside the app: Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertTrue(screen, screen.contains("dat=package:"));
        assertTrue(device.activity() instanceof QuestionWorkshopActivity);
    }

    @Test
    public void reviewQuestionsVotesOnEachCardThenOffersMore() throws Exception {
        // two other players have reviewed the four waiting questions: up, except the last one
        for (String name : new String[]{"JgRevA", "JgRevB"}) {
            ServerPlayer p = new ServerPlayer(name);
            JSONArray qs = p.list("questions/to_rate", "questions");
            assertEquals(4, qs.length());
            for (int i = 0; i < 4; i++) {
                // Both reviewers vote up (5) on the first three of the same four questions and
                // down (1) on the fourth, always answering alternative 0.
                p.call("questions/cqm_vote", "q_id", qs.getJSONObject(i).getLong("q_id"), "reaction", i < 3 ? 5 : 1, "answer", 0);
            }
        }
        openWorkshop("JgReviewer");
        String screen = run("tap \"Review questions\"");
        assertTrue(screen, screen.contains("\"0/4\""));
        // The review screen holds four complaint choices, read through its private field
        // cqmComplaintPopupView.
        assertEquals(4, ((se.brisatra.quizkampen.act.game.CqmComplaintPopupView) ReflectionHelpers.getField(device.activity(), "cqmComplaintPopupView")).getAllComplaints().size());

        closeTutorials(run("tap Geography"));   // the first card turns on a tap
        String[] correct = {"Reykjavik", "Diamond", "Four", "Stockholm"};
        for (int i = 0; i < 4; i++) {
            // Tapping the correct answer shows the counter as i/4; Yes approves the first three
            // cards, No declines the fourth, and a 1000 ms wait lets the next card load.
            screen = closeTutorials(run("tap " + correct[i]));
            assertTrue(screen, screen.contains("\"" + i + "/4\""));
            screen = run(i < 3 ? "tap Yes" : "tap No", "wait 1000");
        }
        assertTrue(screen, screen.contains("You have reviewed all questions for now."));

        // three reviews decide: three approved, the last one declined
        JSONArray writers = new ServerPlayer("JgRevC").call("stats/toplist_writers").getJSONArray("users");
        for (int i = 0; i < writers.length(); i++) {   // Hanna, Gustav and Quizmaster had 3 approved, Ivar 4
            JSONObject w = writers.getJSONObject(i);
            if (w.getString("name").matches("Hanna|Gustav|Quizmaster|Ivar")) assertEquals(w.toString(), 4, w.getInt("n_approved_questions"));
        }
        // Declining further reviewing returns to the hub.
        run("tap \"No thanks\"");
        assertTrue(device.activity() instanceof QuestionWorkshopActivity);
    }

    @Test
    public void myQuestionsShowsApprovedAndSubmittedTabsAndCancels() throws Exception {
        settingsMenu("JgAuthor");
        ServerPlayer me = new ServerPlayer();
        // The first question is voted on by three players, all up: two answer alternative 0 and
        // one answers alternative 1. The second question is posted after the votes, so it stays
        // unreviewed.
        me.call("questions/post", "question", "Which planet has the most moons?", "correct", "Saturn", "wrong1", "Jupiter",
                "wrong2", "Uranus", "wrong3", "Neptune", "cat_id", 7);
        new ServerPlayer("JgVoter1").reviewAll(5, 0);
        new ServerPlayer("JgVoter2").reviewAll(5, 0);
        new ServerPlayer("JgVoter3").reviewAll(5, 1);
        me.call("questions/post", "question", "Which metal is liquid at room temperature?", "correct", "Mercury", "wrong1", "Iron",
                "wrong2", "Tin", "wrong3", "Lead", "cat_id", 7);

        String screen = run("tap \"Question workshop\"", "tap \"My questions\"");
        Activity a = device.activity();
        // The tab bar is the parent of the "Submitted" label: child 0 is the submitted tab, child
        // 1 the approved tab, and My questions opens on approved.
        android.view.ViewGroup tabs = (android.view.ViewGroup) findText(a.getWindow().getDecorView(), "Submitted").getParent();
        assertTrue("approved tab highlighted", active(tabs.getChildAt(1)) && !active(tabs.getChildAt(0)));
        assertTrue(screen, screen.contains("\"Approved by players\"") && screen.contains("\"Which planet has the most moons?\""));
        assertFalse(screen, screen.contains("Which metal"));

        screen = run("tap \"Which planet has the most moons?\"");   // the row opens: answers and how players answered
        // The answer split follows from the three votes: 2 of 3 is 67% and 1 of 3 is 33%, both
        // rounded.
        assertTrue(screen, screen.contains("\"Saturn\"") && screen.contains("\"67%\"") && screen.contains("\"33%\""));

        screen = run("tap Submitted");
        assertTrue("submitted tab highlighted", active(tabs.getChildAt(0)) && !active(tabs.getChildAt(1)));
        assertTrue(screen, screen.contains("\"Waiting for review\"") && screen.contains("\"Which metal is liquid at room temperature?\""));
        run("tap \"Which metal is liquid at room temperature?\"");
        screen = run("tap Withdraw");
        assertTrue(screen, screen.contains("Withdraw this question?"));
        screen = run("tap Yes");
        assertFalse(screen, screen.contains("Which metal"));
        // Withdrawing also removes the question from the server's unrated list for the app player.
        assertEquals(0, me.list("questions/unrated", "questions").length());
    }

    /** The window on top: a dialog, a popup, or the activity's. */
    static View topWindow() {
        // WindowManagerGlobal keeps every window's root view in mViews in the order added, so the
        // last entry is the newest window; with no window, get(-1) throws.
        Object windows = ReflectionHelpers.callStaticMethod(View.class.getClassLoader(), "android.view.WindowManagerGlobal", "getInstance");
        java.util.List<View> views = ReflectionHelpers.getField(windows, "mViews");
        return views.get(views.size() - 1);
    }

    /** All texts in a view tree, one a line. */
    static String texts(View v) {
        // Recursion stops at each TextView. Visibility is not checked, so hidden views' texts are
        // included too.
        if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static View findText(View v, String text) {
        // Depth-first search in child order, matched exactly and case-sensitively against the
        // text; returns the first match, or null.
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
