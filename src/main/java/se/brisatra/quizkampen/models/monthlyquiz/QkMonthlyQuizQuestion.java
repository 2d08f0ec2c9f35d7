/*
 * Represents one monthly-quiz question that Gson fills from JSON and that is also stored as a
 * SQLite row, and shows it to game screens through the shared ImageQuestion interface. The answer
 * alternatives are built lazily from the four answer strings, plus a timed-out entry. The
 * opponent's answer does not come from a player; it is the alternative that the stored statistics
 * show most players chose. Recording the player's answer updates the points and the answer list on
 * the owning QkMonthlyQuiz. So setGame must run before getOpponentAnswer or setMyAnswer. Many
 * interface methods return fixed values (null, 0, empty list, this).
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;
import se.brisatra.quizkampen.models.SQLiteModel;

/**
 * Fields marked DBField become columns of this table; fields without it are not stored.
 */
@SQLiteModel.DBTable(dbName = "quizbase", dbTable = "qk_monthlyquizquestions", version = 1)
public class QkMonthlyQuizQuestion extends SQLiteModel implements ImageQuestion {
    /**
     * The nested category object is stored whole in a BLOB column rather than split into columns.
     */
    @SerializedName("category")
    @DBField(fieldType = SQLiteFieldType.BLOB)
    private QkMonthlyQuizCategory category;

    /**
     * Limited to QkMonthlyQuiz.QuestionType values and returned unchanged by getType.
     */
    @DBField(fieldType = SQLiteFieldType.INTEGER)
    @QkMonthlyQuiz.QuestionType
    @SerializedName("question_type")
    private int questionType;

    @DBField(fieldType = SQLiteFieldType.TEXT)
    @SerializedName("question")
    private String question;

    /**
     * The correct answer always gets server index 0 in getAlternatives; wrong1 to wrong3 get 1 to
     * 3.
     */
    @DBField(fieldType = SQLiteFieldType.TEXT)
    @SerializedName("correct")
    private String correctAlt;

    @DBField(fieldType = SQLiteFieldType.TEXT)
    @SerializedName("wrong1")
    private String firstWrongAlt;

    @DBField(fieldType = SQLiteFieldType.TEXT)
    @SerializedName("wrong2")
    private String secondWrongAlt;

    @DBField(fieldType = SQLiteFieldType.TEXT)
    @SerializedName("wrong3")
    private String thirdWrongAlt;

    /**
     * Holds the per-alternative percentages that getOpponentAnswer compares, so it must be set
     * before any round that includes this question is reached.
     */
    @DBField(fieldType = SQLiteFieldType.BLOB)
    @SerializedName("stats")
    private QkMonthlyQuizStats stats;

    @DBField(fieldType = SQLiteFieldType.BLOB)
    @SerializedName("image")
    QkMonthlyQuizImage image;

    @PrimaryKey
    @DBField(fieldType = SQLiteFieldType.INTEGER)
    private long id;

    /**
     * Links the row to its owning quiz; filled through setGameId.
     */
    @DBField(fieldType = SQLiteFieldType.INTEGER, name = "game_id")
    private long gameId;

    /**
     * Position within the quiz and the round number, set through package-private setters by the
     * owning quiz.
     */
    private int index, roundIndex;
    private QkUserAnswer myAnswer;
    /**
     * Null until setGame is called.
     */
    private QkMonthlyQuiz game;
    /**
     * Built on the first call to getAlternatives and reused after that.
     */
    private List<Alternative> alternatives;

    public QkMonthlyQuizQuestion() {/* empty */}

    /**
     * SQLiteModel fills the DBField fields from the current cursor row.
     */
    public QkMonthlyQuizQuestion(Cursor cursor) {
        super(cursor);
    }

    @Override
    public void addMyLifeline(QkLifeline lifeline) {
        /* not implemented **/
    }

    /**
     * Searches getAlternatives in order and returns the first match, or null if there is none; for
     * example, serverIndex 2 returns the secondWrongAlt entry.
     */
    @Override
    public Alternative getAlternativ(int serverIndex) {
        List<Alternative> alternatives = getAlternatives();
        Alternative result = null;
        for (Alternative a : alternatives) {
            if (a.getServerIndex() == serverIndex) {
                result = a;
                break;
            }
        }
        return result;
    }

    @Override
    public List<Alternative> getAlternatives() {
        List<Alternative> alternatives;
        // Reusing the cached list means every caller sees the same alternative instances.
        if (this.alternatives != null) {
            alternatives = this.alternatives;
        } else {
            this.alternatives = new ArrayList<>();
            this.alternatives.add(new QuestionAlternative(correctAlt, 0));
            this.alternatives.add(new QuestionAlternative(firstWrongAlt, 1));
            this.alternatives.add(new QuestionAlternative(secondWrongAlt, 2));
            this.alternatives.add(new QuestionAlternative(thirdWrongAlt, 3));
            // The timed-out entry is added last, so the list always holds five entries.
            this.alternatives.add(new TimedOutAlternative());
            alternatives = this.alternatives;
        }
        return alternatives;
    }

    @Override
    public float getAnswerTime() {
        // Every question has the same 20-second answer limit.
        return 20f;
    }

    @Override
    public Question getBackupQuestion() {
        return null;
    }

    @Override
    public Category getCategory() {
        return category;
    }

    @Override
    public String getCopyright() {
        return image.getCopyright();
    }

    @Override
    public String getCorrectAlternative() {
        return correctAlt;
    }

    @Override
    public QkQuestion.AnswerExplanation getExplanation() {
        return new QkQuestion.AnswerExplanation(null, null,
                null);
    }

