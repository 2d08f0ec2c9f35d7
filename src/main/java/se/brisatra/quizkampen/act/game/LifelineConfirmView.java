/*
 * Shows a confirmation popup for one lifeline: its image, description, coin cost and a use button,
 * with a row of tabs above the popup for switching between the lifelines on offer. The constructor
 * builds the animations, the description area and the use button. setTabs must run before
 * updateFreeLifelineGUI or doFreeRazzle, because those read the three tab lists it fills.
 * updateLifelineGUI stores the current lifeline that every later click, sound and razzle reads.
 * Clicks and the end of each razzle animation are passed on to the LifelineConfirmListener.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class LifelineConfirmView extends LifelinePopupAndCoinsView {
	/**
	 * The active tab and its layers are drawn this many times larger than a normal tab; with
	 * tabHeight 50 the active layer is 60 px high.
	 */
	public static final float TAB_SCALE_FACTOR = 1.2f;
	public TextView useTextView, costTextView;
	private TextView powerupDescriptionTextView;
	private ImageView powerupImageView;
	public QkLifelineViewData qkLifelineViewData;
	private final LifelineConfirmListener lifelineConfirmListener;
	private LinearLayout descriptionWrapper;
	private RelativeLayout tabsWrapper;
	private Handler handler;
	/**
	 * These sizes are computed in setTabs from the popup's width and title height, and the inner
	 * tab classes read them when they are built or updated.
	 */
	private int bannerHeight, bannerWidth, tabHeight, tabWidth, tabButtonHeight, tabButtonWidth;
	private RelativeLayout goButton;
	/**
	 * Durations in milliseconds, used both for the animations and for the delays before the
	 * listener is told to use the lifeline.
	 */
	public static final int FREE_RAZZLE_TIME = 1000;
	public static final int COINS_RAZZLE_TIME = 600;
	private ImageSwitcher lightning;
	public Animation freeRazzleAnimationLightning;
	public Animation coinRazzleAnimationLightning;
	public TranslateAnimation freeRazzleAnimationTranslation;
	private ArrayList<LifelineTabBanner> tabButtonBanners;
	public ArrayList<LifelineTabButton> tabButtons;
	private ArrayList<LifelineTabButtonActive> tabButtonsActive;
	/**
	 * The ImageSwitcher calls this to make its two child images, each filling the switcher, so a
	 * new icon can fade in over the old one.
	 */
	private final ViewSwitcher.ViewFactory lightningFactory = new ViewSwitcher.ViewFactory() {
		public View makeView() {
			ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			return imageView;
		}
	};

	LifelineConfirmView(final Context context, int boxWidth, int boxHeight, int boxPadding, LifelineConfirmListener listener) {
		super(context, boxWidth);
		lifelineConfirmListener = listener;
		handler = new Handler();
		initGUI(boxWidth, boxHeight, boxPadding);
	}

	/**
	 * Only the current lifeline is dropped; texts and images keep what updateLifelineGUI last set.
	 */
	public void clearView() {
		qkLifelineViewData = null;
	}

	/**
	 * Counts the bank display from the old to the new coin total, fades the lightning icon to its
	 * active image, then notifies the listener after the longer of 600 ms and the fade duration.
	 * qkLifelineViewData is read when the runnable runs, not when it is posted, so a clearView in
	 * between passes null.
	 */
	public void doCoinRazzle(long coinsBefore, long coinsAfter) {
		Log.d("yo", "Doing coin razzle from " + coinsBefore + ", to " + coinsAfter);
		lifelineBankView.doCoinRazzle(COINS_RAZZLE_TIME, coinsBefore, coinsAfter);
		lightning.setInAnimation(coinRazzleAnimationLightning);
		lightning.setImageResource(R.drawable.popup_use_powerup_icon_active);
		postDelayed(new Runnable() {
			public void run() {
				if(lifelineConfirmListener != null) {
					lifelineConfirmListener.lifelineConfirmUse(qkLifelineViewData);
				}
			}
		}, Math.max(COINS_RAZZLE_TIME, coinRazzleAnimationLightning.getDuration()));
	}

	/**
	 * Three timed steps: the current tab's banner slides now (1000 ms), the free lightning icon
	 * fades in once the slide ends (at 1000 ms), and the listener is called at 1000 + 1000 / 2 =
	 * 1500 ms, before that fade finishes at 2000 ms. setTabs and updateLifelineGUI must have run
	 * first.
	 */
	public void doFreeRazzle() {
		postDelayed(new Runnable() {
			public void run() {
				if(lightning != null) {
					lightning.setInAnimation(freeRazzleAnimationLightning);
					lightning.setImageResource(R.drawable.popup_use_powerup_icon_free);
				}
			}
		}, freeRazzleAnimationTranslation.getDuration());
		postDelayed(new Runnable() {
			public void run() {
				if(lifelineConfirmListener != null) {
					lifelineConfirmListener.lifelineConfirmUse(qkLifelineViewData);
				}
			}
		}, freeRazzleAnimationLightning.getDuration() + freeRazzleAnimationTranslation.getDuration() / 2);
		//the selected current tab index
		int currentTabIndex = 0;
		// If no tab matches the current type, index 0 is kept and the first banner animates; with
		// no tabs at all, tabButtonBanners.get(0) throws.
		for(int i = 0; i < tabButtons.size(); i++) {
			if(qkLifelineViewData.type == tabButtons.get(i).viewData.type) {
				currentTabIndex = i;
				break;
			}
		}
		//do razzle animation on active tab button banner
		tabButtonBanners.get(currentTabIndex).startAnimation(freeRazzleAnimationTranslation);
	}

	public void initAnimations() {
		//free banner razzle
		freeRazzleAnimationTranslation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1f);
		freeRazzleAnimationTranslation.setDuration(FREE_RAZZLE_TIME);
		freeRazzleAnimationTranslation.setFillAfter(true);
		freeRazzleAnimationTranslation.setInterpolator(new AccelerateDecelerateInterpolator());
		freeRazzleAnimationLightning = AnimationFactory.fadeInAnimation(FREE_RAZZLE_TIME, 0);
		coinRazzleAnimationLightning = AnimationFactory.fadeInAnimation(COINS_RAZZLE_TIME, 0);
	}

	public void initConfirmView(int boxWidth) {
		// Top padding and bottom padding are both 40% of the popup title height; a 50 px title
		// gives 20 px.
		int mb = (int) (lifelinePopupView.popupTitleHeight * 0.4f);
		int m = (int) (lifelinePopupView.popupTitleHeight * 0.4f);
		descriptionWrapper = new LinearLayout(getContext());
		descriptionWrapper.setOrientation(LinearLayout.VERTICAL);
		descriptionWrapper.setPadding(0, m, 0, mb);
		descriptionWrapper.setBackgroundDrawable(lifelinePopupView.popupBackground);
		// A fixed id is needed so setTabViewSize can place the tab wrapper BELOW this view in the
		// popup's RelativeLayout.
		descriptionWrapper.setId(235235);
		lifelinePopupView.addDescriptionView(descriptionWrapper);
		// The same 0.779 share of the box width is used for the use button in initGoButton, so
		// image, text and button line up; a 600 px box gives 467 px.
		int innerWidth = (int) (boxWidth * 0.77903223f);
		powerupDescriptionTextView = new TextView(getContext());
		FeoGraphicsHelper.addMiguelStyle3(powerupDescriptionTextView);
		powerupDescriptionTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
		// Exactly two lines keep the box height the same whichever lifeline's description is
		// shown.
		powerupDescriptionTextView.setLines(2);
		powerupDescriptionTextView.setMaxLines(2);
		powerupDescriptionTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int popupTitleTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_medium);
		powerupDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, popupTitleTextSize);
		LinearLayout.LayoutParams powerupImageViewLayoutParams = new LinearLayout.LayoutParams(innerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		powerupImageViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		powerupImageView = new ImageView(getContext());
		// Image goes first, text second; initGoButton later appends the use button, so it must run
		// after this method.
		descriptionWrapper.addView(powerupImageView, powerupImageViewLayoutParams);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(innerWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.setMargins(0, 0, 0, mb / 2);
		descriptionWrapper.addView(powerupDescriptionTextView, layoutParams);
	}

	/**
	 * Order matters: initGoButton adds to descriptionWrapper made by initConfirmView, and the
	 * click listener needs goButton to exist. The view starts hidden.
	 */
	public void initGUI(int boxWidth, int boxHeight, int boxPadding) {
		setVisibility(View.GONE);
		initAnimations();
		initConfirmView(boxWidth);
		initGoButton(boxWidth);
		goButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Passes whatever lifeline is current; before updateLifelineGUI or after clearView
				// this is null.
				lifelineConfirmListener.lifelineConfirmGoClicked(qkLifelineViewData);
			}
		});
		// The close button belongs to the popup built by the superclass.
		lifelinePopupView.popupCloseButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				lifelineConfirmListener.lifelineConfirmCloseClicked();
			}
		});
	}

	public void initGoButton(int boxWidth) {
		int goButtonMaxWidth = (int) (boxWidth * .77903223f);
		// Height follows the button drawable's proportions: width divided by its aspect ratio, so
		// a 467 px width and a ratio of 4 give 116 px.
		int goButtonMaxHeight = (int) (goButtonMaxWidth * (1f / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_use_powerup)));
		goButton = new RelativeLayout(getContext());
		goButton.setClickable(true);
		goButton.setBackgroundResource(R.drawable.popup_use_button_selector);
		LinearLayout.LayoutParams goButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		goButtonLayoutParams.width = goButtonMaxWidth;
		goButtonLayoutParams.height = goButtonMaxHeight;
		goButtonLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The cost label box is 12.4% of the button width and 36% of its height, right-aligned
		// with a margin of 17.4% of the width; at 467 px wide that is 57 px wide with an 81 px
		// margin.
		layoutParams.width = (int) (goButtonMaxWidth * 0.124223605f);
		layoutParams.height = (int) (goButtonMaxHeight * 0.36290324f);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		ViewHelper.setMarginCompat(getContext(), layoutParams, 0, 0, (int) (goButtonMaxWidth * 0.17391305f), 0);
		costTextView = new FeoAutoFitTextView2(getContext());
		FeoGraphicsHelper.addMiguelStyle1(costTextView);
		costTextView.setMaxLines(1);
		costTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		costTextView.setLayoutParams(layoutParams);
		goButton.addView(costTextView, layoutParams);
		lightning = new ImageSwitcher(getContext());
		lightning.setFactory(lightningFactory);
		// The lightning icon is as high as the button and as wide as its own aspect ratio allows,
		// pinned to the left edge.
		int lightningWidth = (int) (goButtonMaxHeight * FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_use_powerup_icon));
		RelativeLayout.LayoutParams lightingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lightingLayoutParams.width = lightningWidth;
		lightingLayoutParams.height = goButtonMaxHeight;
		lightingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lightingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		lightingLayoutParams.setMargins(0, 0, 0, 0);
		goButton.addView(lightning, lightingLayoutParams);
		RelativeLayout.LayoutParams useTextViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		useTextViewLayoutParams.width = (int) (goButtonMaxWidth * 0.43548387f);
		useTextViewLayoutParams.height = (int) (goButtonMaxHeight * 0.47f);
		useTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// ALIGN_PARENT_START exists only from API 17; older versions choose right or left by
		// FeoGraphicsHelper.isRTL.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			useTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
		} else {
			boolean rtl = FeoGraphicsHelper.isRTL(getContext());
			useTextViewLayoutParams.addRule(rtl ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		}
		// The margin equals the lightning width so the label starts beside the icon rather than on
		// top of it.
		ViewHelper.setMarginCompat(getContext(), useTextViewLayoutParams, lightningWidth, 0, 0, 0);
		useTextView = new FeoAutoFitTextView2(getContext());
		useTextView.setMaxLines(1);
		FeoGraphicsHelper.addMiguelStyle1(useTextView);
		useTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		useTextView.setLayoutParams(useTextViewLayoutParams);
		goButton.addView(useTextView, useTextViewLayoutParams);
		descriptionWrapper.addView(goButton, goButtonLayoutParams);
	}

	/**
	 * Sizes the four layers of the inflated tab layout: background and normal tabs at tabWidth by
	 * tabHeight, active tabs 1.2 times taller, banners 1.2 times taller plus a banner height. With
	 * tabHeight 50 and bannerHeight 20 that gives 50, 60 and 80 px.
	 */
	public void setTabViewSize() {
		FrameLayout lifelineTabsBg = (FrameLayout) tabsWrapper.findViewById(R.id.lifelineTabsBg);
		ViewGroup.LayoutParams lifelineTabsBgParams = lifelineTabsBg.getLayoutParams();
		lifelineTabsBgParams.width = tabWidth;
		lifelineTabsBgParams.height = tabHeight;
		lifelineTabsBg.setLayoutParams(lifelineTabsBgParams);
		LinearLayout lifelineTabs = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabs);
		ViewGroup.LayoutParams lifelineTabsParams = lifelineTabs.getLayoutParams();
		lifelineTabsParams.width = tabWidth;
		lifelineTabsParams.height = tabHeight;
		lifelineTabs.setLayoutParams(lifelineTabsParams);
		RelativeLayout lifelineTabsActive = (RelativeLayout) tabsWrapper.findViewById(R.id.lifelineTabsActive);
		ViewGroup.LayoutParams lifelineTabsActiveParams = lifelineTabsActive.getLayoutParams();
		lifelineTabsActiveParams.width = tabWidth;
		lifelineTabsActiveParams.height = (int) (tabHeight * TAB_SCALE_FACTOR);
		lifelineTabsActive.setLayoutParams(lifelineTabsActiveParams);
		LinearLayout lifelineTabBanners = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabBanners);
		ViewGroup.LayoutParams lifelineTabBannersParams = lifelineTabBanners.getLayoutParams();
		lifelineTabBannersParams.width = tabWidth;
		lifelineTabBannersParams.height = (int) (tabHeight * TAB_SCALE_FACTOR + bannerHeight); // extra for banner
		lifelineTabBanners.setLayoutParams(lifelineTabBannersParams);
		RelativeLayout.LayoutParams tabsWrapperLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabsWrapperLayoutParams.width = lifelineTabBannersParams.width;
		tabsWrapperLayoutParams.height = lifelineTabBannersParams.height;
		tabsWrapperLayoutParams.addRule(RelativeLayout.BELOW, descriptionWrapper.getId());
		// Each setTabs call inflates a new wrapper and adds it to the popup here.
		lifelinePopupView.addView(tabsWrapper, tabsWrapperLayoutParams);
	}

	/**
	 * lifelineActive is indexed by lifeline type: a supported type gets a tab only if its index is
	 * in range and its entry is not -1. With supported types 1, 2, 3 and lifelineActive [0, 5,
	 * -1], only type 1 gets a tab.
	 */
	public void setTabs(ArrayList<Integer> lifelineActive, QkSettingsHelper settingsHelper) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tabsWrapper = (RelativeLayout) inflater.inflate(R.layout.lifeline_confirm, null, false);
		LinearLayout tabButtonsLayout = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabs);
		RelativeLayout tabButtonsActiveLayout = (RelativeLayout) tabsWrapper.findViewById(R.id.lifelineTabsActive);
		LinearLayout tabButtonBannerLayout = (LinearLayout) tabsWrapper.findViewById(R.id.lifelineTabBanners);
		// One listener serves every tab and is attached only to LifelineTabButton views, which the
		// cast relies on.
		OnClickListener tabButtonClickListener = new OnClickListener() {
			public void onClick(View v) {
				LifelineTabButton b = (LifelineTabButton) v;
				lifelineConfirmListener.lifelineConfirmTabClicked(b.viewData);
				// Every tab click plays the tab switch sound.
				SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_TAB_SWITCH);
			}
		};
		tabButtons = new ArrayList<LifelineTabButton>();
		tabButtonsActive = new ArrayList<LifelineTabButtonActive>();
		tabButtonBanners = new ArrayList<LifelineTabBanner>();
		for(int lifeline : QkLifeline.LIFELINES_SUPPORT) {
			if(lifeline < lifelineActive.size() && lifelineActive.get(lifeline) != -1) {
				QkLifelineViewData viewData = settingsHelper.getLifelineDetails(lifeline);
				LinearLayout.LayoutParams tabButtonLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				LifelineTabButton tabButton = new LifelineTabButton(getContext(), viewData);
				tabButtonsLayout.addView(tabButton, tabButtonLayoutParams);
				tabButtons.add(tabButton);
				// The enlarged twin of each tab is stacked in its own layer; the three lists share
				// one index order, so index i is the same lifeline in each.
				LifelineTabButtonActive tabButtonActive = new LifelineTabButtonActive(getContext(), viewData);
				tabButtonsActiveLayout.addView(tabButtonActive);
				tabButtonsActive.add(tabButtonActive);
				tabButton.setOnClickListener(tabButtonClickListener);
			}
		}
		tabWidth = lifelinePopupView.popupWidth;
		tabHeight = lifelinePopupView.popupTitleHeight;
		tabButtonHeight = tabHeight;
		// Tabs split the popup width evenly: 600 px and 3 tabs give 200 px each, banners 180 px
		// wide and 180 divided by the label's aspect ratio high.
		tabButtonWidth = (int) (tabWidth / ((float) tabButtons.size()));
		bannerWidth = (int) (tabButtonWidth * 0.9f);
		bannerHeight = (int) (bannerWidth * (1f / FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.popup_tabs_label)));
		// Banners are created here, not in the first loop, because their constructor reads
		// bannerWidth and bannerHeight, which are only set just above.
		for(int i = 0; i < tabButtons.size(); i++) {
			// Both the normal and the active tab need their position to pick side or middle
			// backgrounds.
			tabButtons.get(i).setTabImage(i, tabButtons.size());
			tabButtonsActive.get(i).setTabImage(i, tabButtons.size());
			LinearLayout.LayoutParams tabButtonBannerLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			LifelineTabBanner tabButtonBanner = new LifelineTabBanner(getContext());
			tabButtonBannerLayout.addView(tabButtonBanner, tabButtonBannerLayoutParams);
			tabButtonBanners.add(tabButtonBanner);
		}
		setTabViewSize();
	}

	/**
	 * coolings is indexed by lifeline type, and a positive entry 0 makes every lifeline free. Only
	 * the free case rewrites the cost text, so updateLifelineGUI must run first to restore the
	 * coin cost. A null list leaves the view unchanged.
	 */
	public void updateFreeLifelineGUI(Game game) {
		ArrayList<Integer> coolings = game.getMyFreeLifelines();
		if(coolings != null) {
			boolean isOnCooldownOrFree = (coolings.get(qkLifelineViewData.type) > 0)
					|| (coolings.get(0) > 0);
			if(isOnCooldownOrFree) {
				costTextView.setText(R.string.general_free);
			}
			if(isOnCooldownOrFree) {
				int soundId;
				// Types other than stats and guard get the 50/50 sound.
				switch(qkLifelineViewData.type) {
					case QkLifeline.LIFELINE_STATS:
						soundId = SoundHandler.SOUND_FREE_LIFELINE_TAB_STATS;
						break;
					case QkLifeline.LIFELINE_GUARD:
						soundId = SoundHandler.SOUND_FREE_LIFELINE_TAB_GUARD;
						break;
					default:
						soundId = SoundHandler.SOUND_FREE_LIFELINE_TAB_5050;
						break;
				}
				SoundHandler.getInstance(getContext()).playSound(getContext(), soundId);
			}
			for(int i = 0; i < tabButtons.size(); i++) {
				LifelineTabButton btn = tabButtons.get(i);
				LifelineTabButtonActive btnActive = tabButtonsActive.get(i);
				// Every tab gets the active flag and free state; the active twin also moves itself
				// into place in setActive.
				boolean isActive = btn.viewData.type == qkLifelineViewData.type;
				boolean free = (coolings.get(btn.viewData.type) > 0)
						|| (coolings.get(0) > 0);
				btn.setFree(free);
				btnActive.setFree(free);
				btn.setActive(isActive);
				btnActive.setActive(isActive);
				// The banner is hidden exactly when the tab is not free, the negation of the free
				// test above.
				boolean hideBanner = coolings.get(btn.viewData.type) <= 0
						&& coolings.get(0) <= 0;
				if(hideBanner) {
					tabButtonBanners.get(i).hide();
				} else {
					tabButtonBanners.get(i).show(isActive);
				}
			}
		}
	}

	/**
	 * Types other than 50/50 and stats fall back to the third tutorial icon. The cost is shown as
	 * a plain number; updateFreeLifelineGUI may replace it with the free text.
	 */
	public void updateLifelineGUI(QkLifelineViewData lifeline) {
		qkLifelineViewData = lifeline;
		lifelinePopupView.setPopupTitle(getContext().getResources().getString(R.string.lifeline_powerups_title));
		int powerupResource = R.drawable.tutorial_powerup_icon_3;
		switch(lifeline.type) {
			case QkLifeline.LIFELINE_5050:
				powerupResource = R.drawable.tutorial_powerup_icon_1;
				break;
			case QkLifeline.LIFELINE_STATS:
				powerupResource = R.drawable.tutorial_powerup_icon_2;
				break;
		}
		powerupImageView.setImageResource(powerupResource);
		powerupDescriptionTextView.setText(lifeline.description);
		costTextView.setText("" + lifeline.coins);
		useTextView.setText(lifeline.button);
		//reset the lightning image
		lightning.setInAnimation(null);
		lightning.setImageResource(R.drawable.popup_use_powerup_icon);
	}

	public interface LifelineConfirmListener {
		public void lifelineConfirmCloseClicked();
		public void lifelineConfirmGoClicked(QkLifelineViewData lifeline);
		public void lifelineConfirmTabClicked(QkLifelineViewData lifeline);
		public void lifelineConfirmUse(QkLifelineViewData lifeline);
	}

	/**
	 * A label image tinted blue through a mask, with the free text drawn over it; both share one
	 * set of layout params, so the text covers the image exactly.
	 */
	private class LifelineTabBanner extends RelativeLayout {
		private ImageView banner;
		private TextView freeText;

		public LifelineTabBanner(Context context) {
			super(context);
			banner = new ImageView(context);
			banner.setImageDrawable(FeoGraphicsHelper.getMaskDrawable(
					context, R.drawable.popup_tabs_label_alpha, R.drawable.popup_tabs_label, Color.parseColor("#1682d5")));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.width = bannerWidth;
			params.height = bannerHeight;
			// -1 is the value of RelativeLayout.TRUE.
			params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			addView(banner, params);
			freeText = new TextView(getContext());
			freeText.setText(R.string.general_free);
			freeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			freeText.setTextColor(Color.parseColor("#ffffff"));
			addView(freeText, params);
		}

		/**
		 * The bottom margin is the full tab height, so the banner sits lower than in show().
		 */
		private void hide() {
			int bottomMargin = tabButtonHeight;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
			params.setMargins(0, 0, 0, bottomMargin);
			setLayoutParams(params);
		}

		/**
		 * Inactive tabs lift the banner by the extra height of the active tab plus 70% of the
		 * banner: tabHeight 50 and bannerHeight 20 give 60 − 50 + 14 = 24 px; the active tab gets
		 * 0.
		 */
		private void show(boolean isActive) {
			int bottomMargin = !isActive
					? (int) (tabHeight * TAB_SCALE_FACTOR - tabHeight + bannerHeight * 0.7f)
					: 0;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
			params.setMargins(0, 0, 0, bottomMargin);
			setLayoutParams(params);
		}
	}

	private class LifelineTabButton extends RelativeLayout {
		/**
		 * Custom drawable states merged in onCreateDrawableState; extraSpace + 2 leaves room for
		 * both.
		 */
		private final int[] STATE_FREE = {R.attr.state_free};
		private final int[] STATE_ACTIVE = {R.attr.state_active};
		private boolean isActive, isFree;
		private QkLifelineViewData viewData;
		private ImageView image;
		private int pressedImage, pressedImageFree, normalImage;

		public LifelineTabButton(Context context, QkLifelineViewData viewData) {
			super(context);
			this.viewData = viewData;
			switch(viewData.type) {
				case QkLifeline.LIFELINE_5050:
					normalImage = R.drawable.popup_tabs_icon_1;
					pressedImage = R.drawable.popup_tabs_icon_1_active;
					pressedImageFree = R.drawable.popup_tabs_icon_1_free;
					break;
				case QkLifeline.LIFELINE_STATS:
					normalImage = R.drawable.popup_tabs_icon_2;
					pressedImage = R.drawable.popup_tabs_icon_2_active;
					pressedImageFree = R.drawable.popup_tabs_icon_2_free;
					break;
				default:
					normalImage = R.drawable.popup_tabs_icon_3;
					pressedImage = R.drawable.popup_tabs_icon_3_active;
					pressedImageFree = R.drawable.popup_tabs_icon_3_free;
					break;
			}
			setImageView();
		}

		@Override
		protected int[] onCreateDrawableState(int extraSpace) {
			final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
			if(isActive) {
				mergeDrawableStates(drawableState, STATE_ACTIVE);
			}
			if(isFree) {
				mergeDrawableStates(drawableState, STATE_FREE);
			}
			return drawableState;
		}

		/**
		 * refreshDrawableState calls onCreateDrawableState again, so the state list image switches
		 * at once.
		 */
		public void setActive(boolean active) {
			this.isActive = active;
			refreshDrawableState();
		}

		public void setFree(boolean free) {
			this.isFree = free;
			refreshDrawableState();
		}

		@SuppressWarnings("deprecation")
		public void setImageView() {
			image = new ImageView(getContext());
			StateListDrawable listDrawable = new StateListDrawable();
			listDrawable.addState(new int[]{android.R.attr.state_pressed, R.attr.state_free}, getResources().getDrawable(pressedImageFree));
			listDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(pressedImage));
			listDrawable.addState(new int[]{R.attr.state_active, R.attr.state_free}, getResources().getDrawable(pressedImageFree));
			listDrawable.addState(STATE_ACTIVE, getResources().getDrawable(pressedImage));
			listDrawable.addState(new int[]{}, getResources().getDrawable(normalImage));
			image.setImageDrawable(listDrawable);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setDuplicateParentStateEnabled(true);
			ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			addView(image, imageLayoutParams);
		}

		/**
		 * The first and last tabs use the side background and the last one is flipped; with one
		 * tab, index 0 is also the last, so it gets the flipped side.
		 */
		public void setTabImage(int num, int total) {
			int resource = R.drawable.popup_tabs_bg_mid;
			if(num == 0) {
				resource = R.drawable.popup_tabs_bg_side;
			} else if(num == total - 1) {
				resource = R.drawable.popup_tabs_bg_side;
			}
			setBackgroundDrawable(num == total - 1
					? FeoGraphicsHelper.flipDrawable(getContext(), resource)
					: getResources().getDrawable(resource));
		}
	}

	/**
	 * An enlarged copy of a tab, shown only for the active lifeline; setTabImage records index and
	 * count, so it must run before setActive.
	 */
	private class LifelineTabButtonActive extends LifelineTabButton {
		private int size;
		private int index;

		public LifelineTabButtonActive(Context context, QkLifelineViewData viewData) {
			super(context, viewData);
		}

		public void setActive(boolean active) {
			super.setActive(active);
			if(!active) {
				setVisibility(View.GONE);
			} else {
				// Places the enlarged tab over its normal one. With tabButtonWidth 200 and 3 tabs,
				// activeWidth 240 and awD 40: index 1 goes to 180 (centred), the last to 360
				// (right edge at 600), and index 0 keeps x 0.
				int x = index * tabButtonWidth;
				int activeWidth = (int) (tabButtonWidth * TAB_SCALE_FACTOR);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.width = activeWidth;
				params.height = (int) (tabButtonHeight * TAB_SCALE_FACTOR);
				if(size > 1 && index > 0) {
					int awD = activeWidth - tabButtonWidth;
					x = index == size - 1 ? x - awD : x - (int) (awD / 2.0f);
					ViewHelper.setMarginCompat(getContext(), params, x, 0, 0, 0);
				}
				setLayoutParams(params);
				setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Stores the position and count read by setActive, and uses the active tab backgrounds
		 * instead of the normal ones.
		 */
		public void setTabImage(int num, int total) {
			this.size = total;
			this.index = num;
			int resource = R.drawable.popup_tabs_mid;
			if(num == 0) {
				resource = R.drawable.popup_tabs_side;
			} else if(num == total - 1) {
				resource = R.drawable.popup_tabs_side;
			}
			setBackgroundDrawable(num == total - 1
					? FeoGraphicsHelper.flipDrawable(getContext(), resource)
					: getResources().getDrawable(resource));
		}
	}
}
