/*
 * A button that pops in and out with a bouncing scale-and-fade animation over 500 ms. It starts
 * hidden and shrunk. animateIn stops any shrink and plays the grow set, and the button becomes
 * clickable only when that set ends. animateOut runs the shrink set once until the next animateIn
 * and disables clicks at once. Its listener returns the button to the hidden, zero-scale state
 * when the shrink ends or is cancelled.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import se.brisatra.quizkampen.views.ShrinkButton;

public class LifelineAnswerButton extends ShrinkButton {
	final Animator.AnimatorListener inAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			// Visibility is set at the start so the button shows while it grows.
			setVisibility(View.VISIBLE);
			requestLayout();
		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			LifelineAnswerButton.this.setClickable(true);
			requestLayout();
		}

		@Override
		public void onAnimationCancel(Animator animation) {

		}
	};
	final Animator.AnimatorListener outAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			reset();
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			// A cancelled shrink also resets, so the button never stays half-shrunk.
			reset();
		}
	};
	/**
	 * Guards animateOut so repeated calls do not restart the shrink.
	 */
	private boolean isAnimatedOut;
	private AnimatorSet inAnimation;
	private AnimatorSet outAnimation;

	public LifelineAnswerButton(Context _context) {
		super(_context);

		// Puts the view in the same state the in animation starts from: gone, scale 0, alpha 0.
		reset();

		inAnimation = new AnimatorSet();
		inAnimation.playTogether(
			ObjectAnimator.ofFloat(this, "scaleX", new float[] {0, 1}),
			ObjectAnimator.ofFloat(this, "scaleY", new float[] {0, 1}),
			ObjectAnimator.ofFloat(this, "alpha", new float[] {0, 1}));
		inAnimation.addListener(inAnimatorListener);
		inAnimation.setInterpolator(new BounceInterpolator());

		inAnimation.setDuration(500);

		outAnimation = new AnimatorSet();
		outAnimation.playTogether(
			ObjectAnimator.ofFloat(this, "scaleX", new float[] {1, 0}),
			ObjectAnimator.ofFloat(this, "scaleY", new float[] {1, 0}),
			ObjectAnimator.ofFloat(this, "alpha", new float[] {1, 0}));
		outAnimation.addListener(outAnimatorListener);
		outAnimation.setInterpolator(new BounceInterpolator());
		outAnimation.setDuration(500);
	}

	public void animateIn() {
		isAnimatedOut = false;
		// The cancel must come before setVisibility, because the out listener's cancel callback
		// calls reset, which hides the view.
		outAnimation.cancel();
		setVisibility(View.VISIBLE);
		inAnimation.start();
	}

	public void animateOut() {
		if (!isAnimatedOut) {
			isAnimatedOut = true;
			// The in listener's cancel callback does nothing, so the button stays non-clickable
			// after this.
			inAnimation.cancel();
			outAnimation.start();
			setClickable(false);
		}
	}

	public void reset() {
		setVisibility(View.GONE);
		ViewHelper.setScaleX(this, 0f);
		ViewHelper.setScaleY(this, 0f);
		ViewHelper.setAlpha(this, 0f);

	}
	
}
