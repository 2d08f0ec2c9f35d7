/*
 * Marks whether a Facebook friend plays, each value with a code.
 */
package se.brisatra.quizkampen.act.newgame;

public enum FacebookFriendType {
	PLAYER (0),
	NOT_PLAYER (1);

	private int code;

	FacebookFriendType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
