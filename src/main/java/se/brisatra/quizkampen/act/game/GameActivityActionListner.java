package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * What the game screen's views ask of the game activity.
 */
public interface GameActivityActionListner {

	void reloadView();

	void saveanswers();

	void viewAnimatedOffScreen(View view);
}
