package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialSpeechBubble;

/**
 * Shown after the first reviewed answer: a bubble, its text, then the target (the search button)
 * is cut out and a button hides the view. The stages are 500 ms apart.
 */
public class TutorialCqmReview1 extends TutorialBubbleView {

	private final Handler mHandler;
	private int mStep;


	public TutorialCqmReview1(@NonNull final Context context) {
		super(context, TUTORIAL_ID_CQM_REVIEW_1, Integer.MAX_VALUE, true, null);

		mHandler = new Handler();
		mStep = 0;


		addSpeechBubble(new TutorialSpeechBubble(context.getString(R.string.workshop_tut_review_3), TutorialSpeechBubble.Alignment.BOTTOM, 0));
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

		// Repeat calls do nothing while a delay is pending, so no stage is posted twice.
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
			setTargetActive(0, true);
			beginButtonAnimation(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					mStep = 3;
					hide();
				}
			});
		}
	};

}
