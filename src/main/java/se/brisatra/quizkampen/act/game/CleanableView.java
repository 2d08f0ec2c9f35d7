package se.brisatra.quizkampen.act.game;

/**
 * A view that releases what it holds when the game screen leaves it.
 */
public interface CleanableView {

	void cleanView();
}
