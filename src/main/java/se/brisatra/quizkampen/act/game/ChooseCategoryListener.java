/*
 * Is handed the question set that was picked as the category.
 */
package se.brisatra.quizkampen.act.game;

public interface ChooseCategoryListener {

	void onCategorySelected(QkQuestionSet category);
}
