/*
 * Builds a question record, with its review count, approval flags, progress, stars and stats, from
 * one JSON object; the type comes from the caller, not the JSON.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;

public class QkCqmQuestion {
	public String question;
	public String correct;
	public String wrong1;
	public String wrong2;
	public String wrong3;

	public int type;
	public int nReviewers;
	public int questionId;
	public int catId;
	public String categoryName;
	public float progress;
	public QkStats stats;
	public Double stars;
	public boolean expanded;
	public boolean crowdApproved;
	public boolean editorApproved;

	public static QkCqmQuestion fromJsonTo(int type, JSONObject q) {

		// A null object yields null; missing keys give the org.json defaults of 0, "" or false.
		if (q == null)
			return null;

		QkCqmQuestion q2 = new QkCqmQuestion();

		q2.catId = q.optInt("cat_id");
		q2.questionId = q.optInt("q_id");
		q2.question = q.optString("question");
		q2.correct = q.optString("correct");
		q2.wrong1 = q.optString("wrong1");
		q2.wrong2 = q.optString("wrong2");
		q2.wrong3 = q.optString("wrong3");
		q2.nReviewers = q.optInt("n_reviewers");
		q2.categoryName = q.optString("cat_name");
		q2.categoryName = q.optString("cat_name");
		q2.crowdApproved = q.optBoolean("crowd_approved");
		q2.editorApproved = q.optBoolean("editor_approved");
		// Missing progress or stars come back from optDouble as NaN, so stars is never null after
		// parsing.
		q2.progress = (float) q.optDouble("progress");
		q2.stars = q.optDouble("stars");

		q2.type = type;

		// stats stays null unless the key is present.
		if (q.has("stats")) {
			q2.stats = QkGaeJsonHelper.questionStatsFromJSON(q.optString("stats"));
		}

		return q2;
	}
}
