package se.brisatra.quizkampen.modelinterfaces;

import android.content.Context;
import android.widget.ImageView;

/**
 * A question category: name, colour, cake piece label and card back.
 */
public interface Category {
	int getCakePieceLbl();

	int getColor();

	int getColorFromPredefinedDefinition(Context context);

	String getName(Context context);

	void setQuestionCardBack(Context context, ImageView questionCardBackImageView, String questionCardBackUrl);
}
