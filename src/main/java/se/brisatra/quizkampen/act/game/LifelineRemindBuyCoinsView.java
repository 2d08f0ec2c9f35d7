/*
 * Builds the content of a "not enough coins" lifeline popup: a title, a row with a sad avatar and
 * a message, and a pressable buy button with a text label and an overlapping coin image. Every
 * size is a fraction of previewWidth, or of the button size that is itself derived from it. The
 * constructor assembles the whole view tree once and hands it to the LifelinePopupView.
 * getMoreButton is public so callers can attach their own click handling. show and hide slide the
 * popup in or out from the bottom, but only when its GONE state makes that meaningful.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineRemindBuyCoinsView
{

	// scene
	public LifelinePopupView lifelinePopupView;

	// getmore
	public FrameLayout getMoreButton;

	public LifelineRemindBuyCoinsView(Context context, int previewWidth)
	{
		lifelinePopupView = new LifelinePopupView(context, previewWidth);
		lifelinePopupView.setPopupTitle(context.getString(R.string.tactic_coin_popup_title));
		// create description view
		LinearLayout descLayout = new LinearLayout(context);
		descLayout.setOrientation(LinearLayout.VERTICAL);
		// add background
		// Retrieves the popupBackground's mutated GradientDrawable and rounds its bottom corners only.
		GradientDrawable drawable = (GradientDrawable)lifelinePopupView.popupBackground.mutate();
		// setCornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
		// the top stays square and the bottom corners get a 10 px radius.
		float[] radii = { 0, 0, 0, 0, 10, 10, 10, 10 };
		drawable.setCornerRadii(radii);
		descLayout.setBackgroundDrawable(drawable);

		// desc

		TextView description = new TextView(context);
		description.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
		description.setText(context.getString(R.string.tactic_coin_popup_mess));
		FeoGraphicsHelper.addMiguelStyle3(description);
		description.setGravity(Gravity.CENTER_VERTICAL);
		// One pixel size drives both the text size and the vertical padding; for example, a size
		// of 40 px gives 20 px above and below the text.
		int size = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large);
		description.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		description.setPadding(0, size / 2, 0, size / 2);

		// layout holding avatar + description
		LinearLayout getMoreLayout = new LinearLayout(context);
		getMoreLayout.setOrientation(LinearLayout.HORIZONTAL);
		// add to main layout
		descLayout.addView(getMoreLayout);
		// add avatar
		ImageView avatar = new ImageView(context);
		avatar.setScaleType(ScaleType.FIT_CENTER);
		avatar.setImageResource(R.drawable.sad_avatar_1);
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		// With previewWidth 1000, the avatar is 322 px wide and the description below is 564 px,
		// so the row takes 886 px of the width.
		avatarParams.width = (int)((float)previewWidth * 0.32258064516129030f);
		avatarParams.gravity = Gravity.CENTER;
		getMoreLayout.addView(avatar, avatarParams);

		LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		descriptionParams.width = (int)((float)previewWidth * 0.5645161290322581f);
		descriptionParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getMoreLayout.addView(description, descriptionParams);

		// add get more button
		FrameLayout getMoreMainLayout = new FrameLayout(context);

		getMoreButton = new FrameLayout(context);
		getMoreButton.setClickable(true);

		int getMoreButtonWidth = (int)((float)previewWidth * 0.77903225806451607f);
		// The height follows from the button image's aspect ratio; for example, a width of 779 and
		// a ratio of 4 give a height of 194.
		int getMoreButtonHeight = (int)(getMoreButtonWidth * (1 / FeoGraphicsHelper.getAspectRatio(context,
			R.drawable.ingame_buy_button)));

		StateListDrawable states = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the pressed entry must come
		// before WILD_CARD, which matches every state.
		states.addState(new int[]
		{ android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.ingame_buy_button_down));
		states.addState(StateSet.WILD_CARD, context.getResources().getDrawable(R.drawable.ingame_buy_button));
		getMoreButton.setBackgroundDrawable(states);

		LayoutParams buttonCoinTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonCoinTextParams.width = (int)((float)getMoreButtonWidth * 0.47727272727272730f);
		buttonCoinTextParams.height = (int)((float)getMoreButtonHeight * 0.47000000000000000f);
		buttonCoinTextParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		// A right margin on a centred child shifts the label left, leaving room for the coin image
		// drawn at the button's right side.
		buttonCoinTextParams.setMargins(0, 0, (int)((float)buttonCoinTextParams.width * 0.3977272727272727f), 0);
		FeoAutoFitTextView2 buttonCoinText = new FeoAutoFitTextView2(context);
		buttonCoinText.setMaxLines(1);
		buttonCoinText.setText(context.getResources().getString(R.string.tactic_coin_popup_button));
		FeoGraphicsHelper.addMiguelStyle1(buttonCoinText);
		buttonCoinText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		buttonCoinText.setLayoutParams(buttonCoinTextParams);
		getMoreButton.addView(buttonCoinText, buttonCoinTextParams);

		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(getMoreButtonWidth,
			getMoreButtonHeight);
		// The container is 1.4 times the button height and the button sits at its bottom, so the
		// coin image, 1.2 times the button height, can rise above the button.
		buttonLayoutParams.gravity = Gravity.BOTTOM;
		getMoreMainLayout.addView(getMoreButton, buttonLayoutParams);

		int imageWidth = (int)((float)getMoreButtonWidth * 0.29090909090909090f);
		int imageHeight = (int)((float)getMoreButtonHeight * 1.2f);

		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			LayoutParams.WRAP_CONTENT);
		imageParams.width = imageWidth;
		imageParams.height = imageHeight;
		imageParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		// The insets keep the coin 5% of the button width from the right edge and lift it by 12%
		// of the button height.
		imageParams.setMargins(0, 0, (int)((float)getMoreButtonWidth * 0.050000000000000000f),
			(int)((float)getMoreButtonHeight * 0.120000000000000000f));

		ImageView coinImage = new ImageView(context);
		coinImage.setImageResource(R.drawable.coins_4);
		getMoreMainLayout.addView(coinImage, imageParams);

		LinearLayout.LayoutParams getMoreParams = new LinearLayout.LayoutParams(getMoreButtonWidth,
			(int)(getMoreButtonHeight * 1.4f));
		getMoreParams.gravity = Gravity.CENTER_HORIZONTAL;
		// A 20 dp bottom gap is converted to pixels for the current screen density.
		getMoreParams.setMargins(0, 0, 0, DpHelper.dipsToIntPixels(20, context));
		descLayout.addView(getMoreMainLayout, getMoreParams);

		// desclayout holds description view
		lifelinePopupView.addDescriptionView(descLayout);
	}

	public void hide()
	{
		// The slide-out only starts when the popup is not GONE, so hiding an already gone popup
		// does nothing.
		if (lifelinePopupView.getVisibility() != View.GONE)
		{
			AnimationFactory.slideOut(lifelinePopupView, AnimationDirection.BOTTOM, 250);
		}
	}

	public void show()
	{
		// The slide-in only starts from GONE, so calling show on a visible popup does not restart
		// the animation.
		if (lifelinePopupView.getVisibility() == View.GONE)
		{
			AnimationFactory.slideIn(lifelinePopupView, AnimationDirection.BOTTOM, 250);
		}
	}

}
