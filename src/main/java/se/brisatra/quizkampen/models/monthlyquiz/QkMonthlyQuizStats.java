package se.brisatra.quizkampen.models.monthlyquiz;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import se.brisatra.quizkampen.modelinterfaces.Stats;

/**
 * How all players answered a monthly quiz question, in percent per alternative; filled by Gson
 * with the same keys as a question's stats.
 */
public class QkMonthlyQuizStats implements Serializable, Stats {
    public static final long serialVersionUID = 1L;

    @SerializedName("correct_answer_percent")
    int correctAltPercentage;

    @SerializedName("wrong1_answer_percent")
    int firstWrongAltPercentage;

    @SerializedName("wrong2_answer_percent")
    int secondWrongAltPercentage;

    @SerializedName("wrong3_answer_percent")
    int thirdWrongAltPercentage;

    @Override
    public int getCorrectAnswerPercent() {
        return correctAltPercentage;
    }

    @Override
    public int getWrong1AnswerPercent() {
        return firstWrongAltPercentage;
    }

    @Override
    public int getWrong2AnswerPercent() {
        return secondWrongAltPercentage;
    }

    @Override
    public int getWrong3AnswerPercent() {
        return thirdWrongAltPercentage;
    }
}
