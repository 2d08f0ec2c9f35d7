/*
 * Builds and runs the status screen for one game as a single RelativeLayout: a header, a score
 * table pulled up to overlap it, a footer of buttons and, in lifeline mode, two panels showing
 * each side's free lifelines. The constructor adds the children in a fixed order, because later
 * children are placed relative to the ids of earlier ones and the footer needs the activity
 * reference already set. A new game slides in from below, and only after that may it show a
 * tutorial and the finished-game dialog; a reopened game checks for the dialog at once. Pressing
 * play slides the view out and then tells the activity. A coins store popup, purchase callbacks
 * and sync callbacks keep the coin display current, and clearView drops the held references.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import android.os.AsyncTask;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.QkLifelineHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.dialogs.GiveUpGameDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkCoins;
import se.brisatra.quizkampen.models.QkCoinsData;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoPopupHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.QuestionCardFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * One object acts as the play-button listener, the slide-out animation listener, the click
 * listener for the footer's left button, the give-up dialog listener and the coins store listener,
 * so its callbacks share this view's fields.
 */
public class GameStatusView extends RelativeLayout implements PlayGameButtonListener, Animation.AnimationListener, View.OnClickListener, GiveUpDialogListener, CoinsStoreView.CoinsStoreListener
{
	/**
	 * Both ratios are fractions of the screen width: on a 1080 px wide screen a side button is 302
	 * px and the play button is 351 px.
	 */
	private static final float	SIDE_BUTTON_WIDTH_RATIO		= 0.28f;
	private static final float	PLAY_BUTTON_WIDTH_RATIO		= 0.325f;

	private PlayGameButton		mPlayButton;
	private Game				game;
	private GameActivity		gameActivityActionListner;
	private DatabaseHandler		dbHandler;
	private User				user;
	private RelativeLayout		footerView;
	private GameStatusHeaderView	headerView;
	private GameStatusTable		gameStatusTable;

	/**
	 * Screen size comes from the constructor, not from measuring, and it sizes the children and
	 * sets the slide-in start offset.
	 */
	private int					screenWidth, screenHeight;

	private QkLifelineHelper	qkLifelineHelper;
	private CoinsStoreView		lifelineCoinsStoreWrapper;
	private QkIapHelper			qkIapHelper;
	private QkSettingsHelper	qkSettingsHelper;
	private FeoPopupHandler		feoPopupHandler;
	private AbstractFacebookLoggerDelegate logger;

	/**
	 * The lifeline panels are kept so the tutorials can point at them; they stay null outside
	 * lifeline mode.
	 */
	private View				myFreeLineslines;
	private View				oppFreeLineslines;
	/**
	 * Each tutorial is non-null only when it has not been seen yet and the lifeline panels were
	 * built.
	 */
	private TutorialGameStatus1	tutorialGameStatus1;
	private TutorialGameStatus2	tutorialGameStatus2;

