/*
 * Shows tutorial speech bubbles one at a time over the screen, with an avatar and an OK button,
 * and adds looping arrow hints that point at the tutorial targets. Callers fill the bubble list
 * with addSpeechBubble. showBubble(id) then builds a fresh bubble, slides out the previous one and
 * slides the new one in. beginTextAnimation and beginButtonAnimation later fade in the text and
 * the button that showBubble created, so they must follow it. beginTryAnimation and
 * beginViewAnimation add arrows that pulse forever; their animators are kept so remove() can stop
 * them. A static flag, set by showBubble and cleared on removal, is shared by all instances.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

@SuppressLint("ViewConstructor")
public class TutorialBubbleView extends TutorialView {

	/**
	 * Milliseconds for each bubble slide; also the delay before the bubble body follows its
	 * wrapper in.
	 */
	public static final int ANIMATION_DURATION = 500;
	/**
	 * Static, so one flag answers isShowing for every instance.
	 */
	private static boolean IS_SHOWING = false;
	/**
	 * Arrow sides for beginViewAnimation; each picks a rotation of the arrow image and a gravity
	 * and margin for its wrapper.
	 */
	public static final int ARROW_LEFT = 0;
	public static final int ARROW_RIGHT = 1;
	public static final int ARROW_TOP = 2;
	public static final int ARROW_BOTTOM = 3;
	private int cornerRadius;
	/**
	 * Indexed by bubble id in showBubble, so the order of addSpeechBubble calls defines the ids.
	 */
	public ArrayList<TutorialSpeechBubble> tutorialSpeechBubbles = new ArrayList<>();
	/**
	 * Recreated for every bubble; kept so beginButtonAnimation can reveal it and the next
	 * showBubble can detach its listener.
	 */
	private ImageShrinkTitleButton2 gotIt;
	private FrameLayout wrapper;
	public int width;
	private LinearLayout titleTextWrapper;
	private ImageView avatarView;
	/**
	 * -1 means no bubble has been shown yet, so there is nothing to slide out.
	 */
	public int activeBubbleId = -1;
	private LinearLayout viewItWrapper;
	/**
	 * When positive, replaces the computed bottom margin for bottom-aligned bubbles.
	 */
	private int bottomMargin;
	/**
	 * Looping animators never end on their own, so each one is kept here for remove() to cancel.
	 */
	private final ArrayList<ValueAnimator> repeatingAnimators = new ArrayList<>();
	
	public TutorialBubbleView(Context context, int leftMargin, int topMargin, boolean animate, AnimationFactory.VisibilityListener visibilityListener) {
		super(context, leftMargin, topMargin, animate, visibilityListener);
		// The bubble is 82.5% of the overlay width, e.g. 400 gives 400 - 70 = 330.
		width = bounds.width() - (int) ((float)bounds.width() * 0.175f);
	}
	
	/**
	 * startOffset delays the slide in milliseconds; fillAfter keeps the view at its end position
	 * once the slide finishes.
	 */
	private void animateBubbleIn(final View view, int startOffset) {
		final Animation inAnimation;
		if (FeoGraphicsHelper.isRTL(getContext())) {
			inAnimation = AnimationFactory.inFromRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
		} else {
			inAnimation = AnimationFactory.inFromLeftAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
		}
		inAnimation.setStartOffset(startOffset);
		inAnimation.setFillAfter(true);
		inAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
		// Made visible first because showBubble creates these views as GONE.
		view.setVisibility(View.VISIBLE);
		// Cancels any running animation so the two do not compete for the view.
		Animation currentAnimation = view.getAnimation();
		if (currentAnimation != null) {
			currentAnimation.cancel();
		}
		view.startAnimation(inAnimation);
	}
	
	/**
	 * On older Android versions the view is removed at once; otherwise it slides out and is
	 * removed when the slide ends.
	 */
	private void animateBubbleOut(final View view) {
		if (isOldAndroid()) {
			removeView(view);
		} else { 
			final Runnable removeViewRunnable = new RemoveViewRunnable(view);
			final Animation outAnimation;
			if (FeoGraphicsHelper.isRTL(getContext())) {
				outAnimation = AnimationFactory.outToRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
			} else {
				outAnimation = AnimationFactory.outToRightAnimation(ANIMATION_DURATION, new AccelerateDecelerateInterpolator());
			}
			outAnimation.setFillAfter(true);
			outAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted so it runs after this callback rather than inside it;
					// with no handler the view is detached and nothing is posted.
					if (getHandler() != null) {
						getHandler().post(removeViewRunnable);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
				
			});
			view.setVisibility(View.VISIBLE);
			Animation currentAnimation = view.getAnimation();
			if (currentAnimation != null) {
				currentAnimation.cancel();
			}
			view.startAnimation(outAnimation);
		}
	}

	public void addSpeechBubble(TutorialSpeechBubble tutorialSpeechBubble) {
		tutorialSpeechBubbles.add(tutorialSpeechBubble);
	}

	/**
	 * Requires showBubble to have run, since that creates gotIt. The button starts transparent,
	 * fades in over 500 ms and gets the listener.
	 */
	public void beginButtonAnimation(View.OnClickListener onClickListener) {
		ViewHelper.setAlpha(gotIt, 0f);
		gotIt.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(gotIt)
		.setDuration(500)
		.alpha(1f);
		gotIt.setOnClickListener(onClickListener);
	}

	/**
	 * showBubble leaves the text at alpha 0; this fades it in over one second.
	 */
	public void beginTextAnimation() {
		ViewPropertyAnimator.animate(titleTextWrapper)
		.setDuration(1000)
		.alpha(1f);
	}
	
	public void beginTryAnimation(int tutorialTargetId) {
		
		final TutorialTarget tutorialTarget = tutorialTargets.get(tutorialTargetId);
		
		// With no target for this id, no hint is added.
		if (tutorialTarget == null) {
			return;
		}
		
		// The offset is negative, so in a left-to-right layout the hint swings left of its rest
		// position and back; RTL flips the sign below.
		final int animationOffset = - DpHelper.asIntPixels(20f, getContext());
		int iconSize = (int) getResources().getDimension(R.dimen.qk_try_arrow_side);
		int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
		int padding = DpHelper.dipsToIntPixels(7f, getContext());
		
		final LinearLayout tryWrapper = new LinearLayout(getContext());
		tryWrapper.setOrientation(LinearLayout.HORIZONTAL);
		
		TextView titleTextView = new TextView(getContext());
		titleTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		titleTextView.setTextColor(Color.WHITE);
		titleTextView.setText(getResources().getString(R.string.tut_try_it_out));
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.tutorial_arrow);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				iconSize);
		imageViewParams.gravity = Gravity.CENTER_VERTICAL;
		se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), imageViewParams, padding, 0, 0, 0);

		// In right-to-left layouts the arrow comes before the text.
		if (FeoGraphicsHelper.isRTL(getContext())) {
			tryWrapper.addView(imageView, imageViewParams);
			tryWrapper.addView(titleTextView, titleParams);
		} else {
			tryWrapper.addView(titleTextView, titleParams);
			tryWrapper.addView(imageView, imageViewParams);
		}
		
		FrameLayout.LayoutParams wrapperLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		wrapperLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		
		int width =	tutorialTarget.bounds.width();
		// Anchored top-right: the right margin equals the target width, and the top margin centres
		// the icon on the target, e.g. top 200, height 80, icon 40 gives 200 + 40 - 20 = 220.
		wrapperLayoutParams.setMargins(0,
				tutorialTarget.bounds.top + tutorialTarget.bounds.height() / 2 - iconSize / 2,
				width,
				0);
		
		ViewHelper.setAlpha(tryWrapper, 0f);
		addView(tryWrapper, wrapperLayoutParams);
		ViewPropertyAnimator.animate(tryWrapper)
		.setDuration(500)
		.alpha(1f);
		
		// Runs 0 to 1 in 500 ms and then reverses, forever, so one full swing takes a second.
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
		valueAnimator.setDuration(500);
		valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
		valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            final float progress = (float) animation.getAnimatedValue();
	            final float landingSpaceOffset = animationOffset * progress;
	            final int direction = FeoGraphicsHelper.isRTL(getContext()) ? -1 : 1;
	            ViewHelper.setTranslationX(tryWrapper, landingSpaceOffset * direction);
	        }
		});
		repeatingAnimators.add(valueAnimator);
		valueAnimator.start();
		
	}

	public void beginViewAnimation(int arrowPosition, int arrowDropDistance, int orientation) {
		// The box starts at the extremes so the first active target sets it; later targets only
		// widen it.
		Point minPoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
		Point maxPoint = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
		
		for (TutorialTarget tutorialTarget : tutorialTargets) {
			if (tutorialTarget.active) {
				minPoint.x = Math.min(tutorialTarget.bounds.left, minPoint.x);
				minPoint.y = Math.min(tutorialTarget.bounds.top, minPoint.y);
				maxPoint.x = Math.max(tutorialTarget.bounds.right, maxPoint.x);
				maxPoint.y = Math.max(tutorialTarget.bounds.bottom, maxPoint.y);
			}
		}
		
		int iconSize = (int) getResources().getDimension(R.dimen.qk_try_arrow_side);
		
		viewItWrapper = new LinearLayout(getContext());
		viewItWrapper.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// LEFT uses the image as is, RIGHT mirrors it, TOP rotates it 90 degrees and BOTTOM 180;
		// any other value leaves the view empty.
		if (arrowPosition == ARROW_LEFT) {
			imageView.setImageResource(R.drawable.tutorial_arrow);
		} else if (arrowPosition == ARROW_RIGHT) {
			imageView.setImageDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.tutorial_arrow));
		} else if (arrowPosition == ARROW_TOP) {
			imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 90));
		} else if (arrowPosition == ARROW_BOTTOM) {
			imageView.setImageDrawable(FeoGraphicsHelper.rotateDrawable(getContext(), R.drawable.tutorial_arrow, 180));
		}
		
		LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				iconSize);
		imageViewParams.gravity = Gravity.CENTER_VERTICAL;

		viewItWrapper.addView(imageView, imageViewParams);
		
		FrameLayout.LayoutParams wrapperLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if (arrowPosition == ARROW_LEFT) {
			wrapperLayoutParams.gravity = Gravity.TOP | Gravity.END;
		} else if (arrowPosition == ARROW_RIGHT) {
			wrapperLayoutParams.gravity = Gravity.TOP | Gravity.START;
		} else if (arrowPosition == ARROW_TOP) {
			wrapperLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		} else if (arrowPosition == ARROW_BOTTOM) {
			wrapperLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}
		
		// The box width is the end margin for LEFT and the start margin for RIGHT.
		int right = maxPoint.x - minPoint.x;
		int top = minPoint.y;
		int bottom = maxPoint.y;
		// Travel distance: box height minus icon when orientation is 1, otherwise box width minus
		// icon, e.g. a box 200 wide with a 40 icon travels 160.
		int direction = orientation == 1 ? maxPoint.y - minPoint.y - iconSize : maxPoint.x - minPoint.x - iconSize;
		if (arrowPosition == ARROW_LEFT) {
			se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), wrapperLayoutParams, 0, top, right, 0);
		} else if (arrowPosition == ARROW_RIGHT) {
			se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), wrapperLayoutParams, right, top, 0, 0);
		} else if (arrowPosition == ARROW_TOP) {
			// TOP sits above the box by the travel distance plus one icon, e.g. top 500, travel
			// 160, icon 40 gives a top margin of 300.
			se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), wrapperLayoutParams, 0, top - direction - iconSize, 0, 0);
		} else if (arrowPosition == ARROW_BOTTOM) {
			se.brisatra.quizkampen.helpers.ViewHelper.setMarginCompat(getContext(), wrapperLayoutParams, 0, 0, 0, bottom + direction);
		}
		
		ViewHelper.setAlpha(viewItWrapper, 0f);
		addView(viewItWrapper, wrapperLayoutParams);
		
		
		ViewPropertyAnimator.animate(viewItWrapper)
		.setDuration(500)
		.alpha(1f);
		
		ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
		// arrowDropDistance sets the duration of each half swing in milliseconds, not a distance.
		valueAnimator.setDuration(arrowDropDistance);
		valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
		valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
		valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		
		final int animationDirection = direction;
		// Captured now, so a later call that replaces viewItWrapper does not change which view the
		// detach check below looks at.
		final View animatedWrapper = viewItWrapper;
		repeatingAnimators.add(valueAnimator);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	        @Override
	        public void onAnimationUpdate(ValueAnimator animation) {
	            final float progress = (float) animation.getAnimatedValue();
	            // Once its wrapper has left the layout, e.g. after hideViewAnimation, the animator
	            // cancels itself.
	            if (animatedWrapper.getParent() == null) {
	            	animation.cancel();
	            	return;
	            }
	            final float landingSpaceOffset = animationDirection * progress;
	            
	            // Orientation 1 moves the arrow vertically; any other value moves it horizontally.
	            if (orientation == 1) {
	            	ViewHelper.setTranslationY(viewItWrapper, landingSpaceOffset);
	            } else {
	            	ViewHelper.setTranslationX(viewItWrapper, landingSpaceOffset);
	            }
	            
	        }
		});
		valueAnimator.start();
		
	}

	public int bottomMargin() {
		return bottomMargin;
	}

	public void hideViewAnimation() {
		// Hides only the most recent arrow added by beginViewAnimation.
		hideViewAnimation(viewItWrapper);
	}
	
	public void hideViewAnimation(final View wrapper) {
		if (isOldAndroid()) {
			removeView(wrapper);
		}
		final Runnable removeViewRunnable = new RemoveViewRunnable(wrapper);
		// Fades out over 500 ms, then the wrapper is removed through a posted runnable, as in
		// animateBubbleOut.
		ViewPropertyAnimator.animate(wrapper)
		.setDuration(500)
		.alpha(0f)
		.setInterpolator(new AccelerateDecelerateInterpolator())
		.setListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationCancel(Animator animator) {}

			@Override
			public void onAnimationStart(Animator animator) {}

			@Override
			public void onAnimationRepeat(Animator animator) {}

			@Override
			public void onAnimationEnd(Animator animator) {
				if (getHandler() != null) {
					getHandler().post(removeViewRunnable);
				}
			}
		});
		
	}

	@Override
	public void remove() {
		// After the base removal, every looping animator is cancelled and forgotten, then the
		// current bubble is removed.
		super.remove();
		for (ValueAnimator repeatingAnimator : repeatingAnimators) {
			repeatingAnimator.cancel();
		}
		repeatingAnimators.clear();
		removeChildren();
	}
	
	private void removeChildren() {
		// Only the current bubble wrapper is removed here; the showing flag is cleared either way.
		if (wrapper != null) {
			removeView(wrapper);
			wrapper = null;
		}
		setNotShowing();
	}
	
	private static void setNotShowing() {
		IS_SHOWING = false;
	}
	
	public static boolean isShowing() {
		return IS_SHOWING;
	}
	
	/**
	 * Runs the tutorial's next stage. A tutorial with stages overrides this; here there are none.
	 */
	public void step() {
	}

	public void setBottomMargin(int bottomMargin) {
		this.bottomMargin = bottomMargin;
	}
	
	public void showBubble(int bubbleId) {
		// bubbleId indexes tutorialSpeechBubbles, so an id outside the list makes ArrayList.get
		// throw.
		IS_SHOWING = true;
		
		if (activeBubbleId != -1) {
			// The old wrapper slides out and is removed when its slide ends; a new wrapper
			// replaces it at once.
			animateBubbleOut(wrapper);
		}

		activeBubbleId = bubbleId;
		
		wrapper = new FrameLayout(getContext());
		wrapper.setClipChildren(false);
		final TutorialSpeechBubble tutorialSpeechBubble = tutorialSpeechBubbles.get(activeBubbleId);
		// The margin is a fraction of the overlay height, e.g. 0.2 of 1000 gives 200.
		int margin = (int) ((float)bounds.height() * tutorialSpeechBubble.bottomMargin);
		
		FrameLayout.LayoutParams wrapperLayoutParams = new FrameLayout.LayoutParams(
				width, 
				LayoutParams.WRAP_CONTENT);
		
		// Bottom-aligned bubbles use setBottomMargin's value if it is positive; top-aligned ones
		// always use the fraction.
		if (tutorialSpeechBubble.alignment == TutorialSpeechBubble.Alignment.BOTTOM) {
			wrapperLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			wrapperLayoutParams.setMargins(0,
					0, 0, bottomMargin > 0 ? bottomMargin : margin);
		} else {
			wrapperLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			wrapperLayoutParams.setMargins(0,
					margin, 0, 0);
		}

		addView(wrapper, wrapperLayoutParams);
		
		// All sizes follow the bubble width; at 330 they give padding 33, top padding 24, avatar
		// 92, button 110 and triangle height 37.
		int padding = (int) ((float)width * 0.1f);
		int paddingTop = (int) ((float)width * 0.075f);
		int avatarSize = (int) ((float)width * 0.28f);
		int buttonSize = (int) ((float)avatarSize * 1.2f);
		int triangleHeight = (int) ((float)width * 0.115f);
		
		TextView textView = new TextView(getContext());
		textView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_large));
		
		textView.setText(tutorialSpeechBubble.text);
		titleTextWrapper = new LinearLayout(getContext());
		titleTextWrapper.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		ViewHelper.setAlpha(titleTextWrapper, 0f);
		
		int actualPaddingTop = paddingTop;
		// A titleId of 0 means no title image; with one, the image is half the avatar size and the
		// top padding is halved.
		if (tutorialSpeechBubble.titleId != 0) {
			ImageView imageView = new ImageView(getContext());
			imageView.setImageResource(tutorialSpeechBubble.titleId);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			imageViewLayoutParams.height = (int) ((float)avatarSize * 0.5f);
			titleTextWrapper.addView(imageView, imageViewLayoutParams);
			actualPaddingTop /= 2;
		}
		
		titleTextWrapper.addView(textView, textViewLayoutParams);
		titleTextWrapper.setPadding(padding, actualPaddingTop, padding, paddingTop);
		
		FrameLayout speechBubbleFrameLayout = new FrameLayout(getContext());
		int triangleWidth = (int) getResources().getDimension(R.dimen.qk_tut_triangle_height);
		// As a background, the drawable's getPadding adds the tail height as bottom padding, so
		// the text stays in the body.
		speechBubbleFrameLayout.setBackgroundDrawable(new BubbleShapeDrawable(0.15f, triangleWidth));
		
		android.widget.FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		titleLayoutParams.gravity = Gravity.TOP;
		speechBubbleFrameLayout.addView(titleTextWrapper, titleLayoutParams);
		
		
		FrameLayout.LayoutParams speechBubbleFrameLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		speechBubbleFrameLayoutParams.gravity = Gravity.BOTTOM;
		FrameLayout speechWrapper = new FrameLayout(getContext());
		speechWrapper.addView(speechBubbleFrameLayout);
		// Lifts the bubble by triangleHeight above the wrapper bottom, where the avatar and button
		// are anchored.
		speechWrapper.setPadding(0, 0, 0, triangleHeight);
		wrapper.addView(speechWrapper, speechBubbleFrameLayoutParams);
		
		FrameLayout.LayoutParams avatarLayoutParams = new FrameLayout.LayoutParams(
				avatarSize, 
				avatarSize);
		avatarView = new ImageView(getContext());
		avatarView.setImageResource(R.drawable.help_avatar_new);
		avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		avatarLayoutParams.setMargins(0, 0, 0, 0);
		avatarLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		wrapper.addView(avatarView, avatarLayoutParams);
		
		// Detaches the previous button's listener before a new button replaces it.
		if (gotIt != null) {
			gotIt.setOnClickListener(null);
		}
		String title = getContext().getResources().getString(R.string.general_ok);
		gotIt = new ImageShrinkTitleButton2(getContext(), title, null, buttonSize, R.drawable.green_button_selector, R.drawable.game_green_button_medium_down, true);
		gotIt.addGreenStyle();
		// The layout uses the size the button reports for itself.
		FrameLayout.LayoutParams gotItLayoutParams = new FrameLayout.LayoutParams(
				gotIt.width,
				gotIt.height);
		// Right margin is 10% of the button width.
		gotItLayoutParams.setMargins(0, 
				0,
				(int)((float)gotIt.width * 0.1f), 
				0);
		gotItLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		wrapper.addView(gotIt, gotItLayoutParams);
		
		// Wrapper, button and bubble start hidden; animateBubbleIn reveals the wrapper and bubble,
		// while the button stays GONE until beginButtonAnimation.
		wrapper.setVisibility(View.GONE);
		gotIt.setVisibility(View.GONE);
		speechBubbleFrameLayout.setVisibility(View.GONE);
		
		// The wrapper slides in at once and the bubble body follows one slide later; the text
		// stays transparent until beginTextAnimation.
		animateBubbleIn(wrapper, 0);
		animateBubbleIn(speechBubbleFrameLayout, ANIMATION_DURATION);
	}

}
