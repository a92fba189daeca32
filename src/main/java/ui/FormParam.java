/*
 * The default 8 becomes 16 px on a frame 800 px wide.
 */
package ui;

/** Corner radius of a form button, in units of a frame 400 wide. */
public class FormParam {
    public float cornerRadius = 8;
}
