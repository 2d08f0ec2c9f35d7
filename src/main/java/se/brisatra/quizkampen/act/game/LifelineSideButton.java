/*
 * Defines one lifeline (tactic) button: a FrameLayout with a tinted background StateListDrawable,
 * an icon with a pressed variant, and a cost image overlaid on top. Two custom drawable states,
 * free and not-affordable, are merged in onCreateDrawableState from the isFree and isNotAfford
 * flags. updateCost sets these flags and the cost artwork, and setNotAfford flashes the
 * not-affordable look for 200 ms through a posted Runnable that reset can cancel. The button
 * starts GONE and is slid in or out from the right, with clickability switched to match.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import java.util.ArrayList;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.views.AnimationFactory;

public class LifelineSideButton extends FrameLayout
{

	public ImageView image;
	public ImageView cost;
	/**
	 * Guards animateButtonOut so it does not restart a slide-out that is already in progress.
	 */
	public boolean isAnimatedOut = false;
	public QkLifelineViewData qkLifelineViewData;
	public static final int ANIMATION_DURATION = 500;
	/**
	 * The height is kept so that updateCost can recompute the icon margins later.
	 */
	private int height;
	
	// used for free tactics
	private static final int[] STATE_FREE = {R.attr.state_free1};
	
	// used when not possible to afford tactic
	private static final int[] STATE_COST = {R.attr.state_not_afford};
	
	// used when button clicked but not possible to afford, resets isNotAfford = false after a short delay
	private final Runnable resetNotAfford = new Runnable()
	{
		@Override
		public void run()
		{
			// This runs on the UI thread after the delay posted in setNotAfford, so the
			// not-affordable look returns to normal.
			isNotAfford = false;
			refreshDrawableState();
		}
	};
	
	/**
	 * Both flags are only read in onCreateDrawableState, so any change to them needs a
	 * refreshDrawableState call before it shows.
	 */
	private boolean isFree;
	private boolean isNotAfford;
	
	public LifelineSideButton(Context context, QkLifelineViewData qkLifelineViewData, int width, int height)
	{
		super(context);
		this.qkLifelineViewData = qkLifelineViewData;
		this.height = height;

		// Product 1 gets dedicated free-button artwork; other products reuse the plain artwork,
		// tinted with the free colour below.
		int buttonFreeWhiteRes = ProductHelper.getProduct(getContext()) == 1 ? R.drawable.powerup_button_free : R.drawable.powerup_button;
		int buttonDownFreeWhiteRes = ProductHelper.getProduct(getContext()) == 1 ? R.drawable.powerup_button_down_free : R.drawable.powerup_button_down;

		// Each background masks its artwork with powerup_button_alpha and tints it: the plain pair
		// uses lifelineFreeColor, the free pair uses lifelineBlueColor and the not-affordable pair
		// uses lifelineCostColor.
		Drawable buttonDefault = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button,
				QkColorHelper.colorFromResource(context, R.color.lifelineFreeColor));
		
		Drawable buttonDown = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_down,
				QkColorHelper.colorFromResource(context, R.color.lifelineFreeColor));
		
		Drawable buttonFreeDefault = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, buttonFreeWhiteRes, 
				QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));

		Drawable buttonFreeDown = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, buttonDownFreeWhiteRes,
				QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
		
		Drawable buttonNotAffordDefault = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button,
				QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));
		
		Drawable buttonNotAffordDown = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.powerup_button_alpha, R.drawable.powerup_button_down,
				QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));

		StateListDrawable drawable = new StateListDrawable();

		// free button is down
		drawable.addState(new int[] { android.R.attr.state_pressed, R.attr.state_free1 }, buttonFreeDown);

		// button is not afford and down
		drawable.addState(new int[] { android.R.attr.state_pressed, R.attr.state_not_afford }, buttonNotAffordDown);

		// button is just down
		drawable.addState(new int[] { android.R.attr.state_pressed }, buttonDown);

		// free button not pressed
		drawable.addState(new int[] { R.attr.state_free1 }, buttonFreeDefault);
		
		// button is not afford and not pressed
		drawable.addState(new int[] { R.attr.state_not_afford }, buttonNotAffordDefault);
		
		// nothing is selected
		drawable.addState(StateSet.WILD_CARD, buttonDefault);
		
		setBackgroundDrawable(drawable);

		// hidden initially
		setVisibility(View.GONE);
		
		// Elevation is 8% of the height, for example 8 px for a 100 px button, and it is only
		// applied on Lollipop or later for PRODUCT_QUIZKAMPEN.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN)
		{
			ViewCompat.setElevation(this, height * .08f );
			setOutlineProvider(new RectangleOutlineProvider(width, height));
		}

		// The icon must be added first, because addLifelineCost reads image.getContext() and image
		// would still be null otherwise.
		addLifelineIcon(qkLifelineViewData, width, height);
		addLifelineCost();
	}

	private void addLifelineCost()
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		
		cost = new ImageView(image.getContext());

		params.gravity = Gravity.BOTTOM;
		
		addView(cost, params);
	}

	private void addLifelineIcon(QkLifelineViewData qkLifelineViewData, int width, int height)
	{
		int normal = qkLifelineViewData.getNormalImage();
		int pressed = qkLifelineViewData.getPressedImage();
		StateListDrawable imageStateListDrawable = new StateListDrawable();
		imageStateListDrawable.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(pressed));
		imageStateListDrawable.addState(StateSet.WILD_CARD, getResources().getDrawable(normal));

		image = new ImageView(getContext());
		image.setImageDrawable(imageStateListDrawable);
		image.setScaleType(ScaleType.FIT_CENTER);
		
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With a height of 100, the icon gets a 5 px top margin and a 15 px bottom margin, which
		// leaves the lower area to the cost image.
		imageParams.setMargins(0, (int) (height * 0.05f), 0, (int) (height * 0.15f));

		addView(image, imageParams);
	}
	
	private Drawable getDrawableForCoinAmount(@NonNull Context context, int coins)
	{
		Resources resources = context.getResources();
		// The resource name is built from the coin count, for example "powerup_button_coin3" for
		// 3. getIdentifier returns 0 when no such drawable exists, and the code then falls back to
		// coin1.
		int resId = context.getResources().getIdentifier("powerup_button_coin" + coins, "drawable", context.getPackageName());
		if(resId == 0){
			resId = R.drawable.powerup_button_coin1;
		}
		return resources.getDrawable(resId);
	}
	
	public void animateButtonIn()
	{
		// There is no guard here, so each call restarts the slide-in and clears isAnimatedOut.
		isAnimatedOut = false;
		AnimationFactory.slideIn(this, AnimationDirection.RIGHT, ANIMATION_DURATION);
		setClickable(true);
	}

	public void animateButtonOut()
	{
		if (!isAnimatedOut)
		{
			isAnimatedOut = true;
			AnimationFactory.slideOut(this, AnimationDirection.RIGHT, ANIMATION_DURATION, View.INVISIBLE);
			setClickable(false);
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{

		// The two extra slots make room for both custom states; mergeDrawableStates writes into
		// those spare slots in the array.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		if (isFree)
		{
			mergeDrawableStates(drawableState, STATE_FREE);
		}

		if (isNotAfford)
		{
			mergeDrawableStates(drawableState, STATE_COST);
		}

		return drawableState;
	}
	
	public void reset()
	{
		// This only cancels a pending reset; it leaves isNotAfford as it is.
		removeCallbacks(resetNotAfford);
	}
	
	/**
	 * Show negative feedback to user by controlling the drawable state of the button
	 */
	public void setNotAfford()
	{
		isNotAfford = true;
		
		refreshDrawableState();
		
		// Removing the callback before posting means that repeated taps restart the 200 ms window,
		// instead of an earlier callback clearing the state early.
		removeCallbacks(resetNotAfford);
		
        postDelayed(resetNotAfford, 200l);
	}
	
	public void updateCost(ArrayList<Integer> freeTactics)
	{
		// An entry above 0 at index 0 makes every tactic free. The list needs at least type + 1
		// entries, and a null element fails when it is unboxed.
		if (freeTactics.get(qkLifelineViewData.type) > 0 || freeTactics.get(0) > 0) // tactic is free
		{
			cost.setImageDrawable(getResources().getDrawable(R.drawable.powerup_button_coin0));
			if (ProductHelper.getProduct(getContext()) == 1)
			{
				((FrameLayout.LayoutParams) image.getLayoutParams()).setMargins(0, (int) (height * 0.3f), 0, 0);
			}
			isFree = true;
			isNotAfford = false;
		}
		else
		{
			// The coin count is truncated to an int before the drawable name is built.
			cost.setImageDrawable(getDrawableForCoinAmount(cost.getContext(), (int) qkLifelineViewData.coins));
			if (ProductHelper.getProduct(getContext()) == 1)
			{
				((FrameLayout.LayoutParams) image.getLayoutParams()).setMargins(0, (int) (height * 0.05f), 0, (int) (height * 0.15f));
			}
			isFree = false;
			isNotAfford = false;
		}
		
		refreshDrawableState();
	}
	



	private class RectangleOutlineProvider extends ViewOutlineProvider
	{
		private float height;
		private float width;

		private RectangleOutlineProvider(float width, float height)
		{
			super();
			this.width = width;
			this.height = height;
		}

		@Override
		public void getOutline(View view, Outline outline)
		{
			// The corner radius scales with the height; for example, a height of 202 gives a
			// radius of about 14 px.
			float radius = 0.06930693f * height;
			Log.d("TESTER", "Radius was : " + radius);
			// The outline uses the width and height passed to the constructor, not the view's
			// current measured size.
			outline.setRoundRect(0, 0, (int) width, (int) height, radius);
		}

	}
}
