/*
 * Shows the user's game statistics as a header, a list of matches, a ranking meter and a pie
 * chart. onCreate inflates the header and footer, attaches them to the list, hides all three and
 * requests the data through AccountService.fetchStatistics with a StatisticsLoadCallback.
 * showStatistics then fills the texts, places the ranking arrow by rank out of total players,
 * caches a nonzero rank in SharedPreferences, adds the chart and shows the list. showStatistics
 * uses the views and adapter set up in onCreate, so it must run after onCreate.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.c.AccountService;
import se.brisatra.quizkampen.d.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.f.ChartSlice;
import se.brisatra.quizkampen.f.Statistics;
import se.brisatra.quizkampen.f.User;
import se.brisatra.quizkampen.views.AvatarLoader;
import se.brisatra.quizkampen.views.PieChartView;

public class StatisticsActivity extends BaseActivity {
	Activity activity;
	User user;

	private DatabaseHelper databaseHelper;
	private TextView rating, averageText, usernameText, playedGamesText, lossesText, winsText, drawsText, allCorrectText;
	private Statistics statistics;
	private RelativeLayout matchStatisticsLayout, statsArrow;
	private LinearLayout headerView, footerView;
	private ImageView statsMeter;
	private TypefacedTextView rankingValueText, rankingText, scoreText;
	private StatisticsAdapter statisticsAdapter;
	ArrayList<StatisticsMatch> matches = new ArrayList<StatisticsMatch>();

	private ListView listView;




	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;

		databaseHelper = new DatabaseHelper(this);

		Bundle extras = getIntent().getExtras();

		// The intent must carry EXTRA_USER_ID; a missing key gives 0.
		long userId = extras.getLong(DatabaseHelper.EXTRA_USER_ID);
		user = databaseHelper.getUser(userId);

		this.setContentView(R.layout.statistics);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with no parent so they can be attached to the list as header and footer.
		headerView = (LinearLayout) inflater.inflate(R.layout.statistics_header, null, false);
		footerView = (LinearLayout) inflater.inflate(R.layout.statistics_footer, null, false);

		usernameText = (TextView)headerView.findViewById(R.id.usernameText);
		usernameText.setText(user.getUsername());

		playedGamesText = (TextView)headerView.findViewById(R.id.numberOfPlayedGamesValueText);
		rating = (TextView)headerView.findViewById(R.id.ratingValueText);
		winsText = (TextView)headerView.findViewById(R.id.winsValueText);
		drawsText = (TextView)headerView.findViewById(R.id.drawsValueText);
		lossesText = (TextView)headerView.findViewById(R.id.lossesValueText);
		allCorrectText = (TextView)headerView.findViewById(R.id.allCorrectValueText);
		averageText = (TextView)headerView.findViewById(R.id.averageValueText);


		statsMeter = (ImageView)footerView.findViewById(R.id.statsMeterImageView);
		matchStatisticsLayout = (RelativeLayout)footerView.findViewById(R.id.matchStatistics);
		statsArrow = (RelativeLayout)footerView.findViewById(R.id.stats_arrow);
		rankingValueText = (TypefacedTextView)footerView.findViewById(R.id.typefacedTextView1);
		rankingText = (TypefacedTextView)footerView.findViewById(R.id.typefacedTextView2);
		scoreText = (TypefacedTextView)footerView.findViewById(R.id.typefacedTextView3);



		activity = this;


		AvatarLoader.loadAvatar(this, (ImageView)headerView.findViewById(R.id.avatarImage), user);

		listView = (ListView) findViewById(R.id.listView);
		// Header and footer are added before setAdapter, which older Android versions require.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);	

		// Everything stays hidden until showStatistics has data to show.
		headerView.setVisibility(LinearLayout.GONE);
		footerView.setVisibility(LinearLayout.GONE);
		listView.setVisibility(LinearLayout.GONE);

		AccountService.getInstance(activity).fetchStatistics(activity, new StatisticsLoadCallback(this));

		statisticsAdapter = new StatisticsAdapter(this, new ArrayList<StatisticsMatch>(), user, databaseHelper);
		listView.setAdapter(statisticsAdapter);

		matchStatisticsLayout.setOnClickListener(new MatchStatisticsListener(this));
	}


	/**
	 * Groups the decimal digits in threes with spaces, working from the right; three digits or
	 * fewer come back unchanged. For 1234567 the loop takes "567", then "234" to give "234 567",
	 * then start drops below 0, is clamped to 0 and ends the loop with "1 234 567".
	 */
	private static String formatNumber(int number) {
		String score = "" + number;
		String scoreString = "";
		if (score.length() > 3) {
			int currentLength = score.length();
			boolean flag = true;
			boolean first = true;
			while (flag) {
				int start = currentLength - 3;
				if (start <= 0) {
					start = 0;
					flag = false;
				}
				String space = " ";
				// The first chunk taken, the rightmost one, gets no trailing space.
				if (first) {
					space = "";
					first = false;
				}

				scoreString = String.format("%s%s%s", score.substring(start, currentLength), space, scoreString);
				currentLength = start;
			}
		} else {
			scoreString = score;
		}
		return scoreString;
	}

	public final void showStatistics(Statistics statistics){
		

		this.statistics = statistics;
		headerView.setVisibility(LinearLayout.VISIBLE);
		footerView.setVisibility(LinearLayout.VISIBLE);
		
		// The adapter created in onCreate receives the fetched matches.
		statisticsAdapter.setMatches(statistics.getMatches());

		String gamesTitle = this.getResources().getString(R.string.general_n_unit);
		playedGamesText.setText(statistics.getPlayedGamesText(gamesTitle));
		allCorrectText.setText(statistics.getAllCorrectText(gamesTitle));
		lossesText.setText(statistics.getLossesText());
		winsText.setText(statistics.getWinsText());
		drawsText.setText(statistics.getDrawsText());
		rating.setText(String.valueOf(statistics.getRating()));
		String scoreTitle = this.getResources().getString(R.string.score_unit);
		averageText.setText(statistics.getAverageText(scoreTitle));

		int width = activity.getResources().getDisplayMetrics().widthPixels;

		ViewGroup.LayoutParams p = statsMeter.getLayoutParams();
		RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)rankingText.getLayoutParams();
		RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)scoreText.getLayoutParams();
		RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams)statsArrow.getLayoutParams();

		// The meter spans 60% of the screen width from 20% to 80%. The total text is centred on
		// the 20% mark by subtracting half its width, and the score text starts at 80%.
		int leftMargin = (int) (width * 0.2);
		int leftMargin2 = leftMargin - p2.width/2;
		int leftMargin3 = (int) (width * 0.8);

		int score = statistics.getRanking();


		// A rank of 0 counts as unknown, so the last cached rank is used, or 0 if none was stored.
		if (score == 0) {
			// fetch score from cache

			SharedPreferences settings = this.getSharedPreferences("KEY_CACHED_RANKING", 0);
			score = settings.getInt("KEY_CACHED_RANKING", 0);

		} else {
			// update cache
			SharedPreferences settings = this.getSharedPreferences("KEY_CACHED_RANKING", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("KEY_CACHED_RANKING", score);
			editor.commit();
		}


		// A better rank puts the arrow further right. With a 1000 px screen, rank 250 of 1000
		// gives 0.25, then 0.75, then 1000*0.6*0.75+200 = 650 px. The arrow is then offset by half
		// its width to centre it there.
		double scorePrecentage = (double)score / (double)statistics.getTotalPlayers();
		double totalPrecentage = 1 - scorePrecentage;


		double topMargin = (width * (0.6) * totalPrecentage) + leftMargin;

		double leftMargin4 = topMargin - p4.width / 2.0;

		int leftImageViewLayoutWidth = (int) (width * 0.60);

		p.width = leftImageViewLayoutWidth;

		p2.setMargins(leftMargin2, 0, 0, 0);
		p3.setMargins(leftMargin3, 0, 0, 0);
		p4.setMargins((int)leftMargin4, 0, 0, 0);

		statsMeter.setLayoutParams(p);
		rankingText.setLayoutParams(p2);
		scoreText.setLayoutParams(p3);


		// rankingText shows the formatted total player count and rankingValueText the formatted
		// rank; formatNumber is static even though it is called through this.
		String totalScoreString = this.formatNumber(statistics.getTotalPlayers());
		String rankingScoreString = this.formatNumber(score);
		this.rankingText.setText(totalScoreString);

		// When no rank is known, even from cache, the rank text is blank and the arrow is hidden.
		if (score == 0){
			rankingScoreString = "";
		}
		rankingValueText.setText(rankingScoreString);

		statsArrow.setLayoutParams(p4);


		statsArrow.setVisibility(RelativeLayout.VISIBLE);
		if (score == 0) {
			statsArrow.setVisibility(RelativeLayout.GONE);
		}


		Resources r = this.getResources();

		// Three slices, red, blue and green, each take their value from Statistics in that order.
		ChartSlice slice1 = new ChartSlice(statistics.getRedChartValue(), r.getColor(R.color.red));
		ChartSlice slice2 = new ChartSlice(statistics.getBlueChartValue(), r.getColor(R.color.blue));
		ChartSlice slice3 = new ChartSlice(statistics.getGreenChartValue(), r.getColor(R.color.green));

		ArrayList<ChartSlice> slices = new ArrayList<ChartSlice>();
		slices.add(slice1);
		slices.add(slice2);
		slices.add(slice3);

		LinearLayout v = (LinearLayout) this.findViewById(R.id.PieChart_layout);

		PieChartView pieChartView = new PieChartView(this, slices);

		pieChartView.setVisibility(View.VISIBLE);
		// Each call adds a new chart view to this layout.
		v.addView(pieChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


		// The list is shown only once everything above is filled in.
		listView.setVisibility(LinearLayout.VISIBLE);

	}



}
