/*
 * Text view that applies a font from the app's fonts asset folder and optionally one of three
 * predefined styles, all read from XML attributes, then adapts gravity for right-to-left layouts.
 * Typefaces are cached in a static map by full asset path, so each font file is loaded once and
 * shared by all instances.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * Represents an extended text view class that applies a pre-defined combination of stylings.
 */
public class CustomFontTextView extends TextView {
    /**
     * Guarded by synchronizing on itself in getTypeface.
     */
    private static final HashMap<String, Typeface> map = new HashMap<String, Typeface>();

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Abort if it was meant for edit/graphical mode
        if (isInEditMode())
            return;

        // Apply style according to attributes in XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

        // Styleable values are read by index: 4 is the font file name and 0 to 2 are the style
        // flags.
        final String fontPath1 = a.getString(4);
        final boolean isStyle1 = a.getBoolean(0, false);
        final boolean isStyle2 = a.getBoolean(1, false);
        final boolean isStyle3 = a.getBoolean(2, false);
        a.recycle();

        if (fontPath1 != null)
            setTypeface(getTypeface("fonts/" + fontPath1, context));

        // Only the first true flag applies, checked in order style 1, 2, 3.
        if (isStyle1) {
            FeoGraphicsHelper.addMiguelStyle1(this);
        } else if (isStyle2) {
            FeoGraphicsHelper.addMiguelStyle2(this);
        } else if (isStyle3) {
            FeoGraphicsHelper.addMiguelStyle3(this);
        }

        FeoGraphicsHelper.adaptGravityToRtl(this);
    }

    /**
     * This constructor applies the font only, with no style or gravity change.
     */
    public CustomFontTextView(Context context, String fontPath) {
        super(context);
        setTypeface(getTypeface("fonts/" + fontPath, context));
    }

    public static Typeface getTypeface(String path, Context context) {
        synchronized (map) {
            Typeface t = map.get(path);
            // Created once per path; later calls return the same Typeface object.
            if (t == null) {
                t = Typeface.createFromAsset(context.getAssets(), path);
                map.put(path, t);
            }
            return t;
        }
    }
}
