/*
 * Shows three category cake slices over a background and a shadow, and lets the player pick one.
 * The constructor lays out the background and shadow, builds the bottom slice at the requested
 * width and the two side slices at the bottom slice's scale, then starts the entrance animations.
 * Every touch on a slice goes through onTouch, which converts it to container coordinates and
 * offers it to all three slices; each slice hit-tests against its own alpha mask. A release over a
 * slice calls cakePieceClicked, which passes only the first choice to the listener. clearView must
 * come last.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

public class CakeContainer extends RelativeLayout implements CakePieceListner, View.OnTouchListener {
    /**
     * Ratio of the cake size that is added to the top margin of the background and shadow; for a
     * 500 cake it adds about 50.18.
     */
    private float WIDTH_OFFSET_RATIO = 0.100352112676056338028169014085f;

    CakePiece bottomCake;
    /**
     * Set by the first reported click and not cleared anywhere in this class, so at most one
     * category reaches the listener.
     */
    boolean categoryChoosen;

    CakePiece leftCake;

    CakePiece rightCake;

    private LinearLayout bg;

    private LinearLayout shadow;

    private int animationDurationIn;

    CircularChooseCategoryView chooseCategoryListener;
    private int animationDurationOut;

    /**
     * The round must hold at least three question sets, because initCake reads indexes 0 to 2.
     */
    public CakeContainer(Context context, int cakeSize, QkRound cards, CircularChooseCategoryView chooseListner,
            int animationDurationIn, int animationDurationOut) {
        super(context);
        this.animationDurationIn = animationDurationIn;
        this.animationDurationOut = animationDurationOut;
        addBg(cakeSize);
        initCake(context, cakeSize, cards);
        animateBgIn();
        bottomCake.animateIn(animationDurationIn);
        rightCake.animateIn(animationDurationIn);
        leftCake.animateIn(animationDurationIn);
        chooseCategoryListener = chooseListner;
    }

    private void addBackground(int bgSize, int offsetY) {
        bg = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(bgSize, bgSize);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ViewHelper.setMarginCompat(getContext(), lp, 0, offsetY, 0, 0);
        bg.setLayoutParams(lp);
        bg.setBackgroundResource(R.drawable.cat_bg);
        addView(bg);

    }

    /**
     * Background and shadow are 1.1 times the cake size, centred horizontally and moved down. For
     * 500, bgSize is 550 and offsetY is (500 - 550) / 2 + 50.18, truncated to 25; the halving is
     * integer division.
     */
    private void addBg(int originalSize) {
        float widthOffset = WIDTH_OFFSET_RATIO * originalSize;
        int bgSize = (int) (originalSize * (1f + 0.1f));
        int offsetY = (int) ((originalSize - bgSize) / 2 + widthOffset);
        addBackground(bgSize, offsetY);
        addShadow(bgSize, offsetY);
    }

    /**
     * No alignment rule is added, so the piece's offset acts as margins from the container's
     * top-left corner.
     */
    private void addCakePiece(CakePiece piece) {
        LayoutParams lp = new LayoutParams(piece.getScaledSize().x, piece.getScaledSize().y);
        ViewHelper.setMarginCompat(getContext(), lp, piece.getOffset().x, piece.getOffset().y, 0, 0);
        addView(piece, lp);
    }

    private void addShadow(int size, int offsetY) {
        shadow = new LinearLayout(getContext());
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ViewHelper.setMarginCompat(getContext(), lp, 0, offsetY, 0, 0);
        shadow.setLayoutParams(lp);
        shadow.setBackgroundResource(R.drawable.cat_shadows);
        addView(shadow);
    }

    private void initCake(Context context, int cakeSize, QkRound cards) {
        ArrayList<QkQuestionSet> cardsArray = cards.getQuestionSets();
        // cakeSize is an int, so this picks the width constructor, which derives the scale. The
        // side pieces pass that float scale, so all three pieces share it.
        bottomCake = new CakePiece(context, cardsArray.get(0), CakeOrientation.BOTTOM, cakeSize, this);
        float playCakeScale = bottomCake.getScale();
        leftCake = new CakePiece(context, cardsArray.get(1), CakeOrientation.START, playCakeScale, this);
        rightCake = new CakePiece(context, cardsArray.get(2), CakeOrientation.END, playCakeScale, this);

        // These are added after the background and shadow, so they draw on top of them.
        addCakePiece(bottomCake);
        addCakePiece(leftCake);
        addCakePiece(rightCake);

        // Lets the pieces be drawn outside their bounds, so the translate animations are not cut
        // off.
        setClipChildren(false);

        // All three pieces share this container as their touch listener. Whichever piece view
        // receives a touch, every piece gets to hit-test it.
        bottomCake.setOnTouchListener(this);
        leftCake.setOnTouchListener(this);
        rightCake.setOnTouchListener(this);
    }

    public void animateBgIn() {
        Animation scaleIn = AnimationFactory.scaleInAnimation(animationDurationIn, null);
        Animation fadeIn = AnimationFactory.fadeInAnimation(animationDurationIn, 0);
        AnimationSet bgAnim = new AnimationSet(false);
        bgAnim.addAnimation(scaleIn);
        bgAnim.addAnimation(fadeIn);
        bg.startAnimation(bgAnim);

        Animation shadowAppear = AnimationFactory.fadeInAnimation(animationDurationIn, 0);
        // Starts once the background animation has finished, so the shadow fades in last.
        shadowAppear.setStartOffset(animationDurationIn);
        shadow.startAnimation(shadowAppear);

    }

    public void animateBgOut(int delay) {
        Animation scaleOut = AnimationFactory.scaleOutAnimation(animationDurationOut, null);
        scaleOut.setFillAfter(true);
        Animation fadeOut = AnimationFactory.fadeOutAnimation(animationDurationOut, 0);
        AnimationSet bgAnim = new AnimationSet(false);
        bgAnim.addAnimation(scaleOut);
        bgAnim.addAnimation(fadeOut);
        // The background waits delay ms before it starts, and fillAfter keeps it hidden
        // afterwards.
        bgAnim.setStartOffset(delay);
        bgAnim.setFillAfter(true);
        bg.startAnimation(bgAnim);

        // The shadow's fade lasts exactly as long as the delay and starts at once, so the shadow
        // is gone before the background shrinks.
        Animation shadowDisappear = AnimationFactory.fadeOutAnimation(delay, 0);
        shadowDisappear.setFillAfter(true);
        shadow.startAnimation(shadowDisappear);
    }

    public void animateCakesOut(int cakeDelay) {
        animateBgOut(cakeDelay);
        bottomCake.animateOut(animationDurationOut, cakeDelay);
        rightCake.animateOut(animationDurationOut, cakeDelay);
        leftCake.animateOut(animationDurationOut, cakeDelay);
    }

    @Override
    public void cakePieceClicked(QkQuestionSet card) {
        if (!categoryChoosen) {
            categoryChoosen = true;
            chooseCategoryListener.onCategorySelected(card);
            SoundHandler soundHandler = SoundHandler.getInstance(getContext());
            soundHandler.playSound(getContext(), SoundHandler.SOUND_BUTTON);
        }

    }

    /**
     * Must be the final call. After it the pieces are null, so onTouch or animateCakesOut would
     * throw.
     */
    public void clearView() {
        chooseCategoryListener = null;
        bottomCake.clearView();
        bottomCake = null;
        leftCake.clearView();
        leftCake = null;
        rightCake.clearView();
        rightCake = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed;
        int[] loc = new int[] { 0, 0 };
        // Raw coordinates are screen-based. Subtracting the container's screen position gives the
        // coordinate space of each piece's left and top.
        getLocationOnScreen(loc);
        int x = (int) event.getRawX() - loc[0];
        int y = (int) event.getRawY() - loc[1];
        // Each result is stored before the results are combined, so all three pieces see every
        // event and update their pressed look. The piece rectangles overlap, and the mask test
        // lets a touch on one piece's transparent corner reach the piece beneath it.
        boolean erh = rightCake.handleTouch(x, y, event.getAction());
        boolean elh = leftCake.handleTouch(x, y, event.getAction());
        boolean b = bottomCake.handleTouch(x, y, event.getAction());
        // Only a release over a piece counts as consumed.
        consumed = erh || elh || b;
        return consumed;
    }

}
