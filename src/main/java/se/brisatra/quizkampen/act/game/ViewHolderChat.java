package se.brisatra.quizkampen.act.game;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one chat message row.
 */
public class ViewHolderChat {
	public LinearLayout wrapper;
	public TextView comment;
}
