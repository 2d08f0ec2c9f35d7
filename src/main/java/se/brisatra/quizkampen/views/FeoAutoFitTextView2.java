/*
 * A TextView that picks, by binary search, the largest whole-pixel text size at which its text
 * fits inside the view's padded area and within its line limit. Changes to the text, typeface,
 * line limits or maximum size, and view size changes, all call fit(). fit() tries each candidate
 * size on a copy of the paint by building a StaticLayout in onTestSize. It then applies the
 * winning size in pixels and tells the listener when the whole-pixel size changed.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

//Text size must be set in px! Only supports measurements PX. Since we need to calculate how big it can be.
public class FeoAutoFitTextView2 extends TextView
{
	public interface TextSizeListener{
		public void textSizeChanged(int textSize);
	}
	
    /**
     * Padded content area, kept at the origin: only right and bottom are ever set, so left and top
     * stay 0. onTestSize relies on this for its containment check.
     */
    private RectF bounds;
    /**
     * -1 means no line limit; onTestSize skips the line count check in that case.
     */
    private int maxLines= -1;
    private TextPaint paint; 
    private float mSpacingMult= 1.0f;
    private float mSpacingAdd= 0.0f;
    /**
     * -1 means no explicit upper size; fit() then uses the available height instead.
     */
    private int maxSize= -1;

    private RectF tmpLayoutBounds;

    private static final int minSize= 2;
    private TextSizeListener textSizeListener;
	/**
	 * Last size chosen by fit() or forceTextSize, in pixels.
	 */
	public int calculatedTextSize;
	
    public FeoAutoFitTextView2( Context context )
    {
    	super( context );
        initialize();
    }
    
    public FeoAutoFitTextView2( Context context, AttributeSet attrs)
    {
    	super( context, attrs );
        initialize();
    }
    
    public FeoAutoFitTextView2( Context context, AttributeSet attrs, int defStyle)
    {
    	super( context, attrs, defStyle );
    	initialize();
    }
    private void initialize(){
    	// Takes the limit already set by the superclass, since the overridden getMaxLines returns
    	// only this field.
    	maxLines= super.getMaxLines();
    	setTypeface( FeoGraphicsHelper.getDefaultFont(getContext()) );
    	
    	bounds = new RectF();
    	tmpLayoutBounds = new RectF();
        
        FeoGraphicsHelper.adaptGravityToRtl(this);
        fit();
    }

    /**
     * Searches sizes from start up to end - 1 (end is exclusive). Because onTestSize returns only
     * -1 or 1, the search never returns early and always ends with lastBest. Example with start 2,
     * end 10 and 6 being the largest size that fits: mid 5 fits, so lo becomes 6; mid 7 fails, so
     * hi and lastBest become 6; mid 6 fits, lastBest stays 6 and lo becomes 7, which ends the loop
     * and returns 6.
     */
    private int binarySearch( int start, int end ){
        int lastBest= start;
        int lo= start;
        int hi= end - 1;
        int mid= 0;
        while( lo <= hi )
        {
            mid= lo + (hi - lo ) / 2;
            int midValCmp= onTestSize( mid );
            if( midValCmp < 0 )
            {
                lastBest= lo;
                lo= mid + 1;
            }
            else if( midValCmp > 0 )
            {
                hi= mid - 1;
                lastBest= hi;
            }
            else
            {
                return mid;
            }
        }

        return lastBest;
    }

    void fit()
    {   	
    	// TextView's constructor can call setText or setTypeface before initialize() runs, so
    	// bounds may still be null here. Zero-sized bounds or empty text leave the current size
    	// untouched.
    	if( bounds == null || bounds.width()   <= 0 
    			|| bounds.height() <= 0 
    			|| TextUtils.isEmpty(getText())) return;
    	// Works on a copy so that trial sizes never change the paint the view draws with.
    	paint= new TextPaint(getPaint());

		// Without an explicit max size, the available height is the upper limit
		calculatedTextSize= binarySearch( minSize, maxSize == -1 ? (int) bounds.height() : maxSize );
		
		// Truncated to whole pixels, so the listener fires only when the whole-pixel size really
		// changes.
		int oldSize = (int)getTextSize();
	
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedTextSize);
		
		if( textSizeListener != null && oldSize != calculatedTextSize ){
			textSizeListener.textSizeChanged( calculatedTextSize );
		}
    }
    
    /**
     * Applies a size directly, without searching and without notifying the listener; the next
     * fit() call replaces it.
     */
    public void forceTextSize( int newTextSize ){
    	calculatedTextSize = newTextSize;
    	super.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedTextSize);
    }

    @Override
    public int getMaxLines()
    {
        return maxLines;
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );

        if( w != oldw || h != oldh )
        {
            // Removes padding so the search fits text into the space where it is actually drawn.
            bounds.right= w - getPaddingRight() - getPaddingLeft(); 
            bounds.bottom= h - getPaddingBottom() - getPaddingTop(); 

            fit();
        }
    }

    /**
     * Returns -1 when the text fits at suggestedSize and 1 when it does not; 0 is never returned.
     * It fails if the layout wraps to more lines than the limit, or if the widest line or the
     * total height exceeds bounds. Wrapping uses the bounds width, so the height check usually
     * decides the result.
     */
    public int onTestSize( int suggestedSize ){
        paint.setTextSize( suggestedSize );
    	
    	String userText = getText().toString();
    	StaticLayout layout = new StaticLayout(userText, paint, (int) bounds.width(), Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        if(getMaxLines() != -1 && layout.getLineCount() > getMaxLines())
            return 1;

        tmpLayoutBounds.bottom= layout.getHeight();
        
        int maxWidth = -1;
        // Finds the widest line, because a layout line can be narrower than the wrap width.
        for ( int i = 0; i < layout.getLineCount(); i++) {
        	if(maxWidth < layout.getLineWidth( i ))
        		maxWidth = (int)layout.getLineWidth( i );
        }

        tmpLayoutBounds.right= maxWidth;
        tmpLayoutBounds.offsetTo(0, 0);
        return bounds.contains( tmpLayoutBounds ) ? -1 : 1;
    }

    @Override
    public void setLines( int lines )
    {
        super.setLines( lines );
        maxLines= lines;
        
        fit();
    }

    @Override
    public void setMaxLines( int maxlines )
    {
        super.setMaxLines( maxlines );
        maxLines= maxlines;
        
        fit();
    }

    public void setMaxSize( int maxSize )
    {
        this.maxSize= maxSize;
        
        fit();
    }
    
    @Override
    public void setSingleLine( boolean singleLine )
    {
        super.setSingleLine( singleLine );
        
        // Mirrors the single-line state in maxLines, with 1 when on and -1 (no limit) when off.
        if( singleLine ){
        	maxLines= 1;
        }else{
        	maxLines= -1;
        }
        
        fit();
    }

    @Override
    public void setText( CharSequence text, BufferType type )
    {
        super.setText( text, type );
        
        fit();
    }
    
    @Override
    public void setTypeface( Typeface tf )
    {
        super.setTypeface( tf );
        
        fit();
    }

	public void setTextSizeListener(TextSizeListener textSizeListener) {
		this.textSizeListener = textSizeListener;
	}   
}
