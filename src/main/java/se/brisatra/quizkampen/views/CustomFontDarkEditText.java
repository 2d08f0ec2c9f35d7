/*
 * Edit text that, from either constructor, replaces its background with the dark rounded-corner
 * drawable and applies the shared regular font.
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
public class CustomFontDarkEditText extends EditText {

    public CustomFontDarkEditText(Context context) {
        super(context);
        init();
    }

    public CustomFontDarkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Runs after the super constructor, so it overrides any background or typeface given in
        // XML attributes.
        this.setBackgroundResource(R.drawable.dark_edittext_rounded_corners);
        setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
    }

}
