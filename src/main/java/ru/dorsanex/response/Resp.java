package ru.dorsanex.response;

/** A stories response: RespStories for posts, RespHighlights for albums. */
public abstract class Resp {
}
