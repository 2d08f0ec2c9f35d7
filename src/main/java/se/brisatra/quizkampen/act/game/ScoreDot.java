/*
 * Defines a button whose background drawable switches appearance through four custom states:
 * correct, wrong, regular explanation and video explanation. Each state is backed by a boolean
 * flag. `onCreateDrawableState` merges the flags that are set into the view's state array. Every
 * setter changes a flag and then calls `refreshDrawableState`, which makes Android rebuild the
 * state and redraw the selector.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.widget.Button;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;

public class ScoreDot extends Button {
	/**
	 * From a UI perspective, this class needs to be full of flags we send to its
	 * drawable...
	 */
    public static final int MY_SCORE_ID = 60, OPPONENT_SCORE_ID = 80;
	private static final int[] STATE_CORRECT = { R.attr.state_correct };
	private static final int[] STATE_WRONG = { R.attr.state_wrong };
	private static final int[] STATE_REGULAR_EXPLANATION = { R.attr.state_explanation_regular };
	private static final int[] STATE_VIDEO_EXPLANATION = { R.attr.state_explanation_video };
	private boolean isCorrect = false;
	private boolean isWrong = false;
	private boolean hasRegularExplanation = false;
	private boolean hasVideoExplanation = false;

	/**
	 * Returns the proportions of the grey dot drawable. `RoundStatusView` uses this to work out a
	 * dot's width when no size is given.
	 */
	public static float getAspectRatio(Context mContext) {
		return FeoGraphicsHelper.getAspectRatio(mContext, R.drawable.game_grey_scoredot);
	}

	public ScoreDot(Context mContext) {
		super(mContext);
		int dotDrawable = R.drawable.score_selector;
		// The enterprise product uses a drawable that can also show badges. Every other product
		// uses the plain score selector.
		if (ProductHelper.getProduct(mContext) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			dotDrawable = R.drawable.score_dot_with_badges;
		}
		setBackgroundResource(dotDrawable);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Extra room is requested in the state array because `mergeDrawableStates` copies the
		// custom states into its free slots.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);

		if (isCorrect) {
			mergeDrawableStates(drawableState, STATE_CORRECT);
		}
		if (isWrong) {
			mergeDrawableStates(drawableState, STATE_WRONG);
		}
		if (hasRegularExplanation) {
			mergeDrawableStates(drawableState, STATE_REGULAR_EXPLANATION);
		}
		if (hasVideoExplanation) {
			mergeDrawableStates(drawableState, STATE_VIDEO_EXPLANATION);
		}
		return drawableState;
	}

	/**
	 * Clears the wrong flag so the dot never shows correct and wrong at the same time.
	 */
	public void setCorrect() {
		isWrong = false;
		isCorrect = true;
		refreshDrawableState();
	}

	/**
	 * Explanation flags are only ever turned on here. Nothing in this class clears them.
	 */
	void setHasRegularExplanation() {
		hasRegularExplanation = true;
		refreshDrawableState();
	}

	void setHasVideoExplanation() {
		hasVideoExplanation = true;
		refreshDrawableState();
	}
	/**
	 * Clears the correct flag, mirroring `setCorrect`.
	 */
	public void setWrong() {
		isWrong = true;
		isCorrect = false;
		refreshDrawableState();
	}
}
