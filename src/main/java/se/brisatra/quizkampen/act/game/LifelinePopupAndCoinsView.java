/*
 * Stacks a coin bank above a lifeline popup in a relative layout, with both centered horizontally.
 * The bank's height is the popup's title height, and the bank has no add button and no store
 * interface. The popup is placed below the bank through the bank's fixed id.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class LifelinePopupAndCoinsView extends RelativeLayout {
	public LifelinePopupView lifelinePopupView;
	public LifelineBankView lifelineBankView;
	
	public LifelinePopupAndCoinsView(Context context, int width) {
		super(context);
		
		lifelinePopupView = new LifelinePopupView(context, width);
		
		lifelineBankView = new LifelineBankView(context, lifelinePopupView.popupTitleHeight, false, null);
		// A fixed id is needed so the popup's BELOW rule can refer to the bank.
		lifelineBankView.setId(12515);
		int bankHeight = lifelineBankView.height;
		RelativeLayout.LayoutParams bankAddButtonParams = new RelativeLayout.LayoutParams(lifelineBankView.width, lifelineBankView.height);
		// Leaves a gap of 10% of the bank height, for example 5 px for a 50 px bank.
		bankAddButtonParams.setMargins(0, 0, 0, (int) (bankHeight * 0.1f));
		bankAddButtonParams.addRule(CENTER_HORIZONTAL);

	    addView(lifelineBankView, bankAddButtonParams);

		RelativeLayout.LayoutParams lifelinePopupViewParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		lifelinePopupViewParams.addRule(BELOW, lifelineBankView.getId());
		lifelinePopupViewParams.addRule(CENTER_HORIZONTAL);
		addView(lifelinePopupView, lifelinePopupViewParams);
	}
}
