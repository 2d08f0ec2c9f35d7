/*
 * Shows a stored question for the player to report. The screen lists its category, text, optional
 * image and four alternatives, with correct ones in green and wrong ones in red. `onCreate` loads
 * the user and the question from the local database, using IDs passed in the launching intent's
 * extras. The send button calls `onClick`, which sends the ticked error kinds and the comment
 * through `QkApiWrapper`.
 */
package se.brisatra.quizkampen.act.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.ImageCacheHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.QkImageQuestion;
import se.brisatra.quizkampen.models.QkQuestion;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.AutoFitButton;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.QuestionCardFactory;

public class ReportQuestionActivity extends QkBackgroundActivity implements View.OnClickListener { 
	private QkQuestion q;
	private DatabaseHandler dbHandler;
	private User user;

	/**
	 * Returns the activity typed as `Activity`, for calls that need a context, such as category
	 * names and the image loader.
	 */
	private Activity getContext() {
		return this;
	}

	@Override
	public void onClick(View v) {

		final String comment = ((EditText) findViewById(R.id.questionComment))
				.getText().toString();
		final CheckBox factualCheckbox = (CheckBox) findViewById(R.id.factualErrorCheckbox);
		final CheckBox spellingCheckbox = (CheckBox) findViewById(R.id.spellingErrorCheckbox);
		final CheckBox categoryCheckbox = (CheckBox) findViewById(R.id.categoryErrorCheckbox);
		final CheckBox inappropriateCheckbox = (CheckBox) findViewById(R.id.inappropriateErrorCheckbox);

		// These snapshots are sent with the report, while the dismissal handler below reads the
		// checkboxes again.
		final boolean factual = factualCheckbox.isChecked();
		final boolean spelling = spellingCheckbox.isChecked();
		final boolean category = categoryCheckbox.isChecked();
		final boolean inappropriate = inappropriateCheckbox.isChecked();

		final View parent = (View) factualCheckbox.getParent().getParent();
	
		QkApiWrapper.getInstance(ReportQuestionActivity.this)
			.reportQuestion(q, user, comment, factual, spelling, category, inappropriate)
			.enqueue(new QkErrorTriggersDialogCallback(ReportQuestionActivity.this) {

				@Override
				protected void onApiSuccess(JSONObject response) {
				}

				@Override
				protected void onErrorDialogDismissed() {
					// close only if something is still checked or commented
					if (
							factualCheckbox.isChecked()
							||
							spellingCheckbox.isChecked()
							||
							categoryCheckbox.isChecked()
							||
							inappropriateCheckbox.isChecked()
							||
							!TextUtils.isEmpty(comment)
						)
						finish();
				}
			});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbHandler = new DatabaseHandler(this);
		
		// The intent must carry extras, since `getExtras()` is used without a null check, and a
		// missing key reads as 0.
		long userId = getIntent().getExtras().getLong(
				DatabaseHandler.KEY_USER_ID);
		long questionId = getIntent().getExtras().getLong(
				DatabaseHandler.KEY_QUESTION_ID);
		int questionType = getIntent().getExtras().getInt(
				DatabaseHandler.KEY_QUESTION_TYPE);
		user = dbHandler.getUser(userId);
		// The type is passed along with the ID, so the handler can load the right question form;
		// type 1 is later cast to `QkImageQuestion`.
		q = dbHandler.getQuestion(questionId, questionType);
		
		setContentView(R.layout.report_question);
		
		CustomFontTextView categoryTextView = (CustomFontTextView) findViewById(R.id.questionCategory);
		TextView questionTextView = (TextView) findViewById(R.id.questionText);
		View rectangle1 = findViewById(R.id.rectangle_question1);
		TextView answer1 = (TextView) findViewById(R.id.answer_question1);
		View rectangle2 = findViewById(R.id.rectangle_question2);
		TextView answer2 = (TextView) findViewById(R.id.answer_question2);
		View rectangle3 = findViewById(R.id.rectangle_question3);
		TextView answer3 = (TextView) findViewById(R.id.answer_question3);
		View rectangle4 = findViewById(R.id.rectangle_question4);
		TextView answer4 = (TextView) findViewById(R.id.answer_question4);
		
		categoryTextView.setText(q.getCategory().getName(getContext()));
		questionTextView.setText(q.getQuestion());
		
		// Type 1 is an image question
		if (q.getType() == 1) {
			ImageView iv = (ImageView) findViewById(R.id.imageView); 
			ImageLoader loader = ImageCacheHelper.getImageLoader(getContext());
			
			// The image takes a fifth of the screen height; for example, 1920 pixels gives 384.
			final int imageViewHeight = (int) (screenHeight * 0.2f);
			
			loader.displayImage(((QkImageQuestion) q).getUrl(), iv, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ImageView iv = (ImageView) view;
					iv.setImageBitmap(loadedImage);
					
					String copyright = null;
					QkImageQuestion imageQuestion = ((QkImageQuestion) q);
					if (imageQuestion.isLogoImage())
						copyright = imageQuestion.getCopyright();
					else {
						String photoCopyright = imageQuestion.getCopyright(); 
						if (photoCopyright != null && !photoCopyright.isEmpty())
							copyright = String.format("%s %s", getString(R.string.photo_credit), photoCopyright);
					}
					
					view.measure(0, 0);
					QuestionCardFactory.createImageQuestionCopyright(ReportQuestionActivity.this, 
							(ViewGroup) findViewById(R.id.report_question_image_wrapper),
							view.getWidth(), 
							copyright);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			
			ViewGroup.LayoutParams params = iv.getLayoutParams();
			params.height = imageViewHeight;
			iv.setVisibility(View.VISIBLE);
			iv.setLayoutParams(params);
		}
				
		Resources res = getResources();
		Drawable correctShape = res.getDrawable(R.drawable.report_question_rectangle_green);
		Drawable incorrectShape = res.getDrawable(R.drawable.report_question_rectangle_red);
		
		// The question must have at least four alternatives, because indexes 0 to 3 are read
		// without a bounds check. The same two drawable objects are reused for all four
		// rectangles.
		if(q.getAlternatives().get(0).isCorrectAnswer())
			rectangle1.setBackgroundDrawable(correctShape);
		else
			rectangle1.setBackgroundDrawable(incorrectShape);
		
		if(q.getAlternatives().get(1).isCorrectAnswer())
			rectangle2.setBackgroundDrawable(correctShape);
		else
			rectangle2.setBackgroundDrawable(incorrectShape);
		
		if(q.getAlternatives().get(2).isCorrectAnswer())
			rectangle3.setBackgroundDrawable(correctShape);
		else
			rectangle3.setBackgroundDrawable(incorrectShape);
		
		if(q.getAlternatives().get(3).isCorrectAnswer())
			rectangle4.setBackgroundDrawable(correctShape);
		else
			rectangle4.setBackgroundDrawable(incorrectShape);
		
		answer1.setText(q.getAlternativ(0).getAlternative());
		answer2.setText(q.getAlternativ(1).getAlternative());
		answer3.setText(q.getAlternativ(2).getAlternative());
		answer4.setText(q.getAlternativ(3).getAlternative());
		
		int sideMargin = (int) getResources().getDimension(R.dimen.qk_side_margin);
		// Only the left margin is set; the top, right and bottom margins are set to 0.
		ViewHelper.setMarginCompat(this, answer1, sideMargin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answer2, sideMargin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answer3, sideMargin, 0, 0, 0);
		ViewHelper.setMarginCompat(this, answer4, sideMargin, 0, 0, 0);
		
		AutoFitButton sendButton = (AutoFitButton) findViewById(R.id.reportQuestionButton);
		sendButton.setOnClickListener(this);
	}

}
