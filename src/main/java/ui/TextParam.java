/*
 * TextSticker2 multiplies both by scaleKoef and applies them in px.
 */
package ui;

/** Sizes of a text sticker, in units of a frame 400 wide. */
public class TextParam {
    public float textSize = 16;
    public float padding = 4;
}
