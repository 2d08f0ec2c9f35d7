package se.brisatra.quizkampen.act.stats;

/**
 * One slice of a PieChart: its share in percent and its colour.
 */
public class PieItem {
    public final int percent;
    public final int color;

    public PieItem(int percent, int color) {
        this.percent = percent;
        this.color = color;
    }
}
