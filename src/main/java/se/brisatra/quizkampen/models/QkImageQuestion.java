package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * Class for an image question
 */
public class QkImageQuestion extends QkQuestion implements ImageQuestion {
	private String url;
	private String copyright;
	/**
	 * May be null; the used-question getters then return null for used type 0, and the setters
	 * skip mirroring.
	 */
	private QkQuestion backupQuestion;
	private boolean isProfileImage;
	private boolean isCenterImage;
	private boolean isLogoImage;

	public QkImageQuestion(@NonNull Context context, String type, ArrayList<Alternative> alternatives, String correct, int categoryId, long qid, String question, int timeLimit, String url, String copyright, QkQuestion backupQuestion, boolean isProfileImage, boolean isLogoImage, boolean isCenterImage, String source, Float rating, @Nullable QkCategory category, @Nullable AnswerExplanation answerExplanation, @Nullable QkVote vote) {
		super(context, type, alternatives, correct, categoryId, qid, question, timeLimit, source, rating, category, answerExplanation, vote);
		this.url = url;
		this.copyright = copyright;
		this.backupQuestion = backupQuestion;
		this.isProfileImage = isProfileImage;
		this.isCenterImage = isCenterImage;
		this.isLogoImage = isLogoImage;
	}

	@Override
	public Question getBackupQuestion() {
		return backupQuestion;
	}

	@Override
	public String getCopyright() {
		return copyright;
	}

	@Override
	public QkQuestion getMyUsedQuestion() {
		// Used type 0 selects the backup, e.g. after setMyUsedType(0) this returns backupQuestion;
		// any other value returns this image question.
		return myUsedType == 0 ? backupQuestion : this;
	}

	@Override
	public QkQuestion getOpponentUsedQuestion() {
		return opponentUsedType == 0 ? backupQuestion : this;
	}

	@Override
	public int getType() {
		// Always 1 for image questions, whatever type string was passed to the constructor.
		return 1;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public boolean isCenterImage() {
		return isCenterImage;
	}

	@Override
	public boolean isLogoImage() {
		return isLogoImage;
	}

	@Override
	public boolean isProfileImage() {
		return isProfileImage;
	}

	/**
	 * Replacing the backup does not copy answers already set; each setter reaches only the backup
	 * present when it ran.
	 */
	public void setBackupQuestion(QkQuestion backupQuestion) {
		this.backupQuestion = backupQuestion;
	}

	public void setCenterImage(boolean centerImage) {
		isCenterImage = centerImage;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public void setLogoImage(boolean logoImage) {
		isLogoImage = logoImage;
	}

	@Override
	public void setMyAnswer(QkUserAnswer answer, float speedBonus) {
		// The superclass records the answer first, and then the same answer and speed bonus go to
		// the backup so that its score matches.
		super.setMyAnswer(answer, speedBonus);
		if (backupQuestion != null) {
			backupQuestion.setMyAnswer(answer, speedBonus);
		}
	}

	@Override
	public void setMyAnswerByIndex(int answer) {
		super.setMyAnswerByIndex(answer);
		if (backupQuestion != null) {
			backupQuestion.setMyAnswerByIndex(answer);
		}
	}

	@Override
	public void setMyUsedType(int usedType) {
		// Passing the used type on keeps the backup's state consistent with the choice made on
		// this question.
		super.setMyUsedType(usedType);
		if (backupQuestion != null) {
			backupQuestion.setMyUsedType(usedType);
		}
	}

	@Override
	public void setOpponentAnswer(QkUserAnswer answer) {
		super.setOpponentAnswer(answer);
		if (backupQuestion != null) {
			backupQuestion.setOpponentAnswer(answer);
		}
	}

	@Override
	public void setOpponentAnswerByIndex(int answer) {
		super.setOpponentAnswerByIndex(answer);
		if (backupQuestion != null) {
			backupQuestion.setOpponentAnswerByIndex(answer);
		}
	}

	@Override
	public void setOpponentUsedType(int usedType) {
		super.setOpponentUsedType(usedType);
		if (backupQuestion != null) {
			backupQuestion.setOpponentUsedType(usedType);
		}
	}

	public void setProfileImage(boolean profileImage) {
		isProfileImage = profileImage;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
