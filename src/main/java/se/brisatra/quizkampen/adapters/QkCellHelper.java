/*
 * Builds rounded, press-sensitive backgrounds for list cells. setCellBackground chooses a corner
 * shape from the cell's position, the row count and whether a new-game cell is shown. setBg turns
 * that shape into a StateListDrawable using the activity's active or inactive cell colors, or
 * hands monthly quiz games in the MY_TURN state to setMonthlyQuizBg. The static map links each
 * shape to two drawable resources used as masks. A TAG_CELL_TYPE value on the view records the
 * last shape and colors applied, so an unchanged cell is not rebuilt.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.StateSet;
import android.view.View;
import android.widget.Adapter;

import java.util.HashMap;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookPopupUserListAdapter;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class QkCellHelper {

    /**
     * Filled once in the static block with an entry for every QkCellType value, so cells.get never
     * returns null for a non-null type.
     */
    static HashMap<QkCellType, QkCellHolder> cells = new HashMap<>();

    static {
        cells.put(QkCellType.NO_ROUND_CELL, new QkCellHolder(R.drawable.cell_no_round, R.drawable.cell_no_round_alpha ));
        cells.put(QkCellType.ROUND_2_3_4, new QkCellHolder(R.drawable.cell_2_3_4_round, R.drawable.cell_2_3_4_round_alpha ));
        cells.put(QkCellType.ROUND_3_4, new QkCellHolder(R.drawable.cell_3_4_round, R.drawable.cell_3_4_round_alpha ));
        cells.put(QkCellType.ROUND_2, new QkCellHolder(R.drawable.cell_2_round, R.drawable.cell_2_round_alpha ));
        cells.put(QkCellType.ROUND_1_2, new QkCellHolder(R.drawable.cell_1_2_round, R.drawable.cell_1_2_round_alpha ));
        cells.put(QkCellType.ROUND_1_2_3_4, new QkCellHolder(R.drawable.cell_all_round, R.drawable.cell_all_round_alpha ));
    }

    public enum QkCellType{
        NO_ROUND_CELL, ROUND_2_3_4, ROUND_3_4,ROUND_2, ROUND_1_2, ROUND_1_2_3_4
    }

    /**
     * Pair of drawable resource ids; getMaskDrawable receives bottom before top.
     */
    private static class QkCellHolder{
        public int top;
        public int bottom;

        public QkCellHolder(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * Folds the shape and both colors into one int that setBg stores in TAG_CELL_TYPE and compares
     * on the next call.
     */
    private static int cellHashCode(QkCellType cellType, int color_normal, int color_pressed){
        return cellType.ordinal()+color_normal+color_pressed;
    }

    public static void setBg(View v, QkCellType cellType, Adapter currentAdapter, int position){
        // Only a tag value of exactly 1 selects the inactive palette; a missing tag or any other
        // value uses the active colors.
        Integer inactive = (Integer) v.getTag(R.id.TAG_INACTIVE);

        int color_normal, color_pressed;

        // The monthly quiz check runs before the cache check and returns early, so these cells are
        // redrawn on every call.
        if(currentAdapter != null && currentAdapter instanceof GameTableAdapter && ((GameTableAdapter) currentAdapter).getItem(position).getQkGame() instanceof QkMonthlyQuiz && ((GameTableAdapter) currentAdapter).getItem(position).getQkGame().getGameState() == GameState.MY_TURN){
            setMonthlyQuizBg(v, cellType, (QkMonthlyQuiz) ((GameTableAdapter) currentAdapter).getItem(position).getQkGame());
            return;
        }

        if(inactive != null && inactive == 1){
            // The view's context is cast to Activity, so a view built with any other context type
            // throws ClassCastException here.
            color_normal = QkBackgroundActivity.getInactiveCellColor((Activity) v.getContext());
            color_pressed = QkBackgroundActivity.getInactiveCellPressedColor((Activity) v.getContext());

        }else{
            color_normal = QkBackgroundActivity.getActiveCellColor((Activity) v.getContext());
            color_pressed = QkBackgroundActivity.getActiveCellPressedColor((Activity) v.getContext());
        }

        Integer cellTypeTag = (Integer) v.getTag(R.id.TAG_CELL_TYPE);
        // Skips the drawable work when a recycled view already carries this same shape and color
        // pair, which saves rebuilding it on every bind while scrolling.
        if(cellTypeTag != null && cellTypeTag == cellHashCode(cellType, color_normal, color_pressed)){
            return;
        }
        v.setTag(R.id.TAG_CELL_TYPE, cellHashCode(cellType, color_normal, color_pressed));

        QkCellHolder res = cells.get(cellType);

        Drawable normal = FeoGraphicsHelper.getMaskDrawable(v.getContext(), res.bottom, res.top, color_normal);
        Drawable pressed = FeoGraphicsHelper.getMaskDrawable(v.getContext(), res.bottom, res.top, color_pressed);
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state must be added before the wildcard, because StateListDrawable uses the
        // first state that matches and WILD_CARD matches every state.
        drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
        drawable.addState(StateSet.WILD_CARD, normal);
        v.setBackgroundDrawable(drawable);
        // Only API levels 14 through 17 switch the view to a software layer; other levels keep
        // their current layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * position is zero-based and count is the number of rows being drawn; views of a
     * FacebookPopupUserListAdapter keep their background untouched.
     */
    public static void setCellBackground(@Nullable Adapter currentAdapter, View v, int position, int count, boolean newGameVisible) {
        if (currentAdapter != null && currentAdapter instanceof FacebookPopupUserListAdapter) {
            return;
        }
        // The play-button cell uses fixed selector resources with a right-to-left variant, so it
        // bypasses setBg and its cache tag.
        Integer isPlayer = (Integer) v.getTag(R.id.TAG_PLAY_BUTTON);
        if (isPlayer != null && isPlayer == 1) {
            // Its the create new game cell
            if (count == 1) {
                v.setBackgroundResource(FeoGraphicsHelper.isRTL(v.getContext()) ?  R.drawable.gametable_start_game_alone_selector_rtl : R.drawable.gametable_start_game_alone_selector);
                return;
            }
            v.setBackgroundResource(FeoGraphicsHelper.isRTL(v.getContext()) ?  R.drawable.gametable_start_game_selector_rtl : R.drawable.gametable_start_game_selector);
            return;
        }

        // For count 3 with no new-game cell, the rows get ROUND_1_2, NO_ROUND_CELL and ROUND_3_4.
        // A single row gets ROUND_1_2_3_4, or ROUND_2_3_4 when the new-game cell is shown. Because
        // position 0 is tested first, a single row never reaches the last-row branch.
        if (position == 0) {

            if (newGameVisible) {

                if (count == 1) {
                    QkCellHelper.setBg(v, QkCellHelper.QkCellType.ROUND_2_3_4, currentAdapter, position);
                } else {
                    QkCellHelper.setBg(v, QkCellHelper.QkCellType.ROUND_2, currentAdapter, position);
                }

            } else {
                if (count == 1) {
                    QkCellHelper.setBg(v, QkCellHelper.QkCellType.ROUND_1_2_3_4, currentAdapter, position);
                } else {
                    QkCellHelper.setBg(v, QkCellHelper.QkCellType.ROUND_1_2, currentAdapter, position);
                }
            }

        } else if (position == count - 1) {
            QkCellHelper.setBg(v, QkCellHelper.QkCellType.ROUND_3_4, currentAdapter, position);
        } else {
            QkCellHelper.setBg(v, QkCellHelper.QkCellType.NO_ROUND_CELL, currentAdapter, position);
        }

    }

    public static void setMonthlyQuizBg(View v, QkCellType cellType, QkMonthlyQuiz monthlyQuiz){
        // Clears the cache tag so that, if this view is later recycled as an ordinary cell, setBg
        // cannot match a stale value and will rebuild the background.
        v.setTag(R.id.TAG_CELL_TYPE, null);
        QkCellHolder res = cells.get(cellType);

        Drawable normal = FeoGraphicsHelper.getMaskDrawable(v.getContext(), res.bottom, res.top, monthlyQuiz.getColor());
        // The pressed color is the quiz color with each RGB channel scaled to 90% by
        // QkColorHelper.darker.
        Drawable pressed = FeoGraphicsHelper.getMaskDrawable(v.getContext(), res.bottom, res.top, QkColorHelper.darker(monthlyQuiz.getColor(), 0.90f));
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
        drawable.addState(StateSet.WILD_CARD, normal);
        if(Build.VERSION.SDK_INT >= 16) {
            v.setBackground(drawable);
        }else{
            v.setBackgroundDrawable(drawable);
        }
    }
}
