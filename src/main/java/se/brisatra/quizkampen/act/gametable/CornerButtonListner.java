package se.brisatra.quizkampen.act.gametable;

/**
 * Gets the clicks of the game table's corner buttons.
 */
public interface CornerButtonListner {
    void onTvClick();

    void onURLClick();
}
