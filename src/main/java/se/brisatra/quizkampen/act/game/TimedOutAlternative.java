package se.brisatra.quizkampen.act.game;

/**
 * The answer of a question whose time ran out: server index 9, never correct.
 */
public class TimedOutAlternative extends QuestionAlternative {

	public TimedOutAlternative() {
		super("", 9);
	}
}
