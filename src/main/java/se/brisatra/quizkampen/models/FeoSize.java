package se.brisatra.quizkampen.models;

/**
 * A width and height in pixels.
 */
public class FeoSize {
	private final int width;
	private final int height;

	public FeoSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * @return true when no size is known (either side is 0 or less)
	 */
	public boolean isEmptySize() {
		return width <= 0 || height <= 0;
	}
}
