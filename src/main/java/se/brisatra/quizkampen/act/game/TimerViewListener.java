/*
 * Is told when a timer view's time has run out.
 */
package se.brisatra.quizkampen.act.game;

public interface TimerViewListener {

	void timerHasTimedOut();
}
