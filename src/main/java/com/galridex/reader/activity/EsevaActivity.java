/*
 * Runs a payment through a hosted web checkout: onCreate gathers the merchant code, currency
 * symbol and order details from the session and the intent, and proceedToPay posts them to the
 * gateway through a self-submitting HTML form loaded in a WebView. When the WebView is about to
 * open the callback path under the API root, the load is stopped and ReceiveResponseCall fetches
 * that URL in the background. A JSON "response" of "true" leads to success(), which hands the
 * order details to PostPaymentActivity; any other outcome shows an error toast and finishes.
 * Pressing back asks for confirmation before leaving.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EsevaActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private String merchant_key = "", mOrderId, mAmount, mOfferDiscount;
    private String mPromoCodeId = "", mPromoCode = "";
    private String mEmail = "", mPhone = "", mFirstName = "";
    private String mCurrencySymbol = "";
    private WebView webView;
    private Context mContext;
    private ContentLoadingProgressBar mProgressBar;
    private String mItemIds = "";
    private int mItemCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_stack);

        webView = findViewById(R.id.webview);
        mProgressBar = findViewById(com.facebook.R.id.progress_bar);
        mApp = ApplicationLevel.getInstance();
        SessionUtility sessionUtility = SessionUtility.getInstance(this);

        // On a course platform the merchant code comes from the org JSON, taken from countryPG
        // under the country code when one is required and set; otherwise it comes from a string
        // resource. If any key is missing, the JSONException is logged and merchant_key stays "".
        if (sessionUtility.isCoursePlatform()) {

            try {

                String countryCode = sessionUtility.getCountryCode();
                JSONObject orgJson = sessionUtility.getOrgResponseJson();
                if (sessionUtility.isCountryCodeRequired() && countryCode != null) {
                    orgJson = orgJson.getJSONObject("countryPG").getJSONObject(countryCode);
                }
                merchant_key = orgJson.getString("esewaMerchantCode");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            merchant_key = getResources().getString(R.string.merchant_key);

        }

        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        // Falls back to the resource symbol when the session holds an empty one.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mContext = this;

        Intent dataIntent = getIntent();

        mEmail = dataIntent.getStringExtra("EMAIL_ID");
        mPhone = dataIntent.getStringExtra("PHONE_NUMBER");
        mFirstName = dataIntent.getStringExtra("NAME");
        mPromoCode = dataIntent.getStringExtra("PROMO_CODE");
        mPromoCodeId = dataIntent.getStringExtra("PROMO_CODE_ID");
        mOrderId = dataIntent.getStringExtra("ORDER_ID");
        // The item count travels as an int extra under the key "CURRENCY_SYMBOL", defaulting to 1,
        // and success() forwards it under the same key.
        mItemCount = dataIntent.getIntExtra("CURRENCY_SYMBOL", 1);
        mItemIds = dataIntent.getStringExtra("ITEM_IDS");
        // "#.00" always prints two decimals and drops a zero integer part, e.g. 150.5 becomes
        // "150.50" and 0.5 becomes ".50", so a missing amount becomes ".00".
        DecimalFormat f = new DecimalFormat("#.00");
        mOfferDiscount = f.format(dataIntent.getDoubleExtra("PROMO_DISCOUNT", 0D));
        mAmount = f.format(dataIntent.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0D));

        proceedToPay();
    }

    private void proceedToPay() {

        WebViewClient webViewClient = new WebViewClient() //Here we just want the WebView to load
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);

            }

            // Any certificate error cancels the page load instead of proceeding.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String responseUrl) {
                // The fu and su params both point at this same path, so success and failure both
                // land here and the server call decides which it was; returning true stops the
                // WebView from loading the URL itself.
                if (responseUrl.contains("esewa/mobile/checkout/final")) {
                    webView.setVisibility(View.GONE);
                    new ReceiveResponseCall().execute(responseUrl);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, responseUrl);
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        };

        webView.setWebViewClient(webViewClient);
        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearHistory();
        webView.clearCache(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(false);

        // amt and tAmt both carry the formatted total, txAmt, psc and pdc are "0", udf1 holds the
        // org id, pid the order id and scd the merchant code.
        Map<String, String> params = new HashMap<>();
        String taxAmt = "0";
        String psc = "0";
        String pdc = "0";
        String fu = ApiClient.getApiRoot() + "esewa/mobile/checkout/final";
        String su = ApiClient.getApiRoot() + "esewa/mobile/checkout/final";

        params.put("amt", mAmount);
        params.put("tAmt", mAmount);
        params.put("txAmt", taxAmt);
        params.put("psc", psc);
        params.put("pdc", pdc);
        params.put("fu", fu);
        params.put("su", su);
        params.put("udf1", mApp.getOrgId());
        params.put("pid", mOrderId);
        params.put("scd", merchant_key);
        String url = "https://esewa.com.np/epay/main";

        // HashMap gives no fixed order, so the hidden inputs may appear in any order in the form.
        webview_ClientPost(webView, url, params.entrySet());
    }

    /**
     * Builds a small HTML page whose body submits form1 on load, so loading it in the WebView
     * makes the WebView issue a POST of postData to url.
     */
    public void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head><meta http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\"></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", url, "post"));
        // Keys and values are passed through String.valueOf before encoding, so a null value is
        // sent as the text "null".
        for (Map.Entry<String, String> item : postData) {
            // Values are HTML-escaped so they cannot break out of the attribute
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />",
                    TextUtils.htmlEncode(String.valueOf(item.getKey())),
                    TextUtils.htmlEncode(String.valueOf(item.getValue()))));
        }
        sb.append("</form>");
        sb.append("Redirecting to payment gateway...");
        sb.append("</body></html>");
        webView.loadData(sb.toString(), "text/html", "utf-8");
    }

    private class ReceiveResponseCall extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts from an empty response with NULL_STATUS_CODE, so an IOException or
            // IllegalStateException falls through to "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequestByUrl(params[0]);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a 200 reply whose JSON "response" reads as "true" counts as paid; a missing key
            // or bad JSON throws JSONException and the result is "false".
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    if (jsonObject.getString("response").equals("true"))
                        return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            mProgressBar.setVisibility(View.GONE);
            // The background result is the string "true" or "false", never null, so equals is safe
            // to call here.
            if (response.equals("true")) {
                success();

            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                //Payment Failed or cancelled midway
                finish();

            }
        }
    }

    private void success() {
        // Example: symbol "Rs" and 150.5 give a message built from "Rs" and "150.50".
        String successText = mApp.getSpString(R.string.payment_success_msg, "payment_success_msg", mCurrencySymbol, mAmount);

        Intent i = new Intent(this, PostPaymentActivity.class);
        i.putExtra("ORDER_ID", mOrderId);
        i.putExtra("RESPONSE", "success");
        i.putExtra("MESSAGE", successText);
        i.putExtra("PROMO_CODE", mPromoCode);
        i.putExtra("PROMO_CODE_ID", mPromoCodeId);
        // The formatted discount is parsed back, e.g. ".50" becomes 0.5, while
        // TOTAL_PAYABLE_AMOUNT below is re-read unformatted from the original intent.
        i.putExtra("PROMO_DISCOUNT", Double.parseDouble(mOfferDiscount));
        i.putExtra("TOTAL_PAYABLE_AMOUNT", getIntent().getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0D));
        i.putExtra("SUB_TOTAL", mCurrencySymbol + mAmount);
        i.putExtra("EMAIL_ID", mEmail);
        i.putExtra("NAME", mFirstName);
        i.putExtra("PHONE_NUMBER", mPhone);
        i.putExtra("PAYMENT_GATEWAY", "esewa");
        i.putExtra("CURRENCY_SYMBOL", mItemCount);
        i.putExtra("ITEM_IDS", mItemIds);
        // The ITEMS parcelable list is passed through unchanged from the incoming intent.
        i.putExtra("ITEMS", getIntent().getParcelableArrayListExtra("ITEMS"));
        startActivity(i);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back never leaves directly: the dialog cannot be dismissed by touching outside it, "yes"
        // finishes without any payment result, and "no" only closes the dialog.
        new AlertDialog.Builder(EsevaActivity.this).setTitle(mApp.getSpString(R.string.cancel_transaction_label, "cancel_transaction_label"))
                .setMessage(mApp.getSpString(R.string.cancel_transaction_msg, "cancel_transaction_msg"))
                .setCancelable(false)
                .setNeutralButton(mApp.getSpString(R.string.yes, "yes"), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                }).setNegativeButton(mApp.getSpString(R.string.no, "no"), (dialog, which) -> dialog.dismiss()).show();
    }

}
