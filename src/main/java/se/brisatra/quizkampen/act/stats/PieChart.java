/*
 * onDraw sums the positive percents and fits a circle into the padded area. It then walks the
 * items clockwise from the top, giving each one a sweep in proportion to its percent, with the
 * white outline drawn over each filled slice.
 */
package se.brisatra.quizkampen.act.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws its items as slices of a circle centred in the view, clockwise from the top, in list
 * order. Each slice's angle is its share of the sum of all percents. Unless flat, the slices are
 * parted by thin white lines.
 */
public class PieChart extends View {

    private final ArrayList<PieItem> items;
    private final boolean flat;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public PieChart(Context context, ArrayList<PieItem> items, boolean flat) {
        super(context);
        this.items = items;
        this.flat = flat;
        fillPaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int total = 0;
        for (PieItem item : items) {
            // Negative percents count as zero here and are skipped when drawing, so they never
            // take space.
            total += Math.max(0, item.percent);
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // One stroke width is taken off the diameter, half on each side, because the centred
        // outline reaches half its width past the circle.
        float diameter = Math.min(width, height) - linePaint.getStrokeWidth();
        // With no positive percent or no room, nothing is drawn, and the sweep never divides by
        // zero.
        if (total == 0 || diameter <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - diameter) / 2f;
        float top = getPaddingTop() + (height - diameter) / 2f;
        bounds.set(left, top, left + diameter, top + diameter);

        float start = -90f;
        for (PieItem item : items) {
            if (item.percent <= 0) {
                continue;
            }
            // Example: percents 30 and 10 give a total of 40, so the slices sweep 270 and 90
            // degrees, starting at -90 (the top) and at 180.
            float sweep = 360f * item.percent / total;
            fillPaint.setColor(item.color);
            canvas.drawArc(bounds, start, sweep, true, fillPaint);
            // A single slice covering the whole circle parts nothing, so it gets no lines.
            if (!flat && sweep < 360f) {
                canvas.drawArc(bounds, start, sweep, true, linePaint);
            }
            start += sweep;
        }
    }
}
