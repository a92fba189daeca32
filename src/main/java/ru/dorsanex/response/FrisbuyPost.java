/*
 * isPublished is primitive, so it reads false when never set.
 */
package ru.dorsanex.response;

/** The post itself: its id, state, text and link button. */
public class FrisbuyPost {
    public String id;
    public boolean isPublished;
    public String text;
    public String linkText;
    public String linkUrl;
}
