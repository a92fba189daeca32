/*
 * Holds only public string fields; which ones an answer fills is up to the code that builds it.
 */
package ru.dorsanex.json;

/**
 * An answer to a story interaction, as it is sent to the server.
 */
public class SendJson {
    public String code;
    public String embedID;
    public String frisbuyPostID;
    public String questionAnswer;
    public String pollVote;
    public String emojiID;
    public String name;
    public String contact;
}
