/*
 * Subtype of Resp carrying posts directly rather than inside albums.
 */
package ru.dorsanex.response;

/** Stories response (type "1"). */
public class RespStories extends Resp {
    public Post[] posts;
}
