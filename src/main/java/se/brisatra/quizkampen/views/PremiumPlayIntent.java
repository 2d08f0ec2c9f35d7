/*
 * Builds a VIEW intent whose data is the premium URL from QkHelper, so starting it opens that
 * address in a handling app.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import se.brisatra.quizkampen.helpers.QkHelper;

public class PremiumPlayIntent extends Intent {
	
	public PremiumPlayIntent(Context c) {		
		super(Intent.ACTION_VIEW);
		String url = QkHelper.getPremiumURL(c);
		setData(Uri.parse(url));
	}
}
