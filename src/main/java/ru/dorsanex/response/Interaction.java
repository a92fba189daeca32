/*
 * polls and emojis hold the options; x, y, scale, rotate and zIndex are boxed, so each can be
 * null.
 */
package ru.dorsanex.response;

/** A poll, question or emoji interaction placed over a story; x, y are percents of the frame. */
public class Interaction {
    public String type;
    public String caption;
    public String backgroundColor;
    public String answer;
    public Poll[] polls;
    public Emoji[] emojis;
    public Integer zIndex;
    public Float x, y, scale, rotate;
}
