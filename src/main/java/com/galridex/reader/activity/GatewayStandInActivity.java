package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.SessionUtility;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Base of the stand-ins for the payment gateways whose services can't be had here (PayU, PayU ZA,
 * Paytm, Instamojo, PayPal, TraknPay, Paystack, FedaPay, SSLCommerz, CCAvenue). No payment is
 * taken, so each answers unpaid: it hands PostPaymentActivity a failed payment for the order it
 * was given. CURRENCY_SYMBOL comes as the item count (cart) or the symbol (single click, retry).
 */
public abstract class GatewayStandInActivity extends AppCompatActivity {

    /** The gateway's name as the organisation sets it; the receipt's retry reopens this screen by it. */
    protected abstract String gatewayName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent given = getIntent();
        Bundle extras = given.getExtras() == null ? new Bundle() : given.getExtras();
        Object symbolOrCount = extras.get("CURRENCY_SYMBOL");
        String symbol = symbolOrCount instanceof String ? (String) symbolOrCount : SessionUtility.getInstance(this).getCurrencySymbol();
        if (symbol.isEmpty()) {
            symbol = getString(R.string.currency_symbol);
        }
        double amount = given.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
        String amountText = new DecimalFormat("0.00").format(amount);
        ArrayList<Parcelable> items = new ArrayList<>();
        Object itemsExtra = extras.get("ITEMS");
        if (itemsExtra instanceof Bundle) {
            items.add((Bundle) itemsExtra);
        } else if (itemsExtra instanceof ArrayList) {
            items.addAll(given.getParcelableArrayListExtra("ITEMS"));
        }

        Intent intent = new Intent(this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", given.getStringExtra("ORDER_ID"));
        intent.putExtra("RESPONSE", "failure");
        intent.putExtra("MESSAGE", ApplicationLevel.getInstance().getSpString(R.string.payment_failed_msg, "payment_failed_msg", symbol, amountText));
        intent.putExtra("PROMO_CODE", given.getStringExtra("PROMO_CODE"));
        intent.putExtra("PROMO_CODE_ID", given.getStringExtra("PROMO_CODE_ID"));
        intent.putExtra("PROMO_DISCOUNT", given.getDoubleExtra("PROMO_DISCOUNT", 0));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", amount);
        intent.putExtra("SUB_TOTAL", symbol + amountText);
        intent.putExtra("EMAIL_ID", given.getStringExtra("EMAIL_ID"));
        intent.putExtra("NAME", given.getStringExtra("NAME"));
        intent.putExtra("PHONE_NUMBER", given.getStringExtra("PHONE_NUMBER"));
        intent.putExtra("PAYMENT_GATEWAY", gatewayName());
        intent.putExtra("CURRENCY_SYMBOL", symbolOrCount instanceof Integer ? (Integer) symbolOrCount : 1);
        intent.putExtra("ITEM_IDS", given.getStringExtra("ITEM_IDS"));
        intent.putParcelableArrayListExtra("ITEMS", items);
        startActivity(intent);
        finish();
    }
}
