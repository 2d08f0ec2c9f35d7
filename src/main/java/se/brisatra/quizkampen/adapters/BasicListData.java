/*
 * Holds what one list row shows and does. The icon is either a Drawable or a resource id, and
 * there are one or two lines of text, an Action run on tap and an optional attached object.
 * Constructors that take a subtext set Type DOUBLE, and the others set SINGLE.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class BasicListData {
	public enum Type {
		SINGLE, DOUBLE
	}
	
	public Drawable	drawableImage;
	public int		image;
	public String	text;
	public String	subText;
	public Action	action;
	public Type		type;
	public Object	item;
	
	/**
	 * Text arrives as string resource ids and is resolved once, here, with the given Context.
	 */
	public BasicListData(int image, int textRes, Action action, Context context) {
		this.image = image;
		this.text = context.getString(textRes);
		this.action = action;
		this.type = Type.SINGLE;
	}
	
	public BasicListData(Drawable image, int textRes, Action action, Context context) {
		this.drawableImage = image;
		this.text = context.getString(textRes);
		this.action = action;
		this.type = Type.SINGLE;
	}
	
	public BasicListData(Drawable image, int textRes, int subtextRes, Action action, Context context) {
		this.drawableImage = image;
		this.text = context.getString(textRes);
		this.subText = context.getString(subtextRes);
		this.action = action;
		this.type = Type.DOUBLE;
	}
	
	public BasicListData(int image, int textRes, int subtextRes, Action action, Context context) {
		this.image = image;
		this.text = context.getString(textRes);
		this.subText = context.getString(subtextRes);
		this.action = action;
		this.type = Type.DOUBLE;
	}
	
	/**
	 * Only this constructor takes ready-made strings and sets item, which the list adapter checks
	 * to decide whether to show the monthly quiz stats marker.
	 */
	public BasicListData(int image, String text, String subText, Action action, Object item) {
		this.image = image;
		this.text = text;
		this.subText = subText;
		this.action = action;
		this.type = Type.DOUBLE;
		this.item = item;
	}
	
	public static interface Action {
		public void go();
	}
}
