/*
 * Keeps a stack of popup views drawn over the activity's content, and only the top popup is on
 * screen. showPopup adds a shared dark backdrop for the first popup. It slides the current top
 * popup downward off screen, pushes the new popup and slides it in from above. closePopup pops the
 * top popup, slides it up and away, then either brings the previous popup back from below or
 * removes the backdrop once the stack is empty. Each popup's listener and the general listener get
 * lifecycle callbacks. Below Honeycomb, views are added and removed without animation. The context
 * must be an Activity, because every insertion and removal casts it.
 */
package se.brisatra.quizkampen.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.EmptyStackException;
import java.util.Stack;

import se.brisatra.quizkampen.act.game.AnimationDirection;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.tutorial.RemoveViewRunnable;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

public class FeoPopupHandler {
	private Context context;
	
	/**
	 * Screen size comes from the activity's default display. statusbarHeight is used only as a top
	 * margin on old Android.
	 */
	private int screenWidth, screenHeight, statusbarHeight;
	private PopupListener generalListener;
	
	/**
	 * Popups in the order they were opened; peek() is the one currently shown.
	 */
	private Stack<PopupData> popupStack = new Stack<PopupData>();
	
	/**
	 * Created on the constructing thread. Removal after an animation is posted through it so that
	 * it runs after the animator callback returns.
	 */
	private Handler handler = new Handler();
	
	private View darkenView;
	
	public FeoPopupHandler( @NonNull Context context ){
		this(context, null);
	}

	public FeoPopupHandler( @NonNull Context context, @Nullable View.OnTouchListener onTouchListener ){
		this.context = context;
	
		initDarkenView(context, onTouchListener);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		// 25 dp rounded to pixels; for example, density 2.0 gives 50.5, which becomes 50.
		statusbarHeight = (int) (25 * context.getResources().getDisplayMetrics().density + 0.5f);
	}
	
