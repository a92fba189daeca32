/*
 * Callbacks a host implements to hear of button clicks, errors, product selection changes and
 * events. The longer frisbuyEvent overload also carries client, OS type and device values.
 */
package ru.dorsanex;

import ru.dorsanex.adapter.ProductListItem;

/**
 * What a host app hears from FrisbuyMainView.
 */
public interface FrisbuyMainViewListener {
    void clickButton(String clickText, String clickUrl);

    void onError(String info);

    void selectProduct(ProductListItem product, boolean isSelect);

    void frisbuyEvent(String event, String category, String embedId, String postId, String[] map);

    void frisbuyEvent(String event, String category, String embedId, String postId, String[] map,
                      String clientId, String ostype, String device);
}
