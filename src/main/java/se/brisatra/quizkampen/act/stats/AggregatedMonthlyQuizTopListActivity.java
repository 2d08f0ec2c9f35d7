/*
 * The quiz from the quiz_id extra drives everything, because its publication year picks the top
 * list and the header's quizzes. loadContent collects the Facebook friend ids when the stored user
 * is connected and a current token exists, and otherwise uses none. It then asks the server for
 * the yearly friends top list and shows the entries in the order they arrive. User and quiz are
 * read from the database on first use and kept in fields. Both animation classes take their start
 * and end sizes at the first frame of each run.
 */
package se.brisatra.quizkampen.act.stats;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * The monthly quiz top list of the whole year of the quiz given by the quiz_id extra: the scores of
 * the user and the user's friends summed over that year's quizzes. A collapsible header lists the
 * year's quizzes the user took part in; each opens that quiz's own top list.
 */
public class AggregatedMonthlyQuizTopListActivity extends AbstractTopListActivity {

	/**
	 * Filled by getLocalUser. Code must call getLocalUser before reading this field directly.
	 */
	private User mUser;
	/**
	 * Filled by getQuiz. While the lookup gives null, every call looks it up again.
	 */
	private QkMonthlyQuiz mQuiz;

	@Override
	protected String getHeaderTitle() {
		// Without a quiz there is no year to show, so the title is null.
		return getQuiz() == null ? null : getString(R.string.monthly_quiz_leaderboards) + " " + getYear();
	}

	@Override
	protected String getSubHeaderTitle() {
		return getString(R.string.monthly_quiz_friends_leaderboard);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The header needs the quiz's year, so it is added only when the quiz is found.
		if (getQuiz() != null) {
			listView.addHeaderView(createQuizzesSection());
		}
	}

