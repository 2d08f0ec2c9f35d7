package se.brisatra.quizkampen.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Settings for a vote on a question: its type, message, minimum and maximum backoff, and whether a
 * neutral choice is allowed. The class has getters only.
 */
public class QkVote implements Serializable{

    /**
     * The fixed serialVersionUID keeps Java-serialized instances readable as long as it stays the
     * same.
     */
    public static final long serialVersionUID = 88L;

    /**
     * SerializedName maps these fields to the snake_case JSON keys when Gson reads them, while
     * message keeps its field name as its key.
     */
    @SerializedName("vote_type")
    private String voteType;

    private String message;

    @SerializedName("min_backoff")
    private long backoffMin;

    @SerializedName("max_backoff")
    private long backoffMax;

    @SerializedName("neutral_enabled")
    private boolean neutralEnabled;

    public String getVoteType() {
        return voteType;
    }

    public String getMessage() {
        return message;
    }

    public long getBackoffMin() {
        return backoffMin;
    }

    public long getBackoffMax() {
        return backoffMax;
    }

    public boolean getNeutralEnabled() {
        return neutralEnabled;
    }
}
