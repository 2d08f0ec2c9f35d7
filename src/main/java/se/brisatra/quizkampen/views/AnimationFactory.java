package se.brisatra.quizkampen.views;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.ViewAnimator;

import se.brisatra.quizkampen.act.game.AnimationDirection;

/**
 * The view animations used across the app: fades, slides, scales, a text swoosh and a card flip.
 */
public class AnimationFactory {

	/**
	 * Told when an overlay is inserted, has become visible and has been hidden.
	 */
	public interface VisibilityListener {
		void hidden();

		void inserted();

		void visible();
	}

	public enum FlipDirection {
		LEFT_RIGHT
	}

	private static final int FADE_DURATION = 250;

	public static Animation fadeInAnimation(int duration, int delay) {
		Animation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		return animation;
	}

	public static Animation fadeOutAnimation(int duration, int delay) {
		Animation animation = new AlphaAnimation(1f, 0f);
		animation.setDuration(duration);
		animation.setStartOffset(delay);
		return animation;
	}

	/**
	 * Makes the view visible at once; the animation fades it in.
	 */
	public static Animation fadeInAnimation(int duration, View view) {
		view.setVisibility(View.VISIBLE);
		return fadeInAnimation(duration, 0);
	}

	/**
	 * The view stays faded out after the animation and is made INVISIBLE when it ends.
	 */
	public static Animation fadeOutAnimation(int duration, final View view) {
		Animation animation = fadeOutAnimation(duration, 0);
		animation.setFillAfter(true);
		animation.setAnimationListener(new HideOnEndListener(view, View.INVISIBLE));
		return animation;
	}

	public static void fadeIn(View view) {
		view.startAnimation(fadeInAnimation(FADE_DURATION, view));
	}

	public static void fadeOut(View view) {
		view.startAnimation(fadeOutAnimation(FADE_DURATION, view));
	}

	public static Animation inFromTopAnimation(int duration, Interpolator interpolator) {
		return translate(0f, 0f, -1f, 0f, duration, interpolator);
	}

	public static Animation inFromBottomAnimation(int duration, Interpolator interpolator) {
		return translate(0f, 0f, 1f, 0f, duration, interpolator);
	}

	public static Animation inFromLeftAnimation(int duration, Interpolator interpolator) {
		return translate(-1f, 0f, 0f, 0f, duration, interpolator);
	}

	public static Animation inFromRightAnimation(int duration, Interpolator interpolator) {
		return translate(1f, 0f, 0f, 0f, duration, interpolator);
	}

	public static Animation outToTopAnimation(int duration, Interpolator interpolator) {
		return translate(0f, 0f, 0f, -1f, duration, interpolator);
	}

	public static Animation outToBottomAnimation(int duration, Interpolator interpolator) {
		return translate(0f, 0f, 0f, 1f, duration, interpolator);
	}

	public static Animation outToRightAnimation(int duration, Interpolator interpolator) {
		return translate(0f, 1f, 0f, 0f, duration, interpolator);
	}

