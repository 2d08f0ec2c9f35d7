package se.brisatra.quizkampen.views.tutorial;

import android.view.View;

import se.brisatra.quizkampen.helpers.ViewHelper;

/**
 * Removes the view from its parent when run.
 */
public class RemoveViewRunnable implements Runnable {

	private final View view;

	public RemoveViewRunnable(View view) {
		this.view = view;
	}

	@Override
	public void run() {
		ViewHelper.removeFromParent(view);
	}
}
