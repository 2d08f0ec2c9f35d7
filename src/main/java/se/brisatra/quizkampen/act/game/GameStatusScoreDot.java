/*
 * Shows a clickable score dot that, when tapped for a question the user has answered, opens a
 * dialog reviewing that question. showQuestionDialog builds the dialog shell (a scrolling column
 * above a report button) and waits for the column's first global layout before filling it. It then
 * calls addQuestionCard, addAlternatives and, when an explanation exists, addExplanationViews,
 * because those size their views from the laid-out width of the column and the height of its
 * parent. The question, both users, the index and the forOpponent flag stored by the constructor
 * are read by every builder, and the report button hands the user and question ids to a report
 * activity.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.UserAnswerOnReportLinearLayout;

/**
 * Each instance is bound to one question of a game; it is its own click listener, so taps arrive
 * in onClick below.
 */
public class GameStatusScoreDot extends ScoreDot implements View.OnClickListener {
    /**
     * The question text style is computed as if the card were 20% wider than it is, e.g. a 500px
     * card passes 600 to addQuestionTextStyle.
     */
    private static float QUESTION_TEXT_SIZE_SCALE_UP = 1.2f;
    /**
     * The reviewed question; every builder reads its text, alternatives, answers, stats and
     * explanation from here.
     */
    private Question usedQuestion;
    /**
     * Inserted into the dialog title through the question_info_text format string.
     */
    private int index;
    private User mUser, mOpponent;
    private Question question;
    /**
     * Recreated on every addAlternatives call and non-null only when the user's answer state is
     * TIMED_OUT; opponentTimedOut follows the same rule for the opponent.
     */
    private UserAnswerOnReportLinearLayout userTimedOut;
    /**
     * Decides which side's answer is replaced by a QUESTION_DISRUPTED text when the two players'
     * used types differ: the opponent's when false, the user's when true.
     */
    private boolean forOpponent;
    private UserAnswerOnReportLinearLayout opponentTimedOut;

    public GameStatusScoreDot(Context context, Question usedQuestion, int index,
                              User user, User opponent, boolean forOpponent) {
        super(context);
        this.usedQuestion = usedQuestion;
        this.index = index;
        mUser = user;
        mOpponent = opponent;
        this.forOpponent = forOpponent;

        setOnClickListener(this);
    }

