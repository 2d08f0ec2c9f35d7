/*
 * Turns a list of per-category stats into numbered rows. Each row shows the category name, a
 * correct-answer text and a bar whose width scales with the correct frequency. Inflated rows are
 * reused through a view holder kept as the row's tag. `refreshCategoryStats` swaps in a new list
 * and redraws.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class StatisticsAdapter extends BaseAdapter{

	private LayoutInflater inflater = null;
	private Activity activity;
    private List<QkCategoryStats> categoryStats;
    private User user;
    private DatabaseHandler dbHandler;
	/**
	 * Shared across all `getView` calls; it always points to the holder of the row currently being
	 * bound.
	 */
	private StatisticsListViewHolder viewHolder;
	
	public StatisticsAdapter(Activity activity, ArrayList<QkCategoryStats> categoryStats, User user, DatabaseHandler dbHandler){
		this.activity = activity;
        this.categoryStats = categoryStats;
		
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.user = user;
		this.dbHandler = dbHandler;
	}
	
	@Override
	public int getCount() {
		return categoryStats.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the stats object, so callers get an Integer.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		View view = vi;
        // A new row is inflated, and its views are found and styled only once. Recycled rows reuse
        // the holder stored in their tag.
        if (vi == null){
            view = inflater.inflate(R.layout.statistics_list_row, null);

            CustomFontTextView catName = (CustomFontTextView) view.findViewById(R.id.categoryNameText);
            CustomFontTextView catValue = (CustomFontTextView) view.findViewById(R.id.categoryNameValueText);
            LinearLayout catRelLayout = (LinearLayout) view.findViewById(R.id.categoryPercentage);

            viewHolder = new StatisticsListViewHolder();
            viewHolder.categoryNameText = catName;
	        FeoGraphicsHelper.addMiguelStyle1(catName);
	        catName.setTypeface(FeoGraphicsHelper.getDefaultFont(activity));
            viewHolder.categoryNameValueText = catValue;
            viewHolder.categoryPercentage = catRelLayout;
        }
        else{
            viewHolder = (StatisticsListViewHolder) vi.getTag();
        }

        QkCategoryStats catStats = this.categoryStats.get(position);
        // Labels are numbered from 1, so position 0 becomes "1. " followed by the category name.
        int nbr = position + 1;
	    viewHolder.categoryNameText.setText(nbr + ". " + catStats.getCategoryName());
	    viewHolder.categoryNameValueText.setText(catStats.getCorrectFrequencyString());

	    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
	    int screenWidth = metrics.widthPixels;
	    int screenHeight= metrics.heightPixels;

        // A bar spans at most a fifth of the screen width when scaled by the frequency. For
        // example, a frequency of 0.5 on a 1080-pixel screen gives (int)(0.5 * 216) = 108 pixels.
        float displayWidth  = screenWidth /5f;
        int correctWidth = (int)(catStats.getCorrectFrequency() * displayWidth );
        int stapleHeight = (int)activity.getResources().getDimension(R.dimen.qk_stats_category_staple_height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(correctWidth, stapleHeight);

        int padding = (int)activity.getResources().getDimension(R.dimen.qk_rectangle_padding);
        // An empty bar gets no end margin, so it takes no space beside the text.
        int margin = correctWidth == 0 ? 0 : padding;

        ViewHelper.setMarginCompat(view.getContext(), params, 0, 0, margin, 0);
        viewHolder.categoryPercentage.setLayoutParams(params);
        // Stored on every bind, so the holder is there when this row is recycled.
        view.setTag(viewHolder);
        return view;
	}

	/**
	 * The list reference is replaced, not copied, and the view is redrawn.
	 */
	public void refreshCategoryStats(List<QkCategoryStats> categoryStats){
        this.categoryStats = categoryStats;
        notifyDataSetChanged();
    }
}
