/*
 * Runs a one-bubble tutorial as a chain of delayed steps on a Handler, and passes the caller's
 * visibility listener, which may be null, on to the base view. step() posts the runnable for the
 * current mStep 500 ms later, and that runnable acts, advances mStep and calls step() again. The
 * bubble shows at 500 ms, its text animates at 1000 ms and the button animation starts at 1500 ms.
 * The button's click hides the view.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

public class TutorialCqmReview3 extends TutorialBubbleView {

	private final Handler mHandler;
	private int mStep;


	public TutorialCqmReview3(@NonNull final Context context, @Nullable final AnimationFactory.VisibilityListener visibilityListener) {
		super(context, TUTORIAL_ID_CQM_REVIEW_3, Integer.MAX_VALUE, true, visibilityListener);

		// new Handler() binds to the constructing thread's Looper, so the runnables run on that
		// thread.
		mHandler = new Handler();
		mStep = 0;


		addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_complains_1), TutorialSpeechBubble.Alignment.BOTTOM, 0));
	}


	@Override
	public void step() {
		switch (mStep) {
			case 0:
				mHandler.postDelayed(mTutorialStep1, 500);
				break;

			case 1:
				mHandler.postDelayed(mTutorialStep2, 500);
				break;

			case 2:
				mHandler.postDelayed(mTutorialStep3, 500);
				break;

			default:
				break;
		}

		// Resetting to -1 after posting means a repeated step() before the runnable fires matches
		// no case and posts nothing. Only the runnable restores a real step number.
		mStep = -1;
	}

	private final Runnable mTutorialStep1 = new Runnable() {
		@Override
		public void run() {
			showBubble(0);
			mStep = 1;
			step();
		}
	};
	private final Runnable mTutorialStep2 = new Runnable() {
		@Override
		public void run() {
			beginTextAnimation();
			mStep = 2;
			step();
		}
	};
	private final Runnable mTutorialStep3 = new Runnable() {
		@Override
		public void run() {
			beginButtonAnimation(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// No case in step() handles 3, so the sequence cannot restart after the click.
					mStep = 3;
					hide();
				}
			});
		}
	};

}
