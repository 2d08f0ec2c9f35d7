/*
 * Runs a longer tutorial on spending coins, built from three speech bubbles added in order as
 * indices 0, 1 and 2. step() posts the Runnable for the current state, and each Runnable advances
 * state and calls step(). Two steps pause on beginButtonAnimation and resume only when its button
 * is clicked. Midway, the coin balances read at construction go to a TutCoinsListener, and the
 * last step activates targets 1–3 and lets a click on them close the view.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialLifelines4 extends TutorialBubbleView {

    public static int SEEN_TIME = 1;

    private int state = 0;
    private Handler handler = new Handler();

    /**
     * Balances before and after the tutorial's coin grant. They are read once in the constructor
     * and used both for the second bubble's text and for the getCoins callback.
     */
    private long coinsStart;
    private long coinsEnd;

    private final Runnable tutorialStep1 = new Runnable() {
        @Override
        public void run() {
            showBubble(0);
            state = 1;
            step();
        }
    };
    private final Runnable tutorialStep2 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();
            setCloseOnClickTarget(false);
            state = 2;
            step();
        }
    };
    /**
     * Only adds a 500 ms pause between the text animation and the first button. 23 is just a
     * distinct case value and carries no order relative to 3.
     */
    private final Runnable tutorialStep2_1 = new Runnable() {
        @Override
        public void run() {
            state = 23;
            step();
        }
    };
    private final Runnable tutorialStep3 = new Runnable() {
        @Override
        public void run() {
            // Calls no step() itself. The chain waits here until the user clicks the button, whose
            // listener sets state 3.
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state = 3;
                    step();
                }
            });
        }
    };
    private final Runnable tutorialStep4 = new Runnable() {
        @Override
        public void run() {
            showBubble(1);
            state = 4;
            step();
        }
    };
    private final Runnable tutorialStep5 = new Runnable() {
        @Override
        public void run() {
            beginTextAnimation();
            setTargetActive(0, true);
            beginViewAnimation(0, 1000, 1);
            // Passes the stored start and end balances to the listener so the caller can animate
            // the change.
            TutorialLifelines4.this.tutCoinsListener.getCoins(TutorialLifelines4.this.coinsStart, TutorialLifelines4.this.coinsEnd);
            state = 5;
            step();
        }
    };
    private final Runnable tutorialStep6 = new Runnable() {
        @Override
        public void run() {
            hideViewAnimation();
            // Second pause. Nothing proceeds until this button is clicked, which sets state 6.
            beginButtonAnimation(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    state = 6;
                    step();
                }
            });
        }
    };

    private final Runnable tutorialStep7 = new Runnable() {
        @Override
        public void run() {
            showBubble(2);
            beginTextAnimation();
            setTargetActive(1, true);
            setTargetActive(2, true);
            setTargetActive(3, true);
            state = 7;
            step();
        }
    };

    private final Runnable tutorialStep8 = new Runnable() {
        @Override
        public void run() {
            // Calls no step(), so the chain ends here. A click on any of targets 1–3 can then
            // close the view.
            setCloseOnClickTarget(true);
            beginTryAnimation(1);
            beginTryAnimation(2);
            beginTryAnimation(3);
        }
    };
    private TutCoinsListener tutCoinsListener;

    public TutorialLifelines4(Context context, boolean force, AnimationFactory.VisibilityListener vislis, QkSettingsHelper mSettingsHelper,  User user, TutCoinsListener coinsListener) {
        super(context, TUTORIAL_ID_LIFELINES_4, SEEN_TIME, force, vislis);

        String msg = context.getString(R.string.tut_ll_no_free);
        addSpeechBubble(new TutorialSpeechBubble(msg, TutorialSpeechBubble.Alignment.BOTTOM, 0));

        coinsStart = user.getCoinsBeforeTutorialRattle(mSettingsHelper);
        coinsEnd = user.getCoinsAfterTutorialRattle();

        // The second bubble shows the difference. For example, a start of 100 and an end of 250
        // format 150 into the string.
        String coinsStartMsg = String.format(context.getString(R.string.tut_ll_start_coins), coinsEnd - coinsStart);
        addSpeechBubble(new TutorialSpeechBubble(coinsStartMsg, TutorialSpeechBubble.Alignment.BOTTOM, 0));

        String coinsUseMsg = context.getString(R.string.tut_ll_use_coins);
        addSpeechBubble(new TutorialSpeechBubble(coinsUseMsg, TutorialSpeechBubble.Alignment.BOTTOM, 0));

        tutCoinsListener = coinsListener;
    }

    /**
     * Delays from state 0: 500, 500, 500 and 300 ms to the first button. After its click: 10 ms to
     * bubble 1, 500 ms to the coin animation and 4600 ms to the second button. After that click:
     * 500 ms to bubble 2 and 500 ms to the final step.
     */
    public void step() {
        switch (state) {
            case 0:
                handler.postDelayed(tutorialStep1, 500);
                break;
            case 1:
                handler.postDelayed(tutorialStep2, 500);
                break;
            case 2:
                handler.postDelayed(tutorialStep2_1, 500);
                break;
            case 23:
                handler.postDelayed(tutorialStep3, 300);
                break;
            case 3:
                handler.postDelayed(tutorialStep4, 10);
                break;
            case 4:
                handler.postDelayed(tutorialStep5, 500);
                break;
            case 5:
                handler.postDelayed(tutorialStep6, 4600);
                break;
            case 6:
                handler.postDelayed(tutorialStep7, 500);
                break;
            case 7:
                handler.postDelayed(tutorialStep8, 500);
                break;
        }
        // A repeated call before a Runnable sets a new state finds -1 and posts nothing, so no
        // step is queued twice.
        state = -1;
    }

    /**
     * Receives the balance before and the balance after the tutorial's coin grant, in that order.
     */
    public interface TutCoinsListener {
        void getCoins(long from, long to);
    }
}
