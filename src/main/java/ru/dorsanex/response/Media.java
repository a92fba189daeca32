/*
 * Links one media item to its sticker, interaction and call-to-action layers, each held
 * separately.
 */
package ru.dorsanex.response;

/** One image or video of a post, with what is placed over it. */
public class Media {
    public String id;
    public String thumbnailUrl;
    public String imageUrl;
    public String videoUrl;
    public Stickers stickers;
    public Interaction[] interactions;
    public CallToAction[] callToActions;
}