    /**
     * Builds the two-by-two answer grid plus optional timed-out rows. wrapperView must already be
     * laid out and have a parent, because row heights come from its width and the timed-out rows
     * from its parent's height; showQuestionDialog meets this by calling it from a layout
     * listener.
     */
    private void addAlternatives(@NonNull ViewGroup wrapperView) {
        Context context = getContext();

        List<CqmQuestionListAdapter.QuestionsAlternativeWrapper> mAlternativesForEach;
        mAlternativesForEach = new ArrayList<>();
        mAlternativesForEach.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(context, true));
        mAlternativesForEach.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(context, false));
        mAlternativesForEach.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(context, false));
        mAlternativesForEach.add(new CqmQuestionListAdapter.QuestionsAlternativeWrapper(context, false));

        // Cleared first so a timed-out row from an earlier call is not added again when the
        // current answer did not time out.
        userTimedOut = null;
        opponentTimedOut = null;

        // The first alternative is the correct one, the others are wrong
        if (usedQuestion instanceof QkMonthlyQuizQuestion) {
            // Monthly-quiz questions carry answer percentages, so each cell gets its share from
            // the stats, with 0 passed for the correct cell and 3 for each wrong one.
            mAlternativesForEach.get(0).setQuestionStats
                    (usedQuestion.getStats().getCorrectAnswerPercent(), 0);
            mAlternativesForEach.get(1).setQuestionStats
                    (usedQuestion.getStats().getWrong1AnswerPercent(), 3);
            mAlternativesForEach.get(2).setQuestionStats
                    (usedQuestion.getStats().getWrong2AnswerPercent(), 3);
            mAlternativesForEach.get(3).setQuestionStats
                    (usedQuestion.getStats().getWrong3AnswerPercent(), 3);
        } else {
            // Other questions get the same second arguments but null stats.
            mAlternativesForEach.get(0).setQuestionStats(null, 0);
            mAlternativesForEach.get(1).setQuestionStats(null, 3);
            mAlternativesForEach.get(2).setQuestionStats(null, 3);
            mAlternativesForEach.get(3).setQuestionStats(null, 3);
        }


        // Texts are taken by position, so cell i always shows alternative i; the question needs at
        // least four alternatives.
        mAlternativesForEach.get(0).setText(usedQuestion.getAlternativ(0).getAlternative());
        mAlternativesForEach.get(1).setText(usedQuestion.getAlternativ(1).getAlternative());
        mAlternativesForEach.get(2).setText(usedQuestion.getAlternativ(2).getAlternative());
        mAlternativesForEach.get(3).setText(usedQuestion.getAlternativ(3).getAlternative());

        // Answers are matched by server index, not by list position, so the markers land on the
        // right cell whatever order the alternatives are in.
        int myServerIndex = usedQuestion.getMyAnswer().getAnswer().getServerIndex();
        // If the opponent has not answered, the size of the alternatives list is used instead,
        // e.g. 4 for four alternatives, so the opponent is marked only if some alternative carries
        // that server index.
        int opponentServerIndex = usedQuestion.getOpponentAnswer().getState() != QkUserAnswerState.NOT_ANSWERED ?
                usedQuestion.getOpponentAnswer().getAnswer().getServerIndex() : usedQuestion.getAlternatives().size();
        // Both markers can be set on the same cell when both players chose the same alternative;
        // monthly quizzes show a flag there instead of the opponent's name.
        for (int i2 = 0; i2 < mAlternativesForEach.size(); i2++) {
            Alternative alternative = usedQuestion.getAlternatives().get(i2);
            if (alternative.getServerIndex() == myServerIndex) {
                mAlternativesForEach.get(i2).setShowYourAnswer();
            }
            if (alternative.getServerIndex() == opponentServerIndex) {
                if (usedQuestion instanceof QkMonthlyQuizQuestion) {
                    mAlternativesForEach.get(i2).showFlag();
                } else {
                    mAlternativesForEach.get(i2).setShowOpponentAnswer(mOpponent.getName());
                }
            }
        }

        // Timed-out rows are a tenth of the parent's height and their text a thirtieth, e.g. a
        // 900px scroll view gives 90px rows with text size 30.
        int timedOutHeight = ((View) wrapperView.getParent()).getHeight() / 10;
        LinearLayout.LayoutParams linearParamsTimedOut = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, timedOutHeight);


        int timedOutTextSize = ((View) wrapperView.getParent()).getHeight() / 30;
        // The user's timed-out row spans the full width, while the opponent's is built with
        // WRAP_CONTENT.
        if (usedQuestion.getMyAnswer().getState() == QkUserAnswerState.TIMED_OUT) {
            userTimedOut = new UserAnswerOnReportLinearLayout(context,
                    usedQuestion.getMyAnswer(),
                    ViewGroup.LayoutParams.MATCH_PARENT, mUser, timedOutHeight);
            userTimedOut.setTextSize(timedOutTextSize);
        }
        if (usedQuestion.getOpponentAnswer().getState() == QkUserAnswerState.TIMED_OUT) {
            opponentTimedOut = new UserAnswerOnReportLinearLayout(context,
                    usedQuestion.getOpponentAnswer(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, mOpponent, timedOutHeight);
            opponentTimedOut.setTextSize(timedOutTextSize);
        }

        // Half the rectangle radius dimension is used as the margin on all four sides of every
        // cell and below each row.
        int radius = (int) (getResources().getDimension(R.dimen.qk_rectangle_radius) / 2f);
        LinearLayout alternativeLinearLayout = new LinearLayout(context);
        alternativeLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Alternatives 0 and 1 form the first row and 2 and 3 the second; weight 1 splits each row
        // evenly between its two cells.
        for (int ii = 0; ii < 2; ii++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(radius, radius, radius, radius);
            mAlternativesForEach.get(ii).setPadding(4, 2, 4, 2);
            alternativeLinearLayout.addView(mAlternativesForEach.get(ii), params);
        }

        LinearLayout alternative2LinearLayout = new LinearLayout(context);
        alternative2LinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        for (int ii = 2; ii < 4; ii++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(radius, radius, radius, radius);
            mAlternativesForEach.get(ii).setPadding(4, 2, 4, 2);
            alternative2LinearLayout.addView(mAlternativesForEach.get(ii), params);
        }

        // Row height is a third of the wrapper width, reduced to 82% for non-monthly questions: a
        // 900px width gives 300 for a monthly quiz and 246 otherwise. The division is integer
        // first, so 901px also gives 300.
        int height = usedQuestion instanceof QkMonthlyQuizQuestion ? wrapperView.getWidth() / 3 :
                (int) (wrapperView.getWidth() / 3 * 0.82);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(0, 0, 0, radius);

        // One params object serves both rows; the timed-out rows follow the grid, the user's
        // before the opponent's.
        wrapperView.addView(alternativeLinearLayout, layoutParams);
        wrapperView.addView(alternative2LinearLayout, layoutParams);


        if (userTimedOut != null) {
            wrapperView.addView(userTimedOut, linearParamsTimedOut);
        }
        if (opponentTimedOut != null) {
            wrapperView.addView(opponentTimedOut, linearParamsTimedOut);
        }
    }

    /**
     * Appends the explanation header or text, then one image per image link, then a tappable
     * thumbnail with a play overlay per YouTube id. All images are fetched asynchronously, so
     * their views are added empty and filled later.
     */
    private void addExplanationViews(@NonNull final ViewGroup wrapperView,
                                     @NonNull final QkQuestion.AnswerExplanation explanation) {

        // The layout transition animates the wrapper's changes, such as views growing when their
        // bitmaps arrive after being added.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            LayoutTransition layoutTransition = new LayoutTransition();
            wrapperView.setLayoutTransition(layoutTransition);
        }

        final Context context = getContext();

        final TextView textView = new TextView(context);
        // The plain header is kept when the explanation text is empty; otherwise it is replaced by
        // the template with the text filled in, both parsed as HTML.
        textView.setText(Html.fromHtml(context.getString(R.string.explanation_header)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The compound assignment truncates the float dimension to an int margin.
        params.topMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);
        params.bottomMargin += getContext().getResources().getDimension(R.dimen.qk_top_margin);

        if (!TextUtils.isEmpty(explanation.getText())) {
            textView.setText(Html.fromHtml(
                    context.getString(R.string.explanation_template, explanation.getText())));
        }

        wrapperView.addView(textView, params);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This params object is shared by every explanation image and every thumbnail.
        relParams.bottomMargin += context.getResources().getDimension(R.dimen.qk_top_margin);

        if (explanation.getImageLinks() != null) {
            int numberOfImageLinks = explanation.getImageLinks().length;
            final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
            for (int i = 0; i < numberOfImageLinks; i++) {
                final ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                String link = explanation.getImageLinks()[i];
                // loadImage is not tied to the view, so the completion callback sets the drawable
                // itself and then drops the image from the cache through the helper; on failure or
                // cancel the view stays empty.
                imageLoader.loadImage(link, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageDrawable(
                                new BitmapDrawable(context.getResources(), loadedImage));
                        ImageCacheHelper.removeImageFromCache(imageUri, context);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                wrapperView.addView(imageView, relParams);
            }
        }

        // YouTube ids become thumbnails that open the video when tapped.
        if (explanation.getYoutubeIds() != null) {
            int numberOfYoutubeIds = explanation.getYoutubeIds().length;
            final ImageLoader imageLoader = ImageCacheHelper.getImageLoader(context);
            // Whether the YouTube app is installed is checked once, before the loop, and reused by
            // every click listener.
            boolean isYoutubeInstalled = QkSettingsHelper.isPackageInstalled(context,
                    "com.google.android.youtube");

            for (int i = 0; i < numberOfYoutubeIds; i++) {

                final ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);

                // A final copy of the index lets each listener open its own id.
                final int iAsFinal = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format(Locale.ENGLISH,
                                        "https://www.youtube.com/watch?v=%s",
                                        explanation.getYoutubeIds()[iAsFinal])));
                        // With the app installed, the watch URL intent is started directly.
                        if (isYoutubeInstalled) {
                            getContext().startActivity(intent);
                        } else {
                            // Otherwise the intent is re-pointed at the bare id as data with an
                            // mp4 type, and started only if some activity resolves it, so an
                            // unresolvable intent is never launched.
                            intent.setDataAndType(Uri.parse(explanation.getYoutubeIds()[iAsFinal]),
                                    "video/mp4");
                            if (!context.getPackageManager().queryIntentActivities(intent,
                                    PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
                                getContext().startActivity(intent);
                            }
                        }
                    }
                });

                // The thumbnail image is fetched from the YouTube image host for the same id.
                String link = String.format(Locale.ENGLISH,
                        "http://img.youtube.com/vi/%s/0.jpg",
                        explanation.getYoutubeIds()[i]);
                imageLoader.loadImage(link, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    @SuppressWarnings("deprecation")
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageView.setImageDrawable(
                                new BitmapDrawable(context.getResources(), loadedImage));
                        ImageCacheHelper.removeImageFromCache(imageUri, context);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

                // Each thumbnail sits in its own RelativeLayout so the video icon can be centred
                // over it.
                RelativeLayout relativeLayout = new RelativeLayout(getContext());
                relativeLayout.setLayoutParams(
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );

                ImageView overlayImageView = new ImageView(getContext());
                overlayImageView.setImageResource(R.drawable.stats_extra_explanation_video_icon);

                RelativeLayout.LayoutParams overlayImageViewRelParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                overlayImageViewRelParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                relativeLayout.addView(imageView, relParams);
                relativeLayout.addView(overlayImageView, overlayImageViewRelParams);
                wrapperView.addView(relativeLayout);
            }
        }
    }

    /**
     * Adds the question card, sized to the wrapper's inner width with a fixed aspect ratio. A
     * 1000px inner width gives a 634px card height.
     */
    private void addQuestionCard(@NonNull ViewGroup wrapperView) {
        Context context = getContext();
        FrameLayout cardViewMax = new FrameLayout(context);

        int width = wrapperView.getWidth()
                - wrapperView.getPaddingLeft()
                - wrapperView.getPaddingRight();
        int height = (int) (width * 0.63468015F);

        // The factory helpers below add background, watermark and image straight into this same
        // FrameLayout.
        ViewGroup cardView = cardViewMax;

        int topBarMarginPixel = (int) context.getResources().getDimension(R.dimen.topbar_margin);
        int sideMarginPx = (int) context.getResources().getDimension(R.dimen.qk_side_margin);


        TextView questionTextView = new TextView(context);
        questionTextView.setText(usedQuestion.getQuestion());
        questionTextView.setGravity(Gravity.CENTER);
        questionTextView.setContentDescription(usedQuestion.getQuestion());


        QuestionCardFactory.addQuestionTextStyle(context, questionTextView,
                width * QUESTION_TEXT_SIZE_SCALE_UP);
        QuestionCardFactory.addEmptyFrontCardBackground(context, cardView, width);
        QuestionCardFactory.addQkWatermark(context, cardView, width);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // Type 1 is an image question
        if (usedQuestion.getType() == 1
                && usedQuestion instanceof ImageQuestion) {
            QuestionCardFactory.createURLImageQuestion(context, cardView, width, height,
                    ((ImageQuestion) usedQuestion).getUrl(), (ImageQuestion) usedQuestion, false);

            int blackAlphaHalf = Color.argb(127, 0, 0, Color.parseColor("#77000000"));

            questionTextView.setTextColor(Color.WHITE);
            questionTextView.setTypeface(questionTextView.getTypeface(), Typeface.BOLD);
            ViewHelper.setBackgroundCompat(questionTextView,
                    new QuestionCardFactory.RoundCornerDrawable(5, blackAlphaHalf));

            params.topMargin += height / 5;
        }
        params.gravity = Gravity.CENTER;

        // Text is limited to five sevenths of the card width, e.g. 714px of 1000px, and centred by
        // the gravity set above.
        questionTextView.setMaxWidth(width * 5 / 7);
        questionTextView.setPadding(0, topBarMarginPixel, 0, topBarMarginPixel);
        cardView.addView(questionTextView, params);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        layoutParams.bottomMargin = (int) context.getResources().getDimension(R.dimen.
                qk_top_margin);

        if (usedQuestion.getType() == 1) {
            ImageQuestion imageQuestion = (ImageQuestion) usedQuestion;
            String copyright = null;
            if (imageQuestion.isLogoImage()) {
                copyright = imageQuestion.getCopyright();
            } else {
                String imageCopyright = imageQuestion.getCopyright();
                if (imageCopyright != null && !imageCopyright.isEmpty()) {
                    copyright = String.format("%s %s",
                            context.getString(R.string.photo_credit),
                            imageCopyright);
                }
            }

            QuestionCardFactory.createImageQuestionCopyright(context, cardView, width,
                    copyright);
        }

        wrapperView.addView(cardViewMax, layoutParams);
        // The card is always added but shown only when the user's answer counts as answered.
        cardViewMax.setVisibility(usedQuestion.getMyAnswer().isAnswered() ? VISIBLE : GONE);
    }

    /**
     * Fills the title format with the category name and question index; in the Arabic version the
     * English locale is used, so the numbers are not formatted with the device's default locale.
     */
    @SuppressLint("StringFormatMatches")
    private String getDialogTitle() {
        Resources resources = getContext().getResources();
        String unformatted = resources.getString(R.string.question_info_text);
        return QkLanguageHelper.isArabicVersion(getContext()) ? String.format(
                Locale.ENGLISH, unformatted, usedQuestion.getCategory().getName(getContext()),
                index) : String.format(unformatted, usedQuestion.getCategory().getName(getContext()), index);
    }

    /**
     * When viewing the user's own dot, an answered opponent on a different used type is shown as a
     * QUESTION_DISRUPTED text instead of the opponent's actual answer.
     */
    @NonNull
    private CharSequence getOpponentAnswer() {
        boolean sameQuestion = usedQuestion.getMyUsedType() == usedQuestion.getOpponentUsedType();

        return forOpponent == false && usedQuestion.getOpponentAnswer().isAnswered() && sameQuestion == false
                ? new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED).anwserString(getContext()) :
                usedQuestion.getOpponentAnswer().anwserString(getContext());
    }


    /**
     * Mirror of getOpponentAnswer: on the opponent's dot, an answered user on a different used
     * type is shown as QUESTION_DISRUPTED.
     */
    @NonNull
    private CharSequence getUserAnswer() {
        boolean sameQuestion = usedQuestion.getMyUsedType() == usedQuestion.getOpponentUsedType();

        String result;
        if (forOpponent == true && usedQuestion.getMyAnswer().isAnswered() && sameQuestion == false) {
            Log.d("yo", "My answer is on different usedQuestions! " + usedQuestion.getIndex());
            result = new QkUserAnswer(QkUserAnswerState.QUESTION_DISRUPTED).anwserString(getContext());
        } else {
            result = usedQuestion.getMyAnswer().anwserString(getContext());
        }

        return result;
    }

    /**
     * Opens the report screen with the user id, question id and question type as extras keyed by
     * the database column constants.
     */
    private void reportQuestion() {
        Context context = getContext();
        Intent mReport = new Intent(context, ReportQuestionActivity.class);
        mReport.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
        mReport.putExtra(DatabaseHandler.KEY_QUESTION_ID, usedQuestion.getId());
        mReport.putExtra(DatabaseHandler.KEY_QUESTION_TYPE, usedQuestion.getType());
        context.startActivity(mReport);
    }

    /**
     * Taps on questions the user has not answered yet are ignored.
     */
    @Override
    public void onClick(View v) {
        if (usedQuestion.getMyAnswer().getState() != QkUserAnswerState.NOT_ANSWERED) {
            showQuestionDialog();
        }
    }

    /**
     * Builds and shows the review dialog: a vertical layout holding a scroll view over a padded
     * content column, followed by the report button bar. The content is filled only after the
     * column's first layout, once it has a size.
     */
    public void showQuestionDialog() {
        final Context context = getContext();

        final LinearLayout ll = new LinearLayout(context);

        RelativeLayout reportLayout = new RelativeLayout(context);
        final AutoFitButton reportButton = new AutoFitButton(context);
        RelativeLayout.LayoutParams reportButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams reportLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // A quarter of each margin dimension; the column padding multiplies them back, e.g. a 16px
        // side margin gives 4 and a 16px horizontal padding, while 18px gives 4 and also 16
        // because of truncation.
        int buttonVerticalPadding = (int) (context.getResources().getDimension(
                R.dimen.qk_top_margin) / 4f);
        int buttonHorizontalPadding = (int) (context.getResources().getDimension(
                R.dimen.qk_side_margin) / 4f);

        ll.setOrientation(LinearLayout.VERTICAL);

        WindowManager wm = (WindowManager) getContext().getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size;
        // The screen size comes from getSize on API 13 and later, and from the deprecated width
        // and height getters before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else {
            //noinspection deprecation,SuspiciousNameCombination
            size = new Point(display.getWidth(), display.getHeight());
        }

        ScrollView sv = new ScrollView(context);
        final ViewGroup ll2 = new LinearLayout(context);
        sv.addView(ll2, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LinearLayout) ll2).setOrientation(LinearLayout.VERTICAL);
        ll2.setPadding(buttonHorizontalPadding * 4, buttonVerticalPadding * 2,
                buttonHorizontalPadding * 4, buttonVerticalPadding * 2);

        reportButton.setText(R.string.game_report_q);
        reportLayout.setPadding(getPaddingLeft(), getPaddingTop() + buttonVerticalPadding,
                getPaddingRight(), getPaddingBottom() + buttonVerticalPadding);
        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                reportQuestion();
            }
        });
        reportButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // RoundRectShape takes four corner pairs clockwise from top-left, so the zeros keep the
        // top corners square and only the bottom corners are rounded.
        float cornerRadius = 5;
        RoundRectShape rr = new RoundRectShape(new float[]{
                0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius},
                null, null);

        ShapeDrawable fillDrawable = new ShapeDrawable(rr);
        ShapeDrawable overlayDrawable = new ShapeDrawable(rr);

        reportLayout.addView(reportButton, reportButtonLayoutParams);

        // Monthly-quiz questions cannot be reported, so the button is hidden there.
        if (usedQuestion instanceof QkMonthlyQuizQuestion) {
            reportButton.setVisibility(View.GONE);
        }

        fillDrawable.getPaint().setColor(QkBackgroundActivity.getActionbarBackgroundColorInt(context));

        try {
            // Measuring with 0, i.e. UNSPECIFIED, gives the bar's natural size, which the gradient
            // below uses.
            reportLayout.measure(0, 0);
        } catch (NullPointerException e) {
        }

        // The overlay gradient runs vertically down the middle of the bar, from transparent at the
        // top to translucent black at its measured height.
        LinearGradient linearGradient = new LinearGradient(reportLayout.getMeasuredWidth() / 2,
                0, reportLayout.getMeasuredWidth() / 2, reportLayout.getMeasuredHeight(),
                Color.TRANSPARENT,
                Color.parseColor("#3F000000"), Shader.TileMode.CLAMP);

        overlayDrawable.getPaint().setShader(linearGradient);
        // The dialog body background uses the same bottom-only rounding with a radius of 10.
        cornerRadius = 10;
        rr = new RoundRectShape(new float[]{
                0, 0, 0,
                0, cornerRadius, cornerRadius, cornerRadius, cornerRadius},
                null, null);

        ShapeDrawable backgroud = new ShapeDrawable(rr);


        backgroud.getPaint().setColor(ContextCompat.getColor(context, R.color.score_dot_popup_background));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ll.setBackground(backgroud);
        } else {
            //noinspection deprecation
            ll.setBackgroundDrawable(backgroud);
        }


        // The scroll view starts at five sevenths of the screen height, e.g. 1371px on a 1920px
        // screen, and is capped again once its content is built.
        ll.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                size.y * 5 / 7));
        ll.addView(reportLayout, reportLayoutParams);

        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The dialog can be cancelled and shows a close control, with the question title and the
        // built layout as its body.
        CustomDialog.Builder cusAlertDial = new CustomDialog.Builder(context)
                .withTitle(getDialogTitle()).withBody(ll).setShowClose(true);
        cusAlertDial.setCancelable(true);

        final CustomDialog dialog = cusAlertDial.build();

        final Context hostingActivityContext = getContext();

        // The content is built once the container has been laid out and has a size
        final ViewTreeObserver observer = ll2.getViewTreeObserver();
        // The isExecuted flag makes the content be built once even if further layouts fire before
        // the listener is removed, so no views are added twice.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout() {
                if (isExecuted == false) {
                    isExecuted = true;

                    // A ViewTreeObserver can stop being alive once the view is attached elsewhere,
                    // so a dead one is replaced by the view's current observer before removal.
                    ViewTreeObserver correctObserver = observer.isAlive() ? observer :
                            ll2.getViewTreeObserver();
                    if (Build.VERSION.SDK_INT >= 16) {
                        correctObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        correctObserver.removeGlobalOnLayoutListener(this);
                    }

                    WindowManager wm = (WindowManager) ll.getContext().getSystemService(Activity.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();

                    int height;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display.getSize(size);
                        // Content height is capped at seven elevenths of the screen, e.g. 1221px
                        // on a 1920px screen.
                        height = size.y * 7 / 11;
                    } else {
                        //noinspection deprecation
                        height = display.getHeight() * 7 / 11;
                    }

                    // Card, alternatives, then explanation; this order sets their top-to-bottom
                    // order in the column.
                    addQuestionCard(ll2);
                    addAlternatives(ll2);

                    if (usedQuestion.getExplanation().isEmpty() == false) {
                        addExplanationViews(ll2, usedQuestion.getExplanation());
                    }

                    // Measuring UNSPECIFIED gives the full content height, and the scroll view
                    // takes the smaller of that and the cap, so short content does not leave empty
                    // space.
                    ll2.measure(0, 0);

                    sv.getLayoutParams().height = Math.min(ll2.getMeasuredHeight(), height);
                }
            }
        });

        // For an Activity context the show call goes through runOnUiThread; for any other context
        // it is called directly.
        if (hostingActivityContext instanceof Activity) {
            Activity activity = (Activity) hostingActivityContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } else {
            dialog.show();
        }
    }
}
