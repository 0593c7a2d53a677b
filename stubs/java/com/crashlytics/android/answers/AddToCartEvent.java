// Stand-in for Answers (an analytics service, not served).
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

public class AddToCartEvent extends Event<AddToCartEvent> {
    public AddToCartEvent putItemId(String id) {
        return put("itemId", id);
    }

    public AddToCartEvent putItemName(String name) {
        return put("itemName", name);
    }

    public AddToCartEvent putItemType(String type) {
        return put("itemType", type);
    }

    public AddToCartEvent putItemPrice(BigDecimal price) {
        return put("itemPrice", price);
    }

    public AddToCartEvent putCurrency(Currency currency) {
        return put("currency", currency.getCurrencyCode());
    }
}
