package com.galridex.reader.activity;

/**
 * Stand-in for the TraknPay checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class TrackAndPayActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "traknpay";
    }
}
