/*
 * Represents one answer option with its text, its position from the server and an optional
 * percentage. Correctness is fixed at construction from the server index. Equality and hashing use
 * only the text, so two options with the same text but different indices are equal.
 */
package se.brisatra.quizkampen.act.game;

import se.brisatra.quizkampen.modelinterfaces.Alternative;

public class QuestionAlternative implements Alternative {
	private String alternative;
	private AlternativeStatus status;
	private int percentage;
	private int serverIndex;
	
	public QuestionAlternative(String alt, int serverIndex) {
		this.alternative = alt;
		this.serverIndex = serverIndex;
		// the alternative at server index 0 is the correct one
		if (serverIndex == 0)
			status = AlternativeStatus.CORRECT;
		else
			status = AlternativeStatus.WRONG;

	}

	/**
	 * The two-argument constructor leaves percentage at 0, which anwserString treats as having no
	 * percentage to show.
	 */
	public QuestionAlternative(String alternative, int serverIndex, int percent) {
		this(alternative, serverIndex);
		this.percentage = percent;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if(o instanceof QuestionAlternative){
			QuestionAlternative otherAlt =(QuestionAlternative) o;
			equal = alternative.equals(otherAlt.alternative);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return alternative == null ? 0 : alternative.hashCode();
	}

	@Override
	public String getAlternative() {
		return alternative;
	}

	@Override
	public int getPercentage() {
		return percentage;
	}
	
	@Override
	public int getServerIndex() {
		return serverIndex;
	}

	@Override
	public boolean isCorrectAnswer() {
		return status == AlternativeStatus.CORRECT;
	}

	
}