	@Override
	protected void loadContent() {
		// Returning here keeps getYear from reading a null quiz.
		if (getQuiz() == null) {
			return;
		}
		// getLocalUser is called first so that mUser is filled before it is read. A missing user,
		// a user not tied to Facebook, or no current token all lead to an empty friend list.
		if (getLocalUser() != null && mUser.isConnectedToFacebook() && AccessToken.getCurrentAccessToken() != null) {
			GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
				@Override
				public void onCompleted(JSONArray friends, GraphResponse response) {
					List<Long> friendIds = new ArrayList<>();
					// A null friends array leaves the id list empty, and the top list is still
					// requested.
					for (int i = 0; friends != null && i < friends.length(); i++) {
						friendIds.add(Long.parseLong(friends.optJSONObject(i).optString("id")));
					}
					loadTopList(friendIds);
				}
			});
			Bundle parameters = new Bundle();
			// The limit parameter asks the Graph API for up to 5000 friends in one response.
			parameters.putString("limit", String.valueOf(5000));
			request.setParameters(parameters);
			request.executeAsync();
		} else {
			loadTopList(new ArrayList<Long>());
		}
	}

	private void loadTopList(List<Long> friendIds) {
		QkApiWrapper.getInstance(this).getYearlyFriendsQuizTopList(friendIds, getYear())
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject jsonObject) {
				// The list is built only when the answer arrives, just before the items are handed
				// to updateListView.
				initGUI();
				List<TopListItem> items = new ArrayList<>();
				JSONArray topList = jsonObject.optJSONArray("toplist");
				// A missing toplist array shows an empty list.
				for (int i = 0; topList != null && i < topList.length(); i++) {
					JSONObject entry = topList.optJSONObject(i);
					// An entry without a score counts as 0. The score is passed both as the row's
					// text and as a number.
					int score = entry.optInt("score");
					items.add(new TopListItem(String.valueOf(score), QkGaeJsonHelper.userFromJson(entry.optJSONObject("user")), null, score));
				}
				updateListView(items);
			}
		});
	}

	/**
	 * A title row, tapped to fold or unfold the rows below it: one per quiz of the year in the
	 * statistics, newest first, with the user's ranking.
	 */
	private View createQuizzesSection() {
		// The same 10 dp pads the section, the title row and each quiz row.
		final int padding = DpHelper.asIntPixels(10, this);
		LinearLayout section = new LinearLayout(this);
		section.setOrientation(LinearLayout.VERTICAL);
		section.setPadding(padding, padding, padding, padding);

		final RelativeLayout titleRow = new RelativeLayout(this);
		titleRow.setPadding(padding, padding, padding, padding);
		titleRow.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
		CustomFontTextView title = createText(new DatabaseHandler(this).getSettings().getMonthlyQuizMenuName());
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
		titleRow.addView(title, titleParams);
		final ImageView arrow = new ImageView(this);
		arrow.setImageResource(R.drawable.questions_arrow_collapse);
		RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		arrowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		titleRow.addView(arrow, arrowParams);
		section.addView(titleRow);

		final LinearLayout quizRows = new LinearLayout(this);
		quizRows.setOrientation(LinearLayout.VERTICAL);
		for (final QkMonthlyQuiz quiz : getQuizzesOfYear()) {
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(padding, padding, padding, padding);
			QkCellHelper.setBg(row, QkCellHelper.QkCellType.NO_ROUND_CELL, null, 0);
			row.addView(createText(quiz.getName()));
			row.addView(createText(String.format(getString(R.string.monthly_quiz_your_ranking), quiz.getYourRanking())));
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AggregatedMonthlyQuizTopListActivity.this, SingleMonthlyQuizTopListActivity.class);
					intent.putExtra("quiz_id", quiz.getId());
					intent.putExtra(SingleMonthlyQuizTopListActivity.INTENT_KEY_VIEW, SingleMonthlyQuizTopListActivity.VIEW_FRIENDS);
					intent.putExtra(SingleMonthlyQuizTopListActivity.INTENT_KEY_FROM_AGGREGATED, true);
					// The screen's own user id is passed on unchanged, or 0 when the extra is
					// missing.
					intent.putExtra(DatabaseHandler.KEY_USER_ID, getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
					startActivity(intent);
				}
			});
			quizRows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		section.addView(quizRows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// One animation object is reused for every tap, so its toggled flag holds whether the rows
		// are folded.
		final HeightAnimation heightAnimation = new HeightAnimation(quizRows);
		heightAnimation.setDuration(350);
		titleRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped after the start because HeightAnimation reads it only at its
				// first frame. The first tap therefore folds the rows from full height to 0, and
				// the next tap unfolds them.
				quizRows.startAnimation(heightAnimation);
				heightAnimation.toggled = !heightAnimation.toggled;
				// Folded rows show the expand arrow and a fully rounded title, since no rows hang
				// below it.
				arrow.setImageResource(heightAnimation.toggled ? R.drawable.questions_arrow_expand : R.drawable.questions_arrow_collapse);
				titleRow.setBackgroundResource(heightAnimation.toggled ? R.drawable.rectangle_rounded_corners : R.drawable.rectangle_top_rounded_corners);
			}
		});
		return section;
	}

	private CustomFontTextView createText(String text) {
		CustomFontTextView textView = new CustomFontTextView(this, getString(R.string.font_name));
		// Opaque white at 16 sp, the same for every text in the section.
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(16f);
		textView.setGravity(Gravity.START);
		textView.setText(text);
		return textView;
	}

	private List<QkMonthlyQuiz> getQuizzesOfYear() {
		List<QkMonthlyQuiz> quizzes = new ArrayList<>();
		for (QkMonthlyQuiz quiz : QkMonthlyQuiz.getAllWithoutQuestionsInStats(this)) {
			// A quiz is kept when its publication start falls in the same calendar year as the
			// intent's quiz.
			if (yearOf(quiz) == getYear()) {
				quizzes.add(quiz);
			}
		}
		Collections.sort(quizzes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
				// The arguments are swapped so that later publication starts sort first.
				return rhs.getPublishedDaterange().getLower().compareTo(lhs.getPublishedDaterange().getLower());
			}
		});
		return quizzes;
	}

	/**
	 * The year in which the quiz of the intent was published.
	 */
	private int getYear() {
		return yearOf(getQuiz());
	}

	private static int yearOf(QkMonthlyQuiz quiz) {
		Calendar calendar = Calendar.getInstance();
		// The year is read in the device's default time zone, so a start near New Year can fall in
		// either year.
		calendar.setTime(quiz.getPublishedDaterange().getLower());
		return calendar.get(Calendar.YEAR);
	}

	private User getLocalUser() {
		if (mUser == null) {
			// A missing user id extra looks up id 0.
			mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
		}
		return mUser;
	}

	private QkMonthlyQuiz getQuiz() {
		if (mQuiz == null) {
			// A missing quiz_id extra looks up id 0.
			mQuiz = QkMonthlyQuiz.getSingleWithoutQuestions(this, getIntent().getLongExtra("quiz_id", 0));
		}
		return mQuiz;
	}

	/**
	 * Each run widens the view by the set number of pixels, or narrows it back when the run before
	 * widened it.
	 */
	public static class WidthAnimation extends Animation {
		private final View view;
		private int plus;
		private boolean widened;
		private boolean starting;
		private int fromWidth;
		private int toWidth;

		public WidthAnimation(View view) {
			this.view = view;
		}

		public void plusWidth(int plus) {
			this.plus = plus;
		}

		@Override
		public void setStartTime(long startTimeMillis) {
			super.setStartTime(startTimeMillis);
			// Marks the next frame as the first of a run, so the sizes are taken from the view as
			// it is then.
			starting = true;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (starting) {
				starting = false;
				// An explicit width in the layout params wins. Zero, or a negative constant such
				// as MATCH_PARENT or WRAP_CONTENT, falls back to the width on screen.
				fromWidth = params.width > 0 ? params.width : view.getWidth();
				// Example: width 200 with plus 50 grows to 250 on the first run, and the next run
				// shrinks it from 250 back to 200.
				toWidth = widened ? fromWidth - plus : fromWidth + plus;
				widened = !widened;
			}
			// Halfway through a run from 200 to 250, the width is 225.
			params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
			view.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			// Tells the animation system that the view's bounds change, not only how it is drawn.
			return true;
		}
	}

	/**
	 * Folds the view to no height while toggled, and unfolds it to its full height otherwise. The
	 * state is read when a run begins, so it may be flipped right after the run is started.
	 */
	public static class HeightAnimation extends Animation {
		public boolean toggled;
		private final View view;
		private boolean starting;
		private int fromHeight;
		private int toHeight;

		public HeightAnimation(View view) {
			this.view = view;
		}

		@Override
		public void setStartTime(long startTimeMillis) {
			super.setStartTime(startTimeMillis);
			starting = true;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (starting) {
				starting = false;
				// The start is the height on screen, so a run begun during another starts from
				// where that one had got to.
				fromHeight = view.getHeight();
				if (toggled) {
					toHeight = 0;
				} else {
					// The full height is measured at the current width with no height limit, which
					// works even while the view is folded to 0.
					int width = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
					view.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					toHeight = view.getMeasuredHeight();
				}
			}
			// Once unfolding ends, the height goes back to WRAP_CONTENT so that later changes in
			// the rows still fit. A fold ends at height 0.
			if (interpolatedTime >= 1f && !toggled) {
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			} else {
				// Example: folding from 300 px at time 0.25 gives 225 px.
				params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
			}
			view.requestLayout();
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
