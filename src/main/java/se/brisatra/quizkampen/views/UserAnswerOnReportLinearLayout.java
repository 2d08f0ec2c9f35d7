package se.brisatra.quizkampen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.act.game.AvatarView;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.models.User;

/**
 * A report row for one player's answer: the player's avatar, and beside it a bubble pointing at
 * the avatar with the answer's text (for example "timed out").
 */
@SuppressLint("ViewConstructor")
public class UserAnswerOnReportLinearLayout extends LinearLayout {

	private final AnswerOnReportFrameLayout answerView;

	/**
	 * @param bubbleWidth the bubble's layout width (MATCH_PARENT fills the row, WRAP_CONTENT fits the text)
	 * @param height      the row height; the avatar is a square of it
	 */
	public UserAnswerOnReportLinearLayout(Context context, QkUserAnswer answer, int bubbleWidth, User user, int height) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		AvatarView avatar = new AvatarView(context, user);
		addView(avatar, new LayoutParams(height, height));

		answerView = new AnswerOnReportFrameLayout(context, answer, AnswerOnReportFrameLayout.POINT_LEFT);
		answerView.setAnswer(answer.anwserString(context));
		LayoutParams answerParams = bubbleWidth == ViewGroup.LayoutParams.MATCH_PARENT
				? new LayoutParams(0, height, 1f)
				: new LayoutParams(bubbleWidth, height);
		addView(answerView, answerParams);
	}

	public void setTextSize(int textSize) {
		answerView.setTextSize(textSize);
	}
}
