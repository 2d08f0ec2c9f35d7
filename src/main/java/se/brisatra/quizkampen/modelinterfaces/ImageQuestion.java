package se.brisatra.quizkampen.modelinterfaces;

/**
 * A question shown with an image.
 */
public interface ImageQuestion extends Question {
	Question getBackupQuestion();

	String getCopyright();

	String getUrl();

	boolean isCenterImage();

	boolean isLogoImage();

	boolean isProfileImage();
}
