/*
 * pictureUrl locates the image; zIndex and all four transform values are boxed.
 */
package ru.dorsanex.response;

/** A picture placed over a story; x, y are percents of the frame, scale a percent of its width. */
public class PictureSticker {
    public String pictureUrl;
    public Integer zIndex;
    public Float x, y, scale, rotate;
}
