/*
 * Runs a three-step tutorial whose bubble sits at the top of the screen. The bubble shows at 500
 * ms and its text animates at 1000 ms. At 1500 ms target 0 is activated and the button animation
 * starts. Unlike its sibling tutorials, it never calls hide() itself. Instead the button click
 * goes to the listener the caller supplied, so the caller decides what happens next.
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
public class TutorialGameTable0 extends TutorialBubbleView {

	public static int SEEN_TIME = Integer.MAX_VALUE;

	private int state = 0;
	private Handler handler;
	private OnClickListener onClickListener;

	/**
	 * These runnables are field initializers and so exist before the constructor body runs.
	 * tutorialStep3 reads onClickListener only when it fires, by which time the constructor has
	 * assigned it.
	 */
	private final Runnable tutorialStep1 = new Runnable() { @Override public void run() {
		showBubble(0);
		state = 1; step();
	}};
	private final Runnable tutorialStep2 = new Runnable() { @Override public void run() {
		beginTextAnimation();
		state = 2; step();
	}};
	private final Runnable tutorialStep3 = new Runnable() { @Override public void run() {
		setTargetActive(0, true);
		beginButtonAnimation(onClickListener);
	}};

	public TutorialGameTable0(final Context context, final boolean enabled, final AnimationFactory.VisibilityListener visibilityListener, final OnClickListener onClickListener) {
		super(context, TUTORIAL_ID_GAME_TABLE_0, SEEN_TIME, enabled, visibilityListener);

		this.onClickListener = onClickListener;
		handler = new Handler();

		String txt = context.getResources().getString(R.string.tut_write_username);
		addSpeechBubble(new TutorialSpeechBubble(txt, TutorialSpeechBubble.Alignment.TOP, 0, 0.35f));

		// The tutorial is not closed by a click outside it. Clicks pass through to the views
		// underneath without closing it.
		setCloseOnClickAnywhere(false);
		setLetClickThroughDontClose(true);
	}

	public void step() {
		switch(state) {
			case 0: {
				handler.postDelayed(tutorialStep1, 500);
				break;
			}
			case 1: {
				handler.postDelayed(tutorialStep2, 500);
				break;
			}
			case 2: {
				handler.postDelayed(tutorialStep3, 500);
				break;
			}
		}
		// Cleared after posting so a duplicate step() before the runnable fires finds no case.
		// tutorialStep3 sets no new state, so the chain stops at -1.
		state = -1;
	}

}
