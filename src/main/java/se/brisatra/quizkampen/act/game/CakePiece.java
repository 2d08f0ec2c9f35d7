/*
 * Draws one category slice as a Button whose background is a bitmap built from an alpha mask
 * tinted with the category colour, a gloss layer and the category label. There is an up and a
 * pressed variant, both held through soft references. The constructors build the up graphic first,
 * because that records the mask's native size. From that size they derive the scaled layout size
 * and the top-left offset the container uses for placement. handleTouch takes container
 * coordinates, hit-tests them against the mask, swaps the background between up and pressed, and
 * reports a release over the piece to the listener.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import java.lang.ref.SoftReference;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class CakePiece extends Button {
    private int color;
    private CakeOrientation orientation;
    private QkQuestionSet questionSet;
    private CakePieceListner listner;
    /**
     * Alpha mask at native resolution, kept after drawing for hit-testing. Each graphic build
     * decodes a new mask and replaces this one.
     */
    private Bitmap mask;
    private Point scaledSize;
    private float scale;
    /**
     * Native bitmap size, recorded whenever a graphic is built. The width constructor measures
     * scale against originalWidth.
     */
    private int originalWidth;
    private int orignalHeight;
    private Point offset;
    /**
     * The leftBottom offsets are multiplied by scale; the other offsets are fractions of the
     * scaled size.
     */
    private float leftBottomXOffset = 0;
    private int leftBottomYOffset = 0;
    private float rightBottomXOffset = 0.664423077f;
    private final int rightBottomYOffset = 0;

    private final float bottomYOffset = 0.7890625f;
    private float bottomXOffset = 0.073976218f;
    /**
     * Soft references let the system drop these graphics under memory pressure; the getters then
     * rebuild them.
     */
    private SoftReference<Drawable> upGfx;
    private SoftReference<Drawable> downGfx;

    public CakePiece(Context context, QkQuestionSet qk, CakeOrientation orientation, float scale, CakePieceListner lst) {
        super(context);
        color = qk.getCategory().getColorFromPredefinedDefinition(context);
        this.orientation = orientation;
        this.offset = new Point();
        this.scale = scale;
        this.questionSet = qk;
        this.listner = lst;

        // Building the up graphic fills mask, originalWidth and orignalHeight, which setScaledSize
        // needs, so this step must stay first.
        setBackgroundDrawable(getUpGfx());
        getDownGfx();

        String categoryString = categoryString();
        if (categoryString != null)
            setContentDescription(categoryString);

        // Shift the pieces for right-to-left layouts
        if (FeoGraphicsHelper.isRTL(context)) {
            rightBottomXOffset = 0.748557692f;
            bottomXOffset += 0.059134614f;
            leftBottomXOffset = 40f;
        }

        // Size must come before offset, because setScaledOffset reads scaledSize.
        setScaledSize();
        setScaledOffset();

    }

    /**
     * Builds at scale 1, then sets scale so the scaled width equals width: a 520-wide mask and
     * width 390 give 0.75. The bitmaps stay at native size and are stretched as the background.
     */
    public CakePiece(Context context, QkQuestionSet qk, CakeOrientation orientation, int width, CakePieceListner lst) {
        this(context, qk, orientation, 1f, lst);
        scale = (float) width / (float) originalWidth;
        setScaledSize();
        setScaledOffset();
    }

    private String categoryString() {
        String s;
        s = questionSet.getCategory().getName(getContext());
        return s;
    }

    /**
     * Start point of the slide in, and end point of the slide out, in multiples of the piece's own
     * size. Side pieces sit 3 widths out and 2 heights up; the bottom piece sits 4.5 heights down.
     */
    private FloatPoint getAnimationPosition() {
        FloatPoint res = new FloatPoint(0, 0);
        switch (orientation) {
            case START:
                res.x = -3f;
                res.y = -2f;
                break;
            case END:
                res.x = 3f;
                res.y = -2f;
                break;
            case BOTTOM:
                res.y = 4.5f;
                break;
        }
        return res;
    }

    private Drawable getDownGfx() {
        Drawable res = null;
        if (downGfx != null)
            res = downGfx.get();
        // Rebuilt when no graphic was built yet or when the soft reference has been cleared.
        if (res == null) {
            Bitmap bmp = initDownCakeWithColor(getContext(), color, orientation, questionSet);
            res = new BitmapDrawable(bmp);
            downGfx = new SoftReference<Drawable>(res);
        }
        return res;
    }

    private Drawable getUpGfx() {
        Drawable res = null;
        if (upGfx != null)
            res = upGfx.get();
        if (res == null) {
            Bitmap bmp = initUpCakeWithColor(getContext(), color, orientation, questionSet);
            res = new BitmapDrawable(bmp);
            upGfx = new SoftReference<Drawable>(res);
        }
        return res;
    }

    private Bitmap initCakeWithColor(Context ctx, int color, CakeOrientation orientation, QkQuestionSet cqs,
            int glossStart, int glossEnd, int glossBottom) {

        // Only side pieces are mirrored in right-to-left layouts.
        boolean rtl = FeoGraphicsHelper.isRTL(ctx) && orientation != CakeOrientation.BOTTOM;

        // For the artwork the two swaps cancel. An RTL START piece lands in case END, where rtl
        // picks glossStart and mask 0 again, but the label centre uses the END ratios.
        CakeOrientation repO = orientation;
        if (rtl) {
            if (orientation == CakeOrientation.START) {
                repO = CakeOrientation.END;
            } else {
                repO = CakeOrientation.START;
            }
        }

        Bitmap bmp;
        Point labelCentre = new Point();
        int bitmapHeight = 0;
        int glossResId = 0;
        switch (repO) {
            case START:
                glossResId = rtl ? glossEnd : glossStart;
                mask = FeoGraphicsHelper.decodeResource(ctx, rtl ? R.drawable.game_cat_alpha_channel_1
                        : R.drawable.game_cat_alpha_channel_0);
                // labelCentre is the point the label is centred on. For a 520 mask, x is 269, and
                // a 100-wide label is drawn at (538 - 100) * 0.5 = 219.
                labelCentre.x = mulIntFloat(mask.getWidth(), 0.5182342f);
                labelCentre.y = mulIntFloat(mask.getHeight(), 0.5124451f);
                bitmapHeight = mask.getHeight();
                break;
            case END:
                glossResId = rtl ? glossStart : glossEnd;
                mask = FeoGraphicsHelper.decodeResource(ctx, rtl ? R.drawable.game_cat_alpha_channel_0
                        : R.drawable.game_cat_alpha_channel_1);
                labelCentre.x = mulIntFloat(mask.getWidth(), 0.480769230f);
                labelCentre.y = mulIntFloat(mask.getHeight(), 0.513950055f);
                bitmapHeight = mask.getHeight();
                break;
            case BOTTOM:
                glossResId = glossBottom;
                mask = FeoGraphicsHelper.decodeResource(ctx, R.drawable.game_cat_alpha_channel_2);
                labelCentre.x = mulIntFloat(mask.getWidth(), 0.501981531f);
                labelCentre.y = mulIntFloat(mask.getHeight(), 0.507812500f);
                // The bottom bitmap is cropped to this fraction of the mask height (a 576 mask
                // gives 500), while the label centre uses the full height.
                bitmapHeight = mulIntFloat(mask.getHeight(), 0.868055556f);
                break;
        }

        orignalHeight = bitmapHeight;
        originalWidth = mask.getWidth();
        bmp = Bitmap.createBitmap(mask.getWidth(), bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // SRC_ATOP replaces each mask pixel's colour with the category colour but keeps its alpha,
        // so only the slice shape is tinted.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(mask, 0, 0, paint);

        Bitmap gloss = FeoGraphicsHelper.decodeResource(ctx, glossResId);
        // Gloss and label are drawn untinted. Both are recycled once drawn, while mask is kept for
        // hit tests.
        paint.setColorFilter(null);
        canvas.drawBitmap(gloss, 0, 0, paint);
        gloss.recycle();

        Bitmap lbl = FeoGraphicsHelper.decodeResource(ctx, cqs.getCategory().getCakePieceLbl());
        canvas.drawBitmap(lbl, mulIntFloat((float) (2 * labelCentre.x - lbl.getWidth()), 0.5f),
                mulIntFloat((float) (2 * labelCentre.y - lbl.getHeight()), 0.5f), paint);

        lbl.recycle();
        return bmp;
    }

    private Bitmap initDownCakeWithColor(Context context, int color, CakeOrientation orientation,
            QkQuestionSet questionSet) {
        return initCakeWithColor(context, color, orientation, questionSet, R.drawable.game_gloss_0_down,
                R.drawable.game_gloss_1_down, R.drawable.game_gloss_2_down);
    }

    private Bitmap initUpCakeWithColor(Context context, int color, CakeOrientation orientation,
            QkQuestionSet questionSet) {
        return initCakeWithColor(context, color, orientation, questionSet, R.drawable.game_gloss_0_up,
                R.drawable.game_gloss_1_up, R.drawable.game_gloss_2_up);
    }

    private boolean isHit(Bitmap bmp, int x, int y) {
        // Bounds are checked first because getPixel rejects coordinates outside the bitmap. Any
        // pixel other than 0x00000000 counts as a hit.
        return y < bmp.getHeight() && y >= 0 && x < bmp.getWidth() && x >= 0 && bmp.getPixel(x, y) != 0x00000000;
    }

    /**
     * Truncates toward zero: 520 * 0.5182342 is 269.48, which gives 269.
     */
    private int mulIntFloat(float i, float f) {
        return (int) (i * f);
    }

    /**
     * Computes the margins from the container's top-left corner. In RTL layouts START and END swap
     * roles, as they do in the bitmap build.
     */
    private void setScaledOffset() {

        CakeOrientation repO = orientation;
        if (FeoGraphicsHelper.isRTL(getContext()) && orientation != CakeOrientation.BOTTOM) {
            if (orientation == CakeOrientation.START) {
                repO = CakeOrientation.END;
            } else {
                repO = CakeOrientation.START;
            }
        }

        if (repO == CakeOrientation.START) {
            if (FeoGraphicsHelper.isRTL(getContext())) {
                // The mirrored END piece uses 0.117 of the RTL ratio: for a scaled width of 390,
                // 390 * 0.748557692 * 0.117 gives 34.
                offset.x = mulIntFloat(scaledSize.x, rightBottomXOffset * 0.117f);
            } else
                offset.x = mulIntFloat(leftBottomXOffset, scale);
            offset.y = mulIntFloat(leftBottomYOffset, scale);
        } else if (repO == CakeOrientation.END) {
            // With the non-RTL ratio and a scaled width of 390, this gives 259.
            offset.x = mulIntFloat(scaledSize.x, rightBottomXOffset);
            offset.y = mulIntFloat(scaledSize.y, rightBottomYOffset);
        } else if (repO == CakeOrientation.BOTTOM) {
            offset.x = mulIntFloat(scaledSize.x, bottomXOffset);
            // Uses the bottom piece's own scaled height: 434 * 0.7890625 gives 342.
            offset.y = mulIntFloat(scaledSize.y, bottomYOffset);
        }
    }

    private void setScaledSize() {
        Point res = new Point();
        res.x = mulIntFloat(getOrignalWidth(), scale);
        res.y = mulIntFloat(getOrignalHeight(), scale);
        scaledSize = res;
    }

    public void animateIn(int durationIn) {
        FloatPoint pos = getAnimationPosition();
        // RELATIVE_TO_SELF makes the start point a multiple of the piece's size, and fillAfter
        // keeps the end state.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, pos.x, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, pos.y, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(durationIn);
        anim.setFillAfter(true);
        startAnimation(anim);

    }

    public void animateOut(int durationOut, int offset) {
        FloatPoint pos = getAnimationPosition();
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, pos.x,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, pos.y);
        anim.setDuration(durationOut);
        anim.setFillAfter(true);
        // View animations move only what is drawn. The layout bounds, and with them the hit area,
        // stay in place after the slide out.
        anim.setStartOffset(offset);
        startAnimation(anim);
    }

    private class FloatPoint {
        private FloatPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;

    }

    /**
     * Recycles the mask, so no touch may reach isTouched after this. A later getter call rebuilds
     * its graphic.
     */
    public void clearView() {
        mask.recycle();
        mask = null;
        listner = null;
        upGfx = null;
        downGfx = null;
    }

    public Point getOffset() {
        return offset;
    }

    public int getOrignalHeight() {
        return orignalHeight;
    }

    public int getOrignalWidth() {
        return originalWidth;
    }

    public QkQuestionSet getQuestionSet() {
        return questionSet;
    }

    public float getScale() {
        return scale;
    }

    public Point getScaledSize() {
        return scaledSize;
    }

    /**
     * A release over the piece reports a click and restores the up graphic. A press or move inside
     * shows the pressed graphic. A cancel, or any event outside, reverts to up. Presses are not
     * tracked, so a release over this piece reports it whichever piece was pressed.
     */
    public boolean handleTouch(int x, int y, int action) {
        boolean consumed;
        consumed = false;
        Drawable d = null;
        boolean touched = isTouched(x, y);
        if (action == MotionEvent.ACTION_UP && touched) {
            consumed = true;
            listner.cakePieceClicked(getQuestionSet());
            d = getUpGfx();
        } else if (action == MotionEvent.ACTION_DOWN && touched) {
            d = getDownGfx();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            d = getUpGfx();
        } else if (action == MotionEvent.ACTION_MOVE && touched) {
            Log.d("Tester", "ACTION IS MOVE!!");
            d = getDownGfx();
        } else {
            d = getUpGfx();
        }
        if (d != null)
            setBackgroundDrawable(d);
        return consumed;
    }

    public boolean isTouched(int x, int y) {
        boolean hit;
        // getLeft and getTop are layout positions, so subtracting them gives piece coordinates.
        // Dividing by scale maps those to mask pixels: 100 at scale 0.75 reads mask column 133.
        int sx = x - getLeft();
        int sy = y - getTop();

        hit = isHit(mask, (int) (sx / scale), (int) (sy / scale));

        return hit;
    };
}
