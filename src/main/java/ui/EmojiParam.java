/*
 * The default 0.6 makes a 50 px cell show a 30 px emoji.
 */
package ui;

/** Size of an emoji as a share of its cell. */
public class EmojiParam {
    public float emojiScale = 0.6f;
}
