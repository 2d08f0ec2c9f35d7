/*
 * An image view that shows the top mode-selector drawable and accepts clicks. The constructor sets
 * both, so a button needs only a context.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import se.brisatra.quizkampen.base.R;

public class ModeSelectorButton extends ImageView {

	public ModeSelectorButton(Context context) {
		super(context);
		this.setImageResource(R.drawable.mode_selector_top);
		this.setClickable(true);
	}

    public void animateIn() {

    }

    public void animateOut() {

    }

    public Point getOffset() {
        return new Point(0, 0);
    }

	public Point getScaledSize() {
        return new Point(0, 0);
    }
}
