package se.brisatra.quizkampen.models.monthlyquiz;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds a player's monthly quiz result for Gson and Java serialization: the answer list, a give-up
 * flag and one date. finishDate backs both getFinishDate and getSubmissionDate, and
 * setSubmissionDate writes it, so both names always return the same value.
 */
public class QkMonthlyQuizAnswers implements Serializable {
    public static final long serialVersionUID = 5L;

    @SerializedName("finish_date")
    private Date finishDate;

    @SerializedName("give_up")
    private boolean giveUp;

    @SerializedName("answers")
    private ArrayList<QkMonthlyQuizAnswer> answers;

    public boolean didGiveUp() {
        return giveUp;
    }

    public ArrayList<QkMonthlyQuizAnswer> getAnswers() {
        return answers;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public Date getSubmissionDate() {
        return finishDate;
    }

    /**
     * Only sets the flag; nothing here clears it once set.
     */
    public void giveUp() {
        giveUp = true;
    }

    public void setAnswers(@NonNull ArrayList<QkMonthlyQuizAnswer> answers) {
        this.answers = answers;
    }

    public void setSubmissionDate(@NonNull Date submissionDate) {
        this.finishDate = submissionDate;
    }
}
