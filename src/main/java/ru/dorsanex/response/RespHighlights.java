/*
 * Subtype of Resp carrying albums rather than posts.
 */
package ru.dorsanex.response;

/** Highlights response (type "2"). */
public class RespHighlights extends Resp {
    public Album[] albums;
}
