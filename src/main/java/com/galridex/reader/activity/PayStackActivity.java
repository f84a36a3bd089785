package com.galridex.reader.activity;

/**
 * Stand-in for the Paystack checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class PayStackActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "paystack";
    }
}
