package com.galridex.reader.activity;

/**
 * Stand-in for the PayPal checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class PayPalActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "paypal";
    }
}
