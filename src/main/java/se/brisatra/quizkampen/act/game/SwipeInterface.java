package se.brisatra.quizkampen.act.game;

import android.view.View;

/**
 * Told by an ActivitySwipeDetector about swipes and taps on a view.
 */
public interface SwipeInterface {

	void bottom2top(View v);

	void left2right(View v);

	void normalClick(View v);

	void right2left(View v);

	void top2bottom(View v);
}
