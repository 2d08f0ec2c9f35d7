package se.brisatra.quizkampen.models;

/**
 * The enum of the current state per a game
 */
public enum GameState {
	/**
	 * Each code is the ordinal minus one, so getCode() and ordinal() are not interchangeable.
	 */
	INVITE(-1),
	/**
	 * Waiting for opponent to accept game
	 */
	WAITING_ACCEPT(0),
	/**
	 * In a new turn on this device
	 */
	MY_TURN(1),
	/**
	 * In a new turn on the opponent device
	 */
	OPPONENT_TURN(2),
	/**
	 * The game is declined
	 */
	DECLINED(3),
	/**
	 * The game is finished
	 */
	FINISHED(4);

	/**
	 * The code that represents the callee
	 */
	private int code;

	/**
	 * The method that instantiates the state with the code that the current state represent
	 * @param code The code that the current state represent, ranging from -1 to 4
	 */
	private GameState(int code) {
		this.code = code;
	}

	/**
	 * Returns the code of the current state
	 * @return The code in range -1 to 4
	 */
	public int getCode() {
		return code;
	}
}
