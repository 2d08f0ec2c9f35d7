/*
 * A coin bank widget whose width comes from a given height and the background image's aspect
 * ratio, with a single-line coin count placed at fixed fractions of that size. With the add option
 * it uses a wider background, moves the text and adds a button that opens the coin store through
 * the supplied interface. A warning triangle can be added and removed at the top left. The count
 * is set either directly from the user or through a timed countdown that steps the shown number.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineBankView extends FrameLayout {
	public FeoAutoFitTextView2 coinsTextView;
	public FrameLayout bankAddButton;
	/**
	 * Derived in init from the height; public so a parent can size its layout params from it.
	 */
	public int width;
	public int height;
	private FrameLayout warningTriangle;
	
	private LifelineBankInterface lifelineBankInterface;
	
	public LifelineBankView(Context context, int _height, boolean _addButton, LifelineBankInterface _lifelineBankInterface) {
		super(context);
		height = _height;
		lifelineBankInterface = _lifelineBankInterface;
		init(_addButton);
	}
	
	@SuppressLint("RtlHardcoded")
	private void init(boolean _addButton) {
	    int xOffset;
	    int yOffset;
	    int bankWidth;
	    int bankHeight;
	    // Text offsets and size are fractions of the background. Example: height 100 and aspect
	    // ratio 3.0 give width 300, a 98 by 22 offset and a 103 by 49 text box.
	    if (_addButton) {
		    float ar = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.bank_bg_add);
			width = (int) (height * ar);
			setBackgroundResource(R.drawable.bank_bg_add);
			xOffset = (int) (width * 0.32686085f);
			yOffset = (int) (height * 0.22772278f);
		    bankWidth =  (int) (width * 0.3462783f);
			bankHeight = (int) (height * (0.4950495f));
	    } else {
		    float ar = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.bank_bg);
			width = (int) (height * ar);
			setBackgroundResource(R.drawable.bank_bg);
			xOffset = (int) (width * 0.4488889f);
			yOffset = (int) (height * 0.22772278f);
		    bankWidth =  (int) (width * 0.47555557f);
			bankHeight = (int) (height * (0.4950495f));
	    }

		// A clickable view consumes touches on it.
		setClickable(true);

		coinsTextView = new FeoAutoFitTextView2(getContext());
		FeoGraphicsHelper.addMiguelStyle1(coinsTextView);
		coinsTextView.setTextColor(getResources().getColor(R.color.lifelineBankText));
		int shadowColor = coinsTextView.getContext().getResources().getColor(R.color.storeTextShadow);
		FeoGraphicsHelper.setShadow(coinsTextView, shadowColor);
		coinsTextView.setMaxLines(1);
		coinsTextView.setGravity(Gravity.CENTER);
		coinsTextView.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));

		FrameLayout.LayoutParams coinsParams = new FrameLayout.LayoutParams(bankWidth, bankHeight);
		coinsParams.setMargins(xOffset, yOffset, 0, 0);
		coinsParams.gravity = Gravity.TOP | Gravity.LEFT;
		addView(coinsTextView, coinsParams);
	    
		if (_addButton) {
			addBankButton();
		}
	}

	@SuppressLint("RtlHardcoded")
	public void addBankButton() {
		Point bitmapSize = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.bank_button);
		float bitmapAspectRatio = bitmapSize.x / (float) bitmapSize.y;
		// The button is 80% of the bank height with a 10% top margin, so it sits centered
		// vertically. Height 100 gives an 80 px button 10 px down, and the right margin is 5% of
		// the button width.
		int heightOfButton = (int)(height * 0.8);
		int widthOfButton = (int)(heightOfButton * bitmapAspectRatio);
		int margin = (int)(height * 0.1);
		bankAddButton = new FrameLayout(getContext());

	    FrameLayout.LayoutParams bankAddButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    bankAddButtonParams.width = widthOfButton;
	    bankAddButtonParams.height = heightOfButton;
	    bankAddButtonParams.gravity = Gravity.RIGHT;
	    bankAddButtonParams.setMargins(0, margin, (int) (widthOfButton * 0.05), 0);
	    
	    bankAddButton.setClickable(true);
	    bankAddButton.setBackgroundResource(R.drawable.add_bank_selector);
	    addView(bankAddButton, bankAddButtonParams);

	    // With a null interface the button is added without a click listener.
	    if (lifelineBankInterface != null) {
		    bankAddButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					lifelineBankInterface.openCoinsStore();
				}
			});
	    }
	}
	
	@SuppressLint("RtlHardcoded")
	public void addWarningTriangle(View.OnClickListener _listener) {
		// Only one triangle is ever added; a repeat call keeps the first listener.
		if (warningTriangle == null) {
			warningTriangle = new FrameLayout(getContext());
			warningTriangle.setBackgroundResource(R.drawable.bank_warning);
			warningTriangle.setContentDescription(getResources().getString(R.string.game_sync_button));

			int triangleHeight = (int) (height * (0.5f));
			FrameLayout.LayoutParams triangleParams = new FrameLayout.LayoutParams(triangleHeight, triangleHeight);
			triangleParams.gravity = Gravity.LEFT | Gravity.TOP;
			warningTriangle.setOnClickListener(_listener);
			addView(warningTriangle, triangleParams);
		}
	}
	
	/**
	 * The timer ticks about every 33 ms for _animationTime ms. Each tick passes the fraction of
	 * time remaining, falling from near 1 toward 0, to interpolate with the final and subtracted
	 * amounts. onFinish then writes the exact final amount, since no tick lands at zero.
	 */
	public void doCoinRazzle(final int _animationTime, final long _coinsToSubtract, final long _amountOfCoins) {
		new CountDownTimer(_animationTime, 33) {

			@Override
			public void onTick(long millisUntilFinished) {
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

	public void removeWarningTriangle() {
		if (warningTriangle != null) {
			// The listener is cleared before removal, and nulling the field lets
			// addWarningTriangle add a new one later.
			warningTriangle.setOnClickListener(null);
			this.removeView(warningTriangle);
			warningTriangle = null;
		}
	}
	
	public void updateCoinsGUI(User _user, QkSettingsHelper _qkSettings) {
		// A null user leaves the shown count unchanged.
		if (_user != null) {
			long coins = _user.getCurrentCoins(getContext(), _qkSettings);

			coinsTextView.setText(String.valueOf(coins));
		}
	}
	
	public interface LifelineBankInterface {
		public void openCoinsStore();
	}
	
}
