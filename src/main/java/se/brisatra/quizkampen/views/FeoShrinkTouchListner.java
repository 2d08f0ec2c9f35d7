package se.brisatra.quizkampen.views;

/**
 * Told by a FeoShrinkTextOnTouchHelper when its view is pressed and released.
 */
public interface FeoShrinkTouchListner {

	void pressedState();

	void normalState();
}
