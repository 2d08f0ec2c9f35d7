/*
 * Runs a review screen where the user answers a batch of fetched questions and then rates each one
 * with a thumbs up or down, optionally after a web search on chosen words. onCreate measures the
 * screen, prepares the popups and starts two API calls, one for complaint types and one for
 * questions. Each non-empty question batch is laid out by resetGUI and initGUI. The
 * QuestionCardAnimationListener callbacks drive progress: startingFlip loads the alternatives,
 * onClick records the answer and its time, a thumb tap posts the vote, and cardWillFlyOut moves to
 * the next card or opens the review-more dialog. The fields answerTime, canReact and questionsLeft
 * carry state between these callbacks and the many touch and click listeners.
 */
package se.brisatra.quizkampen.act.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.game.AlternativeButton;
import se.brisatra.quizkampen.act.game.AlternativeButtons;
import se.brisatra.quizkampen.act.game.AnimationDirection;
import se.brisatra.quizkampen.act.game.CqmComplaintPopupView;
import se.brisatra.quizkampen.act.game.CqmRateMorePopupView;
import se.brisatra.quizkampen.act.game.QuestionCard;
import se.brisatra.quizkampen.act.game.QuestionCardAnimationListener;
import se.brisatra.quizkampen.act.game.TimerView;
import se.brisatra.quizkampen.act.game.TimerViewListener;
import se.brisatra.quizkampen.act.game.TutorialCqmReview0;
import se.brisatra.quizkampen.act.game.TutorialCqmReview1;
import se.brisatra.quizkampen.act.game.TutorialCqmReview2;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.FeoScreenSizeHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.QkStringHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCategory;
import se.brisatra.quizkampen.models.QkCqmComplaintData;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.CustomShapeDrawable;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.FlowLayout;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class CqmRateActivity extends QkBackgroundActivity implements QuestionCardAnimationListener, View.OnClickListener {
    /**
     * Extra key for the PNG screenshot bytes passed to CqmWebActivity, alongside a "query" extra
     * that holds the chosen search words.
     */
    public static final String INTENT_SCREENSHOT = "screenshot";
    /**
     * Appended after every chosen word, so each built search query ends with one trailing space.
     */
    private static final String SPACE = " ";
    // GUI
    private FrameLayout mainWrapper, cardFrameLayout;
    /**
     * Vertical column rebuilt for each batch in the order status bar, card frame, alternative
     * buttons and rating thumbs; resetGUI empties it.
     */
    private LinearLayout mainView;
    private ImageButton mSearchButton;

    /**
     * Built by addButtons during initGUI. startingFlip, onClick and the search button's click all
     * use it, so they rely on a batch having been laid out.
     */
    private AlternativeButtons alternativeButtons;
    /**
     * cardWillFlip moves it up by heightPixels / 5.5 and animateThumbsOut moves it down by the
     * same amount, so the two calls must alternate to keep it in place.
     */
    private ViewGroup ratingThumbsView;

    // Popup
    private CqmComplaintPopupView cqmComplaintPopupView;
    private CqmRateMorePopupView cqmRateMorePopupView;
    /**
     * Overlay layer for popups; its touch listener, set in onCreate, blocks touches whenever
     * canReact is false.
     */
    private FeoPopupHandler feoPopupHandler;
    private CustomDialog rateMorePopup, mSearchDialog;


    // QuestionCard
    private QuestionCard currentQuestionCard;
    /**
     * Filled in reverse question order. After moveToNextQuestion decrements questionsLeft, index
     * questionsLeft holds the next question in the original order.
     */
    private ArrayList<QuestionCard> questionCards;

    // Tutorial
    private TutorialCqmReview1 mTutorialCqmReview1;
    private TutorialCqmReview2 mTutorialCqmReview2;


    // Question
    private ArrayList<QkQuestion> questions;
    private TimerView timerView;
    private TextView statusIndicatorText;
    /**
     * Only addFadeButton creates it; showFadeButton and hideFadeButton do nothing while it is
     * null.
     */
    private View mFadeButton;

    // Other
    private boolean answered;
    /**
     * Set on the UI thread by generateScreenshot once compression finishes, then read by the
     * search button's completion callback.
     */
    private byte[] mCurrScreenShot;
    /**
     * Seconds from startingFlip to the tap on an alternative. -1 means the current card has not
     * been answered, so both thumbs show a tutorial instead of voting; cardWillFlyOut puts it back
     * to -1.
     */
    private float answerTime = -1;
    /**
     * SystemClock.elapsedRealtime of the last thumb tap, used for the 500 ms debounce that both
     * thumbs share.
     */
    private long lastRateClick = 0;
    private int screenHeight;
    private int cardWidth;
    private int cardHeight;
    private int horizontalMargin;
    private int verticalMargin;
    /**
     * Cards not yet made current. addCards sets it to the batch size and moveToNextQuestion
     * decrements it, so 0 means the last card is showing.
     */
    private int questionsLeft;
    /**
     * Wall-clock milliseconds stored by startingFlip; onClick subtracts it to get answerTime.
     */
    private long questionStartTime;
    private int totalQuestionsToReview;
    /**
     * Zero-based index of the chosen alternative, taken in onClick from the button ids 10, 20, 30
     * and 40. Any other id keeps the previous value.
     */
    private int answer;
    /**
     * Run of consecutive correct answers. It picks one of three correct sounds and drops to 0 on a
     * wrong answer.
     */
    private int correctAnswers;
    private DatabaseHandler dbHandler;
    private Handler handler;
    /**
     * Cleared while the fade button is held down. The touch listeners on the search button, close
     * button, alternatives and popup layer return !canReact, so they consume and block touches
     * while it is false.
     */
    private boolean canReact = true;
    private QkSettingsHelper qkSettingsHelper;
    /**
     * Set first thing in onCreate and returned by getContext, so cards and alternative buttons can
     * only be built after onCreate has begun.
     */
    private QkBackgroundActivity activity;

    /**
     * Each card is added hidden at the fixed cardWidth by cardHeight size and appended to
     * questionCards; moveToNextQuestion later shows them one at a time.
     */
    private void addCard(ViewGroup layout, QkQuestion qkQuestion, int horizontalMaring) {
        QuestionCard card = new QuestionCard(getContext(), qkQuestion, this, cardWidth, 0, qkSettingsHelper.getImageQuestionRetries(), false, null);
        card.setIsCqm(true);

        layout.addView(card, new LinearLayout.LayoutParams(cardWidth, cardHeight));
        card.setVisibility(View.GONE);

        questionCards.add(card);
    }

    private void addCards(int horizontalMargin) {
        // A fresh list for each batch; resetGUI has already cleared the old list and removed the
        // old frame from mainView.
        questionCards = new ArrayList<>();

        cardFrameLayout = new FrameLayout(getContext());
        // Turning off child clipping lets card animations draw outside the frame's bounds.
        cardFrameLayout.setClipChildren(false);
        questionsLeft = questions.size();

        // Adding from the last question down puts questions[0] in last, so it is on top of the
        // frame's z-order and at the end of questionCards. For three questions the list holds the
        // cards for questions 2, 1, 0.
        for (int i = questions.size() - 1; i >= 0; i--) {
            addCard(cardFrameLayout, questions.get(i), horizontalMargin);
        }

        // moveToNextQuestion writes to statusIndicatorText and timerView, which is why initGUI
        // calls addStatusbar before addCards. An empty batch leaves no current card.
        if ((this.hasMoreQuestions())) {
            this.moveToNextQuestion();
        }

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a left margin is set; the frame wraps the width of its cards.
        ViewHelper.setMarginCompat(this, l, horizontalMargin, 0, 0, 0);
        mainView.addView(cardFrameLayout, l);
    }

    /**
     * Builds a pulsing button from createFadeButton that fades the popup out while it is held
     * down. It is sized to the complaint popup's width and half the thumbs area's height and
     * inserted into the popup layer at the bottom centre. Both sizes come from getWidth and
     * getHeight, so they are 0 unless those views have been laid out. setY is the call that needs
     * Honeycomb.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addFadeButton() {

        int width = cqmComplaintPopupView.getWidth();
        int height = ratingThumbsView.getHeight() / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cqmComplaintPopupView.getWidth(), height);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

        mFadeButton = createFadeButton(getContext(), width, height);
        mFadeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == mFadeButton) {
                    int action = event.getAction();
                    // On press the popup fades out, canReact goes false so other touches are
                    // blocked, and the pulsing on the text and icon stops. Release fades the popup
                    // back in and re-enables touches.
                    if (action == MotionEvent.ACTION_DOWN) {
                        canReact = false;
                        feoPopupHandler.fadeOut();
                        mFadeButton.findViewById(R.id.fade_button_text).clearAnimation();
                        mFadeButton.findViewById(R.id.fade_button_icon).clearAnimation();
                    } else if (action == MotionEvent.ACTION_UP) {
                        feoPopupHandler.fadeIn();
                        canReact = true;
                    }
                }

                // Returning false leaves the event unconsumed, so the button's own click handling
                // still receives it.
                return false;
            }
        });
        // Lifts the button by the navigation bar height reported by FeoScreenSizeHelper.
        mFadeButton.setY(-FeoScreenSizeHelper.getNavigationBarSize(this).y);
        feoPopupHandler.insertView(mFadeButton, params);
        mFadeButton.bringToFront();

        // Before API 19, bringToFront needs the parent to lay out and redraw again for the new
        // z-order to appear.
        if(Build.VERSION.SDK_INT < 19){
            View parent = (View) mFadeButton.getParent();
            parent.requestLayout();
            parent.invalidate();
        }
    }

    /**
     * For a 1920 px screen the thumbs area is 480 px tall. The thumb views get their listeners in
     * addRatingThumbsClickListeners.
     */
    private void addRatingThumbs() {
        // Determine the height of the rating area
        int rateAreaHeight = screenHeight / 4;

        // Add the rating thumbs view
        ratingThumbsView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.rate_question, mainView, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rateAreaHeight);
        // The wrapper is not clickable; only the two thumb children react.
        ratingThumbsView.setClickable(false);
        mainView.addView(ratingThumbsView, params);

        // Add the click listeners
        addRatingThumbsClickListeners();
    }

    private void addRatingThumbsClickListeners() {

        // Both thumbs follow the same rules and differ only in the reaction value sent: 5 for up,
        // 1 for down.
        View thumbsUpView = ratingThumbsView.findViewById(R.id.rate_question_positive);
        View thumbsDownView = ratingThumbsView.findViewById(R.id.rate_question_negative);

        thumbsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 500 ms of the previous tap are ignored. lastRateClick is updated
                // after ignored taps too, so steady rapid tapping keeps being ignored. With the
                // last tap at 0, taps at 1000, 1300 and 1700 ms vote only once, at 1000, because
                // each later gap is under 500.
                if ((SystemClock.elapsedRealtime() - lastRateClick) > 500) {
                    // An unanswered card (answerTime -1) shows the first review tutorial. The
                    // handler returns before lastRateClick is updated, so the next tap is not
                    // debounced.
                    if (answerTime == -1) {
                        TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                        tutorial.insert();
                        tutorial.show();
                        tutorial.step();
                        return;
                    } else {
                        // 5 sends an empty first complaint list and every complaint as the second
                        // list; see submitQuestion.
                        submitQuestion(5);
                    }
                }

                lastRateClick = SystemClock.elapsedRealtime();
            }
        });

        thumbsDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((SystemClock.elapsedRealtime() - lastRateClick) > 500) {
                    if (answerTime == -1) {
                        TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                        tutorial.insert();
                        tutorial.show();
                        tutorial.step();
                        return;
                    } else {
                        // 1 is also the reaction that the complaint popup's send button submits.
                        submitQuestion(1);
                    }
                }

                lastRateClick = SystemClock.elapsedRealtime();
            }
        });
    }

    /**
     * The button goes into mainWrapper rather than mainView, so resetGUI keeps it across batches.
     * It starts invisible, and animateSearchButtonIn slides it in after each card flip.
     */
    private void addSearchButton() {

        // Add search button
        mSearchButton = new ImageButton(this);
        mSearchButton.setImageResource(R.drawable.questions_search_button_selector);
        mSearchButton.setBackgroundDrawable(null);
        mSearchButton.setPadding(0, 0, 0, 0);
        mSearchButton.setVisibility(View.INVISIBLE);

        // Position it at the right edge, vertically centered.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        mSearchButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Consumes touches while canReact is false, so no click is delivered.
                return !canReact;
            }
        });
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until tutorial REVIEW_1 has been seen, a tap shows the first review tutorial
                // instead of the search dialog.
                if (!TutorialView.isSeen(CqmRateActivity.this, TutorialView.TUTORIAL_ID_CQM_REVIEW_1, 1)) {
                    TutorialCqmReview0 tutorial = new TutorialCqmReview0(CqmRateActivity.this, null, false);
                    tutorial.insert();
                    tutorial.show();
                    tutorial.step();
                } else {
                    Question question = null;
                    if (currentQuestionCard != null) {
                        question = currentQuestionCard.getQuestion();
                    }

                    // A dialog is built only when a card is current and no search dialog is open,
                    // so repeated taps do not stack dialogs.
                    if (question != null && (mSearchDialog == null || mSearchDialog.isDismissed())) {
                        // Stops the blinking that onClick starts on the correct alternative after
                        // a wrong answer.
                        alternativeButtons.getCorrectButton().stopBlinking();
                        mSearchDialog = new CustomDialog.Builder(CqmRateActivity.this)
                                .withTitle(R.string.google_search_choose_words)
                                .setShowClose(true)
                                .setCancelable(true)
                                .withBody(buildSearchDialogView(question))
                                .setCloseListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Closing the dialog shows the REVIEW_2 tutorial if it has
                                        // not been seen yet.
                                        if (!TutorialView.isSeen(CqmRateActivity.this, TutorialView.TUTORIAL_ID_CQM_REVIEW_2, 1)) {
                                            mTutorialCqmReview2 = new TutorialCqmReview2(CqmRateActivity.this);
                                            mTutorialCqmReview2.insert();
                                            mTutorialCqmReview2.show();
                                            mTutorialCqmReview2.step();

                                        }
                                    }
                                }, true).build();
                        mSearchDialog.show();
                    }
                }
            }
        });
        mainWrapper.addView(mSearchButton, layoutParams);
    }

    /**
     * The timer is 80% of the bar height with 10% margins above and below, and its right margin is
     * 6% of the bar width. For a 144 px bar on a 1080 px screen that gives a 115 px timer, 14 px
     * top and bottom margins and a 64 px right margin.
     */
    private void addStatusbar(int barHeight, int barWidth) {

        int timerRightMargin = (int) (barWidth * 0.06f);
        int timerTopBottomMargin = (int) (barHeight * 0.1f);
        int timerSize = (int) (barHeight * 0.8f);

        FrameLayout statusBar = new FrameLayout(this);

        // Two layers: a solid rectangle in the action bar colour, with the topbar drawable drawn
        // over it.
        Drawable bar1 = new CustomShapeDrawable(new RectShape(), getActionbarBgInt(this));
        Drawable bar2 = ContextCompat.getDrawable(this, R.drawable.topbar);
        Drawable[] layers = new Drawable[2];
        layers[0] = bar1;
        layers[1] = bar2;

        Drawable combined = new LayerDrawable(layers);
        statusBar.setBackgroundDrawable(combined);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bar plus this 20% bottom margin equals the offset of 1.2 times the status bar height
        // that moveToNextQuestion uses to centre the search button on the card.
        params.setMargins(0, 0, 0, (int) (barHeight * 0.2f));
        params.height = barHeight;
        mainView.addView(statusBar, params);

        // Add timer view
        timerView = new TimerView(this, timerSize, new TimerViewListener() {
            @Override
            public void timerHasTimedOut() {

            }
        });
        FrameLayout.LayoutParams timerViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, timerSize);
        timerViewParams.gravity = Gravity.RIGHT | Gravity.TOP;
        timerViewParams.setMargins((int) (barWidth * 0.15f), timerTopBottomMargin, timerRightMargin, timerTopBottomMargin);
        statusBar.addView(timerView, timerViewParams);

        // The timer starts with the batch size and is paused at once; moveToNextQuestion then sets
        // its value to questionsLeft for each card.
        timerView.setCqmReview(true);
        timerView.showTimerView(10);
        timerView.startTimer(totalQuestionsToReview);
        timerView.pauseTimer();

        // Add close button
        Point closeBtnSize = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.popup_close_button);
        // The close button keeps the drawable's aspect ratio at the bar's height. A 60 × 40 px
        // bitmap with a 144 px bar gives a 216 px wide button.
        float aspectRatio = (float) closeBtnSize.x / closeBtnSize.y;
        int closeBtnWidth = (int) (barHeight * aspectRatio);
        FrameLayout closeBtnLayout = new FrameLayout(getContext());
        closeBtnLayout.setClickable(true);
        closeBtnLayout.setBackgroundResource(R.drawable.popup_close_selector);
        closeBtnLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !canReact;
            }
        });
        closeBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any open popup is closed before the confirmation dialog appears.
                feoPopupHandler.closePopup();
                confirmClose();
            }
        });
        FrameLayout.LayoutParams closeBtnLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        closeBtnLayoutParams.width = closeBtnWidth;
        closeBtnLayoutParams.height = barHeight;
        closeBtnLayoutParams.gravity = Gravity.LEFT;
        statusBar.addView(closeBtnLayout, closeBtnLayoutParams);

        // Add status indicator text
        statusIndicatorText = new TextView(this);
        statusIndicatorText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        FeoGraphicsHelper.addMiguelStyle1(statusIndicatorText);
        statusIndicatorText.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        // Text size is half the bar height in pixels. The right margin is 1.5 times the timer
        // margin, so a 64 px timer margin gives 96 px.
        statusIndicatorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (barHeight * 0.5f));
        FrameLayout.LayoutParams statusIndicatorTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        statusIndicatorTextParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        statusIndicatorTextParams.setMargins(0, 0, timerRightMargin + timerRightMargin / 2, 0);
        statusBar.addView(statusIndicatorText, statusIndicatorTextParams);
    }

    private void animateCardIn() {
        currentQuestionCard.animateCardIn(500);
    }

    /**
     * The slide-in and the tutorial check run only when the button is not already visible.
     */
    private void animateSearchButtonIn() {
        if (mSearchButton.getVisibility() != View.VISIBLE) {
            AnimationFactory.slideIn(mSearchButton, AnimationDirection.RIGHT, 500);
            tutorStep0();
        }
    }

    private void animateSearchButtonOut() {
        AnimationFactory.slideOut(mSearchButton, AnimationDirection.RIGHT, 500, View.INVISIBLE);
    }

    /**
     * Moves the thumbs down by 1/5.5 of the screen height (about 349 px on a 1920 px screen),
     * undoing cardWillFlip's upward move, and re-enables swiping on the current card.
     */
    private void animateThumbsOut() {
        float animationDistance = getResources().getDisplayMetrics().heightPixels / 5.5f;

        ratingThumbsView.animate().translationYBy(animationDistance).setDuration(500).start();
        currentQuestionCard.setSwipeEnabled(true);
    }

    /**
     * Builds a word picker. Every word of the question and its alternatives becomes a tappable
     * chip, and the selected chips are joined into the query shown at the top. Each chip stores
     * its selection state in a Boolean tag that the clear button and the click handler cast
     * directly, so every child of the two word containers must carry one. The Search button takes
     * a screenshot and opens CqmWebActivity with the query.
     */
    private View buildSearchDialogView(@NonNull final Question question) {
        final LinearLayout root = new LinearLayout(this);

        int padding = DpHelper.asIntPixels(10, this);
        root.setPadding(padding, padding, padding, padding);
        root.setOrientation(LinearLayout.VERTICAL);
        PaintDrawable drawable = new PaintDrawable(ContextCompat.getColor(this, R.color.custom_popup_default_background));
        ViewHelper.setBackgroundCompat(root, drawable);

        // Add a container to hold the query words.
        final LinearLayout queryView = new LinearLayout(this);
        QuestionCardFactory.RoundCornerDrawable queryDrawable = new QuestionCardFactory.RoundCornerDrawable(10, ContextCompat.getColor(this, R.color.customSearchTextBackground));
        ViewHelper.setBackgroundCompat(queryView, queryDrawable);
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        queryParams.bottomMargin = DpHelper.asIntPixels(25, this);
        root.addView(queryView, queryParams);

        // Add a TextView for the search query text
        final TextView queryText = new TextView(this);

        // Add a thin separator bar
        RelativeLayout barLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams(DpHelper.asIntPixels(1, this), LinearLayout.LayoutParams.MATCH_PARENT);
        barLayout.setBackgroundColor(Color.WHITE);
        queryView.addView(barLayout, barLayoutParams);

        // Add the query TextView
        LinearLayout.LayoutParams queryAlternativeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        queryAlternativeParams.weight = 0.85f;
        queryAlternativeParams.leftMargin = DpHelper.asIntPixels(10, this);
        queryAlternativeParams.gravity = Gravity.CENTER;
        queryView.addView(queryText, queryAlternativeParams);

        // Add a clear button
        ImageView clearButton = new ImageView(this);
        LinearLayout.LayoutParams clearButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        clearButtonParams.gravity = Gravity.CENTER;
        clearButtonParams.weight = 0.15f;
        int clearButtonPadding = DpHelper.asIntPixels(15, this);
        clearButton.setPadding(0, clearButtonPadding, 0, clearButtonPadding);
        clearButton.setClickable(true);
        clearButton.setImageResource(R.drawable.card_close_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing works by clicking each selected chip. Each click turns the chip off and
                // rebuilds the query, so afterwards the query text is empty.
                final ViewGroup questionContainer = (ViewGroup) root.findViewById(R.id.word_selector_question_container);
                for (int i = 0; i < questionContainer.getChildCount(); i++) {
                    View textView = questionContainer.getChildAt(i);
                    if ((boolean) textView.getTag()) {
                        textView.performClick();
                    }
                }
                final ViewGroup answerContainer = (ViewGroup) root.findViewById(R.id.word_selector_answer_container);
                for (int i = 0; i < answerContainer.getChildCount(); i++) {
                    View textView = answerContainer.getChildAt(i);
                    if ((boolean) textView.getTag()) {
                        textView.performClick();
                    }
                }
            }
        });
        // Inserted at index 0, so the row reads clear button, white separator bar, query text.
        queryView.addView(clearButton, 0, clearButtonParams);

        // Create a list of word pairs
        final List<Pair<String, WordType>> wordList = extractWords(question.getQuestion(), WordType.QUESTION);
        for (Alternative alternative : question.getAlternatives()) {
            wordList.addAll(extractWords(alternative.getAlternative(), alternative.isCorrectAnswer()
                    ? WordType.CORRECT_ANSWER : WordType.WRONG_ANSWER));
        }

        // Make a FlowLayout for the question words
        final FlowLayout questionWords = new FlowLayout(this);
        LinearLayout.LayoutParams questionWordsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        questionWordsParams.bottomMargin = DpHelper.asIntPixels(15, this);
        questionWords.setId(R.id.word_selector_question_container);
        root.addView(questionWords, questionWordsParams);

        // Make a FlowLayout for the answer words
        final FlowLayout answerWords = new FlowLayout(this);
        LinearLayout.LayoutParams answerWordsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        answerWords.setId(R.id.word_selector_answer_container);
        root.addView(answerWords, answerWordsParams);

        // Add all views and toggle selection via highlight colors
        final StringBuilder query = new StringBuilder();
        // Question and correct-answer words start selected and go into the initial query;
        // wrong-answer words start unselected at 40% alpha. A question "Who wrote Hamlet?" with
        // alternatives "Shakespeare" (correct) and "Dickens" gives chips Who, wrote, Hamlet?,
        // Shakespeare and Dickens. The initial query is "Who wrote Hamlet? Shakespeare ", with
        // Dickens dimmed.
        for (Pair<String, WordType> pair : wordList) {
            final TextView wordStub = new TextView(this);
            int width = DpHelper.asIntPixels(5, this);
            int height = DpHelper.asIntPixels(5, this);
            FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(width, height);
            int wordPadding = DpHelper.asIntPixels(5, this);
            wordStub.setLayoutParams(flowLayoutParams);
            wordStub.setPadding(wordPadding, 0, wordPadding, 0);
            wordStub.setTextColor(Color.WHITE);
            wordStub.setShadowLayer(1.0f, 0, 2, Color.argb(150, 0, 0, 0));
            int color = 0;
            switch (pair.second) {
                case QUESTION:
                    color = ContextCompat.getColor(this, R.color.wordSelectBlue);
                    wordStub.setTag(true);// Selected
                    query.append(pair.first).append(SPACE);
                    break;
                case CORRECT_ANSWER:
                    color = ContextCompat.getColor(this, R.color.wordSelectGreen);
                    wordStub.setTag(true);// Selected
                    query.append(pair.first).append(SPACE);
                    break;
                case WRONG_ANSWER:
                    color = ContextCompat.getColor(this, R.color.wordSelectRed);
                    wordStub.setTag(false);// Deselected
                    ViewCompat.setAlpha(wordStub, 0.40f);
                    break;
            }
            QuestionCardFactory.RoundCornerDrawable background = new QuestionCardFactory.RoundCornerDrawable(9, color);
            ViewHelper.setBackgroundCompat(wordStub, background);
            wordStub.setClickable(true);

            // Add a click handler to toggle the visual state of the word.
            wordStub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap flips the tag and alpha (selected becomes 0.40, unselected becomes
                    // 1.0). The whole query is then rebuilt from both containers in view order,
                    // question words first.
                    boolean selected = (boolean) view.getTag();
                    view.setTag(!selected);
                    ViewCompat.setAlpha(view, selected ? 0.40f : 1.0f);

                    StringBuilder queryBuilder = new StringBuilder();
                    for (int i = 0; i < questionWords.getChildCount(); i++) {
                        TextView textView = (TextView) questionWords.getChildAt(i);
                        if ((boolean) textView.getTag()) {
                            queryBuilder.append(textView.getText().toString()).append(SPACE);
                        }
                    }
                    for (int i = 0; i < answerWords.getChildCount(); i++) {
                        TextView textView = (TextView) answerWords.getChildAt(i);
                        if ((boolean) textView.getTag()) {
                            queryBuilder.append(textView.getText().toString()).append(SPACE);
                        }
                    }
                    queryText.setText(queryBuilder.toString());
                }
            });

            wordStub.setText(pair.first);
            // Question words go in the upper container and both kinds of answer word in the lower
            // one. The clear button and the query rebuild read these two containers.
            if (pair.second == WordType.QUESTION) {
                questionWords.addView(wordStub);
            } else {
                answerWords.addView(wordStub);
            }

        }
        // Finally set the text on the query view
        queryText.setText(query);

        // Add a bar between the word selector and the search button.
        RelativeLayout searchBar = new RelativeLayout(this);
        searchBar.setBackgroundResource(R.color.customSearchTextBackground);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(1, this));
        barParams.topMargin = DpHelper.asIntPixels(25, this);
        root.addView(searchBar, barParams);

        // Add the search button
        AutoFitButton searchButton = new AutoFitButton(this);
        searchButton.setText(getString(R.string.general_search).toUpperCase(Locale.getDefault()));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A progress dialog shows while the screenshot is compressed off the UI thread.
                // The callback then dismisses it, passes the query and screenshot bytes to
                // CqmWebActivity, closes the search dialog and starts the web screen.
                final ProgressDialog pd = new ProgressDialog(CqmRateActivity.this);
                pd.setMessage(getString(R.string.general_loading));
                pd.show();

                generateScreenshot(new Runnable() {
                    @Override
                    public void run() {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }

                        Intent webIntent = new Intent(CqmRateActivity.this, CqmWebActivity.class);
                        webIntent.putExtra("query", queryText.getText().toString());
                        webIntent.putExtra(CqmRateActivity.INTENT_SCREENSHOT, mCurrScreenShot);
                        mSearchDialog.dismiss(true);
                        startActivity(webIntent);

                    }
                });
            }
        });
        LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        searchButtonParams.gravity = Gravity.CENTER;
        searchButtonParams.topMargin = DpHelper.asIntPixels(15, this);
        root.addView(searchButton, searchButtonParams);

        return root;
    }

    /**
     * "No" has no listener and just closes the dialog; only "Yes" ends the review, through
     * doneReviewing.
     */
    private void confirmClose() {
        CustomDialog dialog = new CustomDialog.Builder(CqmRateActivity.this)
                .withTitle(R.string.workshop_cancel_review)
                .withText(R.string.workshop_cancel_review_message)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {

                    @Override
                    public void onClick(@NonNull View v) {
                        doneReviewing();
                    }
                }, true, false).build();
        dialog.show();
    }

    /**
     * Lays out an invisible popupWidht × buttonHeight frame. The left holds an inner frame 80%
     * wide with the text centred in it at two thirds of the popup width; the right holds an icon
     * cell 20.8% wide. The text and icon share one alpha animation that pulses between 1.0 and 0.3
     * each second, reversing forever, so they pulse in step. On the first layout pass the icon's
     * height is set to the text's measured height.
     */
    private static ViewGroup createFadeButton(@NonNull Context context, int popupWidht, int buttonHeight) {
        // Add wrapping frame layout.
        FrameLayout layout = new FrameLayout(context);
        layout.setVisibility(View.INVISIBLE);
        layout.setLayoutParams(new FrameLayout.LayoutParams(popupWidht, buttonHeight));
        layout.setTag(R.id.TAG_PLAY_BUTTON, 1);

        // Pulsing fade animation for the inner content.
        Animation fadeIn = new AlphaAnimation(1.0f, 0.3f);
        fadeIn.setDuration(1000);
        fadeIn.setRepeatCount(Animation.INFINITE);
        fadeIn.setRepeatMode(Animation.REVERSE);

        // Add the button text.
        String text = QkStringHelper.filterString(context.getString(R.string.workshop_report_hide_show));
        final TextView textView = new FeoAutoFitTextView2(context);
        textView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
        textView.setText(text);
        textView.setGravity(android.view.Gravity.CENTER);
        textView.setSingleLine(false);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large));
        FeoGraphicsHelper.addGreenStyle(textView);

        FrameLayout.LayoutParams innerParams = new FrameLayout.LayoutParams((int) (popupWidht * 0.66666666f), FrameLayout.LayoutParams.WRAP_CONTENT);
        innerParams.gravity = android.view.Gravity.CENTER;

        FrameLayout innerLayout = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (popupWidht * 0.80), buttonHeight);
        lp.gravity = android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL;
        innerLayout.addView(textView, innerParams);
        layout.addView(innerLayout, lp);

        // Hand add icon (need preserve aspect rario with same height as text view)
        FrameLayout centerFrame = new FrameLayout(context);
        // Icon width is popupWidht × 0.175 / 1.85, so a 900 px popup gives 85 px. The height is
        // that width divided by the aspect ratio FeoGraphicsHelper reports for the drawable.
        int handAddWidth = (int) (popupWidht * 0.175f / 1.85f);
        int handAddHeight = (int) (handAddWidth * (1.0f / FeoGraphicsHelper.getAspectRatio(context, R.drawable.questions_show_question_icon)));
        final ImageView handAddView = new ImageView(context);
        handAddView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        handAddView.setImageResource(R.drawable.questions_show_question_icon);

        FrameLayout.LayoutParams handAddParams = new FrameLayout.LayoutParams(handAddWidth, handAddHeight);
        handAddParams.gravity = Gravity.CENTER;
        centerFrame.addView(handAddView, handAddParams);

        FrameLayout.LayoutParams centerHandLayoutParams = new FrameLayout.LayoutParams((int) (popupWidht * 0.208333333f), buttonHeight);
        centerHandLayoutParams.gravity = android.view.Gravity.RIGHT;
        layout.addView(centerFrame, centerHandLayoutParams);

        // Background.
        layout.setBackgroundResource(R.drawable.gametable_start_game_selector);

        layout.setClickable(true);

        // The body runs once, guarded by isExecuted. The listener removes itself with the call
        // that suits the API level, using a fresh observer if the captured one is no longer alive,
        // and then matches the icon height to the laid-out text height.
        final ViewTreeObserver observer = textView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isExecuted = false;

            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                if (!isExecuted) {
                    isExecuted = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (observer.isAlive()) {
                            observer.removeOnGlobalLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    } else {
                        if (observer.isAlive()) {
                            observer.removeGlobalOnLayoutListener(this);
                        } else {
                            textView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                    ViewGroup.LayoutParams params = handAddView.getLayoutParams();
                    params.height = textView.getHeight();//Match with text height.
                    handAddView.setLayoutParams(params);
                }
            }
        });
        // Both views start the same Animation instance. The ids let addFadeButton find the two
        // views and clear these animations.
        textView.startAnimation(fadeIn);
        textView.setId(R.id.fade_button_text);
        handAddView.startAnimation(fadeIn);
        handAddView.setId(R.id.fade_button_icon);

        return layout;
    }

    /**
     * Closes the review-more dialog if it is still open, then finishes the activity with
     * supportFinishAfterTransition, which runs any exit transition first.
     */
    private void doneReviewing() {
        if (rateMorePopup != null && !rateMorePopup.isDismissed()) {
            rateMorePopup.dismiss(false);
        }

        supportFinishAfterTransition();
    }

    /**
     * Splits on commas, periods, semicolons, colons and whitespace and keeps every other character
     * in a word; runs of separators produce no empty words. "Paris, France." gives "Paris" and
     * "France", and "What's 2+2?" gives "What's" and "2+2?". Alternatives are passed through the
     * same parameter.
     */
    private List<Pair<String, WordType>> extractWords(@NonNull String question, WordType type) {
        Pattern pattern = Pattern.compile("[^,.;:\\s]+");
        Matcher matcher = pattern.matcher(question);
        List<Pair<String, WordType>> result = new ArrayList<>();
        while (matcher.find()) {
            result.add(new Pair<>(question.substring(matcher.start(), matcher.end()), type));
        }
        return result;
    }

    /**
     * Captures the decor view's drawing cache, turns drawing caching off across the whole view
     * tree, then crops and PNG-encodes the capture on a background thread. onComplete runs on the
     * UI thread after mCurrScreenShot has been set.
     */
    private void generateScreenshot(final Runnable onComplete) {
        View rootView = getWindow().getDecorView();
        rootView.setDrawingCacheEnabled(true);
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap currScreen = rootView.getDrawingCache();
        // b is taken before invalidateAllDrawingCaches turns caching off for every view in the
        // tree.
        Bitmap b = Bitmap.createBitmap(currScreen);

        invalidateAllDrawingCaches(rootView);

        // Compresses the bitmap into a PNG image in the background.
        new AsyncTask<Object, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Object[] params) {

                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bmp = (Bitmap) params[0];
                // Crops to the decor view's width and height, which arrive as execute arguments 1
                // and 2, then recycles the source bitmap b.
                Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 0, 0, (Integer) params[1], (Integer) params[2]);
                bmp.recycle();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 does not change the output.
                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                byte[] screenshot = out.toByteArray();
                return screenshot;
            }

            @Override
            protected void onPostExecute(byte[] result) {
                mCurrScreenShot = result;
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        }.execute(b, rootView.getWidth(), rootView.getHeight());
    }

    /**
     * Returns the activity field, which is null until onCreate sets it.
     */
    private QkBackgroundActivity getContext() {
        return activity;
    }

    /**
     * The screen's card margin is widened by 75% and truncated to int, so 40 px becomes 70 and 45
     * px becomes 78. The result feeds cardWidth in onCreate.
     */
    private int getHorizontalmargin() {
        int horizontalMargin = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        horizontalMargin += 0.75f * horizontalMargin;
        return horizontalMargin;
    }

    private boolean hasMoreQuestions() {
        return questionsLeft > 0;
    }

    /**
     * Runs a 300 ms fade to transparent and then makes the button invisible. showFadeButton does
     * the reverse and makes the button visible as soon as its fade starts.
     */
    private void hideFadeButton() {
        if (mFadeButton != null) {

            Animation fadeOut = new AlphaAnimation(1.0f, 0);
            fadeOut.setDuration(300);
            fadeOut.setRepeatCount(0);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    mFadeButton.setVisibility(View.INVISIBLE);
                }

            });
            mFadeButton.startAnimation(fadeOut);
        }
    }

    /**
     * Button height is what remains after nine vertical margins, the card, a 7.75% score bar
     * allowance and the 7.5% status bar. With a 1920 px screen, 20 px margin and 900 px card: 1920
     * − 180 − 900 − 148 − 144 = 548 px.
     */
    private void initGUI() {
        // Set orientation of main layout
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setClipChildren(false);

        final float statusbarHeightPercent = 0.075f;
        int statusBarHeight = (int) (statusbarHeightPercent * screenHeight);
        final float scoreBarHeightPercent = 0.0775f;
        int scoreBarHeight = (int) (scoreBarHeightPercent * screenHeight);
        int buttonHeight = screenHeight - (verticalMargin * 9) - this.cardHeight - scoreBarHeight - statusBarHeight;

        // The order of the add calls matters. addStatusbar creates timerView and
        // statusIndicatorText, which addCards uses through moveToNextQuestion, and addButtons
        // creates the alternativeButtons that startingFlip fills.
        int buttonWidth = this.cardWidth;

        // Add statusbar
        addStatusbar(statusBarHeight, screenWidth);

        // Add cards
        addCards(horizontalMargin);

        // Add buttons
        addButtons(mainView, buttonWidth, buttonHeight, horizontalMargin, cardWidth);

        // Add rating thumbs
        addRatingThumbs();

        // Animate card in
        animateCardIn();
    }

    /**
     * Recurses through the whole tree and turns drawing caching off on every group and leaf view.
     */
    private void invalidateAllDrawingCaches(View view) {

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setDrawingCacheEnabled(false);
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                invalidateAllDrawingCaches(child);
            }
        } else {
            view.setDrawingCacheEnabled(false);
        }
    }

    private void playWrong() {
        // Pick one of the two wrong-answer sounds at random
        Random r = new Random();
        // nextInt(100) returns 0 to 99, so 0–49 picks the first sound and 50–99 the second, an
        // even split.
        float rand = r.nextInt(100);

        if (rand < 50) {
            SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_WRONG1);
        } else {
            SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_WRONG2);
        }

    }

    /**
     * Empties mainView only; the search button lives in mainWrapper and survives.
     */
    private void resetGUI() {
        if (questionCards != null) {
            questionCards.clear();
        }
        mainView.removeAllViews();
    }

    /**
     * Fetches a batch and skips entries the JSON helper cannot turn into a question. For the
     * product constant checked here, it also replaces each category with a custom one read from
     * the same JSON. A successful response always clears the old GUI, but a new one is built only
     * for a non-empty batch, so an empty response leaves mainView empty.
     */
    private void reviewMore() {
        QkApiWrapper.getInstance(this).getQuestionsToRate().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(CqmRateActivity.this) {
            @Override
            protected void onApiSuccess(JSONObject response) {
                JSONArray questionsJson = response.optJSONArray("questions");
                ArrayList<QkQuestion> questions = new ArrayList<>();
                if (questionsJson != null) {
                    for (int i = 0; i < questionsJson.length(); i++) {
                        JSONObject dataObject = questionsJson.optJSONObject(i);
                        QkQuestion question = QkGaeJsonHelper.questionFromJson(CqmRateActivity.this, dataObject, i);
                        if (question != null) {
                            if (ProductHelper.getProduct(CqmRateActivity.this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                                QkCategory category = QkGaeJsonHelper.customCategoryFromJson(dataObject);
                                if (category != null) {
                                    question.setCategory(category);
                                }
                            }
                            questions.add(question);
                        }
                    }
                }

                resetGUI();

                if (questions.size() > 0) {
                    CqmRateActivity.this.questions = questions;
                    // totalQuestionsToReview feeds the timer start in addStatusbar and the count
                    // in the completion message.
                    totalQuestionsToReview = questions.size();
                    initGUI();
                }
            }
        });
    }

    private void showFadeButton() {
        if (mFadeButton != null) {

            Animation fadeIn = new AlphaAnimation(0, 1.0f);
            fadeIn.setDuration(300);
            fadeIn.setRepeatCount(0);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mFadeButton.setVisibility(View.VISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }

            });
            mFadeButton.startAnimation(fadeIn);
        }

    }

    /**
     * The message is formatted with the batch size, and if formatting throws the raw string is
     * kept. The dialog cannot be cancelled and has no close button, so the user must choose "No
     * thanks", which finishes, or "Yes", which fetches another batch.
     */
    private void showRateMorePopup() {
        String message = getResources().getString(R.string.workshop_review_complete_message);
        try {
            message = String.format(message, totalQuestionsToReview);
        } catch (Exception e) {
        }

        rateMorePopup = new CustomDialog.Builder(CqmRateActivity.this)
                .withTitle(R.string.workshop_review_complete_title)
                .withText(message)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no_thanks), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doneReviewing();
                    }
                }, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reviewMore();
                    }
                }, true, false)
                .setShowClose(false)
                .setCancelable(false)
                .build();
        rateMorePopup.show();
    }

    /**
     * The complaint lists depend on the reaction. 5 sends an empty first list and all complaints
     * as the second; 1 sends all complaints first and an empty second list; any other value splits
     * them with getComplaints(true) and getComplaints(false). The vote carries the current
     * question id, answerTime and answer, so a card must be current. On success the popup closes,
     * its checkboxes reset, the thumbs slide down and the card's normalClick(null) is called.
     */
    private void submitQuestion(final int reaction) {
        ArrayList<String> positiveComplaints = null;
        ArrayList<String> negativeComplaints = null;

        if (reaction == 5) { // Thumbs up
            positiveComplaints = new ArrayList<>();
            negativeComplaints = cqmComplaintPopupView.getAllComplaints();

        } else if (reaction == 1) { // Thumbs down
            positiveComplaints = cqmComplaintPopupView.getAllComplaints();
            negativeComplaints = new ArrayList<>();
        } else {// Should not be possible
            positiveComplaints = cqmComplaintPopupView.getComplaints(true);
            negativeComplaints = cqmComplaintPopupView.getComplaints(false);
        }

        long id = getCurrentQuestion().getId();

        QkApiWrapper.getInstance(this).postCqmVote(id, reaction, answerTime, answer, positiveComplaints, negativeComplaints).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(CqmRateActivity.this) {
            @Override
            protected void onApiSuccess(JSONObject responseJson) {
                feoPopupHandler.closePopup();
                cqmComplaintPopupView.resetCheckbox();
                animateThumbsOut();
                currentQuestionCard.setSwipeEnabled(true);
                currentQuestionCard.normalClick(null);
            }
        });

    }

    /**
     * Runs each time the search button slides in, and shows the first review tutorial only while
     * it is still unseen.
     */
    private void tutorStep0() {
        if (!TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_CQM_REVIEW_0, 1)) {
            final TutorialCqmReview0 tutorial = new TutorialCqmReview0(this, null, true);
            tutorial.insert();
            tutorial.show();
            tutorial.step();
        }
    }

    /**
     * The alternatives span the full width minus the horizontal margin on each side. This activity
     * is their click listener (onClick), and the touch listener passed in blocks touches while
     * canReact is false.
     */
    public void addButtons(LinearLayout mainView, int width, int height, int horizontalMargin, int cardWidth) {

        alternativeButtons = new AlternativeButtons(getContext(), width, height, horizontalMargin, cardWidth,
                this, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !canReact;
            }
        }, false);

        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        l.setMargins(horizontalMargin, 0, horizontalMargin, 0);
        mainView.addView(alternativeButtons, l);
    }

    @Override
    public void cardFailed() {
    }

    @Override
    public void cardHasAnimatedIn() {
    }

    /**
     * The work is posted to the Handler created in onCreate, so it runs after the current callback
     * returns. It removes the card that flew out and flips the card that cardWillFlyOut already
     * made current. After the last card currentQuestionCard is null, so nothing flips. Nothing
     * happens at all while handler is null.
     */
    @Override
    public void cardHasFlewnOut(final ViewGroup card) {

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    cardFrameLayout.removeView(card);
                    if (currentQuestionCard != null) {
                        currentQuestionCard.flipCard();
                    }
                }
            });
        }
    }

    /**
     * Shows the thumbs and slides them up by 1/5.5 of the screen height, the same distance
     * animateThumbsOut later reverses.
     */
    @Override
    public void cardWillFlip() {
        ratingThumbsView.setVisibility(View.VISIBLE);

        float animationDistance = getResources().getDisplayMetrics().heightPixels / 5.5f;
        ratingThumbsView.animate().translationYBy(-1*animationDistance).setDuration(500).start();
    }

    /**
     * Resets answerTime so the thumbs fall back to the tutorial. It then moves to the next card,
     * or after the last card clears the current card, hides the search button and asks whether to
     * review more.
     */
    @Override
    public void cardWillFlyOut() {
        answerTime = -1;
        alternativeButtons.animateButtonsOut();

        if ((this.hasMoreQuestions())) {
            this.moveToNextQuestion();
        } else {
            currentQuestionCard = null;
            animateSearchButtonOut();
            showRateMorePopup();
        }
    }

    /**
     * Requires a current card; after the last card flies out currentQuestionCard is null.
     */
    public Question getCurrentQuestion() {
        return currentQuestionCard.getQuestion();
    }

    @Override
    protected void hideActionbar() {
        doHideActionbar();
    }

    /**
     * For a batch of 5, the first call shows "0/5" because the number is computed before
     * questionsLeft drops. It sets the timer to 5, then questionsLeft becomes 4 and the card at
     * index 4 (question 0) becomes current and visible. For the Arabic version the text is
     * formatted with Locale.ENGLISH instead of the default locale.
     */
    public void moveToNextQuestion() {
        int currentQuestionNumber = questions.size() - questionsLeft;
        String text = String.format("%d/%d", currentQuestionNumber, questions.size());
        if (QkLanguageHelper.isArabicVersion(this)) {
            text = String.format(Locale.ENGLISH, "%d/%d", currentQuestionNumber, questions.size());
        }
        statusIndicatorText.setText(text);
        timerView.setCurrentTime(questionsLeft);
        questionsLeft--;
        currentQuestionCard = questionCards.get(questionsLeft);

        // The positioning uses setY, so it runs only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ViewTreeObserver observer = mSearchButton.getViewTreeObserver();
            // A one-shot layout listener is added for each card. After removing itself, it sets
            // the search button's y to 1.2 times the status bar height plus half the card height
            // minus half the button height, which centres the button on the card. On a 1920 px
            // screen with a 900 px card and a 120 px button: 172 + 450 − 60 = 562 px.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean isExecuted = false;

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @SuppressWarnings("deprecation")
                public void onGlobalLayout() {
                    if (!isExecuted) {
                        isExecuted = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            if (observer.isAlive()) {
                                observer.removeOnGlobalLayoutListener(this);
                            } else {
                                mSearchButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        } else {
                            if (observer.isAlive()) {
                                observer.removeGlobalOnLayoutListener(this);
                            } else {
                                mSearchButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }

                        int statusBarHeight = (int) (0.075f * screenHeight);

                        int offset = (int) (statusBarHeight*1.2);
                        int y = offset + currentQuestionCard.getHeight() / 2 - mSearchButton.getHeight() / 2;
                        mSearchButton.setY(y);
                    }
                }
            });
        }

        currentQuestionCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back never reaches the default handling. With a popup open it is ignored; otherwise it
        // asks for confirmation before leaving.
        if (!feoPopupHandler.hasPopup()) {
            confirmClose();
        }
    }

    /**
     * Receives taps from the alternative buttons' inner views, whose grandparent is the
     * AlternativeButton. The answered flag makes it act only once per card, until startingFlip
     * clears it.
     */
    @Override
    public void onClick(View v) {
        if (!answered) {
            answered = true;
            AlternativeButton button = (AlternativeButton) v.getParent().getParent();
            boolean isCorrect = false;
            button.setLifelineGuardedSelected(true);

            isCorrect = alternativeButtons.getAnsweredCorrect();

            alternativeButtons.resetActiveLifelines();
            button.getAlternative();
            // Button ids 10, 20, 30 and 40 map to answers 0 to 3.
            switch (button.getId()) {
                case 10:
                    answer = 0;
                    break;
                case 20:
                    answer = 1;
                    break;
                case 30:
                    answer = 2;
                    break;
                case 40:
                    answer = 3;
                    break;
            }

            // The first, second and third correct answers in a row each play a different correct
            // sound. From the fourth on no sound plays, since the switch has no default.
            if (isCorrect) {
                correctAnswers += 1;
                switch (correctAnswers) {
                    case 1:
                        SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_CORRECT1);
                        break;
                    case 2:
                        SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_CORRECT2);
                        break;
                    case 3:
                        SoundHandler.getInstance(this).playSound(this, SoundHandler.SOUND_CORRECT3);
                        break;
                }
            } else {
                // Highlight the correct answer
                alternativeButtons.getCorrectButton().startBlinking(new Runnable() {

                    @Override
                    public void run() {
                        alternativeButtons.getCorrectButton().setCorrect();
                    }
                });

                // A wrong answer resets the streak, so the next correct answer plays the first
                // sound again.
                correctAnswers = 0;
                playWrong();
            }

            long now = System.currentTimeMillis();
            long elapsedTime = now - questionStartTime;
            // Milliseconds become seconds as a float, so 3450 ms gives 3.45.
            answerTime = elapsedTime / 1000.0f;

            // Tutorial REVIEW_1 targets the search button, with r equal to 10 dp in pixels. Once
            // REVIEW_1 is seen, REVIEW_2 is shown if still unseen, but only while
            // mTutorialCqmReview2 is null; the search dialog's close listener also sets that
            // field.
            if (!TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_CQM_REVIEW_1, 1)) {
                mTutorialCqmReview1 = new TutorialCqmReview1(this);
                int r = DpHelper.dipsToIntPixels(10, getContext());
                mTutorialCqmReview1.addTargetView(
                    new TutorialTarget(mSearchButton, TutorialTarget.TargetViewType.ROUNDED_RECT, new int[]{r, r, 0, 0, 0, 0, r, r}));
                mTutorialCqmReview1.insert();
                mTutorialCqmReview1.show();
                mTutorialCqmReview1.step();
            } else if (TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_CQM_REVIEW_1, 1)
                    && !TutorialView.isSeen(this, TutorialView.TUTORIAL_ID_CQM_REVIEW_2, 1)
                    && mTutorialCqmReview2 == null) {
                mTutorialCqmReview2 = new TutorialCqmReview2(this);
                mTutorialCqmReview2.insert();
                mTutorialCqmReview2.show();
                mTutorialCqmReview2.step();
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        // The display size in pixels drives every layout size computed below and in initGUI.
        screenHeight = dm.heightPixels;
        activity = this;

        // Setup database helpers
        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();

        handler = new Handler();

        // Popup handler
        feoPopupHandler = new FeoPopupHandler(this, new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While touches are allowed, any touch on the popup layer hides the fade button;
                // while canReact is false, touches are consumed.
                if (canReact) {
                    hideFadeButton();
                }
                return !canReact;
            }
        });

        // Order matters: cardWidth depends on the widened horizontal margin, and cardHeight
        // depends on cardWidth. All of them must exist before the popups below, which are sized by
        // cardWidth.
        horizontalMargin = getHorizontalmargin();
        verticalMargin = QuestionCardFactory.getCardVerticalMargin(screenWidth, screenHeight);
        cardWidth = QuestionCardFactory.getCardWidth(screenWidth, horizontalMargin);
        cardHeight = QuestionCardFactory.getCardHeight(cardWidth);

        // Setup popups
        View.OnClickListener complaintSendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending complaints always submits a thumbs down (reaction 1) and then hides the
                // fade button.
                submitQuestion(1);
                hideFadeButton();
            }
        };
        cqmComplaintPopupView = new CqmComplaintPopupView(this, cardWidth, screenHeight, complaintSendListener);

        View.OnClickListener rateMoreListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                reviewMore();
            }
        };

        View.OnClickListener rateMoreCloseListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doneReviewing();
            }
        };

        cqmRateMorePopupView = new CqmRateMorePopupView(this, cardWidth, screenHeight, rateMoreListener, rateMoreCloseListener);

        // Setup popups close button listeners
        cqmComplaintPopupView.lifelinePopupView.popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                hideFadeButton();
            }
        });
        cqmRateMorePopupView.lifelinePopupView.popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feoPopupHandler.closePopup();
                doneReviewing();
            }
        });

        // Insert the various layouts
        mainWrapper = new FrameLayout(this);
        mainView = new LinearLayout(this);
        mainWrapper.addView(mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The search button is added after mainView, so it draws above it in mainWrapper.
        addSearchButton();
        setContentView(mainWrapper);
        // Pins mainView to the full screen height measured above.
        mainView.getLayoutParams().height = screenHeight;

        // Each complaint type arrives as an array whose first two string entries become a
        // QkCqmComplaintData. A missing list still passes an empty list to the popup.
        QkApiWrapper.getInstance(this).getComplaintTypes().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject response) {
                ArrayList<QkCqmComplaintData> complaintTypes = new ArrayList<>();
                JSONArray complaintTypesJson = response.optJSONArray("complaint_types");
                if (complaintTypesJson != null) {
                    for (int i = 0; i < complaintTypesJson.length(); i++) {
                        JSONArray arr = complaintTypesJson.optJSONArray(i);
                        complaintTypes.add(new QkCqmComplaintData(arr.optString(0), arr.optString(1)));
                    }
                }
                cqmComplaintPopupView.setComplaintTypes(complaintTypes);
            }
        });

        // Fetch questions to rate
        reviewMore();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database handler opened in onCreate.
        dbHandler.close();
    }

    @Override
    public void questionCardHasFlipped() {
        animateSearchButtonIn();
    }

    /**
     * Runs as each card starts flipping. It re-enables answering, loads the current card's
     * alternatives into the buttons, animates them in and starts the answer clock.
     */
    @Override
    public void startingFlip() {
        answered = false;
        alternativeButtons.setAlternatives(getCurrentQuestion());
        alternativeButtons.animateButtonsIn();

        questionStartTime = System.currentTimeMillis();
    }

    /**
     * Sets a chip's colour (blue, green or red), whether it starts selected, and which container
     * it goes into.
     */
    private enum WordType {
        QUESTION, CORRECT_ANSWER, WRONG_ANSWER
    }
}
