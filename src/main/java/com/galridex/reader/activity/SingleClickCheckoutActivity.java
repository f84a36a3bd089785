/*
 * Runs a one-item checkout. It reads the item passed in the launching intent and logs
 * begin-checkout and add-payment-info analytics events. It then saves a pre-transaction record on
 * the server from a background task before handing off to a payment screen. onCreate fills the
 * shared fields (order ID, amount, currency, user contact data, country code) that both
 * SavePreTransactionDetailOnServer and startPaymentActivity read later, so the task is started
 * last in onCreate. Only a 200 reply to the save leads to startPaymentActivity, which picks the
 * target activity from the stored gateway string; any failure shows a toast and closes the screen.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.AnalyticsUtil;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleClickCheckoutActivity extends AppCompatActivity {
    /**
     * Parsed from the entity's subtotal in onCreate; it is sent as TXNAMOUNT, logged as price and
     * value, and passed on as TOTAL_PAYABLE_AMOUNT.
     */
    private Double mAmount =0.0;
    private String mCurrencySymbol = "";
    private SessionUtility mPrefs;
    private String paymentGateway;
    private String mItemJsonObj;
    private String mItemId;
    private String mItemType;
    /**
     * Generated once per activity instance, so the pre-transaction record and the payment screen
     * share the same order ID.
     */
    private String mOrderId;
    /**
     * Analytics item bundle built in onCreate and reused as the ITEMS extra for the payment
     * screen.
     */
    private Bundle mItems;
    private String mCurrencyCode;
    /**
     * Stays null unless the session says a country code is required; while null it is left out of
     * the request and the extras.
     */
    private String mCountryCode;
    private ApplicationLevel mApp;
    /**
     * Contact fields default to empty strings so a guest or a failed user parse still yields
     * usable extras and JSON values.
     */
    private String email ="";
    private String firstName ="";
    private String phone ="";
    private String mGstState="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
        // app-level setting asks for it.
        if (mApp.isScreenshotDisabled()){
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_single_click_checkout);

        mPrefs = SessionUtility.getInstance(this);

        mOrderId = Utility.createOrderID();

        paymentGateway = mPrefs.getPaymentGateway();

        // The launching intent must carry a ShoppingCartOrderEntity under "ITEM"; a missing extra
        // gives null and the next line would throw.
        ShoppingCartOrderEntity entity = (ShoppingCartOrderEntity) getIntent().getSerializableExtra("ITEM");

        mItemJsonObj = entity.getItemJsonObject();
        mItemId = entity.getItemId();
        mItemType = entity.getItemType();

        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // Falls back to the bundled currency symbol resource when the session has none stored.
        if (mCurrencySymbol.isEmpty())
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);

        mCurrencyCode = mPrefs.getCurrencyCode();
        // The subtotal must be a decimal string such as "499.00"; parseDouble throws
        // NumberFormatException on anything else.
        mAmount = Double.parseDouble(entity.getSubTotal());

        mItems = new Bundle();
        mItems.putString(FirebaseAnalytics.Param.CURRENCY, mCurrencyCode);
        mItems.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
        mItems.putString(FirebaseAnalytics.Param.ITEM_ID, entity.getItemId());
        mItems.putString(FirebaseAnalytics.Param.ITEM_NAME, entity.getItemName());
        mItems.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, entity.getCategory());
        mItems.putDouble(FirebaseAnalytics.Param.PRICE, mAmount);

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CURRENCY, mCurrencyCode);
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{mItems});
        params.putDouble(FirebaseAnalytics.Param.VALUE, mAmount);

        // Both events are logged at once with the same params, before the server save, so they are
        // recorded even if the save later fails.
        AnalyticsUtil.logFirebaseEvent(this, params, FirebaseAnalytics.Event.BEGIN_CHECKOUT);

        AnalyticsUtil.logFirebaseEvent(this, params, FirebaseAnalytics.Event.ADD_PAYMENT_INFO);

        if (mPrefs.isLoggedIn()) {
            try {
                // If the stored user JSON cannot be parsed, the catch leaves gstState, name, phone
                // and email at their empty defaults.
                JSONObject userObject = new JSONObject(mPrefs.getUser());
                if (userObject.has("gstState"))
                    mGstState = userObject.getString("gstState");

                firstName = mPrefs.getUserInfoByStringKey("fname");
                phone = mPrefs.getUserInfoByStringKey("phone");
                email = mPrefs.getUseremailWithoutAlias();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mPrefs.isCountryCodeRequired())
            mCountryCode = mPrefs.getCountryCode();

        // Runs on the thread-pool executor instead of AsyncTask's default serial executor, so it
        // does not wait behind other queued tasks.
        new SavePreTransactionDetailOnServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds a short description from the first item's title; a missing title throws JSONException
     * to the caller.
     */
    private String getProductInfo(JSONArray items) throws JSONException {
        StringBuilder stb = new StringBuilder();

        String productInfo = items.getJSONObject(0).getString("title");

        // Replace all special characters except space
        productInfo = productInfo.replaceAll("[^A-Za-z0-9 ]", "");
        if (productInfo.length() > 90) {

            //Restrict title length to 90
            productInfo = productInfo.substring(0, 90);
        }

        stb.append(productInfo);

        // A title made only of special characters, such as "!!!", strips to empty and is replaced
        // by the fixed fallback text.
        if (stb.toString().trim().length() == 0) {
            stb.append("Online Course Payment");
        } else {
            // Appends a count of the extra items, so three items give "Title + 2". The caller
            // builds a single-item array, so it takes no suffix.
            if (items.length() > 1) {
                stb.append(" + ");
                stb.append((items.length() - 1));
            }
        }

        return stb.toString();
    }

    private class SavePreTransactionDetailOnServer extends AsyncTask<Void, Void, String> {

        /**
         * Starts with the null status code so that a save that never completes is treated as a
         * failure.
         */
        ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

        /**
         * Stays null until getProductInfo succeeds; the catch below uses that to decide whether to
         * abort.
         */
        private String productInfo;

        SavePreTransactionDetailOnServer() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jsonObject1;
            JSONObject jsonObject = new JSONObject();
            Map params = new HashMap();
            JSONArray items = new JSONArray();

            try {
                // An empty or null item JSON aborts before any network call.
                if (mItemJsonObj != null && !mItemJsonObj.isEmpty()) {
                    if (mItemType.contains("package")) {
                        // Package items are enriched with their contents. Without course support
                        // the books and assessments lists are fetched; with course support the
                        // courses list is fetched instead. Each list is attached to a copy of the
                        // item JSON.
                        if (!mPrefs.hasCourseSupport()) {
                            //Get books of package
                            response = ApiClient.doGetRequest("/packages/" + mItemId + "/books", params);

                            if (response.getStatusCode() != 200) {
                                return "false";
                            }

                            // A 200 reply can still carry these session error texts as its body,
                            // so they are checked before parsing.
                            if (response.getResponse().equals("Session time out") || response.getResponse().equals("Auth token do not match")) {
                                return "false";
                            }

                            JSONArray books = new JSONObject(response.getResponse()).getJSONArray("data");

                            jsonObject1 = new JSONObject(mItemJsonObj);
                            jsonObject1.put("books", books);

                            //Get assessments of package

                            response = ApiClient.doGetRequest("/packages/" + mItemId + "/assessments", params);

                            if (response.getStatusCode() != 200) {
                                return "false";
                            }

                            JSONArray assessments = new JSONObject(response.getResponse()).getJSONArray("data");

                            jsonObject1.put("assessments", assessments);

                            items.put(jsonObject1);
                        } else {

                            //Get courses of package
                            response = ApiClient.doGetRequest("/packages/" + mItemId + "/courses", params);

                            if (response.getStatusCode() != 200) {
                                return "false";
                            }

                            if (response.getResponse().equals("Session time out") || response.getResponse().equals("Auth token do not match")) {
                                return "false";
                            }

                            JSONArray courses = new JSONObject(response.getResponse()).getJSONArray("data");

                            jsonObject1 = new JSONObject(mItemJsonObj);
                            jsonObject1.put("courses", courses);

                            items.put(jsonObject1);
                        }
                    } else {
                        // Non-package items are sent exactly as stored in the entity.
                        items.put(new JSONObject(mItemJsonObj));
                    }
                } else {
                    return "false";
                }

                // Each branch above adds exactly one object, so items always holds one entry here.
                productInfo = getProductInfo(items);

                jsonObject.put("userEmail", email);
                jsonObject.put("userPhone", phone);
                jsonObject.put("userName", firstName);
                jsonObject.put("userId", mApp.getUserId_2());
                jsonObject.put("ORDERID", mOrderId);
                jsonObject.accumulate("items", items);
                jsonObject.put("PAYMENTMODE", "NA");
                jsonObject.put("TXNID", "NA");
                // Placeholder gateway fields mark the record as initiated but not yet paid.
                jsonObject.put("RESPCODE", "123456");
                jsonObject.put("RESPMSG", "Initiated Payment");
                jsonObject.put("CHANNELID", "WAP");
                jsonObject.put("TXNAMOUNT", mAmount);
                jsonObject.put("paymentGateway", paymentGateway);
                String format = "yyyy-MM-dd HH:mm:ss";
                // Uses the device's default locale and time zone for TXNDATE.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date d1 = new Date();
                jsonObject.put("TXNDATE", sdf.format(d1));
                jsonObject.put("orgId", mApp.getOrgId());
                jsonObject.put("isOrderProcessed", false);

                if(mCountryCode !=  null)
                    jsonObject.put("countryCode", mCountryCode);

                if(mCurrencyCode !=  null)
                    jsonObject.put("currencyCode", mCurrencyCode);

                String affiliateJson = mPrefs.getAffiliateJson();
                if (!affiliateJson.isEmpty()) {

                    JSONObject affObj = new JSONObject(affiliateJson);
                    // A "lifelong" affiliate code is always attached. Any other type expires after
                    // "days" days, counted in whole hours since "timeStamp". Example: days 3 and a
                    // timestamp 50 hours old give 50 < 72, so the code is attached. At 80 hours
                    // the stored affiliate data is cleared instead.
                    if (affObj.has("type") && affObj.getString("type").equalsIgnoreCase("lifelong")) {
                        jsonObject.put("affiliateCode", affObj.getString("affCode"));
                    } else {
                        int expireDays = affObj.optInt("days", 1); // 1 day by default
                        long diff = System.currentTimeMillis() - affObj.getLong("timeStamp");
                        long diffHours = diff / (60 * 60 * 1000);
                        if (diffHours < (24 * expireDays)) {
                            jsonObject.put("affiliateCode", affObj.getString("affCode"));
                        } else {
                            //Clear affiliate details
                            mPrefs.resetAffiliateJson();
                        }
                    }
                }

                if (mGstState != null && !mGstState.isEmpty())
                    jsonObject.put("placeOfSupply", mGstState);
            } catch (Exception e) {
                e.printStackTrace();
                // Failures before productInfo is set abort the save. Once it is set, the post
                // still goes ahead with whatever fields were already put.
                if (productInfo == null)
                    return "false";
            }

            // Reset so that an exception thrown by the post leaves the null status code rather
            // than a status from the earlier GET calls.
            response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            params.clear();
            params.put("transaction", jsonObject.toString());
            try {
                response = ApiClient.doPostRequest("/pretransactions", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Only a 200 status counts as success; any other code, including the null status,
            // returns "false".
            if (response.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread, so it can start the payment screen or show the toast
            // directly.
            if (s.equals("true")) {
                startPaymentActivity(productInfo);
            } else {
                Toast.makeText(SingleClickCheckoutActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startPaymentActivity(String mProductInfo) {
        Intent intent = null;
        // With a null or empty gateway the intent stays null, so no payment screen starts and the
        // activity just finishes.
        if (paymentGateway != null && paymentGateway.length() > 0) {
            // Only this first match is case-sensitive; the remaining gateway names are compared
            // ignoring case.
            if (paymentGateway.equals("payumoney")) {
                // go for payu
                intent = new Intent(this, PayuActivity.class);
            } else if(paymentGateway.equalsIgnoreCase("payuza")){
                intent = new Intent(this, PayuZaActivity.class);
            }
            else if (paymentGateway.equalsIgnoreCase("razorpay")) {
                intent = new Intent(this, RazorPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paytm")) {
                intent = new Intent(this, PaytmActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("instamojo")) {
                intent = new Intent(this, InstamojoPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paypal")) {
                intent = new Intent(this, PayPalActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("traknpay")) {
                intent = new Intent(SingleClickCheckoutActivity.this, TrackAndPayActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("paystack")) {
                intent = new Intent(SingleClickCheckoutActivity.this, PayStackActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("stripe")) {
                intent = new Intent(SingleClickCheckoutActivity.this, StripeActivity.class);
            } else if (paymentGateway.equalsIgnoreCase("ccavenue")) {
                intent = new Intent(SingleClickCheckoutActivity.this, CcAvenueActivity.class);
                // Only this gateway receives the country code, and only when one was loaded in
                // onCreate.
                if(mCountryCode != null)
                    intent.putExtra("COUNTRY_CODE", mCountryCode);

            } else {
                Utility.alertdialog(SingleClickCheckoutActivity.this, mApp.getSpString(R.string.error, "error"), mApp.getSpString(R.string.payment_gateway_support_alert, "payment_gateway_support_alert"));
                // An unrecognised gateway shows an alert and returns without calling finish,
                // leaving this screen open behind the dialog.
                return;
            }
        }

        if (intent != null) {
            // Guests get empty contact extras so the payment screens always find these keys.
            if (mPrefs.isLoggedIn()) {
                intent.putExtra("EMAIL_ID", email);
                intent.putExtra("NAME", firstName);
                intent.putExtra("PHONE_NUMBER", phone);
            } else {
                intent.putExtra("EMAIL_ID", "");
                intent.putExtra("NAME", "");
                intent.putExtra("PHONE_NUMBER", "");
            }
            intent.putExtra("ORDER_ID", mOrderId);
            // Single-click checkout applies no promo, so the promo extras are fixed to zero and
            // empty values.
            intent.putExtra("PROMO_DISCOUNT", 0.0);
            intent.putExtra("PROMO_CODE", "");
            intent.putExtra("PROMO_CODE_ID", "");
            intent.putExtra("TOTAL_PAYABLE_AMOUNT", mAmount);
            intent.putExtra("CURRENCY_SYMBOL", mCurrencySymbol);
            intent.putExtra("PRODUCT_INFO", mProductInfo);
            intent.putExtra("ITEMS", mItems);
            startActivity(intent);
        }

        //Finish current activity
        finish();
    }
}
