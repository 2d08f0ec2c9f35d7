package se.brisatra.quizkampen.act.game;

import android.view.ViewGroup;

/**
 * Told by a QuestionCard about its animations: in, flip, fly out, and failure.
 */
public interface QuestionCardAnimationListener {

	void cardFailed();

	void cardHasAnimatedIn();

	void cardHasFlewnOut(ViewGroup card);

	void cardWillFlip();

	void cardWillFlyOut();

	void questionCardHasFlipped();

	void startingFlip();
}