	public GameStatusView(Activity context, int width, int height,
			GameActivity gameActivityActionListner, boolean isNewGame,
			Game game, User user, DatabaseHandler dbHandler,
			QkSettingsHelper qkSettingsHelper, QkIapHelper qkIapHelper)
	{
		super(context);
		this.logger = FacebookLoggerDelegateProvider.newLogger(context);
		this.screenHeight = height;
		this.screenWidth = width;

		this.game = game;
		this.user = user;
		this.dbHandler = dbHandler;

		// The children get 95 percent of the width, e.g. 1026 px on a 1080 px screen.
		int margin = (int) (screenWidth * 0.95);

		// The header takes a fifth of the height. Tall screens get a larger bump: 1920/1080 gives
		// a ratio of about 1.78, so bumpsize becomes 17; a ratio of 1.45 or less keeps 2.
		int headerHeight = (int) (screenHeight * 0.2);
		float ratio = ((float) screenHeight) / ((float) screenWidth);
		int bumpsize = 2;
		if (ratio > 1.45)
		{
			bumpsize = (int) (ratio * 10);
		}

		// Lifeline panels appear only for lifeline-mode games in products other than PIXDUEL. They
		// are added before the header, so the children added later are drawn above them.
		boolean limitLifelines = ProductHelper.getProduct(context) != ProductHelper.PRODUCT_PIXDUEL;
		if (limitLifelines && this.game.getMode() == QkGame.GAME_MODE_LIFELINES)
		{
			addUsedLifelines(headerHeight);
		}

		// On API 18 and later the whole view is drawn through a hardware layer during the slide
		// animations.
		if (android.os.Build.VERSION.SDK_INT > 17)
		{	
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}

		qkLifelineHelper = new QkLifelineHelper(user, game);
		this.qkSettingsHelper = qkSettingsHelper;
		this.qkIapHelper = qkIapHelper;

		this.feoPopupHandler = new FeoPopupHandler(getContext());

		// The store view is created here but not added to this layout; openCoinsStore shows it in
		// a popup. It reads user, qkSettingsHelper and qkIapHelper, so it must come after those
		// fields are assigned.
		addLifelineCoinsStoreView(QuestionCardFactory.getCardWidth(width, QuestionCardFactory.getCardHorizontalMargin(width, height)));
		// The header has to exist before the score table, which is placed below the header's id.
		addHeader(context, margin, headerHeight);

		// This must be set before addFooter, because the play button gets the activity through
		// getGameActivity().
		this.gameActivityActionListner = gameActivityActionListner;

		// Lets children draw past their own bounds rather than being clipped.
		setClipChildren(false);

		// The table's height limit is the screen minus two header heights, e.g. 1920 - 384 - 384 =
		// 1152 px.
		addScoreTable(context, margin, height-headerHeight-headerHeight, bumpsize);

		// The footer is placed below the table's id, so the table must already be added.
		addFooter(context, margin);

		// For a new game the finished-game check is delayed until the slide-in ends (see
		// afterInAnimationEnd).
		if (isNewGame)
		{
			animateIn();
		}
		else
		{
			maybeShowGameFinishedDialog();
		}
	}

	/**
	 * Lays out three footer slots: the left button (give-up, or share once finished), an optional
	 * right button chosen by the opponent type, and the play button in the centre.
	 */
	private void addFooter(Context context, int margin)
	{
		footerView = new RelativeLayout(context);
		LayoutParams footerLayoutParams = new LayoutParams(margin, LayoutParams.WRAP_CONTENT);
		footerLayoutParams.addRule(RelativeLayout.BELOW, gameStatusTable.getId());
		footerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		int padding = DpHelper.dipsToIntPixels(10, getContext());

		View leftButton;
		int sideButtonWidth = (int) (screenWidth * SIDE_BUTTON_WIDTH_RATIO);
		int bottomButtonsWidth = (int) (screenWidth * PLAY_BUTTON_WIDTH_RATIO);
		float bottomButtonRatio = FeoGraphicsHelper.getAspectRatio(context, R.drawable.game_blue_button_medium_down);
		// The aspect ratio is used as width over height, so height = width / ratio; e.g. 351 px
		// wide at a ratio of 1.5 gives 234 px.
		int bottomButtonsHeight = (int) (bottomButtonsWidth * (1/bottomButtonRatio));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(sideButtonWidth, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		// API 17 and later use start/end rules so the layout mirrors on its own; older versions
		// pick left or right from isRTL.
		if (android.os.Build.VERSION.SDK_INT >= 17)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_START);
		}
		else
		{
			lp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
		}

		// Both branches send clicks to this.onClick, which checks the game state again to choose
		// between the give-up dialog and bragging.
		if (game.getGameState() != GameState.FINISHED)
		{
			String giveUpTxt = game.getGiveupButtonTitle(context);
			ImageShrinkTitleButton2 giveUpButton = new ImageShrinkTitleButton2(context, giveUpTxt, null, sideButtonWidth, R.drawable.give_up_button_selector, R.drawable.game_red_button_small_up, true);
			giveUpButton.addRedStyle();
			giveUpButton.setContentDescription(giveUpTxt);
			giveUpButton.setOnClickListener(this);
			// Text may be at most the button height divided by 2.2.
			giveUpButton.setMaxSizeOfText((int) (giveUpButton.height / 2.2));
			leftButton = giveUpButton;
		}
		else
		{
			leftButton = new ImageButton(context);
			Drawable d = ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_selector);
			if (android.os.Build.VERSION.SDK_INT >= 16)
			{
				leftButton.setBackground(d);
			}
			else
			{
				leftButton.setBackgroundDrawable(d);
			}

