/*
 * Shows the receipt after a guest's purchase and logs it as an analytics purchase event. Order id,
 * amount and status message come straight from intent extras. The buyer's email is read from the
 * USER_JSON extra and, when present, shown in an account notice. The single button leads to the
 * login screen and closes this one.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.AnalyticsUtil;
import com.galridex.reader.utility.SessionUtility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The receipt of a guest's single-click purchase: the payment, the order and the account the
 * server made for the buyer (USER_JSON, the server's order); Log In leads to the login screen.
 */
public class SingleClickPostPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLevel app = ApplicationLevel.getInstance();
        // Set before setContentView so the window is secure from its first frame, which keeps the
        // receipt out of screenshots and screen recordings.
        if (app.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(app.getSpString(R.string.payment_successful, "payment_successful"));
        }
        Intent intent = getIntent();
        SessionUtility prefs = SessionUtility.getInstance(this);
        ((TextView) findViewById(R.id.subTotalLabel)).setText(app.getSpString(R.string.amount, "amount"));
        ((TextView) findViewById(R.id.orderIdLabel)).setText(app.getSpString(R.string.checkout_order_id, "checkout_order_id"));
        ((TextView) findViewById(R.id.pos_payment_status)).setText(intent.getStringExtra("MESSAGE"));
        ((TextView) findViewById(R.id.orderIdText)).setText(intent.getStringExtra("ORDER_ID"));
        ((TextView) findViewById(R.id.subTotalText)).setText(intent.getStringExtra("SUB_TOTAL"));
        // An empty supportEmailBCC setting falls back to the fixed care address shown in the
        // remark.
        String supportEmail = prefs.getOrganizationInfoByString("supportEmailBCC");
        ((TextView) findViewById(R.id.payment_remark)).setText(app.getSpString(R.string.post_payment_support_msg,
                "post_payment_support_msg", supportEmail.isEmpty() ? "care@support.example" : supportEmail));

        String buyerEmail = "";
        try {
            // A missing USER_JSON extra makes the JSONObject constructor throw
            // NullPointerException, which is caught with JSONException. Either way buyerEmail
            // stays "", and the account notice keeps the visibility the layout gives it.
            buyerEmail = new JSONObject(intent.getStringExtra("USER_JSON")).optString("userEmail", "");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        TextView accountInfo = findViewById(R.id.account_info);
        if (!buyerEmail.isEmpty()) {
            accountInfo.setText(app.getSpString(R.string.guest_account_msg, "guest_account_msg", buyerEmail));
            accountInfo.setVisibility(View.VISIBLE);
        }

        Button loginButton = findViewById(R.id.go_to_library_btn);
        loginButton.setText(app.getSpString(R.string.login, "login"));
        // Finishing here means back on the login screen doesn't return to the receipt.
        loginButton.setOnClickListener(v -> {
            Intent login = new Intent(this, LoginScreenActivity.class);
            login.putExtra("IS_CART_READY", "false");
            login.putExtra("GO_TO_TAB", "My Courses");
            startActivity(login);
            finish();
        });

        // The ITEMS bundle is the only item sent, so the list holds zero or one entry, and a
        // missing TOTAL_PAYABLE_AMOUNT logs a value of 0. This runs in onCreate, so each creation
        // of this activity logs one more purchase event.
        ArrayList<Bundle> items = new ArrayList<>();
        Bundle item = intent.getBundleExtra("ITEMS");
        if (item != null) {
            items.add(item);
        }
        Bundle purchase = new Bundle();
        purchase.putString(FirebaseAnalytics.Param.CURRENCY, prefs.getCurrencyCode());
        purchase.putParcelableArrayList(FirebaseAnalytics.Param.ITEMS, items);
        purchase.putDouble(FirebaseAnalytics.Param.VALUE, intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
        purchase.putString(FirebaseAnalytics.Param.TRANSACTION_ID, intent.getStringExtra("ORDER_ID"));
        AnalyticsUtil.logFirebaseEvent(this, purchase, FirebaseAnalytics.Event.PURCHASE);
    }
}
