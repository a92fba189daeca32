/*
 * A mutable pair of px sizes; the constructor only stores both.
 */
package ui;

/** The frame stickers are placed in, in px. */
public class ScreenSize {
    public int width;
    public int height;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
