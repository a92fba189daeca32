/*
 * Unlike a picture sticker it has a width, not a scale; all its numbers are boxed.
 */
package ru.dorsanex.response;

/** A text placed over a story; x, y and width are percents of the frame. */
public class TextSticker {
    public String text;
    public Integer zIndex;
    public Float x, y, width, rotate;
}
