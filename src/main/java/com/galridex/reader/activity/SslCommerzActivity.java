package com.galridex.reader.activity;

/**
 * Stand-in for the SSLCommerz checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class SslCommerzActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "SslCommerz";
    }
}
