/*
 * Holds one opponent's record against the user: the opponent, plus wins, losses and draws as
 * strings ready to show, and a game total that is the only value that can change after
 * construction.
 */
package se.brisatra.quizkampen.act.stats;

import se.brisatra.quizkampen.models.User;

public class UserStatisticsListItem {

	private User opponent;
	private String wins;
	private String losses;
	private String draws;
	private int totalNofGames;
	
	/**
	 * Arguments come in the order wins, losses, draws, not the wins, draws, losses order in which
	 * the adapter shows them.
	 */
	public UserStatisticsListItem(int totalNofGames, String wins, String losses, String draws, User opponent) {
		this.opponent = opponent;
		this.wins = wins;
		this.losses = losses;
		this.draws = draws;
		this.totalNofGames = totalNofGames;
	}

	public String getDraws() {
		return draws;
	}

	public String getLosses() {
		return losses;
	}

	public User getOpponent() {
		return opponent;
	}

	public int getTotalNofGames() {
		return totalNofGames;
	}

	public String getWins() {
		return wins;
	}
	
	public void setTotalNofGames(int totalNofGames){
		this.totalNofGames=totalNofGames;
	}
	 
	
}
