package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import se.brisatra.quizkampen.models.FeoSize;

/**
 * The size of the screen and of the navigation bar, in pixels.
 */
public class FeoScreenSizeHelper {

	/**
	 * @return the size of the whole display as the system reports it; empty when unknown
	 */
	public static FeoSize getSize() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new FeoSize(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * @return the size that the app can use on the display of the context
	 */
	public static FeoSize getSize(Context context) {
		Point size = getAppUsableScreenSize(context);
		return new FeoSize(size.x, size.y);
	}

	/**
	 * @return the navigation bar's size: beside the app (x is its width) or below it (y is its
	 * height); (0, 0) when there is none
	 */
	public static Point getNavigationBarSize(Context context) {
		Point appUsableSize = getAppUsableScreenSize(context);
		Point realScreenSize = getRealScreenSize(context);

		if (appUsableSize.x < realScreenSize.x) {
			return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
		}
		if (appUsableSize.y < realScreenSize.y) {
			return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
		}
		return new Point();
	}

	private static Display getDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay();
	}

	private static Point getAppUsableScreenSize(Context context) {
		Point size = new Point();
		getDisplay(context).getSize(size);
		return size;
	}

	private static Point getRealScreenSize(Context context) {
		Point size = new Point();
		getDisplay(context).getRealSize(size);
		return size;
	}
}
