/*
 * Holds one quiz question with its alternatives, its category, and the answers and used types of
 * both players. It also converts those answers to and from the numeric codes the server uses.
 * Incoming codes go through userAnswerFromIndex: an alternative's position becomes a chosen
 * answer, code 9 becomes timed out and code 8 becomes disrupted. The outgoing getters write 9 for
 * a question that was started but not answered, so such an answer reads back as timed out. Stats
 * are parsed from statsJson on first use, and the nested AnswerExplanation writes itself to UTF-8
 * JSON bytes and reads itself back.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;

public class QkQuestion extends QkModel implements Question {

    public static final float DEFAULT_ANSWER_TIME = 20.0f;
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_UNKNOWN = 9;
    public QkStats qkStats;
    public float answerTime;
    public String statsJson;
    /**
     * Both used types start as TYPE_UNKNOWN and are reported to the server only once the matching
     * answer is started or given.
     */
    protected int myUsedType;
    protected int opponentUsedType;
    /**
     * May be null; getExplanation replaces null with an empty explanation so callers never receive
     * null.
     */
    @Nullable
    private final AnswerExplanation mExplanation;
    @Nullable
    private final QkVote mVote;
    private QkCategory category;
    private String question;
    private List<Alternative> alternatives;
    private QkUserAnswer myAnswer;
    private ArrayList<QkLifeline> myLifelines;
    private QkUserAnswer opponentAnswer;
    private String timestamp;
    private int categoryId;
    private long id;
    private int index;

    /**
     * Builds the default test question that isTestQuestion recognises: four empty alternatives
     * with indexes 0 to 3, the CARTOONS category renamed "Test", and an empty question text.
     */
    public QkQuestion() {
        List<Alternative> alternatives = new ArrayList<>();
        alternatives.add(new QuestionAlternative("", 0));
        alternatives.add(new QuestionAlternative("", 1));
        alternatives.add(new QuestionAlternative("", 2));
        alternatives.add(new QuestionAlternative("", 3));

        this.category = QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS);
        this.category.setName("Test");
        this.question = "";
        this.alternatives = alternatives;
        this.myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.myUsedType = TYPE_UNKNOWN;
        this.opponentUsedType = TYPE_UNKNOWN;
        this.answerTime = 20f;
        this.mExplanation = null;
        this.mVote = null;
        this.myLifelines = new ArrayList<>();
    }

    public QkQuestion(@NonNull Context context, String question,
            ArrayList<Alternative> alternatives, String categoryName,
            int categoryId, long id, String timestamp, int index, String statsJson,
            Float answerTime, @Nullable QkCategory category,
            @Nullable AnswerExplanation explanation, QkVote vote){

        // A negative category id is stored as its absolute value, so -5 and 5 lead to the same
        // category and getCategoryId never returns a negative number.
        int quickId = Math.abs(categoryId);
        this.question = question;
        this.alternatives = alternatives;
        this.timestamp = timestamp;

        // A category that is passed in is used as it is; otherwise one is looked up by id and
        // given categoryName.
        if(category != null){
            this.category = category;
        }else{
            this.category = QkQuestion.categoryFromId(context, quickId);
            this.category.setName(categoryName);
        }

        this.categoryId = quickId;
        this.id = id;
        this.myAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.opponentAnswer = new QkUserAnswer(QkUserAnswerState.NOT_ANSWERED);
        this.myUsedType = TYPE_UNKNOWN;
        this.opponentUsedType = TYPE_UNKNOWN;
        this.index = index;
        this.statsJson = statsJson;
        this.mExplanation = explanation;
        this.mVote = vote;

        // A null answerTime falls back to DEFAULT_ANSWER_TIME, which is 20 seconds.
        this.answerTime = (answerTime == null) ? DEFAULT_ANSWER_TIME : answerTime;
        this.myLifelines = new ArrayList<>();
    }

    /**
     * Looks in the local database first and falls back to the predefined category with this id
     * only when the database has none.
     */
    public static QkCategory categoryFromId(@NonNull Context context, int categoryId) {
        DatabaseHandler dbHandler = new DatabaseHandler(context);
        QkCategory category = dbHandler.getCategory(context, categoryId);
        if (category == null) {
            category = QkCategory.fromPredefinedWithId(context, categoryId);
        }

        return category;
    }

    /**
     * An answered question gives its server index as text, for example "2". A question that was
     * started but not answered gives "9". One that was never started gives the empty string.
     */
    private String getAnswerOnServerFormat(QkUserAnswer answer) {
        String answerInServerFormat = "";
        if (answer.isAnswered()) {
            answerInServerFormat += answer.getAnswer().getServerIndex();
        } else if (answer.isQuestionStarted()) {
            answerInServerFormat = "9";
        }
        return answerInServerFormat;
    }

    @Override
    public void addMyLifeline(QkLifeline lifeline) {
        myLifelines.add(lifeline);
    }

    /**
     * Questions are equal when they match in id, category id, question text and every alternative
     * in order; the loop runs over this question's alternatives.
     */
    public boolean equals(Object rhs) {
        boolean equal = false;

        if (rhs instanceof QkQuestion) {
            QkQuestion rhsQuestion = (QkQuestion) rhs;
            equal = rhsQuestion.id == id
                    && this.getCategoryId() == rhsQuestion.categoryId
                    && question.equals(rhsQuestion.question);

            if (equal) {
                for (int i = 0; i < alternatives.size(); i++) {
                    Alternative alternative = alternatives.get(i);
                    equal = equal && alternative.equals(rhsQuestion.alternatives.get(i));
                }
            }
        }

        return equal;
    }

    @Override
    public Alternative getAlternativ(int nbr) {
        // An index at or past the end returns null instead of throwing.
        if (nbr < alternatives.size()) {
            return alternatives.get(nbr);
        }
        return null;
    }

    @Override
    public List<Alternative> getAlternatives() {
        return alternatives;
    }

    @Override
    public float getAnswerTime() {
        return answerTime;
    }

    @Override
    public QkCategory getCategory() {
        return category;
    }

    public int getCategoryId() {
        return categoryId;
    }

    @Override
    public String getCorrectAlternative() {
        // Returns the text of the last alternative marked correct, or "" when none is marked.
        String correctAlternative = "";
        for (Alternative a : alternatives) {
            if (a.isCorrectAnswer()) {
                correctAlternative = a.getAlternative();
            }
        }
        return correctAlternative;
    }

    @Override
    @NonNull
    public AnswerExplanation getExplanation() {
        if(mExplanation == null){
            return new AnswerExplanation(null, null, null);
        }
        return mExplanation;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public QkUserAnswer getMyAnswer() {
        return myAnswer;
    }

    @Override
    public Integer getMyAnswerOnGAEFormat() {
        // Follows the same rule as getAnswerOnServerFormat but returns a number: the server index,
        // then 9 for a started question, otherwise null.
        Integer answer = null;
        QkUserAnswer myUserAnswer = getMyAnswer();

        if (myUserAnswer.isAnswered()) {
            answer = myUserAnswer.getAnswer().getServerIndex();
        } else if (myUserAnswer.isQuestionStarted()) {
            answer = 9;
        }

        return answer;
    }

    @Override
    public String getMyAnswerOnServerFormat() {
        QkUserAnswer myUserAnswer = getMyAnswer();
        return getAnswerOnServerFormat(myUserAnswer);
    }

    @Override
    public ArrayList<QkLifeline> getMyLifelines() {
        return myLifelines;
    }

    @Override
    public String getMyTypeOnServerFormat() {
        String type = "";
        QkUserAnswer myUserAnswer = getMyAnswer();
        // The used type is sent only after the question is started or answered, so an untouched
        // question reports "".
        if (myUserAnswer.isAnswered() || myUserAnswer.isQuestionStarted()) {
            type += getMyUsedType();
        }
        return type;
    }

    @Override
    public Question getMyUsedQuestion() {
        return this;  // We never use someone else's question...
    }

    @Override
    public int getMyUsedType() {
        return myUsedType;
    }

    @Override
    public Integer getMyUsedTypeOnGaeFormat() {
        // Returns null until the question is started or answered, and myUsedType after that, which
        // can still be TYPE_UNKNOWN (9).
        Integer usedType = null;
        QkUserAnswer myUserAnswer = getMyAnswer();

        if (myUserAnswer.isAnswered() || myUserAnswer.isQuestionStarted()) {
            usedType = myUsedType;
        }

        return usedType;
    }

    @Override
    public QkUserAnswer getOpponentAnswer() {
        return opponentAnswer;
    }

    @Override
    public String getOpponentAnswerOnServerFormat() {
        QkUserAnswer opponentUserAnswer = getOpponentAnswer();
        return getAnswerOnServerFormat(opponentUserAnswer);
    }

    @Override
    public String getOpponentTypeOnServerFormat() {
        String type = "";
        QkUserAnswer opponentUserAnswer = getOpponentAnswer();
        if (opponentUserAnswer.isAnswered() || opponentUserAnswer.isQuestionStarted()) {
            type += getOpponentUsedType();
        }
        return type;
    }

    @Override
    public Question getOpponentUsedQuestion() {
        return this;  // We never use someone else's question...
    }

    @Override
    public int getOpponentUsedType() {
        return opponentUsedType;
    }

    @Override
    public String getQuestion() {
        return question;
    }

    @Override
    public QkStats getStats() {
        // Parses statsJson on the first call and keeps the result in qkStats; later calls return
        // the cached object even if statsJson has changed, unless qkStats is reset to null.
        if (qkStats == null) {
            qkStats = QkGaeJsonHelper.questionStatsFromJSON(statsJson);
        }
        return qkStats;
    }

    public String getTimestamp() {
        return timestamp;
    }

    @Override
    public int getType() {
        return TYPE_TEXT;
    }

    @Override
    public QkVote getVote() {
        return mVote;
    }

    @Override
    public boolean isTestQuestion() {
        // Matches the defaults set by the no-argument constructor. The category is compared by
        // reference, together with an empty question text and the category name "Test".
        boolean testQuestion = category == QkCategory.fromPredefined(null, QkCategory.PredefinedQkCategory.CARTOONS)
                && question.equals("")
                && category.getName(null).equals("Test");
        return testQuestion;
    }

    public void setCategory(@NonNull QkCategory category) {
        this.category = category;
    }

    @Override
    public void setMyAnswer(QkUserAnswer answer, float timeToAnswer) {
        myAnswer = answer;
    }

    /**
     * An index that userAnswerFromIndex cannot map gives null, and the current answer is then left
     * unchanged.
     */
    public void setMyAnswerByIndex(int nbr) {
        QkUserAnswer answer = userAnswerFromIndex(nbr);
        if (answer != null) {
            setMyAnswer(answer, 0f);
        }
    }

    public void setMyLifelines(ArrayList<QkLifeline> myLifelines) {
        this.myLifelines = myLifelines;
    }

    @Override
    public void setMyUsedType(int selectedType) {
        myUsedType = selectedType;
    }

    public void setOpponentAnswer(QkUserAnswer answer) {
        opponentAnswer = answer;
    }

    /**
     * Applies the same mapping as setMyAnswerByIndex; an unmapped index leaves the opponent's
     * answer as it was.
     */
    public void setOpponentAnswerByIndex(int nbr) {
        QkUserAnswer answer = userAnswerFromIndex(nbr);

        if (answer != null) {
            setOpponentAnswer(answer);
        }
    }

    public void setOpponentUsedType(int type) {
        opponentUsedType = type;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    @Override
    public void startQuestion() {
        // Marks the player's own answer as started, so the server getters report 9 until a real
        // answer is set.
        myAnswer.setIsQuestionStarted();
    }

    @Override
    public String toString() {
        // Needs at least four alternatives; with fewer, alternatives.get throws
        // IndexOutOfBoundsException.
        String returnString = String
                .format("Type: %s \n Question: %s \nAlt1: %s \nAlt2: %s \nAlt3: %s \nAlt4: %s \n",
                        getType(), question, alternatives.get(0),
                        alternatives.get(1),
                        alternatives.get(2),
                        alternatives.get(3));

        return returnString;
    }

    /**
     * The alternative's position is checked before the special codes. With four alternatives, 2
     * gives the third alternative, 9 gives TIMED_OUT, 8 gives QUESTION_DISRUPTED, and anything
     * else, such as 5 or -1, gives null.
     */
    protected QkUserAnswer userAnswerFromIndex(int nbr) {
        QkUserAnswer answer = null;

        if (nbr >= 0 && nbr < alternatives.size()) {
            answer = new QkUserAnswer(alternatives.get(nbr));
        }else if(nbr == 9){
            answer = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
        }else if(nbr == 8) {
            answer = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED);
        }
        return answer;
    }

    /**
     * Explanation shown for an answer: optional text, image links and YouTube ids. Each part may
     * be null.
     */
    public static class AnswerExplanation{
        @Nullable
        private final String mText;
        @Nullable
        private final String[] mImageLinks;
        @Nullable
        private final String[] mYoutubeIds;

        public AnswerExplanation(@Nullable String text,
                @Nullable String[] imageLinks, @Nullable String[] youtubeIds){
            mText = text;
            mImageLinks = imageLinks;
            mYoutubeIds = youtubeIds;
        }

        @Nullable
        @Contract("null -> null")
        public static AnswerExplanation createExplanationFromBlob(@Nullable  byte[] json){
            // A null blob returns null. Bytes are decoded as UTF-8, and JSON that cannot be parsed
            // also gives null.
            if(json == null){
                return null;
            }

            AnswerExplanation explanation = null;
            try {
                JSONObject jsonObject = new JSONObject(new String(json, Charset.forName("UTF-8")));
                explanation = QkGaeJsonHelper.explanationFromJson(jsonObject);
            } catch (JSONException ignored) {}

            return explanation;
        }

        public String[] getImageLinks(){
            return mImageLinks;
        }

        @Nullable
        public byte[] getJSONBytes(){
            // Writes the object as {"text", "images": [{"url"}], "videos": [{"youtube_id"}]}, the
            // byte format read back by createExplanationFromBlob. A null array becomes an empty
            // JSON array.
            JSONObject json = new JSONObject();
            JSONArray imageJson = new JSONArray();
            JSONArray videoJson = new JSONArray();

            try {
                if (mImageLinks != null) {
                    for (String image : mImageLinks) {
                        JSONObject obj = new JSONObject();
                        obj.put("url", image);
                        imageJson.put(obj);
                    }
                }
            } catch (JSONException ignored) {}

            try {
                if (mYoutubeIds != null) {
                    for (String video : mYoutubeIds) {
                        JSONObject obj = new JSONObject();
                        obj.put("youtube_id", video);
                        videoJson.put(obj);
                    }
                }
            } catch (JSONException ignored) {}

            try {
                json.put("text", mText);
                json.put("images", imageJson);
                json.put("videos", videoJson);
            } catch (JSONException ignored) {
                // Returns null only if building the top-level object fails.
                return null;
            }
            return json.toString().getBytes(Charset.forName("UTF-8"));
        }

        public String getText(){
            return mText;
        }

        public String[] getYoutubeIds(){
            return mYoutubeIds;
        }

        public boolean hasVideo(){
            return mYoutubeIds != null && mYoutubeIds.length != 0;
        }

        public boolean isEmpty(){
            // Text counts as empty when it is null, "" or the literal word "null". Each array
            // counts as empty when it is null or has no entries. All three must be empty.
            return (TextUtils.isEmpty(mText) || mText.contentEquals("null"))
                    && (mImageLinks == null || mImageLinks.length == 0)
                    && (mYoutubeIds == null || mYoutubeIds.length == 0);
        }
    }
}
