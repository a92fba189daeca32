/*
 * On a frame 600 px wide, padding 8 becomes 12 px.
 */
package ui;

/** Sizes of a question, in units of a frame 400 wide. */
public class QuestionParam {
    public float captionTextSize = 14;
    public float answerTextSize = 13;
    public float padding = 8;
}
