/*
 * Runs a Stripe checkout inside a WebView for one order and hands a confirmed payment on to the
 * post-payment screen. onCreate resolves the publishable key, currency symbol and domain from the
 * session, copies the order details from the launching intent and starts GenerateHashInBackground,
 * which asks the backend for a checkout session id. If that succeeds, proceedToPay loads a small
 * page that redirects into Stripe Checkout, and its WebViewClient watches for the order's final or
 * cancel URL. ReceiveResponseCall posts a final URL back to the backend, and only a "true" answer
 * reaches success(); the failure paths shown toast and finish.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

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

public class StripeActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private WebView webView;
    private ContentLoadingProgressBar mProgressBar;
    /**
     * Publishable key written into the checkout page; it stays empty if the JSON lookup in
     * onCreate throws.
     */
    private String merchant_key = "";
    /**
     * Written in a doInBackground and read afterwards in onPostExecute, which AsyncTask runs after
     * the background work ends.
     */
    private String mStripeSessionId;
    private String mPromoCodeId = "";
    private String mPromoCode = "";
    private String mAmount;
    private String mEmail = "";
    private String mPhone = "";
    private String mFirstName = "";
    private String mCurrencySymbol = "";
    private String mItemIds = "";
    private int mItemCount;
    private Context mContext;
    private String primaryDomain;
    /**
     * Used both to build the backend paths and to recognise the redirect URLs that end checkout.
     */
    private String mOrderId;
    /**
     * Set when the intent has an ALLOW_SUB extra at all, whatever its value; it switches both the
     * session endpoint and how its reply is parsed.
     */
    private boolean allowSub = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);
        webView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progress_bar);

        mApp = ApplicationLevel.getInstance();

        SessionUtility sessionUtility = SessionUtility.getInstance(this);

        // Course platforms read the key from the organisation JSON, and other builds read it from
        // a string resource.
        if (sessionUtility.isCoursePlatform()) {
            try {
                String countryCode = sessionUtility.getCountryCode();
                JSONObject countryPG = sessionUtility.getOrgResponseJson();

                // With a required and known country code, the key comes from countryPG.<code>;
                // otherwise it is read from the top-level organisation object.
                if (sessionUtility.isCountryCodeRequired())
                    if (countryCode != null)
                        countryPG = sessionUtility.getOrgResponseJson().getJSONObject("countryPG").getJSONObject(countryCode);

                merchant_key = countryPG.getString("stripePubKey");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            merchant_key = getResources().getString(R.string.merchant_key);
        }

        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        primaryDomain = sessionUtility.getOrgDomainName();

        // An empty session currency symbol falls back to the resource value.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }

        mContext = this;

        Intent intent = getIntent();
        mEmail = intent.getStringExtra("EMAIL_ID");
        mPhone = intent.getStringExtra("PHONE_NUMBER");
        mFirstName = intent.getStringExtra("NAME");
        mPromoCode = intent.getStringExtra("PROMO_CODE");
        mPromoCodeId = intent.getStringExtra("PROMO_CODE_ID");
        mOrderId = intent.getStringExtra("ORDER_ID");
        // Read as an int under the "CURRENCY_SYMBOL" key with a default of 1, and forwarded under
        // the same key in success().
        mItemCount = intent.getIntExtra("CURRENCY_SYMBOL", 1);
        mItemIds = intent.getStringExtra("ITEM_IDS");
        if (intent.hasExtra("ALLOW_SUB"))
            allowSub = true;

        // The "#.00" pattern always gives two decimals and needs no leading digit, so 1234.5
        // becomes "1234.50" and 0.5 becomes ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        mAmount = df.format(intent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));

        // The session request runs on each onCreate, so a recreated activity asks for a new
        // session.
        new GenerateHashInBackground().execute();
    }

    @Override
    public void onBackPressed() {
        // The dialog can't be dismissed by tapping outside it; only the neutral "yes" button
        // closes the screen, and "no" leaves checkout running.
        new AlertDialog.Builder(this).setTitle(mApp.getSpString(R.string.cancel_transaction_label,
                "cancel_transaction_label")).
                setMessage(mApp.getSpString(R.string.cancel_transaction_msg, "cancel_transaction_msg")).
                setCancelable(false).
                setNeutralButton(mApp.getSpString(R.string.yes, "yes"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).setNegativeButton(mApp.getSpString(R.string.no, "no"),
                (dialog, which) -> {
                    dialog.dismiss();
                }).show();
    }

    private void proceedToPay(String sessionId) {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            // Stripe redirects back to the order's final or cancel URL when checkout ends
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Matching is a substring test on the path with the order id: for order 42, a URL
                // containing "stripe/42/checkout/final" plus any query matches.
                if (url.contains("stripe/" + mOrderId + "/checkout/final")) {
                    webView.setVisibility(View.GONE);

                    // The final URL itself is POSTed with an empty parameter map to confirm the
                    // payment; the hidden WebView keeps the user out of the page meanwhile.
                    ReceiveResponseCall receiveResponseCall = new ReceiveResponseCall();
                    receiveResponseCall.execute(url);

                    return true;
                } else if (url.contains("stripe/" + mOrderId + "/checkout/cancel")) {
                    webView.setVisibility(View.GONE);
                    Toast.makeText(mContext, mApp.getSpString(R.string.transaction_cancelled, "transaction_cancelled"), Toast.LENGTH_LONG).show();
                    finish();
                    return true;
                }

                // Any other URL gets the default handling, so the WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setBuiltInZoomControls(true);
        // Disabling the cache and clearing history and cache gives each checkout a fresh page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        webView.clearHistory();
        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on, because the page only runs Stripe.js to redirect.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);

        // The key and session id are concatenated into single-quoted JavaScript strings, and the
        // page does nothing except call redirectToCheckout.
        String postData = "<html><head><script src=\"https://js.stripe.com/v3/\"></script>" +

                "<script>var stripe = Stripe('" +
                merchant_key +
                "');" +
                "stripe.redirectToCheckout({\n" +
                "  sessionId: '" +
                sessionId +
                "'\n" +
                "}).then(function (result) {\n" +
                "});</script></head><body></body></html>";


        String baseURL = "";

        if (!primaryDomain.startsWith("http"))
            baseURL = "https://" + primaryDomain;
        else baseURL = primaryDomain;

        webView.loadDataWithBaseURL(baseURL, postData,
                "text/html", "UTF-8", null);
    }

    private void success() {
        // The success text is filled with the currency symbol and the formatted amount.
        String msg = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);
        Intent intent = new Intent(this, PostPaymentActivity.class);
        intent.putExtra("ORDER_ID", mOrderId);
        intent.putExtra("RESPONSE", "success");
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("PROMO_CODE", mPromoCode);
        intent.putExtra("PROMO_CODE_ID", mPromoCodeId);
        // Discount and total go on as doubles read again from the launching intent, while
        // SUB_TOTAL is the joined string, e.g. "$" and "49.90" give "$49.90".
        intent.putExtra("PROMO_DISCOUNT", getIntent().getDoubleExtra("PROMO_DISCOUNT", 0.0));
        intent.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0.0));
        intent.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        intent.putExtra("EMAIL_ID", mEmail);
        intent.putExtra("NAME", mFirstName);
        intent.putExtra("PHONE_NUMBER", mPhone);
        intent.putExtra("PAYMENT_GATEWAY", "stripe");
        intent.putExtra("CURRENCY_SYMBOL", mItemCount);
        intent.putExtra("ITEM_IDS", mItemIds);
        intent.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(intent);
        // Finishing removes the checkout screen, so back from the next screen doesn't return here.
        finish();
    }

    private class ReceiveResponseCall extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // The placeholder status means an exception during the request falls through to
            // "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> params1 = new HashMap<String, String>();
            try {
                response = ApiClient.doPostRequest(params[0], params1);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // Success needs HTTP 200 and a "response" field whose string form is "true"; getString
            // turns a JSON boolean true into "true" as well.
            if (response.getStatusCode() == 200) {
                try {

                    JSONObject responseObj = new JSONObject(response.getResponse());
                    String status = responseObj.getString("response");

                    if (status.equals("true"))
                        return "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            // Any other result shows a generic error and closes the screen.
            if (result.equals("true")) {
                success();
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private class GenerateHashInBackground extends AsyncTask<Void, Void, String> {
        /**
         * Set only when the subscription endpoint answers with response false; left empty, it
         * selects the generic error toast.
         */
        String message = "";

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {

            ServiceResponse responseStr = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> params1 = new HashMap<String, String>();
            try {
                // The subscription path returns a JSON envelope, while the plain Stripe path
                // returns the session id as the raw body.
                if (allowSub)
                    responseStr = ApiClient.doGetRequest("/subscription/" + mOrderId + "/init", params1);
                else responseStr = ApiClient.doGetRequest("/stripe/" + mOrderId + "/session/create", params1);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            if (responseStr.getStatusCode() == 200) {

                if (!allowSub) {
                    // The whole body is taken as the session id without parsing.
                    mStripeSessionId = responseStr.getResponse();
                    return "true";
                } else {
                    try {
                        JSONObject responseObj = new JSONObject(responseStr.getResponse());
                        // A false flag stores the server's message instead of a session id, and a
                        // missing field or bad JSON leaves message empty.
                        Boolean status = responseObj.getBoolean("response");
                        if (status) {
                            JSONObject data = responseObj.getJSONObject("data");
                            mStripeSessionId = data.getString("sessionId");
                            return "true";
                        } else
                            message = responseObj.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setVisibility(View.GONE);

            if (result.equals("true")) {
                proceedToPay(mStripeSessionId);
            } else {
                // A server message, when present, is shown instead of the generic text; both
                // branches then finish.
                if (!message.isEmpty()) {
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    }
}
