package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * <p>Tutorial that guides the user to press on the "Review" button when
 * a question has been answered.</p>
 * <p>Depending on the {@code showBothTutorialSteps} flag, this shows one
 * or two speech bubbles introducing the "Review" mode.</p>
 */
@SuppressLint("ViewConstructor")
public class TutorialCqmReview0 extends TutorialBubbleView {
    /** The handler we'll be using to run delayed events. */
    private final Handler mHandler = new Handler();

    /** The current step. */
    private int mStep = 0;

    /**
     * Whether we should use 2 screens instead of one.
     */
    private final boolean mShowBothSteps;

    /**
     * Bubble 1 exists only when both steps are shown. Nothing starts until step() is called.
     */
    public TutorialCqmReview0(@NonNull final Context context,
            @Nullable final AnimationFactory.VisibilityListener visibilityListener,
            final boolean showBothTutorialSteps) {
        super(context, TUTORIAL_ID_CQM_REVIEW_0, Integer.MAX_VALUE, true, visibilityListener);
        mShowBothSteps = showBothTutorialSteps;

        if (showBothTutorialSteps) {
            // First step.
            addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_1),
                    TutorialSpeechBubble.Alignment.BOTTOM, 0));
        }
        // Second step.
        addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_2),
                TutorialSpeechBubble.Alignment.BOTTOM, 0));
    }

    /**
     * Each runnable sets mStep before calling step(), which schedules the next runnable 500 ms
     * later.
     */
    private final Runnable mTutorialStep1 = new Runnable() {
        @Override
        public void run() {
            showBubble(0);
            mStep = 1;
            step();
        }
    };

    private final Runnable mTutorialStep2 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();

            mStep = 2;
            step();
        }
    };

    private final Runnable mTutorialStep3 = new Runnable() {
        @Override
        public void run() {
            // Waits for a tap. Without both steps, the tutorial ends on this tap.
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mStep = 3;

                    if (mShowBothSteps) {
                        // Shows bubble 1, the second text, and continues the chain.
                        showBubble(1);
                        step();
                    } else {
                        hide();
                    }
                }
            });
        }
    };

    private final Runnable mTutorialStep4 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();

            mStep = 4;
            step();
        }
    };

    private final Runnable mTutorialStep5 = new Runnable() {
        @Override
        public void run() {
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mStep = 5;
                    hide();
                }
            });
        }
    };

    /**
     * Proceeds to the next step in the tutorial.
     */
    public void step() {
        // mStep picks which runnable to schedule; 5 and -1 reach the default branch and schedule
        // nothing.
        switch (mStep) {
            case 0:
                // Delayed start.
                mHandler.postDelayed(mTutorialStep1, 500);
                break;

            case 1:
                mHandler.postDelayed(mTutorialStep2, 500);
                break;

            case 2:
                mHandler.postDelayed(mTutorialStep3, 500);
                break;

            case 3:
                // Wait for second bubble, then show next instructions.
                mHandler.postDelayed(mTutorialStep4, 500);
                break;

            case 4:
                mHandler.postDelayed(mTutorialStep5, 500);
                break;

            default:
                break;
        }

        // Reset to -1 so another step() call before the runnable fires does not schedule it twice.
        mStep = -1;
    }
}
