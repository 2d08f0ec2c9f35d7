/*
 * Image button with a fixed TV corner drawable. Every click goes to the listener's onTvClick, and
 * that listener is set only at construction.
 */
package se.brisatra.quizkampen.act.gametable;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

public class QkCornerButton extends ImageView implements View.OnClickListener {
	private CornerButtonListner listner;
	public QkCornerButton(Context context, CornerButtonListner l) {
		super(context);
		setImageResource(R.drawable.tv_corner_selector);
		setOnClickListener(this);
		listner=l;
	}
	@Override
	public void onClick(View v) {
		listner.onTvClick();
		
	}

}
