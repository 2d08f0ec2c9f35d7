package se.brisatra.quizkampen.models;

/**
 * The enum that describes result that the callee can get when a game ends
 */
public enum GameResult {
	/**
	 * Codes run from -2 to 3 and differ from each ordinal, so use getCode(), not ordinal(),
	 * wherever the number matters.
	 */
	TIMED_OUT(-2),
	GIVE_UP(-1),
	WIN(0),
	DRAW(1),
	LOSS(2),
	UNFINNISHED(3);

	private int code;

	private GameResult(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
