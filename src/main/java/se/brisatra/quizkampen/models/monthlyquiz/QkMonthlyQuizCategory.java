/*
 * Presents a monthly quiz as a Category, using a server-supplied name and color string. The card
 * back comes from the linked quiz, so setQuiz must be called before setQuestionCardBack. Because
 * quiz is transient, it must be set again after Java deserialization. setQuestionCardBack first
 * shows any bitmap cached under the "MQ_" key, then loads the image for the device's density in
 * the background, caches it under the same key and swaps it in on the main thread.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.modelinterfaces.Category;

public class QkMonthlyQuizCategory implements Category, Serializable
{
	public static final long serialVersionUID = 2L;

	private static final String BASE_URL = "";
	private static final String FILE_PREFIX = "question_card_image";

	@SerializedName("name")
	private String name;

	@SerializedName("color")
	private String color;

	/**
	 * Excluded from Java serialization, so it is null after deserialization until setQuiz runs
	 * again.
	 */
	private transient QkMonthlyQuiz quiz;

	@Override
	public int getCakePieceLbl()
	{
		return 0;
	}

	@Override
	public int getColor()
	{
		// Color.parseColor throws IllegalArgumentException for an unrecognised string; for
		// example, "#FF0000" gives opaque red.
		return Color.parseColor(color);
	}

	@Override
	public int getColorFromPredefinedDefinition(Context context)
	{
		return 0;
	}

	@Override
	public String getName(@Nullable Context context)
	{
		return name;
	}

	@Override
	public void setQuestionCardBack(@NonNull final Context context, @NonNull final ImageView imageView, String theme)
	{
		// Shows a cached image right away, so the view is not empty while the background load
		// runs; the key matches the one written below.
		Bitmap quizCardImage = FeoGraphicsHelper.getBitmapFromCache("MQ_" + quiz.getId());
		if (quizCardImage != null)
		{
			imageView.setImageBitmap(quizCardImage);
		}

		new AsyncTask<Void, Void, BitmapDrawable>()
		{
			@Override
			protected BitmapDrawable doInBackground(Void... params)
			{
				int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
				Bitmap bitmap;
				// Only low, medium and high get their own files; xxhigh and any other density fall
				// through to the xhdpi URL.
				switch (densityDpi)
				{
					case DisplayMetrics.DENSITY_LOW:
						// The local file name includes the density and the quiz id, so each
						// density is saved separately for each quiz.
						bitmap = FeoGraphicsHelper.getLocallySavedRemoteImage(context, "question_card_image_low_" + quiz.getId(), BASE_URL + quiz.getCardImage().getUrlLdpi());
						break;
					case DisplayMetrics.DENSITY_MEDIUM:
						bitmap = FeoGraphicsHelper.getLocallySavedRemoteImage(context, "question_card_image_medium_" + quiz.getId(), BASE_URL + quiz.getCardImage().getUrlMdpi());
						break;
					case DisplayMetrics.DENSITY_HIGH:
						bitmap = FeoGraphicsHelper.getLocallySavedRemoteImage(context, "question_card_image_high_" + quiz.getId(), BASE_URL + quiz.getCardImage().getUrlHdpi());
						break;
					case DisplayMetrics.DENSITY_XHIGH:
					default:
						bitmap = FeoGraphicsHelper.getLocallySavedRemoteImage(context, "question_card_image_xhigh_" + quiz.getId(), BASE_URL + quiz.getCardImage().getUrlXhdpi());
						break;
				}

				FeoGraphicsHelper.cacheBitmap("MQ_" + quiz.getId(), bitmap);

				return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
			}

			@Override
			protected void onPostExecute(BitmapDrawable bitmapDrawable)
			{
				// On a failed load, the view keeps whatever the cache step set, or its previous
				// image.
				if (bitmapDrawable != null)
				{
					imageView.setImageDrawable(bitmapDrawable);
				}
			}
		}.execute();
	}

	public void setQuiz(@NonNull QkMonthlyQuiz quiz)
	{
		this.quiz = quiz;
	}
}
