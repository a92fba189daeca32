package ui;

/** Style of a picture sticker; a picture takes its size from the overlay, so it holds none. */
public class PictureParam {
}
