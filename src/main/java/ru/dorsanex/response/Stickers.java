/*
 * Keeps picture and text stickers in two separate arrays.
 */
package ru.dorsanex.response;

/** The stickers of one media. */
public class Stickers {
    public PictureSticker[] pictureStickers;
    public TextSticker[] textStickers;
}
