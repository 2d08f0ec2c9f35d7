/*
 * Category-choice screen: a header with a title line and the opponent's name above a CakeContainer
 * built from the current round. The header fades in when the view is built, with a sound scheduled
 * partway through on a shared background thread. When CakeContainer reports a chosen set, the
 * round records it, the cakes animate out and the header fades out. When that fade ends, the
 * owning GameActivity is told once through viewAnimatedOffScreen and then dropped. cleanView
 * releases the activity, round, opponent and cake container.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CircularChooseCategoryView extends RelativeLayout implements ChooseCategoryListener, CleanableView {

    private GameActivity offScreenAnimation;
    private QkRound round;
    private int screenWidth;
    private int screenHeight;
    /**
     * In and out durations in milliseconds, also passed to CakeContainer for its own animations.
     */
    private final int ANIMATION_DURATION_IN = 400;
    private final int ANIMATION_DURATION_OUT = 1000;
    private RelativeLayout header;
    CakeContainer cakeContainer;
    private User opponent;

    public CircularChooseCategoryView(Context context, int screenWidth, int screenHeight,
                                      GameActivity offScreenAnimation, QkRound round,
                                      User opponent) {
        super(context);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.offScreenAnimation = offScreenAnimation;
        this.round = round;
        this.opponent = opponent;

        initGUI();
    }

    private void animateOnScreen() {
        fadeInHeader(ANIMATION_DURATION_IN);
    }

    private void animateViewOffScreen() {
        // With the 400 ms in-duration the cakes leave over 200 ms, and the header's 1000 ms
        // fade-out starts after that same 200 ms delay.
        cakeContainer.animateCakesOut(ANIMATION_DURATION_IN / 2);
        fadeOutHeader(ANIMATION_DURATION_OUT, ANIMATION_DURATION_IN / 2);
    }

    private void fadeInHeader(int durationInMilliseconds) {
        Animation fadeInAnim = AnimationFactory.fadeInAnimation(durationInMilliseconds, 0);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // With the 400 ms fade-in the sound plays 190 ms after the animation starts,
                // roughly at its midpoint.
                final int SOUND_DELAY = ANIMATION_DURATION_IN / 2 - 10;
                Runnable playHeaderSound = new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the worker thread; if the activity reference was cleared by
                        // then, getGameActivity returns null.
                        SoundHandler.getInstance(getGameActivity()).playSound(getGameActivity(), SoundHandler.SOUND_CATBOOM);
                    }
                };
                worker.schedule(playHeaderSound, SOUND_DELAY, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        header.startAnimation(fadeInAnim);
    }

    private void fadeOutHeader(int durationInMilliseconds, int startOffset) {
        Animation fadeInAnim = AnimationFactory.fadeOutAnimation(durationInMilliseconds, header);
        fadeInAnim.setStartOffset(startOffset);
        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                GameActivity listener = getGameActivity();
                // The activity reference is null after a previous notification or after cleanView,
                // so the callback is skipped then.
                if (listener != null) {
                    listener.viewAnimatedOffScreen(getView());
                    // Clearing the reference makes sure the activity is notified at most once.
                    removeOffScreenListener();
                }
            }
        });
        header.startAnimation(fadeInAnim);
    }

    private View getView() {
        return this;
    }

    private void layoutHeaderText(RelativeLayout layout, int id) {
        // Example with 1080x1920: margin 154, width 772, height 96, and a top margin of 192 below.
        int leftMargin = (int) (screenWidth * (1.0 / 7.0));
        int height = (int) (screenHeight * (1.0f / 20.0f));
        int width = screenWidth - 2 * leftMargin;

        String fontASCIIEncodedText = getResources().getString(R.string.game_choose_cat_vs);
        Typeface miguelFont = FeoGraphicsHelper.getBoldFont(getContext());
        FeoAutoFitTextView2 headerView = new FeoAutoFitTextView2(getContext());
        headerView.setText(fontASCIIEncodedText);
        headerView.setTypeface(miguelFont);
        headerView.setSingleLine();
        FeoGraphicsHelper.addMiguelStyle1(headerView);
        headerView.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(width, height);
        lt.setMargins(0, (int) (screenHeight * (0.1)), 0, 0);
        lt.addRule(RelativeLayout.CENTER_HORIZONTAL);

        layout.addView(headerView, lt);
        headerView.setId(id);
    }

    private void layoutNameText(RelativeLayout layout, int idAboveName) {
        String name = opponent.getName();
        // Example with 1080x1920: height 153 and width 972.
        int height = (int) (screenHeight * 0.08f);
        int width = (int) (screenWidth * 0.9f);

        Typeface miguelFont = FeoGraphicsHelper.getBoldFont(getContext());
        FeoAutoFitTextView2 headerView = new FeoAutoFitTextView2(getContext());
        headerView.setText(name);
        headerView.setTypeface(miguelFont);
        headerView.setSingleLine();
        headerView.setGravity(Gravity.CENTER_HORIZONTAL);
        FeoGraphicsHelper.addMiguelStyle1(headerView);

        RelativeLayout.LayoutParams lt = new RelativeLayout.LayoutParams(width, height);
        lt.addRule(RelativeLayout.BELOW, idAboveName);
        lt.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(headerView, lt);
    }

    private void removeOffScreenListener() {
        // We no longer want to be notified by this view
        offScreenAnimation = null;
    }


    /**
     * Drops the references so the view no longer reaches the activity, round or opponent; a
     * pending fade-out end then finds no listener.
     */
    @Override
    public void cleanView() {
        offScreenAnimation = null;
        opponent = null;
        round = null;
        cakeContainer.clearView();
        cakeContainer = null;
    }

    @Override
    public void onCategorySelected(@NonNull QkQuestionSet categoryQuestionSet) {
        // The choice is written to the round before the exit animation starts, so it is already
        // set when the activity is notified at the end.
        round.setChosenQuestionSet(categoryQuestionSet);
        // Animate this view off screen
        animateViewOffScreen();
    }

    public GameActivity getGameActivity() {
        return offScreenAnimation;
    }

    public void initGUI() {
        header = new RelativeLayout(getContext());
        // The header gets id 600 so the cake holder can sit below it; the title text gets id 20
        // and the name is placed below that id.
        header.setId(600);
        layoutHeaderText(header, 20);
        layoutNameText(header, 20);

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.addView(header, headerParams);

        // The cakes are 80% of the screen width, e.g. 864 px on a 1080 px screen.
        int cakeSize = (int) (0.80 * screenWidth);
        cakeContainer = new CakeContainer(getContext(), cakeSize, this.round, this, ANIMATION_DURATION_IN, ANIMATION_DURATION_OUT);

        LayoutParams cakeLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        cakeLayoutParams.setMargins(0, 0, 0, 0);
        cakeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Clipping is turned off here and on the holder so the cake animations can draw outside
        // their parents' bounds.
        this.setClipChildren(false);

        RelativeLayout cakeHolder = new RelativeLayout(getContext());
        cakeHolder.setClipChildren(false);
        cakeHolder.addView(cakeContainer, cakeLayoutParams);

        RelativeLayout.LayoutParams cakeHolderLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cakeHolderLayoutParams.addRule(RelativeLayout.BELOW, header.getId());
        this.addView(cakeHolder, cakeHolderLayoutParams);

        // The fade-in starts as soon as the layout is built, during construction.
        animateOnScreen();
    }

    /**
     * One static scheduler shared by every instance; being static, it exists before any
     * constructor runs, so the fade-in can schedule on it.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
}
