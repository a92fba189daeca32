/*
 * Plain holder of one product's fields. Each getter returns its public field unchanged, so reading
 * the field directly gives the same value.
 */
package ru.dorsanex.adapter;

/** A product of a post, as the server sends it. */
public class ProductListItem {
    public String id;
    public String title;
    public String offerId;
    public String thumbUrl;
    /**
     * price and priceOld stay strings as sent; nothing here parses them as numbers.
     */
    public String price;
    public String priceOld;
    public String frisbuyPostId;
    public String link;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceOld() {
        return priceOld;
    }

    public String getFrisbuyPostId() {
        return frisbuyPostId;
    }

    public String getLink() {
        return link;
    }
}
