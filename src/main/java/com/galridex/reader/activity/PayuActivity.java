package com.galridex.reader.activity;

/**
 * Stand-in for the PayU checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class PayuActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "payumoney";
    }
}
