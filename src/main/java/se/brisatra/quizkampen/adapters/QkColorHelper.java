/*
 * Color helpers for the cell and screen themes. darker scales a color's RGB channels by a factor
 * and keeps its alpha. Each level getter maps levels 1 to 9 to the numbered color resource of one
 * UI element, and any other level, including 0, negatives and values above 9, falls back to the
 * resource numbered 0. Every lookup goes through colorFromResource, which reads the packed ARGB
 * value from the context's resources.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.graphics.Color;

import se.brisatra.quizkampen.base.R;

public class QkColorHelper {

    /**
     * Each channel is multiplied and then truncated by the int cast, so with factor 0.9 a red of
     * 255 becomes 229. Only the lower bound is clamped, which means a factor from 0 to 1 keeps
     * every channel within 0 to 255.
     */
    public static int darker (int color, float factor) {
        int a = Color.alpha( color );
        int r = Color.red( color );
        int g = Color.green( color );
        int b = Color.blue( color );

        return Color.argb( a,
                Math.max( (int)(r * factor), 0 ),
                Math.max( (int)(g * factor), 0 ),
                Math.max( (int)(b * factor), 0 ) );
    }

    /**
     * Resolves the action bar color for a level; for example, level 10 or -1 gives actionbar0, the
     * same as level 0.
     */
    public static int getActionbarColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.actionbar1);
            case 2:
                return colorFromResource(c, R.color.actionbar2);
            case 3:
                return colorFromResource(c, R.color.actionbar3);
            case 4:
                return colorFromResource(c, R.color.actionbar4);
            case 5:
                return colorFromResource(c, R.color.actionbar5);
            case 6:
                return colorFromResource(c, R.color.actionbar6);
            case 7:
                return colorFromResource(c, R.color.actionbar7);
            case 8:
                return colorFromResource(c, R.color.actionbar8);
            case 9:
                return colorFromResource(c, R.color.actionbar9);
            default:
                return colorFromResource(c, R.color.actionbar0);

        }
    }

    /**
     * Normal-state color for inactive cells; levels outside 1 to 9 use inActiveCellNormal0.
     */
    public static int getInactiveCellNormalColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.inActiveCellNormal1);
            case 2:
                return colorFromResource(c, R.color.inActiveCellNormal2);
            case 3:
                return colorFromResource(c, R.color.inActiveCellNormal3);
            case 4:
                return colorFromResource(c, R.color.inActiveCellNormal4);
            case 5:
                return colorFromResource(c, R.color.inActiveCellNormal5);
            case 6:
                return colorFromResource(c, R.color.inActiveCellNormal6);
            case 7:
                return colorFromResource(c, R.color.inActiveCellNormal7);
            case 8:
                return colorFromResource(c, R.color.inActiveCellNormal8);
            case 9:
                return colorFromResource(c, R.color.inActiveCellNormal9);
            default:
                return colorFromResource(c, R.color.inActiveCellNormal0);

        }
    }

    /**
     * Pressed-state partner of getInactiveCellNormalColor, using the same level numbering and the
     * same fallback to the 0 resource.
     */
    public static int getInactiveCellPressedColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.inActiveCellPressed1);
            case 2:
                return colorFromResource(c, R.color.inActiveCellPressed2);
            case 3:
                return colorFromResource(c, R.color.inActiveCellPressed3);
            case 4:
                return colorFromResource(c, R.color.inActiveCellPressed4);
            case 5:
                return colorFromResource(c, R.color.inActiveCellPressed5);
            case 6:
                return colorFromResource(c, R.color.inActiveCellPressed6);
            case 7:
                return colorFromResource(c, R.color.inActiveCellPressed7);
            case 8:
                return colorFromResource(c, R.color.inActiveCellPressed8);
            case 9:
                return colorFromResource(c, R.color.inActiveCellPressed9);
            default:
                return colorFromResource(c, R.color.inActiveCellPressed0);

        }
    }

    /**
     * Normal-state color for active cells; any level not matched by a case returns
     * activeCellNormal0.
     */
    public static int getActiveCellNormalColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.activeCellNormal1);
            case 2:
                return colorFromResource(c, R.color.activeCellNormal2);
            case 3:
                return colorFromResource(c, R.color.activeCellNormal3);
            case 4:
                return colorFromResource(c, R.color.activeCellNormal4);
            case 5:
                return colorFromResource(c, R.color.activeCellNormal5);
            case 6:
                return colorFromResource(c, R.color.activeCellNormal6);
            case 7:
                return colorFromResource(c, R.color.activeCellNormal7);
            case 8:
                return colorFromResource(c, R.color.activeCellNormal8);
            case 9:
                return colorFromResource(c, R.color.activeCellNormal9);
            default:
                return colorFromResource(c, R.color.activeCellNormal0);

        }
    }

    /**
     * Pressed-state partner of getActiveCellNormalColor; a normal and pressed pair for the same
     * level come from resources with the same number.
     */
    public static int getActiveCellPressedColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.activeCellPressed1);
            case 2:
                return colorFromResource(c, R.color.activeCellPressed2);
            case 3:
                return colorFromResource(c, R.color.activeCellPressed3);
            case 4:
                return colorFromResource(c, R.color.activeCellPressed4);
            case 5:
                return colorFromResource(c, R.color.activeCellPressed5);
            case 6:
                return colorFromResource(c, R.color.activeCellPressed6);
            case 7:
                return colorFromResource(c, R.color.activeCellPressed7);
            case 8:
                return colorFromResource(c, R.color.activeCellPressed8);
            case 9:
                return colorFromResource(c, R.color.activeCellPressed9);
            default:
                return colorFromResource(c, R.color.activeCellPressed0);

        }
    }

    /**
     * Screen background color for a level, falling back to background0 for levels outside 1 to 9.
     */
    public static int getBackgroundColor(int level, Context c){
        switch (level) {
            case 1:
                return colorFromResource(c, R.color.background1);
            case 2:
                return colorFromResource(c, R.color.background2);
            case 3:
                return colorFromResource(c, R.color.background3);
            case 4:
                return colorFromResource(c, R.color.background4);
            case 5:
                return colorFromResource(c, R.color.background5);
            case 6:
                return colorFromResource(c, R.color.background6);
            case 7:
                return colorFromResource(c, R.color.background7);
            case 8:
                return colorFromResource(c, R.color.background8);
            case 9:
                return colorFromResource(c, R.color.background9);
            default:
                return colorFromResource(c, R.color.background0);

        }
    }

    /**
     * Resources.getColor throws Resources.NotFoundException for an unknown id and resolves the
     * color without applying a theme.
     */
    public static int colorFromResource(Context c, int id){
        return c.getResources().getColor(id);
    }
}
