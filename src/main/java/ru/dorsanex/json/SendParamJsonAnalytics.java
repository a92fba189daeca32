/*
 * Nested as params; postId is a Long, so Gson writes it as a number.
 */
package ru.dorsanex.json;

/**
 * The parameters of an analytics event.
 */
public class SendParamJsonAnalytics {
    public String embedId;
    public String linkId;
    public String link_url;
    public String linkLabel;
    public Long postId;
}
