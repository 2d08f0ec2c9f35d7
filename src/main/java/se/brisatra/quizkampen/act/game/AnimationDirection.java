/*
 * Names the four directions an animation can take: top, bottom, left, right.
 */
package se.brisatra.quizkampen.act.game;

public enum AnimationDirection {
	TOP, BOTTOM, LEFT, RIGHT
}
