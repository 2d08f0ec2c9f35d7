package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Container for utility methods that help or abstract view related tasks.
 */
public class ViewHelper {
    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Includes a backport implementation of the Android API 17 feature with the same name.
     *
     * @return A positive integer value, not zero. All generated ids will be unique, until the integer overflows (2^24 = 16777216).
     */
    public static int generateViewId() {
        // Compare-and-set loop: if another thread changed the counter between get and set, the
        // attempt is retried. Each returned id is handed out once per cycle.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // 16777215 is the largest value below the aapt range. At that value the method returns
            // 16777215 and stores 1.
            if (newValue > 16777215) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Convenience method to automatically remove Views from their parent ViewGroup. Does nothing if the view is null.
     *
     * @param view The View to remove from its parent.
     */
    public static void removeFromParent(View view) {
        // Views whose parent is not a ViewGroup are left attached.
        if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Provides backport for the View.setBackground() method introduced in Android API level 16. Does not allow the background to be null. If you need to null it, call <blockquote><pre>
     * viewInstance.setBackgroundDrawable(null);</pre></blockquote> instead.
     *
     * @param view The View to set the background on.
     * @param drawable The Drawable to set as the background. Must not be null.
     */
    public static void setBackgroundCompat(@NonNull View view, @NonNull Drawable drawable) {
        // Below API 16 only the deprecated setBackgroundDrawable exists.
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Provides backport for the setMarginStart() and setMarginEnd() methods introduced in Android API level 17.
     *
     * @param view The View to set the margins on.
     * @param start Start or Left? If the context is in RTL mode the value supplied to this parameter will be used as margin end or margin right depending on the API level. If the context is in LTR mode the value entered will always be used as margin start or margin left.
     * @param top Can be used directly.
     * @param end End or Right? If the context is in RTL mode the value supplied to this parameter will be used as margin start or margin left depending on the API level. If the context is in LTR mode the value entered will always be used as margin end or margin right.
     * @param bottom Can be used directly.
     */
    public static void setMarginCompat(@NonNull Context context, @NonNull View view, int start, int top, int end, int bottom) {
        // Only Relative, Frame and Linear layout params are handled. Any other params type leaves
        // the margins unchanged.
        if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            setMarginCompat(context, (RelativeLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        } else if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            setMarginCompat(context, (FrameLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        } else if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            setMarginCompat(context, (LinearLayout.LayoutParams) view.getLayoutParams(), start, top, end, bottom);
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull FrameLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= 17) {
            // Left and right are zeroed so that only the start and end passed here decide the
            // horizontal margins, not values left from earlier.
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            // Before API 17 there are no relative margins, so in RTL start goes to the right and
            // end to the left. E.g. start 8 and end 0 give left 0 and right 8.
            if (FeoGraphicsHelper.isRTL(context)) {
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull LinearLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= 17) {
            // Left and right are zeroed so that only the start and end passed here decide the
            // horizontal margins.
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            // Before API 17, RTL swaps start and end onto right and left.
            if (FeoGraphicsHelper.isRTL(context)) {
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }

    public static void setMarginCompat(@NonNull Context context, @NonNull RelativeLayout.LayoutParams layoutParams, int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= 17) {
            // Left and right are zeroed so that only the start and end passed here decide the
            // horizontal margins.
            layoutParams.setMargins(0, top, 0, bottom);
            layoutParams.setMarginStart(start);
            layoutParams.setMarginEnd(end);
        } else {
            // Before API 17, RTL swaps start and end onto right and left.
            if (FeoGraphicsHelper.isRTL(context)) {
                layoutParams.setMargins(end, top, start, bottom);
            } else {
                layoutParams.setMargins(start, top, end, bottom);
            }
        }
    }

    /**
     * Provides backport for the View.setPaddingRelative() methods introduced in Android API level 17.
     *
     * @param view The View to set the padding on.
     * @param start Start or Left? If the context is in RTL mode the value supplied to this parameter will be used as padding end or padding right depending on the API level. If the context is in LTR mode the value entered will always be used as padding start or padding left.
     * @param top Can be used directly.
     * @param end End or Right? If the context is in RTL mode the value supplied to this parameter will be used as padding start or padding left depending on the API level. If the context is in LTR mode the value entered will always be used as padding end or padding right.
     * @param bottom Can be used directly.
     */
    public static void setPaddingCompat(@NonNull View view, int start, int top, int end, int bottom) {
        if (Build.VERSION.SDK_INT >= 17) {
            view.setPaddingRelative(start, top, end, bottom);
        } else {
            // Without setPaddingRelative, RTL is mirrored by hand: start becomes right padding and
            // end becomes left padding.
            if (FeoGraphicsHelper.isRTL(view.getContext())) {
                view.setPadding(end, top, start, bottom);
            } else {
                view.setPadding(start, top, end, bottom);
            }
        }
    }
}
