/*
 * Pairs a list of games with a user id so both can be returned together.
 */
package se.brisatra.quizkampen.connection.common;

import java.util.ArrayList;

import se.brisatra.quizkampen.modelinterfaces.Game;

public class QkGameIdTuple {

	private final ArrayList<Game> games;
	private final long uid;

	public QkGameIdTuple(ArrayList<Game> games, long uid) {
		this.games = games;
		this.uid = uid;
	}

	public ArrayList<Game> getGames() {
		return games;
	}

	public long getUid() {
		return uid;
	}

}
