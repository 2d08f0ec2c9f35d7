/*
 * Shows a choose-category screen for one round against a named opponent: three category buttons
 * filled from the round's question sets, under a header with the opponent's name. The constructor
 * inflates the layout and sizes the header views from the width and height allowances. The
 * category buttons get their text, colours, click handling and width only after the first layout
 * pass, once the parent's width is known. A tap matches the button text to a question set and
 * stores it in the round. The buttons then slide out and the header fades; when the fade ends, the
 * activity is told the view is off screen and the activity reference is dropped.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

@SuppressLint("ViewConstructor")
public class LinearChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView, View.OnClickListener {

	/**
	 * Unit for CATEGORY_BOOM_SOUND_DELAY when the sound is scheduled on the executor.
	 */
	private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
	/**
	 * The category sound plays 190 ms after the header fade-in starts, not at its first frame.
	 */
	private static final long CATEGORY_BOOM_SOUND_DELAY = 190;
	/**
	 * Slide direction values for translateCategoryView: LEFT moves between minus one parent width
	 * and the view's place, RIGHT between plus one parent width and it.
	 */
	private static final int START_POINT_LEFT = 0;
	private static final int START_POINT_RIGHT = 1;
	/**
	 * The slide-in uses twice this value (800 ms); the header fade-in uses it as is.
	 */
	private static final int ANIMATION_DURATION_IN = 400;
	private static final int ANIMATION_DURATION_OUT = 1000;
	private final String mOpponentName;
	private final QkRound mRound;
	/**
	 * Width and height budgets from the caller, used to size the header views and the category
	 * buttons.
	 */
	private final int mWidthAllowance;
	private final int mHeightAllowance;
	/**
	 * Set on the first matched tap so that later taps do nothing, even while the slide-out is
	 * still running.
	 */
	private final AtomicBoolean mAlreadyChosen = new AtomicBoolean(false);
	/**
	 * Not final because onHeaderRemoved clears it once the view has gone off screen.
	 */
	private GameActivity mGameActivity;
	private final View mHeader;

	/**
	 * Marks int parameters that take START_POINT_LEFT or START_POINT_RIGHT.
	 */
	@Retention(RetentionPolicy.CLASS)
	private @interface StartPoint {
	}

	/**
	 * The layout is inflated into this view itself, so findViewById here finds the header and
	 * category views. init runs last because it reads the allowances, the opponent name and the
	 * round, all set just above it.
	 */
	public LinearChooseCategoryView(@NonNull final GameActivity gameActivity, int widthAllowance,
                                           int heightAllowance, @NonNull final String opponentName,
                                           @NonNull final QkRound round) {
		super(gameActivity);

		LayoutInflater inflater = LayoutInflater.from(gameActivity);
		inflater.inflate(R.layout.linear_choose_category, this);

		mGameActivity = gameActivity;
        mWidthAllowance = widthAllowance;
        mHeightAllowance = heightAllowance;
        mOpponentName = opponentName;
        mRound = round;

        mHeader = findViewById(R.id.headerGroup);

		init();
	}

	/*   FADE   */

	private void animateViewsOut() {
		// The first and third buttons leave to the left and the second to the right, each over
		// 1000 ms.
		translateCategoryView(findViewById(R.id.firstCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
		translateCategoryView(findViewById(R.id.secondCategory), ANIMATION_DURATION_OUT, START_POINT_RIGHT, false);
		translateCategoryView(findViewById(R.id.thirdCategory), ANIMATION_DURATION_OUT, START_POINT_LEFT, false);
		// The header fades for 1000 ms after a 200 ms offset, so it ends at 1200 ms, after the
		// 1000 ms slides. Its end callback is what reports the view as off screen.
		fadeHeaderOut(960 + 40, 200);
	}

    /**
     * Fades the header in over 400 ms and slides the buttons in over 800 ms, from the same sides
     * they later leave by.
     */
    public void animateViewsIn() {
        fadeHeaderIn(ANIMATION_DURATION_IN);
        translateCategoryView(findViewById(R.id.firstCategory), ANIMATION_DURATION_IN * 2, START_POINT_LEFT, true);
        translateCategoryView(findViewById(R.id.secondCategory), ANIMATION_DURATION_IN * 2, START_POINT_RIGHT, true);
        translateCategoryView(findViewById(R.id.thirdCategory), ANIMATION_DURATION_IN * 2, START_POINT_LEFT, true);
    }

    @Override
	public void cleanView() {

	}

	/**
	 * Fades the header in from its first frame (offset 0) and starts the delayed sound when the
	 * fade begins.
	 */
	private void fadeHeaderIn(final int duration) {
        Animation fadeAnimation = AnimationFactory.fadeInAnimation(duration, 0);

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The runnable runs on the executor's thread, not the UI thread, and reads
                // mGameActivity when it fires.
                Runnable r = new Runnable() {
                    public void run() {
                        SoundHandler.getInstance(mGameActivity).playSound(mGameActivity, SoundHandler.SOUND_CATBOOM);
                    }
                };

                // A new single-thread executor per call. By default shutdown still lets the task
                // already scheduled run after its delay; it then frees the thread.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(r, CATEGORY_BOOM_SOUND_DELAY, TIME_UNIT);
                executor.shutdown();
            }

            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
        });

		mHeader.startAnimation(fadeAnimation);
	}

	/**
	 * AnimationFactory builds the fade for mHeader; this method adds the start offset and the end
	 * callback.
	 */
	private void fadeHeaderOut(final int duration, int startOffset) {
		Animation fadeAnimation = AnimationFactory.fadeOutAnimation(duration, mHeader);
		fadeAnimation.setStartOffset(startOffset);

		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The activity is told first, because onHeaderRemoved sets mGameActivity to null
				// right after.
				mGameActivity.viewAnimatedOffScreen(LinearChooseCategoryView.this);
				LinearChooseCategoryView.this.onHeaderRemoved();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});

		mHeader.startAnimation(fadeAnimation);
	}

	/*   INIT   */

	private void init() {
		// All five views come from the inflated layout; the three category views are then passed
		// to initCategoryViews in order.
		final TextView chooseAgainst = (TextView) findViewById(R.id.chooseCategoryAgainst);
		final TextView opponentName = (TextView) findViewById(R.id.opponentName);
		final TextView firstCategory = (TextView) findViewById(R.id.firstCategory);
		final TextView secondCategory = (TextView) findViewById(R.id.secondCategory);
		final TextView thirdCategory = (TextView) findViewById(R.id.thirdCategory);

		initChooseAgainstView(chooseAgainst);
		initOpponentNameView(opponentName);
		initCategoryViews(firstCategory, secondCategory, thirdCategory);

		// Layout params were changed above, so a new layout and redraw are requested.
		invalidate();
		requestLayout();
	}

	/**
	 * Views are matched to question sets by position, so the round needs at least as many question
	 * sets as views passed in. Nothing happens for a null or empty array.
	 */
	private void initCategoryViews(final TextView... categoryViews) {
		if(categoryViews != null && categoryViews.length != 0) {
			// One seventh of the width allowance, e.g. 700 px gives 100 px, taken off each side of
			// the buttons.
			final int horizontalAllowance = (int) (mWidthAllowance * (1.0 / 7.0));
			final View catParent = (View) categoryViews[0].getParent();
			// The parent's own margins are read here and used in the width sum below, before they
			// are changed at the end of the callback.
			final RelativeLayout.LayoutParams catParentCandidateMissingParameters = (RelativeLayout.LayoutParams) ((View) categoryViews[0].getParent()).getLayoutParams();

			// The parent's width is 0 until it has been laid out, so the buttons are sized in the
			// first global layout callback.
			catParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so that its work runs once. The old method name
					// is needed below Jelly Bean.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						catParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} else {
						catParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}

					final List<QkQuestionSet> questionSets = mRound.getQuestionSets();
					final TextView opponentName = (TextView) mHeader.findViewById(R.id.opponentName);
					// The opponent name's text size caps the category text size, so no category
					// text is drawn larger than the name.
					final float largestTextRatio = opponentName.getTextSize();

					for (int i = 0; i < categoryViews.length; i++) {
						TextView categoryView = categoryViews[i];
						QkQuestionSet questionSet = questionSets.get(i);
						Category category = questionSet.getCategory();

						categoryView.setText(category.getName(getContext()));

						StateListDrawable stateListDrawable = new StateListDrawable();

						// StateListDrawable uses the first state set that matches, so the pressed
						// entry must come before the wildcard, which matches every state. Both are
						// masks tinted with the category's colour.
						stateListDrawable.addState(new int[]{android.R.attr.state_pressed}
								, FeoGraphicsHelper.getMaskDrawable(mGameActivity, R.drawable.cell_all_round_alpha, R.drawable.cell_all_round_pressed, category.getColor()));
						stateListDrawable.addState(StateSet.WILD_CARD
								, FeoGraphicsHelper.getMaskDrawable(mGameActivity, R.drawable.cell_all_round_alpha, R.drawable.cell_all_round, category.getColor()));

						categoryViews[i].setBackgroundDrawable(stateListDrawable);
						categoryViews[i].setOnClickListener(LinearChooseCategoryView.this);
						// Padding is in raw pixels, not dp.
						categoryViews[i].setPadding(20, 10, 20, 10);

						FeoGraphicsHelper.addMiguelStyle1(categoryViews[i]);

						((FeoAutoFitTextView2) categoryViews[i]).setMaxSize((int) Math.min(getResources().getInteger(R.integer.linear_category_view_max_text_size_px), largestTextRatio));

						// Each button is as wide as the parent minus the side allowance and the
						// parent's own margin on each side, e.g. 700 - (100 + 10) - (100 + 10) =
						// 480.
						final LinearLayout.LayoutParams landscapeModeMissingParameters = (LinearLayout.LayoutParams) categoryViews[i].getLayoutParams();
						landscapeModeMissingParameters.width = catParent.getWidth() - (horizontalAllowance + catParentCandidateMissingParameters.leftMargin) - (horizontalAllowance + catParentCandidateMissingParameters.rightMargin);
						categoryViews[i].requestLayout();
					}

					// Five percent of the height allowance, e.g. 1000 gives 50 px, is added to the
					// parent's top margin. Its left and right margins become 0 after the widths
					// above used their old values.
					final int extraMargin = (int) (mHeightAllowance * 0.05);
					catParentCandidateMissingParameters.setMargins(0, catParentCandidateMissingParameters.topMargin + extraMargin, 0, catParentCandidateMissingParameters.bottomMargin);
				}
			});
		}
	}

	/**
	 * The label is as wide as the allowance minus one seventh on each side (700 gives 500), 5
	 * percent of the height tall, with a top margin of 10 percent.
	 */
	private void initChooseAgainstView(@NonNull final TextView chooseAgainst) {
		final int horizontalAllowance = (int) (mWidthAllowance * (1.0 / 7.0));
		final int chooseCategoryAgainstHeight = (int) (mHeightAllowance * 0.05f);
		final int chooseCategoryAgainstWidth = mWidthAllowance - 2 * horizontalAllowance;
		final int topAllowance = (int) (mHeightAllowance * 0.1);

		FeoGraphicsHelper.addMiguelStyle1(chooseAgainst);
		chooseAgainst.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);

		LinearLayout.LayoutParams landscapeMissingParameters = (LinearLayout.LayoutParams) chooseAgainst.getLayoutParams();
		landscapeMissingParameters.setMargins(0, topAllowance, 0, 0);
		landscapeMissingParameters.width = chooseCategoryAgainstWidth;
		landscapeMissingParameters.height = chooseCategoryAgainstHeight;
		chooseAgainst.setLayoutParams(landscapeMissingParameters);
	}

	/**
	 * The opponent name box is 8 percent of the height allowance tall and 90 percent of the width
	 * wide.
	 */
	private void initOpponentNameView(@NonNull final TextView opponentName) {
		final int opponentHeight = (int) (mHeightAllowance * 0.08f);
		final int opponentWidth = (int) (mWidthAllowance * 0.90f);
		opponentName.setText(mOpponentName);

		FeoGraphicsHelper.addMiguelStyle1(opponentName);
		opponentName.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()), Typeface.BOLD);

		LinearLayout.LayoutParams landscapeModeMissingParameters = (LinearLayout.LayoutParams) opponentName.getLayoutParams();
		landscapeModeMissingParameters.width = opponentWidth;
		landscapeModeMissingParameters.height = opponentHeight;
		opponentName.setLayoutParams(landscapeModeMissingParameters);
	}

	/**
	 * Called only from the end of the header fade-out, after the activity has been told.
	 */
	private void onHeaderRemoved() {
		mGameActivity = null;
	}

	/**
	 * Slide-in goes from one parent width off to the chosen side back to the view's place;
	 * slide-out goes the other way. The interpolator pulls back a little before moving and
	 * overshoots before settling.
	 */
	private void translateCategoryView(@NonNull final View view, long duration, @StartPoint int startPoint, final boolean in) {
		Animation animation;

		if(in) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, startPoint == START_POINT_LEFT ? -1f : 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		} else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, startPoint == START_POINT_LEFT ? -1f : 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		}

		animation.setInterpolator(new AnticipateOvershootInterpolator());
		animation.setDuration(duration);
		animation.setRepeatCount(0);

		// The listener is set after startAnimation in the same call.
		view.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
                // Shows the view as the slide-in starts. Buttons that slid out were left GONE.
                if (in) {
                    view.setVisibility(View.VISIBLE);
                }
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
                // A TranslateAnimation does not move the view, so without GONE the button would
                // show again in its place once the slide-out ends.
                if (!in) {
                    view.setVisibility(View.GONE);
                }
			}
		});
	}

	/*   LISTENER   */

	@Override
	public void onCategorySelected(@NonNull QkQuestionSet category) {
		// The choice is stored in the round before the exit animation starts.
		mRound.setChosenQuestionSet(category);

		animateViewsOut();
	}

	@Override
	public synchronized void onClick(@NonNull View v) {
		if(!mAlreadyChosen.get() && v instanceof TextView) {
			// The button text is compared with each category's localized name, the same text set
			// on the button during layout.
			String categoryName = ((TextView) v).getText().toString();
			List<QkQuestionSet> questionSets = mRound.getQuestionSets();

			for(QkQuestionSet candidate : questionSets) {
				if(candidate.getCategory().getName(getContext()).contentEquals(categoryName)) {
					mAlreadyChosen.set(true);
					onCategorySelected(candidate);
				}
			}
		}
	}
}
