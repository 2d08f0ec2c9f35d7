package se.brisatra.quizkampen.modelinterfaces;

/**
 * One answer alternative of a question.
 */
public interface Alternative {
	String getAlternative();

	int getPercentage();

	int getServerIndex();

	boolean isCorrectAnswer();
}
