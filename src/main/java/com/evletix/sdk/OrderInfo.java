package com.evletix.sdk;

/**
 * The order a payment callback is about.
 */
public class OrderInfo {

    private String orderid;

    public OrderInfo(String orderid) {
        this.orderid = orderid;
    }

    public String getOrderid() {
        return orderid;
    }
}
