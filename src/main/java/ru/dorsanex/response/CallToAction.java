/*
 * x, y, scale, rotate and zIndex are boxed and can be null; the style floats start at zero.
 */
package ru.dorsanex.response;

/** A form or gift button placed over a story; the style fields are set by the overlay. */
public class CallToAction {
    public String type;
    public String text;
    public String backgroundColor;
    public Integer zIndex;
    public Float x, y, scale, rotate;
    public float paddingLeftRight, paddingUpDown, textSize, iconWidth, iconHeight, spaceIconText;
}