    @Override
    public long getId() {
        return id;
    }

    public QkMonthlyQuizImage getImage() {
        return image;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        // When nothing is recorded, this returns a new NOT_ANSWERED object without storing it, so
        // callers never receive null.
        if (myAnswer == null) return new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        else return myAnswer;
    }

    @Override
    public Integer getMyAnswerOnGAEFormat() {
        return null;
    }

    @Override
    public String getMyAnswerOnServerFormat() {
        return null;
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        return new ArrayList<>();
    }

    @Override
    public String getMyTypeOnServerFormat() {
        return null;
    }

    @Override
    public Question getMyUsedQuestion() {
        return this;
    }

    @Override
    public int getMyUsedType() {
        return 0;
    }

    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        return null;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        QkUserAnswer answer;
        // The opponent counts as answered once the current round number is at least this
        // question's round; for example, with current round 2, a question in round 2 is answered
        // and one in round 3 is not.
        if (game.justGetCurrentRound().getRoundNbr() >= getRoundIndex()) {
            answer = new QkUserAnswer(QkUserAnswerState.ANSWERED);
        } else {
            answer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        }
        if (answer.isAnswered()) {
            // the opponent's answer is the alternative most players chose
            QuestionAlternative correctAnswer = null;

            int correctPct = stats.correctAltPercentage, firstWrongPct = stats.firstWrongAltPercentage;
            int secondWrongPct = stats.secondWrongAltPercentage, thirdWrongPct = stats.thirdWrongAltPercentage;

            // Picks the highest percentage, and the >= checks settle ties in the order correct,
            // wrong1, wrong2, wrong3. For 40/40/10/10 the correct alternative wins. One branch
            // always matches, so the answer is never null.
            if (correctPct >= firstWrongPct && correctPct >= secondWrongPct && correctPct >= thirdWrongPct) {
                correctAnswer = new QuestionAlternative(correctAlt, 0, stats.correctAltPercentage);
            } else if (firstWrongPct >= correctPct && firstWrongPct >= secondWrongPct && firstWrongPct >= thirdWrongPct) {
                correctAnswer = new QuestionAlternative(firstWrongAlt, 1, stats.firstWrongAltPercentage);
            } else if (secondWrongPct >= correctPct && secondWrongPct >= firstWrongPct && secondWrongPct >= thirdWrongPct) {
                correctAnswer = new QuestionAlternative(secondWrongAlt, 2, stats.secondWrongAltPercentage);
            } else if (thirdWrongPct >= correctPct && thirdWrongPct >= firstWrongPct && thirdWrongPct >= secondWrongPct) {
                correctAnswer = new QuestionAlternative(thirdWrongAlt, 3, stats.thirdWrongAltPercentage);
            }
            answer.setAnswer(correctAnswer);
        }
        return answer;
    }

    @Override
    public String getOpponentAnswerOnServerFormat() {
        return null;
    }

    @Override
    public String getOpponentTypeOnServerFormat() {
        return null;
    }

    @Override
    public Question getOpponentUsedQuestion() {
        return this;
    }

    @Override
    public int getOpponentUsedType() {
        // Returns 1 when the image has a non-empty URL, otherwise 0; TextUtils.isEmpty also treats
        // null as empty.
        if (image != null && !TextUtils.isEmpty(image.getUrl())) {
            return 1;
        } else return 0;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    public int getRoundIndex() {
        return roundIndex;
    }

    @Override
    public Stats getStats() {
        return stats;
    }

    @Override
    public int getType() {
        return questionType;
    }

    @Override
    public String getUrl() {
        // Returns an empty string rather than null when there is no image.
        return image != null ? image.getUrl() : "";
    }

    @Override
    public QkVote getVote() {
        return null;
    }

    @Override
    public boolean isCenterImage() {
        return image.isCenter();
    }

    @Override
    public boolean isLogoImage() {
        return image.isLogotype();
    }

    @Override
    public boolean isProfileImage() {
        return image.isProfilePic();
    }

    @Override
    public boolean isTestQuestion() {
        return false;
    }

    /**
     * Also hands the quiz to the category, so category must not be null here.
     */
    void setGame(@NonNull QkMonthlyQuiz game) {
        this.game = game;
        category.setQuiz(game);
    }

    void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public void setId(long id) {
        this.id = id;
    }

    void setIndex(int index) {
        this.index = index;
    }

    @Override
    public void setMyAnswer(QkUserAnswer answer, float time) {
        // Points are added only when the answer is recorded and are based only on isCorrect().
        myAnswer = answer;
        // myAnswer is always replaced, but points and the answer list change only when no answer
        // is stored at this index yet. For example, with index 3, a list of size 3 records the
        // answer, while a size-5 list with a non-null entry at 3 skips it.
        if (!(game.getMonthlyQuizAnswers().size() > getIndex() && game.getMonthlyQuizAnswers().get(getIndex()) != null)) {
            // Each correct answer adds one point.
            if (answer.isCorrect()) game.setPoints(game.getPoints() + 1);
            // Locale.US keeps the timestamp's digits and layout independent of the device locale;
            // Z gives a numeric zone offset.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            // The answer must hold a non-null alternative, because its server index is stored
            // together with the time and the timestamp.
            game.addMonthlyQuizAnswer(new QkMonthlyQuizAnswer(myAnswer.getAnswer().getServerIndex(), time, format.format(Calendar.getInstance().getTime())));
        }
    }

    @Override
    public void setMyUsedType(int type) {
        /* not implemented **/
    }

    void setRoundIndex(int roundIndex) {
        this.roundIndex = roundIndex;
    }

    @Override
    public void startQuestion() {
        /* not implemented */
    }
}
