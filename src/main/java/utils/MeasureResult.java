/*
 * An immutable pair of width and height in pixels, set once by the constructor and only read
 * afterwards.
 */
package utils;

/**
 * The size in px of a text laid out by DimenUtils.measureText.
 */
public class MeasureResult {
    private final int width;
    private final int height;

    public MeasureResult(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
