package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.act.game.AlternativeButton;
import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.ChatActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.views.tutorial.TutorialView;
import se.brisatra.stubserver.StubGameServer;

public class PlayJobsTest extends AppTestCase {

    /** Quick start as a new player, start a random game in the given mode and open it. */
    private String openNewGame(String mode) {
        quickStart();
        return newGame(mode);
    }

    private void quickStart() {
        boot();
        run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done");
    }

    private String newGame(String mode) {
        run("tap Start a new game", "tap Random opponent", "tap " + mode);
        waitFor("Your turn against");
        return run("tap Your turn against");
    }

    /** From the status screen: play, pick the first category and flip its first card. */
    private String playFirstCategory() {
        run("tap play_game_button");
        waitFor("Storage");
        run("tap OK", "allow");
        String category = first("CakePiece desc \"([^\"]+)\"", waitFor("CakePiece"));
        run("tap " + category);
        waitFor("#5 QuestionCard");
        run("wait 800", "tap " + category);
        return waitFor("AlternativeButton");
    }

    private String tapCorrect() {
        return run("tap " + answers().getAlternativeButtons().getCorrectButton().getAlternative().getAlternative(), "wait 300");
    }

    private static int count(String text, String screen) {
        return screen.split(Pattern.quote(text), -1).length - 1;
    }

    /** Lets the app run until the screen shows the text (animations take their time), at most 5 s. */
    private String waitFor(String text) {
        String screen = run("wait 200");
        for (int i = 0; i < 25 && !screen.contains(text); i++) screen = run("wait 200");
        return screen;
    }

