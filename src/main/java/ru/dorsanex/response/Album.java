/*
 * Each album holds its own Post array, the same type stories use.
 */
package ru.dorsanex.response;

/** A highlights album and its posts. */
public class Album {
    public String id;
    public String name;
    public String coverUrl;
    public Post[] posts;
}
