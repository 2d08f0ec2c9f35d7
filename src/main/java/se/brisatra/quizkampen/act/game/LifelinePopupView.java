/*
 * A popup panel with a title bar, whose height comes from the popup width and the title image's
 * aspect ratio. The bar is tinted with a color through a mask drawable and holds a centered
 * single-line title text and a close button at the right. Content views go below the bar.
 * Construction order matters: addPopupTitle sets popupTitleHeight and popupTitleWrapper, and
 * addCloseButton reads both.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelinePopupView extends RelativeLayout {
	public GradientDrawable popupBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFFF5F5F5, 0xFFEFEFEF});
	protected FrameLayout	popupTitleWrapper;
	public FrameLayout		popupCloseButton;
	public int				popupWidth;
	/**
	 * Set by addPopupTitle; LifelinePopupAndCoinsView also uses it as the bank height.
	 */
	public int				popupTitleHeight;
	private FeoAutoFitTextView2	namePopupText;
	public int				titleBgColor;
	
	public LifelinePopupView(Context context, int width) {
		this(context, width, QkColorHelper.colorFromResource(context, R.color.lifelineBlueColor));
	}
	
	public LifelinePopupView(Context context, int width, int _bgColor) {
		super(context);
		// Must be set before addPopupTitle, which reads it for the tint.
		titleBgColor = _bgColor;
		
		popupWidth = width;
		
		addPopupTitle();
		addCloseButton();
	}

	public void addCloseButton() {
		Point bitmapSize = FeoGraphicsHelper.getBitmapSize(getContext(), R.drawable.popup_close_button);
		float bitmapAspectRatio = bitmapSize.x / (float) bitmapSize.y;
		// The close button is as tall as the title bar, with its width from the button bitmap's
		// aspect ratio.
		int widthOfButton = (int) (popupTitleHeight * bitmapAspectRatio);
		popupCloseButton = new FrameLayout(getContext());
		popupCloseButton.setClickable(true);
		popupCloseButton.setBackgroundResource(R.drawable.popup_close_selector);

		FrameLayout.LayoutParams popupCloseButtonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupCloseButtonParams.width = widthOfButton;
		popupCloseButtonParams.height = popupTitleHeight;
		popupCloseButtonParams.gravity = Gravity.RIGHT;
		popupTitleWrapper.addView(popupCloseButton, popupCloseButtonParams);
	}

	public void addDescriptionView(View _view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.width = popupWidth;
		// Every added view anchors to the title, so several calls stack on top of each other
		// rather than one under another.
		params.addRule(BELOW, popupTitleWrapper.getId());
		this.addView(_view, params);
	}

	public void addPopupTitle() {
		// Height is width divided by the title aspect ratio; a 310 px popup with ratio 5.0 gives
		// 62.
		popupTitleHeight = (int) (popupWidth * (1.0 / (FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_title))));
		popupTitleWrapper = new FrameLayout(getContext());
		Drawable maskDrawable = FeoGraphicsHelper.getMaskDrawable(getContext(), R.drawable.popup_title_alpha, R.drawable.popup_title, titleBgColor);
		popupTitleWrapper.setBackgroundDrawable(maskDrawable);
		
		RelativeLayout.LayoutParams popupTitleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupTitleParams.height = popupTitleHeight;
		popupTitleParams.width = popupWidth;

		// A fixed id is needed so the BELOW rules in addDescriptionView can anchor to the title.
		popupTitleWrapper.setId(51325236);

		// The title text takes 71% of the width and 75% of the bar height, with 10% of that width
		// as padding on each side; a 310 px popup gives 221 px text and 22 px padding.
		int nameWidth = (int) (popupWidth * 0.7129032f);
		int nameHeight = (int) (popupTitleHeight * 0.75f);
		namePopupText = new FeoAutoFitTextView2(getContext());
		namePopupText.setMaxLines(1);
		namePopupText.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
		int margin = (int) (nameWidth * 0.1f);
		namePopupText.setPadding(margin, 0, margin, 0);
		FeoGraphicsHelper.addPopupStyle(namePopupText);
		namePopupText.setGravity(Gravity.CENTER);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams (nameWidth, nameHeight);
		params.gravity = Gravity.CENTER;
		popupTitleWrapper.addView(namePopupText, params);
		addView(popupTitleWrapper, popupTitleParams);
	}
	
	public void setPopupTitle(String _ct) {
		// The text is shown in upper case using the default locale, and a null argument throws.
		namePopupText.setText(_ct.toUpperCase());
	}
}
