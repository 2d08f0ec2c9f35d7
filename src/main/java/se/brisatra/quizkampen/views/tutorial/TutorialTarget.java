package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * A view that a TutorialView cuts a hole for, while the target is active. Its bounds are in window
 * coordinates and are refreshed by the TutorialView.
 */
public class TutorialTarget {

	public enum TargetViewType {
		CIRCLE, RECT, ROUNDED_RECT
	}

	public final View view;
	public final TargetViewType type;
	public final Rect bounds = new Rect();
	public boolean active = false;
	/**
	 * Eight corner radii as x/y pairs for top-left, top-right, bottom-right and bottom-left, or
	 * null.
	 */
	public final int[] cornerRadius;
	public final Path path = new Path();

	public TutorialTarget(View view, TargetViewType type, int[] radii) {
		this.view = view;
		this.type = type;
		this.cornerRadius = radii;
	}

	/**
	 * Rebuilds the rounded-rectangle path from the current bounds and the corner radii.
	 */
	public void calculateRoundedPath() {
		float[] radii = new float[8];
		for (int i = 0; i < radii.length && i < cornerRadius.length; i++) {
			radii[i] = cornerRadius[i];
		}
		path.reset();
		path.addRoundRect(new RectF(bounds), radii, Path.Direction.CW);
	}
}
