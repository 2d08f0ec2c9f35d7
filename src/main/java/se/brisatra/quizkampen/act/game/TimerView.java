package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialFloatingBubble;

/**
 * A horizontal bar showing the time left, plus the timed-out text, a blink and a waiting label
 * with animated dots.
 */
public class TimerView extends FrameLayout {
	private static final int	BLINK_ANIMATION_INTERVAL	= 500;
	private static final int	DOT_ANIMATION_INTERVAL		= 500;
	/**
	 * About 30 updates per second.
	 */
	private static final int	TIMER_UPDATE_INTERVAL		= 33;

	/** Time left to rewind while the charge lifeline is active. */
	private int					chargeTime;
	/**
	 * Elapsed milliseconds; the bar shows totalTime minus this value.
	 */
	private int					currentTime;
	/**
	 * Time spent paused. It is added to currentTime on resume unless cleared first.
	 */
	private int					pausedTime;
	// The total time in milliseconds that this timer should run.
	private int					totalTime;
	// The real total time (without lifelines) in milliseconds that
	// this timer should run.
	private int					realTotalTime;

	/** Whether or not the timer is paused. */
	private boolean				isPaused;
	/** Whether or not the timer is currently blinking. */
	private boolean				isBlinking;

	private AccelerateInterpolator	interpolator;
	private Handler				handler;
	private long				previousTime;

	/** Whether or not the timer is currently running. */
	private boolean				isRunning;

	/** Whether or not the timer is shown in review mode. */
	private boolean				isCqmReview;

	/** Whether or not the timer has currently timed out. */
	private boolean				isTimedOut;
	/** Whether or not the timer is currently flashing on/off. */
	private boolean				isFlashing;
	/** Whether or not a lifeline has been used. */
	private boolean				isLifelineUsed;
	/** Whether or not we've used the extra time lifeline. */
	private boolean				isLifelineExtraTime;

	/** The textview containing the "you timed out" text. */
	private TextView			outOfTimeTextView;

	/** The progressbar displaying the timer. */
	private ProgressBar			progress;
	/** The progressbar's background. */
	private ShapeDrawable		pgBg;

	/**
	 * The containing layout view for the dots text (the "..." text next to the
	 * "Waiting for friend").
	 */
	private TextView			waitingDotTextView;

	/** Container layout for the waiting text + dots textview. */
	private RelativeLayout		waitingWrapper;

	/** The height of this view as defined by the calling activity. */
	private int					timerHeight;

	/**
	 * Keeps track of what the dots on the textview should look like, see
	 * {@code dotRunnable} for usage.
	 * 
	 * @see #dotRunnable
	 */
	private String[]			dotAnimationTexts;

	/**
	 * Keeps track of which sequence we're currently at in the
	 * {@code dotAnimationTexts} array.
	 * 
	 * @see #dotAnimationTexts
	 */
	private int					dotAnimationTextsIndex;

	/** The number of blinks so far. */
	private int					blinkCount;
	/** The callback in charge of animating "..." on the waiting textview. */
	private Runnable			dotRunnable;
	/** The callback in charge of animating the timer blinking when timed out. */
	private Runnable			blinkRunnable;
	/** The callback for in charge of handling timer updates. */
	private Runnable			timerRunnable;

	private TimerViewListener	timerListener;

	/**
	 * The tutorial bubble pointing at the timer.
	 */
	private TutorialFloatingBubble tutorialFloatingBubble;

