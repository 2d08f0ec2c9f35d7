/*
 * Describes one question as the game screens and server code use it: its text, category,
 * alternatives and stats, and for both players the answer given, the question actually used, the
 * type chosen and the lifelines used. setMyAnswer records the player's answer together with the
 * time taken, and each answer and type can be read in server form.
 */
package se.brisatra.quizkampen.modelinterfaces;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.QkVote;

/**
 * A question of a game round or of a monthly quiz.
 */
public interface Question {
	void addMyLifeline(QkLifeline lifeline);

	Alternative getAlternativ(int nbr);

	List<Alternative> getAlternatives();

	float getAnswerTime();

	Category getCategory();

	String getCorrectAlternative();

	QkQuestion.AnswerExplanation getExplanation();

	long getId();

	int getIndex();

	QkUserAnswer getMyAnswer();

	/**
	 * Two server encodings exist: this one is a boxed Integer, while getMyAnswerOnServerFormat
	 * gives a String.
	 */
	Integer getMyAnswerOnGAEFormat();

	String getMyAnswerOnServerFormat();

	ArrayList<QkLifeline> getMyLifelines();

	String getMyTypeOnServerFormat();

	Question getMyUsedQuestion();

	int getMyUsedType();

	Integer getMyUsedTypeOnGaeFormat();

	QkUserAnswer getOpponentAnswer();

	String getOpponentAnswerOnServerFormat();

	String getOpponentTypeOnServerFormat();

	Question getOpponentUsedQuestion();

	int getOpponentUsedType();

	String getQuestion();

	Stats getStats();

	int getType();

	QkVote getVote();

	boolean isTestQuestion();

	void setMyAnswer(QkUserAnswer answer, float timeToAnswer);

	void setMyUsedType(int selectedType);

	void startQuestion();
}
