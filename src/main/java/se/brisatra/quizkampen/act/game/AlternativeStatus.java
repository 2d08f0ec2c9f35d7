/*
 * The two marks an answer alternative can carry: correct or wrong.
 */
package se.brisatra.quizkampen.act.game;

public enum AlternativeStatus {
	CORRECT, WRONG
}
