/*
 * Holds one recurring subscription as mutable fields: title, plan, status, id, dates and how many
 * payments have been made.
 */
package com.galridex.reader.entities;

/**
 * One recurring subscription of the user.
 */
public class SubscriptionEntity {

    /**
     * Both dates are kept as strings exactly as they were set, and they are not parsed or
     * compared.
     */
    private String title, plan, status, subscriptionId, nextBillingDate, date;
    /**
     * A primitive int, so it reads 0 until setPaidCount runs.
     */
    private int paidCount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPaidCount() {
        return paidCount;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
