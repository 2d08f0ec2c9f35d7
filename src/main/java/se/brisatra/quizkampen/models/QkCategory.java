/*
 * Describes a quiz category by id, cake-piece label drawable, colour, default card-back drawable
 * and optional name, and draws that card back into an ImageView. Instances come from the built-in
 * PredefinedQkCategory table through fromPredefined or fromPredefinedWithId. They can also come
 * from an id, name and colour string through the public constructor, which borrows the table's
 * drawables for a known id and parses the colour itself. getName loads the name from the local
 * database when it is empty, and the table's card backs depend on a boolean app resource read when
 * the enum first initializes.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.base.MainApplication;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.database.QkDatabaseCompatible;
import se.brisatra.quizkampen.modelinterfaces.Category;

public class QkCategory implements QkDatabaseCompatible, Category {
	private int mCakePieceLbl;
	private long mCategoryId;
	/**
	 * Holds a resolved ARGB colour value, not a resource ID: fromPredefined resolves the table's
	 * colour resource and the public constructor parses a string.
	 */
	private int mColor;
	//Is used when no question card back url is given
	private int mQuestionCardBack;
	//Sometimes it is needed to query the name from the database
	private String mName;

	/**
	 * Resolves the entry's colour resource through the context; with a null context the colour
	 * becomes fully transparent instead, and a null entry gives null.
	 */
	@Contract(pure = true, value = "_, null -> null")
	public static QkCategory fromPredefined(@Nullable Context context, PredefinedQkCategory category) {
		return category == null ? null : new QkCategory(category.mCategoryId, category.mCakePieceLbl, context != null ? context.getResources().getColor(category.mColor) : Color.parseColor("#00000000"), category.mQuestionCardBack);
	}

	/**
	 * Scans the table for a matching id and returns null when none matches, e.g. for id 0 or 25.
	 */
	public static QkCategory fromPredefinedWithId(@NonNull Context context, long categoryId) {
		QkCategory qkCategory = null;

		for (PredefinedQkCategory pdc : PredefinedQkCategory.values()) {
			if (pdc.mCategoryId == categoryId) {
				qkCategory = fromPredefined(context, pdc);
				break;
			}
		}

		return qkCategory;
	}

	/**
	 * Looks the id up with no context, so only the entry's drawables are used and the colour comes
	 * from colorAsString alone. An unknown id falls back to game_cat_name_1 and backsidecard_3_1,
	 * and an unparseable colour falls back to fully transparent.
	 */
	public QkCategory(long categoryId, @NonNull String categoryName, @NonNull String colorAsString) {
		QkCategory qkCategory = null;

		for (PredefinedQkCategory pdc : PredefinedQkCategory.values()) {
			if (pdc.mCategoryId == categoryId) {
				qkCategory = fromPredefined(null, pdc);
				break;
			}
		}

		mCakePieceLbl = qkCategory == null ? R.drawable.game_cat_name_1 : qkCategory.mCakePieceLbl;

		try {
			mColor = Color.parseColor(colorAsString);
		} catch (IllegalArgumentException e) {
			mColor = Color.parseColor("#00000000");
		}

		mQuestionCardBack = qkCategory == null ? R.drawable.backsidecard_3_1 : qkCategory.mQuestionCardBack;

		mCategoryId = categoryId;
		mName = categoryName;
	}

	private static boolean isNewQc() {
		// Called once per table entry while the enum initializes, so the application object must
		// exist by then, and the result holds for the rest of the process.
		return MainApplication.getApp().getResources().getBoolean(R.bool.is_using_new_question_cards);
	}

	private QkCategory(int pCategoryId, int pCakePieceLbl, int pColor, int pQuestionCardBack) {
		mCakePieceLbl = pCakePieceLbl;
		mColor = pColor;
		mCategoryId = pCategoryId;
		mQuestionCardBack = pQuestionCardBack;
	}

	@Override
	public int getCakePieceLbl() {
		return mCakePieceLbl;
	}

	public long getCategoryId() {
		return mCategoryId;
	}

	@Override
	public int getColor() {
		return mColor;
	}

	public String getColorAsString() {
		// Drops the alpha byte and prints six hex digits, e.g. 0xFF3366CC gives "#3366CC" and a
		// transparent 0 gives "#000000", which the public constructor parses back as opaque black.
		return String.format("#%06X", (0xFFFFFF & mColor));
	}

	@Override
	public int getColorFromPredefinedDefinition(@NonNull Context context) {
		// Treats the stored colour as a colour resource ID and falls back to the stored value
		// itself when no such resource exists.
		try {
			return context.getResources().getColor(mColor);
		} catch (Resources.NotFoundException ex) {
			return getColor();
		}
	}

	@Override
	public long getId() {
		return mCategoryId;
	}

	@Override
	public String getName(@Nullable Context context) {
		// A null or empty name triggers a database lookup when a context is given; the result is
		// cached, so a lookup that yields nothing is repeated on the next call.
		if (TextUtils.isEmpty(mName) && context != null) {
			mName = new DatabaseHandler(context).getLegacyCategoryName(mCategoryId);
		}

		return mName;
	}

	@Override
	public String getStringId() {
		return String.valueOf(mCategoryId);
	}

	public void setName(String pName) {
		mName = pName;
	}

	/**
	 * Loads the online question card back if a url is given, otherwise the predefined one
	 */
	@Override
	public void setQuestionCardBack(@NonNull Context context, @NonNull ImageView questionCardBackImageView, String questionCardBackUrl) {
		// A null or empty url uses the local drawable; otherwise Picasso loads the url into the
		// view.
		if (questionCardBackUrl == null || "".equals(questionCardBackUrl)) {
			questionCardBackImageView.setImageResource(mQuestionCardBack);
		} else {
			Picasso.with(context).load(questionCardBackUrl).into(questionCardBackImageView);
		}
	}

	/**
	 * Compares colour, name text, cake-piece label and card back; the category id is not compared,
	 * and two null names count as equal.
	 */
	public boolean valueEquals(@Nullable QkCategory other) {
		if (other == null) {
			return false;
		}

		if (mColor != other.mColor) {
			return false;
		}

		if (mName == null && other.mName != null) {
			return false;
		}

		if (mName != null && other.mName == null) {
			return false;
		}

		if (mName != null && !mName.contentEquals(other.mName)) {
			return false;
		}

		if (mCakePieceLbl != other.mCakePieceLbl) {
			return false;
		}

		return mQuestionCardBack == other.mQuestionCardBack;
	}

	/**
	 * Built-in categories with ids 1 to 24; ids 1 to 20 pick the new or old card back through
	 * isNewQc, while ids 21 to 24 always use the old-style drawable.
	 */
	public enum PredefinedQkCategory {
		TECH(1, R.drawable.game_cat_name_1, R.color.category1,
				isNewQc() ? R.drawable.new_backsidecard_1_1 : R.drawable.backsidecard_1_1),
		LITTERATUR(2, R.drawable.game_cat_name_2, R.color.category2,
				isNewQc() ? R.drawable.new_backsidecard_2_1 : R.drawable.backsidecard_2_1),
		FOOD(3, R.drawable.game_cat_name_3, R.color.category3,
				isNewQc() ? R.drawable.new_backsidecard_3_1 : R.drawable.backsidecard_3_1),
		RELIGON(4, R.drawable.game_cat_name_4, R.color.category4,
				isNewQc() ? R.drawable.new_backsidecard_4_1 : R.drawable.backsidecard_4_1),
		GEOGRAPHY(5, R.drawable.game_cat_name_5, R.color.category5,
				isNewQc() ? R.drawable.new_backsidecard_5_1 : R.drawable.backsidecard_5_1),
		HISTORY(6, R.drawable.game_cat_name_6, R.color.category6,
				isNewQc() ? R.drawable.new_backsidecard_6_1 : R.drawable.backsidecard_6_1),
		SCIENCE(7, R.drawable.game_cat_name_7, R.color.category7,
				isNewQc() ? R.drawable.new_backsidecard_7_1 : R.drawable.backsidecard_7_1),
		CARTOONS(8, R.drawable.game_cat_name_8, R.color.category8,
				isNewQc() ? R.drawable.new_backsidecard_8_1 : R.drawable.backsidecard_8_1),
		NATURE(9, R.drawable.game_cat_name_9, R.color.category9,
				isNewQc() ? R.drawable.new_backsidecard_9_1 : R.drawable.backsidecard_9_1),
		ANATOMY(10, R.drawable.game_cat_name_10, R.color.category10,
				isNewQc() ? R.drawable.new_backsidecard_10_1 : R.drawable.backsidecard_10_1),
		SPORTS(11, R.drawable.game_cat_name_11, R.color.category11,
				isNewQc() ? R.drawable.new_backsidecard_11_1 : R.drawable.backsidecard_11_1),
		MUSIC(12, R.drawable.game_cat_name_12, R.color.category12,
				isNewQc() ? R.drawable.new_backsidecard_12_1 : R.drawable.backsidecard_12_1),
		ECONOMY(13, R.drawable.game_cat_name_13, R.color.category13,
				isNewQc() ? R.drawable.new_backsidecard_13_1 : R.drawable.backsidecard_13_1),
		VIDEOGAMES(14, R.drawable.game_cat_name_14, R.color.category14,
				isNewQc() ? R.drawable.new_backsidecard_14_1 : R.drawable.backsidecard_14_1),
		TWENTYFIRSTCENTURY(15, R.drawable.game_cat_name_15, R.color.category15,
				isNewQc() ? R.drawable.new_backsidecard_15_1 : R.drawable.backsidecard_15_1),
		MOVIES(16, R.drawable.game_cat_name_16, R.color.category16,
				isNewQc() ? R.drawable.new_backsidecard_16_1 : R.drawable.backsidecard_16_1),
		TV(17, R.drawable.game_cat_name_17, R.color.category17,
				isNewQc() ? R.drawable.new_backsidecard_17_1 : R.drawable.backsidecard_17_1),
		VEHICLES(18, R.drawable.game_cat_name_18, R.color.category18,
				isNewQc() ? R.drawable.new_backsidecard_18_1 : R.drawable.backsidecard_18_1),
		ENTERTAINMENT(19, R.drawable.game_cat_name_19, R.color.category19,
				isNewQc() ? R.drawable.new_backsidecard_19_1 : R.drawable.backsidecard_19_1),
		ART(20, R.drawable.game_cat_name_20, R.color.category20,
				isNewQc() ? R.drawable.new_backsidecard_20_1 : R.drawable.backsidecard_20_1),
		MIXED(21, R.drawable.game_cat_name_21, R.color.category21, R.drawable.backsidecard_21_1),
		FASHION(22, R.drawable.game_cat_name_22, R.color.category22, R.drawable.backsidecard_22_1),
		LOGOS(23, R.drawable.game_cat_name_23, R.color.category23, R.drawable.backsidecard_23_1),
		CANDY(24, R.drawable.game_cat_name_24, R.color.category24, R.drawable.backsidecard_24_1);

		private int mCakePieceLbl;
		private int mCategoryId;
		/**
		 * Holds a colour resource ID, which fromPredefined resolves.
		 */
		private int mColor;
		private int mQuestionCardBack;

		private PredefinedQkCategory(@ColorRes int pCategoryId, int pCakePieceLbl, int pColor, int pQuestionCardBack) {
			mCakePieceLbl = pCakePieceLbl;
			mColor = pColor;
			mCategoryId = pCategoryId;
			mQuestionCardBack = pQuestionCardBack;
		}
	}
}
