package com.galridex.reader.activity;

/**
 * Stand-in for the Paytm checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class PaytmActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "paytm";
    }
}
