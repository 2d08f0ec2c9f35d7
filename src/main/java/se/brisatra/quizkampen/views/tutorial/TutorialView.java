/*
 * A full-screen overlay, attached to the activity's decor view, dims the screen with translucent
 * black and cuts clear holes over chosen target views. Its lifecycle runs GONE, then INSERTED via
 * insert (attached but drawn fully transparent), then ACTIVE via show (dimmed, fading in). hide
 * records a view in TutorialSeenStore, fades out and detaches through removeRunnable. insert, show
 * and update tear the overlay down once the stored count reaches seenTimes. Touches are consumed
 * unless they go down on an active target, which can close the overlay and pass the touch through.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.views.AnimationFactory;

@SuppressLint("ViewConstructor")
public class TutorialView extends FrameLayout implements View.OnTouchListener
{
    /**
     * These ids are the keys for the stored seen counts, so each must stay unique and keep its
     * value, or the counts would belong to another tutorial.
     */
    public static final int TUTORIAL_ID_LIFELINES_1 = 1;
    public static final int TUTORIAL_ID_LIFELINES_2 = 2;
    public static final int TUTORIAL_ID_LIFELINES_3 = 3;
    public static final int TUTORIAL_ID_LIFELINES_4 = 4;
    public static final int TUTORIAL_ID_GAME_STATUS_1 = 10;
    public static final int TUTORIAL_ID_GAME_STATUS_2 = 11;
    public static final int TUTORIAL_ID_GAME_TABLE_0 = 29;
    public static final int TUTORIAL_ID_GAME_TABLE_1 = 20;
    public static final int TUTORIAL_ID_GAME_TABLE_2 = 21;
    public static final int TUTORIAL_ID_GAME_TABLE_3 = 23;
    public static final int TUTORIAL_ID_CQM_REVIEW_0 = 30;
    public static final int TUTORIAL_ID_CQM_REVIEW_1 = 31;
    public static final int TUTORIAL_ID_CQM_REVIEW_2 = 32;
    public static final int TUTORIAL_ID_CQM_REVIEW_3 = 33;

    @IntDef({TUTORIAL_ID_GAME_STATUS_1, TUTORIAL_ID_GAME_STATUS_2, TUTORIAL_ID_LIFELINES_1, TUTORIAL_ID_LIFELINES_2, TUTORIAL_ID_LIFELINES_3, TUTORIAL_ID_LIFELINES_4, TUTORIAL_ID_GAME_TABLE_0, TUTORIAL_ID_GAME_TABLE_1, TUTORIAL_ID_GAME_TABLE_2, TUTORIAL_ID_GAME_TABLE_3, TUTORIAL_ID_CQM_REVIEW_0, TUTORIAL_ID_CQM_REVIEW_1, TUTORIAL_ID_CQM_REVIEW_2, TUTORIAL_ID_CQM_REVIEW_3})
    private @interface TutorialId
    {

    }

    /**
     * GONE means detached. INSERTED means attached and visible but drawing only a transparent
     * bitmap. ACTIVE means dimming the screen and cutting out targets.
     */
    protected enum State
    {
        GONE, INSERTED, ACTIVE
    }

    /**
     * closeOnClickAnywhere takes precedence over closeOnClickTarget. letClickThroughDontClose only
     * matters for target hits, where it passes the touch on without hiding.
     */
    private boolean closeOnClickAnywhere = false;
    private boolean closeOnClickTarget = true;
    private boolean letClickThroughDontClose = false;
    /**
     * Set by hide, so repeated calls count the tutorial as seen only once; only show clears it
     * again.
     */
    private boolean isHiding = false;

    /**
     * Full display size in pixels; the drawing bitmap is created at this size.
     */
    protected Rect bounds;

    @TutorialId
    private final int tutorialId;
    /**
     * The overlay counts as seen once the stored count is at least this value.
     */
    private final int seenTimes;

    private AnimationFactory.VisibilityListener visibilityListener;
    protected State state = State.GONE;

    private Canvas buffer;
    private Bitmap bitmap;
    private Paint alphaPaint;
    private int bgColor;
    public ArrayList<TutorialTarget> tutorialTargets;

    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    public TutorialView(Context ctx, @TutorialId int tutorialId, int seenTimes, boolean rearrangeOnLayout, AnimationFactory.VisibilityListener visibilityListener)
    {
        super(ctx);
        this.visibilityListener = visibilityListener;
        setVisibility(View.GONE);
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(this);
        // A one-shot listener that recomputes the targets after the first global layout, when the
        // views have real positions.
        if (rearrangeOnLayout)
        {
            getViewTreeObserver().addOnGlobalLayoutListener(new UpdateOnGlobalLayout());
        }

        this.tutorialId = tutorialId;
        this.seenTimes = seenTimes;

        // Black at 170 of 255 alpha.
        bgColor = Color.argb(170, 0, 0, 0);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

        bounds = new Rect();
        bounds.set(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);

        alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint.setColor(Color.argb(0, 0, 0, 0));
        // CLEAR mode makes every pixel these shapes cover fully transparent, which cuts holes
        // through the dim layer.
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        tutorialTargets = new ArrayList<>();

        fadeInAnimation = AnimationFactory.fadeInAnimation(500, 0);
        fadeInAnimation.setAnimationListener(fadeInAnimationListener);
        fadeOutAnimation = AnimationFactory.fadeOutAnimation(500, 0);
        fadeOutAnimation.setAnimationListener(fadeOutAnimationListener);

    }

    /**
     * Fills the bitmap with the dim colour, then clears each active target's shape. Inactive
     * targets stay dimmed.
     */
    private void drawTutorialTargets()
    {
        buffer.drawColor(bgColor);
        int offset;
        for (TutorialTarget target : tutorialTargets)
        {
            if (target.active)
            {
                switch (target.type)
                {
                    case CIRCLE:
                        int w2 = target.bounds.width() / 2;
                        int h2 = target.bounds.height() / 2;
                        // The circle's radius is the larger half-side; an 80 by 40 target gives a
                        // radius of 40 about its centre, so it spills past the short sides.
                        int size = Math.max(w2, h2);
                        buffer.drawCircle(target.bounds.left + w2, target.bounds.top + h2,
                                size, alphaPaint);
                        break;
                    case RECT:
                        offset = 0;
                        buffer.drawRect(target.bounds.left - offset, target.bounds.top - offset,
                                target.bounds.right + offset, target.bounds.bottom + offset, alphaPaint);

                        break;
                    case ROUNDED_RECT:
                        // The path is rebuilt in invalidateTargets only when the target has a
                        // cornerRadius.
                        buffer.drawPath(target.path, alphaPaint);
                        break;
                }
            }
        }

    }

    /**
     * Created lazily from onDraw, and created again after removeAndClear has dropped the bitmap
     * and canvas.
     */
    private void init()
    {
        bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),
                Bitmap.Config.ARGB_8888);
        buffer = new Canvas(bitmap);
    }

    /**
     * Silently does nothing if the activity, the view, the window or the decor view is null; null
     * params use the decor view's default layout params.
     */
    public static void insertViewToFrame(Activity activity, View view, FrameLayout.LayoutParams params)
    {
        if (activity == null || view == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        ViewGroup decor = (ViewGroup) window.getDecorView();
        if (decor == null) return;
        if (params == null)
            decor.addView(view);
        else
            decor.addView(view, params);
    }

    /**
     * For example, with seenTimes 1 the overlay counts as seen after one hide; with seenTimes 0 it
     * counts as seen from the start.
     */
    public static boolean isSeen(Context ctx, int tutorialId, int seenTimes)
    {
        int seen = TutorialSeenStore.getTutorialSeen(ctx, tutorialId);

        return seen >= seenTimes;
    }

    public static void removeViewFromFrame(Activity activity, View view)
    {
        if (activity == null || view == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        ViewGroup decor = (ViewGroup) window.getDecorView();
        if (decor == null) return;
        decor.removeView(view);
    }

    private class UpdateOnGlobalLayout implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            // The listener removes itself, so update runs only after the first layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                //noinspection deprecation
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            update();
        }
    }

    /**
     * The returned index is the handle for setTargetActive. The list is null after removeAndClear.
     */
    public int addTargetView(TutorialTarget target)
    {
        int index = tutorialTargets.size();
        tutorialTargets.add(target);

        return index;
    }

    /**
     * Increments the seen count, then detaches the overlay straight away on old Android, or fades
     * it out otherwise.
     */
    public void hide()
    {
        if (!isHiding)
        {
            isHiding = true;

            TutorialSeenStore.setTutorialSeen(getContext(), tutorialId);

            if (isOldAndroid())
            {
                remove();

                if (visibilityListener != null)
                {
                    visibilityListener.hidden();
                }
            }
            else
            {
                // Set to ACTIVE so that onDraw keeps drawing the dim layer while the fade-out
                // runs; an INSERTED overlay would fade out an empty bitmap.
                state = State.ACTIVE;
                fadeInAnimation.cancel();
                startAnimation(fadeOutAnimation);
            }


        }
    }

    /**
     * Attaches the overlay only if it is not seen and is still GONE. A seen overlay that is
     * attached is torn down instead.
     */
    public void insert()
    {
        if (isSeen())
        {
            if (state != State.GONE)
            {
                removeAndClear();
            }
        }
        else if (state == State.GONE)
        {
            insertViewToFrame((Activity) getContext(), this, null);
            state = State.INSERTED;
            setVisibility(View.VISIBLE);
            if (visibilityListener != null)
            {
                visibilityListener.inserted();
            }
        }
    }

    /**
     * Recomputes the bounds of active targets from the current window positions and then redraws.
     * Inactive targets keep their old bounds, but they are neither drawn nor hit-tested.
     */
    public void invalidateTargets()
    {
        for (TutorialTarget target : tutorialTargets)
        {
            if (target.active)
            {
                int[] location = new int[2];
                // Window coordinates; onTouch tests them against raw screen coordinates.
                target.view.getLocationInWindow(location);

                target.bounds.set(location[0],
                        location[1],
                        location[0] + target.view.getWidth(),
                        location[1] + target.view.getHeight());

                if (target.type == TutorialTarget.TargetViewType.ROUNDED_RECT)
                {
                    if (target.cornerRadius != null)
                    {
                        target.calculateRoundedPath();
                    }
                }
            }
        }

        invalidate();
    }

    public boolean isActive()
    {
        return state != State.GONE;
    }

    protected boolean isOldAndroid()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public boolean isSeen()
    {
        return isSeen(getContext(), tutorialId, seenTimes);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (buffer == null || bitmap == null)
            init();

        // Cleared on every frame, so outside ACTIVE the overlay draws nothing visible.
        bitmap.eraseColor(Color.TRANSPARENT);

        if (state == State.ACTIVE)
        {
            drawTutorialTargets();
        }

        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Touches are consumed by default, which includes the INSERTED state.
        boolean consume = true;

        if (state == State.ACTIVE)
        {
            if (closeOnClickAnywhere)
            {
                // Reacts to any action, not only a press.
                hide();
            }
            else if (closeOnClickTarget)
            {
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                switch (event.getAction())
                {
                    // Only a press is hit-tested, against the first active target that contains
                    // the point. Returning false lets it reach the views underneath.
                    case MotionEvent.ACTION_DOWN:
                        for (TutorialTarget item : tutorialTargets)
                        {
                            if (item.active && item.bounds.contains(x, y))
                            {
                                if (!letClickThroughDontClose)
                                {
                                    hide();
                                }
                                consume = false;
                                break;
                            }
                        }
                        break;
                }
            }

        }

        return consume;
    }

    /**
     * State is set before detaching, so isActive reports false immediately.
     */
    public void remove()
    {
        state = State.GONE;
        setVisibility(GONE);
        removeViewFromFrame((Activity) getContext(), this);
    }

    /**
     * Detaches the overlay and releases the bitmap, the targets, the paint and the listener. After
     * this, adding or updating targets fails, and no further visibility callbacks fire.
     */
    public void removeAndClear()
    {
        remove();
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
        buffer = null;
        tutorialTargets = null;
        alphaPaint = null;
        visibilityListener = null;
    }

    public void setCloseOnClickAnywhere(boolean close)
    {
        closeOnClickAnywhere = close;
    }

    public void setCloseOnClickTarget(boolean close)
    {
        this.closeOnClickTarget = close;
    }

    public void setLetClickThroughDontClose(boolean v)
    {
        letClickThroughDontClose = v;
    }

    /**
     * targetIndex must come from addTargetView; the bounds are recomputed right away.
     */
    public void setTargetActive(int targetIndex, boolean active)
    {
        tutorialTargets.get(targetIndex).active = active;
        invalidateTargets();
    }

    /**
     * Does not attach the view; insert must have added it first. Cancelling the fade-out first
     * stops an earlier hide from finishing and detaching the overlay.
     */
    public void show()
    {
        if (isSeen())
        {
            if (state != State.GONE)
            {
                removeAndClear();
            }
        }
        else
        {
            state = State.ACTIVE;
            isHiding = false;
            update();
            fadeOutAnimation.cancel();
            startAnimation(fadeInAnimation);

        }
    }

    /**
     * When the overlay is seen and not ACTIVE, it is torn down. An ACTIVE overlay is left alone,
     * so a fade-out started by hide, which has already incremented the count, can finish.
     */
    public void update()
    {
        if (isSeen())
        {
            if (state != State.ACTIVE)
            {
                removeAndClear();
            }
        }
        else
        {
            invalidateTargets();
        }
    }

    // Animation listeners
    final Animation.AnimationListener fadeInAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Reports visibility only once the fade-in completes.
            if (visibilityListener != null)
            {
                visibilityListener.visible();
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
    };
    final Animation.AnimationListener fadeOutAnimationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationEnd(Animation animation)
        {
            // Removal is posted to the view's handler instead of running inside the callback. A
            // detached view has no handler, and then nothing is removed or reported.
            Handler handler = getHandler();
            if (handler != null)
            {
                handler.post(removeRunnable);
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
    };


    /**
     * Detaches the overlay, then reports it as hidden to the listener, if one is still set.
     */
    final Runnable removeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            remove();
            if (visibilityListener != null)
            {
                visibilityListener.hidden();
            }
        }
    };

}
