/*
 * Holds one order line as mutable strings: the product's identity, its category, the product's
 * JSON in text form and its prices. Every field is null until its setter runs.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One line of an order: the product's id, name, type, category, JSON and prices.
 */
public class ShoppingCartOrderEntity implements Serializable {

    /**
     * itemJsonObject holds JSON as a String, not as a JSONObject, so a caller must parse it before
     * reading fields. The prices and discount are text and are not checked as numbers.
     */
    private String itemId, itemName, itemType, category, itemJsonObject, subTotal, discount, mrp, priceWithoutTax;

    public String getItemId() { return itemId; }
    public void setItemId(String itemId) { this.itemId = itemId; }
    public String getItemName() { return itemName; }
    public void setItemName(String itemName) { this.itemName = itemName; }
    public String getItemType() { return itemType; }
    public void setItemType(String itemType) { this.itemType = itemType; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getItemJsonObject() { return itemJsonObject; }
    /**
     * Stores the string as given; whether it parses as JSON is left to whoever reads it.
     */
    public void setItemJsonObject(String itemJsonObject) { this.itemJsonObject = itemJsonObject; }
    public String getSubTotal() { return subTotal; }
    public void setSubTotal(String subTotal) { this.subTotal = subTotal; }
    public String getDiscount() { return discount; }
    public void setDiscount(String discount) { this.discount = discount; }
    public String getMrp() { return mrp; }
    public void setMrp(String mrp) { this.mrp = mrp; }
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public void setPriceWithoutTax(String priceWithoutTax) { this.priceWithoutTax = priceWithoutTax; }
}
