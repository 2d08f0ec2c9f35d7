/*
 * Lays out four answer buttons as a two-by-two grid sized from the available area, places a
 * question's alternatives on them in random order, and runs the per-question effects.
 * setAlternatives must run first: it stores the shuffle that showStats later uses to send each
 * percentage to the button holding that alternative, and it records the correct and opponent
 * buttons. showShake shakes wrong buttons, and through the shakeFinished callback plays a crack
 * animation over them using views supplied earlier by addLifeLineCrackAnimations. Several effects
 * disable the buttons and re-enable them after a delay through one shared runnable.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.modelinterfaces.Stats;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.sound.SoundHandler;

/**
 * Implements the shake listener so that each finished shake on a button starts a crack animation
 * over that button.
 */
public class AlternativeButtons extends FrameLayout implements AlternativeButton.LifelineShakeAnimationListener {

    /**
     * placeViewInAnswerButton uses these IDs to tell top-row buttons (1 and 2) from bottom-row
     * buttons (3 and 4).
     */
    @IdRes
    public static final int BUTTON_1_ID = 10;
    @IdRes public static final int BUTTON_2_ID = 20;
    @IdRes public static final int BUTTON_3_ID = 30;
    @IdRes public static final int BUTTON_4_ID = 40;

    /**
     * Shared by every disableAlternativeButtonsForDuration call, and each post re-enables all
     * buttons when it fires, so with overlapping disables the earliest one to expire ends them
     * all.
     */
    private final Runnable enableButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            setAlternativeButtonsEnabled(true);
        }
    };
    /**
     * Holds the buttons in grid order: top-left, top-right, bottom-left, bottom-right in
     * left-to-right layouts; mShuffledArray indexes into this list.
     */
    private ArrayList<AlternativeButton> mAlternativeButtons;
    private AlternativeButton mCorrectButton;
    private AlternativeButton mOpponentButton;

    private LinearLayout mRow1;
    private LinearLayout mRow2;
    private int innerMargin;

    /**
     * mShuffledArray.get(i) is the index in mAlternativeButtons of the button showing alternative
     * i of the current question.
     */
    private ArrayList<Integer> mShuffledArray;
    /**
     * Two crack image views, attached to the caller's parent by addLifeLineCrackAnimations and
     * given to the first two buttons shaken by showShake.
     */
    private ImageView[] crackAnimationViews;
    private boolean mShouldShowFlagOnStats;

    public AlternativeButtons(Context context, int mAlternativeAreaWidth, int availableHeight, int timerContainerWidth, int itemHeight, OnClickListener onClickListener,
                              @Nullable OnTouchListener onTouchListener, boolean shouldShowFlagOnStats) {
        super(context);

        mShouldShowFlagOnStats = shouldShowFlagOnStats;
        mAlternativeButtons = new ArrayList<>();
        LinearLayout.LayoutParams buttonGroupLayoutParams;
        LinearLayout.LayoutParams rowMargins;
        AlternativeButton alternativeRow1Button1;
        AlternativeButton alternativeRow1Button2;
        AlternativeButton alternativeRow2Button1;
        AlternativeButton alternativeRow2Button2;
        FrameLayout.LayoutParams buttonGroupMargins;
        // For example, width 720, height 400 and timer width 80 give horizontalMargin 20 and
        // allItemWidth (360 - 40) / 1.8095238 = 176, below the cap of 200. That gives marginDiff
        // 24 and innerMargin 12, both rows 188 high with the top row pushed down 6, and
        // itemHeightReal (188 - 24) * 0.21052632 = 34.
        int halfAvailableHeight = availableHeight / 2;
        int horizontalMargin = timerContainerWidth / 2 / 2;
        int allItemWidth = (int) ((mAlternativeAreaWidth / 2 - (horizontalMargin * 2)) / 1.8095238f);

        if (halfAvailableHeight < allItemWidth) {
            allItemWidth = halfAvailableHeight;
        }

        buttonGroupMargins = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        buttonGroupLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                halfAvailableHeight);

        int marginDiff = halfAvailableHeight - allItemWidth;
        innerMargin = (int) (marginDiff * .5f);
        rowMargins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonGroupLayoutParams.height);
        // Both rows lose innerMargin from their height, but only the top row also gets half of it
        // as a top margin.
        rowMargins.height -= innerMargin;
        buttonGroupLayoutParams.height -= innerMargin;
        rowMargins.setMargins(0, (int) (innerMargin * .5f), 0, 0);
        int itemHeightReal = (int) ((buttonGroupLayoutParams.height - marginDiff) * 0.21052632f);
        // The horizontal gap goes on the inner edge of each button: the left-column button gets it
        // on the right in left-to-right layouts and on the left in right-to-left ones, and the
        // right-column rects mirror this.
        Rect rowMarginRect = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? horizontalMargin : 0, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? 0: horizontalMargin, 0);
        alternativeRow1Button1 = new AlternativeButton(getContext(), rowMarginRect, itemHeightReal, itemHeight, mShouldShowFlagOnStats);
        alternativeRow1Button1.setId(BUTTON_1_ID);
        // Click and touch listeners go on the background view, not on the button, and enabling,
        // disabling and clearing elsewhere also act on that view.
        alternativeRow1Button1.getAlternativeBackgroundView().setOnClickListener(onClickListener);

        if (onTouchListener != null)
            alternativeRow1Button1.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);

        mAlternativeButtons.add(alternativeRow1Button1);
        rowMarginRect = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? 0 : horizontalMargin, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? horizontalMargin: 0, 0);
        alternativeRow1Button2 = new AlternativeButton(getContext(), rowMarginRect, itemHeightReal, itemHeight, mShouldShowFlagOnStats);
        alternativeRow1Button2.setId(BUTTON_2_ID);
        alternativeRow1Button2.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if (onTouchListener != null)
            alternativeRow1Button2.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);

        mAlternativeButtons.add(alternativeRow1Button2);
        rowMarginRect = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? horizontalMargin : 0, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? 0: horizontalMargin, 0);
        alternativeRow2Button1 = new AlternativeButton(getContext(), rowMarginRect, itemHeightReal, itemHeight, mShouldShowFlagOnStats);
        alternativeRow2Button1.setId(BUTTON_3_ID);
        alternativeRow2Button1.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if (onTouchListener != null)
            alternativeRow2Button1.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        mAlternativeButtons.add(alternativeRow2Button1);
        rowMarginRect = new Rect(FeoGraphicsHelper.isRTL(getContext()) ? 0 : horizontalMargin, innerMargin, FeoGraphicsHelper.isRTL(getContext()) ? horizontalMargin: 0, 0);
        alternativeRow2Button2 = new AlternativeButton(getContext(), rowMarginRect, itemHeightReal, itemHeight, mShouldShowFlagOnStats);
        alternativeRow2Button2.setId(BUTTON_4_ID);
        alternativeRow2Button2.getAlternativeBackgroundView().setOnClickListener(onClickListener);
        if (onTouchListener != null)
            alternativeRow2Button2.getAlternativeBackgroundView().setOnTouchListener(onTouchListener);
        mAlternativeButtons.add(alternativeRow2Button2);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Clipping is turned off on this view, the column and each row, so buttons may draw
        // outside their parents' bounds.
        setClipChildren(false);
        layout.setClipChildren(false);

        mRow1 = createRowWithButtons(alternativeRow1Button1,
                alternativeRow1Button2, 0, 0);
        mRow2 = createRowWithButtons(alternativeRow2Button1,
                alternativeRow2Button2, 0, 0);
        layout.addView(mRow1, rowMargins);
        layout.addView(mRow2, buttonGroupLayoutParams);
        layout.setGravity(Gravity.CENTER);
        addView(layout, buttonGroupMargins);

    }

    public AlternativeButtons(Context context, int mAlternativeAreaWidth, int availableHeight, int timerContainerWidth, int itemHeight, OnClickListener onClickListener,
                              boolean shouldShowFlagOnStats) {
        this(context, mAlternativeAreaWidth, availableHeight, timerContainerWidth, itemHeight, onClickListener, null, shouldShowFlagOnStats);
    }

    /**
     * Gives both buttons equal width through weight 1. The first button's direction is LEFT and
     * the second's RIGHT, swapped in right-to-left layouts; both callers pass zero margins.
     */
    private LinearLayout createRowWithButtons(AlternativeButton button1, AlternativeButton button2,
            int rightMargin, int leftMargin) {
        LinearLayout.LayoutParams button1Position;
        LinearLayout.LayoutParams button2Position;
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.setClipChildren(false);
        button1.setDirection(FeoGraphicsHelper.isRTL(getContext()) ? AnimationDirection.RIGHT: AnimationDirection.LEFT);
        button2.setDirection(FeoGraphicsHelper.isRTL(getContext()) ? AnimationDirection.LEFT : AnimationDirection.RIGHT);
        buttons.setOrientation(LinearLayout.HORIZONTAL);

        button1Position = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        button1Position.setMargins(leftMargin, 0, rightMargin, 0);

        button2Position = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        button2Position.setMargins(rightMargin, 0, leftMargin, 0);

        buttons.addView(button1, button1Position);
        buttons.addView(button2, button2Position);
        return buttons;
    }

    /**
     * Returns 0 to size - 1 in random order; setAlternatives uses it as a map from alternative
     * index to button index.
     */
    private ArrayList<Integer> getShuffledArray(int size) {
        ArrayList<Integer> returnArray = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            returnArray.add(i);
        }

        Collections.shuffle(returnArray);
        return returnArray;
    }

    /**
     * The view starts GONE, so it takes no space in its parent until a crack plays.
     */
    private void initCrackAnimationView(ViewGroup parentView, final ImageView crackViewAnimation) {
        crackViewAnimation.setScaleType(ImageView.ScaleType.FIT_XY);
        crackViewAnimation.setImageResource(R.drawable.button_crash_anim);
        crackViewAnimation.setVisibility(GONE);
        parentView.addView(crackViewAnimation);
    }

    /**
     * The cast needs the resource set in initCrackAnimationView to be an AnimationDrawable. The
     * view is hidden again 560 ms after it appears.
     */
    private void startCrackAnimation(final ImageView crackViewAnimation) {
        AnimationDrawable crackAnimationDrawable = (AnimationDrawable) crackViewAnimation.getDrawable();
        crackAnimationDrawable.start();
        crackViewAnimation.setVisibility(VISIBLE);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                crackViewAnimation.setVisibility(GONE);
            }
        }, 560);
    }

    /**
     * Sizes the crack view to twice the button height, with width equal to that height times the
     * first frame's aspect ratio, centered on the button's background view. Only the vertical
     * position has the parent's window offset subtracted. Example: a 100x40 background at window
     * (30, 500), parent at window y 100 and aspect 2.5 give a 200x80 view with margins (30 - 50,
     * 400 - 20) = (-20, 380).
     */
    private void startCrackAnimations(AlternativeButton button) {
        int[] buttonPositionInWindow = new int[2];
        int[] crackFramePositionInWindow = new int[2];
        View button1BackgroundView = button.getAlternativeBackgroundView();
        button1BackgroundView.getLocationInWindow(buttonPositionInWindow);
        ViewGroup parentView = (ViewGroup) button.getCrackAnimationView().getParent();
        parentView.getLocationInWindow(crackFramePositionInWindow);
        int topOffset = crackFramePositionInWindow[1];
        FrameLayout.LayoutParams crackFrameLayoutParams;

        int buttonHeight = button1BackgroundView.getHeight();

        float crackIntrinsicAspectRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.button_crash_anim_0001);
        int calculatedWidth2 = (int) ((buttonHeight * crackIntrinsicAspectRatio) * 2);
        int calculatedHeight2 = (buttonHeight * 2);
        crackFrameLayoutParams = new FrameLayout.LayoutParams(calculatedWidth2, calculatedHeight2);
        int button1LocationX = buttonPositionInWindow[0];
        int button1LocationY = buttonPositionInWindow[1] - topOffset;
        int leftMargin = (calculatedWidth2 - button1BackgroundView.getWidth()) / 2;
        int topMargin = (calculatedHeight2 - button1BackgroundView.getHeight()) / 2;
        crackFrameLayoutParams.setMargins(button1LocationX - leftMargin, button1LocationY - topMargin, 0, 0);
        crackFrameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        ImageView crackAnimationView = button.getCrackAnimationView();
        crackAnimationView.setLayoutParams(crackFrameLayoutParams);
        startCrackAnimation(crackAnimationView);
    }

    /**
     * Must be called before showShake, which indexes these two views; clearView drops them again.
     */
    public void addLifeLineCrackAnimations(ViewGroup parentView) {
        crackAnimationViews = new ImageView[]{(new ImageView(getContext())),
                (new ImageView(getContext()))};
        initCrackAnimationView(parentView, crackAnimationViews[0]);
        initCrackAnimationView(parentView, crackAnimationViews[1]);
    }

    public void animateButtonsIn() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.animateIn();
        }
    }

    public void animateButtonsOut() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.animateOut();
        }
    }

    /**
     * True only when some button is both isLifelineGuardedSelected and correct; with no selected
     * button it returns false.
     */
    public boolean answeredCorrect() {
        boolean answeredCorrect = false;

        for (AlternativeButton btn : mAlternativeButtons) {
            if (btn.isLifelineGuardedSelected() && btn.isCorrect()) {
                answeredCorrect = true;
                break;
            }
        }

        return answeredCorrect;
    }

    /**
     * Removes the click listener from each background view, so taps no longer reach the listener,
     * and drops the crack views.
     */
    public void clearView() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.getAlternativeBackgroundView().setOnClickListener(null);
        }

        crackAnimationViews = null;
    }

    /**
     * The duration is in milliseconds, as postDelayed expects.
     */
    public void disableAlternativeButtonsForDuration(int duration) {
        setAlternativeButtonsEnabled(false);
        postDelayed(enableButtonsRunnable, duration);
    }

    /**
     * Lights up the selected correct buttons; when the answer is wrong it lights every selected
     * button instead, so the wrong pick is shown. Returns the same value as answeredCorrect.
     */
    public boolean getAnsweredCorrect() {
        boolean answeredCorrect = answeredCorrect();

        for (AlternativeButton btn : mAlternativeButtons) {
            if (btn.isLifelineGuardedSelected() && (btn.isCorrect() || !answeredCorrect)) {
                btn.lightUp();
            }
        }

        return answeredCorrect;
    }

    public ArrayList<AlternativeButton> getButtons() {
        return mAlternativeButtons;
    }

    public AlternativeButton getCorrectButton() {
        return mCorrectButton;
    }

    public int getInnerMargin() {
        return innerMargin;
    }

    public AlternativeButton getOpponentButton() {
        return mOpponentButton;
    }

    /**
     * Passes the offset of the row holding the button, top for buttons 1 and 2 and bottom for 3
     * and 4, to getAlternativeParams. Row positions from getLeft and getTop are only meaningful
     * after layout has run.
     */
    public void placeViewInAnswerButton(View answerPlaceholder,
            AlternativeButton alternativeButton) {
        int parentLeft;
        int parentTop;

        if (alternativeButton.getId() == BUTTON_1_ID || alternativeButton.getId() == BUTTON_2_ID) {
            parentLeft = mRow1.getLeft();
            parentTop = mRow1.getTop();
        } else {
            parentLeft = mRow2.getLeft();
            parentTop = mRow2.getTop();
        }

        answerPlaceholder.setLayoutParams(alternativeButton.getAlternativeParams(parentLeft, parentTop));
    }

    /**
     * Clears both the guard selection and the guarded state on every button.
     */
    public void resetActiveLifelines() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.setLifelineGuardedSelected(false);
            btn.setGuarded(false);
        }
    }

    public void setAlternativeButtonsEnabled(boolean enabled) {
        if (mAlternativeButtons != null) {
            for (AlternativeButton alternativeButton : mAlternativeButtons) {
                alternativeButton.getAlternativeBackgroundView().setEnabled(enabled);
            }
        }
    }

    /**
     * Alternative i goes to the button at mShuffledArray[i], so with shuffle [2, 0, 3, 1]
     * alternative 0 lands bottom-left and alternative 1 top-left. Each button is reset before it
     * gets its alternative. The flag passed to changeAlternative is true only when the opponent's
     * answer matches this alternative's server index.
     */
    public void setAlternatives(Question question) {
        Alternative currentAlternative;
        AlternativeButton currentButton;

        mShuffledArray = getShuffledArray(mAlternativeButtons.size());
        // Cleared on each call, so a question without an opponent answer keeps no opponent button
        // from the previous question.
        mOpponentButton = null;

        for (int i = 0; i < mAlternativeButtons.size(); i++) {
            currentButton = mAlternativeButtons.get(mShuffledArray.get(i));
            currentButton.resetButton();
            currentAlternative = question.getAlternativ(i);

            if (currentAlternative.isCorrectAnswer()) {
                mCorrectButton = currentButton;
            }

            currentButton.changeAlternative(currentAlternative, question.getOpponentAnswer() !=
                    null && question.getOpponentAnswer().getAnswer() != null
                    && currentAlternative.getServerIndex() == question.getOpponentAnswer()
                    .getAnswer().getServerIndex());
            // Unlike the flag passed to changeAlternative, mOpponentButton also requires
            // isAnswered().
            QkUserAnswer opponentAnswered = question.getOpponentAnswer();

            if (opponentAnswered != null && opponentAnswered.isAnswered() && opponentAnswered.getAnswer().getServerIndex() ==
                    currentButton.getAlternative().getServerIndex()) {
                mOpponentButton = currentButton;
            }
        }
    }

    /**
     * Writes the server indices of buttons flagged lifeline5050Removed, and of guard-selected
     * buttons, into the matching lifeline objects, replacing any earlier lists. Other lifeline
     * types are left unchanged.
     */
    public void setLifelineInformation(Question question) {
        for (QkLifeline currentLifeline : question.getMyLifelines()) {
            switch (currentLifeline.type) {
                case QkLifeline.LIFELINE_5050:
                    currentLifeline.removed = new ArrayList<>();

                    for (AlternativeButton alternativeButton : mAlternativeButtons) {
                        if (alternativeButton.lifeline5050Removed) {
                            currentLifeline.removed.add(alternativeButton.getAlternative().
                                    getServerIndex());
                        }
                    }
                    break;
                case QkLifeline.LIFELINE_GUARD:
                    currentLifeline.guarded = new ArrayList<>();

                    for (AlternativeButton alternativeButton : mAlternativeButtons) {
                        if (alternativeButton.isLifelineGuardedSelected()) {
                            currentLifeline.guarded.add(alternativeButton.getAlternative().
                                    getServerIndex());
                        }
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public void shakeFinished(AlternativeButton alternativeButton) {
        startCrackAnimations(alternativeButton);
    }

    public void showGuard() {
        for (AlternativeButton btn : mAlternativeButtons) {
            btn.setGuarded(true);
        }
    }

    /**
     * Disables the buttons for FIFTY_FIFTY_TIME, then collects the wrong buttons that are not
     * guard-selected and shuffles them. The first two get shake(true) with a crack view and this
     * listener. A third, if there is one, gets shake(false), and the correct button is shaken the
     * same way at that point. With only two such wrong buttons the correct button is not shaken.
     */
    public void showShake() {
        disableAlternativeButtonsForDuration(SoundHandler.FIFTY_FIFTY_TIME);
        ArrayList<AlternativeButton> shuffledButtons = new ArrayList<>();
        AlternativeButton correctButton = null;

        for (AlternativeButton currentButton : mAlternativeButtons) {
            if (!currentButton.isCorrect() && !currentButton.isLifelineGuardedSelected()) {
                shuffledButtons.add(currentButton);
            } else if (currentButton.isCorrect()) {
                correctButton = currentButton;
            }
        }

        Collections.shuffle(shuffledButtons);
        int i = 0;

        for (AlternativeButton wrongButton : shuffledButtons) {
            if (i < 2) {
                wrongButton.shake(true, crackAnimationViews[i], this);
            } else {// i == 2
                wrongButton.shake(false, null, this);
                correctButton.shake(false, null, this);
            }

            i++;
        }
    }

    /**
     * Sends each percentage through mShuffledArray to the button showing that alternative, so
     * setAlternatives must have run first, and four buttons are assumed. Each button also gets the
     * highest percentage, never below 0, and its rank from a stable ascending sort, with 0 for the
     * lowest. Example: correct 50 and wrong 10, 30, 10 sort to wrong1, wrong3, wrong2, correct,
     * which gives ranks 3, 0, 2 and 1 for correct, wrong1, wrong2 and wrong3.
     */
    public void showStats(Stats stats) {
        disableAlternativeButtonsForDuration(SoundHandler.PERCENT_RISE_TIME);
        int highestPercent = Math.max(stats.getCorrectAnswerPercent(),
                Math.max(stats.getWrong1AnswerPercent(),
                        Math.max(stats.getWrong2AnswerPercent(), Math.max(stats.getWrong3AnswerPercent(), 0))));
        ArrayList<StatsHolder> statsHolders = new ArrayList<>();
        statsHolders.add(new StatsHolder(0, stats.getCorrectAnswerPercent()));
        statsHolders.add(new StatsHolder(1, stats.getWrong1AnswerPercent()));
        statsHolders.add(new StatsHolder(2, stats.getWrong2AnswerPercent()));
        statsHolders.add(new StatsHolder(3, stats.getWrong3AnswerPercent()));
        Collections.sort(statsHolders, new Comparator<StatsHolder>() {
            @Override
            public int compare(StatsHolder lhs, StatsHolder rhs) {
                return lhs.value - rhs.value;
            }

        });
        // These defaults are always overwritten, because each altIndex from 0 to 3 appears exactly
        // once in the list.
        int correctIndexStat = 0;
        int wrong1IndexStat = 1;
        int wrong2IndexStat = 2;
        int wrong3IndexStat = 3;

        for (int i = 0; i < statsHolders.size(); i++) {
            switch (statsHolders.get(i).altIndex) {
                case 0:
                    correctIndexStat = i;
                    break;
                case 1:
                    wrong1IndexStat = i;
                    break;
                case 2:
                    wrong2IndexStat = i;
                    break;
                case 3:
                    wrong3IndexStat = i;
                    break;
                default:
                    break;
            }
        }

        mAlternativeButtons.get(mShuffledArray.get(0)).setStats(stats.getCorrectAnswerPercent(), highestPercent, correctIndexStat);
        mAlternativeButtons.get(mShuffledArray.get(1)).setStats(stats.getWrong1AnswerPercent(), highestPercent, wrong1IndexStat);
        mAlternativeButtons.get(mShuffledArray.get(2)).setStats(stats.getWrong2AnswerPercent(), highestPercent, wrong2IndexStat);
        mAlternativeButtons.get(mShuffledArray.get(3)).setStats(stats.getWrong3AnswerPercent(), highestPercent, wrong3IndexStat);
    }

    /**
     * Pairs an alternative index, 0 for the correct answer and 1 to 3 for the wrong ones, with its
     * percentage so the sort keeps track of which value is which.
     */
    public static class StatsHolder {
        public int value;
        public int altIndex;

        public StatsHolder(int altIndex, int value) {
            this.value = value;
            this.altIndex = altIndex;
        }
    }

}
