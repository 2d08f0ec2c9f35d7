/*
 * Holds a row of lifeline icons and a score dot in one RelativeLayout. `setLifelines` builds a
 * fresh row with one icon per lifeline, using the image for that lifeline's type. `setScoreDot`
 * keeps a reference to the dot and adds it as a child. Both methods only add children, so a later
 * call draws on top of the earlier ones.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkLifelineViewData;

public class ScoreDotContainer extends RelativeLayout {
	public ScoreDot scoreDot;
	
	public ScoreDotContainer(Context mContext) {
		super(mContext);
	}
	
	public void setLifelines(ArrayList<QkLifeline> lifelines) {
		LinearLayout lifelinesLayout = new LinearLayout(getContext());
		lifelinesLayout.setOrientation(LinearLayout.HORIZONTAL);
		lifelinesLayout.setGravity(Gravity.CENTER);
		
		QkLifeline lifeline;
		// An empty list still adds an empty row that fills the container.
		for (int i = 0; i < lifelines.size(); i++) {
			lifeline = lifelines.get(i);
			ImageView img = new ImageView(getContext());
			img.setImageResource(QkLifelineViewData.getNormalImage(lifeline.type));
			lifelinesLayout.addView(img);
		}
		
		addView(lifelinesLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	/**
	 * If this is called again, the field points to the newest dot, but the older dot stays in the
	 * layout.
	 */
	public void setScoreDot(ScoreDot theScoreDot) {
		scoreDot = theScoreDot;
		addView(theScoreDot);
	}
}
