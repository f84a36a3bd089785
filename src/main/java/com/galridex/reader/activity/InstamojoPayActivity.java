package com.galridex.reader.activity;

/**
 * Stand-in for the Instamojo checkout, which can't be had here: it takes no payment and answers
 * unpaid (see GatewayStandInActivity).
 */
public class InstamojoPayActivity extends GatewayStandInActivity {

    @Override
    protected String gatewayName() {
        return "instamojo";
    }
}
