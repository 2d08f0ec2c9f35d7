package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a view into swipes in one of four directions, or into a tap when the finger
 * moved less than the minimum swipe distance.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	/**
	 * Minimum swipe distance in dp.
	 */
	private static final int MIN_DISTANCE_DP = 50;

	private final SwipeInterface activity;
	private final float minDistance;
	private final int touchSlop;
	private float downX, downY;

	public ActivitySwipeDetector(SwipeInterface activity, Context context) {
		this.activity = activity;
		this.minDistance = MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;
			case MotionEvent.ACTION_UP:
				float deltaX = event.getX() - downX;
				float deltaY = event.getY() - downY;
				if (Math.abs(deltaX) >= Math.abs(deltaY) && Math.abs(deltaX) >= minDistance) {
					if (deltaX > 0) {
						activity.left2right(v);
					} else {
						activity.right2left(v);
					}
				} else if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) >= minDistance) {
					if (deltaY > 0) {
						activity.top2bottom(v);
					} else {
						activity.bottom2top(v);
					}
				} else if (Math.abs(deltaX) <= touchSlop && Math.abs(deltaY) <= touchSlop) {
					activity.normalClick(v);
				}
				return true;
			default:
				return true;
		}
	}
}