	public TimerView(Context mContext, int theHeight, TimerViewListener tListener) {
		super(mContext);
		dotAnimationTexts = new String[] { "", ".", "..", "..." };

		dotRunnable = new Runnable() {

			@Override
			public void run() {
				// The dot loop lives only while paused and stops on its first tick after
				// unpausing.
				if (waitingDotTextView == null || !isPaused)
					return;
				toggleDotAnimation();
				handler.postDelayed(this, DOT_ANIMATION_INTERVAL);
			}
		};
		blinkRunnable = new Runnable() {

			@Override
			public void run() {
				if (progress == null)
					return;
				// The post-increment allows 8 toggles, about 4 s. Starting from not flashing, the
				// eighth toggle leaves the bar empty.
				if (blinkCount++ < 8 && isBlinking) {
					toggleFlashing();
					handler.postDelayed(this, BLINK_ANIMATION_INTERVAL);
				} else
					isBlinking = false;

			}
		};
		timerRunnable = new Runnable() {

			@Override
			public void run() {
				if (updateTimer()) {
					handler.postDelayed(this, TIMER_UPDATE_INTERVAL);
				}
			}
		};

		// The handler binds to the constructing thread's Looper, so every runnable here runs on
		// that thread.
		this.handler = new Handler();
		interpolator = new AccelerateInterpolator();
		timerHeight = theHeight;
		loadProgressBar();
		initOutOfTimeText();
		addWaitingText();
		timerListener = tListener;
		// Starts hidden; showTimerView fades it in.
		setVisibility(View.GONE);
	}
	private void addWaitingText() {
		Context theContext = getContext();
		waitingWrapper = new RelativeLayout(getContext());
		LayoutParams fll = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fll.gravity = Gravity.CENTER;

		addView(waitingWrapper, fll);

		int textSize = (int) (0.5f * timerHeight);

		TextView waitingTextView = new TextView(theContext);
		waitingTextView.setText(R.string.game_wait_button);
		// This id is referenced by the dots' RIGHT_OF rule below.
		waitingTextView.setId(12125);
		waitingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		FeoGraphicsHelper.addMiguelStyle1(waitingTextView);
		RelativeLayout.LayoutParams waitingRll = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		waitingRll.addRule(RelativeLayout.CENTER_IN_PARENT);
		waitingWrapper.addView(waitingTextView, waitingRll);

		waitingDotTextView = new TextView(theContext);
		waitingDotTextView.setText("...");
		waitingDotTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		FeoGraphicsHelper.addMiguelStyle1(waitingDotTextView);

		RelativeLayout.LayoutParams waitingDotRll = new RelativeLayout.LayoutParams(
		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		waitingDotRll.addRule(RelativeLayout.RIGHT_OF, 12125);
        waitingDotRll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		waitingWrapper.addView(waitingDotTextView, waitingDotRll);
		waitingWrapper.setVisibility(View.GONE);
	}

	/**
	 * Given a float between 0 and 1, return a color from green (at 1) to red
	 * (at 0).
	 * @param percent A float from 0 to 1, but we should account for values
	 *            beyond 1 while animating.
	 * @return An integer representation of the currently "played" color.
	 */
	private int getColorProgress(float percent) {
		// The default AccelerateInterpolator squares the input. For example, 0.5 left becomes
		// 0.25, so the bar turns red early.
		float animateInterolator = interpolator.getInterpolation(percent);
		int r = 0, g = 0, b = 0;
		// With a lifeline, a blue base pulses by up to 40 along a sine. Clamping keeps each
		// channel in 0..255, so red 10 - 40 becomes 0.
		if (isLifelineExtraTime || chargeTime > 0) {

			
			double rn = Math.sin(FeoGraphicsHelper.interpolate(animateInterolator, 0, 3*(float) Math.PI));


			int i = (int) (40*rn);
			
			r = 10 + i;
			g = 97 + i;
			b = 205 + i;

			r = Math.min(255, Math.max(0, r));
			g = Math.min(255, Math.max(0, g));
			b = Math.min(255, Math.max(0, b));
		} else {

			// Upper half, move from yellow to green
			if (animateInterolator > .5) {
				// For example, 0.75 gives red 127 with full green. In the lower half, 0.25 gives
				// green 127 with full red.
				r = (int) ((1.0f - animateInterolator) * 2.0f * 255);
				g = 255;
				b = 0;
			}
			// Lower half, move from red to yellow
			else {
				r = 255;
				g = (int) (animateInterolator * 2.0f * 255);
				b = 0;
			}
		}
		return Color.argb(225, r, g, b);
	}

	/**
	 * Given a percent represented as a float, generate the appropriate clipped
	 * and colored progressbar to represent it.
	 * @param percent The percent from 0 to 1 (or beyond) of the total time of
	 *            the timer.
	 * @return The correctly clipped and colored ProgressBar Drawable.
	 */
	private ClipDrawable getProgressBarWithColor(float percent) {
		float[] radii = new float[] { 4, 4, 4, 4, 4, 4, 4, 4 };
		// pgBg is kept because updateProgressBar tints it on every tick.
		pgBg = new ShapeDrawable(new RoundRectShape(radii, null, null));

        Drawable[] layers = new Drawable[2];
		layers[0] = pgBg;
		layers[1] = getResources().getDrawable(R.drawable.time_bar);

		LayerDrawable layerDrawable = new LayerDrawable(layers);
		ClipDrawable cd;
		// In RTL the clip is anchored right, so the bar shrinks toward the start side.
		if (FeoGraphicsHelper.isRTL(getContext())) {
			cd = new ClipDrawable(layerDrawable, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
		} else {
			cd = new ClipDrawable(layerDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		}
		return cd;
	}
	private void initOutOfTimeText() {
		outOfTimeTextView = AnswerQuestionView.getHelpTextView(getContext());
		outOfTimeTextView.setText(R.string.timed_out);
		LayoutParams fll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(outOfTimeTextView, fll);
	}
	private void loadProgressBar() {
		FrameLayout.LayoutParams fllBg = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		fllBg.setMargins(0, 5, 0, 0);
		FrameLayout progressBg = new FrameLayout(getContext());
		progressBg.setBackgroundResource(R.drawable.time_bar_bg);
		addView(progressBg, fllBg);

		progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		ClipDrawable drawable = getProgressBarWithColor(1);
		progress.setProgressDrawable(drawable);
		FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(
		FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The padding is 2/15 of the height, so a height of 30 gives 4.
		int padding = (int) (0.13333334f * timerHeight);
		progress.setPadding(padding, padding, padding, padding);
		progressBg.addView(progress, fll);
	}
	// Methods (Animation)

	private void startBlinking() {
		isFlashing = false;
		isBlinking = true;
		blinkCount = 0;
		handler.post(blinkRunnable);
	}

	private void startDotAnimation() {
		dotAnimationTextsIndex = 0;
		handler.post(dotRunnable);
	}
	private void toggleDotAnimation() {
		dotAnimationTextsIndex = (dotAnimationTextsIndex + 1) % dotAnimationTexts.length;
		waitingDotTextView.setText(dotAnimationTexts[dotAnimationTextsIndex]);
	}
	private void toggleFlashing() {
		isFlashing = !isFlashing;

		if (isFlashing)
			progress.setProgress(progress.getMax());
		else
			progress.setProgress(0);
	}
	private void updateProgressBar() {
		// totalTime must be set first; with 0 the fraction is NaN.
		int progressFrom = this.totalTime - this.currentTime;
		float percentageLeft = (float) progressFrom / (float) this.totalTime;

		// In review mode, keep the bar at its full-time color
		if (isCqmReview) {
			percentageLeft = 1.0f;
		}

		// With a black multiplier, the bar colour comes only from the added colour.
		pgBg.setColorFilter(new LightingColorFilter(Color.BLACK, getColorProgress(percentageLeft)));
		progress.setProgress(progressFrom);
		if (tutorialFloatingBubble != null) {
			// The bubble tracks the end of the bar, so half the time left puts it at mid-width.
			int tempPosX = (int) ((percentageLeft) * ((float) this.getWidth()));
			tutorialFloatingBubble.setCenterX(tempPosX);
		}
	}
	// Methods (Public)

	public void chargeTimer() {
		// Rewinds all elapsed time. pausedTime is dropped so the pause is not charged.
		this.chargeTime = currentTime;
		this.isLifelineUsed = true;
		this.pausedTime = 0;
		this.isPaused = false;
	}

	/**
     * Sets the total time to four times the original time for this question
     * and restarts the count.
     */
	public void doLifelineTime() {
		// Four times the base time, e.g. 20000 becomes 80000, and elapsed time restarts at 0.
		setTotalTime(realTotalTime*4);
		this.isLifelineExtraTime = true;
		this.currentTime = 0;
		updateProgressBar();
	}
	public void doOutOfTimeAnimation() {
		AnimationFactory.swooshTextAnimation(outOfTimeTextView);
		startBlinking();
	}
	public float getTimeSpentInFloat() {
		return ((float) this.currentTime / 1000);
	}
	public void hideTimerTutorial() {
		if (tutorialFloatingBubble != null) {
			tutorialFloatingBubble.hide();
			tutorialFloatingBubble = null;
		}
	}
	public void hideTimerView(int duration) {
		this.startAnimation(AnimationFactory.fadeOutAnimation(duration, this));
	}
	public void pauseTimer() {
		this.isPaused = true;
	}
	public void refreshTimer() {
		// Only restarts a stopped loop. previousTime is reset so the stopped interval is not
		// counted.
		if (!this.isRunning) {
			this.isRunning = true;
			this.previousTime = SystemClock.elapsedRealtime();
			handler.post(timerRunnable);
		}
	}
	public void removeListner() {
		timerListener = null;
	}
	public void reset() {
		if (this.isLifelineExtraTime) {
			resetExtraTime();
		}
		// Does not restart the loop; clearing isRunning ends it on its next tick.
		this.currentTime = 0;
		this.chargeTime = 0;
		this.pausedTime = 0;

		this.isLifelineUsed = false;
		this.isTimedOut = false;
		this.isPaused = false;
		this.isBlinking = false;
		this.isRunning = false;

		updateProgressBar();
	}

	public void resetExtraTime() {
		setTotalTime(realTotalTime);
		this.isLifelineExtraTime = false;
	}
	public void setCqmReview(boolean value) {
		isCqmReview = value;
	}
	public void setCurrentTime(int currentPos) {
		this.currentTime = currentPos;
		updateProgressBar();
	}

	/**
	 * Updates the time that this timer must run.
	 * @param totalTime
	 */
	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
		// The progress max tracks totalTime, so remaining milliseconds can be passed to
		// setProgress directly.
		progress.setMax(totalTime);
	}
	public void showTimerTutorial() {
		// The bubble is created once and reused. Its width is read from layout, so it is 0 before
		// layout.
		if (tutorialFloatingBubble == null) {
			int w, h;
			w = (int) (this.getWidth() * 0.6f);
			h = this.timerHeight * 2;
			String explString = getContext().getResources().getString(R.string.coinstore_time_refills);
			tutorialFloatingBubble = new TutorialFloatingBubble(getContext(), explString, w, h);
			tutorialFloatingBubble.insert();
		}
		int[] location = new int[2];
		this.getLocationInWindow(location);
		tutorialFloatingBubble.setTarget(location);
	}
	public void showTimerView(int duration) {
		this.startAnimation(AnimationFactory.fadeInAnimation(duration, this));
	}

	/**
	 * Set currentTime to 0 and start the timer.
	 * @param totalTime The total time in milliseconds that this timer should
	 *            run.
	 */
	public void startTimer(int totalTime) {
		this.currentTime = 0;
		this.chargeTime = 0;
		this.pausedTime = 0;
		this.isTimedOut = false;
		this.isLifelineUsed = false;

		this.isPaused = false;
		this.isBlinking = false;
		this.isRunning = true;

		// Kept so extra time is a multiple of the base and resetExtraTime can restore it.
		this.realTotalTime = totalTime;
		setTotalTime(totalTime);

		// Taking the time just before posting keeps the first delta small.
		this.previousTime = SystemClock.elapsedRealtime();
		handler.post(timerRunnable);
	}
	public void stopTimer() {
		this.isRunning = false;
		this.isBlinking = false;
	}
	public void unPauseTimer(boolean isTrashTalking) {
		// True discards the paused time; false charges it to currentTime on the next tick.
		if (isTrashTalking)
			this.pausedTime = 0;
		this.isPaused = false;
	}
	/**
	 * Update timer based on system time and pauses.
	 * @return true until timer is done.
	 */
	public boolean updateTimer() {
		if (progress == null || !this.isRunning) {
			return false;
		}

		long now = SystemClock.elapsedRealtime();
		long delta = now - this.previousTime;
		// previousTime advances even while paused, so paused time is counted once, in pausedTime.
		this.previousTime = now;

		if (this.isPaused) {

			this.pausedTime += delta;
			return true;
		} else {
			// try "catching up" if recently paused
			if (this.pausedTime > 0) {
				this.currentTime += this.pausedTime;
				this.pausedTime = 0;
			}

			// Charge time lifeline
			if (this.chargeTime > 0) {

				// Rewinds ten times faster than real time, so a 33 ms tick takes back 330 ms. The
				// rewind ends once chargeTime reaches 0 or below.
				float SPEEDOMETER = 10;
				this.chargeTime -= (delta * SPEEDOMETER);
				this.currentTime -= (delta * SPEEDOMETER);

				// don't go back in time when charge is over before clock is
				// started
				if (this.currentTime < 0) {
					this.currentTime = 0;
				}
			} else {
				this.currentTime += delta;
			}
			// Clamped so the bar never shows negative time.
			if (this.currentTime >= totalTime) {
				this.currentTime = totalTime;
				this.isTimedOut = true;
			}
			updateProgressBar();
			// If we haven't timed out yet, re-post the current runnable.
			if (this.currentTime < totalTime) {
				return true;
			} else {
				// Reached once per run because isRunning is cleared. The listener may be null
				// after removeListner.
				if (timerListener != null) {
					timerListener.timerHasTimedOut();
				}
				this.isRunning = false;
				return false;
			}
		}
	}
}
