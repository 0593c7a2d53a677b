/*
 * Holds one order copied from an OrderEntry of the orders response. Each field is read once in the
 * constructor and the getters only return it, so an Order never changes after it is built.
 */
package top.answer.assistant.model;

import top.answer.assistant.response.OrderEntry;

/**
 * One of the user's orders; time in ms, amount in fen.
 */
public final class Order {
    private final String orderId;
    private final String subject;
    private final long time;
    private final int amount;

    public Order(OrderEntry entry) {
        orderId = entry.id();
        subject = entry.subject();
        time = entry.time();
        amount = entry.amount();
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSubject() {
        return subject;
    }

    public long getTime() {
        return time;
    }

    public int getAmount() {
        return amount;
    }
}
