package com.galridex.reader.activity;

/**
 * Stand-in for the CCAvenue checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class CcAvenueActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "ccavenue";
    }
}
