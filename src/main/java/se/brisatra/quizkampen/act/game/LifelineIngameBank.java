/*
 * An in-game coin bank that is 25.8% of the available width, with its height taken from the bank
 * image's aspect ratio. Its background is a state list of two tinted masks and switches to the
 * cost tint while the custom not-afford state is set. setNotAfford flashes that tint for 200 ms
 * through a posted runnable, and resetState clears it at once and drops any pending reset. The
 * view starts gone, slides in and out from the top, and animateOut also clears the state and
 * ignores repeats until the next animateIn.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.CountDownTimer;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineIngameBank extends FrameLayout {
	public int width;
	public int height;

	private boolean isAnimatedOut;
	private FrameLayout warningTriangle;
	private FeoAutoFitTextView2 coinsTextView;
	private boolean isNotAfford;
	private final static int[] STATE_COST = {R.attr.state_not_afford};
	/**
	 * Posted by setNotAfford to end the cost tint; removed by resetState and by any repeat call.
	 */
	private final Runnable	resetNotAfford	= new Runnable() {
												@Override
												public void run() {
													isNotAfford = false;
													refreshDrawableState();
												}
											};
	
	public LifelineIngameBank(Context context, final int _availableWidth) {
		super(context);
		// Example: 600 px available gives width 154; with aspect ratio 1.5 the height is 102.
		width = (int) (_availableWidth * 0.2579035f);
		height = (int)(width * (1f/FeoGraphicsHelper.getAspectRatio(context, R.drawable.ingame_bank)));
		
		Drawable prepState = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ingame_bank_alpha, R.drawable.ingame_bank,
				QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
		
		Drawable costState = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.ingame_bank_alpha, R.drawable.ingame_bank,
				QkColorHelper.colorFromResource(context, R.color.lifelineCostColor));
		
		StateListDrawable bg = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches, so the wild card must come last
		// as the fallback, or it would always win.
		bg.addState(STATE_COST, costState);
		bg.addState(StateSet.WILD_CARD, prepState);
		setBackgroundDrawable(bg);
		
		coinsTextView = new FeoAutoFitTextView2(context);
		FeoGraphicsHelper.addMiguelStyle1(coinsTextView);
		coinsTextView.setSingleLine(true);
		coinsTextView.setGravity(Gravity.CENTER);
		coinsTextView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		coinsTextView.setTextColor(getResources().getColor(R.color.lifelineBankText));
		int coinsTextViewWidth = (int)(width*0.35064936f);
		// The text box is about 35% of the width and 36% of the height, placed from 52% across and
		// a third down.
		int coinsTextViewHeight = (int)(height*0.35897437f);

		int coinsTextViewLeft = (int)(width*0.5194805f);
		int coinsTextViewTop = (int)(height*(1f/3f));

		FrameLayout.LayoutParams coinsTextViewParams = new LayoutParams(coinsTextViewWidth, coinsTextViewHeight);
		coinsTextViewParams.setMargins(coinsTextViewLeft, coinsTextViewTop, 0, 0);
		coinsTextViewParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		addView(coinsTextView, coinsTextViewParams);
		
		// Hidden until animateIn.
		this.setVisibility(View.GONE);
	}
	
	public void addWarningTriangle(OnClickListener _listener) {
		if (warningTriangle == null) {
			warningTriangle = new FrameLayout(getContext());
			warningTriangle.setBackgroundResource(R.drawable.bank_warning);

			int triangleHeight = (int) (height * (0.5f));
			FrameLayout.LayoutParams triangleParams = new FrameLayout.LayoutParams(triangleHeight, triangleHeight);
			// Uses START where LifelineBankView uses LEFT, so in right-to-left layouts the
			// triangle sits at the right.
			triangleParams.gravity = Gravity.START | Gravity.TOP;
			warningTriangle.setOnClickListener(_listener);
			addView(warningTriangle, triangleParams);
		}
	}
	
	public void animateIn() {
		isAnimatedOut = false;
		AnimationFactory.slideIn(this, AnimationDirection.TOP, 500);
	}

	public void animateOut() {
		if (!isAnimatedOut) {
			isAnimatedOut = true;
			resetState();
			AnimationFactory.slideOut(this, AnimationDirection.TOP, 500, View.INVISIBLE);
		}
	}

	public void doCoinRazzle(final int _animationTime, final long _coinsToSubtract, final long _amountOfCoins) {
		new CountDownTimer(_animationTime, 33) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Same stepping as in LifelineBankView: the remaining-time fraction drives
				// interpolate, and onFinish writes the exact final amount.
				long amount = FeoGraphicsHelper.interpolate(millisUntilFinished / (float) _animationTime, _amountOfCoins, _coinsToSubtract);
				if (coinsTextView != null) {
					coinsTextView.setText(amount + "");
				}
			}			
			
			@Override
			public void onFinish() {
				coinsTextView.setText(_amountOfCoins + "");
			}
		}.start();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot reserved here is what mergeDrawableStates fills with STATE_COST.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (isNotAfford) {
			mergeDrawableStates(drawableState, STATE_COST);
		}
		return drawableState;
	}
	
	public void removeWarningTriangle() {
		if (warningTriangle != null) {
			warningTriangle.setOnClickListener(null);
			this.removeView(warningTriangle);
			warningTriangle = null;
		}
	}

	public void resetState() {
		isNotAfford = false;
		refreshDrawableState();
		// Removing the callback keeps a pending reset from firing after an explicit reset.
		removeCallbacks(resetNotAfford);
	}

	public void setNotAfford() {
		isNotAfford = true;
		refreshDrawableState();
		// Dropping the earlier callback restarts the timer, so the cost tint lasts 200 ms after
		// the latest call.
		removeCallbacks(resetNotAfford);
		postDelayed(resetNotAfford, 200);
	}

	public void updateCoinsGUI(User _user, QkSettingsHelper _qkSettings) {
		// Unlike LifelineBankView, there is no null check, so _user must be non-null.
		coinsTextView.setText(String.valueOf(_user.getCurrentCoins(getContext(), _qkSettings)));
	}
	
}
