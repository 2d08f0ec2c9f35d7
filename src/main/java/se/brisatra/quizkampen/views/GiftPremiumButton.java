/*
 * An image button that shows a gift and can play a smoke-puff animation before hiding itself.
 * While pressed, it draws a half-transparent white overlay on its image.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.models.User;

public class GiftPremiumButton extends ImageButton{
	/**
	 * 1200 ms, used as the postDelayed delay before the button hides.
	 */
	private static final int EXPLODE_ANIMATION_TIME = 50 * 24;
	private User user;
	
	public void explodeButton( long userId ){
		// With a user set, only a matching id triggers the effect and clears that user's gift
		// flag. With no user set, any id triggers it.
		if( user != null ){
			if( userId != user.getId() ){
				return;
			}else{
				user.setShowGift(false);
			}
		}
		
		setImageResource(R.drawable.smoke_puff);
		// Requires smoke_puff to be an animation drawable, or this cast throws.
		final AnimationDrawable anim = (AnimationDrawable) getDrawable();
		anim.start();
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				setVisibility(View.GONE);
				// Restores the gift image while hidden, so the button is ready if it is shown
				// again.
				setImageResource(R.drawable.gift_premium_present);
			}
		}, EXPLODE_ANIMATION_TIME);
	}
	
	public void setUser(User user) {
		this.user = user;
	}
	
	public GiftPremiumButton(Context context) {
		super(context);
	}
	
	public GiftPremiumButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void drawableStateChanged() {
		if( isPressed() ){
			// SRC_ATOP tints only the image's opaque pixels with the semi-transparent white.
			setColorFilter(Color.parseColor("#80FFFFFF"), PorterDuff.Mode.SRC_ATOP);
		}else{
			setColorFilter(null);
		}
		
		super.drawableStateChanged();
	}
}
