/*
 * Runs the same four-step Handler chain as the other game-status tutorial, with different bubble
 * text. Each runnable does its part, sets the next state and calls step(). The last delay is 100
 * ms instead of 500 ms. Counting from the first step() call, the bubble shows at 500 ms and its
 * text animates at 1000 ms. At 1500 ms target 0 is activated and beginViewAnimation(0, 1200, 1)
 * starts. The button appears at 1600 ms, and its click hides the view.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

@SuppressLint("ViewConstructor")
public class TutorialGameStatus2 extends TutorialBubbleView {

	/**
	 * Mutable static read by the constructor and handed to the base view together with the
	 * tutorial id.
	 */
	public static int SEEN_TIME = 1;
	
	private Handler handler;
	private int state = 0;
	
	public TutorialGameStatus2(final Context context, final boolean enabled, final AnimationFactory.VisibilityListener visibilityListener) {
		super(context, TUTORIAL_ID_GAME_STATUS_2, SEEN_TIME, enabled, visibilityListener);
		
		handler = new Handler();
		
		String txt = context.getResources().getString(R.string.tut_tactic_opp_moves);
		addSpeechBubble(new TutorialSpeechBubble(txt, TutorialSpeechBubble.Alignment.BOTTOM, 0));
	}
	
	public void step() {
		switch(state) {
		case 0:
			handler.postDelayed(tutorialStep1, 500);
			break;
		case 1:
			handler.postDelayed(tutorialStep2, 500);
			break;
		case 2:
			handler.postDelayed(tutorialStep3, 500);
			break;
		case 3:
			// Shorter than the other delays, so the button follows the view animation's start
			// after only 100 ms.
			handler.postDelayed(tutorialStep4, 100);
			break;
		}
		// A repeated step() before the posted runnable fires sees -1, which has no case, and so
		// does not queue the step twice.
		state = -1;
	}
	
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
		beginViewAnimation(0, 1200, 1);
		state = 3; step();
	}};
	private final Runnable tutorialStep4 = new Runnable() { @Override public void run() {
		beginButtonAnimation(new OnClickListener() {
			public void onClick(View v) {
				state = 4;
				hide();
			}
		});
	}};
	
}
