/*
 * Builds a clickable, image-backed button that holds a bold, auto-fitting title and an optional
 * one-line subtitle. Its size comes from a given width and an aspect ratio that FeoGraphicsHelper
 * looks up. The constructor works out the height and lays out both text views as fractions of it.
 * It then attaches a touch listener. On every touch event, the listener plays a button sound on
 * press-down and passes each label to one shared FeoShrinkTextOnTouchHelper, along with its
 * calculated text size and that size reduced by shrinkRatio. The style and text setters reach the
 * subtitle only if the constructor created one.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;

public class ImageShrinkTitleButton2 extends FrameLayout {

	public int width;
	public int height;
	
	public FeoAutoFitTextView2 titleTextView;
	public FeoAutoFitTextView2 subTitleTextView;	
	
	private FeoShrinkTextOnTouchHelper helper;
	
	/**
	 * Shared by every instance and not final, so changing it changes the pressed text size of all
	 * these buttons; 0.85 turns a 40px label into (int)34.0 = 34px.
	 */
	static float shrinkRatio = 0.85f;

	public ImageShrinkTitleButton2(Context context, String title,
			String subtitle, int width, int backgroundResId,
			int widthResDivisor, boolean serif) {
		super(context);
		
		this.width = width;		
		// Height is width divided by the aspect ratio: width 400 with ratio 2 gives 400 * 0.5 =
		// 200.
		this.height = (int)(width * (1f/FeoGraphicsHelper.getAspectRatio(context,widthResDivisor)));
		
		titleTextView = new FeoAutoFitTextView2(context);
		// The serif case sets the bold font before the text, while the other case bolds the
		// current default typeface instead.
		if (serif)
			titleTextView.setTypeface(FeoGraphicsHelper.getBoldFont(context));
		titleTextView.setText(title);
		if (!serif)
			titleTextView.setTypeface(null,Typeface.BOLD);
		titleTextView.setSingleLine();
		titleTextView.setGravity(Gravity.CENTER);
		
		FeoGraphicsHelper.addMiguelStyle1(titleTextView);
		
		// With a subtitle, for height 200 and width 400 the title box is 80 by 340 and starts 40
		// down; without one it grows to 135 high and is centered.
		int lgb_title1_height = (int)(height*0.40f);
		int lgb_title1_width = (int)(width*0.85f);

		if (subtitle == null) {
			lgb_title1_height = (int)(height * 0.675f);
		}
		
		LayoutParams title1TViewParams  = new LayoutParams(lgb_title1_width,lgb_title1_height);
		if (subtitle == null) {
			title1TViewParams.gravity = Gravity.CENTER;
		} else {			
			title1TViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;		
			title1TViewParams.setMargins(0, lgb_title1_height/2, 0, 0);
		}
		

		addView(titleTextView,title1TViewParams);
				
		if (subtitle != null) {
			subTitleTextView = new FeoAutoFitTextView2(context);
			subTitleTextView.setText(subtitle);
			subTitleTextView.setMaxLines(1);
			subTitleTextView.setGravity(Gravity.CENTER);
			FeoGraphicsHelper.addMiguelStyle1(subTitleTextView);
			
			subTitleTextView.setTypeface(FeoGraphicsHelper.getDefaultFont(getContext()));
			
			// The subtitle takes what is left under the title minus 20% of the height: 200 - 80 -
			// 40 = 80 high, starting at 40 + 80 = 120, so it ends at the bottom edge.
			int lgb_title2_height = height - lgb_title1_height - (int)(height * 0.20f);			
			LayoutParams title2TViewParams  = new LayoutParams(lgb_title1_width,lgb_title2_height);			
			title2TViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;		
			title2TViewParams.setMargins(0, title1TViewParams.topMargin +  lgb_title1_height, 0, 0);
	
			
			addView(subTitleTextView,title2TViewParams);
		}

		helper = new FeoShrinkTextOnTouchHelper();

		setClickable(true);
		setOnTouchListener(onTouchListener);		
		setBackgroundResource(backgroundResId);		
	}

	
	public void addBlueStyle() {
		FeoGraphicsHelper.addBlueStyle(titleTextView);
		if (subTitleTextView != null)
			FeoGraphicsHelper.addBlueStyle(subTitleTextView);
	}
	
	public void addGreenStyle() {
		FeoGraphicsHelper.addGreenStyle(titleTextView);
		if (subTitleTextView != null)
		FeoGraphicsHelper.addGreenStyle(subTitleTextView);
	}
	public void addRedStyle() {
		FeoGraphicsHelper.addRedStyle(titleTextView);
		if (subTitleTextView != null)
		FeoGraphicsHelper.addRedStyle(subTitleTextView);
	}
		
	/**
	 * Caps only the title; the subtitle keeps its own limit.
	 */
	public void setMaxSizeOfText(int maxSize) {
		titleTextView.setMaxSize(maxSize);
	}
	

	/**
	 * Has no effect on a button built with a null subtitle, since no subtitle view exists then.
	 */
	public void setSubtitleText(String subtitle) {
		if (subTitleTextView != null) {
			subTitleTextView.setText(subtitle);
		}
	}
	
	public void setTitleSingleLine(boolean b) {
		titleTextView.setSingleLine(b);
	}

	public void setTitleText(String string) {
		titleTextView.setText(string);
	}

	private final OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The sound plays once per press, on the down event only.
				SoundHandler.getInstance(v.getContext()).playSound(
						v.getContext(), SoundHandler.SOUND_BUTTON);
			}

			// The subtitle is handled first and its helper result is discarded, so only the title
			// call decides whether the touch is consumed.
			if (subTitleTextView != null) {
				int orgTextSize = subTitleTextView.calculatedTextSize;
				int textSize = (int) (orgTextSize * shrinkRatio);

				helper.handleTouch(ImageShrinkTitleButton2.this, subTitleTextView, event, textSize,
						orgTextSize, 0, 0);
			}

			int orgTextSize = titleTextView.calculatedTextSize;
			int textSize = (int) (orgTextSize * shrinkRatio);

			// The helper's result becomes the listener's return value, which tells the view
			// whether this event was consumed.
			return helper.handleTouch(ImageShrinkTitleButton2.this, titleTextView, event, textSize,
					orgTextSize, 0, 0);
		}

	};
}
