/*
 * Is handed the question set of the cake piece that was clicked.
 */
package se.brisatra.quizkampen.act.game;

public interface CakePieceListner {

	void cakePieceClicked(QkQuestionSet card);
}
