/*
 * Holds one line item of an order as mutable fields: its type, title, quantity and prices as
 * strings, and a numeric discount.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One item of an order.
 */
public class PurchaseItemEntity implements Serializable {

    /**
     * Quantity, price and mrp are strings exactly as they were set, and they are not parsed here.
     */
    private String type, id, title, quantity, price, mrp, pubProductId, eid;
    /**
     * A primitive double, so it reads 0.0 until setDiscount runs.
     */
    private double discount;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public void setPubProductId(String pubProductId) {
        this.pubProductId = pubProductId;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }
}