			((ImageView)leftButton).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.game_completed_small_button_share));
			((ImageView)leftButton).setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The share button matches the play button's height, and its width follows the
			// completed-button image's aspect ratio.
			lp.height = bottomButtonsHeight;
			lp.width = (int) (lp.height * FeoGraphicsHelper.getAspectRatio(context,	R.drawable.game_completed_small_button));
		}

		// Visibility is decided by the game, so this slot can be hidden while still taking part in
		// the layout rules.
		leftButton.setVisibility(game.getGameStatusFooterLeftButtonVisibility());
		leftButton.setId(78);
		leftButton.setOnClickListener(this);
		footerView.addView(leftButton, lp);

		View rightButton = null;

		// A human opponent gets an add-friend button; the other branch handles a computer opponent
		// in a monthly quiz; any other game has no right button.
		if (game != null && game.getOpponent() != null && !game.getOpponent().isNotHuman())
		{
			String desc = getResources().getString(R.string.add_friend_desc);
			String title = getResources().getString(R.string.wp_game_plus_friend);
			sideButtonWidth = (int) (screenWidth * SIDE_BUTTON_WIDTH_RATIO);
			View friendButton = new ImageShrinkTitleButton2(context, title, null, sideButtonWidth,
					R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up,true);
			((ImageShrinkTitleButton2)friendButton).addBlueStyle();
			friendButton.setContentDescription(desc);
			((ImageShrinkTitleButton2)friendButton).setMaxSizeOfText((int) (((ImageShrinkTitleButton2)friendButton).height / 2.2));
			lp = new RelativeLayout.LayoutParams(sideButtonWidth, LayoutParams.WRAP_CONTENT);
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_END);
			}
			else
			{
				lp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			rightButton = friendButton;
			footerView.addView(rightButton, lp);

			friendButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The fields are read again at click time because clearView can null them
					// after the footer is built.
					if (user != null && game != null && game.getOpponent() != null)
					{
						QkPermissionsHelper.checkAddFriendPermissions(dbHandler, user, game.getOpponent(), gameActivityActionListner);
					}
				}
			});
		}
		else if (game != null && game.getOpponent() != null && game.getOpponent().isNotHuman() && game instanceof QkMonthlyQuiz)
		{
			String title = context.getString(R.string.monthly_quiz_rules);
			sideButtonWidth = (int) (screenWidth * SIDE_BUTTON_WIDTH_RATIO);
			final View friendButton = new ImageShrinkTitleButton2(context, title, null, sideButtonWidth,
					R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, true);
			((ImageShrinkTitleButton2)friendButton).addBlueStyle();

			((ImageShrinkTitleButton2)friendButton).setMaxSizeOfText((int) (((ImageShrinkTitleButton2)friendButton).height / 2.2));
			friendButton.setPadding(0, 0, 0, (int) (sideButtonWidth * 0.04));

			lp = new RelativeLayout.LayoutParams(sideButtonWidth, LayoutParams.WRAP_CONTENT);
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_END);
			}
			else
			{
				lp.addRule(FeoGraphicsHelper.isRTL(context) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			rightButton = friendButton;
			footerView.addView(rightButton, lp);

			friendButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The extras are added in an instance initializer of an anonymous Intent
					// subclass, and user and game are read when the click happens.
					Intent i = new Intent(getContext(), MonthlyQuizRuleActivity.class)
					{
						{
							putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
							putExtra("quiz_id", game.getId());
						}
					};

					getContext().startActivity(i);
				}
			});
		}

		mPlayButton = new PlayGameButton(getGameActivity(), bottomButtonsWidth, this);
		// The play button starts in the state the game reports for in-game play.
		mPlayButton.setState(game.getInGameState());

		lp = new RelativeLayout.LayoutParams(bottomButtonsWidth, bottomButtonsHeight);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		footerView.addView(mPlayButton, lp);

		// The footer gets 10 dp above and below, converted to pixels for the current density.
		footerLayoutParams.setMargins(0, padding, 0, padding);
		addView(footerView, footerLayoutParams);
	}
	
	private void addHeader(Context context, int maxWidth, int headerHeight)
	{
		headerView = new GameStatusHeaderView(context, maxWidth, headerHeight, game, user, false);
		// The fixed ids 800 and 900 are what the BELOW rules for the table and the footer refer
		// to.
		headerView.setId(800);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(maxWidth, headerHeight);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addView(headerView, lp);
	}

	private void addLifelineCoinsStoreView(int width)
	{
		// The store is sized to the question card width, which comes from the same width and
		// height helpers as the cards.
		lifelineCoinsStoreWrapper = new CoinsStoreView(getContext(), width, screenHeight, this);
		lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
		lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
	}

	private void addScoreTable(Context context, int maxWidth, int maxHeight, int bumpsize)
	{
		gameStatusTable = new GameStatusTable(context, maxHeight, maxWidth, game, user, bumpsize);
		gameStatusTable.setId(900);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, headerView.getId());
		// The negative top margin lifts the table by its bump height so that it overlaps the
		// bottom of the header.
		lp.setMargins(0, -gameStatusTable.getHeightOfBump(), 0, 0);
		addView(gameStatusTable, lp);
	}

	// side 0 is the player's own column, any other value the opponent's (mirrored background)
	private LinearLayout addUsedLifeline(ArrayList<Integer> freeLifelines, int headerHeight, int side)
	{
		// The panel is 75 percent of the header height, and its width follows the background image
		// ratio; a 384 px header gives 288 px of height, 14 px of padding and a 28 px top margin.
		int height	= (int) (headerHeight*0.75F);
		int width	= (int) (height*FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_powerups_bg));
		int padding	= (int) (height*0.05F);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setPadding(0, padding, 0, padding);
		layout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.width = width;
		layoutParams.height = height;

		if (side == 0)
		{
			layout.setBackgroundResource(R.drawable.game_powerups_bg);
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			}
			else
			{
				layoutParams.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT);
			}

		}
		else
		{
			// The opponent panel uses a mirrored copy of the same background.
			layout.setBackgroundDrawable(FeoGraphicsHelper.flipDrawable(getContext(), R.drawable.game_powerups_bg));
			if (android.os.Build.VERSION.SDK_INT >= 17)
			{
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
			}
			else
			{
				layoutParams.addRule(FeoGraphicsHelper.isRTL(getContext()) ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		}

		layoutParams.setMargins(0, (int)(height*0.1F), 0, 0);

		// Each supported lifeline value is used as an index into the list. An index past the
		// list's end, or an entry of -1, adds no icon. A positive entry shows the active image and
		// any other entry the inactive one, and weight 1 splits the height equally among the icons
		// shown.
		for (int lifeLine : QkLifeline.LIFELINES_SUPPORT)
		{
			if (lifeLine < freeLifelines.size() && freeLifelines.get(lifeLine) != -1)
			{
				ImageView iv = new ImageView(getContext());
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

				if (freeLifelines.get(lifeLine) > 0)
				{
					iv.setImageResource(QkLifelineViewData.getActiveTrimmedImage(lifeLine));
				}
				else
				{
					iv.setImageResource(QkLifelineViewData.getInactiveTrimmedImage(lifeLine));
				}

				LinearLayout.LayoutParams layoutParamsImage = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
				layoutParamsImage.gravity = Gravity.CENTER;
				layout.addView(iv, layoutParamsImage);
			}
		}
		addView(layout, layoutParams);
		return layout;
	}

	/**
	 * Builds the player's panel first and then the opponent's, and creates only the tutorials that
	 * have not been seen yet.
	 */
	private void addUsedLifelines(int headerHeight)
	{
		this.myFreeLineslines = addUsedLifeline(game.getMyFreeLifelines(), headerHeight, 0);
		this.oppFreeLineslines = addUsedLifeline(game.getOpponentFreeLifelines(), headerHeight, 1);

		if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_STATUS_1, TutorialGameStatus1.SEEN_TIME))
		{
			tutorialGameStatus1 = new TutorialGameStatus1(getContext(), false, null);
		}

		if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_STATUS_2, TutorialGameStatus2.SEEN_TIME))
		{
			tutorialGameStatus2 = new TutorialGameStatus2(getContext(), false, null);
		}
	}

	/**
	 * At most one tutorial runs, and the first is preferred. The conditions match those at
	 * animation start, so the tutorial inserted then is the one that gets shown and stepped here.
	 */
	private void afterInAnimationEnd()
	{
		if (game != null && getContext() != null)
		{
			if (tutorialGameStatus1 != null && qkLifelineHelper.hasAnyFreeLifelines(false))
			{
				tutorialGameStatus1.addTargetView(new TutorialTarget(myFreeLineslines, TutorialTarget.TargetViewType.RECT, null));
				tutorialGameStatus1.show();
				tutorialGameStatus1.step();
			}
			else if (tutorialGameStatus2 != null && qkLifelineHelper.hasAnyFreeLifelines(true))
			{
				tutorialGameStatus2.addTargetView(new TutorialTarget(oppFreeLineslines, TutorialTarget.TargetViewType.RECT, null));
				tutorialGameStatus2.show();
				tutorialGameStatus2.step();
			}
			// The finished-game check runs whether or not a tutorial was shown.
			maybeShowGameFinishedDialog();
		}
	}

	private void animateIn()
	{
		// The view starts one full screen height below its place and moves up over 500 ms.
		ViewHelper.setTranslationY(this, screenHeight);
		ViewPropertyAnimator animator = ViewPropertyAnimator.animate(this);
		animator.setDuration(500).translationY(0);
		animator.setListener(new Animator.AnimatorListener()
		{
			@Override
			public void onAnimationStart(Animator animator)
			{
				if (tutorialGameStatus1 != null && qkLifelineHelper.hasAnyFreeLifelines(false))
				{
					tutorialGameStatus1.insert();
				}
				else if (tutorialGameStatus2 != null && qkLifelineHelper.hasAnyFreeLifelines(true))
				{
					tutorialGameStatus2.insert();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animator)
			{
			}

			// Guards against both onAnimationEnd and onAnimationCancel firing, so
			// afterInAnimationEnd runs once per slide-in.
			private boolean ended;

			@Override
			public void onAnimationEnd(Animator animator)
			{
				if (!ended)
				{
					ended = true;
					afterInAnimationEnd();
				}
			}

			@Override
			public void onAnimationCancel(Animator animator)
			{
				if (!ended)
				{
					ended = true;
					afterInAnimationEnd();
				}
			}
		});
	}

	/**
	 * Uses a view Animation rather than the property animator, so this object's onAnimationEnd
	 * fires. fillAfter keeps the view off screen until the activity removes it.
	 */
	private void animateOut()
	{
		Animation outAnimation = AnimationFactory
				.outToBottomAnimation(500, null);
		outAnimation.setFillAfter(true);
		outAnimation.setAnimationListener(this);
		this.startAnimation(outAnimation);

		// The activity's round status view, if there is one, is removed from its parent at the
		// same time.
		if (getContext() instanceof GameActivity)
		{
			RoundStatusView roundStatusView = ((GameActivity) getContext()).getRoundStatusView();
			if (roundStatusView != null)
			{
				se.brisatra.quizkampen.helpers.ViewHelper.removeFromParent(roundStatusView);
			}
		}
	}

	/**
	 * Only a win passes the activity as an extra listener to the dialog; other results use the
	 * shorter constructor. The show is posted to the UI thread.
	 */
	private void maybeShowGameFinishedDialog()
	{
		if (game.shouldShowResult())
		{
			final GameFinishedDialog dialog;
			if (game.getGameResult() == GameResult.WIN)
			{
				dialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user, gameActivityActionListner);
			}
			else
			{
				dialog = new GameFinishedDialog(getGameActivity(), game, dbHandler, user);
			}

			getGameActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dialog.show();
				}
			});
		}
	}

	/**
	 * The mode is checked before game is set to null. After this call the callbacks that check for
	 * null do nothing, while openCoinsStore and the purchase listener still reference their fields
	 * directly.
	 */
	public void clearView()
	{
		if (game.getMode() == QkGame.GAME_MODE_LIFELINES)
		{
			tutorialGameStatus1 = null;
			tutorialGameStatus2 = null;
		}

		game = null;
		gameActivityActionListner = null;
		dbHandler = null;
		user = null;

		footerView = null;
		headerView = null;
		gameStatusTable = null;
		qkLifelineHelper = null;
		lifelineCoinsStoreWrapper = null;

		qkIapHelper = null;
		qkSettingsHelper = null;
		feoPopupHandler = null;

		System.gc();
	}

	@Override
	public void coinsStoreCloseClicked()
	{
		if (feoPopupHandler != null)
		{
			feoPopupHandler.closePopup();
		}
	}
	
	@Override
	public void coinsStorePackageClicked(QkCoinsData coinsData)
	{
		// Starts a purchase of the chosen bundle's sku, tagged "scoreboard". Only a successful
		// result acts, by closing the store popup.
		qkIapHelper.performCoinsPurchase(coinsData.sku, purchaseListener, "scoreboard");
	}

	private final QkIapHelper.PurchaseListener purchaseListener = new QkIapHelper.PurchaseListener()
	{
		@Override
		public void success()
		{
			feoPopupHandler.closePopup();
		}
		
		@Override
		public void failure()
		{
		}
		
		@Override
		public void error()
		{
		}
		
		@Override
		public void begin()
		{
		}
	};

	@Override
	public GameActivity getGameActivity()
	{
		return gameActivityActionListner;
	}

	public PlayGameButton getPlayGameButton()
	{
		return mPlayButton;
	}
	
	/**
	 * Fires when the slide-out from animateOut finishes; the activity then handles removing this
	 * view.
	 */
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if (gameActivityActionListner != null)
		{
			gameActivityActionListner.viewAnimatedOffScreen(this);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	/**
	 * Returns true when the back press was consumed: either a lifeline tutorial is active (it
	 * swallows the press) or the popup handler handled it, e.g. by closing the store.
	 */
	public boolean onBackPressed()
	{
		return (game != null && game.getMode() == QkGame.GAME_MODE_LIFELINES && ((tutorialGameStatus1 != null && tutorialGameStatus1.isActive()) || (tutorialGameStatus2 != null && tutorialGameStatus2.isActive())))
				|| (feoPopupHandler != null && feoPopupHandler.onBackPressed());
	}

	/**
	 * Shared by both kinds of left footer button. An unfinished game asks for confirmation to give
	 * up; a finished one calls brag(1) on the activity.
	 */
	@Override
	public void onClick(View view)
	{
		if (game.getGameState() != GameState.FINISHED)
		{
			final GiveUpGameDialog alert = new GiveUpGameDialog(gameActivityActionListner, game, dbHandler, this, user);
			getGameActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					alert.show();
				}
			});
		}
		else
		{
			getGameActivity().brag(1);
		}
	}

	/**
	 * Shows the store view built in the constructor; no new view is made per call.
	 */
	public void openCoinsStore()
	{
		feoPopupHandler.showPopup(lifelineCoinsStoreWrapper);
	}

	/**
	 * The activity is notified later, from onAnimationEnd.
	 */
	@Override
	public void playGamePressed()
	{
		animateOut();
	}

	/**
	 * Refreshes the coin bundle part of the store view.
	 */
	public void queryDone()
	{
		if (lifelineCoinsStoreWrapper != null)
			lifelineCoinsStoreWrapper.updateCoinsBundleGUI(qkIapHelper, qkSettingsHelper);
	}

	/**
	 * Logs a rematch start event before opening the game mode selector for the same opponent.
	 */
	@Override
	public void rematchGamePressed()
	{
		if (user != null && game != null && game.getOpponent() != null)
		{
			FbEventsHelper.startedGame(logger, qkSettingsHelper, FbEventsHelper.StartedGameValues.REMATCH);
			QkPermissionsHelper.openGameModeSelector(getGameActivity(),	user, game.getOpponent(), dbHandler);
		}
	}

	/**
	 * The give-up dialog removed the game, so the hosting activity is closed.
	 */
	@Override
	public void removedGameFromDb()
	{
		gameActivityActionListner.finish();
	}

	/**
	 * syncError clears the warning triangle on the coin bank view, while syncFailure below adds
	 * one whose click retries the sync through warningClickListener.
	 */
	public void syncError()
	{
		if (lifelineCoinsStoreWrapper != null)
			lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
	}

	public void syncFailure()
	{
		if (lifelineCoinsStoreWrapper != null)
			lifelineCoinsStoreWrapper.lifelineBankView.addWarningTriangle(warningClickListener);
	}

	/**
	 * Reads the coin balance from the database into the user, then redraws the bank and clears any
	 * warning.
	 */
	public void syncedPurchase()
	{
		if (dbHandler != null && user != null)
		{
			QkCoins coins = dbHandler.getUserCoins(user.getId());
			user.setCoins(coins);
			lifelineCoinsStoreWrapper.lifelineBankView.updateCoinsGUI(user, qkSettingsHelper);
			lifelineCoinsStoreWrapper.lifelineBankView.removeWarningTriangle();
		}
	}

    final OnClickListener warningClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            qkIapHelper.syncPurchasesToServer();
        }
    };

	/**
	 * The activity rebuilds the view to pick up the synced game.
	 */
	@Override
	public void synchGamePressed()
	{
		gameActivityActionListner.reloadView();
	}

	/**
	 * A progress dialog shows while the background step looks up the latest monthly quiz. If this
	 * game is that quiz and it counts toward stats, an event is logged and the aggregated top list
	 * opens; otherwise the single-quiz top list opens with view 0. The dialog is dismissed once
	 * the activity has been started.
	 */
	@Override
	public void topListPressed()
	{
		new AsyncTask<Void, Void, Void>() {
			private ProgressDialog dialog;

			@Override
			protected Void doInBackground(Void... params)
			{
				QkMonthlyQuiz latestQuiz = QkMonthlyQuiz.getLatestQuiz(getContext());

				if (latestQuiz != null && latestQuiz.getId() == game.getId() && latestQuiz.isIncludeInStats())
				{
					Bundle b = new Bundle();
					b.putString("from", "game_status_footer");
					b.putLong("user_id", user.getId());
					FacebookLoggerDelegateProvider.newLogger(getContext()).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", b);

					Intent i = new Intent(getContext(), AggregatedMonthlyQuizTopListActivity.class);
					i.putExtra("quiz_id", game.getId());
					i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					getContext().startActivity(i);
				}
				else
				{
					Intent i = new Intent(getContext(), SingleMonthlyQuizTopListActivity.class);
					i.putExtra("quiz_id", game.getId());
					i.putExtra("intent_key_view", 0);
					i.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
					getContext().startActivity(i);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void v)
			{
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
			}

			@Override
			protected void onPreExecute()
			{
				dialog = FeoGraphicsHelper.showDismissableProgressDialog((Activity) getContext());
			}
		}.execute();
	}

	/**
	 * Shows the given message and text in an OK dialog, then has the activity reload its local
	 * view so the changed game state appears.
	 */
	@Override
	public void userGaveUp(@NonNull String youMessage, @NonNull String googleText)
	{
		QkHelper.showCustomOkDialog(getContext(), youMessage, googleText);
		if (gameActivityActionListner != null)
		{
			gameActivityActionListner.reloadViewLocal();
		}
	}
}
