package se.brisatra.quizkampen.models;

import se.brisatra.quizkampen.modelinterfaces.Stats;

/**
 * How players answered a question, in percent per alternative (the stats of a question reply).
 */
public class QkStats implements Stats {
	public int correctAnswerPercent;
	public int wrong1AnswerPercent;
	public int wrong2AnswerPercent;
	public int wrong3AnswerPercent;

	@Override
	public int getCorrectAnswerPercent() {
		return correctAnswerPercent;
	}

	@Override
	public int getWrong1AnswerPercent() {
		return wrong1AnswerPercent;
	}

	@Override
	public int getWrong2AnswerPercent() {
		return wrong2AnswerPercent;
	}

	@Override
	public int getWrong3AnswerPercent() {
		return wrong3AnswerPercent;
	}
}
