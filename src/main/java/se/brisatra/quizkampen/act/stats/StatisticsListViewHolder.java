package se.brisatra.quizkampen.act.stats;

import android.widget.LinearLayout;

import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * Holds the views of one category row of the statistics list.
 */
public class StatisticsListViewHolder {
    public CustomFontTextView categoryNameText;
    public CustomFontTextView categoryNameValueText;
    public LinearLayout categoryPercentage;
}
