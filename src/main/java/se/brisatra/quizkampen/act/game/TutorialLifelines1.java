/*
 * Runs a two-bubble tutorial in two phases, driven by a Handler. Each step() call posts the
 * runnable for the current state, and each runnable advances the state and calls step() again,
 * except the button step, which waits for a click. Phase one shows bubble 0, activates targets 0
 * to 2 and animates them, then shows a button. The click starts phase two, which swaps to bubble
 * 1, keeps only target 0 active, starts the try animation and lets a click on the target close the
 * tutorial.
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
public class TutorialLifelines1 extends TutorialBubbleView {

	public static int SEEN_TIME = 1;

	private int state = 0;
	private Handler handler;

	private final Runnable tutorialStep1 = new Runnable() { @Override public void run() {
		showBubble(0);
		state = 1; step();
	}};
	private final Runnable tutorialStep2 = new Runnable() { @Override public void run() {
		beginTextAnimation();
		// Closing on a target click is turned off while all three targets are lit and the button
		// is pending, and tutorialStep6 turns it back on.
		setCloseOnClickTarget(false);
		state = 2; step();
	}};
	/**
	 * Uses state 21 as an extra step between 2 and 3, so the button step that comes after it still
	 * sets state 3.
	 */
	private final Runnable tutorialStep2_1 = new Runnable() { @Override public void run() {
		setTargetActive(0, true);
		setTargetActive(1, true);
		setTargetActive(2, true);
		beginViewAnimation(0, 2500, 1);
		state = 21; step();
	}};
	private final Runnable tutorialStep3 = new Runnable() { @Override public void run() {
		beginButtonAnimation(new OnClickListener() {
			public void onClick(View v) {
				// The click moves the chain on instead of hiding the view, so phase two starts 10
				// ms later.
				state = 3; step();
			}
		});
	}};
	private final Runnable tutorialStep4 = new Runnable() { @Override public void run() {
		// Removes the phase-one view animation before bubble 1 replaces bubble 0.
		hideViewAnimation();
		showBubble(1);
		state = 4; step();
	}};
	private final Runnable tutorialStep5 = new Runnable() { @Override public void run() {
		beginTextAnimation();
		state = 5; step();
	}};
	private final Runnable tutorialStep6 = new Runnable() { @Override public void run() {
		setTargetActive(1, false);
		setTargetActive(2, false);
		beginTryAnimation(0);
		setCloseOnClickTarget(true);
		// 6 has no case in step(), so this is the last automatic step.
		state = 6; step();
	}};

	public TutorialLifelines1(final Context context, final boolean enabled, final AnimationFactory.VisibilityListener visibilityListener) {
		super(context, TUTORIAL_ID_LIFELINES_1, SEEN_TIME, enabled, visibilityListener);

		handler = new Handler();

		String txt = context.getString(R.string.tut_tactic_3_moves);
		addSpeechBubble(new TutorialSpeechBubble(txt, TutorialSpeechBubble.Alignment.BOTTOM, 0));

		String txt2 = context.getString(R.string.tut_ll_use_5050);
		addSpeechBubble(new TutorialSpeechBubble(txt2, TutorialSpeechBubble.Alignment.BOTTOM, R.drawable.tutorial_powerup_icon_1));
	}

	@Override
	public void step() {
		// Delays vary by step. From the first call: bubble 0 at 500 ms, text at 1500 ms, targets
		// at 2500 ms, button at 3100 ms. After the click: bubble 1 at 10 ms, text at 510 ms, try
		// animation at 1110 ms.
		switch(state) {
			case 0:
				handler.postDelayed(tutorialStep1, 500);
				break;
			case 1:
				handler.postDelayed(tutorialStep2, 1000);
				break;
			case 2:
				handler.postDelayed(tutorialStep2_1, 1000);
				break;
			case 21:
				handler.postDelayed(tutorialStep3, 600);
				break;
			case 3:
				handler.postDelayed(tutorialStep4, 10);
				break;
			case 4:
				handler.postDelayed(tutorialStep5, 500);
				break;
			case 5:
				handler.postDelayed(tutorialStep6, 600);
				break;
		}
		// Cleared after posting, so a repeated step() before the runnable fires matches no case
		// and posts nothing.
		state = -1;
	}
}
