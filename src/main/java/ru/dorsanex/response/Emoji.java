/*
 * Holds an id string and the emoji string shown for it.
 */
package ru.dorsanex.response;

/** One emoji of an emoji interaction: its id and the emoji text. */
public class Emoji {
    public String id;
    public String emoji;
}
