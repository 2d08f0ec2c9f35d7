/*
 * Shows the monthly quiz leaderboard for the local user, with a rank meter, an optional link to
 * per-question statistics and a collapsible list of friends who have not played yet. onCreate
 * fills the quiz, view mode and user fields through the lazy getters, then builds the list headers
 * and footers around an empty adapter. loadContent later fetches leaderboard rows from the quiz
 * API, and when Facebook is linked it first collects friend ids through a Graph request. Those ids
 * feed two parallel calls: one for the leaderboard rows, one for friends missing from it. Rows go
 * to updateListView and missing friends to populateFriendsThatHasNotPlayed, each of which builds
 * invite buttons with a timed request animation.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class SingleMonthlyQuizTopListActivity extends AbstractTopListActivity
{

	/**
	 * Intent key names and the two view modes; mView and getSubHeaderTitle compare against
	 * VIEW_FRIENDS and VIEW_ALL.
	 */
	public static final String INTENT_KEY_VIEW = "intent_key_view";
	public static final String INTENT_KEY_FROM_AGGREGATED = "intent_key_from_aggregated";
	public static final int VIEW_FRIENDS = 0;
	public static final int VIEW_ALL = 1;

	/**
	 * A single static formatter shared by every instance, so the time zone set in onCreate from a
	 * string resource applies to all of them; output looks like "14:05, 03 March".
	 */
	private final static DateFormat SUBMISSION_FORMAT = new SimpleDateFormat("HH:mm, dd MMMM");

	private User mUser;
	/**
	 * Stays -1 until getViewMode assigns it, so code that reads it must call getViewMode first.
	 */
	private int mView = -1;
	private QkMonthlyQuiz mQuiz;
	/**
	 * Holds the quiz id that getQuiz reads from the "quiz_id" extra.
	 */
	private long gameId;
	/**
	 * Created in onCreate and used only to log successful friend invites.
	 */
	private AbstractFacebookLoggerDelegate fbLogger;
	/**
	 * Footer section for friends who have not played, and the inner container that
	 * populateFriendsThatHasNotPlayed clears and refills with one row per friend.
	 */
	private ViewGroup mFriendsUnPlayedLayout;
	private ViewGroup mFriendUnPlayedContainer;

	/**
	 * Returns null while the quiz lookup has found nothing; otherwise it puts the quiz name into
	 * the top-50 title string.
	 */
	@Override
	protected String getHeaderTitle()
	{
		return getQuiz() == null ? null : String.format(getString(R.string.monthly_quiz_top_50), getQuiz().getName());
	}

	/**
	 * Picks the country or friends subtitle from the current view mode, which getViewMode sets to
	 * VIEW_FRIENDS.
	 */
	@Override
	protected String getSubHeaderTitle()
	{
		return getViewMode() == VIEW_ALL ? String.format(getString(R.string.monthly_quiz_country_leaderboard), getQuiz().getName()) : getString(R.string.monthly_quiz_friends_leaderboard);
	}

	/**
	 * The switch below reads mView, mQuiz and mUser directly, so these calls must run first to
	 * fill the lazily loaded fields.
	 */
	@Override
	protected void loadContent()
	{
		getQuiz();
		getViewMode();
		getLocalUser();

		switch(mView)
		{
			case VIEW_ALL:

				// The global leaderboard is keyed by the quiz's string id, while the not-played
				// and invite calls use its numeric id.
				QkApiWrapper.getInstance(this)
					.getGlobalQuizTopList(mQuiz.getStringId())
					.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
					{
						@Override
						protected void onFinish()
						{
							super.onFinish();
						}

						@Override
						protected void onApiSuccess(JSONObject jsonObject)
						{

							initGUI();
							// Server timestamps have no zone suffix, so they are read as UTC
							// before being stored in each row.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
							sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

							JSONArray topList = jsonObject.optJSONArray("toplist");
							List<TopListItem> items = new ArrayList<>();
							// Each entry becomes a row with an empty first field, the parsed user,
							// the finish time and the score; optInt gives 0 when the score is
							// missing.
							for(int i = 0; i < topList.length(); i++)
							{
								JSONObject e = topList.optJSONObject(i);
								try
								{
									items.add(new TopListItem("",
										QkGaeJsonHelper.userFromJson(e.optJSONObject("user")),
										sdf.parse(e.optString("finish_date")),
										e.optInt("score")));
								} catch(ParseException e1)
								{
									e1.printStackTrace();
								}
							}

							// The subtitle is set again only after data arrives, because the
							// header views exist only from this point.
							mTopListsubHeader.setText(getSubHeaderTitle());
							// Rows keep the server's order, and the adapter derives medals and
							// rank numbers from list position alone.
							updateListView(items);
						}
					});


				break;
			case VIEW_FRIENDS:

				// With Facebook linked, the friend ids are fetched first; without it, both
				// requests below go out with an empty id list.
				if(mUser.isConnectedToFacebook())
				{
					GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback()
					{
						@Override
						public void onCompleted(JSONArray jsonObject, GraphResponse response)
						{

							// A null friends array is swapped for an empty one, so the not-played
							// and leaderboard requests still run with no ids.
							if(jsonObject == null)
							{
								jsonObject = new JSONArray();
							}
							final List<Long> friendIds = new ArrayList<>();
							for(int i = 0; i < jsonObject.length(); i++)
							{
								JSONObject e = jsonObject.optJSONObject(i);
								// Each friend id arrives as a string and is parsed to a long; a
								// missing or non-numeric id makes parseLong throw inside this
								// callback.
								friendIds.add(Long.parseLong(e.optString("id")));
							}

							// Sent before the leaderboard request and not awaited, so the footer
							// and the rows can fill in either order.
							fetchFriendsThatHasNotPlayedLatest(friendIds);

							QkApiWrapper.getInstance(SingleMonthlyQuizTopListActivity.this)
								.getFriendsQuizTopList(mQuiz.getStringId(), friendIds)
								.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(SingleMonthlyQuizTopListActivity.this)
								{
									@Override
									protected void onApiSuccess(JSONObject jsonObject)
									{

										initGUI();
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
										sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

										JSONArray topList = jsonObject.optJSONArray("toplist");
										List<TopListItem> items = new ArrayList<>();
										for(int i = 0; i < topList.length(); i++)
										{
											JSONObject e = topList.optJSONObject(i);
											try
											{
												items.add(new TopListItem("",
													QkGaeJsonHelper.userFromJson(e.optJSONObject("user")),
													sdf.parse(e.optString("finish_date")),
													e.optInt("score")));
											} catch(ParseException e1)
											{
												e1.printStackTrace();
											}
										}

										mTopListsubHeader.setText(getSubHeaderTitle());
										updateListView(items);

									}
								});

						}
					});
					Bundle mParameters = new Bundle();
					// Asks for up to 5000 friends in one response; no further pages are requested.
					mParameters.putString("limit", String.valueOf(5000));
					request.setParameters(mParameters);
					// Runs in the background, so loadContent returns before any friend id or
					// leaderboard row exists.
					request.executeAsync();
				} else
				{
					// Not connected to facebook
					fetchFriendsThatHasNotPlayedLatest(new ArrayList<Long>());

					// Don't need to call facebook since we don't have any access token

					QkApiWrapper.getInstance(this).getFriendsQuizTopList(mQuiz.getStringId(), new ArrayList<Long>()).enqueue(
						new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
						{
							@Override
							protected void onApiSuccess(JSONObject jsonObject)
							{

								// This parsing repeats the two callbacks above line for line, so
								// any change to row building has to be made in all three places.
								initGUI();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

								JSONArray topList = jsonObject.optJSONArray("toplist");
								List<TopListItem> items = new ArrayList<>();
								for(int i = 0; i < topList.length(); i++)
								{
									JSONObject e = topList.optJSONObject(i);
									try
									{
										items.add(new TopListItem("",
											QkGaeJsonHelper.userFromJson(e.optJSONObject("user")),
											sdf.parse(e.optString("finish_date")),
											e.optInt("score")));
									} catch(ParseException e1)
									{
										e1.printStackTrace();
									}
								}

								mTopListsubHeader.setText(getSubHeaderTitle());
								updateListView(items);
							}
						}
					);

				}

				break;
		}


	}

	/**
	 * Fetches friends who have not played the quiz by its numeric id; a response without a
	 * "friends" array counts as an empty list, which removes the whole footer section.
	 */
	private void fetchFriendsThatHasNotPlayedLatest(List<Long> friendIds)
	{
		QkApiWrapper.getInstance(this).getFriendsThatHasNotPlayedQuiz(mQuiz.getId(), friendIds).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
		{
			@Override
			protected void onApiSuccess(JSONObject jsonObject)
			{
				JSONArray friends = jsonObject.optJSONArray("friends");
				if(friends != null)
				{
					List<User> users = new ArrayList<>();
					for(int i = 0; i < friends.length(); i++)
					{
						users.add(QkGaeJsonHelper.userFromJson(friends.optJSONObject(i)));
					}

					populateFriendsThatHasNotPlayed(users);
				} else
				{
					populateFriendsThatHasNotPlayed(new ArrayList<User>());
				}

			}
		});

	}

	/**
	 * Builds the list chrome once per creation; the lazy getters run first because
	 * refreshUserStats and the header condition read mQuiz and mUser.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The time zone is set on the static formatter, so every creation sets it again for all
		// instances.
		SUBMISSION_FORMAT.setTimeZone(TimeZone.getTimeZone(getString(R.string.server_time_zone)));
		getQuiz();
		getViewMode();
		getLocalUser();
		fbLogger = FacebookLoggerDelegateProvider.newLogger(this);

		// headerWrapper ends up as the last footer and footerWrapper as the first header, despite
		// their names.
		LinearLayout headerWrapper = new LinearLayout(this);
		headerWrapper.setOrientation(LinearLayout.VERTICAL);

		View headerDivider = new View(this);
		headerWrapper.addView(headerDivider);

		LinearLayout footerWrapper = new LinearLayout(this);
		footerWrapper.setOrientation(LinearLayout.VERTICAL);

		View footerDivider = new View(this);
		footerWrapper.addView(footerDivider);

		// Add category stats footer
		ViewGroup statisticsFooter = (ViewGroup) getLayoutInflater().inflate(R.layout.statistics_footer, footerWrapper, false);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Gives the stats block 30 dp of space above it and 10 dp below it.
		layoutParams.topMargin = DpHelper.asIntPixels(30, this);
		layoutParams.bottomMargin = DpHelper.asIntPixels(10, this);
		footerWrapper.addView(statisticsFooter, layoutParams);

		View divider = new View(this);
		footerWrapper.addView(divider);

		final MonthlyQuizTopListAdapter adapter = new MonthlyQuizTopListAdapter(this);


		// Ranking and player count are narrowed to int to place the rank arrow on the stats meter.
		refreshUserStats(statisticsFooter.findViewById(R.id.statsMeterImageView),
			statisticsFooter.findViewById(R.id.stats_arrow),
			((TextView) statisticsFooter.findViewById(R.id.typefacedTextView2)),
			((TextView) statisticsFooter.findViewById(R.id.typefacedTextView3)),
			((TextView) statisticsFooter.findViewById(R.id.typefacedTextView1)),
			(int) mQuiz.getYourRanking(), (int) mQuiz.getNumberOfPlayers());
		statisticsFooter.findViewById(R.id.stats_container).setBackgroundResource(R.drawable.rectangle_rounded_corners);
		// The divider is taken out of the inflated footer because the block now has its own
		// rounded background.
		ViewHelper.removeFromParent(statisticsFooter.findViewById(R.id.stats_divider));

		int padding = DpHelper.asIntPixels(20, this);
		TextView categoryTitle = (TextView) statisticsFooter.findViewById(R.id.categoryStatTitle);
		categoryTitle.setTextSize(16f);
		categoryTitle.setTypeface(null, Typeface.BOLD);
		categoryTitle.setTextColor(0xEEFFFFFF);
		// 0xEEFFFFFF is almost fully opaque white; the 20 dp padding applies to all four sides of
		// the title.
		categoryTitle.setPadding(padding, padding, padding, padding);

		// List headers appear in the order they are added: stats block, then the optional
		// statistics button, then the spacer.
		listView.addHeaderView(footerWrapper);


		final RelativeLayout questionStatsContainer = new RelativeLayout(this);

		QkCellHelper.setBg(questionStatsContainer, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
		// Logs the entry event with the user id, then opens the per-question statistics screen for
		// this user and quiz.
		questionStatsContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Bundle params = new Bundle();
				params.putLong("user_id", mUser.getId());
				FacebookLoggerDelegateProvider.newLogger(SingleMonthlyQuizTopListActivity.this).logEvent("EVENT_MQ_QUESTION_STATISTICS_ENTERED", params);

				Intent intent = new Intent(SingleMonthlyQuizTopListActivity.this, MonthlyQuizQuestionStatisticsActivity.class);
				intent.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
				intent.putExtra(DatabaseHandler.KEY_GAME_ID, mQuiz.getId());
				startActivity(intent);
			}
		});

		LinearLayout questionStatsContent = new LinearLayout(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		questionStatsContent.setLayoutParams(lp);
		questionStatsContent.setOrientation(LinearLayout.HORIZONTAL);
		questionStatsContainer.addView(questionStatsContent);

		ImageView statsIcon = new ImageView(this);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.rightMargin = DpHelper.asIntPixels(10, this);
		lp1.gravity = Gravity.CENTER;
		statsIcon.setLayoutParams(lp1);
		statsIcon.setImageResource(R.drawable.game_completed_stats_button_stats_icon);

		CustomFontTextView customFontTextView = new CustomFontTextView(this, getString(R.string.font_name_bold));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.CENTER;
		customFontTextView.setLayoutParams(lp2);
		customFontTextView.setTextSize(16f);
		customFontTextView.setTextColor(0xFFFFFFFF);
		customFontTextView.setText(R.string.monthly_quiz_question_statistics);

		questionStatsContent.addView(statsIcon);
		questionStatsContent.addView(customFontTextView);

		// A 20 dp tall empty view used as a spacer between the headers and the rows.
		AbsListView.LayoutParams hdParam = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DpHelper.asIntPixels(20, this));

		View header = new View(this);
		header.setLayoutParams(hdParam);

		// The statistics button appears only when the user's answers carry a finish date, that is,
		// once the user has finished this quiz.
		if(mQuiz.getAnswers().getFinishDate() != null)
		{
			listView.addHeaderView(questionStatsContainer);
		}
		listView.addHeaderView(header);


		// Add dummy footer
		listView.addFooterView(headerWrapper);

		// Add players that has yet to finish this quiz
		mFriendsUnPlayedLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.monthly_quiz_friend_not_played_section, listView, false);
		mFriendUnPlayedContainer = (ViewGroup) mFriendsUnPlayedLayout.findViewById(R.id.friends_not_played_container);
		// Wires the section's toggle button to rotate and to animate the friends container's
		// height.
		setToggleAnimation(mFriendsUnPlayedLayout, mFriendUnPlayedContainer, R.id.toggle_friends_not_played);
		listView.addFooterView(mFriendsUnPlayedLayout);


		// Every header and footer is added before setAdapter, which older ListView versions
		// require.
		topListAdapter = adapter;
		listView.setAdapter(topListAdapter);


	}

	/**
	 * Renders one row per friend with avatar, name and an invite button; an empty list removes the
	 * footer from the list for good instead of hiding it.
	 */
	private void populateFriendsThatHasNotPlayed(List<User> users)
	{
		if(users.size() == 0)
		{
			listView.removeFooterView(mFriendsUnPlayedLayout);
			return;
		}
		// Clears old rows so that a repeated response does not add the same friends twice.
		mFriendUnPlayedContainer.removeAllViews();

		mFriendsUnPlayedLayout.setVisibility(View.VISIBLE);

		for(final User friend : users)
		{

			RelativeLayout friendUnplayed = new RelativeLayout(SingleMonthlyQuizTopListActivity.this);
			final int padding = DpHelper.asIntPixels(5, SingleMonthlyQuizTopListActivity.this);
			friendUnplayed.setPadding(padding, padding, padding, padding);
			friendUnplayed.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			ImageView avatarImageView = new ImageView(SingleMonthlyQuizTopListActivity.this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.rightMargin = padding;
			avatarImageView.setLayoutParams(lp);
			AvatarFactory.setAvatarForUser(SingleMonthlyQuizTopListActivity.this, avatarImageView, friend, false, null);

			// The avatar needs an id so the name can use a RIGHT_OF rule against it.
			int avatarImageId = ViewHelper.generateViewId();
			avatarImageView.setId(avatarImageId);

			CustomFontTextView nameText = new CustomFontTextView(this, getString(R.string.font_name));
			nameText.setTextColor(0xFFFFFFFF);
			nameText.setText(friend.getName());
			nameText.setTextSize(16f);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			lp1.addRule(RelativeLayout.RIGHT_OF, avatarImageId);
			nameText.setLayoutParams(lp1);

			CustomFontTextView inviteToQuiz = new CustomFontTextView(SingleMonthlyQuizTopListActivity.this, getString(R.string.font_name));
			inviteToQuiz.setGravity(Gravity.CENTER);
			inviteToQuiz.setTextColor(0xFFFFFFFF);
			inviteToQuiz.setTextSize(16f);
			inviteToQuiz.setText(R.string.monthly_quiz_invite_friend_to_quiz);
			inviteToQuiz.setId(ViewHelper.generateViewId());
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			inviteToQuiz.setLayoutParams(lp2);
			// Measuring with no limits gives the text's natural width, which sizes the button
			// below.
			inviteToQuiz.measure(0, 0);

			final CustomFontTextView inviteSuccess = new CustomFontTextView(SingleMonthlyQuizTopListActivity.this, getString(R.string.font_name));
			inviteSuccess.setVisibility(View.VISIBLE);
			inviteSuccess.setTextColor(0xAAFFFFFF);
			inviteSuccess.setText(R.string.monthly_quiz_invited);
			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp4.addRule(RelativeLayout.CENTER_VERTICAL);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp4.rightMargin = DpHelper.asIntPixels(10, SingleMonthlyQuizTopListActivity.this);
			inviteSuccess.setLayoutParams(lp4);
			// The "invited" label keeps its layout space but is scaled to zero at once, ready to
			// grow in over the button after a successful invite.
			inviteSuccess.animate().setDuration(0).scaleX(0).scaleY(0).start();

			final RelativeLayout inviteFriend = new RelativeLayout(this);

			inviteFriend.setBackgroundResource(R.drawable.mq_invite_button_selector);

			// The button width is the text width plus 5 dp on each side; for example, 80 px of
			// text with 10 px padding gives a 100 px button.
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(inviteToQuiz.getMeasuredWidth() + 2 * padding, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.CENTER_VERTICAL);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.rightMargin = DpHelper.asIntPixels(10, this);
			inviteFriend.setPadding(padding, 0, padding, 0);
			inviteFriend.setLayoutParams(lp3);

			final ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
			spinner.setVisibility(View.VISIBLE);
			// The spinner stays visible for layout but starts fully transparent, and is only faded
			// in while a request runs.
			spinner.animate().alpha(0).setDuration(0).start();
			RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL);
			spinner.setLayoutParams(spinnerParams);

			spinner.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

			final AggregatedMonthlyQuizTopListActivity.WidthAnimation animation = new AggregatedMonthlyQuizTopListActivity.WidthAnimation(inviteFriend);
			spinner.measure(0, 0);
			// The width animation is given the spinner's measured width plus padding as extra
			// width, and the same instance is started again when the request ends.
			animation.plusWidth(spinner.getMeasuredWidth() + padding);
			animation.setDuration(250);

			inviteFriend.addView(spinner);
			inviteFriend.setTag(false);
			inviteFriend.addView(inviteToQuiz);
			inviteFriend.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{


					// The button is disabled on the first tap and enabled again about 550 ms after
					// the request ends, so taps in between send no second invite.
					if(v.isEnabled())
					{
						v.setEnabled(false);
						inviteFriend.startAnimation(animation);
						spinner.animate().alpha(1).setDuration(250).start();
						QkApiWrapper.getInstance(SingleMonthlyQuizTopListActivity.this).inviteFriendsToQuiz(mQuiz.getId(), Collections.singletonList(friend.getId())).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(SingleMonthlyQuizTopListActivity.this)
						{
							// Set only in onApiSuccess and read in the delayed onFinish work to
							// decide whether the button swaps to the "invited" label.
							boolean success = false;

							@Override
							protected void onApiSuccess(JSONObject jsonObject)
							{
								Bundle params = new Bundle();
								params.putLong("inviter_user_id", mUser.getId());
								params.putLong("invitee_user_id", friend.getId());
								fbLogger.logEvent("EVENT_INVITE_FRIEND_TO_MQ", params);


								success = true;
							}

							@Override
							protected void onFinish()
							{
								super.onFinish();


								// Timer tasks run off the UI thread, hence runOnUiThread; after
								// 250 ms the spinner fades out and the width animation runs again,
								// then after 300 ms more the button is enabled and the timer
								// thread is ended.
								final Timer timer = new Timer();
								timer.schedule(new TimerTask()
								{
									@Override
									public void run()
									{
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												inviteFriend.startAnimation(animation);
												spinner.animate().alpha(0).setDuration(250).start();

												if(success)
												{
													// v is the tapped invite button; on success it
													// shrinks to nothing while the "invited" label grows
													// in with a slight overshoot.
													v.animate().scaleX(0).scaleY(0).setDuration(250).start();
													inviteSuccess.animate().setInterpolator(new OvershootInterpolator()).scaleX(1).scaleY(1).setDuration(250).start();
												}

												timer.schedule(new TimerTask()
												{
													@Override
													public void run()
													{
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																v.setEnabled(true);
																timer.cancel();
															}
														});
													}
												}, 300);
											}
										});

									}
								}, 250);


							}
						});
					}
				}
			});

			friendUnplayed.addView(avatarImageView);
			friendUnplayed.addView(nameText);
			friendUnplayed.addView(inviteFriend);
			friendUnplayed.addView(inviteSuccess);

			mFriendUnPlayedContainer.addView(friendUnplayed);
		}
	}

	/**
	 * Binds a rotate-and-resize toggle to the button with toggleButtonId; the button's Boolean tag
	 * tracks the arrow's angle and heightAnimation.toggled tracks the container.
	 */
	private void setToggleAnimation(ViewGroup containerThatWillGetOnClickListener, final ViewGroup viewGroupThatWillBeToggled, int toggleButtonId)
	{
		final View oriContainer = containerThatWillGetOnClickListener.findViewById(R.id.monthly_quiz_toggle_container);
		final Animation rotateAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		final Animation rotateBack = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		final AggregatedMonthlyQuizTopListActivity.HeightAnimation heightAnimation = new AggregatedMonthlyQuizTopListActivity.HeightAnimation(viewGroupThatWillBeToggled);
		heightAnimation.setDuration(350);
		heightAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				oriContainer.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// toggled is flipped right after the animation starts, so by the time it ends the
				// flag already holds the new state: rounded corners when set, top-only rounding
				// when not.
				if(heightAnimation.toggled)
				{
					oriContainer.setBackgroundResource(R.drawable.rectangle_rounded_corners);
				} else
				{
					oriContainer.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
				}

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		rotateAnim.setDuration(350);
		// Fill-after keeps the arrow at 180 or 0 degrees once the rotation ends, instead of
		// snapping back.
		rotateAnim.setFillAfter(true);
		rotateAnim.setFillEnabled(true);
		rotateBack.setDuration(350);
		rotateBack.setFillAfter(true);
		rotateBack.setFillEnabled(true);
		containerThatWillGetOnClickListener.findViewById(toggleButtonId).setTag(false);
		containerThatWillGetOnClickListener.findViewById(toggleButtonId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag starts as false, so the first tap rotates 0 to 180 and the next one
				// rotates back.
				if((Boolean) v.getTag())
				{
					v.startAnimation(rotateBack);
				} else
				{
					v.startAnimation(rotateAnim);
				}

				v.setTag(!(Boolean) v.getTag());
				viewGroupThatWillBeToggled.startAnimation(heightAnimation);
				heightAnimation.toggled = !heightAnimation.toggled;
			}
		});
	}

	/**
	 * Places the stats meter image at 80% of the usable width, centred, and moves the arrow along
	 * it by rank so that rank 1 sits at the right end and the last rank at the left.
	 */
	private void refreshUserStats(final View inSignpost, final View arrowToSignpost, TextView maxRating, TextView minRating, TextView avgRating, int rank, int numberOfPlayers)
	{
		final RelativeLayout.LayoutParams inSignpostParams = (RelativeLayout.LayoutParams) inSignpost.getLayoutParams();
		final RelativeLayout.LayoutParams maxLabelParams = (RelativeLayout.LayoutParams) maxRating.getLayoutParams();
		final RelativeLayout.LayoutParams minLabelParams = (RelativeLayout.LayoutParams) minRating.getLayoutParams();
		final RelativeLayout.LayoutParams avgLabelParams = (RelativeLayout.LayoutParams) arrowToSignpost.getLayoutParams();

		// Usable width is the screen width minus twice the side margin and twice the rectangle
		// padding.
		final int padding = (int) (getResources().getDimension(R.dimen.qk_side_margin) * 2) + (int) (getResources().getDimension(R.dimen.qk_rectangle_padding) * 2);
		final int imageWidth = (int) ((screenWidth - padding) * 0.8f);
		// For example, a 1080 px screen with 120 px of padding leaves 960 px, so the image is 768
		// px wide with 96 px on its left.
		final int leftPadding = (int) ((screenWidth - padding - imageWidth) / 2f);

		inSignpostParams.width = imageWidth;
		// The height follows from the width divided by the aspect ratio FeoGraphicsHelper reports
		// for the meter drawable.
		inSignpostParams.height = (int) (inSignpostParams.width * (1f / FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));

		inSignpostParams.setMargins(leftPadding, 0, 0, 0);

		int labelPadding = leftPadding / 2;

		// The fraction uses players plus one, so only the clamps below reach the ends: rank 3 of 9
		// gives 3/10 = 0.3.
		double perc = rank / ((double) numberOfPlayers + 1.0);

		if(rank == 1)
			perc = 0;
		else if(rank == numberOfPlayers)
			perc = 1.0;

		double val = (1.0 - perc);

		// The arrow is centred on the point val × imageWidth; for rank 3 of 9, val 0.7 × 768 gives
		// 537, so a 40 px arrow gets a margin of 96 − 20 + 537 = 613 px.
		int arrowPadding = (int) (leftPadding - avgLabelParams.width / 2f + Math.floor(val * imageWidth));

		maxLabelParams.setMargins(labelPadding, 0, 0, 0);
		minLabelParams.setMargins(0, 0, labelPadding, 0);
		avgLabelParams.setMargins(arrowPadding, 0, 0, 0);
		inSignpost.setLayoutParams(inSignpostParams);
		maxRating.setLayoutParams(maxLabelParams);
		minRating.setLayoutParams(minLabelParams);
		// The right label shows 1 and the left label the player count, matching the arrow moving
		// right as rank improves; the middle label shows the user's rank.
		minRating.setText(String.valueOf(1));
		maxRating.setText(String.valueOf(numberOfPlayers));
		avgRating.setText(String.valueOf(rank));
		arrowToSignpost.setLayoutParams(avgLabelParams);
		arrowToSignpost.setVisibility(View.VISIBLE);

	}

	/**
	 * Ignores the intent and always sets and returns VIEW_FRIENDS.
	 */
	private int getViewMode()
	{
		mView = VIEW_FRIENDS;
		return mView;
	}

	/**
	 * Loads the user once from the local database using the user id extra, which defaults to 0.
	 */
	private User getLocalUser()
	{
		if(mUser == null)
		{
			mUser = new DatabaseHandler(this).getUser(getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0));
		}
		return mUser;
	}

	/**
	 * Loads the quiz by its "quiz_id" extra; a null result is not cached, so the lookup runs again
	 * on the next call.
	 */
	private QkMonthlyQuiz getQuiz()
	{
		if(mQuiz == null)
		{
			gameId = getIntent().getLongExtra("quiz_id", 0);
			mQuiz = QkMonthlyQuiz.getSingle(this, gameId);
		}
		return mQuiz;
	}

	/**
	 * Caches the views of one leaderboard row; it is stored as the row's tag so recycled rows skip
	 * the lookups.
	 */
	private class ViewHolder
	{
		final TextView posTextView;
		final TextView ratingTextView;
		final TextView nameTextView;
		final TextView nameSubTextView;
		final ImageView imageView;
		final ImageView avatar;

		ViewHolder(TextView posTextView, TextView ratingTextView, TextView nameTextView, TextView nameSubTextView, ImageView imageView, ImageView avatar)
		{
			this.posTextView = posTextView;
			this.ratingTextView = ratingTextView;
			this.nameTextView = nameTextView;
			this.nameSubTextView = nameSubTextView;
			this.imageView = imageView;
			this.avatar = avatar;
		}
	}

	private class MonthlyQuizTopListAdapter extends TopListAdapter
	{

		public MonthlyQuizTopListAdapter(Activity activity)
		{
			super(activity);
		}

		/**
		 * New rows are inflated by the base adapter, then changed once so that a medal image is
		 * layered over the position text; recycled rows are only rebound.
		 */
		@Override
		public View getView(int position, View rv, ViewGroup parent)
		{
			final int padding = DpHelper.asIntPixels(20, SingleMonthlyQuizTopListActivity.this);
			final int iPadding = DpHelper.asIntPixels(3, SingleMonthlyQuizTopListActivity.this);

			if(rv == null)
			{
				rv = super.getView(position, null, parent);
				rv.setPadding(padding, iPadding, padding, iPadding);
				// Both filler views are taken out of the inflated row before the position text is
				// rewrapped.
				ViewHelper.removeFromParent(rv.findViewById(R.id.stupid_ass_filler));
				ViewHelper.removeFromParent(rv.findViewById(R.id.stupid_ass_filler_2));

				final ViewGroup wrapper = new RelativeLayout(SingleMonthlyQuizTopListActivity.this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				wrapper.setLayoutParams(lp);

				TextView pos = (TextView) rv.findViewById(R.id.posText);
				TextView usernameText = (TextView) rv.findViewById(R.id.usernameText);
				TextView scoreText = (TextView) rv.findViewById(R.id.scoreText);
				TextView usernameSubText = (TextView) rv.findViewById(R.id.usernameSubText);

				final ViewGroup posContainer = (ViewGroup) pos.getParent();


				ImageView medalImageView = new ImageView(SingleMonthlyQuizTopListActivity.this);

				ImageView avatar = (ImageView) rv.findViewById(R.id.avatarImage);

				RelativeLayout.LayoutParams posTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				posTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				RelativeLayout.LayoutParams medalParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				medalParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				// Index of the position text within its parent, so the wrapper can take its place
				int aInt = posContainer.indexOfChild(pos);

				usernameSubText.setVisibility(View.VISIBLE);
				posContainer.removeView(pos);
				medalImageView.setLayoutParams(posTextParams);
				medalImageView.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
				wrapper.addView(pos, medalParams);
				wrapper.addView(medalImageView);
				// The wrapper is inserted at the position text's old index, so the row's layout
				// order does not change.
				posContainer.addView(wrapper, aInt);

				rv.setTag(new ViewHolder(pos, scoreText, usernameText, usernameSubText, medalImageView, avatar));
			}

			ViewHolder viewHolder = (ViewHolder) rv.getTag();

			// Single rows are checked first because position 0 would also count as the last row; a
			// single row gets all corners rounded and 20 dp above and below.
			if(listItems.size() == 1)
			{
				rv.setBackgroundResource(R.drawable.rectangle_rounded_corners);
				rv.setPadding(rv.getPaddingLeft(), padding, rv.getPaddingRight(), padding);
			} else if(position == listItems.size() - 1)
			{
				rv.setPadding(rv.getPaddingLeft(), iPadding, rv.getPaddingRight(), padding);
				rv.setBackgroundResource(R.drawable.rectangle_bottom_rounded_corners);
			} else if(position == 0)
			{
				rv.setBackgroundResource(R.drawable.rectangle_top_rounded_corners);
				rv.setPadding(rv.getPaddingLeft(), padding, rv.getPaddingRight(), iPadding);
			} else
			{
				rv.setBackgroundResource(R.drawable.rectangle_no_rounded_corners);
				rv.setPadding(rv.getPaddingLeft(), iPadding, rv.getPaddingRight(), iPadding);
			}

			TopListItem topListItem = listItems.get(position);
			AvatarFactory.setAvatarForUser(SingleMonthlyQuizTopListActivity.this, viewHolder.avatar, topListItem.getOpponent(), false, null);
			viewHolder.nameTextView.setText(topListItem.getOpponent().getName());
			viewHolder.ratingTextView.setText(String.valueOf(topListItem.getScore()));
			// Hidden on every bind, although the one-time setup above makes it visible.
			viewHolder.nameSubTextView.setVisibility(View.GONE);
			// Positions 0 to 2 show gold, silver and bronze medals and hide the number without
			// removing its space; later rows show position + 1, so position 3 reads "4".
			switch(position)
			{
				case 0:
					viewHolder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_gold_medal);
					// Moves the medal down by 1.5 dp.
					viewHolder.imageView.setTranslationY(DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
					viewHolder.posTextView.setVisibility(View.INVISIBLE);
					viewHolder.imageView.setVisibility(View.VISIBLE);
					break;
				case 1:
					viewHolder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_silver_medal);
					viewHolder.imageView.setTranslationY(DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
					viewHolder.posTextView.setVisibility(View.INVISIBLE);
					viewHolder.imageView.setVisibility(View.VISIBLE);
					break;
				case 2:
					// Bronze Medal
					viewHolder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
					viewHolder.imageView.setTranslationY(DpHelper.asIntPixels(1.5f, SingleMonthlyQuizTopListActivity.this.getContext()));
					viewHolder.posTextView.setVisibility(View.INVISIBLE);
					viewHolder.imageView.setVisibility(View.VISIBLE);
					break;
				default:
					viewHolder.posTextView.setText(String.valueOf(position + 1));
					viewHolder.posTextView.setVisibility(View.VISIBLE);
					viewHolder.imageView.setVisibility(View.INVISIBLE);
			}
			return rv;
		}
	}
}
