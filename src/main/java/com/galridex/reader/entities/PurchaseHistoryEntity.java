/*
 * Holds one order from the purchase history: ids, amount, date and promo details as strings, plus
 * the list of items bought. The item list starts empty, not null, while the promo discount starts
 * null.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One completed order of the user's purchase history.
 */
public class PurchaseHistoryEntity implements Serializable {

    /**
     * Amount and date are strings exactly as they were set, so no arithmetic or date handling
     * happens here.
     */
    private String transactionId, orderId, amount, date, promoCode, paymentMode, items;
    /**
     * A boxed Double, so it reads null until setPromoDiscount runs; callers that unbox it before
     * then get a NullPointerException.
     */
    private Double promoDiscount;
    /**
     * Created empty so getPurchasedItemsList returns a list even when no setter ran;
     * setPurchasedItemsList replaces the reference instead of copying.
     */
    private ArrayList<PurchaseItemEntity> purchasedItemsList = new ArrayList<>();

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public Double getPromoDiscount() {
        return promoDiscount;
    }

    /**
     * Takes a primitive, so once it is called the field can no longer go back to null.
     */
    public void setPromoDiscount(double promoDiscount) {
        this.promoDiscount = promoDiscount;
    }

    public ArrayList<PurchaseItemEntity> getPurchasedItemsList() {
        return purchasedItemsList;
    }

    public void setPurchasedItemsList(ArrayList<PurchaseItemEntity> purchasedItemsList) {
        this.purchasedItemsList = purchasedItemsList;
    }
}
