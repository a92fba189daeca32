/*
 * Groups the post record, its media array and its product array.
 */
package ru.dorsanex.response;

import ru.dorsanex.adapter.ProductListItem;

/** A story post: the post, its media and its products. */
public class Post {
    public FrisbuyPost frisbuyPost;
    public Media[] media;
    public ProductListItem[] products;
}