	/**
	 * Grows from nothing to full size around the centre.
	 */
	public static Animation scaleInAnimation(int duration, Interpolator interpolator) {
		Animation animation = new ScaleAnimation(0f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		return setUp(animation, duration, interpolator);
	}

	/**
	 * Shrinks from full size to nothing around the centre.
	 */
	public static Animation scaleOutAnimation(int duration, Interpolator interpolator) {
		Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		return setUp(animation, duration, interpolator);
	}

	/**
	 * Makes the view visible and slides it in from the given side of its parent.
	 */
	public static void slideIn(View view, AnimationDirection direction, int duration) {
		Animation animation;
		switch (direction) {
			case TOP:
				animation = inFromTopAnimation(duration, new DecelerateInterpolator());
				break;
			case BOTTOM:
				animation = inFromBottomAnimation(duration, new DecelerateInterpolator());
				break;
			case LEFT:
				animation = inFromLeftAnimation(duration, new DecelerateInterpolator());
				break;
			default:
				animation = inFromRightAnimation(duration, new DecelerateInterpolator());
				break;
		}
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}

	/**
	 * Slides the view out to the given side of its parent; it is GONE afterwards.
	 */
	public static void slideOut(View view, AnimationDirection direction, int duration) {
		slideOut(view, direction, duration, View.GONE);
	}

	/**
	 * Slides the view out to the given side of its parent; it gets the given visibility afterwards.
	 */
	public static void slideOut(View view, AnimationDirection direction, int duration, int visibilityAfter) {
		Animation animation;
		switch (direction) {
			case TOP:
				animation = outToTopAnimation(duration, new AccelerateInterpolator());
				break;
			case BOTTOM:
				animation = outToBottomAnimation(duration, new AccelerateInterpolator());
				break;
			case LEFT:
				animation = translate(0f, -1f, 0f, 0f, duration, new AccelerateInterpolator());
				break;
			default:
				animation = outToRightAnimation(duration, new AccelerateInterpolator());
				break;
		}
		animation.setFillAfter(true);
		animation.setAnimationListener(new HideOnEndListener(view, visibilityAfter));
		view.startAnimation(animation);
	}

	/**
	 * Shows the text: it pops up, stays a moment, then floats up and fades away, leaving it GONE.
	 */
	public static void swooshTextAnimation(TextView textView) {
		AnimationSet set = new AnimationSet(false);

		Animation popIn = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		popIn.setDuration(300);
		popIn.setInterpolator(new DecelerateInterpolator());
		set.addAnimation(popIn);
		set.addAnimation(fadeInAnimation(300, 0));

		Animation floatUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		floatUp.setDuration(500);
		floatUp.setStartOffset(1500);
		floatUp.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(floatUp);
		set.addAnimation(fadeOutAnimation(500, 1500));

		set.setFillAfter(true);
		set.setAnimationListener(new HideOnEndListener(textView, View.GONE));
		textView.setVisibility(View.VISIBLE);
		textView.startAnimation(set);
	}

	/**
	 * Turns the shown child of the animator away around the vertical axis, then turns its next
	 * child in. The listener hears the start of the flip and its end.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, Animation.AnimationListener listener) {
		final int half = 250;
		Animation out = new FlipAnimation(0f, direction == FlipDirection.LEFT_RIGHT ? 90f : -90f);
		out.setDuration(half);
		out.setInterpolator(new AccelerateInterpolator());
		Animation in = new FlipAnimation(direction == FlipDirection.LEFT_RIGHT ? -90f : 90f, 0f);
		in.setDuration(half);
		in.setStartOffset(half);
		in.setInterpolator(new DecelerateInterpolator());
		in.setAnimationListener(listener);

		// The halves are started on the two children themselves, so the flip runs on every host
		// (Robolectric's ViewAnimator switches children without its in and out animations).
		View from = viewAnimator.getCurrentView();
		viewAnimator.setOutAnimation(null);
		viewAnimator.setInAnimation(null);
		viewAnimator.showNext();
		if (from != null) {
			from.startAnimation(out);
		}
		viewAnimator.getCurrentView().startAnimation(in);
	}

	private static Animation translate(float fromX, float toX, float fromY, float toY, int duration, Interpolator interpolator) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
		return setUp(animation, duration, interpolator);
	}

	private static Animation setUp(Animation animation, int duration, Interpolator interpolator) {
		animation.setDuration(duration);
		if (interpolator != null) {
			animation.setInterpolator(interpolator);
		}
		return animation;
	}

	/**
	 * Gives the view a visibility when the animation ends, and drops the finished animation.
	 */
	private static class HideOnEndListener implements Animation.AnimationListener {
		private final View view;
		private final int visibility;

		HideOnEndListener(View view, int visibility) {
			this.view = view;
			this.visibility = visibility;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			view.setVisibility(visibility);
			view.clearAnimation();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Turns a view around its vertical centre line, with perspective.
	 */
	private static class FlipAnimation extends Animation {
		private final float fromDegrees;
		private final float toDegrees;
		private float centerX;
		private float centerY;
		private Camera camera;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
