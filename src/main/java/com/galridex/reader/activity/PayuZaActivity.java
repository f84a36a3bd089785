package com.galridex.reader.activity;

/**
 * Stand-in for the PayU South Africa checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class PayuZaActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "payuza";
    }
}
