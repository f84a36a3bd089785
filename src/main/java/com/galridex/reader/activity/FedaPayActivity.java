package com.galridex.reader.activity;

/**
 * Stand-in for the FedaPay checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class FedaPayActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "fedapay";
    }
}
