/*
 * Holds one price option of a product variant, set once in the constructor and then read through
 * getters only. The prices and fee are strings, and a trial is given by a flag plus a day count.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A price option of a product variant: its label, prices, setup fee, trial and subscription type
 * ("RECURRING" for a subscription).
 */
public class ValidityVariant implements Serializable {

    /**
     * The fields are not final, but no method changes them after the constructor runs.
     */
    private String id, label, price, mrp, priceWithoutTax, setupFee, subscriptionType;
    /**
     * Stored as given, so a trial of 0 days is possible even when freeTrial is true.
     */
    private int trialDays;
    private boolean freeTrial;

    /**
     * The constructor takes freeTrial before trialDays, the reverse of the field order, so callers
     * must pass the boolean before the count.
     */
    public ValidityVariant(String id, String label, String price, String mrp, String priceWithoutTax,
                           String setupFee, String subscriptionType, boolean freeTrial, int trialDays) {
        this.id = id;
        this.label = label;
        this.price = price;
        this.mrp = mrp;
        this.priceWithoutTax = priceWithoutTax;
        this.setupFee = setupFee;
        this.subscriptionType = subscriptionType;
        this.freeTrial = freeTrial;
        this.trialDays = trialDays;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getPrice() { return price; }
    public String getMrp() { return mrp; }
    public String getPriceWithoutTax() { return priceWithoutTax; }
    public String getSetupFee() { return setupFee; }
    public String getSubscriptionType() { return subscriptionType; }
    public boolean isFreeTrial() { return freeTrial; }
    public int getTrialDays() { return trialDays; }
}
