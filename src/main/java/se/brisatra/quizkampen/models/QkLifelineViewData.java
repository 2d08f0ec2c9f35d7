/*
 * Describes one lifeline by its id, name, description, coin cost, button text and type. The static
 * helpers pick drawable resources by type. Types 1 and 2 get their own images, and every other
 * value falls back to the third set. The instance getters pass the object's own type to those
 * helpers. setData fills only the text fields and coins from a JSONObject, so id and type must be
 * set separately, for example through setType.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.common.QkJson;

/**
 * Klass med information om en Lifeline
 */
public class QkLifelineViewData {

    public String id;
    public String name;
    public String description;
    public long coins;
    public String button;
    public int type;

    /**
     * Picks the inactive image by type. For example, type 1 gives game_powerups_1, while type 0 or
     * 7 both reach the default and give game_powerups_3.
     */
    public static int getInactiveTrimmedImage(int type) {
        int image;
        switch (type) {
            case 1:
                image = R.drawable.game_powerups_1;
                break;
            case 2:
                image = R.drawable.game_powerups_2;
                break;
            default:
                image = R.drawable.game_powerups_3;
        }
        return image;
    }

    /**
     * Uses the same type mapping as getInactiveTrimmedImage, but returns the "_active" variants.
     */
    public static int getActiveTrimmedImage(int type) {
        int image;
        switch (type) {
            case 1:
                image = R.drawable.game_powerups_1_active;
                break;
            case 2:
                image = R.drawable.game_powerups_2_active;
                break;
            default:
                image = R.drawable.game_powerups_3_active;
        }
        return image;
    }

    /**
     * Any type other than 1 or 2, including 0 and negative values, gets powerup_icon_3.
     */
    public static int getNormalImage(int type) {
        int image;
        switch (type) {
            case 1:
                image = R.drawable.powerup_icon_1;
                break;
            case 2:
                image = R.drawable.powerup_icon_2;
                break;
            default:
                image = R.drawable.powerup_icon_3;
        }
        return image;
    }

    /**
     * Gives the pressed ("_down") counterpart of getNormalImage, with the same fallback to the
     * third icon.
     */
    public static int getPressedImage(int type) {
        int image;
        switch (type) {
            case 1:
                image = R.drawable.powerup_icon_1_down;
                break;
            case 2:
                image = R.drawable.powerup_icon_2_down;
                break;
            default:
                image = R.drawable.powerup_icon_3_down;
        }
        return image;
    }

    public int getNormalImage() {
        return getNormalImage(type);
    }

    public int getPressedImage() {
        return getPressedImage(type);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @param lifelineJSON object with the keys "name", "description", "coins" and "button"
     */
    public void setData(JSONObject lifelineJSON) {
        this.name = QkJson.getString(lifelineJSON, "name");
        this.description = QkJson.getString(lifelineJSON, "description");
        // optLong gives 0 when "coins" is missing or cannot be read as a number, so a lifeline
        // without a price costs 0 rather than failing.
        this.coins = lifelineJSON.optLong("coins");
        this.button = QkJson.getString(lifelineJSON, "button");
    }
}
