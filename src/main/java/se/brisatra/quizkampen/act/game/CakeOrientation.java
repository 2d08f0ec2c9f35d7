package se.brisatra.quizkampen.act.game;

/**
 * Enum definition of the 3 orientations a cake slice can have.
 */
public enum CakeOrientation {
    /**
     * CakePiece swaps START and END for right-to-left layouts. BOTTOM is never swapped.
     */
    START(0), END(1), BOTTOM(2);
    /**
     * Unique values.
     */
    private int mCode;

    CakeOrientation(int code) {
        mCode = code;
    }

    /**
     * Get the unique value for the orientation.
     * 
     * @return the unique value
     */
    public int getCode() {
        return mCode;
    }
};
