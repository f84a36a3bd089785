/*
 * Holds one payment transaction as an immutable value: the payer's name, phone and picture, the
 * items, order id, channel, date, amount and status. All of it is passed to the constructor and
 * only read afterwards.
 */
package com.galridex.reader.entities;

/**
 * One payment transaction of a user, as TransactionsAdapter lists it. Status is TXN_SUCCESS,
 * TXN_FAILURE or another (initiated) state.
 */
public class TransactionEntity {

    /**
     * All nine fields are final strings; amount and date are not parsed into numbers or dates
     * here.
     */
    private final String profilePicUrl, userName, userPhone, items, orderId, channel, date, amount, status;

    /**
     * The arguments are stored by position with no checks, so two strings given in the wrong order
     * would go unnoticed.
     */
    public TransactionEntity(String profilePicUrl, String userName, String userPhone, String items, String orderId,
                             String channel, String date, String amount, String status) {
        this.profilePicUrl = profilePicUrl;
        this.userName = userName;
        this.userPhone = userPhone;
        this.items = items;
        this.orderId = orderId;
        this.channel = channel;
        this.date = date;
        this.amount = amount;
        this.status = status;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getItems() {
        return items;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }
}
