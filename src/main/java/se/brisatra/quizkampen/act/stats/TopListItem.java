/*
 * Holds one leaderboard row: the display value string, the ranked user and, optionally, a
 * submission date and an integer score; the two-argument constructor leaves score at 0 and the
 * date null.
 */
package se.brisatra.quizkampen.act.stats;

import java.util.Date;

import se.brisatra.quizkampen.models.User;

public class TopListItem {
	
	/**
	 * Shown verbatim as the row's score text by TopListAdapter.
	 */
	private String value;
	private int score;
	private User opponent;
	private Date submissionDate;
	
	
	public TopListItem(String value, User opponent) {
		this.opponent 	= opponent;
		this.value 	= value;
	}

	public TopListItem(String value, User opponent, Date submissionDate, int score) {
		this.opponent 	= opponent;
		this.value 	= value;
		this.submissionDate = submissionDate;
		this.score 		= score;
	}
	
	public User getOpponent() {
		return opponent;
	}
	
	public int getScore() {
		return score;
	}
	
	public Date getSubmissionDate() {
		return submissionDate;
	}
	
	public String getValue() {
		return value;
	}
}
