/*
 * Holds one category's share of correct answers, built either directly or from a JSON object with
 * "percent" and "cat_name" keys, and shows that share as a whole percentage.
 */
package se.brisatra.quizkampen.act.stats;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkJson;

public class QkCategoryStats {

    private double correctFrequency;
    private String categoryName;

    public QkCategoryStats(double percent, String categoryName) {
        this.correctFrequency = percent;
        this.categoryName = categoryName;
    }

    private static final String KEY_PERCENT = "percent";
    private static final String KEY_CATEGORY_NAME = "cat_name";

    public QkCategoryStats(JSONObject json) {
        // optDouble gives NaN when the key is absent or not numeric.
        double percent = json.optDouble(KEY_PERCENT);
        String name = QkJson.getString(json, KEY_CATEGORY_NAME);
        this.correctFrequency = percent;
        this.categoryName = name;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public double getCorrectFrequency() {
        return correctFrequency;
    }

    public String getCorrectFrequencyString() {
        // Treats the frequency as a fraction, scales it by 100 and truncates, so 0.756 becomes
        // "75%" and NaN becomes "0%".
        return ((int)(100*getCorrectFrequency()))+"%";
    }

}
