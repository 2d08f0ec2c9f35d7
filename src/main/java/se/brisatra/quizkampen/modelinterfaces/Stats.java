package se.brisatra.quizkampen.modelinterfaces;

/**
 * How players answered a question, in percent per alternative.
 */
public interface Stats {
	int getCorrectAnswerPercent();

	int getWrong1AnswerPercent();

	int getWrong2AnswerPercent();

	int getWrong3AnswerPercent();
}
