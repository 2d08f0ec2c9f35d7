/*
 * The states a user's answer to one question can be in.
 */
package se.brisatra.quizkampen.act.game;

public enum QkUserAnswerState {
	ANSWERED, NOT_ANSWERED, TIMED_OUT, QUESTION_DISRUPTED, QUESTION_STARTED
}
