/*
 * AnalyticsThread serializes this with Gson, so each field name is its JSON key and params nests
 * as an object.
 */
package ru.dorsanex.json;

/**
 * An analytics event, as it is sent to the server.
 */
public class SendJsonAnalytics {
    public String clientId;
    public String deviceId;
    public String ostype;
    public String view;
    public String viewTitle;
    public String eventName;
    public SendParamJsonAnalytics params;
}
