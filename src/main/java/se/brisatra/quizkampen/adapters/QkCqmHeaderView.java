/*
 * A horizontal header row, built in code, that shows an image followed by a styled, centered text.
 * The constructor sets the row's top padding, styles the text view, and adds the image and then
 * the text. Both child views are public final fields, so callers can change the image or text
 * after construction.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class QkCqmHeaderView extends LinearLayout {

    public final ImageView imageView;
    public final TextView textView;

    /**
     * padding is in pixels and is applied only at the top; imgRes is a drawable resource id.
     */
    public QkCqmHeaderView(Context context, String text, int imgRes, int padding) {
        super(context);

        setPadding(0,padding,0,0);

        textView = new TextView(context);
        textView.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
        FeoGraphicsHelper.addGameCellStyle1(textView);
        // getDimension returns pixels, and the int cast truncates any fraction.
        int padd = (int) getContext().getResources().getDimension(R.dimen.qk_side_margin);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        textView.setPadding(padd, padd, padd, padd);
        // The size attribute is already resolved to pixels, so the PX unit stops setTextSize from
        // treating it as sp and scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_huge));
        textView.setText(text);

        imageView = new ImageView(context);
        imageView.setImageResource(imgRes);

        // These layout params apply only to the image; the text gets its own wrap-content params
        // with no gravity.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        setOrientation(HORIZONTAL);
        // Adding the image first places it at the left of the horizontal row, before the text.
        addView(imageView, lp);
        addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }


}
