package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * The time span a monthly quiz is published for, filled by Gson from "lower" and "upper".
 */
public class QkMonthlyQuizDateRange implements Serializable {
    public static final long serialVersionUID = 1L;

    @SerializedName("lower")
    private Date lower;

    @SerializedName("upper")
    private Date upper;

    public Date getLower() {
        return lower;
    }

    public Date getUpper() {
        return upper;
    }
}
