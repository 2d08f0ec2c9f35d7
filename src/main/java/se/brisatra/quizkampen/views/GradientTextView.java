/*
 * A single-line TextView that draws its text in three passes. The first pass casts a shadow in the
 * outline color, the second strokes an outline, and the third fills the text with a vertical
 * grey-to-white gradient. The shadow radius, shadow offset and padding follow the pixel text size.
 * Measured width gets 5% extra.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class GradientTextView extends TextView {
	
	private int mOutlineColor;
	private float radius;
	private float dy;
	private float strokeSize;

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs, -1);
		init();
	}
	
	public GradientTextView(Context context) {
		super(context, null, -1);
		init();
	}
	
	public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		setTypeface(FeoGraphicsHelper.getRegularFont(getContext()));
		mOutlineColor = Color.BLACK;
		setLines(1);
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	private void setGradientShader(){
		// The gradient runs from light grey at the top to white at 80% of the view height. CLAMP
		// keeps the rest white.
		int colorFrom = Color.parseColor("#ffd0d0d0");
		
		Shader textShader=new LinearGradient(0, 0, 0, getHeight() * 0.80f,
				colorFrom, 0xFFFFFFFF,
        		Shader.TileMode.CLAMP);
		
    	getPaint().setShader(textShader);
	}
	
	private void setShadowLayer(){
		getPaint().setShadowLayer(radius, 0, dy, mOutlineColor);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		
		// First pass: the current text color with the shadow and no shader. After any earlier
		// draw, that color is the outline color, because the second pass sets it.
		setShadowLayer();
    	getPaint().setShader(null);
    	super.onDraw(canvas);
    	
    	getPaint().clearShadowLayer();
    	
    	// Second pass: a 0.5 px outline stroke in the outline color, without the shadow.
    	setTextColor(mOutlineColor);
    	getPaint().setStrokeWidth(0.5f);
	    getPaint().setShader(null);
	    getPaint().setStyle(Paint.Style.STROKE);
	    
	    super.onDraw(canvas);
	    // Final pass: fill with the gradient. The stroke width and style are reset so that the
	    // next draw starts from a fill.
	    setGradientShader();
	    getPaint().setStrokeWidth(0);
	    getPaint().setStyle(Paint.Style.FILL);
	    super.onDraw(canvas);
	}
	
	@Override
	public void setTextSize(float pixels) {
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
		
		radius= pixels / 12.0f;
        int padding = (int)Math.ceil(radius);
        setPadding(padding, padding, padding, padding);
        dy = pixels / 30.0f;
        strokeSize = pixels / 60.0f;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// Compound assignment truncates the float sum, so 201 becomes 211 rather than 211.05.
		width += width * 0.05f;

		int height = getMeasuredHeight();
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

}
