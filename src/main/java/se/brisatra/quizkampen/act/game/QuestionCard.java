/*
 * Shows one question as a card that starts face-down and flips to reveal the question, then flies
 * off the screen when swiped or tapped. The constructor stores the settings, and `init` and
 * `loadBackCard` build the back face, which is the first child of the `ViewAnimator`. `flipCard`
 * builds the front face from the question, or from its backup text question, and runs the flip
 * transition. When an image the opponent also got is missing from the cache, `flipCard` first
 * downloads it, and `checkImageResult` calls `flipCard` again once the download ends. Each stage
 * is reported to the `QuestionCardAnimationListener`, which is cleared after the fly-out ends.
 */
package se.brisatra.quizkampen.act.game;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.QuestionCardFactory;

@SuppressLint({"ViewConstructor", "NewApi"})
public class QuestionCard extends ViewAnimator implements View.OnClickListener,
		SwipeInterface, Animation.AnimationListener {

	private FrameLayout cardFront, cardBack;

	private QuestionCardAnimationListener cardFlipListner;

	private boolean isSwipeEnabled;
	// Set by both `onClick` and `flipCard`, so further taps on the back face do not start a second
	// flip.
	private boolean isCardFlipped = false;

	// `actuallyUsedQuestion` starts as the same object as `question`. It is replaced by the backup
	// question only when `loadCardFront` falls back to text, so callers read it to learn which
	// question was really shown.
	private Question question, actuallyUsedQuestion;

	private int gameType;
	private int cardWidth;
	private boolean isCqm = false;

	// Counts the image downloads still allowed; `checkImageResult` lowers it after each download
	// ends, and -1 passed to the constructor means no limit.
	private int nImageQuestionRetries = 0;
	private boolean retryToInfinity = false;

    private boolean isImageQuestionsDisabled;




	public QuestionCard(QkBackgroundActivity activity, Question question,
						QuestionCardAnimationListener flipListner, int cardWidth, int gameType,
						int nImageQuestionRetries, boolean isImageQuestionsDisabled, Game game) {
		super(activity);
		// `game` must be set before `loadBackCard`, which reads it for the card image URL.
		this.game = game;

		// `retryToInfinity` stays true even as the counter is decremented below -1, so the
		// unlimited case never depends on the counter's value.
		retryToInfinity = nImageQuestionRetries == -1;

		this.nImageQuestionRetries = nImageQuestionRetries;
        this.isImageQuestionsDisabled = isImageQuestionsDisabled;
        // `init` has to run before `loadBackCard`, because building the back face reads `question`
        // and `cardWidth`.
        init(question, flipListner, cardWidth, gameType);
		cardBack = loadBackCard(activity);
		this.addView(cardBack);
	}

	private void checkImageResult() {

		// Runs when a download ends as failed, complete or cancelled.
		final Context context = getContext();

		Runnable runner = new Runnable() {
			
			@Override
			public void run() {

				try {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {}
				progressDialog = null;

				flipCard();
				// The decrement comes after `flipCard`, so the retry check inside `flipCard` sees
				// the count from before this download. For example, a count of 1 with the image
				// still missing starts one more download, then drops to 0.
				nImageQuestionRetries--;
			}
		};

        // Posting to the main looper makes the dialog dismissal and the flip run on the UI thread,
        // whatever thread delivered the loader callback.
        new Handler(Looper.getMainLooper()).post(runner);
	}

	private boolean isImageQuestionOpponent(ImageQuestion imageQuestion) {

		boolean isImageQuestion;
		int qType = imageQuestion.getOpponentUsedType();
		// 9 and 1 are the image question types
		if (qType == 9 || qType == 1) {
			isImageQuestion = true;
			Log.d("yo", "Showing image question, the opponent got one too!");
		} else {
			isImageQuestion = false;
			Log.d("yo", "The opponent did not get an image question. Showing text question");
		}

		return isImageQuestion;
	}

	private FrameLayout loadBackCard(QkBackgroundActivity activity) {

        String cardImageURL = "";
        if(game instanceof QkGame) {
            cardImageURL = ((QkGame) game).getCardImageURL();
        }

		// A `cardImageURL` of "" is passed for any game that is not a `QkGame`.
		FrameLayout background = QuestionCardFactory.getCardBackView(activity,
                question.getCategory(), this.cardWidth, cardImageURL);
		String categoryName = question.getCategory().getName(activity);
		if (categoryName != null){
			// Screen readers announce the category name while the card is face-down; nothing is
			// set when the name is null.
			background.setContentDescription(categoryName);
		}
		fixForKitkatAnimationBug();
		return background;
	}

	private void loadCardFront(Context context) {

		// Type 1 is an image question, type 0 a plain text question
		if (question.getType() == 1) {

			ImageQuestion imageQuestion = (ImageQuestion) question;
			String url = imageQuestion.getUrl();

			boolean isImageInCache = ImageCacheHelper.isImageInCache(url, context);
			boolean showImageQuestion = isImageQuestionOpponent(imageQuestion);

			// Falls back to text in three cases: image questions are disabled, the image is not
			// cached, or the opponent did not get an image question. Falling back keeps both
			// players on the same kind of question.
			if (isImageQuestionsDisabled || !isImageInCache || !showImageQuestion) {
				question.setMyUsedType(0);

				actuallyUsedQuestion = imageQuestion.getBackupQuestion();
				cardFront = QuestionCardFactory.createCardFront(context,
						cardWidth, actuallyUsedQuestion, getIsCqm());

				// On a `GameActivity` the answer buttons must also switch to the backup question's
				// alternatives, or they would not match the text shown.
				if (context instanceof GameActivity) {
					((GameActivity) context).getAnsView().setShouldUseBackup(
							true);
					((GameActivity) context).getAnsView()
							.getAlternativeButtons()
							.setAlternatives(actuallyUsedQuestion);
				}
			} else {
				question.setMyUsedType(1);
				cardFront = QuestionCardFactory.createCardFront(context,
						cardWidth, question, gameType, getIsCqm());
			}
		} else {
			question.setMyUsedType(0);
			cardFront = QuestionCardFactory.createCardFront(context, cardWidth,
					question, getIsCqm());
		}

		// Swipes are detected only on the front face; the back face responds to clicks.
		ActivitySwipeDetector customSwipeDetector = new ActivitySwipeDetector(
				this, context);
		cardFront.setOnTouchListener(customSwipeDetector);
	}

	public void accessibilityReadQuestion(){
		// Only valid after the front face has been built by `flipCard`; before that `cardFront` is
		// null.
		final TextView qText = (TextView) cardFront.findViewById(52521);
		qText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
	}

	public void animateCardIn(int delay) {

		// Taps are blocked while the card drops in, so it cannot be flipped mid-animation; the end
		// callback restores them.
		cardBack.setOnClickListener(null);
		Animation anim = AnimationFactory.inFromTopAnimation(delay, null);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onAnimationStart(Animation animation) {}

			@SuppressWarnings("deprecation")
			@Override
			public void onAnimationRepeat(Animation animation) {}

			@SuppressWarnings("deprecation")
			@Override
			public void onAnimationEnd(Animation animation) {

				cardBack.setOnClickListener(QuestionCard.this);
				cardFlipListner.cardHasAnimatedIn();
			}
		});
		this.startAnimation(anim);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bottom2top(View v) {
		// Called when the user swipes from bottom to top.
	}

	@TargetApi(19)
	public void fixForKitkatAnimationBug() {
		// Puts whichever faces are already assigned onto hardware layers; a face that is still
		// null is skipped.
		if (Build.VERSION.SDK_INT > 17) {
			if (cardFront != null)
				cardFront.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			if (cardBack != null)
				cardBack.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
	}

	/**
	 * Flips the card 180 degrees, animating it to reveal the question. Should
	 * be called by whatever class instatiated QuestionCard.
	 */
	public void flipCard() {

		isCardFlipped = true;

		// When this returns true, no flip happens now; `checkImageResult` calls `flipCard` again
		// after the download ends.
		boolean retryingImage = retryImageQuestion();

		if (!retryingImage) {

			// A monthly quiz whose image is still missing with no retries left reports cardFailed
			// when the dialog closes, instead of flipping. Other games fall through and show the
			// backup text question.
			if(nImageQuestionRetries <= 0 && (game instanceof QkMonthlyQuiz)
					&& question.getType() == 1 && !isImageQuestionsDisabled
					&& isImageQuestionOpponent((ImageQuestion) question)
					&& !ImageCacheHelper.isImageInCache(((ImageQuestion) question).getUrl(), getContext())) {
                // The OK button does nothing itself; every way of closing the dialog reaches the
                // dismiss listener.
                new CustomDialog.Builder(getContext())
                        .withTitle(getContext().getString(R.string.monthly_quiz_lost_connection_title))
                        .withText(getContext().getString(R.string.monthly_quiz_lost_connection_body))
                        .addButton(CustomDialog.Builder.ACTION_POSITIVE, getContext().getString(R.string.general_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }, true, true)
                        .setDismissListener(new Runnable() {
                            @Override
                            public void run() {
                                cardFlipListner.cardFailed();
                            }
                        })
                        .setCancelable(true)
                        .setShowClose(true)
                        .build().show();

            } else {
			
                // The front is built only now, so the cache check inside `loadCardFront` sees any
                // image that the retry downloaded.
                cardFlipListner.cardWillFlip();
                loadCardFront(getContext());
                this.addView(cardFront);

                // Passing this card as the listener is what routes the flip's start and end to
                // `onAnimationStart` and `onAnimationEnd` below.
                AnimationFactory
                        .flipTransition(this, AnimationFactory.FlipDirection.LEFT_RIGHT, this);
            }
		}
	}

	public void flyOut(float xPos) {

		// Swiping must be switched on by the caller through `setSwipeEnabled`, and it is switched
		// off here so the card flies out at most once.
		if (isSwipeEnabled) {
			isSwipeEnabled = false;
			this.startAnimation(flyOutAnimation(xPos));
		}
	}

	public AnimationSet flyOutAnimation(float xPos) {

		AnimationSet animationSet = new AnimationSet(true);

		// `xPos` is relative to the card's own width: 2.0 moves it two widths to the right, and
		// -2.0 moves it two widths to the left.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
				xPos, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);

		animation.setDuration(500);
		animationSet.addAnimation(animation);

		// The card tilts 10 degrees counter-clockwise about its centre while it moves. Both parts
		// last 500 ms, and `setFillAfter` keeps the card at its end position.
		RotateAnimation rotateAnimation = new RotateAnimation(0, -10,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(500);
		animationSet.addAnimation(rotateAnimation);
		animationSet.setFillAfter(true);

		this.setId(500);
		final QuestionCard card = this;

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@SuppressWarnings("deprecation")
			public void onAnimationStart(Animation animation) {
				cardFlipListner.cardWillFlyOut();
			}

			@SuppressWarnings("deprecation")
			public void onAnimationRepeat(Animation animation) {
			}

			@SuppressWarnings("deprecation")
			public void onAnimationEnd(Animation animation) {

				cardFlipListner.cardHasFlewnOut(card);
				// After this the card holds no listener or faces, so it is finished; further flip
				// or animation callbacks would have no listener to report to.
				cardFlipListner = null;
				cardFront = null;
				cardBack = null;
			}
		});

		return animationSet;
	}

	public Question getActuallyUsedQuestion() {
		return actuallyUsedQuestion;
	}

	public boolean getIsCqm() {
		return isCqm;
	}

	public Question getQuestion() {
		return question;
	}

	public void init(Question question,
			QuestionCardAnimationListener flipInterface, int cardWidth,
			int gameType) {

		this.cardWidth = cardWidth;
		this.actuallyUsedQuestion = question;
		this.question = question;
		this.gameType = gameType;
		this.cardFlipListner = flipInterface;

		// Swiping stays off until the caller enables it, for example after the question is
		// answered.
		isSwipeEnabled = false;
		isCardFlipped = false;

		fixForKitkatAnimationBug();
		this.setId(5);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void left2right(View v) {
		// Called when the user swipes from left to right.
		flyOut(2.0f);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void normalClick(View v) {
		// Called on click.
		flyOut(2.0f);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAnimationEnd(Animation animation) {
		// Is called when the flip transition has completed.

		cardFlipListner.questionCardHasFlipped();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onAnimationStart(Animation animation) {
		// Is called when the flip transition is starting.
		cardFlipListner.startingFlip();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		if (!isCardFlipped) {
			isCardFlipped = true;
			flipCard();
		}
	}

	private ProgressDialog progressDialog;

	public boolean retryImageQuestion() {

		boolean startingImageDownload = false;

		// A download is attempted only when retries remain or are unlimited, image questions are
		// enabled, and the question is an image question.
		if ((nImageQuestionRetries > 0 || retryToInfinity)
				&& !isImageQuestionsDisabled
				&& question.getType() == 1) {
			ImageQuestion imgQuestion = (ImageQuestion) question;
			String url = imgQuestion.getUrl();

			if (isImageQuestionOpponent(imgQuestion)
					&& !ImageCacheHelper.isImageInCache(url, getContext())) {

				final String loadingString = this.getResources().getString(R.string.general_loading);

                Context context = getContext();
                // A finishing activity gets no progress dialog, but the download below still
                // starts. A context that is not an `Activity` shows the dialog directly on the
                // current thread.
                if(context instanceof Activity && !((Activity) context).isFinishing()) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = ProgressDialog.show(getContext(),
                                    "", loadingString);
                        }
                    });
                }
                else if (!(context instanceof Activity)) {
                    progressDialog = ProgressDialog.show(getContext(),
                            "", loadingString);
                }

				ImageLoader imageLoader = ImageCacheHelper
						.getImageLoader(getContext());
				imageLoader.loadImage(url, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// The failed image is removed from the cache before `checkImageResult`, so
						// the cache check in the next `flipCard` reports it as missing.
						ImageCacheHelper.removeImageFromCache(imageUri,
								getContext());
						checkImageResult();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						checkImageResult();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						checkImageResult();
					}
				});

				startingImageDownload = true;
			}
		}

		return startingImageDownload;
	}

	public void right2left(View v) {
		// Called when the user swipes from right to left.
		flyOut(-2.0f);
	}

	public void setIsCqm(boolean isCqm) {
		this.isCqm = isCqm;
	}

	public void setSwipeEnabled(boolean swipeEnabled) {
		this.isSwipeEnabled = swipeEnabled;
	}

	public void showCopyright() {
		if (this.cardFront != null) {
			// The view with this ID is optional; nothing happens if the front face is not built
			// yet or lacks it.
			View tv = this.cardFront.findViewById(52555);
			if (tv != null) {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void top2bottom(View v) {
	}

    // Read when the back face is built and by the monthly-quiz check in `flipCard`.
    private Game game;
}
