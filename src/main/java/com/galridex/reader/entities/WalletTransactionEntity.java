/*
 * Holds one wallet ledger entry as mutable fields: the amount, the balance after it, a title and
 * two date strings.
 */
package com.galridex.reader.entities;

/**
 * One wallet ledger entry: credits added or spent, and the balance after it.
 */
public class WalletTransactionEntity {

    /**
     * Both amounts are whole numbers stored as long, with no fractional part, and they read 0
     * until set.
     */
    private long amount, closingBalance;
    /**
     * The dates are strings exactly as they were set; expiryDate stays null until setExpiryDate
     * runs.
     */
    private String date, expiryDate, title;

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getClosingBalance() {
        return closingBalance;
    }

    public void setClosingBalance(long closingBalance) {
        this.closingBalance = closingBalance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
