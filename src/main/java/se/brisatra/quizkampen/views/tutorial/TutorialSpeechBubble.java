/*
 * Plain mutable holder for a speech bubble's text, its top or bottom alignment, a title id and a
 * bottom margin. The margin stays 0.2f unless the four-argument constructor sets it.
 */
package se.brisatra.quizkampen.views.tutorial;

public class TutorialSpeechBubble
{
    public enum Alignment
    {
        TOP, BOTTOM
    }

    public String text;
    public Alignment alignment;
    public int titleId;
    public float bottomMargin = 0.2f;

    public TutorialSpeechBubble(String text, Alignment alignment, int titleId)
    {
        this.text = text;
        this.alignment = alignment;
        this.titleId = titleId;
    }

    public TutorialSpeechBubble(String text, Alignment alignment, int titleId, float bottomMargin)
    {
        this(text, alignment, titleId);
        this.bottomMargin = bottomMargin;
    }

}
