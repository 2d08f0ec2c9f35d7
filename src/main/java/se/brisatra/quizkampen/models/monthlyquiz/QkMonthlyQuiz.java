/*
 * Represents one monthly quiz stored as a row of the "qk_quizzes" table, with its questions stored
 * as separate rows keyed by game_id, and adapts it to the Game interface that the game screens,
 * game table and finished dialog call. The static finders read every stored quiz and filter in
 * memory by give-up, the end of the published date range, answer count, sponsor and the stats
 * flag. getRounds turns the first 18 questions into six rounds of three and replays the stored
 * answers onto them. It also sets the shared round field, which getCurrentRound,
 * getLastPlayedRound and justGetCurrentRound read. getGameState derives the state from needsSync,
 * the end date and whether all 18 answers exist, and most display methods branch on that state.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.MainApplication;
import se.brisatra.quizkampen.act.game.AnswerQuestionView;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.GameStatusHeaderView;
import se.brisatra.quizkampen.act.game.QkQuestionSet;
import se.brisatra.quizkampen.act.game.QkRound;
import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.act.game.QuestionAlternative;
import se.brisatra.quizkampen.act.game.TimedOutAlternative;
import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.stats.AggregatedMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.act.stats.SingleMonthlyQuizTopListActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.GiveUpDialogListener;
import se.brisatra.quizkampen.helpers.DateHelper;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.modelinterfaces.Question;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.SQLiteModel;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

@SQLiteModel.DBTable(dbName = "quizbase", dbTable = "qk_quizzes", version = 1)
public class QkMonthlyQuiz extends SQLiteModel implements Game {

	/**
	 * Fields with SerializedName are filled from those JSON keys. Fields with DBField are columns
	 * of the quiz row, and object-valued ones use BLOB columns.
	 */
	@SerializedName("card_image") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private QkMonthlyQuizCardImage cardImage;
	@SerializedName("n_players") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER) private long numberOfPlayers;
	@SerializedName("your_ranking") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER) private long yourRanking;
	@SerializedName("pub_daterange") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private QkMonthlyQuizDateRange publishedDaterange;
	@SerializedName("your_answers") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private QkMonthlyQuizAnswers answers;
	/**
	 * Comes from the JSON "opponent_name" key. getOpponent prefers it over opponentName whenever
	 * it is non-empty.
	 */
	@SerializedName("opponent_name") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT) private String customOpponentName;
	/**
	 * Has no JSON key, so it is only set through setOpponentName and kept in the "opponentName"
	 * column.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT, name = "opponentName") private String opponentName;
	@SerializedName("quiz_sponsor") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private QkMonthlyQuizSponsor sponsor;
	@SerializedName("name") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT) private String name;
	/**
	 * Has no JSON key. getColor parses it and falls back to a fixed opaque colour when it is null.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT) private String color;
	@SerializedName("show_until") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private Date showUntil;
	@SerializedName("save_aggregated_stats") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER) private boolean includeInStats;
	@SerializedName("opponent_avatar") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.BLOB) private QkMonthlyQuizImage opponentAvatar;
	/**
	 * Has no DBField, so it is not part of the quiz row. Questions are saved as their own rows by
	 * save and are loaded lazily by getQuestions.
	 */
	@SerializedName("questions") private ArrayList<QkMonthlyQuizQuestion> questions;

	/**
	 * Primary key, stored in the "id" column. getId parses it with Integer.parseInt, so a
	 * non-numeric id makes getId throw NumberFormatException.
	 */
	@SerializedName("quiz_id") @SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.TEXT, name = "id")
	@SQLiteModel.PrimaryKey private String quizId;
	/**
	 * Set by clear() and read by getAllUncleared. It only reaches the database on the next save.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER) private boolean isCleared;
	/**
	 * While true, getGameState reports MY_TURN and getInGameState reports the sync state, whatever
	 * answers exist.
	 */
	@SQLiteModel.DBField(fieldType = SQLiteModel.SQLiteFieldType.INTEGER) private boolean needsSync;

	private int points;
	/**
	 * 1-based number of the current round, with 0 meaning not yet set. getRounds sets it from the
	 * answer count and getCurrentRound advances it past finished rounds.
	 */
	private int round;
	/**
	 * Mode value returned by getMode.
	 */
	private static final int STANDARD = 0;
	private static final int NON_STANDARD = 1;
	private GameState gameState;
	/**
	 * Cache of the six rounds. getRounds builds it once and returns the same list afterwards.
	 */
	private ArrayList<QkRound> rounds;

	public QkMonthlyQuiz() {
		super();
	}

	/**
	 * Builds an instance from a database row through SQLiteModel's cursor constructor.
	 */
	public QkMonthlyQuiz(Cursor cursor) {
		super(cursor);
	}

	/**
	 * Returns the stored quizzes minus those the user gave up and those whose date range has ended
	 * with no answers, and loads the questions of each quiz it keeps. Every stored quiz must have
	 * a published date range, because its upper bound is read unconditionally.
	 */
	public static List<QkMonthlyQuiz> getAll(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				// Example: a quiz that ended yesterday with 5 answers is kept, one that ended
				// yesterday with no answers is dropped, and a running quiz with no answers is
				// kept.
				if ((quiz.getAnswers() != null && quiz.getAnswers().didGiveUp()) ||
						(Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) > 0 &&
								(quiz.getAnswers() == null || quiz.getAnswers().getAnswers() == null || quiz.getAnswers().getAnswers().size() == 0))) {
					continue;
				}
				rv.add(quiz);
				quiz.getQuestions(context);
			}
		}

		return rv;
	}

	/**
	 * Sponsored quizzes only, with no date or give-up filtering and without loading questions.
	 */
	public static List<QkMonthlyQuiz> getAllSponsored(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if (quiz.getSponsor() != null) {
					rv.add(quiz);
				}
			}
		}

		return rv;
	}

	/**
	 * Starts from the same give-up and expiry filter as getAll, without loading questions, and
	 * then drops quizzes marked cleared.
	 */
	public static List<QkMonthlyQuiz> getAllUncleared(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAllWithoutQuestions(context);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if (!quiz.isCleared()) {
					rv.add(quiz);
				}
			}
		}

		return rv;
	}

	/**
	 * Keeps quizzes whose date range has ended, that were not given up, and that have fewer than
	 * 18 answers.
	 */
	public static List<QkMonthlyQuiz> getAllUnfinished(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if ((quiz.getAnswers() != null && quiz.getAnswers().didGiveUp()) ||
						Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) <= 0 ||
						quiz.getMonthlyQuizAnswers().size() >= 18) {
					continue;
				}
				rv.add(quiz);
			}
		}

		return rv;
	}

	/**
	 * Same filter as getAll, but the questions are left unloaded.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestions(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if ((quiz.getAnswers() != null && quiz.getAnswers().didGiveUp()) ||
						(Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) > 0 &&
								(quiz.getAnswers() == null || quiz.getAnswers().getAnswers() == null || quiz.getAnswers().getAnswers().size() == 0))) {
					continue;
				}
				rv.add(quiz);
			}
		}

		return rv;
	}

	/**
	 * Returns every quiz still running, followed by the most recently ended quiz, for display in
	 * the game table.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsInGameTable(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null && all.size() > 0) {
			//sort descending, newest regardless of cleared first
			Collections.sort(all, new Comparator<QkMonthlyQuiz>() {
				@Override
				public int compare(QkMonthlyQuiz lhs, QkMonthlyQuiz rhs) {
					return rhs.getPublishedDaterange().getUpper().compareTo(lhs.getPublishedDaterange().getUpper());
				}
			});
			// After the descending sort, running quizzes (end after now) form a prefix of the
			// list, so index ends up pointing at the newest ended quiz. Example: ends in the
			// future, last month and two months ago give index 1, so last month's quiz is
			// appended. A quiz ending exactly now counts as ended.
			int index = 0;
			for (QkMonthlyQuiz quiz : all) {
				if (Calendar.getInstance().getTime().compareTo(quiz.getPublishedDaterange().getUpper()) < 0) {
					rv.add(quiz);
					index++;
				}
			}

			if (index < all.size() && all.get(index) != null) {
				rv.add(all.get(index));
			}
		}

		return rv;
	}

	/**
	 * Stats list: quizzes flagged for stats that have no sponsor.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsInStats(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if (quiz.isIncludeInStats() && quiz.getSponsor() == null) {
					rv.add(quiz);
				}
			}
		}

		return rv;
	}

	/**
	 * Every unsponsored quiz, including given-up and expired ones.
	 */
	public static List<QkMonthlyQuiz> getAllWithoutQuestionsUnfiltered(@NonNull Context context) {
		List<QkMonthlyQuiz> all = getAll(context, QkMonthlyQuiz.class);
		List<QkMonthlyQuiz> rv = new ArrayList<>();
		if (all != null) {
			for (QkMonthlyQuiz quiz : all) {
				if (quiz.getSponsor() == null) {
					rv.add(quiz);
				}
			}
		}

		return rv;
	}

	/**
	 * Builds a full-width clickable row of height h/2 with the given background, a white
	 * single-line title and an optional icon. The left padding is the margin and the right padding
	 * is half of it.
	 */
	private View getBlueActionButton(final Context context, Drawable buttonDrawable, final int margin, final int shadowColor,
	                                 final User user, final int w, final int h, final int bottomMargin, Integer iconResId, String text,
	                                 View.OnClickListener clickListener) {
		LinearLayout moreStats = new LinearLayout(context);
		moreStats.setClickable(true);
		//noinspection deprecation
		if (Build.VERSION.SDK_INT >= 16) {
			moreStats.setBackground(buttonDrawable);
		} else {
			//noinspection deprecation
			moreStats.setBackgroundDrawable(buttonDrawable);
		}
		moreStats.setPadding(margin, moreStats.getPaddingTop(), margin / 2, moreStats.getPaddingBottom());

		ImageView statsIcon = new ImageView(context);
		FeoAutoFitTextView2 moreStatsTitle = new FeoAutoFitTextView2(context);
		//noinspection SuspiciousNameCombination
		LinearLayout.LayoutParams moreStatsTitleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		moreStatsTitleParams.weight = 3;

		moreStatsTitle.setLayoutParams(moreStatsTitleParams);
		moreStatsTitle.setMaxLines(1);
		//noinspection deprecation
		if (Build.VERSION.SDK_INT >= 17) {
			((LinearLayout.LayoutParams) moreStatsTitle.getLayoutParams()).setMarginEnd(margin / 2);
		} else {
			((LinearLayout.LayoutParams) moreStatsTitle.getLayoutParams()).rightMargin = margin / 2;
		}
		moreStatsTitle.setGravity(Gravity.CENTER);
		moreStatsTitle.setTextColor(Color.WHITE);
		moreStatsTitle.setPadding(moreStatsTitle.getPaddingLeft(), moreStatsTitle.getPaddingTop() + margin, moreStatsTitle.getPaddingRight(),
				moreStatsTitle.getPaddingBottom() + margin);
		// The text shadow uses the RGB of shadowColor with a fixed alpha of 0x3c.
		moreStatsTitle.setShadowLayer(1, 2, 2, Color.argb(0x3c, Color.red(shadowColor), Color.green(shadowColor), Color
				.blue(shadowColor)));
		moreStatsTitle.setText(text);

		// A null iconResId means no icon view is added at all.
		Drawable iconDrawable = iconResId == null ? null : ContextCompat.getDrawable(context, iconResId
		);

		statsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		moreStats.setOnClickListener(clickListener);
		moreStats.addView(moreStatsTitle);
		if (iconDrawable != null) {
			statsIcon.setImageDrawable(iconDrawable);
			LinearLayout.LayoutParams statsIconParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			statsIconParams.weight = 1;
			moreStats.addView(statsIcon, statsIconParams);
		}

		LinearLayout.LayoutParams moreStatsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 2);

		moreStatsParams.bottomMargin += bottomMargin;

		moreStats.setLayoutParams(moreStatsParams);

		return moreStats;
	}

	/**
	 * Query DB for latest quiz
	 *
	 * @param context
	 * @return latest newest quiz OR null
	 */

	public static QkMonthlyQuiz getLatestQuiz(@NonNull Context context) {
		// Sorts ascending by end date and takes the last element, so the quiz with the latest end
		// date wins. Given-up and expired quizzes count too, because the unfiltered list is used.
		List<QkMonthlyQuiz> quizes = QkMonthlyQuiz.getAllWithoutQuestionsUnfiltered(context);
		Collections.sort(quizes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz o1, QkMonthlyQuiz o2) {
				return o1.getPublishedDaterange().getUpper().compareTo(o2.getPublishedDaterange().getUpper());
			}
		});

		return quizes.size() == 0 ? null : quizes.get(quizes.size() - 1);
	}

	public static QkMonthlyQuiz getLatestQuizInStats(@NonNull Context context) {
		// Same latest-by-end-date choice, taken from the stats list.
		List<QkMonthlyQuiz> quizes = QkMonthlyQuiz.getAllWithoutQuestionsInStats(context);
		Collections.sort(quizes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz o1, QkMonthlyQuiz o2) {
				return o1.getPublishedDaterange().getUpper().compareTo(o2.getPublishedDaterange().getUpper());
			}
		});

		return quizes.size() == 0 ? null : quizes.get(quizes.size() - 1);
	}

	public static QkMonthlyQuiz getLatestSponsoredQuiz(@NonNull Context context) {
		// Same latest-by-end-date choice among sponsored quizzes.
		List<QkMonthlyQuiz> quizes = QkMonthlyQuiz.getAllSponsored(context);
		Collections.sort(quizes, new Comparator<QkMonthlyQuiz>() {
			@Override
			public int compare(QkMonthlyQuiz o1, QkMonthlyQuiz o2) {
				return o1.getPublishedDaterange().getUpper().compareTo(o2.getPublishedDaterange().getUpper());
			}
		});

		return quizes.size() == 0 ? null : quizes.get(quizes.size() - 1);
	}

	/**
	 * Loads one quiz by id and fills its question list. Returns null when no row matches.
	 */
	public static QkMonthlyQuiz getSingle(@NonNull Context context, Object id) {
		QkMonthlyQuiz qkMonthlyQuiz = getSingle(context, id, QkMonthlyQuiz.class);

		if (qkMonthlyQuiz != null) {
			qkMonthlyQuiz.getQuestions(context);
		}

		return qkMonthlyQuiz;
	}

	/**
	 * The question list stays null until getQuestions or getRounds is called.
	 */
	public static QkMonthlyQuiz getSingleWithoutQuestions(@NonNull Context context, Object id) {

		return getSingle(context, id, QkMonthlyQuiz.class);
	}

	/**
	 * Appends to the answer list, creating the list if needed. Nothing is saved here.
	 */
	void addMonthlyQuizAnswer(QkMonthlyQuizAnswer answer) {
		getMonthlyQuizAnswers().add(answer);
	}

	@Override
	public boolean calculateIsLastMessageMine(Context context, long id, long ts) {
		return false;
	}

	public void clear() {
		isCleared = true;
	}

	@Override
	public void declineInvitation() {

	}

	@Override
	public boolean gamePrematuerlyEnded() {
		return false;
	}

	public QkMonthlyQuizAnswers getAnswers() {
		return answers;
	}

	public QkMonthlyQuizCardImage getCardImage() {
		return cardImage;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	public int getColor() {
		return color != null ? Color.parseColor(color) : 0xFFD70000;
	}

	/**
	 * Starts at round-1 (0 when unset), skips rounds already finished and clamps to the last round
	 * when all six are finished, then stores the result back into round. Example: round 2 with
	 * rounds 2 and 3 finished gives index 3, so round becomes 4. The rounds list must already be
	 * built by getRounds.
	 */
	@Override
	public QkRound getCurrentRound() {
		int index = round == 0 ? 0 : round - 1;
		while (index < rounds.size() && rounds.get(index).isRoundFinished()) {
			index++;
		}
		if (index == getnRounds()) {
			index--;
		}
		setRound(index + 1);
		return rounds.get(index);
	}

	public String getCustomOpponentName() {
		return customOpponentName;
	}

	@Override
	public int getElapsedTime() {
		return 0;
	}

	@Override
	public String getElapsedTimeString(Context context) {
		return null;
	}

	/**
	 * Builds the finished dialog body as a vertical stack: status header, result message, an
	 * optional points line, a share button, a top-list button and, for sponsored quizzes, a
	 * sponsor button.
	 */
	@Override
	public View getGameFinishedBody(@NonNull final Context context, boolean shouldShowReview, boolean shouldShowShareActionBar,
	                                @NonNull GameFinishedDialog gameFinishedDialog, final User opponent) {
		LinearLayout layout = new LinearLayout(context);
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
				.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setLayoutParams(layoutParam);

		// 20dp of horizontal padding and 10dp of vertical padding.
		final int halfPadding = DpHelper.asIntPixels(20, context);
		final int padding = DpHelper.asIntPixels(2 * 5f, context);
		layout.setPadding(halfPadding, padding, halfPadding, padding);

		PaintDrawable background = new PaintDrawable(ContextCompat.getColor(context, R.color.custom_popup_default_background));
		if (Build.VERSION.SDK_INT >= 16) {
			layout.setBackground(background);
		} else {
			//noinspection deprecation
			layout.setBackgroundDrawable(background);
		}

		WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wManager.getDefaultDisplay();
		final int topMargin = (int) context.getResources().getDimension(R.dimen.qk_top_margin);
		// Buttons use 1.5 times the top margin dimension as their inner padding.
		final int smallMargin = (int) (topMargin * 1.5);

		int w, h;
		// Content width is 93% of the smaller of 76% of the screen width and 850px, less the
		// horizontal padding; height is 20% of the screen height. Example: on 1080x1920 at 60px
		// padding, 0.76*1080=820.8, then 0.93*820.8=763.3, less 60 gives w=703 and h=384.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			//noinspection deprecation
			display.getSize(size);
			w = (int) (0.93 * Math.min(0.76f * size.x, 850f) - halfPadding);
			h = (int) (0.20 * size.y);
		} else {
			//noinspection deprecation
			w = (int) (0.93 * Math.min(0.76f * display.getWidth(), 850f)) - halfPadding;
			//noinspection deprecation
			h = (int) (0.20 * display.getHeight());
		}

		GameStatusHeaderView statusView = new GameStatusHeaderView(context, w, h, this, opponent, true);
		LinearLayout.LayoutParams statusViewLayoutParams = new LinearLayout.LayoutParams(w, h);
		statusViewLayoutParams.bottomMargin += topMargin;
		layout.addView(statusView, statusViewLayoutParams);

		TextView monthlyMessage = new TextView(context);
		String message = context.getString(R.string.monthly_quiz_well_done);
		message += "\n\n";
		message += getGameFinishedMessage(context);
		monthlyMessage.setText(message);
		// The text colour depends on the product ProductHelper reports for this context.
		monthlyMessage.setTextColor(ContextCompat.getColor(context, ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ?
				R.color.miguelStyle1TextColor : R.color.game_finished_dialog_dark_text));
		monthlyMessage.setGravity(Gravity.CENTER);
		monthlyMessage.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
		LinearLayout.LayoutParams monthlyMessageLayoutParams = new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(monthlyMessage, monthlyMessageLayoutParams);

		TextView points = new FeoAutoFitTextView2(context);
		int amount = getPoints();
		String amountStr = context.getString(R.string.point_amount_template, amount);
		// A positive amount gets a "+" prefix. A zero amount leaves the points view out and moves
		// its bottom margin onto the message.
		if (amount > 0) {
			points.setText(String.format(Locale.ENGLISH, "+%s", amountStr));
		} else {
			points.setText(amountStr);
		}
		points.setTextColor(0xFF858585);
		points.setGravity(Gravity.CENTER);
		points.setMaxLines(1);
		points.setTypeface(FeoGraphicsHelper.getDefaultFont(context));
		if (amount != 0) {
			LinearLayout.LayoutParams pointsLayoutParams = new LinearLayout.LayoutParams(w, h / 6);
			pointsLayoutParams.bottomMargin += topMargin;
			layout.addView(points, pointsLayoutParams);
		} else {
			monthlyMessageLayoutParams.bottomMargin += topMargin;
		}

		// A separate Drawable is fetched for each button (the top list, share and sponsor
		// buttons). One Drawable set as the background of several views would share bounds and
		// pressed state between them.
		Drawable buttonDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector
		);

		Drawable viewInStatsButtonDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector
		);

		Drawable viewQuizInStatsButtonDrawable = ContextCompat.getDrawable(context, R.drawable.game_completed_blue_button_selector
		);

		final int shadowColor = ContextCompat.getColor(context, R.color.popup_title_shadow);

		TextView brag = new FeoAutoFitTextView2(context);
		brag.setText(context.getString(R.string.monthly_quiz_share).toUpperCase());
		brag.setMaxLines(1);
		brag.setTextColor(Color.WHITE);
		brag.setShadowLayer(1, 2, 2, Color.argb(0x3c, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
		brag.setPadding(smallMargin, smallMargin, smallMargin, smallMargin);
		brag.setGravity(Gravity.CENTER);
		brag.setClickable(true);
		//noinspection deprecation
		if (Build.VERSION.SDK_INT >= 16) {
			brag.setBackground(viewInStatsButtonDrawable);
		} else {
			//noinspection deprecation
			brag.setBackgroundDrawable(viewInStatsButtonDrawable);
		}
		// Saves an image of the whole window and opens BragActivity with its path. The context
		// must be an Activity, since it is cast to one. A NullPointerException while capturing is
		// logged and nothing opens.
		brag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View v) {
				View rootView = ((Activity) context).getWindow().getDecorView();

				try {
					String screenShotPath = FeoGraphicsHelper.saveViewAsImage(rootView, context, (int) rootView.getX(), rootView.getHeight());
					Intent bragActivity = new Intent(context, BragActivity.class);
					bragActivity.putExtra("KEY_SCREENSHOT", screenShotPath);
					bragActivity.putExtra(BragActivity.KEY_BRAG_MODE, 1);
					context.startActivity(bragActivity);
				} catch (NullPointerException e) {
					Log.e(GameActivity.class.getName(), "brag()", e);
				}
			}
		});
		LinearLayout.LayoutParams bragParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h / 2);
		bragParams.bottomMargin += topMargin;
		layout.addView(brag, bragParams);

		// The top-list button looks up the latest unsponsored quiz off the UI thread. If that is
		// this quiz and it is in stats, it logs an event and opens the aggregated top list.
		// Otherwise it opens this quiz's single top list. opponent must be non-null, since its id
		// is read.
		layout.addView(getBlueActionButton(context, buttonDrawable, smallMargin, shadowColor, opponent, w, h, topMargin, R
						.drawable.
								game_completed_stats_button_stats_icon, context.getString(R.string.monthly_quiz_top_list).toUpperCase(),
				new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View v) {
						new AsyncTask<Void, Void, Void>() {
							private ProgressDialog d;

							@Override
							protected Void doInBackground(Void... params) {
								QkMonthlyQuiz qkMQ = QkMonthlyQuiz.getLatestQuiz(context);
								if (qkMQ != null && qkMQ.getId() == QkMonthlyQuiz.this.getId() && qkMQ.isIncludeInStats()) {
									Bundle bundle = new Bundle();
									bundle.putString("from", "game_finished_dialog");
									bundle.putLong("user_id", opponent.getId());
									FacebookLoggerDelegateProvider.newLogger(context).logEvent("EVENT_ENTER_MONTHLY_QUIZ_STATS", bundle);
									Intent allTopListIntent =
											new Intent(context, AggregatedMonthlyQuizTopListActivity.class);
									allTopListIntent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
									allTopListIntent.putExtra(DatabaseHandler.KEY_USER_ID, opponent.getId());
									context.startActivity(allTopListIntent);
								} else {
									Intent singleTopListIntent = new Intent(context, SingleMonthlyQuizTopListActivity.class);
									singleTopListIntent.putExtra("quiz_id", QkMonthlyQuiz.this.getId());
									singleTopListIntent.putExtra("intent_key_view", 0);
									singleTopListIntent.putExtra(DatabaseHandler.KEY_USER_ID, opponent.getId());
									context.startActivity(singleTopListIntent);
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								if (d != null && d.isShowing()) {
									d.dismiss();
								}
							}

							@Override
							protected void onPreExecute() {
								// A progress dialog is shown before the lookup and dismissed in
								// onPostExecute if it is still showing.
								d = FeoGraphicsHelper.showDismissableProgressDialog((Activity) context);
							}
						}.execute();
					}
				}));
		// Only sponsored quizzes get the extra button, which opens the sponsor link with
		// ACTION_VIEW.
		if (sponsor != null) {
			layout.addView(getBlueActionButton(context, viewQuizInStatsButtonDrawable, smallMargin, shadowColor, opponent, w, h, topMargin,
					null,
					sponsor.getButtonText().toUpperCase(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sponsor.getLink()));
							context.startActivity(browserIntent);
						}
					}));
		}

		return layout;
	}

	@Override
	public String getGameFinishedMessage(Context context) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		long numberOfPlayers = getNumberOfPlayers();

		if (getGameState() == GameState.FINISHED) {
			String basicInfo = String.format(context.getString(R.string.monthly_quiz_your_ranking), yourRanking);
			basicInfo += "\n\n";
			// Percentage is (players - rank) / (players - 1). Example: 101 players at rank 51
			// gives 50/100 = 50%; rank 1 gives 100%. With a single player, 0f/0f is NaN and the
			// int cast yields 0.
			int percentage = (int) (((float) numberOfPlayers - getYourRanking()) / (numberOfPlayers - 1f) * 100f);
			basicInfo += String.format(context.getString(R.string.monthly_quiz_you_beat_percentage_long), percentage + "%");

			return basicInfo;
		} else {
			String basicInfo = String.format(context.getString(R.string.monthly_quiz_your_ranking), yourRanking);
			basicInfo += "\n\n";
			if (sponsor != null && !TextUtils.isEmpty(sponsor.getDescription())) {
				basicInfo += sponsor.getDescription() + "\n";
			} else {
				basicInfo += String.format(context.getString(R.string.monthly_quiz_quiz_not_over),
						simpleDateFormat.format(publishedDaterange.getUpper()));
			}

			return basicInfo;
		}
	}

	@Override
	public String getGameFinishedTitle(Context context) {
		return getGameState() == GameState.FINISHED ? context.getString(R.string.monthly_quiz_quiz_results) :
				context.getString(R.string.monthly_quiz_quiz_submitted);
	}

	@Override
	public GameResult getGameResult() {
		return youTimedOut() ? GameResult.TIMED_OUT : GameResult.WIN;
	}

	@Override
	public GameState getGameState() {
		if (needsSync) {
			return GameState.MY_TURN;
		} else if (Calendar.getInstance().getTime().compareTo(getPublishedDaterange().getUpper()) > 0 &&
				answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18) {
			return GameState.FINISHED;
		} else if (answers != null && answers.getAnswers() != null && answers.getAnswers().size() >= 18) {
			return GameState.OPPONENT_TURN;
		} else {
			return GameState.MY_TURN;
		}
	}

	@Override
	public int getGameStatusFooterLeftButtonVisibility() {
		return getGameState() == GameState.MY_TURN ? View.VISIBLE : View.GONE;
	}

	@Override
	public String getGiveupButtonTitle(Context context) {
		return context.getString(R.string.monthly_quiz_give_up_title);
	}

	@Override
	public String getGiveupDialogTitle(Context context) {
		return context.getString(R.string.monthly_quiz_give_up_dialog_title);
	}

	@Override
	public String getGiveupText(Context context) {
		return context.getString(R.string.monthly_quiz_give_up_message);
	}

	@Override
	public long getId() {
		return Integer.parseInt(quizId);
	}

	@Override
	public int getInGameState() {
		return needsSync ? R.attr.state_synch : getGameState() == GameState.MY_TURN ? R.attr.state_play : R.attr.state_top_list;
	}

	@Override
	public int getLastPlayedRound() {
		int index = round == 0 ? 0 : round - 1;
		while (index < rounds.size() && rounds.get(index).isRoundFinished()) {
			index++;
		}
		if (index == getnRounds()) {
			index--;
		}
		if (!rounds.get(index).userHasAnsweredQuestions()) {
			index--;
		}
		return index + 1;
	}

	@Override
	public int getMode() {
		return STANDARD;
	}

	public ArrayList<QkMonthlyQuizAnswer> getMonthlyQuizAnswers() {
		// Never returns null: it creates and attaches the answers object and its list when they
		// are missing. The returned list is the one saved with the quiz.
		if (answers == null) {
			answers = new QkMonthlyQuizAnswers();
		}
		if (answers.getAnswers() == null) {
			answers.setAnswers(new ArrayList<QkMonthlyQuizAnswer>());
		}
		return answers.getAnswers();
	}

	@Override
	public User getMutual() {
		return null;
	}

	@Override
	public ArrayList<Integer> getMyFreeLifelines() {
		return new ArrayList<>();
	}

	@Override
	public ArrayList<ArrayList<QkLifeline>> getMyLifelines() {
		return new ArrayList<>();
	}

	@Override
	public int getMyScore() {
		int score = 0;
		for (QkRound r : getRounds()) {
			score += r.getMyScore();
		}
		return score;
	}

	public String getName() {
		return name;
	}

	public long getNumberOfPlayers() {
		return numberOfPlayers;
	}

	@Override
	public User getOpponent() {
		return new User(0L, !TextUtils.isEmpty(customOpponentName) ? customOpponentName : opponentName, "", "") {
			@Override
			public boolean hasPhotoAvatar() {
				return true;
			}

			@Override
			public boolean isNotHuman() {
				return true;
			}
		};
	}

	public QkMonthlyQuizImage getOpponentAvatar() {
		return opponentAvatar;
	}

	@Override
	public ArrayList<Integer> getOpponentFreeLifelines() {
		return new ArrayList<>();
	}

	@Override
	public int getOpponentScore() {
		int score = 0;
		for (QkRound r : getRounds()) {
			score += r.getOpponentScore();
		}
		return score;
	}

	@Override
	public int getPoints() {
		return 0;
	}

	public QkMonthlyQuizDateRange getPublishedDaterange() {
		return publishedDaterange;
	}

	public List<QkMonthlyQuizQuestion> getQuestions(@NonNull Context context) {
		// Loads questions by game_id on the first call only. It returns at most the first 18 as a
		// subList view, and renumbers them 0 to 17 and reattaches them to this quiz on every call.
		// Example: 20 stored questions give the first 18 with indices 0 to 17.
		if (questions == null) {
			questions = new ArrayList<>(SQLiteModel.getCustom(context, "game_id = " + getId(), QkMonthlyQuizQuestion.class));
		}

		List<QkMonthlyQuizQuestion> rv = questions.size() > 18 ? questions.subList(0, 18) : questions;
		int num = 0;
		for (QkMonthlyQuizQuestion q : rv) {
			q.setGame(this);
			q.setIndex(num++);
		}

		return rv;
	}

	public String getQuizId() {
		return quizId;
	}

	@Override
	public int getRound() {
		return 0;
	}

	@Override
	public int getRoundWithoutIncrement() {
		return round;
	}

	@Override
	public ArrayList<QkRound> getRounds() {
		if (rounds != null) {
			return rounds;
		}
		rounds = new ArrayList<>();
		List<Question> questions = new ArrayList<>();
		if (this.questions == null) {
			getQuestions(MainApplication.getApp());
		}
		List<QkMonthlyQuizQuestion> subList = this.questions.subList(0, 18);
		for (QkMonthlyQuizQuestion q : subList) {
			questions.add(q);
		}

		// Steps through the questions in threes. The round number floor((i+3)/3) gives 1 to 6; for
		// example i=6 gives 9/3 = round 3.
		for (int i = 0; i < questions.size(); i += 3) {
			ArrayList<QkQuestionSet> questionSets = new ArrayList<>();
			List<Question> qs = questions.subList(i, i + 3);
			int currentRound = (int) Math.floor((i + 3) / 3f);
			for (int index = 0; index < qs.size(); index++) {
				Question question = qs.get(index);
				((QkMonthlyQuizQuestion) question).setRoundIndex(currentRound);
				((QkMonthlyQuizQuestion) question).setGame(this);
			}

			// Stored answers form one flat list in question order, so answer i+index belongs to
			// question index of this round. Only questions with a stored answer get one.
			if (answers != null && answers.getAnswers() != null) {
				for (int index = 0; index < qs.size(); index++) {


					if (answers.getAnswers().size() > i + index) {
						Question question = qs.get(index);
						QkMonthlyQuizAnswer ans = answers.getAnswers().get(i + index);
						QkUserAnswer qkUA;
						// answer index 9 marks a timed out question
						if (ans.getIndex() == 9) {
							qkUA = new QkUserAnswer(QkUserAnswerState.TIMED_OUT);
							qkUA.setAnswer(new TimedOutAlternative());
						} else {
							qkUA = new QkUserAnswer(new QuestionAlternative(question.getAlternativ(ans.getIndex()).getAlternative(),
									ans.getIndex()));
						}
						question.setMyAnswer(qkUA, ans.getElapsedTime());
					}
				}
			}


			// Each round has exactly one question set, numbered 0, chosen up front. There is no
			// category choice (shouldChooseCategoryState is false).
			int randomSetNum = 0;
			QkQuestionSet set = new QkQuestionSet(qs, randomSetNum);
			questionSets.add(set);
			QkRound round = new QkRound(questionSets);
			round.setRoundNbr(currentRound);
			round.setChosenQuestionSet(set);
			rounds.add(round);
		}

		// Sets round to the number of complete rounds. Example: 7 answers give 2, 18 give 6 and
		// none give 0, which the round getters treat as the first round.
		if (answers != null && answers.getAnswers() != null) {
			int currentRound = (int) Math.floor((getAnswers().getAnswers().size()) / 3f);
			setRound(currentRound);
		}
		return rounds;
	}

	public Date getShowUntil() {
		return showUntil;
	}

	public QkMonthlyQuizSponsor getSponsor() {
		return sponsor;
	}

	@Override
	public String getStringId() {
		return quizId;
	}

	/**
	 * Describes the remaining time with both calendars in UTC. A day difference of 1 gives "1
	 * day", larger values give plural days, and 0 falls back to the absolute hour-of-day
	 * difference, or the minute difference within the same hour. German text keeps the string's
	 * capitalisation; other languages are lowercased.
	 */
	public String getTimeUntilExpire(@NonNull Context context) {
		boolean isGermanVersion = QkLanguageHelper.isGermanVersion(context);
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal2.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal1.setTime(Calendar.getInstance().getTime());
		cal2.setTime(publishedDaterange.getUpper());

		String description = "";
		int daysBetween = DateHelper.daysBetween(cal1, cal2);
		switch (daysBetween) {
			case 1: {
				description += daysBetween + " ";
				description += isGermanVersion ? context.getString(R.string.general_day) : context.getString(R.string.general_day).toLowerCase();
			}
			break;
			case 0: {
				// Example: a 0-day difference between 10:20 and 13:05 UTC gives 3 plus the plural
				// hours string. Any value of 1 or less uses the singular form.
				int hoursBetween = Math.abs(cal1.get(Calendar.HOUR_OF_DAY) - cal2.get(Calendar.HOUR_OF_DAY));
				if (hoursBetween == 0) {
					int minutesBetween = Math.abs(cal1.get(Calendar.MINUTE) - cal2.get(Calendar.MINUTE));
					description += minutesBetween + " ";
					//noinspection ConstantConditions
					description += isGermanVersion ? minutesBetween > 1 ? context.getString(R.string.general_minutes) : context.getString(R.string
									.general_minute_long) :
							minutesBetween > 1 ? context.getString(R.string.general_minutes).toLowerCase() :
									context.getString(R.string.general_minute_long).toLowerCase();
				} else {
					description += hoursBetween + " ";
					description += isGermanVersion ? hoursBetween > 1 ? context.getString(R.string.general_hours) : context.getString(R.string.general_hour_long) :
							hoursBetween > 1 ? context.getString(R.string.general_hours).toLowerCase() : context.getString(R.string.general_hour_long).toLowerCase();
				}
			}
			break;
			default: {
				description += daysBetween + " ";
				description += isGermanVersion ? context.getString(R.string.general_days) : context.getString(R.string.general_days).toLowerCase();
			}
		}
		return description;
	}

	public long getYourRanking() {
		return yourRanking;
	}

	/**
	 * Six rounds of three make up the 18 questions used throughout this class.
	 */
	public int getnRounds() {
		return 6;
	}

	@Override
	public void giveUpCallback(final Context context, final User opponent, final GiveUpDialogListener giveUpDialogListener) {
		getMonthlyQuizAnswers();
		this.answers.giveUp();
		QkApiWrapper.getInstance(context).postQuizAnswers(getStringId(), answers).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback
				(context) {
			@Override
			protected void onApiError(JSONObject response) {
				super.onApiError(response);
			}

			@Override
			protected void onApiSuccess(JSONObject response) {
				if (context instanceof Activity) {
					((Activity) context).finish();
				}
				QkMonthlyQuiz.this.save(context);
			}
		});
	}

	@Override
	public boolean isActiveGame() {
		return false;
	}

	@Override
	public boolean isActiveOrPendingGame() {
		return false;
	}

	public boolean isCleared() {
		return isCleared;
	}

	@Override
	public boolean isHaveQuestions() {
		return questions != null && questions.size() > 0;
	}

	@Override
	public boolean isHaveUnreadMessages() {
		return false;
	}

	@Override
	public void isImageQuestionDisabled(boolean state) {

	}

	@Override
	public boolean isImageQuestionDisabled() {
		return false;
	}

	public boolean isInDatabase(Context context) {
		// Loads every stored quiz and compares ids one by one.
		List<QkMonthlyQuiz> quizes = QkMonthlyQuiz.getAll(context, QkMonthlyQuiz.class);
		if (quizes != null) {
			for (QkMonthlyQuiz q : quizes) {
				if (q.getId() == getId()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isInSyncstate() {
		return false;
	}

	public boolean isIncludeInStats() {
		return true;
	}

	@Override
	public boolean isMyTurn() {
		return true;
	}

	public boolean isNeedsSync() {
		return needsSync;
	}

	public QkRound justGetCurrentRound() {
		// Returns the round at the stored round number without skipping finished rounds or
		// changing round. Builds the rounds if needed.
		if (rounds == null) {
			getRounds();
		}
		return rounds.get(round == 0 ? 0 : round - 1);
	}

	@Override
	public void onBackPressed(AnswerQuestionView currentAnswerQuestionView) {
		if (getMonthlyQuizAnswers().size() < 18) {
			if (currentAnswerQuestionView != null && currentAnswerQuestionView.getCurrentQuestion() != null &&
					!currentAnswerQuestionView.getCurrentQuestion().getMyAnswer().isAnswered()) {
				currentAnswerQuestionView.setCurrentQuestionAsTimedOut();
				save(currentAnswerQuestionView.getContext());
			}
		}
	}

	@Override
	public boolean opponentGaveUp() {
		return false;
	}

	@Override
	public boolean opponentTimedOut() {
		return false;
	}

	@Override
	public boolean readyForUpdate() {
		return false;
	}

	@Override
	public void renderGameTableCell(GameTableAdapter.ViewHolder holder, GameTableCell cell, User user) {
		switch (cell.getGameTableCellType()) {
			case MY_TURN:
				holder.renderPlayMonthlyQuiz(cell, getOpponent());
				break;
			case WAITING_ACCEPT:
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderWaiting(cell);
				break;
			case OPPONENT_TURN:
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderWaitingForMonthlyQuiz(cell);
				break;
			case FINISHED:
				holder.root.setTag(R.id.TAG_INACTIVE, 1);
				holder.renderMonthlyQuizFinished(cell);
				break;
		}
	}

	/**
	 * Saves the quiz row, then each of its first 18 questions under this quiz's id. The questions
	 * get the quiz's existing/new state from before this save.
	 */
	@Override
	public void save(@NonNull Context context) {
		final boolean existing = mObjectState == ObjectState.EXISTING;
		super.save(context);
		// getQuestions reads the stored questions if none are in memory, so they are written back
		// too.
		List<QkMonthlyQuizQuestion> qs = getQuestions(context);
		for (QkMonthlyQuizQuestion q : qs) {
			q.setGame(this);
			q.setGameId(getId());
			q.save(context, existing);
		}
	}

	@Override
	public void saveGame(Context context, User user) {
		super.save(context);
	}

	public void setCustomOpponentName(String customOpponentName) {
		this.customOpponentName = customOpponentName;
	}

	@Override
	public void setGameState(GameState gameState) {
		this.gameState = gameState;
	}

	@Override
	public void setHaveSeenFinalResult(boolean state) {
	}

	@Override
	public void setHaveUnreadMessages(boolean state) {
	}

	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}

	@Override
	public void setNeedsSyncing(boolean state) {

	}

	public void setOpponentName(@NonNull String opponentName) {
		this.opponentName = opponentName;
	}

	@Override
	public void setPoints(int points) {
		this.points = points;
	}

	public void setQuestions(@NonNull ArrayList<QkMonthlyQuizQuestion> questions) {
		// Keeps the given list and attaches each question to this quiz. quizId must be set first,
		// because getId parses it.
		this.questions = questions;

		for (QkMonthlyQuizQuestion q : questions) {
			q.setGame(this);
			q.setGameId(getId());
		}
	}

	public void setRound(int round) {
		this.round = round;
	}

	@Override
	public boolean shouldAlwaysShowStats() {
		return true;
	}

	@Override
	public boolean shouldChooseCategoryState() {
		return false;
	}

	@Override
	public boolean shouldShowFlagOnStats() {
		return true;
	}

	@Override
	public boolean shouldShowGameFinishedDialog() {
		return getAnswers() != null && !getAnswers().didGiveUp() && getGameState() != GameState.MY_TURN;
	}

	@Override
	public boolean shouldShowResult() {
		return false;
	}

	@Override
	public void updateUnsyncedCoins(long coins) {

	}

	@Override
	public boolean youGaveUp() {
		return false;
	}

	@Override
	public boolean youTimedOut() {
		return false;
	}

	public @interface QuestionType {
	}
}
