/*
 * Stores one monthly quiz answer for Gson, under the keys answer, time and timestamp. The
 * constructor is package-private, so only classes in this package create answers.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QkMonthlyQuizAnswer implements Serializable {
    public static final long serialVersionUID = 1L;

    @SerializedName("answer")
    private int index;

    /**
     * The elapsed time is kept as a float, and the timestamp as an unparsed string.
     */
    @SerializedName("time")
    private float elapsedTime;

    @SerializedName("timestamp")
    private String answerTimestamp;

    QkMonthlyQuizAnswer(int index, float elapsedTime, String answerTimestamp) {
        this.index = index;
        this.elapsedTime = elapsedTime;
        this.answerTimestamp = answerTimestamp;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public int getIndex() {
        return index;
    }
}
