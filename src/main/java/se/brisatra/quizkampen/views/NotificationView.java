/*
 * Shows a small red badge with white bold text centered inside. init builds it once at
 * construction and picks one of two looks. With no text and alternate unset, it shows a padded
 * label from the general_new string on a corner-rounded box. Otherwise it shows the given text, or
 * " 1 ", on a RoundedRectDrawable.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class NotificationView extends FrameLayout  {
	
	private String mText;

	/**
	 * Only read by init during construction, so setting it afterwards does not change the badge.
	 */
	public boolean alternate = false;

	
	public NotificationView(Context context) {		
		super(context);	
		init(context);			
	}
	
	public NotificationView(Context context, String text) {		
		super(context);		
		// Must be set before init, which reads it to choose the look.
		mText = text;
		init(context);
	}
	
	/**
	 * Constructors taking an AttributeSet leave mText and alternate unset, so they always build
	 * the general_new badge.
	 */
	public NotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public NotificationView(Context context, boolean two) {		
		super(context);
		alternate  = two;
		init(context);
	}


	private void init(Context context) {
		TextView tv = new TextView(context);
		
		int p1;
		
		if (mText == null && !alternate) {
			p1 = DpHelper.asIntPixels(2f, context);
			tv.setText(String.format(Locale.ENGLISH, " %s ", context.getResources().getString(R.string.general_new)));
			tv.setPadding(p1, p1, p1, p1);	
			setBackgroundDrawable(new QuestionCardFactory.RoundCornerDrawable(10,0xffff0000));
		} else {
			p1 = DpHelper.asIntPixels(4f, context);
			// Any given text wins over alternate; alternate alone yields " 1 ".
			tv.setText(mText != null?mText:" 1 ");
			setBackgroundDrawable(new RoundedRectDrawable(0.4f, 0xffff0000, p1,true));
		}
		
		// The size is applied as raw pixels, matching the pixel value read from the font_size_tiny
		// theme attribute.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_tiny));
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		
		FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(tv, params);
	}

	

}
