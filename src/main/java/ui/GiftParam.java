/*
 * The default 8 gives 4 px on a frame 200 px wide.
 */
package ui;

/** Corner radius of a gift button, in units of a frame 400 wide. */
public class GiftParam {
    public float cornerRadius = 8;
}
