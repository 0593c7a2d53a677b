/*
 * Holds one shop product copied from an Item of the items response. ItemListActivity builds one
 * per entry and sends getId and getPrice when an order is made.
 */
package top.answer.assistant.model;

import top.answer.assistant.response.Item;

/**
 * One product of the shop; prices in fen.
 */
public final class ProductItem {
    private final long id;
    private final String name;
    private final int type;
    private final int price;
    private final int originalPrice;
    private final String info;

    /**
     * All six values are read here, and no reference to the Item is kept.
     */
    public ProductItem(Item item) {
        id = item.id();
        name = item.name();
        type = item.type();
        price = item.price();
        originalPrice = item.originalPrice();
        info = item.info();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getPrice() {
        return price;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public String getInfo() {
        return info;
    }
}
