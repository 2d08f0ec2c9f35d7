package se.brisatra.quizkampen.act.game;

/**
 * Told by a PlayGameButton which of its actions was pressed.
 */
public interface PlayGameButtonListener {

	GameActivity getGameActivity();

	void playGamePressed();

	void rematchGamePressed();

	void synchGamePressed();

	void topListPressed();
}
