/*
 * Runs one round of a quiz game on screen: it stacks one card per unanswered question, flips the
 * front card to show its alternatives and start a timer, and records each tap or timeout as that
 * question's answer. Control arrives mostly through callbacks in a fixed order per question:
 * startingFlip, questionCardHasFlipped, then onClick or timerHasTimedOut, then cardWillFlyOut and
 * cardHasFlewnOut. Shared state that this cycle reads and advances includes currentQuestionIndex,
 * currentQuestionsLeftOnScreen and the per-question flags answered, timedOut and lifelineUsed. In
 * mode 1 it adds lifeline side buttons, a coin bank and confirm and coin-store popups driven
 * through one FeoPopupHandler, plus optional tutorials. After an answer it may slide up a panel
 * for rating the question before the card flies out. clearView ends the view and nulls most
 * fields.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.ShadowSpan;
import se.brisatra.quizkampen.views.tutorial.TutorialSeenStore;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Acts as the click listener for every alternative button and receives callbacks from the question
 * cards, the timer and the two lifeline popups, so most methods below run on user or animation
 * events rather than being called in sequence.
 */
public class AnswerQuestionView extends FrameLayout implements View.OnClickListener, QuestionCardAnimationListener,
        TimerViewListener, CoinsStoreView.CoinsStoreListener, LifelineConfirmView.LifelineConfirmListener {

    /**
     * Delay in ms before the tap-the-card arrow appears, counted from the card animating in or
     * from an answer being recorded.
     */
    public static final int TAP_CARD_TO_CONTINUE_TIME = 1000;
    public static final int ANIMATION_DURATION = 500;
    /**
     * Integer arithmetic gives 500 * 7 / 10 = 350 ms.
     */
    public static final int LIFELINE_POPUP_ANIMATION_DURATION = ANIMATION_DURATION * 7 / 10;
    /**
     * Used twice: to delay the buttons sound after a flip, and to delay the right/wrong feedback
     * after the final pick in onClick.
     */
    private static final int ANSWER_BUTTON_DELAY = 200;
    /**
     * Key under which TutorialSeenStore records that the tap-the-card arrow has been shown; a
     * stored value of 0 or less means it has not been shown yet.
     */
    private static final int TAP_THE_CARD_ID = 251113;
    /**
     * Number of picks a player gets after using the guard lifeline; doLifelineGuard copies it into
     * maxNumberOfAlternativeGuesses.
     */
    private static final int MAX_LIFELINE_GUARD_ALTERNATIVES = 2;
    public static final int EXPLODE_ANIMATION_TIME = 560;
    /**
     * Static, so one background thread serves every instance; it is used only to schedule the
     * delayed buttons sound in startFlipAction, off the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * answered and timedOut are reset for each question in questionCardHasFlipped; while either is
     * set, taps and the lifeline popup are refused, and translateViewsBack only acts once one of
     * them is set.
     */
    private boolean answered;
    private boolean timedOut;
    /**
     * Set only by clearView; viewIsActive returns its negation so that runnables still queued
     * after teardown do nothing.
     */
    private boolean isDone;
    private Game game;
    private QkRound round;
    private DatabaseHandler dbHandler;
    private int screenWidth;
    private int screenHeight;
    private GameActivity offScreenAnimationListner;
    private AlternativeButtons alternativeButtons;
    private int cardWidth;
    private int cardHeight;
    private QkQuestionSet questionSet;
    private FrameLayout cardFrameLayout;
    /**
     * Filled from the last unanswered question back to the first, so the front card is the last
     * element and the next card is always at index currentQuestionsLeftOnScreen - 1.
     */
    private ArrayList<QuestionCard> questionCards;
    /**
     * Index into questionSet.getQuestions() of the question being played; it starts at the number
     * of questions already answered and moveToNextQuestion increments it.
     */
    private int currentQuestionIndex;
    private QuestionCard currentQuestionCard;
    private User user;
    private User opponent;
    private TimerView timerView;
    private QkSettingsHelper qkSettingsHelper;
    private FeoPopupHandler feoPopupHandler;
    /**
     * Last tapped alternative and its button; onClick replaces alternative with the correct one
     * when a guarded pair includes it, and the delayed runnable in onClick reads both later.
     */
    private Alternative alternative;
    /**
     * Streak of correct answers that picks one of three correct sounds; a wrong answer resets it
     * to 0, and from the fourth correct answer in a row no correct sound plays.
     */
    private int correctAnswers;
    private AlternativeButton altBtn;
    private LinearLayout answerQuestionView;
    private LifelineIngameBank lifelineIngameBank;
    private LifelineConfirmView lifelineConfirmWrapper;
    private CoinsStoreView lifelineCoinsStoreWrapper;
    private Handler handler;
    private QkIapHelper qkIapHelper;
    private RoundStatusView roundStatusView;
    private int roundNbr;
    private ViewGroup rateQuestionGroup;
    private TextView mRateQuestionMessage;
    /**
     * Screen position of the front card, captured when the rating panel finishes sliding up; the
     * panel's touch handler uses it to detect a lift inside the card.
     */
    private int[] mCurrentQuestionCardLocation;
    // gui
    private boolean lifelinePopupAnimating;
    // state
    private boolean lifelineTriedToUseButFailed;
    /**
     * Allows one lifeline per question: the side and answer buttons check it, doLifeline sets it
     * and questionCardHasFlipped clears it.
     */
    private boolean lifelineUsed;

    /**
     * Bundle key for the vote value (1, -1 or 0) logged after a rating succeeds.
     */
    private static final String VOTE_QUESTION_PARAM = "question_vote_value";
    // lifelines
    private LifelineAnswerButton lifelineAnswerButton;
    private ArrayList<LifelineSideButton> lifelineSideButtons;
    // tutorial
    private TutorialLifelines1 tutorialLifelines1;
    private TutorialLifelines2 tutorialLifelines2;
    private TutorialLifelines3 tutorialLifelines3;
    private TutorialLifelines4 tutorialLifelines4;
    private TextView coinsHelpTextView;
    private TextView guardHelpTextView;
    // remind buy coins
    private LifelineRemindBuyCoinsView remindBuyCoinsView;
    private QkLifelineHelper qkLifelineHelper;
    private int mode; // from constants in QkGame
    private boolean isImageQuestionDisabled;
    // tutorial
    private final TutorialLifelines4.TutCoinsListener tutCoinsListener = new TutorialLifelines4.TutCoinsListener() {
        @Override
        public void getCoins(long coinsBeforeRazzle, long coinsAfterRazzle) {
            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_TUT_GET_COINS);
            lifelineIngameBank.doCoinRazzle(SoundHandler.GET_COINS_TIME, coinsBeforeRazzle, coinsAfterRazzle);
        }
    };
    // shows the "tap the card" arrow once
    private Runnable showTapTheCardToProceed = new Runnable() {
        @Override
        public void run() {
            TutorialSeenStore.setTutorialSeen(getContext(), TAP_THE_CARD_ID);
            tapTheCardAnimation(gamePressCardArrow);
            doFadeout = true;
        }
    };
    // UI
    private ImageView gamePressCardArrow;
    /**
     * True only while the arrow is on screen, so clearTapTheCard fades it out once and not again.
     */
    private boolean doFadeout;
    /**
     * Count of cards still in the stack including the front one; hasMoreQuestions is true while it
     * is above 0.
     */
    private int currentQuestionsLeftOnScreen;
    // Flurry
    private String flurryCoinsStoreFrom;
    // can use up to 2 alternatives when guarding
    private HashSet<Integer> lifelineGuardedButtons = new HashSet<>(4);
    /**
     * Picks needed to submit an answer: 1 normally, 2 after the guard lifeline; reset to 1 on
     * every flip.
     */
    private int maxNumberOfAlternativeGuesses = 1;
    // tracking lifeline purchase
    private boolean lifelinePopupBoughtLifeline;
    /**
     * Set when the timer ran out while a popup covered the screen, so the timeout is applied or
     * the timer refreshed once the popup closes or a purchase succeeds.
     */
    private boolean timedOutWhilePopupWasOpen;
    private Question mCurrentQuestion;
    /**
     * Pauses the question timer for the duration of a purchase and resumes it on error or failure;
     * on success it adds time, clears the failed-lifeline flag, refreshes a timer that ran out
     * under the popup, and closes the popup.
     */
    private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener() {
        @Override
        public void begin() {
            timerView.pauseTimer();
        }

        @Override
        public void error() {
            timerView.unPauseTimer(false);
        }

        @Override
        public void failure() {
            timerView.unPauseTimer(false);
        }

        @Override
        public void success() {
            timerView.chargeTimer();
            lifelineTriedToUseButFailed = false;
            if (timedOutWhilePopupWasOpen) {
                timerView.refreshTimer();
                timedOutWhilePopupWasOpen = false;
            }
            feoPopupHandler.closePopup();
        }
    };
    /**
     * Set when the front card starts flying out and cleared on the next flip; translateViews will
     * not show the rating panel while it is set. Volatile because the delayed tap handler may read
     * it later.
     */
    private volatile boolean mCardWillFly;

    /**
     * Keeps references to the game, user, helpers and the activity (as offScreenAnimationListner,
     * through which answers are saved and the end of the round is reported), then builds the
     * layout. Both branches at the end reach initGUI, so the view is complete when construction
     * returns.
     */
    public AnswerQuestionView(final QkBackgroundActivity qkBackgroundActivity, int screenWidth, int screenHeight,
                              GameActivity offScreenAnimationListner, final Game game, final User user, DatabaseHandler dbHandler, QkSettingsHelper qkSettingsHelper,
                              QkIapHelper qkIapHelper, RoundStatusView roundStatusView) {
        super(qkBackgroundActivity);

        answerQuestionView = new LinearLayout(qkBackgroundActivity);

        this.game = game;
        // Round, question set, round number and mode are read once here; later code uses these
        // cached values rather than asking the game again, except getCurrentQuestion.
        round = this.game.getCurrentRound();

        opponent = game.getOpponent();

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        questionSet = round.getChosenQuestionSet();
        roundNbr = round.getRoundNbr();
        mode = game.getMode();

        this.offScreenAnimationListner = offScreenAnimationListner;
        this.dbHandler = dbHandler;
        this.user = user;
        this.qkSettingsHelper = qkSettingsHelper;

        // init the lifeline helper
        qkLifelineHelper = new QkLifelineHelper(user, game);

        // questions
        handler = new Handler();

        // iap related
        this.qkIapHelper = qkIapHelper;

        this.roundStatusView = roundStatusView;

        // Image questions are only preloaded when there is at least one and the game has not
        // disabled them.
        int nbrOfImageQuestions = getImagesQuestionCount(questionSet.getQuestions());

        isImageQuestionDisabled = this.game.isImageQuestionDisabled();

        if (nbrOfImageQuestions != 0 && !isImageQuestionDisabled) {
            loadImageQuestions(qkBackgroundActivity, questionSet.getQuestions());
        } else {
            initGUI(qkBackgroundActivity);
        }
    }

    /**
     * On API 16 and later the word for correct and the correct alternative's text are announced;
     * older versions only get a focus event on the correct button.
     */
    private void accessibilityReadCorrectAnswer() {
        AlternativeButton correctButton = alternativeButtons.getCorrectButton();
        if (Build.VERSION.SDK_INT >= 16) {
            correctButton.announceForAccessibility(String.format("%s %s", getContext().getString(R.string.general_correct),
                    correctButton.getAlternative().getAlternative()));
        } else {
            correctButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        }
    }


    /**
     * Each card starts GONE; only the front card is made visible by addCards and later by
     * cardWillFlyOutAction, so hidden cards underneath cost no drawing.
     */
    private void addCard(@NonNull QkBackgroundActivity qkBackgroundActivity, ViewGroup cardLayout, Question question) {
        final QuestionCard questionCard = new QuestionCard(qkBackgroundActivity, question, this, cardWidth, mode, qkSettingsHelper.getImageQuestionRetries(), isImageQuestionDisabled, game);

        cardLayout.addView(questionCard, new LinearLayout.LayoutParams(cardWidth, cardHeight));
        questionCard.setVisibility(View.GONE);

        questionCards.add(questionCard);
    }


    private void addCards(@NonNull QkBackgroundActivity qkBackgroundActivity, LinearLayout verticalLinearLayout, int sdMargin) {
        // Builds the card stack inside its own FrameLayout, records results already given in
        // earlier sessions and sets the two counters that the rest of the round advances.
        questionCards = new ArrayList<QuestionCard>();

        cardFrameLayout = new FrameLayout(getContext());
        // because of the move out cards
        cardFrameLayout.setClipChildren(false);

        List<Question> qks = questionSet.getQuestions();

        int totalQuestions = qks.size();
        int numberOfAnsweredQuestions = 0;
        // Each question already answered adds its result to the status view and is counted, so a
        // resumed round continues at the first unanswered question.
        for (Question question : qks) {
            QkUserAnswer userAnswer = question.getMyUsedQuestion().getMyAnswer();
            if (userAnswer.isAnswered()) {
                roundStatusView.addResult(userAnswer.getAnswer());
                numberOfAnsweredQuestions++;
            }
        }
        // Example with 3 questions of which 1 is answered: the index becomes 1, and the count
        // becomes 3 - 1 - 1 = 1 and then 2 after the next line, the number of unanswered
        // questions.
        currentQuestionIndex = numberOfAnsweredQuestions;
        currentQuestionsLeftOnScreen = totalQuestions - 1 - numberOfAnsweredQuestions;

        currentQuestionsLeftOnScreen = currentQuestionsLeftOnScreen + 1;

        // added backwards so the front card ends up on top
        for (int i = totalQuestions - 1; i >= numberOfAnsweredQuestions; --i) {
            addCard(qkBackgroundActivity, cardFrameLayout, qks.get(i));
        }

        // Index count - 1 selects the last added card, the one for currentQuestionIndex; in the
        // example that is questionCards.get(1), card 1.
        currentQuestionCard = questionCards.get(currentQuestionsLeftOnScreen - 1);

        currentQuestionCard.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams cardsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        ViewHelper.setMarginCompat(getContext(), cardsLayoutParams, sdMargin, 0, 0, 0);

        verticalLinearLayout.addView(cardFrameLayout, cardsLayoutParams);
    }

    /**
     * Places the coin bank at the top-end corner and, when the given height is taller than the
     * bank, centres it in that height; for example a height of 100 and a bank height of 60 give a
     * top margin of 20.
     */
    private void addLifelineBankView(FrameLayout lifeLineLayout, int height, int sdMarginBottom, int sdMarginRight) {
        lifelineIngameBank = new LifelineIngameBank(getContext(), cardWidth);
        FrameLayout.LayoutParams bankParams = new FrameLayout.LayoutParams(lifelineIngameBank.width, lifelineIngameBank.height);
        bankParams.gravity = Gravity.TOP | Gravity.END;
        int bankSdATop = 0;
        if (height > lifelineIngameBank.height) {
            bankSdATop = (height - lifelineIngameBank.height) / 2;
        }
        ViewHelper.setMarginCompat(getContext(), bankParams, 0, bankSdATop, sdMarginRight, 0);
        lifeLineLayout.addView(lifelineIngameBank, bankParams);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }

    /**
     * Builds the vertical column of lifeline side buttons on the right edge plus two hidden help
     * texts, all added to containerLayout.
     */
    private void addLifelineButtons(FrameLayout containerLayout, int fullMarginTop, int sdMarginBottom) {
        // Button width is 12% of the card width and the height follows the drawable's aspect
        // ratio, so the artwork is not stretched.
        int sdShopButtonWidth = (int) (cardWidth * 0.12f);
        int sdShopButtonHeight = (int) (sdShopButtonWidth * (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_button_alpha)));

        lifelineSideButtons = createLifelinesButtonRow(sdShopButtonWidth, sdShopButtonHeight);

        int nbrButtons = lifelineSideButtons.size();
        int halfCardHeight = cardHeight / 2;
        int sdButtonMargin = (int) (cardHeight * 0.07f);
        // Column height is the buttons plus the gaps between them; for example 3 buttons 50 px
        // tall with a 20 px gap give 150 + 40 = 190.
        int sdHeight = nbrButtons * sdShopButtonHeight + (nbrButtons - 1) * sdButtonMargin;
        // Offsets the column so its middle lines up with the middle of the card, below the top
        // margins and the opponent answer strip.
        int sdOpponentATop = 2 * sdMarginBottom + halfCardHeight + fullMarginTop - sdHeight / 2;

        // constrict the screen with on the container, not the frame
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(sdShopButtonWidth, sdHeight);
        frameParams.gravity = Gravity.TOP | Gravity.END;
        frameParams.setMargins(0, sdOpponentATop, 0, 0);
        // now do the child buttons, make them right aligned and distribute them evenly
        LinearLayout.LayoutParams heightParams = new LinearLayout.LayoutParams(sdShopButtonWidth, sdShopButtonHeight);
        heightParams.setMargins(0, 0, 0, sdButtonMargin);
        LinearLayout.LayoutParams lastButtonHeightParams = new LinearLayout.LayoutParams(sdShopButtonWidth, sdShopButtonHeight);
        lastButtonHeightParams.setMargins(0, 0, 0, 0);

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setClipChildren(false);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // The last button gets no bottom margin so the column's height matches sdHeight exactly.
        for (int i = 0; i < lifelineSideButtons.size(); i++) {
            LifelineSideButton lifelineSideButton = lifelineSideButtons.get(i);
            if (i == lifelineSideButtons.size() - 1) {
                linearLayout.addView(lifelineSideButton, lastButtonHeightParams);
            } else {
                linearLayout.addView(lifelineSideButton, heightParams);
            }
        }

        containerLayout.addView(linearLayout, frameParams);

        // Both help texts start GONE through getHelpTextView and are only shown by
        // swooshTextAnimation, the coins tip when a lifeline cannot be afforded and the guard tip
        // after the first guarded pick.
        coinsHelpTextView = getHelpTextView(getContext());
        coinsHelpTextView.setTextColor(QkColorHelper.colorFromResource(getContext(), R.color.lifelineCostColor));
        coinsHelpTextView.setText(R.string.tactic_no_coins_tip);
        FrameLayout.LayoutParams coinsHelpTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        coinsHelpTextViewParams.gravity = Gravity.CENTER;
        containerLayout.addView(coinsHelpTextView, coinsHelpTextViewParams);

        guardHelpTextView = getHelpTextView(getContext());
        guardHelpTextView.setText(R.string.tactic_guard_fly_tip);
        FrameLayout.LayoutParams guardHelpTextViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        guardHelpTextViewParams.gravity = Gravity.CENTER;
        containerLayout.addView(guardHelpTextView, guardHelpTextViewParams);
    }


    /**
     * Creates the coin-store popup at full screen height and fills its bank and coin bundles; it
     * is shown later through feoPopupHandler.
     */
    private void addLifelineCoinsStoreView(int width, int height, int sdMarginBottom) {
        lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), width, screenHeight, this);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
    }

    /**
     * Creates the lifeline confirm popup and fills its bank and its tabs from the player's free
     * lifelines.
     */
    private void addLifelineConfirmView(int width, int height, int sdMarginBottom) {
        lifelineConfirmWrapper = new LifelineConfirmView(getContext(), width, height, sdMarginBottom, this);
        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineConfirmWrapper.setTabs(game.getMyFreeLifelines(), qkSettingsHelper);
    }

    /**
     * Creates a tutorial for each lifeline tutorial not yet seen and keeps it in its field;
     * animateLifelineButtonsIn later shows at most one of them. Tutorials 2 and 3 point at side
     * buttons 1 and 2, so this needs at least three side buttons.
     */
    private void addLifelineTutorialView() {
        // create the tutorial for the different lifelines
        int sdShopButtonMargin = DpHelper.dipsToIntPixels(5, getContext());
        final int[] sideButtonsCutOutRect = new int[]{sdShopButtonMargin, sdShopButtonMargin, 0, 0, 0, 0, sdShopButtonMargin, sdShopButtonMargin};
        // questionCardHasFlipped skips startTimer while any tutorial is active, so hiding a
        // tutorial is what starts that question's timer.
        AnimationFactory.VisibilityListener timerStarter = new AnimationFactory.VisibilityListener() {
            @Override
            public void hidden() {
                startTimer();
            }

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }
        };
        // Same as timerStarter, but also refreshes all three coin displays after the fourth
        // tutorial, whose listener changes the bank's shown total.
        AnimationFactory.VisibilityListener initCoinGUIAndTimerStarter = new AnimationFactory.VisibilityListener() {
            @Override
            public void hidden() {
                startTimer();
                updateAllCoinsGUI();
            }

            @Override
            public void inserted() {
            }

            @Override
            public void visible() {
            }
        };
        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_1, TutorialLifelines1.SEEN_TIME)) {
            tutorialLifelines1 = new TutorialLifelines1(getContext(), false, timerStarter);
            for (LifelineSideButton button : lifelineSideButtons) {
                TutorialTarget target1 = new TutorialTarget(button, TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonsCutOutRect);
                tutorialLifelines1.addTargetView(target1);
            }
        }
        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_2, TutorialLifelines2.SEEN_TIME)) {
            tutorialLifelines2 = new TutorialLifelines2(getContext(), false, timerStarter);
            TutorialTarget target2 = new TutorialTarget(lifelineSideButtons.get(1), TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonsCutOutRect);
            tutorialLifelines2.addTargetView(target2);
        }
        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_3, TutorialLifelines3.SEEN_TIME)) {
            tutorialLifelines3 = new TutorialLifelines3(getContext(), false, timerStarter);
            TutorialTarget target3 = new TutorialTarget(lifelineSideButtons.get(2), TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonsCutOutRect);
            tutorialLifelines3.addTargetView(target3);
        }
        if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_LIFELINES_4, TutorialLifelines4.SEEN_TIME)) {
            // and the cut out circle
            int sdRadius = DpHelper.dipsToIntPixels(22, getContext());
            final int[] bankCutOutCircle = new int[]{sdRadius, sdRadius, sdRadius, sdRadius,
                    sdRadius, sdRadius, sdRadius, sdRadius};
            tutorialLifelines4 = new TutorialLifelines4(getContext(), false, initCoinGUIAndTimerStarter, qkSettingsHelper, user, tutCoinsListener);
            TutorialTarget bankTarget = new TutorialTarget(lifelineIngameBank, TutorialTarget.TargetViewType.ROUNDED_RECT, bankCutOutCircle);
            tutorialLifelines4.addTargetView(bankTarget);
            for (LifelineSideButton button : lifelineSideButtons) {
                TutorialTarget target4 = new TutorialTarget(button, TutorialTarget.TargetViewType.ROUNDED_RECT, sideButtonsCutOutRect);
                tutorialLifelines4.addTargetView(target4);
            }
        }
    }

    /**
     * Adds a lifeline button in the middle of the alternative buttons; its width is a fixed
     * fraction of the value passed as sdOuterMargin, which addButtons fills with the alternative
     * buttons' width, and its height follows the drawable's aspect ratio.
     */
    private void addLifelinesAnswerButton(FrameLayout alternativeButtons, int sdOuterMargin,
                                          int sdAlternativeButtonHeight, int sdInnerMargin) {
        // answer button width as a fraction of the alternative buttons width
        int sdAnswerButtonWidth = (int) (sdOuterMargin * 0.16935483870967742f);
        int sdAnswerButtonHeight = (int) (sdAnswerButtonWidth * (1 / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.powerup_answers_button)));

        lifelineAnswerButton = new LifelineAnswerButton(getContext());
        lifelineAnswerButton.setBackgroundResource(R.drawable.powerup_answers_button);
        lifelineAnswerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the confirm popup on the first side button's lifeline, only when no
                // lifeline was used for this question and no popup is showing.
                if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                    LifelineSideButton tab = lifelineSideButtons.get(0);
                    openLifelineConfirmView(tab.qkLifelineViewData);
                }
            }
        });
        // The wrapping frame is taller by sdInnerMargin and the button sits at its bottom, so
        // centring the frame moves the button down by that margin.
        FrameLayout answerButtonAlignContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams answerButtonHeightParams = new FrameLayout.LayoutParams(sdAnswerButtonWidth, sdAnswerButtonHeight);
        answerButtonHeightParams.setMargins(0, sdInnerMargin, 0, 0);
        answerButtonAlignContainer.addView(lifelineAnswerButton, answerButtonHeightParams);
        // and add it to the alternative buttons
        FrameLayout.LayoutParams aliginerFrameParams = new FrameLayout.LayoutParams(sdAnswerButtonWidth, sdAnswerButtonHeight + sdInnerMargin);
        aliginerFrameParams.gravity = Gravity.CENTER;
        alternativeButtons.addView(answerButtonAlignContainer, aliginerFrameParams);
    }

    /**
     * Adds the hidden tap-the-card arrow, horizontally centred and as wide as 75% of the card.
     */
    private void addPressCardArrowView(FrameLayout container, int sdImageQuestionFragmentWidth,
                                       int sdQuestionImageFragmentHeight, int sdQuestionImageButtonHeight) {
        gamePressCardArrow = new ImageView(getContext());
        gamePressCardArrow.setImageResource(R.drawable.game_press_card_arrow);
        gamePressCardArrow.setVisibility(View.GONE);
        gamePressCardArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // arrow is 75% of the card width
        int sdArrowWidth = (int) (sdImageQuestionFragmentWidth * 0.75f);
        FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(sdArrowWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The arrow is pulled up by 20% of the card height from the given offset; for a 400 px
        // card that is 80 px, so it overlaps the lower card edge.
        int sdArrowMarginTop = -(int) (sdQuestionImageFragmentHeight * 0.2f);
        arrowParams.setMargins(0, sdQuestionImageButtonHeight + sdArrowMarginTop, 0, 0);
        container.addView(gamePressCardArrow, arrowParams);
    }


    /**
     * Builds the rating panel: full screen height, pushed 500 px down with a zero-length animation
     * so it starts out of sight, with a drag handler and three vote buttons.
     */
    private void addRateQuestion(ViewGroup container) {

        rateQuestionGroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.rate_question, container, false);
        rateQuestionGroup.getLayoutParams().height = screenHeight;
        rateQuestionGroup.animate().translationYBy(500).setDuration(0).start();

        rateQuestionGroup.setOnTouchListener(new OnTouchListener() {
            private int animationDuration;
            private float prevX;
            private float prevY;
            private Runnable listener;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging moves the panel, card and buttons together through
                // translateViewsByDelta; on release the panel settles at its open position, or the
                // vote is skipped if the finger lifted inside the card.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        prevX = event.getRawX();
                        prevY = event.getRawY();

                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        float diffX = event.getRawX() - prevX;
                        float diffY = event.getRawY() - prevY;

                        translateViewsByDelta(diffY);

                        prevX = event.getRawX();
                        prevY = event.getRawY();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // The no-op listener is the default, so a release outside the card only
                        // settles the panel.
                        listener = new Runnable() {
                            @Override
                            public void run() {

                            }
                        };
                        // A release within the card's captured screen bounds counts as skipping
                        // the vote: the backoff grows, the panel slides back and the card flies
                        // out.
                        if (mCurrentQuestionCardLocation != null && event.getRawX() >= mCurrentQuestionCardLocation[0] && event.getRawX() <= mCurrentQuestionCardLocation[0] + currentQuestionCard.getWidth() && event.getRawY() >= mCurrentQuestionCardLocation[1] && event.getRawY() <= mCurrentQuestionCardLocation[1] + currentQuestionCard.getHeight()) {
                            listener = new Runnable() {
                                @Override
                                public void run() {
                                    setVoteBackoff();
                                    translateViewsBack(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (currentQuestionCard != null) {
                                                currentQuestionCard.flyOut(2f);

                                                Bundle params = new Bundle();
                                                params.putLong("user_id", user.getId());
                                                params.putLong("question_id", mCurrentQuestion.getId());
                                                params.putInt("question_type", mCurrentQuestion.getType());
                                                FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("EVENT_VOTE_QUESTION_SKIPPED", params);
                                            }
                                        }
                                    }, false);

                                }
                            };
                            // Zero duration for a skip lets the settle animation end at once so
                            // the skip listener runs without delay; other releases animate for 500
                            // ms.
                            animationDuration = 0;
                        } else {
                            animationDuration = 500;
                        }
                        // The rise is 120 dp when the neutral button is shown and 80 dp otherwise,
                        // matching the offsets used when the panel was first shown.
                        int translation = DpHelper.asIntPixels((mCurrentQuestion.getVote() != null && mCurrentQuestion.getVote().getNeutralEnabled()) ? 120f : 80f, getContext());
                        int toolbarHeight = ((QkActivity) getContext()).getToolbar().getHeight() / 2;
                        alternativeButtons.animate().translationY(-translation).setInterpolator(new OvershootInterpolator()).setDuration(animationDuration).start();
                        currentQuestionCard.animate().translationY(-translation).setInterpolator(new OvershootInterpolator()).setDuration(animationDuration).start();
                        // The listener set here runs when the panel's settle animation ends, which
                        // for a skip starts the slide back.
                        rateQuestionGroup.animate().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                listener.run();
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).translationY(-toolbarHeight).setInterpolator(new OvershootInterpolator()).setDuration(animationDuration).start();
                        break;
                    }
                }
                return true;
            }
        });

        mRateQuestionMessage = (TextView) rateQuestionGroup.findViewById(R.id.rate_question_message);

        View positive = rateQuestionGroup.findViewById(R.id.rate_question_positive);
        View negative = rateQuestionGroup.findViewById(R.id.rate_question_negative);
        View neutral = rateQuestionGroup.findViewById(R.id.rate_question_neutral);

        // A positive vote resets the stored backoff to 0 so the next setVoteBackoff starts again
        // from the minimum; after the slide back it sends vote 1 with the question, vote type,
        // game id and the server index of the player's answer, then flies out every remaining
        // card.
        positive.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QkSettingsHelper.setVoteBackoff(getContext(), 0);
                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(),
                                getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(),
                                1,
                                game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(JSONObject response) {
                                Bundle params = new Bundle();
                                params.putInt(VOTE_QUESTION_PARAM, 1);
                                FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("game_vote_question", params);
                            }
                        });

                        for (QuestionCard card : questionCards) {
                            card.flyOut(2f);
                        }
                    }
                }, false);
            }
        });

        // Same flow as the positive vote with value -1, also resetting the backoff.
        negative.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                QkSettingsHelper.setVoteBackoff(getContext(), 0);
                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(),
                                getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(), -1, game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(JSONObject response) {
                                Bundle params = new Bundle();
                                params.putInt(VOTE_QUESTION_PARAM, -1);
                                FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("game_vote_question", params);
                            }
                        });
                        for (QuestionCard card : questionCards) {
                            card.flyOut(2f);
                        }
                    }
                }, false);
            }
        });

        // The neutral vote sends 0 but grows the backoff through setVoteBackoff instead of
        // resetting it, so the panel stays hidden for longer afterwards.
        neutral.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoteBackoff();
                translateViewsBack(new Runnable() {
                    @Override
                    public void run() {
                        QkApiWrapper.getInstance(getContext()).voteQuestion(getCurrentQuestion().getType(),
                                getCurrentQuestion().getId(),
                                getCurrentQuestion().getVote().getVoteType(), 0,
                                game.getId(),
                                getCurrentQuestion().getMyAnswer().getAnswer().getServerIndex()).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(getContext()) {
                            @Override
                            protected void onApiSuccess(JSONObject response) {
                                Bundle params = new Bundle();
                                params.putInt(VOTE_QUESTION_PARAM, 0);
                                FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("game_vote_question", params);
                            }
                        });
                        for (QuestionCard card : questionCards) {
                            card.flyOut(2f);
                        }
                    }
                }, false);
            }
        });

        container.addView(rateQuestionGroup);
    }


    /**
     * Builds the hidden buy-coins reminder, anchored bottom-centre with a bottom margin of half
     * the card height.
     */
    private void addRemindBuyCoinsView() {
        remindBuyCoinsView = new LifelineRemindBuyCoinsView(getContext(), cardWidth);
        remindBuyCoinsView.lifelinePopupView.setVisibility(GONE);
        remindBuyCoinsView.getMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the store from here tags the purchase origin "between", meaning between
                // questions.
                flurryCoinsStoreFrom = "between";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
            }
        });

        remindBuyCoinsView.lifelinePopupView.popupCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the reminder flips the current card, continuing the round that
                // cardHasFlewnOut paused to show it.
                feoPopupHandler.closePopup();
                currentQuestionCard.flipCard();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.setMargins(0, 0, 0, (int) (cardHeight / 2f));
        addView(remindBuyCoinsView.lifelinePopupView, params);
    }

    /**
     * Adds the round status row at the top of the vertical layout and fades it in.
     */
    private void addStatusView() {
        roundStatusView.setVisibility(View.VISIBLE);
        answerQuestionView.addView(roundStatusView);

        Animation fadeInAnimatiom = AnimationFactory.fadeInAnimation(ANIMATION_DURATION, 500);
        roundStatusView.startAnimation(fadeInAnimatiom);
    }

    /**
     * Adds the timer below the buttons, full width minus the side margins.
     */
    private void addTimerView(LinearLayout answerQuestionLinearLayout, int sdTimerHeight, int sdMarginSide, int sdMarginBottom) {
        timerView = new TimerView(getContext(), sdTimerHeight, this);

        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sdTimerHeight);
        timerParams.setMargins(sdMarginSide, sdMarginBottom, sdMarginSide, 0);

        answerQuestionLinearLayout.addView(timerView, timerParams);
    }

    /**
     * Animates the front card in; cardHasAnimatedIn is the callback once that ends.
     */
    private void animateCardIn() {
        currentQuestionCard.animateCardIn(ANIMATION_DURATION);
    }


    /**
     * Resets each side button, refreshes its cost from the free lifelines and animates it in, then
     * in lifeline mode shows the first tutorial whose condition holds, checked in order 1 to 4.
     */
    private void animateLifelineButtonsIn() {
        if (lifelineSideButtons == null) {
            return;
        }
        for (LifelineSideButton button : lifelineSideButtons) {
            button.reset();
            button.updateCost(game.getMyFreeLifelines());
            button.animateButtonIn();
        }
        if (lifelineAnswerButton != null) {
            lifelineAnswerButton.animateIn();
        }
        if (mode == QkGame.GAME_MODE_LIFELINES) {
            if (tutorialLifelines1 != null && qkLifelineHelper.hasAllFreeLifelines()) {
                tutorialLifelines1.insert();
                tutorialLifelines1.show();
                tutorialLifelines1.step();
            } else if (tutorialLifelines2 != null && qkLifelineHelper.hasFreeLifeline(QkLifeline.LIFELINE_STATS)) {
                tutorialLifelines2.insert();
                tutorialLifelines2.show();
                tutorialLifelines2.step();
            } else if (tutorialLifelines3 != null && qkLifelineHelper.hasFreeLifeline(QkLifeline.LIFELINE_GUARD)) {
                tutorialLifelines3.insert();
                tutorialLifelines3.show();
                tutorialLifelines3.step();
            } else if (tutorialLifelines4 != null && !qkLifelineHelper.hasAnyFreeLifelines(false)) {
                tutorialLifelines4.insert();
                tutorialLifelines4.show();
                tutorialLifelines4.step();
            }
        }
    }

    /**
     * Animates every side button and the answer button out; nothing happens when the side buttons
     * were never built.
     */
    private void animateLifelineButtonsOut() {
        // should animate them all
        if (lifelineSideButtons == null) {
            return;
        }
        for (LifelineSideButton button : lifelineSideButtons) {
            button.animateButtonOut();
        }
        if (lifelineAnswerButton != null) {
            lifelineAnswerButton.animateOut();
        }
    }

    /**
     * True only while the current question has no lifeline recorded, which limits play to one
     * lifeline per question.
     */
    private boolean canOpenLifelines() {
        return questionSet.getQuestions().get(currentQuestionIndex).getMyLifelines().size() < 1;
    }

    /**
     * Runs when the front card starts flying out: blocks the rating panel, advances to the next
     * question, hides the answer UI and, if cards remain, shows the next one under the flying
     * card.
     */
    private void cardWillFlyOutAction() {
        mCardWillFly = true;
        translateViewsBack(new Runnable() {
            @Override
            public void run() {
            }
        }, false);

        final Context context = getContext();
        SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_CARDFLIP);

        // The opponent name label lives inside the alternative buttons and would otherwise stay
        // over the next question's buttons.
        if (opponentAnsTextView != null) {
            opponentAnsTextView.clearAnimation();
            opponentAnsTextView.setVisibility(View.GONE);
        }

        moveToNextQuestion();

        alternativeButtons.animateButtonsOut();

        if (mode == 1 && !ProductHelper.isFulmium(getContext())) {
            lifelineIngameBank.animateOut();
        }

        timerView.hideTimerView(ANIMATION_DURATION);
        // Example: with 2 cards left, moveToNextQuestion made it 1, so questionCards.get(0)
        // becomes the front card.
        if (hasMoreQuestions()) {
            currentQuestionCard = questionCards.get(currentQuestionsLeftOnScreen - 1);
            currentQuestionCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a timeout that happened while a popup was open, once that popup reports being hidden
     * with the purchase flag set, unless the lifeline was used through the confirm popup, where
     * doLifeline already refreshed the timer.
     */
    private void checkIfTimerTimedOut(boolean wasLifelineBought) {
        if (wasLifelineBought && timedOutWhilePopupWasOpen) {
            if (!lifelinePopupBoughtLifeline) {
                timerHasTimedOut();
            }
        }
    }

    /**
     * Cancels a pending arrow and fades it out if it is on screen; called on each flip and fly-out
     * so the arrow never outlives its card.
     */
    private void clearTapTheCard() {
        handler.removeCallbacks(showTapTheCardToProceed);
        if (doFadeout) {
            Animation tapTheCardFadeOut = AnimationFactory.fadeOutAnimation(250, gamePressCardArrow);
            gamePressCardArrow.startAnimation(tapTheCardFadeOut);
            doFadeout = false;
        }
    }

    /**
     * Builds the side buttons in the order of QkLifeline.LIFELINES_SUPPORT; a type is skipped when
     * it is past the end of the free lifelines list, when its entry is -1 or when the settings
     * have no details for it.
     */
    private ArrayList<LifelineSideButton> createLifelinesButtonRow(int sdShopButtonWidth, int sdShopButtonHeight) {
        ArrayList<QkLifelineViewData> data = new ArrayList<QkLifelineViewData>();
        ArrayList<Integer> lifelines = game.getMyFreeLifelines();
        for (int type : QkLifeline.LIFELINES_SUPPORT) {
            if (type < lifelines.size() && lifelines.get(type) != -1) {
                QkLifelineViewData viewData = qkSettingsHelper.getLifelineDetails(type);
                if (viewData != null) {
                    data.add(viewData);
                }
            }
        }
        // create the buttons
        ArrayList<LifelineSideButton> buttons = new ArrayList<LifelineSideButton>();
        for (int i = 0; i < data.size(); ++i) {
            LifelineSideButton button = new LifelineSideButton(getContext(), data.get(i), sdShopButtonWidth, sdShopButtonHeight);
            // All side buttons share one click listener, which reads the lifeline data from the
            // tapped button.
            button.setOnClickListener(lifelineSideClickListener);
            buttons.add(button);
        }
        return buttons;
    }

    /**
     * Shared style for help labels: default font, small size, white, centred, and GONE until an
     * animation shows it.
     */
    public static TextView getHelpTextView(Context context) {
        TextView textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_small));
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(GONE);
        return textView;
    }

    /**
     * Counts questions of type 1, the type that loadImageQuestions treats as an ImageQuestion.
     */
    private int getImagesQuestionCount(List<Question> questions) {
        int c = 0;
        for (Question q : questions) {
            if (q.getType() == 1) {
                c++;
            }
        }
        return c;
    }

    /**
     * Gives the inner runnables and callbacks a reference to this view for viewAnimatedOffScreen.
     */
    private View getView() {
        return AnswerQuestionView.this;
    }

    /**
     * False once the last card has flown out, which makes cardHasFlewnOut hand control back to the
     * activity.
     */
    private boolean hasMoreQuestions() {
        return currentQuestionsLeftOnScreen > 0;
    }

    /**
     * Builds the whole screen; the card size must be known before addCards and addButtons, and the
     * order of additions gives the vertical layout its status row, card stack, buttons and timer
     * from top to bottom.
     */
    private void initGUI(@NonNull QkBackgroundActivity qkBackgroundActivity) {
        answerQuestionView.setOrientation(LinearLayout.VERTICAL);

        int sdMarginSide = QuestionCardFactory.getCardHorizontalMargin(screenWidth, screenHeight);
        int sdMarginBottom = QuestionCardFactory.getCardVerticalMargin(screenWidth, screenHeight);
        cardWidth = QuestionCardFactory.getCardWidth(screenWidth, sdMarginSide);
        cardHeight = QuestionCardFactory.getCardHeight(cardWidth);
        // setup the opponent ans
        int sdOpponentAnswerButtonHeight = (int) (screenHeight * 0.07f);

        addStatusView();
        roundStatusView.setVisibility(View.VISIBLE);
        roundStatusView.bringToFront();

        // remove clip
        setClipChildren(false);
        answerQuestionView.setClipChildren(false);

        /* Süper linear Layout
         ------------------------
         |        anwserQuestionLayout |
         ------------------------
         |        answerGUI            |
         ------------------------
         |        timerView            |
         ------------------------
         */

        addCards(qkBackgroundActivity, answerQuestionView, sdMarginSide);

        // The timer takes 6% of the screen height and the buttons get the remainder; for a 1000 px
        // screen, 20 px margins and a 400 px card that is 1000 - 60 - 70 - 400 - 60 = 410 px.
        int sdTimerHeight = (int) (screenHeight * 0.06f);
        // the rest is free for the buttons
        int sdAlternativeButtonsHeight = (screenHeight - 3 * sdMarginBottom - sdOpponentAnswerButtonHeight
                - cardHeight - sdTimerHeight);
        int sdAlternativeButtonWidth = cardWidth;

        addButtons(answerQuestionView, sdAlternativeButtonWidth, sdAlternativeButtonsHeight, sdMarginSide, sdAlternativeButtonWidth);

        animateCardIn();

        addTimerView(answerQuestionView, sdTimerHeight, sdMarginSide, 2 * sdMarginBottom);
        addView(answerQuestionView);

        // The rating panel is added before the lifeline views, so those are drawn above it.
        addRateQuestion(this);
        // feoPopupHandler and all lifeline views exist only in this branch; that is why onClick,
        // timerHasTimedOut and onBackPressed check the handler for null.
        if (mode == 1 && !ProductHelper.isFulmium(qkBackgroundActivity)) {
            feoPopupHandler = new FeoPopupHandler(getContext());
            feoPopupHandler.setCustomDarkenViewBackground();
            addRemindBuyCoinsView();
            // add the lifeline buttons
            addLifelineButtons(this, sdOpponentAnswerButtonHeight, sdMarginBottom);
            // the coin bank at the side
            addLifelineBankView(this, sdMarginBottom * 2 + sdOpponentAnswerButtonHeight, sdMarginBottom, sdMarginSide);
            // the lifeline confirm popup
            addLifelineConfirmView(cardWidth, cardHeight, sdOpponentAnswerButtonHeight);
            // the view for buying coins
            addLifelineCoinsStoreView(cardWidth, cardHeight, sdOpponentAnswerButtonHeight);
            alternativeButtons.addLifeLineCrackAnimations(this);
            // the tutorial
            if (ProductHelper.getProduct(getContext()) == 0) {
                addLifelineTutorialView();
            }
        }

        // Vertical offset of the arrow: below the card, the opponent strip and one margin.
        int sdOpponentAns = cardHeight + sdOpponentAnswerButtonHeight + sdMarginBottom;

        // press the card to continue
        addPressCardArrowView(this, cardWidth, cardHeight, sdOpponentAns);
    }

    /**
     * True while either popup runs a view animation or the confirm popup's coin animation is in
     * progress.
     */
    private boolean isLifelinePopupViewAnimating() {
        return (lifelineConfirmWrapper != null && lifelineConfirmWrapper.getAnimation() != null) ||
                (lifelineCoinsStoreWrapper != null && lifelineCoinsStoreWrapper.getAnimation() != null) || lifelinePopupAnimating;
    }

    /**
     * Asks the image loader for each image question's picture so it is cached before its card
     * shows; a failed load is removed from the cache. It does not wait for the loads: initGUI runs
     * straight after they are requested.
     */
    private void loadImageQuestions(@NonNull QkBackgroundActivity qkBackgroundActivity, List<Question> questions) {
        for (Question question : questions) {
            if (question.getType() == 1) {
                String url = ((ImageQuestion) question).getUrl();
                ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
                loader.loadImage(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        ImageCacheHelper.removeImageFromCache(imageUri, getContext());
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }
                });
            }
        }
        initGUI(qkBackgroundActivity);
    }

    /**
     * Both counters move together: one card fewer in the stack and the next question index.
     */
    private void moveToNextQuestion() {
        // remove from screen
        currentQuestionsLeftOnScreen--;
        currentQuestionIndex++;
    }

    /**
     * Opens the confirm popup for the given lifeline only while the question is still open and no
     * popup animation runs, clearing the purchase flags for this attempt first.
     */
    private void openLifelineConfirmView(QkLifelineViewData lifelineTab) {
        if (!timedOut && !answered && !isLifelinePopupViewAnimating()) {
            lifelinePopupAnimating = false;
            lifelinePopupBoughtLifeline = false;
            lifelineConfirmWrapper.updateLifelineGUI(lifelineTab);
            lifelineConfirmWrapper.updateFreeLifelineGUI(game);
            feoPopupHandler.showPopup(lifelineConfirmWrapper, confirmViewPopupListener);
        }
    }

    /**
     * Picks one of the two wrong sounds with equal chance: values 0 to 49 give the first, 50 to 99
     * the second.
     */
    private void playWrong() {
        Random rand = new Random();
        int randi = rand.nextInt(100);
        final Context context = getContext();
        if (randi < 50) {
            SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_WRONG1);
        } else {
            SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_WRONG2);
        }
    }

    /**
     * Stores the answer together with the time spent from the timer, lets the card be swiped out,
     * and arms the tap-the-card arrow if it has never been shown.
     */
    private void setQuestionAsAnswered(Question question, QkUserAnswer answer) {
        question.setMyAnswer(answer, timerView.getTimeSpentInFloat());
        currentQuestionCard.setSwipeEnabled(true);
        currentQuestionCard.showCopyright();
        answered = true;
        if (mode == QkGame.GAME_MODE_LIFELINES) {
            animateLifelineButtonsOut();
        }
        if (TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
            handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
        }
    }

    /**
     * Called from startFlipAction when a card flips in: calls startQuestion on the question and
     * then saves answers through the activity, before any answer is given.
     */
    private void setQuestionAsTimedOut(Question question) {
        question.startQuestion();
        this.offScreenAnimationListner.saveanswers();
    }

    /**
     * True when the player has used no lifeline in the whole game, the current answer is wrong and
     * no popup is open.
     */
    private boolean shouldShowNeedHelp() {

        int myLifelinesCount = 0;
        for (ArrayList<QkLifeline> qkLifelines : game.getMyLifelines()) {
            myLifelinesCount += qkLifelines.size();
        }
        boolean hasLifelines = myLifelinesCount != 0;

        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        return !hasLifelines && question.getMyAnswer().isWrong() && !feoPopupHandler.hasPopup();
    }

    /**
     * Reads index - 1 because it runs from cardHasFlewnOut, after cardWillFlyOutAction has already
     * advanced the index past the question just answered.
     */
    private boolean shouldShowRemindPopup() {
        Question question = questionSet.getQuestions().get(currentQuestionIndex - 1);
        return lifelineTriedToUseButFailed && question.getMyAnswer().isWrong();
    }

    /**
     * Prepares the answer UI as a card flips: clears the arrow, plays the flip sound and, 200 ms
     * later, the buttons sound, resets and shows the timer, fills the buttons and, in mode 1,
     * brings in the lifelines.
     */
    private void startFlipAction() {
        clearTapTheCard();

        final Context context = getContext();
        SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_CARDFLIP);

        // play the question sound slightly delayed
        Runnable r = new Runnable() {
            public void run() {
                SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_BUTTONS_COME1);
            }
        };

        worker.schedule(r, ANSWER_BUTTON_DELAY, TimeUnit.MILLISECONDS);

        // reset the timer
        timerView.reset();
        timerView.showTimerView(ANIMATION_DURATION);

        // setShouldUseBackup(true) makes one flip keep the alternatives already on the buttons;
        // the flag is then cleared.
        if (!mShouldUseBackupQuestion) {
            alternativeButtons.setAlternatives(getCurrentQuestion());
        } else {
            mShouldUseBackupQuestion = false;
        }
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        setQuestionAsTimedOut(question);
        alternativeButtons.animateButtonsIn();

        // read the question if talkback is enabled
        if (QkHelper.isUsingTalkBack(getContext())) {
            currentQuestionCard.accessibilityReadQuestion();
        }

        // Lifelines only come in when none has been used on this question yet.
        if (mode == 1 && canOpenLifelines() && !ProductHelper.isFulmium(getContext())) {
            animateLifelineButtonsIn();
            lifelineIngameBank.animateIn();
        }
    }

    /**
     * Starts the timer with the question's answer time scaled by 1000, for example 20 gives 20000;
     * past the last question nothing starts.
     */
    private void startTimer() {
        if (currentQuestionIndex < questionSet.getQuestions().size()) {
            int sdAnswerTime = (int) (questionSet.getQuestions().get(currentQuestionIndex).getAnswerTime() * 1000);

            timerView.startTimer(sdAnswerTime);
        }
    }

    /**
     * Shows the arrow by fading it from transparent to 95% opacity over 500 ms.
     */
    private void tapTheCardAnimation(View view) {
        view.setVisibility(VISIBLE);
        com.nineoldandroids.view.ViewHelper.setAlpha(view, 0f);
        ViewPropertyAnimator.animate(view).setDuration(500).alpha(0.95f);
    }

    /**
     * Shows the rating panel when the current question carries a vote, the stored hide-until time
     * has passed and the card is not flying out.
     */
    private void translateViews() {
        if ((mCurrentQuestion == null || mCurrentQuestion.getVote() != null) &&
                Calendar.getInstance().getTimeInMillis() >= QkSettingsHelper.getHideVoteUntilTime(getContext()) && !mCardWillFly) {

            Bundle params = new Bundle();
            params.putLong("user_id", user.getId());
            params.putLong("question_id", getCurrentQuestion().getId());
            params.putInt("question_type", getCurrentQuestion().getType());
            FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("EVENT_VOTE_QUESTION_SHOWN", params);

            if (mCurrentQuestion.getVote() != null) {
                String msg = mCurrentQuestion.getVote().getMessage();

                // Segments wrapped in asterisks become bold, 1.15 times larger and shadowed; spans
                // are placed in the text with every asterisk removed.
                Matcher matcher = Pattern.compile("\\*[^*]+\\*").matcher(msg);
                SpannableString ss = new SpannableString(msg.replaceAll("\\*", ""));
                int previousPos = 0;
                while (matcher.find()) {
                    // Each earlier pair of removed asterisks shifts positions by 2. For "a *bc* d
                    // *ef*" the matches at 2-6 and 9-13 give spans 2-4 and 7-9 in "a bc d ef",
                    // covering "bc" and "ef".
                    ss.setSpan(new StyleSpan(Typeface.BOLD), matcher.start() - previousPos, matcher.end() - previousPos - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new RelativeSizeSpan(1.15f), matcher.start() - previousPos, matcher.end() - previousPos - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ShadowSpan(1f, 1f, 2f, Color.BLACK), matcher.start() - previousPos, matcher.end() - previousPos - 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    previousPos += 2;
                }

                mRateQuestionMessage.setText(ss);
                rateQuestionGroup.setVisibility(VISIBLE);
                rateQuestionGroup.findViewById(R.id.rate_question_neutral).setVisibility(mCurrentQuestion.getVote().getNeutralEnabled() ? VISIBLE : GONE);
                // The rise is 120 dp with the neutral button shown and 80 dp without, and the
                // timer is hidden to make room.
                int translation = DpHelper.asIntPixels((mCurrentQuestion.getVote().getNeutralEnabled()) ? 120f : 80f, getContext());
                int toolbarHeight = ((QkActivity) getContext()).getToolbar().getHeight() / 2;
                timerView.setVisibility(GONE);
                alternativeButtons.animate().translationYBy(-translation).setInterpolator(new OvershootInterpolator()).setDuration(500).start();
                currentQuestionCard.animate().translationYBy(-translation).setInterpolator(new OvershootInterpolator()).setDuration(500).start();
                rateQuestionGroup.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The card's screen position is captured only after it has moved up, so
                        // the skip hit-test in the touch handler uses its new place.
                        if (currentQuestionCard != null) {
                            mCurrentQuestionCardLocation = new int[2];
                            currentQuestionCard.getLocationOnScreen(mCurrentQuestionCardLocation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).translationYBy(-(toolbarHeight + 500)).setInterpolator(new OvershootInterpolator()).setDuration(500).start();
            }
        }
    }

    private boolean viewIsActive() {
        return !isDone;
    }

    // listeners
    private final OnClickListener lifelineSideClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!lifelineUsed && !feoPopupHandler.hasPopup()) {
                // only one lifeline per answer
                LifelineSideButton button = (LifelineSideButton) v;
                lifelineSideUse(button, button.qkLifelineViewData);
            }
        }
    };

    // iap:s
    final OnClickListener warningClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            qkIapHelper.syncPurchasesToServer();
        }
    };

    // shows the opponent's choice
    private TextView opponentAnsTextView;
    /**
     * Set through setShouldUseBackup and read once by startFlipAction.
     */
    private boolean mShouldUseBackupQuestion;

    public AlternativeButtons getAlternativeButtons() {
        return alternativeButtons;
    }

    // listeners
    final FeoPopupHandler.PopupListener coinsStorePopupListener = new FeoPopupHandler.PopupListener() {
        @Override
        public void inserted() {
        }

        @Override
        public void visible() {
            timerView.showTimerTutorial();
        }

        @Override
        public void hiding() {
            timerView.hideTimerTutorial();
        }

        @Override
        public void hidden(boolean wasLifelineBought) {
            checkIfTimerTimedOut(wasLifelineBought);
        }

        @Override
        public void canceled() {
            // noop
        }
    };
    /**
     * Only the hidden callback matters for the confirm popup: it may apply a timeout deferred
     * while the popup was open.
     */
    final FeoPopupHandler.PopupListener confirmViewPopupListener = new FeoPopupHandler.PopupListener() {
        @Override
        public void inserted() {
        }

        @Override
        public void visible() {
        }

        @Override
        public void hiding() {
        }

        @Override
        public void hidden(boolean wasLifelineBought) {
            checkIfTimerTimedOut(wasLifelineBought);
        }

        @Override
        public void canceled() {
            // noop
        }
    };

    /**
     * Creates the alternative buttons; the lifeline answer button is added inside them only in
     * lifeline mode and not for the PIXDUEL product.
     */
    public void addButtons(LinearLayout answerQuestionLinearLayout, int sdAlternativeButtonWidth,
                           int sdAlternativeButtonHeight, int sdMarginSide, int sdAlternativeButtonYMargin) {
        // add the buttons
        alternativeButtons = new AlternativeButtons(getContext(), sdAlternativeButtonWidth, sdAlternativeButtonHeight,
                sdMarginSide, sdAlternativeButtonYMargin, this, game.shouldShowFlagOnStats());
        // and the answer button for the buttons
        int sdInnerMargin = alternativeButtons.getInnerMargin();
        if (mode == QkGame.GAME_MODE_LIFELINES && ProductHelper.getProduct(getContext()) != ProductHelper.PRODUCT_PIXDUEL) {
            addLifelinesAnswerButton(alternativeButtons, sdAlternativeButtonWidth, sdAlternativeButtonHeight, sdInnerMargin);
        }
        LinearLayout.LayoutParams alternativeButtonsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alternativeButtonsParams.setMargins(sdMarginSide, 0, sdMarginSide, 0);
        answerQuestionLinearLayout.addView(alternativeButtons, alternativeButtonsParams);
    }

    /**
     * A failed card ends the view at once by reporting it off screen to the activity.
     */
    @Override
    // special when the card fails
    public void cardFailed() {
        offScreenAnimationListner.viewAnimatedOffScreen(getView());
    }

    /**
     * Arms the tap-the-card arrow once the card has animated in, if it has never been shown; the
     * null checks cover a view already cleared.
     */
    @Override
    public void cardHasAnimatedIn() {
        if (handler != null && showTapTheCardToProceed != null) {
            if (TutorialSeenStore.getTutorialSeen(getContext(), TAP_THE_CARD_ID) <= 0) {
                handler.postDelayed(showTapTheCardToProceed, TAP_CARD_TO_CONTINUE_TIME);
            }
        }
    }

    /**
     * Runs once a card has left the screen, posted so it executes on the handler's thread after
     * the current event: it removes the card and either shows the buy-coins reminder, flips the
     * next card, or reports the round finished.
     */
    @Override
    public void cardHasFlewnOut(final ViewGroup card) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewIsActive()) {
                        clearTapTheCard();
                        if (hasMoreQuestions()) {
                            // here we remove the card from the game
                            cardFrameLayout.removeView(card);
                            // now ask user about coins, before showing next card
                            if (remindBuyCoinsView != null && shouldShowRemindPopup()) {
                                feoPopupHandler.setNormalDarkenViewBackground();
                                remindBuyCoinsView.show();
                            } else {
                                // here we flip the next card
                                currentQuestionCard.flipCard();
                            }
                        } else {
                            offScreenAnimationListner.viewAnimatedOffScreen(getView());
                        }
                    }
                }
            });
        }
    }

    /**
     * Before the next card flips in lifeline mode the reminder is hidden and the popup backdrop
     * restored, and the failed-purchase flag is cleared so it cannot carry over to the next
     * question.
     */
    @Override
    public void cardWillFlip() {
        if (viewIsActive() && mode == QkGame.GAME_MODE_LIFELINES) {
            if (remindBuyCoinsView != null) {
                remindBuyCoinsView.hide();
                feoPopupHandler.setCustomDarkenViewBackground();
            }
            lifelineTriedToUseButFailed = false;
        }
    }

    @Override
    public void cardWillFlyOut() {
        if (viewIsActive()) {
            cardWillFlyOutAction();
        }
    }

    /**
     * Tears the view down: isDone is set first so queued runnables stop, the timer listener is
     * removed before the timer stops, and pending handler messages are dropped before the handler
     * is released. Afterwards most fields are null, so no other method may be called.
     */
    public void clearView() {
        isDone = true;

        timerView.removeListner();
        timerView.stopTimer();
        for (QuestionCard card : questionCards) {
            card.clearAnimation();
        }

        alternativeButtons.clearView();

        if (mode == QkGame.GAME_MODE_LIFELINES) {
            if (lifelineSideButtons != null) {
                for (LifelineSideButton button : lifelineSideButtons) {
                    button.setOnClickListener(null);
                }
            }
            if (lifelineAnswerButton != null) {
                lifelineAnswerButton.setOnClickListener(null);
                lifelineAnswerButton = null;
            }
            if (lifelineConfirmWrapper != null) {
                lifelineConfirmWrapper.clearView();
                lifelineConfirmWrapper = null;
            }
            tutorialLifelines1 = null;
            tutorialLifelines2 = null;
            tutorialLifelines3 = null;
            tutorialLifelines4 = null;
            qkLifelineHelper = null;
            lifelineConfirmWrapper = null;
            lifelineCoinsStoreWrapper = null;
            feoPopupHandler = null;
        }

        feoPopupHandler = null;
        qkIapHelper = null;
        handler.removeCallbacksAndMessages(null);
        handler = null;
        showTapTheCardToProceed = null;

        cardFrameLayout = null;
        alternativeButtons = null;
        lifelineSideButtons = null;
        timerView = null;
        questionCards = null;
        currentQuestionCard = null;
        offScreenAnimationListner = null;
        game = null;
        user = null;
        opponent = null;
        qkSettingsHelper = null;
        dbHandler = null;
        // trigger the GC
        System.gc();
    }

    @Override
    public void coinsStoreCloseClicked() {
        feoPopupHandler.closePopup();
    }

    @Override
    public void coinsStorePackageClicked(QkCoinsData packageData) {
        // Starts the purchase with the origin tag recorded when the store was opened;
        // purchaseListener handles the timer around it.
        qkIapHelper.performCoinsPurchase(packageData.sku, purchaseListener, flurryCoinsStoreFrom);
    }

    /**
     * Applies a lifeline that is already paid for: records it on the current question, refreshes
     * coin displays, adds time to the timer, animates the used button or the whole row out, runs
     * the lifeline's effect and logs a credits-spent event.
     */
    public void doLifeline(QkLifelineViewData lifelineTab) {
        lifelineUsed = true;
        lifelineTriedToUseButFailed = false;
        // now add the lifeline to the object model
        QkLifeline lifeline = new QkLifeline();
        lifeline.type = lifelineTab.type;
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        question.addMyLifeline(lifeline);

        updateAllCoinsGUI();

        timerView.chargeTimer();
        if (timedOutWhilePopupWasOpen) {
            timerView.refreshTimer();
        }
        if (canOpenLifelines()) {
            // the button that lost its lifeline should animate nicely out
            for (LifelineSideButton b : lifelineSideButtons) {
                if (b.qkLifelineViewData.type == lifelineTab.type) {
                    b.animateButtonOut();
                    break;
                }
            }
        } else {
            // the whole row of lifelines should animate out
            animateLifelineButtonsOut();
        }
        switch (lifelineTab.type) {
            case QkLifeline.LIFELINE_5050:
                doLifeline5050();
                break;
            case QkLifeline.LIFELINE_STATS:
                doLifelineStats();
                break;
            case QkLifeline.LIFELINE_GUARD:
                doLifelineGuard();
                break;
            case QkLifeline.LIFELINE_TIME:
                doLifelineTime();
                break;
        }

        FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("fb_mobile_spent_credits");
    }

    // lifeline handling
    public void doLifeline5050() {
        alternativeButtons.showShake();
        SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_50_50);
    }

    /**
     * Raises the allowed picks to 2 only when it is still 1, so a second guard on the same
     * question changes nothing.
     */
    public void doLifelineGuard() {
        if (maxNumberOfAlternativeGuesses == 1) {
            maxNumberOfAlternativeGuesses = MAX_LIFELINE_GUARD_ALTERNATIVES;
            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_GUARD);
            alternativeButtons.showGuard();
        }
    }

    /*
        This is the stats lifeline
     */
    public void doLifelineStats() {
        // Shows the answer statistics of the current question on the buttons.
        SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_PERCENT_RISE);
        Question q = questionSet.getQuestions().get(currentQuestionIndex);
        alternativeButtons.showStats(q.getStats());
    }

    public void doLifelineTime() {
        timerView.doLifelineTime();
    }

    /**
     * Returns the question to show, or null once the index has reached the end of the set; it also
     * stores the result in mCurrentQuestion, which the rating code reads.
     */
    public Question getCurrentQuestion() {
        if (currentQuestionIndex == questionSet.getQuestions().size()) {
            return null;
        }

        boolean backup = false;
        Question q = questionSet.getQuestions().get(currentQuestionIndex);

        // Check if the opponent has answered
        if (game.getCurrentRound().opponentHasAnsweredQuestions()) {
            if (q instanceof QkImageQuestion) {
                // If the opponent was not given an image question here, use the backup
                if (Integer.parseInt(String.valueOf(questionSet.getOpponentQuestionTypesOnServerFormat().charAt(currentQuestionIndex))) != 1) {
                    backup = true;
                }
            }
        }
        if (backup) {
            // we replace the ImageQuestion with the backup question
            q = ((QkImageQuestion) q).getBackupQuestion();
        }

        mCurrentQuestion = q;

        return q;
    }

    // POPUP:s
    // lifeline popup shopping
    @Override
    public void lifelineConfirmCloseClicked() {
        // Close requests are ignored while the popup animates so the coin animation is not cut
        // off.
        if (!isLifelinePopupViewAnimating()) {
            feoPopupHandler.closePopup();
        }
    }

    /**
     * Handles Go in the confirm popup: without enough coins it swaps to the coin store; with coins
     * or a free lifeline it charges the player, pauses the timer and runs the popup's animation,
     * after which the popup calls lifelineConfirmUse.
     */
    @Override
    public void lifelineConfirmGoClicked(QkLifelineViewData lifelineTab) {
        if (!isLifelinePopupViewAnimating()) {
            Question question = questionSet.getQuestions().get(currentQuestionIndex);
            QkLifelineHelper.LifelineUseCode useCode = qkLifelineHelper.canUseLifeline(lifelineTab, question, getContext(), qkSettingsHelper);
            switch (useCode) {
                case INSUFFICIENT_COINS: {
                    feoPopupHandler.closePopup();
                    LifelineSideButton tab = null;
                    for (LifelineSideButton button : lifelineSideButtons) {
                        if (button.qkLifelineViewData.type == lifelineTab.type) {
                            tab = button;
                            break;
                        }
                    }
                    lifelineIngameBank.setNotAfford();
                    if (tab != null) {
                        tab.setNotAfford();
                    }
                    AnimationFactory.swooshTextAnimation(coinsHelpTextView);
                    lifelineTriedToUseButFailed = true;
                    flurryCoinsStoreFrom = "confirmtab";
                    feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
                }
                break;
                case SUFFICIENT_COINS: {
                    // do the razzle animation
                    lifelinePopupAnimating = true;
                    SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_COUNTING_COINS);
                    // Coin totals are read before and after the debit so the animation can count
                    // from one to the other.
                    long coinsBeforeDebit = user.getCurrentCoins(getContext(), qkSettingsHelper);
                    // now debit the object model
                    qkLifelineHelper.debitCoins(lifelineTab);
                    long coinsAfterDebit = user.getCurrentCoins(getContext(), qkSettingsHelper);
                    // do the razzles
                    timerView.pauseTimer();
                    lifelineConfirmWrapper.doCoinRazzle(coinsBeforeDebit, coinsAfterDebit);
                }
                break;
                case FREE_LIFELINE: {
                    lifelinePopupAnimating = true;
                    qkLifelineHelper.debitFree(lifelineTab);
                    timerView.pauseTimer();
                    lifelineConfirmWrapper.doFreeRazzle();
                }
                break;
                default:
                    feoPopupHandler.closePopup();
                    break;
            }
        }
    }

    @Override
    public void lifelineConfirmTabClicked(QkLifelineViewData lifelineTabData) {
        // Switches the popup to the tapped tab's lifeline, falling back to the first side button
        // when no button matches.
        if (!isLifelinePopupViewAnimating()) {
            LifelineSideButton tab = lifelineSideButtons.get(0);
            for (LifelineSideButton button : lifelineSideButtons) {
                if (button.qkLifelineViewData.type == lifelineTabData.type) {
                    tab = button;
                    break;
                }
            }
            lifelineConfirmWrapper.updateLifelineGUI(tab.qkLifelineViewData);
            lifelineConfirmWrapper.updateFreeLifelineGUI((QkGame) game);
        }
    }

    /**
     * The bought flag is set before the popup closes, so the hidden callback's
     * checkIfTimerTimedOut does not apply a timeout that doLifeline is about to handle.
     */
    @Override
    public void lifelineConfirmUse(QkLifelineViewData lifelineTabData) {
        // first close and then invoke the real thing
        lifelinePopupAnimating = false;
        lifelinePopupBoughtLifeline = true;
        feoPopupHandler.closePopup();
        doLifeline(lifelineTabData);
    }

    /**
     * Uses a lifeline straight from a side button with no confirm step; lacking coins opens the
     * coin store, and any code other than the three handled leaves everything unchanged.
     */
    public void lifelineSideUse(LifelineSideButton button, QkLifelineViewData lifelineData) {
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        QkLifelineHelper.LifelineUseCode useCode = qkLifelineHelper.canUseLifeline(lifelineData, question, getContext(), qkSettingsHelper);
        switch (useCode) {
            case INSUFFICIENT_COINS: {
                lifelineIngameBank.setNotAfford();
                button.setNotAfford();
                AnimationFactory.swooshTextAnimation(coinsHelpTextView);
                lifelineTriedToUseButFailed = true;
                flurryCoinsStoreFrom = "sidebutton";
                feoPopupHandler.showPopup(lifelineCoinsStoreWrapper, coinsStorePopupListener);
            }
            break;
            case SUFFICIENT_COINS: {
                // do the razzle animation
                SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_COUNTING_COINS);
                long coinsBeforeDebit = user.getCurrentCoins(getContext(), qkSettingsHelper);
                // now debit the object model
                qkLifelineHelper.debitCoins(lifelineData);
                long currentCoins = user.getCurrentCoins(getContext(), qkSettingsHelper);
                // do the razzles
                lifelineIngameBank.doCoinRazzle(SoundHandler.COUNTING_COINS_TIME, coinsBeforeDebit, currentCoins);
                // do the actual lifeline
                doLifeline(lifelineData);
            }
            break;
            case FREE_LIFELINE: {
                qkLifelineHelper.debitFree(lifelineData);
                doLifeline(lifelineData);
            }
            break;
        }
    }

    /**
     * Returns true when the back press was consumed: while a tutorial is active or a popup
     * animates it is swallowed, otherwise an open popup decides.
     */
    public boolean onBackPressed() {
        if ((mode == QkGame.GAME_MODE_LIFELINES) && ((tutorialLifelines1 != null && tutorialLifelines1.isActive()) ||
                (tutorialLifelines2 != null && tutorialLifelines2.isActive()) ||
                (tutorialLifelines3 != null && tutorialLifelines3.isActive()) ||
                (tutorialLifelines4 != null && tutorialLifelines4.isActive()))) {
            // tutorial is active, freeze the back button
            return true;
        } else if ((mode == QkGame.GAME_MODE_LIFELINES) && isLifelinePopupViewAnimating()) {
            // the popup view is animating, don't do anything!
            return true;
        } else if ((mode == QkGame.GAME_MODE_LIFELINES) && feoPopupHandler != null) {
            // there is an active popup, ask the feoPopupHandler
            return feoPopupHandler.onBackPressed();
        } else {
            // no feoPopupHanlder
            return false;
        }
    }

    /**
     * Handles a tap on an alternative; the question is read first so the delayed feedback can
     * check that the same question is still on screen.
     */
    @Override
    public void onClick(final View view) {
        // get the current current question for scheduler consistency
        final Question currentQuestion = getCurrentQuestion();
        // Taps are refused once the allowed picks are reached, after a timeout or answer, or while
        // a popup is open.
        if (lifelineGuardedButtons.size() == maxNumberOfAlternativeGuesses ||
                timedOut || answered || (feoPopupHandler != null && feoPopupHandler.hasPopup())) {
            // to many, can not guard any more flyers, time is up, an answer been given
            return;
        }

        // The first pick under the guard lifeline does not schedule the rating panel, since the
        // answer is not final until the second pick.
        if (lifelineGuardedButtons.size() == 0 && maxNumberOfAlternativeGuesses > 1) {
            // noop to ensure that user does not mistakenly tap two alternatives
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    translateViews();
                }
            }, 250);
        }

        // The clicked view is a grandchild of its AlternativeButton, so two parent steps reach the
        // button and its alternative.
        altBtn = (AlternativeButton) view.getParent().getParent();
        alternative = altBtn.getAlternative();
        int butttonId = altBtn.getId();

        if (lifelineGuardedButtons.contains(butttonId)) {
            lifelineGuardedButtons.remove(butttonId);
            altBtn.setLifelineGuardedSelected(false);
        } else {
            lifelineGuardedButtons.add(butttonId);
            altBtn.setLifelineGuardedSelected(true);
            if (maxNumberOfAlternativeGuesses == 2) {
                if (lifelineGuardedButtons.size() == 1) {
                    SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_GUARD_TAP_1);
                    AnimationFactory.swooshTextAnimation(guardHelpTextView);
                } else if (lifelineGuardedButtons.size() == 2) {
                    SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_GUARD_TAP_2);
                }
            }

            // Once the picks reach the limit the answer is final: the buttons evaluate it,
            // feedback follows after 200 ms, the opponent's choice is shown, and the answer is
            // recorded and saved.
            if (lifelineGuardedButtons.size() >= maxNumberOfAlternativeGuesses) {
                // dispatch the timer stop with the guarded result

                // and now show the right answer
                alternativeButtons.setLifelineInformation(questionSet.getQuestions().get(currentQuestionIndex %= 3));

                final boolean answeredCorrect = alternativeButtons.answeredCorrect();

                // Under the guard lifeline either pick may be correct, so the recorded alternative
                // becomes the correct one instead of the last tapped.
                if (answeredCorrect) {
                    alternative = alternativeButtons.getCorrectButton().getAlternative();
                }

                altBtn.setSelected(true);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        altBtn.setSelected(false);

                        if (answeredCorrect) {
                            correctAnswers++;
                        } else {
                            correctAnswers = 0;
                        }

                        // Sounds play only if the view is active and the same question is still
                        // current, so feedback from a tap does not land on a later card.
                        if (viewIsActive() && currentQuestionIndex < questionSet.getQuestions().size() && currentQuestion == getCurrentQuestion()) {
                            if (answeredCorrect) {
                                final Context context = getContext();
                                switch (correctAnswers) {
                                    case 1:
                                        SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_CORRECT1);
                                        break;
                                    case 2:
                                        SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_CORRECT2);
                                        break;
                                    case 3:
                                        SoundHandler.getInstance(context).playSound(context, SoundHandler.SOUND_CORRECT3);
                                        break;
                                }
                            } else {
                                alternativeButtons.getCorrectButton().startBlinking();
                                playWrong();
                                if (QkHelper.isUsingTalkBack(getContext())) {
                                    accessibilityReadCorrectAnswer();
                                }
                            }
                        }

                        if (viewIsActive()) {
                            alternativeButtons.getAnsweredCorrect();
                            roundStatusView.addResult(alternative);
                            alternativeButtons.resetActiveLifelines();
                        }
                    }
                }, ANSWER_BUTTON_DELAY);

                // Add the opponents action
                AlternativeButton opponentButton = alternativeButtons.getOpponentButton();

                // The opponent's name is shown on the button they chose unless the 50/50 lifeline
                // removed that button.
                if (opponentButton != null) {

                    if (!opponentButton.lifeline5050Removed) {
                        if (opponentAnsTextView == null) {
                            opponentAnsTextView = getHelpTextView(getContext());
                            alternativeButtons.addView(opponentAnsTextView);
                        }

                        opponentAnsTextView.setText(opponent.getName());

                        opponentAnsTextView.clearAnimation();
                        alternativeButtons.placeViewInAnswerButton(opponentAnsTextView, opponentButton);
                        AnimationFactory.swooshTextAnimation(opponentAnsTextView);
                    }
                }

                // The timer stops before the answer is recorded so the time spent matches the tap.
                if (viewIsActive()) {
                    timerView.stopTimer();
                    Question question = questionSet.getQuestions().get(currentQuestionIndex);
                    setQuestionAsAnswered(question, new QkUserAnswer(alternative));
                    offScreenAnimationListner.saveanswers();
                }

                // if should always show stats, do it here
                Game game = this.game;

                if (game.shouldAlwaysShowStats()) {
                    alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
                }
            }
        }
    }

    // iap:s
    public void queryDone() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
        }
    }

    /**
     * Resets all per-question state once the new card is face up and starts the timer, unless a
     * tutorial is showing, in which case the tutorial's hidden callback starts it.
     */
    @Override
    public void questionCardHasFlipped() {
        if (viewIsActive()) {
            timedOutWhilePopupWasOpen = false;
            timedOut = false;
            answered = false;
            // setup for guards
            maxNumberOfAlternativeGuesses = 1;
            lifelineGuardedButtons.clear();
            lifelineUsed = false;

            mCardWillFly = false;

            if (tutorialLifelines1 != null && tutorialLifelines1.isActive()) {
                // do nothing here, the latest tutorial will start the timer
            } else if (tutorialLifelines2 != null && tutorialLifelines2.isActive()) {
                // same here
            } else if (tutorialLifelines3 != null && tutorialLifelines3.isActive()) {
                // same here
            } else if (tutorialLifelines4 != null && tutorialLifelines4.isActive()) {
                // same here
            } else {
                // show the timer
                startTimer();
            }
        }
    }

    /**
     * Records a TIMED_OUT answer through the same path as a tap, which also sets answered.
     */
    public void setCurrentQuestionAsTimedOut() {
        Question question = questionSet.getQuestions().get(currentQuestionIndex);
        setQuestionAsAnswered(question, new QkUserAnswer(QkUserAnswerState.TIMED_OUT));
    }

    public void setShouldUseBackup(boolean shouldUseBackup) {
        mShouldUseBackupQuestion = shouldUseBackup;
    }

    /**
     * Grows the interval during which the rating panel stays hidden: first the vote's minimum,
     * then twice the last value, capped at the maximum. With 10 and 60 minutes that gives 10, 20,
     * 40, 60, 60.
     */
    public void setVoteBackoff() {
        if (mCurrentQuestion.getVote() != null) {
            long backoffMin = TimeUnit.MINUTES.toMillis(mCurrentQuestion.getVote().getBackoffMin());
            long backoffMax = TimeUnit.MINUTES.toMillis(mCurrentQuestion.getVote().getBackoffMax());
            long lastBackoff = QkSettingsHelper.getVoteBackoff(getContext());

            long backoff = lastBackoff == 0 ? backoffMin : (lastBackoff * 2 < backoffMax ? lastBackoff * 2 : backoffMax);

            long hideUntilTime = Calendar.getInstance().getTimeInMillis() + backoff;
            QkSettingsHelper.setVoteBackoff(getContext(), backoff);
            QkSettingsHelper.setHideVoteUntilTime(getContext(), hideUntilTime);
        }
    }

    @Override
    public void startingFlip() {
        if (viewIsActive()) {
            startFlipAction();
        }
    }

    /**
     * Removes the warning triangle from all three coin banks; it acts only when the coin store was
     * built.
     */
    public void syncError() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineIngameBank.removeWarningTriangle();
        }
    }

    /**
     * Adds a tappable warning triangle to all three coin banks, whose tap retries the sync.
     */
    public void syncFailure() {
        if (lifelineCoinsStoreWrapper != null) {
            lifelineIngameBank.addWarningTriangle(warningClickListener);
            lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
            lifelineConfirmWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
        }
    }

    /**
     * After a purchase syncs, the user's coins are reloaded from the database and every display is
     * refreshed and cleared of warnings.
     */
    public void syncedPurchase() {
        if (dbHandler != null && user != null) {
            // gotta reset the coins
            QkCoins coins = dbHandler.getUserCoins(user.getId());
            user.setCoins(coins);
            // and now do update the GUI
            updateAllCoinsGUI();
            lifelineConfirmWrapper.lifelineBankView.removeWarningTriangle();
            lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
            lifelineIngameBank.removeWarningTriangle();
        }
    }

    // timer:
    @Override
    public void timerHasTimedOut() {
        if (feoPopupHandler != null && feoPopupHandler.hasPopup()) {
            timedOutWhilePopupWasOpen = true;
        } else {
            // With one guarded pick made, time running out submits that pick: the set is emptied
            // and the limit set to 1 so the gate in onClick lets the tap through as a normal
            // single answer.
            if (lifelineGuardedButtons.size() == 1) {
                AlternativeButton alternativeButton = null;
                for (AlternativeButton button : alternativeButtons.getButtons()) {
                    if (lifelineGuardedButtons.contains(button.getId())) {
                        alternativeButton = button;
                        break;
                    }
                }
                if (alternativeButton != null) {
                    lifelineGuardedButtons.clear();
                    maxNumberOfAlternativeGuesses = 1;
                    onClick(alternativeButton.getAlternativeBackgroundView());
                    return;
                }
            }

            // Otherwise the question ends as wrong: the rating panel may show, the timeout is
            // recorded, the status row marks it wrong and the correct button blinks.
            translateViews();
            timedOut = true;
            timerView.doOutOfTimeAnimation();
            setCurrentQuestionAsTimedOut();

            playWrong();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    roundStatusView.setWrongResult();
                }
            });
            alternativeButtons.resetActiveLifelines();
            alternativeButtons.getCorrectButton().startBlinking();

            if (game.shouldAlwaysShowStats()) {
                alternativeButtons.showStats(questionSet.getQuestions().get(currentQuestionIndex).getStats());
            }
        }
    }

    /**
     * Slides the rating panel back down and the buttons back up, then runs callback; nothing
     * happens unless the question has a vote and was answered or timed out. With afterSendVote the
     * callback runs 500 ms later and the panel stays visible; every call in this class passes
     * false.
     */
    public void translateViewsBack(final Runnable callback, final boolean afterSendVote) {
        // Only translate view when the user has actually taken some action
        if (mCurrentQuestion.getVote() == null || !(answered || timedOut))
            return;

        alternativeButtons.animate().translationY(0).setInterpolator(new AnticipateInterpolator()).setDuration(500).start();
        currentQuestionCard.animate().translationYBy(0).setInterpolator(new AnticipateInterpolator()).setDuration(500).start();

        rateQuestionGroup.animate().translationY(500).setInterpolator(new AnticipateInterpolator()).setDuration(500).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (afterSendVote) {
                    new Handler(Looper.getMainLooper()).postDelayed(callback, 500);
                } else {
                    rateQuestionGroup.setVisibility(View.GONE);
                    callback.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();
    }

    /**
     * Moves the panel, card and buttons together by a drag step kept within 500 px down and half
     * the toolbar height up; steps that would cross a limit are ignored. Each step is damped by
     * how close it gets to the limit it moves towards.
     */
    public void translateViewsByDelta(float deltaY) {
        int toolbarHeight = ((QkActivity) getContext()).getToolbar().getHeight() / 2;

        if (rateQuestionGroup.getTranslationY() + deltaY <= 500 && rateQuestionGroup.getTranslationY() + deltaY >= -toolbarHeight) {
            float multiplier;
            if (deltaY > 0) {
                // Example going down: at 250 with a step of 50 the factor is 1 - 300/500 = 0.4, so
                // everything moves 20 px.
                multiplier = 1 - (rateQuestionGroup.getTranslationY() + deltaY) / 500;
                deltaY = deltaY * multiplier;
            } else {
                // Example going up with a 40 px half toolbar: at -10 with a step of -10 the factor
                // is 1 - (-20 / -40) = 0.5, so everything moves 5 px.
                multiplier = 1 - (rateQuestionGroup.getTranslationY() + deltaY) / -toolbarHeight;
                deltaY = deltaY * multiplier;
            }
            alternativeButtons.setTranslationY(alternativeButtons.getTranslationY() + deltaY);
            currentQuestionCard.setTranslationY(currentQuestionCard.getTranslationY() + deltaY);
            rateQuestionGroup.setTranslationY(rateQuestionGroup.getTranslationY() + deltaY);
        }
    }

    // updates the gui on both views simultaneously
    public void updateAllCoinsGUI() {
        lifelineConfirmWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
        lifelineIngameBank.updateCoinsGUI(user, qkSettingsHelper);
    }
}
