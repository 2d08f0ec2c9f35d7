package se.brisatra.quizkampen.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.brisatra.quizkampen.AppTestCase;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

/** The monthly quiz, which the stand-in server holds for the current month. */
public class MonthlyQuizJobsTest extends AppTestCase {

    /** Quick start; returns the game table, whose row 3 is the quiz. */
    private String quickStart() {
        boot();
        return run("tap quickStartButton", "type usernameEditText Anna", "key usernameEditText done", "wait 1000");
    }

    /** The player's quiz as the server holds it (through the app's session). */
    private JsonObject serverQuiz() throws Exception {
        long quizId = QkMonthlyQuiz.getLatestQuiz(device.activity()).getId();
        HttpURLConnection c = post("quiz/get", "quiz_id=" + quizId, "auth=" + QkSettingsHelper.getAuthCookie(device.activity()).getValue());
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("quiz");
        }
    }

    @Test
    public void quizInTheGameTableShowsItsRulesTheFirstTimeOnly() {
        String screen = quickStart();
        assertTrue(screen, screen.contains("\"Your turn against Everyone\""));
        screen = run("row list 3");
        assertTrue(screen, screen.contains("act.game.MonthlyQuizRuleActivity") && screen.contains("\"Answer 18 questions in one go.\""));
        screen = run("tap OK");
        assertTrue(screen, screen.contains("act.game.GameActivity") && screen.contains("desc \"Play\""));
        run("back");
        screen = run("row list 3");
        assertTrue(screen, screen.contains("act.game.GameActivity") && !screen.contains("MonthlyQuizRuleActivity"));
    }

    /** Plays the quiz from its status screen to the finished dialog, always answering the top left alternative. */
    private String playToTheEnd(String screen) {
        int answers = 0;
        for (int step = 0; step < 300 && !screen.contains("\"Answers submitted\""); step++) {
            assertFalse(screen, screen.contains("ChooseCategoryView"));
            String command;
            if (screen.contains("== permission request")) command = "allow";
            else if (screen.contains("needs storage access")) command = "tap OK";
            else if (!screen.contains("AnswerQuestionView")) command = screen.contains("desc \"Play\"") ? "tap Play" : "wait 300";
            else if (screen.contains("AlternativePercentView")) command = "tap #cd29"; // answered: the card flies out
            else if (screen.contains("#a AlternativeButton") && !screen.contains("[disabled]")) command = "tap #a";
            else command = screen.contains("#cd2b") && !screen.contains("#a AlternativeButton") ? "tap #cd2b" : "wait 300"; // the card turns
            screen = run(command);
            // each answer shows the other players' answers in percent
            if (command.equals("tap #a") && screen.contains("AlternativePercentView")) {
                answers++;
                // the phone's copy keeps each answer as it is given
                assertEquals(answers, QkMonthlyQuiz.getLatestQuiz(device.activity()).getMonthlyQuizAnswers().size());
            }
        }
        assertEquals(18, answers);
        return screen;
    }

    @Test
    public void playingTheQuizPostsItsAnswersAndShowsTheRankingAndQuestionStatistics() throws Exception {
        quickStart();
        run("row list 3", "tap OK", "back");
        // the quiz is not yet on the phone, as when its invite is opened first
        SQLiteModel.getWritableDatabase(device.activity(), QkMonthlyQuiz.class).delete(QkMonthlyQuiz.class.getAnnotation(SQLiteModel.DBTable.class).dbTable(), null, null);
        String screen = playToTheEnd(run("row list 3"));
        JsonObject quiz = serverQuiz();
        assertEquals(18, quiz.getAsJsonObject("your_answers").getAsJsonArray("answers").size());
        assertFalse(quiz.getAsJsonObject("your_answers").get("give_up").getAsBoolean());
        assertTrue(screen, screen.contains("Your place: " + quiz.get("your_ranking").getAsInt() + "\\n"));
        // Its share button brags in mode 1, with a screenshot of the result
        screen = run("tap SHARE", "wait 500");
        assertTrue(screen, screen.contains("BragActivity"));
        assertEquals(BragActivity.BRAG_MODE_SHARE_COMPLETED_GAME, device.activity().getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, -1));
        run("back");

        run("tap \"TOP LIST\"", "tap \"" + quiz.get("name").getAsString() + "\"", "scroll listView 2");
        screen = run("tap \"Question statistics\"");
        assertEquals(screen, 18, screen.split("questionCard LinearLayout").length - 1);
        assertTrue(screen, screen.contains("\"18/18\"") && screen.contains("% answered correctly\""));
        // a card opens on a tap: its alternatives in percent, the player's own answer marked
        screen = run("tap 1/18");
        Matcher mine = Pattern.compile("TextView \"([^\"]*)\"\\s+(- ImageView\\s+)?- TextView \"Your answer\"").matcher(screen);
        assertTrue(screen, mine.find());
        assertEquals(screen, 4, screen.split("TextView \"\\d+%\"").length - 1);
        JsonObject first = quiz.getAsJsonArray("questions").get(0).getAsJsonObject();
        int answer = quiz.getAsJsonObject("your_answers").getAsJsonArray("answers").get(0).getAsJsonObject().get("answer").getAsInt();
        assertEquals(first.get(new String[] {"correct", "wrong1", "wrong2", "wrong3"}[answer]).getAsString(), mine.group(1));
    }

    /** The view on the screen showing this text. */
    private View text(String text) {
        List<View> views = new ArrayList<>();
        views.add(device.activity().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) views.add(((ViewGroup) v).getChildAt(k));
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void givingUpPostsTheFlagAndTheTopListsShowFriendsMedalsAndInviteWhoHasNotPlayed() throws Exception {
        post("users/create", "name=Berit&password=0123456789abcdef", null).disconnect(); // a friend who has not played
        quickStart();
        run("tap \"Start a new game\"", "tap \"Find opponent\"", "type search_src_text Berit", "key search_src_text search",
                "tap \"Add friend\"", "back", "tap \"Facebook friends\"", "wait 500", "tap Yes", "back", "back");
        run("row list 3", "tap OK", "tap \"Give up\"", "wait 500");
        String screen = run("tap \"GIVE UP\"");
        assertTrue(screen, screen.contains("act.gametable.GameTableActivity") && !screen.contains("Everyone"));
        JsonObject quiz = serverQuiz();
        assertTrue(quiz.getAsJsonObject("your_answers").get("give_up").getAsBoolean());

        // the year's list: the Facebook friends (who played) and the player
        screen = run("tap Statistics", "tap \"Quiz of the month\"");
        assertTrue(screen, screen.contains("AggregatedMonthlyQuizTopListActivity") && screen.contains("\"Gustav\"")
                && screen.contains("\"Hanna\"") && screen.contains("\"Ivar\"") && screen.contains("usernameText CustomFontTextView \"Anna\""));
        // the month's list: medals for the first three, a place for the player who gave up
        screen = run("tap \"" + quiz.get("name").getAsString() + "\"", "scroll listView 3");
        assertTrue(screen, screen.contains("SingleMonthlyQuizTopListActivity") && screen.contains("\"Gustav\"")
                && screen.contains("\"Hanna\"") && screen.contains("\"Ivar\""));
        assertTrue(screen, !screen.contains("posText CustomFontTextView \"1\"") && screen.contains("posText CustomFontTextView \"4\""));
        assertTrue(screen, screen.contains("toplistCell LinearLayout\n          - ImageView"));
        assertTrue(screen, screen.contains("\"Berit\"") && screen.contains("\"Invite\""));

        assertEquals(0f, text("Invited").getScaleX(), 0f); // not yet shown
        // the friends who have not played show from the start; their arrow folds them, and opens them again
        run("scroll listView 9");
        View notPlayed = device.activity().findViewById(R.id.friends_not_played_container);
        assertTrue(notPlayed.getHeight() > 0);
        run("tap toggle_friends_not_played", "wait 500");
        assertEquals(0, notPlayed.getHeight());
        run("tap toggle_friends_not_played", "wait 500");
        assertTrue(notPlayed.getHeight() > 0);
        run("tap Invite", "wait 1000");
        assertEquals(1f, text("Invited").getScaleX(), 0f);
        assertEquals(0f, ((View) text("Invite").getParent()).getScaleX(), 0f); // the button is gone
    }
}
