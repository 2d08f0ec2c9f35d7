package se.brisatra.quizkampen.act.game;

/**
 * The answer of a question whose round was disrupted: server index 8, never correct.
 */
public class DisruptedAlternative extends QuestionAlternative {

	public DisruptedAlternative() {
		super("", 8);
	}
}
