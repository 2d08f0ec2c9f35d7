/*
 * Plays a timed four-step tutorial for a single speech bubble. step() picks the Runnable by state
 * and posts it, and each Runnable sets the next state and calls step() again. The bubble appears,
 * its text animates, target 0 becomes active, and finally its try animation runs while a click on
 * the target may close the view.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialLifelines3 extends TutorialBubbleView {

    public static int SEEN_TIME = 1;

    private int state = 0;
    /**
     * Created on the constructing thread's Looper, so all posted steps run on that thread.
     */
    private Handler handler = new Handler();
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
    private final Runnable tutorialStep3 = new Runnable() {
        @Override
        public void run() {
            setTargetActive(0, true);
            state = 3;
            step();
        }
    };
    private final Runnable tutorialStep4 = new Runnable() {
        @Override
        public void run() {
            beginTryAnimation(0);
            setCloseOnClickTarget(true);
            state = 4;
            step();
        }
    };

    public TutorialLifelines3(Context context, boolean force, AnimationFactory.VisibilityListener vislis) {
        super(context, TUTORIAL_ID_LIFELINES_3, SEEN_TIME, force, vislis);

        String msg = context.getString(R.string.tut_ll_use_guard);
        addSpeechBubble(new TutorialSpeechBubble(msg, TutorialSpeechBubble.Alignment.BOTTOM, R.drawable.tutorial_powerup_icon_3));
    }

    /**
     * From state 0 the delays are 500, 1000, 500 and 600 ms, so the last step begins 2600 ms after
     * the first call. When state is 4, no case matches and nothing more is posted.
     */
    public void step() {
        switch (state) {
            case 0:
                handler.postDelayed(tutorialStep1, 500);
                break;
            case 1:
                handler.postDelayed(tutorialStep2, 1000);
                break;
            case 2:
                handler.postDelayed(tutorialStep3, 500);
                break;
            case 3:
                handler.postDelayed(tutorialStep4, 600);
                break;
        }
        // Because of this reset, a repeated call made while a step is still pending finds state -1
        // and schedules nothing.
        state = -1;
    }
}