    /** The clock moves on by ms at once (a person waiting), then the screen. */
    private String later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return run("wait 200");
    }

    private GameActivity game() {
        return (GameActivity) device.activity();
    }

    private AnswerQuestionView answers() {
        return game().getAnsView();
    }

    private static String first(String regex, String screen) {
        Matcher m = Pattern.compile(regex).matcher(screen);
        assertTrue(regex + " in\n" + screen, m.find());
        return m.group(1);
    }

    private static boolean marked(AlternativeButton b, int state) {
        for (int s : b.getAlternativeBackgroundView().getDrawableState()) if (s == state) return true;
        return false;
    }

    /** Taps the shown card (flip or fly out), as a person taps its text. */
    private String tapCard(String screen) {
        String question = first("(?m)#cd29 TextView \"(.*)\"$", screen);
        screen = run("tap " + question);
        for (int i = 0; i < 25 && screen.contains("\"" + question + "\""); i++) screen = run("wait 200");
        return run("wait 900");
    }

    @Test
    public void aRoundIsPlayedFromTheGameTableAndUploaded() throws Exception {
        // The status screen of a new game
        String screen = openNewGame("Classic");
        assertTrue(screen, screen.contains("GameStatusView") && screen.contains("TextView \"Anna\"") && screen.contains("\" 0 - 0 \""));
        assertTrue(screen, screen.contains("\"Round 1\"") && screen.contains("\"Your turn\"") && screen.contains("\"Round 6\""));
        assertTrue(screen, screen.contains("play_game_button PlayGameButton desc \"Play\"") && screen.contains("desc \"Message\""));
        String opponent = first("#41 TextView \"(\\w+)\"\\s+- FeoAutoFitTextView2 \" 0 - 0 \"", screen);

        // Three slices; the chosen category's questions follow
        run("tap play_game_button");
        waitFor("Storage");
        run("tap OK", "allow");
        screen = waitFor("CakePiece");
        Matcher cakes = Pattern.compile("CakePiece desc \"([^\"]+)\"").matcher(screen);
        int n = 0;
        while (cakes.find()) n++;
        assertEquals(screen, 3, n);
        String category = first("CakePiece desc \"([^\"]+)\"", screen);
        run("tap " + category);
        screen = waitFor("#5 QuestionCard");
        assertTrue(screen, screen.contains("AnswerQuestionView") && screen.contains("\"Round 1 against " + opponent + "\""));

        // The card flips, a correct pick is marked and gets a dot
        run("wait 800", "tap " + category);
        screen = waitFor("AlternativeButton");
        assertEquals(category, answers().getCurrentQuestion().getCategory().getName(game()));
        AlternativeButton correct = answers().getAlternativeButtons().getCorrectButton();
        screen = run("tap " + correct.getAlternative().getAlternative());
        assertTrue(marked(correct, R.attr.state_correct));
        assertTrue(screen, screen.contains("ScoreDot desc \"" + game().getString(R.string.write_missing_correct) + "\""));

        // a wrong pick is marked wrong
        screen = run("wait 500");
        screen = tapCard(screen);
        AlternativeButton wrong = null;
        for (AlternativeButton b : answers().getAlternativeButtons().getButtons()) if (!b.isCorrect()) wrong = b;
        screen = run("tap " + wrong.getAlternative().getAlternative());
        assertTrue(screen, marked(wrong, R.attr.state_wrong));
        assertTrue(answers().getCurrentQuestion().getMyAnswer().isWrong());
        Thread.sleep(2500); // the correct answer blinks on its own thread, then stays marked
        run("wait 200");
        assertTrue(marked(answers().getAlternativeButtons().getCorrectButton(), R.attr.state_correct));

        // the time runs out on the third question
        screen = tapCard(run("wait 500"));
        screen = later(21000);
        assertEquals(9, answers().getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex());

        // An upload that does not get through leaves the round to sync
        StubGameServer.failRequests("games/upload_round");
        tapCard(screen);
        screen = waitFor("GameStatusTable");
        assertTrue(screen, screen.contains("play_game_button PlayGameButton desc \"Sync\"") && screen.contains("Oops!"));

        // then the round is uploaded; the reply's game is saved and shown with the new dots
        StubGameServer.failRequests(null);
        run("tap OK", "wait 300", "tap play_game_button");
        screen = waitFor("TextView \"" + category + "\"");
        assertTrue(screen, screen.contains("GameStatusView") && screen.contains("TextView \"" + category + "\""));
        DatabaseHandler db = new DatabaseHandler(game());
        QkGame saved = db.getGameWithQuestions(getGameId(), game().getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
        assertTrue(saved.getMyanswersOnServerFormat(), saved.getMyanswersOnServerFormat().matches("0[123]9"));
        assertTrue(saved.getOpponentanswersOnServerFormat(), saved.getOpponentanswersOnServerFormat().length() >= 3);

        // An answered dot opens the question with both answers, the explanation and the report button
        Question first = saved.getRounds().get(0).getChosenQuestionSet().getQuestions().get(0);
        screen = run("tap GameStatusScoreDot 1", "wait 800");
        assertTrue(screen, screen.contains("\"" + first.getQuestion() + "\"") && screen.contains("TextView \"Your answer\"")
                && screen.contains("TextView \"" + opponent + "\"") && screen.contains("AutoFitButton \"Report question\""));
        assertTrue(screen, screen.contains(first.getExplanation().getText()));

        // Report it with a comment; the server's popup closes the report screen
        run("tap Report question");
        waitFor("reportQuestionButton");
        run("tap factualErrorCheckbox", "type questionComment The answer is out of date");
        screen = run("tap reportQuestionButton", "wait 500");
        assertTrue(screen, screen.contains("Thank you"));
        screen = run("tap OK", "wait 500");
        assertTrue(screen, device.activity() instanceof GameActivity);
    }

    @Test
    public void lifelinesAreFreeFirstThenCostCoinsAndTheirTutorialsShowOnce() throws Exception {
        quickStart();
        StubGameServer.setCoins("Anna", 20);
        String screen = newGame("Lifelines");
        assertTrue(screen, screen.contains("desc \"" + game().getString(R.string.lifeline_store_title) + "\""));

        // The stats tutorial points at the free lifeline; stats show percentages
        playFirstCategory();
        waitFor(game().getString(R.string.tut_ll_use_stats));
        screen = run("tap LifelineSideButton 2", "wait 1500");
        assertEquals(screen, 4, count("AlternativePercentView", screen));
        assertEquals(Integer.valueOf(0), ((Game) ReflectionHelpers.getField(game(), "game")).getMyFreeLifelines().get(0));
        long voted = answers().getCurrentQuestion().getId();
        tapCorrect();

        // The vote panel after the answer; a vote is sent and the next card comes
        waitFor("rate_question_positive AppCompatButton \"Yes\"");
        run("wait 500", "tap rate_question_positive");

        // no free lifeline left: the coins tutorial, then 50/50 for coins removes two wrong answers
        waitFor(game().getString(R.string.tut_ll_no_free));
        run("tap OK");
        waitFor("coins to start with");
        later(5000);
        run("tap OK");
        waitFor(game().getString(R.string.tut_try_it_out));
        screen = run("tap LifelineSideButton 1", "wait 3000");
        assertEquals(screen, 2, count("AlternativeBackgroundView", screen));
        assertTrue(screen, screen.contains("FeoAutoFitTextView2 \"10\""));
        tapCorrect();

        // the guard costs more than is left: the coin store opens (one title, one close button)
        tapCard(run("wait 300"));
        screen = run("tap LifelineSideButton 3", "wait 1000");
        assertEquals(screen, 1, count(game().getString(R.string.lifeline_store_title).toUpperCase(), screen));
        assertEquals(screen, 1, count("#30f2934 FrameLayout", screen));
        assertEquals(screen, 1, count("\"50 coins\"", screen));
        run("back", "wait 800");
        tapCorrect();

        // after the round the status screen shows the opponent's lifelines with their tutorial
        tapCard(run("wait 300"));
        screen = waitFor(game().getString(R.string.tut_tactic_opp_moves));
        assertTrue(screen, screen.contains(game().getString(R.string.tut_tactic_opp_moves)));
        run("tap OK", "wait 800");
        for (int id : new int[] {2, 4, 11}) assertTrue("tutorial " + id, TutorialView.isSeen(game(), id, 1));
        // the game reloaded from the server keeps round 1's lifelines, so the next upload sends them again
        String lifelines = ((QkGame) ReflectionHelpers.getField(game(), "game")).getMyLifelinesOnServerFormat();
        assertTrue(lifelines, lifelines.startsWith("[[{\"type\""));
        run("tap Refresh", "wait 1000");
        assertEquals(lifelines, ((QkGame) ReflectionHelpers.getField(game(), "game")).getMyLifelinesOnServerFormat());
        // the server took the vote: it offers no vote on that question again
        JSONArray questions = new JSONObject(serverGame()).getJSONObject("game").getJSONArray("questions");
        int offered = 0;
        for (int i = 0; i < questions.length(); i++) {
            if (questions.getJSONObject(i).getLong("q_id") == voted) offered += questions.getJSONObject(i).has("vote") ? 2 : 1;
        }
        assertEquals(1, offered);
    }

    @Test
    public void addFriendGiveUpAndBragFromTheStatusScreen() throws Exception {
        String screen = openNewGame("Classic");
        String opponent = first("#41 TextView \"(\\w+)\"\\s+- FeoAutoFitTextView2 \" 0 - 0 \"", screen);

        // The footer adds the opponent as a friend; a second tap says so
        run("tap Add friend", "wait 300");
        screen = run("tap Add friend", "wait 500");
        assertTrue(screen, screen.contains(opponent + " is already your friend."));
        run("tap OK", "wait 300");

        // Give up after confirming; the server's popup; the rounds show it and rematch is offered
        screen = run("tap Give up", "wait 500");
        assertTrue(screen, screen.contains("GIVE UP") && screen.contains("CANCEL"));
        screen = run("tap GIVE UP", "wait 1000");
        assertTrue(screen, screen.contains("\"You gave up\"") && screen.contains(opponent + " wins the game."));
        assertEquals(6, count("\"Gave up\"", screen));
        assertTrue(screen, screen.contains("play_game_button PlayGameButton desc \"Rematch\""));
        assertEquals(5, new JSONObject(serverGame()).getJSONObject("game").getInt("state"));

        // The share button brags with a screenshot of the result to a picture app of the phone's
        run("tap OK", "wait 300", "tap #4e");
        screen = waitFor("\"Twitter\"");
        assertTrue(screen, device.activity() instanceof BragActivity && screen.contains("\"Twitter\""));
        assertEquals(BragActivity.BRAG_MODE_SHARE_COMPLETED_GAME, device.activity().getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, -1));
        assertTrue(new File(device.activity().getIntent().getStringExtra(BragActivity.KEY_SCREENSHOT)).length() > 0);
        screen = run("tap Twitter");
        assertTrue(screen, screen.contains("outside the app") && screen.contains("cmp=com.twitter.android/.ShareActivity") && screen.contains("android.intent.extra.STREAM"));
    }

    @Test
    public void aChallengedPersonIsWaitedForAndChatSendsByButtonAndEnter() throws Exception {
        quickStart();
        // a person challenges me; I accept, play my round on another phone and then wait for him
        String bertil = NewGameJobsTest.otherPhone(null, "users/create", "name=Bertil&password=0123456789abcdef");
        long me = new DatabaseHandler(device.activity()).getSettings().getCurrentUserID();
        NewGameJobsTest.otherPhone(bertil, "games/new", "opponent_id=" + me + "&mode=0");
        run("push message_text=Bertil g=0");
        waitFor("Bertil challenges you!");
        run("tap YES", "tap Your turn against", "wait 1000");
        server("games/upload_round", "game_id=" + getGameId() + "&answers=[1,1,1]&cat_choice=0");
        String screen = run("tap Refresh", "wait 1000");
        assertTrue(screen, screen.contains("play_game_button PlayGameButton desc \"Waiting\""));
        long gameId = getGameId();
        run("tap Message");
        screen = waitFor("chatSendButton");
        assertTrue(screen, device.activity() instanceof ChatActivity);
        run("type editText1 Hello there", "tap chatSendButton", "wait 500", "type editText1 Good luck");
        screen = run("key editText1 enter", "wait 500");
        assertTrue(screen, screen.contains("comment AppCompatTextView \"Hello there\"") && screen.contains("comment AppCompatTextView \"Good luck\""));
        JSONArray messages = new JSONObject(serverGame(gameId)).getJSONObject("game").getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("Good luck", messages.getJSONObject(1).getString("text"));
        run("tap Delete messages", "wait 500");
        screen = run("tap YES", "wait 500");
        assertFalse(screen, screen.contains("Hello there") || screen.contains("Good luck"));
    }

    @Test
    public void aGameFirstLoadedFromTheServerGetsItsToolbar() throws Exception {
        quickStart();
        run("tap Start a new game", "tap Random opponent", "tap Classic");
        waitFor("Your turn against");
        // the game is not on the phone (as when it was started elsewhere): the status screen loads it
        DatabaseHandler db = new DatabaseHandler(device.activity());
        long userId = db.getSettings().getCurrentUserID();
        QkGame stored = (QkGame) db.getGames(db.getUser(userId)).get(0);
        db.removeGame(stored);
        String screen;
        synchronized (ReflectionHelpers.getStaticField(StubGameServer.class, "sServer")) { // a slow network: the toolbar is asked for first
            run("tap Your turn against");
        }
        screen = waitFor("GameStatusView");
        assertTrue(screen, screen.contains("GameStatusView") && screen.contains("desc \"Refresh\"") && screen.contains("ChatButton desc \"Message\""));
        assertNotNull(db.getGameWithQuestions(stored.getId(), userId));

        // a load that does not get through for a game the phone does not hold: OK closes the screen
        run("back", "wait 1000");
        db.removeGame(stored);
        StubGameServer.failRequests("games/load");
        run("tap Your turn against");
        waitFor("Oops!");
        StubGameServer.failRequests(null);
        screen = run("tap OK", "wait 500");
        assertTrue(screen, screen.startsWith("== activity act.gametable.GameTableActivity\n") && !screen.contains("Oops!"));
    }

    @Test
    public void aGamePlayedToItsEndShowsItsResultOnce() throws Exception {
        openNewGame("Classic");
        // the first five rounds are played on another phone of this player; the opponent answers each turn
        for (String answers : new String[] {"[1,1,1]", "[1,1,1,1,1,1,1,1,1]", "[1,1,1,1,1,1,1,1,1,1,1,1,1,1,1]"}) {
            server("games/upload_round", "game_id=" + getGameId() + "&answers=" + answers + "&cat_choice=0");
        }
        run("tap Refresh", "wait 1000", "tap play_game_button");
        waitFor("Storage");
        run("tap OK", "allow");
        String category = first("#cd2b FeoAutoFitTextView2 \"(.*)\"", waitFor("#5 QuestionCard")); // the opponent's choice
        run("wait 800", "tap " + category);
        waitFor("AlternativeButton");
        for (int q = 0; q < 3; q++) {
            tapCorrect();
            tapCard(run("wait 500"));
        }
        String screen = waitFor("Game finished");
        assertEquals(screen, 1, count("Game finished", screen));
        assertEquals(2, new JSONObject(serverGame()).getJSONObject("game").getInt("state"));
    }

    /** The open game as the server sends it to this player (with the app's session). */
    private String serverGame() throws Exception {
        return serverGame(getGameId());
    }

    private String serverGame(long gameId) throws Exception {
        return server("games/load", "game_id=" + gameId + "&reload=_m");
    }

    /** A call to the stand-in server with the app's session. */
    private String server(String path, String form) throws Exception {
        HttpURLConnection c = post(path, form, QkSettingsHelper.getAuthCookie(device.activity()).toString());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private long getGameId() {
        return game().getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
    }
}
