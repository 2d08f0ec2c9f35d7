/*
 * Shows a user's statistics screen: it loads the user from the database by the id passed in the
 * launching intent, builds a list with a stats header, per-category rows and a footer, and keeps
 * it hidden until the server replies. `loadStats` requests the stats asynchronously, and on
 * success `refreshStats` stores them, fills the category adapter and calls `refreshUserStats`,
 * which writes the totals, positions the ranking meter and adds the win/draw/loss pie chart. Views
 * are looked up once in `onCreate`, so `refreshStats` relies on `onCreate` having run first. The
 * last non-zero ranking is kept in shared preferences and reused when the server reports 0.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.BasicListAdapter;
import se.brisatra.quizkampen.adapters.BasicListData;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkCommonJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsActivity extends QkBackgroundActivity{
    /**
     * Used both as the shared preferences file name and as the key inside it.
     */
    private static final String KEY_CACHED_RANKING = "KEY_CACHED_RANKING";
    private ImageView statsmeterImageView;
    private RelativeLayout statsArrowRelativeLayout;

    private CustomFontTextView topPlayerNumber;
    private CustomFontTextView currentPlayerNumber;
    private CustomFontTextView bottomPlayerNumber;

    private TextView nPlayedGamesTextView;

    private TextView avgPointsTextView;

    private TextView nPerfectGameTextView;
    private TextView nWonGamesTextView;
    private TextView nLostGamesTextView;
    private TextView nTiedGamesTextView;

    private TextView ratingTextView;
    private TextView lifelineRatingTextView;

    private TextView usernameTextView;
    private TextView mEnterpriseSubmittedQuestionsTextView;

    private Activity activity;
    private DatabaseHandler dbHandler;
    private QkUserStats stats;


    private LinearLayout statHeader;
    private LinearLayout statFooter;
    private ListView listView;

    StatisticsAdapter statisticsAdapter;

    private User user;
    ArrayList<String> categories = new ArrayList<>();

    /**
     * Header and footer layouts may differ between products, so a view is searched in the header
     * first and then the footer; the result is null if neither has the id.
     */
    private View findViewWithFallback(@IdRes int id){
        View foundView = statHeader.findViewById(id);
        if(foundView == null) foundView = statFooter.findViewById(id);
        return foundView;
    }
    /**
     * Groups digits in threes from the right, separated by spaces. For 1234567: "567", then "234
     * 567", then the remaining "1" gives "1 234 567"; numbers of three or fewer digits are
     * returned unchanged.
     */
    private String formatNumber(int nbr){
        String nbrStr = nbr + "";
        String result = "";
        if(nbrStr.length() > 3){
            int len = nbrStr.length();
            boolean isAtStart = true;
            boolean insertDelimiter = true;
            while(insertDelimiter){
                int newLen = len - 3;
                // Once fewer than three digits remain, this takes the leading group and ends the
                // loop.
                if(newLen <= 0){newLen = 0; insertDelimiter = false;}
                result = String.format(Locale.ENGLISH, "%s%s%s", nbrStr.substring(newLen, len), isAtStart? "" : " ", result);
                len = newLen; isAtStart = false;
            }
        } else{
            result = nbrStr;
        }
        return result;
    }

    private int getCachedRanking(){
        SharedPreferences prefs = getSharedPreferences(KEY_CACHED_RANKING, MODE_PRIVATE);
        // 0 is also the value the server uses for "no ranking", so an empty cache means no ranking
        // is shown.
        return prefs.getInt(KEY_CACHED_RANKING, 0); // 0 is default
    }

    private void setCachedRanking(int freq) {
        SharedPreferences prefs = getSharedPreferences(KEY_CACHED_RANKING, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(KEY_CACHED_RANKING, freq);
        edit.commit();
    }

    /**
     * Must run only after `stats` is set; `refreshStats` sets it first.
     */
    private void refreshUserStats(){
        Resources resources = this.getResources();
        String nUnitString = resources.getString(R.string.general_n_unit);
        nPlayedGamesTextView.setText(stats.getnGamesPlayedString(nUnitString));
        nPerfectGameTextView.setText(stats.getnPerfectGamesString(nUnitString));
        nLostGamesTextView.setText(stats.getLossPercentString());
        nWonGamesTextView.setText(stats.getWinPercentString());
        nTiedGamesTextView.setText(stats.getDrawPercentString());

        // For this product the main rating field shows the lifeline rating instead, and the
        // separate lifeline row is hidden in `onCreate`.
        if(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL){
            ratingTextView.setText(String.valueOf(stats.getRatingLifeline()));
        } else{
            ratingTextView.setText(String.valueOf(stats.getRating()));
            lifelineRatingTextView.setText(String.valueOf(stats.getRatingLifeline()));
        }

        String gameText = resources.getString(R.string.score_unit);
        String avgPointsString = stats.getMeanPointsString(gameText);
        avgPointsTextView.setText(avgPointsString);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;

        // The ranking meter is laid out for every product except the enterprise one.
        if(ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE){
            RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) statsmeterImageView.getLayoutParams();
            RelativeLayout.LayoutParams mLayoutParamsBottomPlayerNumber = (RelativeLayout.LayoutParams) bottomPlayerNumber.getLayoutParams();
            RelativeLayout.LayoutParams mLayoutParamsTopPlayerNumber = (RelativeLayout.LayoutParams) topPlayerNumber.getLayoutParams();
            RelativeLayout.LayoutParams mLayoutParamsStatsArrow = (RelativeLayout.LayoutParams) statsArrowRelativeLayout.getLayoutParams();

            int ranking = stats.getRanking();
            int nUsers = stats.getnUsers();

            // A ranking of 0 falls back to the last cached value; any other value replaces the
            // cache.
            if (ranking == 0){
                ranking = getCachedRanking();
            } else{
                setCachedRanking(ranking);
            }

            // Margins on both sides of the screen plus the rectangle padding on both sides are
            // subtracted before sizing the meter.
            int screenMargin = (int)(2*getResources().getDimension(R.dimen.qk_side_margin));
            screenMargin += (int)(2*getResources().getDimension(R.dimen.qk_rectangle_padding));
            // The meter takes 80% of the free width and is centred. For example, with a 1080-pixel
            // screen and 80 pixels of margins, the free width is 1000, the meter is 800 wide, and
            // the side margin is 100.
            int desiredWidth = (int)((screenWidth - screenMargin) * 0.8f);
            int desiredSideMargin = (int)((screenWidth - screenMargin - desiredWidth) / 2.f);

            mLayoutParams.width = desiredWidth;
            // The height keeps the drawable's aspect ratio, so an aspect ratio of 4 on an 800-wide
            // meter gives a height of 200.
            mLayoutParams.height = (int)(mLayoutParams.width * (1f/FeoGraphicsHelper.getAspectRatio(this, R.drawable.stats_meter)));
            ViewHelper.setMarginCompat(this, mLayoutParams,  desiredSideMargin, 0, 0, 0);
            // Better rankings sit further along the meter. With ranking 250 of 1000 users and
            // width 800, the offset is (1 - 0.25) * 800 = 600.
            double offset = Math.floor((1-((double)ranking)/nUsers)  * desiredWidth);
            // Half the arrow's width is subtracted so the arrow's centre, not its edge, lands on
            // the offset point.
            int rankingMargin = (int)(desiredSideMargin - mLayoutParamsStatsArrow.width / 2.f  + offset);
            int playerNbrSpacing = desiredSideMargin / 2;

            ViewHelper.setMarginCompat(this, mLayoutParamsBottomPlayerNumber, playerNbrSpacing, 0, playerNbrSpacing, 0);
            ViewHelper.setMarginCompat(this, mLayoutParamsTopPlayerNumber, playerNbrSpacing, 0, playerNbrSpacing, 0);

            // In right-to-left layouts the same distance is applied as an end margin, so the arrow
            // mirrors correctly.
            if(FeoGraphicsHelper.isRTL(this)){
                ViewHelper.setMarginCompat(this, mLayoutParamsStatsArrow, 0, 0, rankingMargin, 0);
            } else{
                ViewHelper.setMarginCompat(this, mLayoutParamsStatsArrow, rankingMargin, 0, 0, 0);
            }

            statsmeterImageView.setLayoutParams(mLayoutParams);
            if(ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL){
                int color = Color.parseColor("#000000");
                statsmeterImageView.setColorFilter(color);
            }

            bottomPlayerNumber.setLayoutParams(mLayoutParamsBottomPlayerNumber);
            topPlayerNumber.setLayoutParams(mLayoutParamsTopPlayerNumber);

            String strUsers = formatNumber(stats.getnUsers());
            String strRanking = formatNumber(ranking);
            // The leading left-to-right mark keeps the digits and their space separators in order
            // when the layout runs right to left.
            bottomPlayerNumber.setText("\u200E" + strUsers);
            // A ranking still 0 after the cache lookup shows an empty label and hides the arrow
            // below.
            strRanking = ranking == 0 ? "" : strRanking;
            currentPlayerNumber.setText("\u200E" + strRanking);

            statsArrowRelativeLayout.setLayoutParams(mLayoutParamsStatsArrow);
            statsArrowRelativeLayout.setVisibility(View.VISIBLE);
            if (ranking == 0) statsArrowRelativeLayout.setVisibility(View.GONE);

        }
        // This view is null when neither the header nor the footer layout contains it.
        if(mEnterpriseSubmittedQuestionsTextView != null){
            String submittedQuestionsText = getString(R.string.stats_submitted_questions_value_pattern, stats.getnSubmittedQuestions(), stats.getnApprovedQuestions());
            mEnterpriseSubmittedQuestionsTextView.setText(submittedQuestionsText);
        }

        Resources res = getResources();
        //GRAPH
        ArrayList<PieItem> subPieItems = new ArrayList<>();
        PieItem subItem = new PieItem(stats.getLossPercentage(), res.getColor(R.color.stats_loss_color));
        PieItem subItem2 = new PieItem(stats.getDrawPercentage(), res.getColor(R.color.stats_draw_color));
        PieItem subItem3 = new PieItem(stats.getWinPercentage(), res.getColor(R.color.stats_green_color));
        subPieItems.add(subItem);subPieItems.add(subItem2);subPieItems.add(subItem3);

        FrameLayout pieChartLayout = (FrameLayout) findViewById(R.id.PieChart_layout);

        // Each call creates a new chart view and adds it to the frame layout, filling it and
        // centred.
        PieChart subPieChart = new PieChart(this, subPieItems, ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE);

        subPieChart.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        pieChartLayout.addView(subPieChart, params);
    }

    /**
     * The request is asynchronous. On success the JSON is parsed into `QkUserStats` and shown.
     * Errors are handled by the callback's base class.
     */
    public void loadStats(){
        QkApiWrapper.getInstance(this).getUserStats().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                refreshStats(QkCommonJsonHelper.userStatsFromJson(responseBody, responseBody));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        dbHandler = new DatabaseHandler(this);
	    
	    // The launching intent must carry `DatabaseHandler.KEY_USER_ID`; that id is used to read
	    // the user from the local database.
	    Bundle extras = getIntent().getExtras();
	    long userId = extras.getLong(DatabaseHandler.KEY_USER_ID);
	    user = dbHandler.getUser(userId);
        setContentView(R.layout.qk_list);

	    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        statHeader = (LinearLayout) inflater.inflate(R.layout.statistics_header, null, false);
        statFooter = (LinearLayout) inflater.inflate(R.layout.statistics_footer, null, false);
        usernameTextView = (TextView) findViewWithFallback(R.id.usernameText);
        usernameTextView.setText(user.getName());
        nPlayedGamesTextView = (TextView) findViewWithFallback(R.id.numberOfPlayedGamesValueText);
        ratingTextView = (TextView) findViewWithFallback(R.id.ratingValueText);
        nWonGamesTextView = (TextView) findViewWithFallback(R.id.winsValueText);
        nTiedGamesTextView = (TextView) findViewWithFallback(R.id.drawsValueText);
        nLostGamesTextView = (TextView) findViewWithFallback(R.id.lossesValueText);
        nPerfectGameTextView = (TextView) findViewWithFallback(R.id.allCorrectValueText);
        // These two views are only searched for in the header, not in the footer.
        lifelineRatingTextView = (TextView) statHeader.findViewById(R.id.lifelineRatingCorrectTextValue);
        avgPointsTextView = (TextView) statHeader.findViewById(R.id.averageValueText);

        statsmeterImageView = (ImageView) findViewWithFallback(R.id.statsMeterImageView);;
        statsArrowRelativeLayout = (RelativeLayout) findViewWithFallback(R.id.stats_arrow);
        currentPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView1);
        bottomPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView2);
        topPlayerNumber = (CustomFontTextView) findViewWithFallback(R.id.typefacedTextView3);
        mEnterpriseSubmittedQuestionsTextView = (TextView) findViewWithFallback(R.id.enterpriseSubmittedQuestionsValue);

        activity = this;
        AvatarFactory.setAvatarForUser(this, (ImageView)statHeader.findViewById(R.id.avatarImage), user, false, null);

        // The header is added to the list view itself. The footer becomes the header of the second
        // adapter, so it appears between the category rows and the "your stats" row.
        listView = (ListView) findViewById(R.id.basicList);
        listView.addHeaderView(statHeader);
        // Everything stays hidden until `refreshStats` makes it visible after the server replies.
        statHeader.setVisibility(View.GONE);
        statFooter.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);

        loadStats();

        // The lifeline rating row shows only when lifeline mode is on, and never for the Pixduel
        // product.
        if(!dbHandler.getSettings().isUsingLifeLineMode() || ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL){
            statHeader.findViewById(R.id.lifelineRating).setVisibility(View.GONE);
        }

        // Starts with an empty category list; `refreshStats` later replaces it with the server's
        // category stats.
        statisticsAdapter = new StatisticsAdapter(this, new ArrayList<QkCategoryStats>(), user, dbHandler);
	    
	    ArrayList<BasicListData> listViewData = new ArrayList<>();

        listViewData.add(new BasicListData(AvatarFactory.getAvatarDrawable(this, user), R.string.game_your_stats, R.string.stats_vs_friends, new BasicListData.Action() {
            @Override
            public void go() {
                SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
                Intent intent = new Intent(activity, UserStatisticsActivity.class);
                intent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                activity.startActivity(intent);
            }
        }, this));

        BasicListAdapter adapter = new BasicListAdapter(this, listViewData);
        adapter.setQkHeaderView(statFooter);

	    // Category rows come first, followed by the footer and the "your stats" row.
	    MergeListAdapter mergeListAdapter = new MergeListAdapter();
	    mergeListAdapter.addAdapter(statisticsAdapter);
	    mergeListAdapter.addAdapter(adapter);

        listView.setAdapter(mergeListAdapter);
        // A padding view is added at the bottom so the last row keeps a top-margin-sized gap below
        // it.
        listView.addFooterView(new QkPaddingView(this, 0, (int)getResources().getDimension(R.dimen.qk_top_margin), 0, 0));
    }

    /**
     * Uses `statisticsAdapter` and the header and footer created in `onCreate`. Category rows are
     * refreshed before the totals and the chart, and the list is shown last.
     */
    public void refreshStats(QkUserStats stats){
        this.stats = stats;

        statHeader.setVisibility(View.VISIBLE);
        statFooter.setVisibility(View.VISIBLE);
        statisticsAdapter.refreshCategoryStats(stats.getCategoryStats());
        refreshUserStats();
        listView.setVisibility(View.VISIBLE);
    }
}
