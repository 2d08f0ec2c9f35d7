/*
 * Edit text that, from either constructor, sets the light rounded-corner background and the shared
 * regular font, then adjusts its gravity for right-to-left layouts.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

/**
 * Represents an extended edit text class that applies a pre-defined combination of stylings.
 */
public class CustomFontEditText extends EditText {

    public CustomFontEditText(Context context) {
        super(context);
        init();
        // Gravity is adapted after the super constructor and init, so it works on the gravity
        // already read from XML.
        FeoGraphicsHelper.adaptGravityToRtl(this);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        FeoGraphicsHelper.adaptGravityToRtl(this);
    }

    private void init() {
        setBackgroundResource(R.drawable.edittext_rounded_corners);
        setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
    }

}