	/**
	 * Slides the popup off screen, downward for BOTTOM and upward otherwise, and removes its view.
	 * With removePopupWhenDone false, the popup stays on the stack and is re-inserted by show()
	 * later. With true, its listener is cleared after the final callback so that a popped popup
	 * hears nothing more.
	 */
	private void hide( final PopupData popupData, AnimationDirection animationDirection, final boolean removePopupWhenDone ){
		float translateY = ( animationDirection == AnimationDirection.BOTTOM ? screenHeight : -screenHeight);
		
		if( popupData.popupListener != null )
			popupData.popupListener.hiding();
				
		if( isOldAndroid() ){
			removeView(popupData.view);
			
			if( popupData.popupListener != null ){
				popupData.popupListener.hidden(removePopupWhenDone);
				if( removePopupWhenDone )
					popupData.popupListener = null;
			}
			
		}else{
			final RemoveViewRunnable removeViewRunnable = new RemoveViewRunnable(popupData.view);
			
			ViewPropertyAnimator
			.animate(popupData.view)
			.setDuration(350)
			.setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) { }
				
				@Override
				public void onAnimationRepeat(Animator arg0) { }
				
				@Override
				public void onAnimationEnd(Animator arg0) {	
					handler.post(removeViewRunnable);
					
					if( popupData.popupListener != null ){
						popupData.popupListener.hidden(removePopupWhenDone);
						if( removePopupWhenDone )
							popupData.popupListener = null;
					}
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {	
					if( popupData.popupListener != null ){
						popupData.popupListener.canceled();
						if( removePopupWhenDone )
							popupData.popupListener = null;
					}
				}
			})
			.setInterpolator(new AccelerateDecelerateInterpolator())
			.translationY( translateY );
		}
	}
	
	private void insertView( View viewToInsert ){
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		
		if( isOldAndroid() ){
			layoutParams.setMargins(0, statusbarHeight, 0, 0);
		}
		
		insertView(viewToInsert, layoutParams );
	}

	private boolean isOldAndroid() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}
	
	private void show( final PopupData popupData, AnimationDirection animationDirection  ){
		// The slide-in ends at the status bar height, so the popup sits below it.
		float origTranslate = FeoGraphicsHelper.getStatusBarHeight(context);
		float translateY = ( animationDirection == AnimationDirection.BOTTOM ? screenHeight : -screenHeight);
		
		// Always re-inserts, because hide() removed the view from the frame even for popups that
		// stay on the stack.
		insertView(popupData.view);
		
		if( popupData.popupListener != null )
			popupData.popupListener.inserted();
		
		if( isOldAndroid() ){
			popupData.view.setVisibility(View.VISIBLE);
			
			if( popupData.popupListener != null )
				popupData.popupListener.visible();
		}else{
			// The start offset is applied before the view is made visible, so its first visible
			// frame is already off screen.
			ViewHelper.setTranslationY(popupData.view, translateY);
			popupData.view.setVisibility(View.VISIBLE);
			
			ViewPropertyAnimator.animate(popupData.view).setDuration(350).setListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator arg0) { }
				
				@Override
				public void onAnimationRepeat(Animator arg0) { }
				
				@Override
				public void onAnimationEnd(Animator arg0) {	
					if( popupData.popupListener != null )
						popupData.popupListener.visible();
				}
				
				@Override
				public void onAnimationCancel(Animator arg0) {	
					if( popupData.popupListener != null )
						popupData.popupListener.canceled();
				}
			})
			.setInterpolator(new OvershootInterpolator())
			.translationY(origTranslate);
		}
	}
	
	public void closePopup(){
		if( popupStack.size() == 0 )
			return;
		
		// After popping, the previous popup (if any) slides back in from below, which reverses the
		// downward exit it made in showPopup.
		if( popupStack.size() >= 1 ){
			PopupData popupData = popupStack.pop();
			hide(popupData, AnimationDirection.TOP, true );
		}
		
		if( popupStack.size() == 0 ){
			hideDarkenView();
			
			if( generalListener != null )
				generalListener.hidden(true);
		}else{
			show(popupStack.peek(), AnimationDirection.BOTTOM );
		}
	}
	
	/**
	 * Fades the top popup and the backdrop in with one shared animation; fill-after keeps the
	 * final alpha. peek() throws on an empty stack, and that exception is caught, so calling this
	 * with no popup does nothing.
	 */
	public void fadeIn(){
		try{
			Animation a = new AlphaAnimation(0.0f, 1.0f);
			a.setDuration(150);
			a.setInterpolator(new AccelerateInterpolator());
			a.setFillAfter(true);
			
			View topView = popupStack.peek().view;
			
			topView.clearAnimation();
			darkenView.clearAnimation();
			
			topView.startAnimation(a);
			darkenView.startAnimation(a);
			
			FeoGraphicsHelper.setInteractive(topView, true);
		}catch( EmptyStackException ese ){
			// No popup shown, nothing to fade
		}
	}
	
	public void fadeOut(){
		try{
			Animation a = new AlphaAnimation(1.0f, 0.0f);
			a.setDuration(150);
			a.setFillAfter(true);
			a.setInterpolator(new AccelerateInterpolator());
			
			View topView = popupStack.peek().view;
			
			topView.clearAnimation();
			darkenView.clearAnimation();
			
			topView.startAnimation(a);
			darkenView.startAnimation(a);
			
			// Passes false to setInteractive for the top view, the reverse of fadeIn.
			FeoGraphicsHelper.setInteractive(topView, false);
		}catch( EmptyStackException ese ){
			// No popup shown, nothing to fade
		}
	}

	public boolean hasPopup() {
		return popupStack.size() > 0;
	}
	
	public void hideDarkenView(){
		removeView(darkenView);
	}
	
	/**
	 * The backdrop is clickable, so a tap on it closes the top popup. A touch listener that
	 * returns true consumes the touch, and the click then never fires.
	 */
	public void initDarkenView( Context context, @Nullable View.OnTouchListener onTouchListener ){
		darkenView = new FrameLayout( context );
		darkenView.setClickable(true);
		setNormalDarkenViewBackground();		
		
		if( onTouchListener != null ){
			darkenView.setOnTouchListener(onTouchListener);
		}
		
		darkenView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closePopup();
			}
		});	
	}


	public void insertView( View viewToInsert, FrameLayout.LayoutParams layoutParams ){
		// Casts the context to Activity, so a non-Activity context throws ClassCastException here.
		TutorialView.insertViewToFrame((Activity)context, viewToInsert, layoutParams);
	}
	
	/**
	 * This method should be used when handling back events. If there is a popup open it will close it.
	 * @return True if it closed a popup, otherwise false.
	 */
	public boolean onBackPressed() {
		if ( hasPopup() ) {
            closePopup();
            return true;
        }
		
		return false;
	}
	
	public void removeView(View viewToRemove) {
		TutorialView.removeViewFromFrame((Activity)context, viewToRemove);
	}
	
	/**
	 * Vertical gradient over the backdrop's current height. It is solid popup_background from the
	 * top to 80%, fades from 80% to 90% and is transparent below. With a height of 1000, it is
	 * solid to 800 and clear from 900. resize() rebuilds the gradient whenever the drawable's size
	 * changes.
	 */
	public void setCustomDarkenViewBackground(){
		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
			
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height, 
						new int[] {
							context.getResources().getColor(R.color.popup_background),
							context.getResources().getColor(R.color.popup_background),
							Color.TRANSPARENT,
							Color.TRANSPARENT
						},
						
						new float[] {
								0.0f, 0.8f, 0.9f, 1.0f
						}, Shader.TileMode.MIRROR);
			}
		};
		
		PaintDrawable paint = new PaintDrawable();
		paint.setShape(new RectShape());
		paint.setShaderFactory(shaderFactory);
		darkenView.setBackgroundDrawable( paint );
	}
	
	public void setNormalDarkenViewBackground(){
		darkenView.setBackgroundColor( context.getResources().getColor(R.color.popup_background) );
	}

	public void setOnGeneralListener(PopupListener generalListener) {
		this.generalListener = generalListener;
	}

	public void showDarkenView(){
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		insertView( darkenView, layoutParams );
	}
	
	public void showPopup( View popupViewToInsert ){
		showPopup(popupViewToInsert, null);
	}
	
	public void showPopup( View popupViewToInsert, PopupListener popupListener ){
		
		
		// A view already on the stack, or one attached to any parent, is ignored silently and no
		// callbacks fire.
		for( PopupData pd : popupStack ){
			if( pd.view.equals(popupViewToInsert) )
				return;
		}
		
		if( popupViewToInsert.getParent() != null )
			return;
		
		 
		if( popupStack.size() == 0 ){
			showDarkenView();
			
			if( generalListener != null )
				generalListener.visible();
		}else if( popupStack.size() > 0 ){
			// The current top is moved off screen but kept on the stack (false), so closing the
			// new popup can bring it back.
			hide(popupStack.peek(), AnimationDirection.BOTTOM, false );
		}
		
		PopupData popupData = new PopupData( popupViewToInsert, popupListener );
		popupStack.add(popupData);
		
		show(popupData, AnimationDirection.TOP );
	}
	
	/**
	 * Pairs a popup view with its listener. The listener is nulled once the popup is finally
	 * hidden.
	 */
	private class PopupData{
		public PopupData(View view, PopupListener popupListener){
			this.view = view;
			this.popupListener = popupListener;
		}
		
		public View view;
		public PopupListener popupListener;
	}
	
	public interface PopupListener{
		// When the popup is inserted to the layout
		public void inserted();
		
		// When we started to hide the popup
		public void hiding();
		
		// When it was hidden
		public void hidden( boolean removePopup );
		
		// When the animation for the popup has completed
		public void visible();
		
		
		// If the hiding/showing animation was cancelled
		public void canceled();
	}
}
