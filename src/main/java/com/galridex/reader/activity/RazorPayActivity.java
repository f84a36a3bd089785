/*
 * Runs a Razorpay checkout for an order described by the launching intent and hands the outcome to
 * a post-payment screen. onCreate gathers buyer details, amount, currency and the gateway key. It
 * then either opens checkout directly or, in subscription mode, first fetches a subscription id
 * through StartSubscription and opens checkout only if that succeeds. Checkout reports back
 * through the PaymentResultListener callbacks. A success posts the payment id to the server and,
 * if the server accepts it, starts PostPaymentActivity for logged-in users or
 * SingleClickPostPaymentActivity otherwise, while errors and cancels close the activity.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RazorPayActivity extends AppCompatActivity implements PaymentResultListener {
    private String mEmail;
    private String mPhone;
    private String mFirstName;
    private String mAmount;
    private String mCurrencyCode;
    private String mCurrencySymbol;
    private String mOrderId;
    private SessionUtility mPrefs;
    private String razorpayKeyId;
    private ApplicationLevel mApp;
    private String productInfo;
    /**
     * Filled only by StartSubscription on a 200 reply containing data.subscription_id;
     * startPayment reads it only in subscription mode.
     */
    private String subscriptionId;
    /**
     * Read from and forwarded under the "CURRENCY_SYMBOL" extra key, defaulting to 1 when the
     * extra is absent.
     */
    private int mItemCount;
    private String mItemIds;
    private String mPromoCodeId;
    private String mPromoCode;
    /**
     * Set by the mere presence of the ALLOW_SUB extra, whatever its value, and switches onCreate
     * to the subscription path.
     */
    private boolean allowSub;
    private TextView mProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_razor_pay);
        // Preloading is started first so checkout resources can load while the key and payment
        // options are still being prepared.
        Checkout.preload(getApplicationContext());
        mPromoCodeId = "";
        mPromoCode = "";
        mEmail = "";
        mPhone = "";
        mFirstName = "";
        mCurrencySymbol = "";
        productInfo = "";
        mItemIds = "";
        allowSub = false;

        mApp = ApplicationLevel.getInstance();
        mProgressText = (TextView) findViewById(R.id.progress_text);
        mProgressText.setText(mApp.getSpString(R.string.please_wait,"please_wait"));
        Intent calledIntent = getIntent();
        mEmail = calledIntent.getStringExtra("EMAIL_ID");
        mPhone = calledIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = calledIntent.getStringExtra("NAME");
        mPromoCode = calledIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = calledIntent.getStringExtra("PROMO_CODE_ID");
        mOrderId = calledIntent.getStringExtra("ORDER_ID");
        productInfo = calledIntent.getStringExtra("PRODUCT_INFO");
        mItemCount = calledIntent.getIntExtra("CURRENCY_SYMBOL", 1);
        mItemIds = calledIntent.getStringExtra("ITEM_IDS");
        if (calledIntent.hasExtra("ALLOW_SUB")) {
            allowSub = true;
        }
        // The amount is kept as a two-decimal string, so 249.5 becomes "249.50", which
        // startPayment later converts to the smallest currency unit.
        double amountWithoutDecimal = calledIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0);
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        mAmount = decimalFormat.format(amountWithoutDecimal);

        mPrefs = SessionUtility.getInstance(RazorPayActivity.this);
        mCurrencyCode = mPrefs.getCurrencyCode();
        // INR is used when the stored currency code is null or empty, and the symbol below falls
        // back to a string resource when empty.
        if (mCurrencyCode == null || mCurrencyCode.isEmpty()) {
            mCurrencyCode = "INR";
        }
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        try {
            String country = mPrefs.getCountryCode();
            // the key sits under the country's gateway entry when a country code is required
            JSONObject paymentInfo;
            if (mPrefs.isCountryCodeRequired() && country != null) {
                paymentInfo = mPrefs.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(country);
            } else {
                paymentInfo = mPrefs.getOrgResponseJson();
            }
            razorpayKeyId = paymentInfo.getString("razorpayKeyId");
        } catch (JSONException ej) {
            ej.printStackTrace();
        }
        if (razorpayKeyId == null || razorpayKeyId.isEmpty()) {
            razorpayKeyId = getString(R.string.razorpayKeyId);
        }
        // With no key from either source, a toast reports the missing gateway, but the flow below
        // still proceeds.
        if (razorpayKeyId.isEmpty()) {
            Toast.makeText(this, mApp.getSpString(R.string.pgmissing,"pgmissing"), Toast.LENGTH_LONG).show();
        }
        // In subscription mode, checkout waits for the server-issued subscription id; otherwise it
        // opens immediately.
        if (allowSub) {
            new StartSubscription().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startPayment();
        }
    }

    /**
     * Back press asks for confirmation in a dialog that cannot be cancelled by tapping outside it.
     * Only the yes button finishes the activity, and no just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle(mApp.getSpString(R.string.cancel_transaction_label,"cancel_transaction_label"))
                .setMessage(mApp.getSpString(R.string.cancel_transaction_msg,"cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(mApp.getSpString(R.string.yes,"yes"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .setNegativeButton(mApp.getSpString(R.string.no,"no"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public void startPayment() {
        final Checkout checkout = new Checkout();

        checkout.setImage(R.drawable.ic_launcher);
        checkout.setKeyID(razorpayKeyId);

        /**
         * Pass your payment options to the Razorpay Checkout as a JSONObject
         */
        try {
            JSONObject options = new JSONObject();

            options.put("name", "");
            options.put("description", productInfo);
            options.put("currency", mCurrencyCode);
            // Razorpay takes the amount in the smallest currency unit, so "249.50" times 100 gives
            // 24950, and the cast to long drops any leftover fraction.
            final long amountMultiplied = (long) (100 * Double.parseDouble(mAmount));
            options.put("amount", String.valueOf(amountMultiplied));

            //pass notes data to razorpay here
            JSONObject notes = new JSONObject();
            notes.put("orderId", mOrderId);
            notes.put("orgId", mApp.getOrgId());
            // Buyer details go into the notes only for logged-in users, whereas the prefill object
            // below always carries them for the checkout form.
            if (mPrefs.isLoggedIn()) {
                notes.put("name", mFirstName);
                notes.put("email", mEmail);
                notes.put("phone", mPhone);
            }
            options.put("notes", notes);

            JSONObject req2 = new JSONObject();
            req2.put("name", mFirstName);
            req2.put("email", mEmail);
            req2.put("contact", mPhone);

            options.put("prefill", req2);

            /**
             * to add subscription id
             */
            if (allowSub && !subscriptionId.isEmpty()) {
                options.put("subscription_id", subscriptionId);
            }

            checkout.open(this, options);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        onSuccess(razorpayPaymentID);
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Code 0 is routed to the cancel path and any other code to the failure path, and both end
        // by finishing the activity.
        if (code == 0) {
            onCancel();
        } else {
            onFail();
        }
    }

    private void onFail() {
        finish();
    }

    private void onCancel() {
        finish();
    }

    /**
     * Confirms the payment id with the server on a background thread before any success screen is
     * shown; the progress text is changed first on the main thread.
     */
    private void onSuccess(final String paymentId) {

        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            String userJson = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressText.setText(mApp.getSpString(R.string.adding_items_to_library_post_payment_msg,"adding_items_to_library_post_payment_msg"));
            }

            @Override
            protected String doInBackground(Void... params) {
                // Starting from a NULL_STATUS_CODE response means an IOException during the post
                // is handled like any non-200 reply and yields "false".
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> param = new HashMap<>();
                param.put("paymentId", paymentId);
                try {
                    serviceResponse = ApiClient.doPostRequest("rzp/checkout/final", param);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    // Guests have no session, so the "order" object from the server reply is kept
                    // as userJson for the guest screen. A parse failure leaves it empty but still
                    // counts as success.
                    if (!mPrefs.isLoggedIn()) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(serviceResponse.getResponse()).getJSONObject("order");
                            userJson = jsonObject.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // The success screen depends on login state: logged-in users get
                // PostPaymentActivity with order, promo and buyer extras, and guests get
                // SingleClickPostPaymentActivity with the user JSON.
                if (result.equals("true")) {
                    if(mPrefs.isLoggedIn()) {
                        String message = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);
                        Intent intent = new Intent(RazorPayActivity.this, PostPaymentActivity.class);
                        intent.putExtra("ORDER_ID", mOrderId);
                        intent.putExtra("RESPONSE", "success");
                        intent.putExtra("MESSAGE", message);
                        intent.putExtra("PROMO_CODE", mPromoCode);
                        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
                        // Promo discount and total are re-read from the launching intent as
                        // doubles, while SUB_TOTAL joins the symbol to the formatted amount, so
                        // "$" and "249.50" give "$249.50".
                        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0));
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
                        intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
                        intent.putExtra("EMAIL_ID", mEmail);
                        intent.putExtra("NAME", mFirstName);
                        intent.putExtra("PHONE_NUMBER", mPhone);
                        intent.putExtra("PAYMENT_GATEWAY", "razorpay");
                        intent.putExtra("CURRENCY_SYMBOL", mItemCount);
                        intent.putExtra("ITEM_IDS", mItemIds);
                        // The logged-in screen receives ITEMS as a parcelable list, while the
                        // guest branch below reads the same key as a Bundle.
                        intent.putExtra("ITEMS",getIntent().getParcelableArrayListExtra("ITEMS"));
                        startActivity(intent);
                    } else {
                        String message = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);
                        Intent intent = new Intent(RazorPayActivity.this, SingleClickPostPaymentActivity.class);
                        intent.putExtra("ORDER_ID", mOrderId);
                        intent.putExtra("MESSAGE", message);
                        intent.putExtra("USER_JSON", userJson);
                        intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
                        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0));
                        intent.putExtra("ITEMS",getIntent().getBundleExtra("ITEMS"));
                        startActivity(intent);
                    }
                    // The activity closes only after a confirmed payment; a failed confirmation
                    // leaves it open behind the error toast.
                    finish();
                } else {
                    Toast.makeText(RazorPayActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Asks the server to initialise a subscription for mOrderId and stores the returned id. On any
     * failure the user sees an error and the activity closes without opening checkout.
     */
    private class StartSubscription extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> param = new HashMap<>();
            // The placeholder status keeps a thrown exception on the failure path, since only a
            // 200 status is examined below.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                serviceResponse = ApiClient.doGetRequest("/subscription/" + mOrderId + "/init", param);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jo = new JSONObject(serviceResponse.getResponse()).getJSONObject("data");
                    // A 200 reply whose data object lacks subscription_id falls through to
                    // "false", as does malformed JSON.
                    if (jo.has("subscription_id")) {
                        subscriptionId = jo.getString("subscription_id");
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // startPayment runs here on the main thread, after subscriptionId has been set in the
            // background step.
            if (result.equals("true")) {
                startPayment();
            } else {
                Toast.makeText(RazorPayActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
