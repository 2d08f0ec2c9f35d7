/*
 * A single callback that is handed a brag mode annotated as BragActivity.BragMode.
 */
package se.brisatra.quizkampen.act.game;

public interface BragCallback {

	void brag(@BragActivity.BragMode int mode);
}
