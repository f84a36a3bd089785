/*
 * Shows the outcome of a checkout and then either sends the user home or back into the same
 * payment gateway to try again. onCreate reads the order, buyer, promo and amount extras from the
 * launching intent, fills the status screen, empties the shopping cart and logs a purchase to
 * Facebook App Events and Firebase Analytics. The single action button keeps its mode in its own
 * text. The click handler compares that text with the localized labels to choose the library tab,
 * the My Courses tab, or a retry that forwards the same extras to the gateway's activity.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.AnalyticsUtil;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;

public class PostPaymentActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    /**
     * The chained assignment starts both at 0.0. onCreate then overwrites them from the
     * PROMO_DISCOUNT and TOTAL_PAYABLE_AMOUNT extras, which also fall back to 0.0 when absent.
     */
    private Double mOfferDiscount, mAmount = mOfferDiscount = 0.0;
    /**
     * Gateway key taken from the PAYMENT_GATEWAY extra. The retry branch of the click handler
     * picks its target activity by this key, and it becomes null if the extra is missing.
     */
    private String paymentGateway = "";
    private String mCurrencySymbol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE is set before the layout is inflated, so the window is kept out of
        // screenshots and recent-app thumbnails from its first frame.
        if (mApp.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_payment);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.green_button));
        setSupportActionBar(mToolbar);
        // setStatusBarColor exists only from API 21, hence the version guard.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.green_button_dark));
        }
        TextView mPaymentStatus = findViewById(R.id.pos_payment_status);
        final TextView mOrderId = findViewById(R.id.orderIdText);
        TextView mPaymentRemark = findViewById(R.id.payment_remark);
        TextView mSubTotalText = findViewById(R.id.subTotalText);
        final Button mGoToLibraryBtn = findViewById(R.id.go_to_library_btn);

        TextView mSubTotalLabel = findViewById(R.id.subTotalLabel);
        TextView mOrderIdLabel = findViewById(R.id.orderIdLabel);

        mSubTotalLabel.setText(mApp.getSpString(R.string.amount, "amount"));
        mOrderIdLabel.setText(mApp.getSpString(R.string.checkout_order_id, "checkout_order_id"));

        Intent intent = getIntent();
        String status = intent.getStringExtra("MESSAGE");
        String orderId = intent.getStringExtra("ORDER_ID");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOfferDiscount = intent.getDoubleExtra("PROMO_DISCOUNT", 0.0);
        mAmount = intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0);
        paymentGateway = intent.getStringExtra("PAYMENT_GATEWAY");
        final String subtotal = intent.getStringExtra("SUB_TOTAL");
        final String itemIds = intent.getStringExtra("ITEM_IDS");
        final String email = intent.getStringExtra("EMAIL_ID");
        final String name = intent.getStringExtra("NAME");
        final String mobile = intent.getStringExtra("PHONE_NUMBER");
        // Bundles describing the purchased items, passed unchanged into the Firebase purchase
        // event as its items list.
        final ArrayList<Bundle> items = intent.getParcelableArrayListExtra("ITEMS");

        SessionUtility instance = SessionUtility.getInstance(this);

        //set Currency String
        mCurrencySymbol = instance.getCurrencySymbol();
        // An empty symbol from the session falls back to the built-in currency_symbol resource.
        // The chosen symbol is forwarded as CURRENCY_SYMBOL on a retry.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }

        String mEmail = instance.getOrganizationInfoByString("supportEmailBCC");
        // Falls back to a fixed support address when the organization has no supportEmailBCC
        // entry. The address is then formatted into the localized support message.
        if (mEmail.isEmpty()) {
            mEmail = "care@support.example";
        }
        mPaymentRemark.setText(mApp.getSpString(R.string.post_payment_support_msg, "post_payment_support_msg", mEmail));

        // Course-oriented setups label the button for My Courses and all others for the library.
        // The click handler later matches on exactly these label strings.
        if (instance.isCoursePlatform() || instance.getBooleanFromOrgByTag("storeCourses") || instance.getBooleanFromOrgByTag("library-courses")) {
            mGoToLibraryBtn.setText(mApp.getSpString(R.string.go_to_my_courses, "go_to_my_courses"));
        } else {
            mGoToLibraryBtn.setText(mApp.getSpString(R.string.gotolibrary, "gotolibrary"));
        }
        // A payment that did not go through offers a retry with the same gateway instead.
        boolean isPaid = "success".equals(intent.getStringExtra("RESPONSE"));
        // Overwrites either label above, so an unpaid result falls through to the retry branch of
        // the click handler.
        if (!isPaid) {
            mGoToLibraryBtn.setText(mApp.getSpString(R.string.retry_payment, "retry_payment"));
        }

        // The cart is emptied whatever the RESPONSE value is. A retry therefore works only from
        // the extras carried forward below, not from cart contents.
        ShoppingCartFragment.getInstance().clearCart();
        mPaymentStatus.setText(status);
        mOrderId.setText(orderId);
        mSubTotalText.setText(subtotal);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(isPaid ? mApp.getSpString(R.string.payment_successful, "payment_successful")
                    : mApp.getSpString(R.string.payment_failed, "payment_failed"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // The branch is chosen by comparing the button's current text with the localized labels,
        // so a label string change must keep these three texts distinct.
        mGoToLibraryBtn.setOnClickListener(v -> {
            if (mGoToLibraryBtn.getText().equals(mApp.getSpString(R.string.gotolibrary, "gotolibrary"))) {
                Intent intent1 = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                // CLEAR_TASK together with NEW_TASK drops the whole back stack, including the
                // payment screens, so Back from the home screen does not return here.
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("GO_TO_TAB", Utility.getDefaultLibraryTab(PostPaymentActivity.this));
                // finish and startActivity only queue work for the framework, so calling finish
                // first still launches the home screen.
                finish();
                startActivity(intent1);
            } else if (mGoToLibraryBtn.getText().equals(mApp.getSpString(R.string.go_to_my_courses, "go_to_my_courses"))) {
                Intent intent1 = new Intent(PostPaymentActivity.this, HomeScreenActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent1.putExtra("GO_TO_TAB", "My Courses");
                finish();
                startActivity(intent1);
            } else {
                Intent intent12 = null;
                // With no gateway recorded, no intent is built and the click does nothing. An
                // unrecognized gateway shows an alert and returns without leaving this screen.
                if (paymentGateway != null && paymentGateway.length() > 0) {
                    if (paymentGateway.equals("payumoney") || paymentGateway.equalsIgnoreCase("payubiz")) {
                        intent12 = new Intent(PostPaymentActivity.this, PayuActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("payuza")) {
                        intent12 = new Intent(PostPaymentActivity.this, PayuZaActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                        intent12 = new Intent(PostPaymentActivity.this, RazorPayActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                        intent12 = new Intent(PostPaymentActivity.this, PaytmActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                        intent12 = new Intent(PostPaymentActivity.this, InstamojoPayActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                        intent12 = new Intent(PostPaymentActivity.this, PayPalActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                        intent12 = new Intent(PostPaymentActivity.this, TrackAndPayActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                        intent12 = new Intent(PostPaymentActivity.this, PayStackActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("stripe")) {
                        intent12 = new Intent(PostPaymentActivity.this, StripeActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("esewa")) {
                        intent12 = new Intent(PostPaymentActivity.this, EsevaActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("fedapay")) {
                        intent12 = new Intent(PostPaymentActivity.this, FedaPayActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("SslCommerz")) {
                        intent12 = new Intent(PostPaymentActivity.this, SslCommerzActivity.class);
                    } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                        intent12 = new Intent(PostPaymentActivity.this, CcAvenueActivity.class);
                        // Only the CCAvenue screen also receives COUNTRY_CODE, filled from the
                        // session's currency code.
                        intent12.putExtra("COUNTRY_CODE", instance.getCurrencyCode());
                    } else {
                        Utility.alertdialog(PostPaymentActivity.this, mApp.getSpString(R.string.error, "error"), mApp.getSpString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"));
                        return;
                    }
                }
                if (intent12 != null) {
                    intent12.putExtra("paymentGateway", paymentGateway);
                }
                // Forwards the order id, buyer details, promo values, payable amount and symbol
                // read in onCreate, so the gateway screen can charge the same order again. This
                // screen finishes once the gateway screen is launched.
                if (intent12 != null) {
                    intent12.putExtra("ORDER_ID", orderId);
                    intent12.putExtra("EMAIL_ID", email);
                    intent12.putExtra("NAME", name);
                    intent12.putExtra("PHONE_NUMBER", mobile);
                    intent12.putExtra("PROMO_CODE", mPromoCode);
                    intent12.putExtra("PROMO_CODE_ID", mPromoCodeId);
                    intent12.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
                    intent12.putExtra("PROMO_DISCOUNT", mOfferDiscount);
                    intent12.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
                    startActivity(intent12);
                    finish();
                }
            }
        });
        //Log the purchase event for Facebook
        int quantity = intent.getIntExtra("CURRENCY_SYMBOL", 1);

        // Currency.getInstance needs a valid ISO 4217 code and throws IllegalArgumentException for
        // an unknown one, so the session's currency code must be such a code.
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        String currencyCode = instance.getCurrencyCode();
        Bundle params = new Bundle();
        params.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, quantity);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemIds);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode);
        logger.logPurchase(BigDecimal.valueOf(mAmount), Currency.getInstance(currencyCode), params);

        // Uses the Firebase purchase parameter keys currency, items, value and transaction_id,
        // with the order id serving as the transaction id.
        Bundle mPaymentFirebase = new Bundle();
        mPaymentFirebase.putString("currency", instance.getCurrencyCode());
        mPaymentFirebase.putParcelableArrayList("items", items);
        mPaymentFirebase.putDouble("value", mAmount);
        mPaymentFirebase.putString("transaction_id", orderId);
        AnalyticsUtil.logFirebaseEvent(PostPaymentActivity.this, mPaymentFirebase, FirebaseAnalytics.Event.PURCHASE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty. The up arrow is
        // handled separately in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the system Back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
