/*
 * Shrinks a TextView's text while a touch is pressed and restores it on release, on cancel, or
 * when the finger moves outside the parent view. A listener, if given, hears each switch to the
 * pressed or normal state.
 */
package se.brisatra.quizkampen.views;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class FeoShrinkTextOnTouchHelper {
	
	private FeoShrinkTouchListner listener;
	
	public FeoShrinkTextOnTouchHelper(){
		
	}
	
	public FeoShrinkTextOnTouchHelper( FeoShrinkTouchListner listener ){
		this.listener = listener;
	}

	/**
	 * Tests raw screen coordinates against the view's on-screen rectangle, edges included, so the
	 * values must come from getRawX/getRawY rather than view-relative coordinates.
	 */
	private boolean isHit( int x, int y, View v ){
		int[] l = new int[2];
	    v.getLocationOnScreen(l);
	    int _x = l[0];
	    int _y = l[1];
	    int w = v.getWidth();
	    int h = v.getHeight();
	    return (x >= _x && x <= _x + w && y >= _y && y <= _y + h);
	}
	
	/**
	 * Always returns false, so the event is never consumed and the parent's own touch handling
	 * still runs. A width or height of 0 leaves that dimension of the child unchanged on press.
	 */
	public boolean handleTouch(View parent, TextView child, MotionEvent event, float pressedTextSize, float normalTextSize, int width, int height ){
		switch( event.getAction() ){
			case MotionEvent.ACTION_DOWN:
				if( listener != null )
					listener.pressedState();
				
				child.setTextSize(TypedValue.COMPLEX_UNIT_PX, pressedTextSize);
				
				if( width != 0 )
					child.setWidth(width);
				
				if( height != 0 )
					child.setHeight(height);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if( listener != null )
					listener.normalState();
				
				child.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
				break;
			case MotionEvent.ACTION_MOVE:
				// Once the finger leaves the parent, the text returns to normal size, and a later
				// move back inside does not shrink it again.
				if ( event.getAction() == MotionEvent.ACTION_MOVE && 
			       !isHit((int)event.getRawX(), (int)event.getRawY(), parent) ) {
			    	   
			    	   if( listener != null )
							listener.normalState();
			    	   
					   child.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalTextSize);
			    }
				break;
		}
		
		return false;
	}
}
