/*
 * Draws one round row of the game status table on the round-table background. The row shows a
 * "Round X" label centered at the top, the chosen category's name below it, and at the bottom
 * corners one row of answer dots per player. Every size is a fraction of the row height or width
 * passed in, so the row scales with the space given to it. The constructor adds the round label,
 * then the category, then the dot rows. The dot logic records which rows it added, so the
 * opponent's row is never added twice. Turn-status labels are not added by the constructor;
 * callers add them afterwards through addMyTurnText or addOpponentTurnText.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class GameStatusRowView extends RelativeLayout {

    /**
     * Multiplied with TURN_TEXT_WIDTH_RATIO, this gives the status text width as about 2.56 row
     * heights.
     */
    final private static float ROW_HEIGHT_WIDTH_RATIO = 7.1666665f;

    private QkRound round;
    private User user;
    private User opponent;
    protected Game game;

    /**
     * Top margin of the category name as a share of row height; a 120 px row puts it 50 px down.
     */
    private static float CATEGORY_NAME_TOP_MARGIN_SCALE = 0.42105263f;

    private static float ROUND_TEXT_TOP_MARGIN_SCALE = 0.15789473f;
    /**
     * Used both as the height of the round label and as the top margin of the turn text. The round
     * label therefore fills exactly the band above the turn labels.
     */
    private static float TURN_TEXT_TOP_MARGIN_SCALE = 0.41269842f;

    private static float TURN_TEXT_LEFT_RIGHT_MARGIN_SCALE = 0.6315789f;
    private static float TURN_TEXT_WIDTH_RATIO = 0.35714287f;

    /**
     * Height of each dot row, of the hidden-answers box and of the category name, as a share of
     * row height; a 120 px row gives 66 px.
     */
    private final float DOT_SCALE = 0.55f;

    protected int rowHeight;
    protected int rowWidth;

    /**
     * Set when the matching dot row has been added. addDotRows reads the opponent flag so the row
     * is not added a second time, and subclasses can read both flags.
     */
    protected boolean myDotsAreShowing;
    protected boolean opponentDotsAreShowing;

    public GameStatusRowView(Context context, int height, int screenWidth, QkRound round, User user, User opponent, Game game) {
        super(context);

        this.setBackgroundResource(R.drawable.game_rond_table);

        rowHeight = height;
        rowWidth = screenWidth;
        this.round = round;

        this.user = user;
        this.opponent = opponent;
        this.game = game;

        addRoundText(context);

        addCategoryName(context);

        addDotRows(context);
    }

    /**
     * The bottom inset is 5% of row height, for example 6 px for a 120 px row. It serves as both
     * the bottom margin and the side margin of the dot rows.
     */
    private void addDotRows(Context context) {
        int marginBottom = (int) (rowHeight * 0.05);

        if (round.isCategoryChosen()) {
            QkQuestionSet questionSet = round.getChosenQuestionSet();
            boolean userHasAnsweredQuestions = questionSet.userHasAnsweredQuestions();
            boolean opponentHasAnsweredQuestions = questionSet.opponentHasAnsweredQuestions();

            // The user's dots appear once the first question is answered. The opponent's dots are
            // only revealed beside them when both players have answered.
            if(questionSet.userHasAnsweredFirstQuestion()) {
                addMyScoreView(context, marginBottom);
                if(userHasAnsweredQuestions && opponentHasAnsweredQuestions) {
                    addOpponentScoreView(context, marginBottom);
                }
            }

            // When the game ended early, the opponent's answers are revealed even if the user has
            // not played, but the flag stops a second row when the block above already added one.
            // Otherwise, if the opponent has answered and the user has not, a hidden-answers box
            // takes the place of the opponent's dots.
            if(opponentHasAnsweredQuestions && game.gamePrematuerlyEnded() && !opponentDotsAreShowing) {
                addOpponentScoreView(context, marginBottom);
            } else if (!userHasAnsweredQuestions && opponentHasAnsweredQuestions) {
                addOpponentHiddenAnswers(context, marginBottom);
            }
        }
    }

    private void addMyScoreView(@NonNull Context context, int marginBottom) {
        LinearLayout scoreView = createDotRow(context, false);
        LayoutParams params = scoreParams();

        // ALIGN_PARENT_START exists from API 17; older versions pick left or right by hand from
        // the RTL check.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_START);
        } else {
            params.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_RIGHT : ALIGN_PARENT_LEFT);
        }
        if(FeoGraphicsHelper.isRTL(context)) {
            // setMargins takes left, top, right and bottom, so in RTL the side inset moves to the
            // right edge, where the row now starts.
            params.setMargins(0, 0, marginBottom, marginBottom);
        } else {
            params.setMargins(marginBottom, 0, 0, marginBottom);
        }


        addView(scoreView, params);
        // Fixed ids: 60 for the user's dot row and 80 for the opponent's.
        scoreView.setId(60);
        myDotsAreShowing = true;
    }

    private void addOpponentHiddenAnswers(Context context, int marginBottom) {

        int height = (int) (rowHeight * DOT_SCALE);
        // The box is as tall as a dot and as wide as three dots laid side by side, without the
        // gaps between them.
        int width = (int) (height * (ScoreDot.getAspectRatio(context)*3));

        FeoAutoFitTextView2 hiddenAnswersTextView = new FeoAutoFitTextView2(context);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(ALIGN_PARENT_BOTTOM);
        if(Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_END);
        } else {
            params.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }
        params.addRule(CENTER_VERTICAL);

        if(FeoGraphicsHelper.isRTL(context)) {
            params.setMargins(marginBottom, 0, 0, marginBottom);
        } else {
            params.setMargins(0, 0, marginBottom, marginBottom);
        }

        final String hiddenText = context.getString(R.string.game_status_hidden);
        hiddenAnswersTextView.setBackgroundResource(R.drawable.game_hidden_dots_no_text);
        hiddenAnswersTextView.setTypeface(null, Typeface.BOLD);
        hiddenAnswersTextView.setText(hiddenText);
        hiddenAnswersTextView.setTextColor(ContextCompat.getColor(context, R.color.hiddenAnswerTextColor));
        hiddenAnswersTextView.setShadowLayer(1.0f, 0.0f, 2.0f, Color.WHITE);
        hiddenAnswersTextView.setGravity(Gravity.CENTER);
        hiddenAnswersTextView.setLayoutParams(params);

        hiddenAnswersTextView.setTextSizeListener(new FeoAutoFitTextView2.TextSizeListener() {
            @Override
            public void textSizeChanged(int textSize) {
                float textWidth = hiddenAnswersTextView.getPaint().measureText(hiddenText);
                // Horizontal padding centers the measured text in the box: a 300 px box with 100
                // px of text gets 100 px on each side. It is recomputed each time the auto-fit
                // text size changes, because the text width changes with it.
                ViewHelper.setPaddingCompat(hiddenAnswersTextView, (int)(width / 2 - textWidth / 2.0f), 0, (int)(width / 2 - textWidth / 2.0f), 0);
            }
        });

        addView(hiddenAnswersTextView);
    }

    private void addOpponentScoreView(Context context, int marginBottom) {
        // Passing true makes createDotRow read the opponent's questions and answers.
        LinearLayout scoreView = createDotRow(context, true);
        LayoutParams params = scoreParams();

        if(Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_END);
        } else {
            params.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }
        if(FeoGraphicsHelper.isRTL(context)) {
            params.setMargins(marginBottom, 0, 0, marginBottom);
        } else {
            params.setMargins(0, 0, marginBottom, marginBottom);
        }

        addView(scoreView, params);
        scoreView.setId(80);
        opponentDotsAreShowing = true;
    }

    /**
     * Unlike addOpponentScoreView, the margins here are always set as right and bottom, whatever
     * the layout direction.
     */
    private void addOpponentScoreViewWidthView(@NonNull View scoreView, int marginBottom) {
        LayoutParams params = scoreParams();

        if(Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_END);
        } else {
            params.addRule(FeoGraphicsHelper.isRTL(scoreView.getContext()) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }

        params.setMargins(0, 0, marginBottom, marginBottom);

        addView(scoreView, params);
    }

    /**
     * Shared by every dot row: it wraps its content and is pinned to the row's bottom edge.
     */
    private LayoutParams scoreParams() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        return params;
    }

    private void addRoundTextToView(TextView textView) {
        // The label is 41.3% of row height tall and 23.3% of row width wide, centered horizontally
        // at the top; a 126 x 900 px row gives 52 x 210 px.
        int textHeight = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);

        int textWidth = (int) (rowWidth * 0.23333333f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(textWidth, textHeight);

        params.addRule(CENTER_HORIZONTAL);

        addView(textView, params);
    }

    private LinearLayout createDotRow(Context context, boolean flowReverse) {

        LinearLayout scoreView = new LinearLayout(context);
        int height = (int) (rowHeight * DOT_SCALE);
        // Each dot keeps ScoreDot's aspect ratio, with its width derived from the 55% row height.
        int width = (int) (height * ScoreDot.getAspectRatio(context));

        List<Question> questions = round.getChosenQuestionSet().getQuestions();

        // Index is 1-based and goes into each dot; only the first dot gets no leading margin.
        int index = 1;

        String correctString = context.getResources().getString(R.string.write_placeholder_correct);
        String wrongString = context.getResources().getString(R.string.write_missing_wrong);
        String notAnsweredString = context.getResources().getString(R.string.game_q_not_answered);

        for (Question q : questions) {

            Question usedQuestion;
            QkUserAnswer answer;

            if (flowReverse) {
                usedQuestion = q.getOpponentUsedQuestion();
                answer = q.getOpponentAnswer();
            } else {
                usedQuestion = q.getMyUsedQuestion();
                answer = q.getMyAnswer();
            }

            // The gap before each later dot is 5% of the dot width and is applied as a left
            // margin.
            int margin = (int) (width * 0.05);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

            if(index != 1) {
                ViewHelper.setMarginCompat(getContext(), params, margin, 0, 0, 0);
            }
            
            ScoreDotContainer scoreDotContainer = new ScoreDotContainer(context);
            GameStatusScoreDot dot = new GameStatusScoreDot(context, usedQuestion, index, user, opponent, flowReverse);
            scoreDotContainer.setScoreDot(dot);
            // An answer that is neither correct nor wrong keeps the dot's default look and is only
            // labeled as not answered for accessibility.
            if (answer.isCorrect()) {
                dot.setCorrect();
                dot.setContentDescription(correctString);
            } else if (answer.isWrong()) {
                dot.setWrong();
                dot.setContentDescription(wrongString);
            } else {
                dot.setContentDescription(notAnsweredString);
            }

            scoreView.addView(scoreDotContainer, params);
            ++index;

            // A video explanation takes precedence; a regular explanation is marked only when
            // there is no video and the explanation is not empty.
            if(q.getExplanation().hasVideo()) {
                dot.setHasVideoExplanation();
            } else if(!q.getExplanation().isEmpty()) {
                dot.setHasRegularExplanation();
            }
        }
        return scoreView;
    }

    /**
     * Aspect ratio of the row background drawable, static so callers can size a row before
     * building one.
     */
    public static float getAspectRatio(Context context) {
        return FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_rond_table);
    }

    /***
     * TEXT
     * <p/>
     * ...............Top Margin....................
     * |          ROUND X             |
     * ...............................................
     * ...............................................
     * |  Category ...............................   |
     * |  .... Name.....................    Turn    |
     * |  ........ ends here           ............. |
     * .......................................   ...
     * ...............................................
     ***/

    private int statusTextWidth() {
        // Worked example with a 120 px row: 120 * 0.35714287 = 42.86, times 7.1666665 = 307.1,
        // truncated to 307 px.
        return (int)((rowHeight * TURN_TEXT_WIDTH_RATIO)* ROW_HEIGHT_WIDTH_RATIO);
    }

    public void addCategoryName(Context context) {
        if (round.isCategoryChosen()) {

            String text = round.getChosenQuestionSet().getCategory().getName(context);

            // The category box is 60% of the status width and as tall as a dot row; a 120 px row
            // gives 184 x 66 px.
            int width = (int) (statusTextWidth() * 0.6f);
            int height = (int) (rowHeight * DOT_SCALE);

            TextView textView = new TextView(context);
            int textSizeInPixels;

            // Short rows get a slightly larger share of the height for text: a 120 px row gives 27
            // px and a 150 px row gives 30 px.
            if (rowHeight < 130) {
                textSizeInPixels = (int) (rowHeight * 0.23f);
            } else {
                textSizeInPixels = (int) (rowHeight * 0.20f);
            }

            textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);


            textView.setText(text);
            textView.setTextColor(Color.WHITE);

            textView.setGravity(Gravity.CENTER);
            textView.setMaxLines(2);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.setMargins(0, (int) (rowHeight * CATEGORY_NAME_TOP_MARGIN_SCALE), 0, 0);

            FeoGraphicsHelper.addMiguelStyle1(textView);

            addView(textView, params);
        }
    }

    /**
     * The text defaults to the your-turn string and is replaced when the user timed out or gave
     * up; the time-out check is made first.
     */
    public void addMyTurnText(Context context) {
        String turnText = context.getResources().getString(R.string.game_your_turn);
        if(game.youTimedOut()) {
            turnText = context.getResources().getString(R.string.timed_out);
        } else if(game.youGaveUp()) {
            turnText = context.getResources().getString(R.string.gave_up);
        }

        int textWidth = statusTextWidth();
        TextView textView = getTurnTextView(context, turnText);

        int topMargin = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        // The label fills the row from the top margin down to the bottom; a 126 px row gives a 52
        // px margin and a 74 px height.
        int textHeight = rowHeight - topMargin;

        // No horizontal rule is added, unlike the opponent's label, which is aligned to the end
        // edge.
        LayoutParams params = new LayoutParams(textWidth, textHeight);


        params.setMargins(0, topMargin, 0, 0);

        addView(textView, params);
    }

    public void addOpponentTurnText(Context context) {

        // The text defaults to the playing string, with the opponent's time-out checked before
        // giving up.
        String turnText = context.getResources().getString(R.string.game_playing);
        if(game.opponentTimedOut()) {
            turnText = context.getResources().getString(R.string.timed_out);
        } else if(game.opponentGaveUp()) {
            turnText = context.getResources().getString(R.string.gave_up);
        }

        int textWidth = statusTextWidth();
        TextView textView = getTurnTextView(context, turnText);

        int topMargin = (int) (rowHeight * TURN_TEXT_TOP_MARGIN_SCALE);
        int textHeight = rowHeight - topMargin;

        LayoutParams params = new LayoutParams(textWidth, textHeight);

        if (Build.VERSION.SDK_INT >= 17) {
            params.addRule(ALIGN_PARENT_END);
        } else {
            params.addRule(FeoGraphicsHelper.isRTL(context) ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        }
        ViewHelper.setMarginCompat(context, params, 0, topMargin, 0, 0);

        addView(textView, params);
    }

    public void addRoundText(Context context) {
        String rawText = context.getResources().getString(R.string.game_round_x);
        String text;
        // In RTL the round number is formatted with the English locale, so it uses ASCII digits
        // instead of the locale's own digits.
        if(FeoGraphicsHelper.isRTL(context)) {
            text = String.format(Locale.ENGLISH, rawText, round.getRoundNbr() );
        } else {
            text = String.format(rawText, round.getRoundNbr());
        }

        TextView textView = getRoundTextView(context, text);
        addRoundTextToView(textView);
    }

    protected TextView getRoundTextView(Context context, String text) {
        // An auto-fit view, so the medium font size set below acts as the starting size for the
        // fixed-size label box.
        TextView textView = new FeoAutoFitTextView2(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);

        int textSizeInPixels = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPixels);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
        FeoGraphicsHelper.addMiguelStyle2(textView);

        return textView;
    }

    protected TextView getTurnTextView(Context context, String text) {
        FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(context);
        // The medium font size is only an upper limit here; the auto-fit view may shrink the text,
        // and anything still too long is ellipsized on one line.
        int textSizeMax = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_medium);
        textView.setMaxSize(textSizeMax);
        textView.setText(text);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addMiguelStyle2(textView);
        return textView;
    }
}
