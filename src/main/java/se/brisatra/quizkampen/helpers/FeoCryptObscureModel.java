package se.brisatra.quizkampen.helpers;

/**
 * A string together with the value that {@link FeoCryptHelper#nofChars(String)} computed for it.
 */
public class FeoCryptObscureModel {
	private final long value;
	private final String text;

	public FeoCryptObscureModel(long value, String text) {
		this.value = value;
		this.text = text;
	}
}
