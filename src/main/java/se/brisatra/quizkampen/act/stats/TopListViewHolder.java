/*
 * Caches the views of one leaderboard row so a recycled row needs no new lookups, and switches the
 * row's cell among three rounded-corner background drawables. cell must be assigned before any
 * set...BG call, because setBg dereferences it.
 */
package se.brisatra.quizkampen.act.stats;

import android.widget.ImageView;
import android.widget.LinearLayout;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.views.CustomFontTextView;

public class TopListViewHolder {

    private void setBg(int backgroundId) {

        LinearLayout view = this.cell;

        view.setBackgroundResource(backgroundId);
    }

    public void setBottomRoundBG() {

        setBg(R.drawable.rectangle_bottom_rounded_corners);
    }

    public void setNoneRoundBG() {

        setBg(R.drawable.rectangle_no_rounded_corners);
    }

    public void setTopRoundBG() {

        setBg(R.drawable.rectangle_top_rounded_corners);
    }

    public ImageView avatar;
    public CustomFontTextView nameTextView, positionTextView, rating, tagLineView;
    public LinearLayout cell;

}
