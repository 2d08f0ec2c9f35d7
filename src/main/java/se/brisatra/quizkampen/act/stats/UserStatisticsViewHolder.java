package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;

import se.brisatra.quizkampen.views.CustomFontTextView;

/**
 * Holds the views of one opponent row of the results per opponent list.
 */
public class UserStatisticsViewHolder {
    public CustomFontTextView nameTextView;
    public CustomFontTextView winsTextView;
    public CustomFontTextView drawsTextView;
    public CustomFontTextView lossesTextView;
    public ImageView avatar;
}
