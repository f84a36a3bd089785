/*
 * Runs each payment screen from a placed order to the receipt, checking that the order is marked
 * processed and the course granted when the stub server can confirm the payment, and not
 * otherwise. checkoutWith sets the organisation's gateway, puts the ₹499 course in the cart and
 * goes through both checkout pages, so each test starts from one unprocessed order for ₹449.00
 * after ₹50 of credits. A payment counts only if it is recorded with paidAtGateway before the
 * screen reports success. The WebView gateways are driven by calling their WebViewClient's
 * shouldOverrideUrlLoading with the return URLs the order holds.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.EsevaActivity;
import com.galridex.reader.activity.PaytmActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.StripeActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The gateway screens and the receipt: Razorpay, Stripe, eSewa, a stand-in gateway, retry.
 */
public class PaymentTest extends StoreTestBase {

    /** Checks out a cart of Java Basics (credits applied: 449.00) and gives the gateway's intent. */
    private Intent checkoutWith(String gateway, Class<?> screen) throws Exception {
        // The Stripe key and eSewa merchant code are set whatever the gateway, so one helper
        // serves every test.
        server.org().put("paymentGateway", gateway).put("stripePubKey", "pk_test_store").put("esewaMerchantCode", "EPAYTEST");
        signInLearner();
        cartWith("crs-java");
        BillingDetailsActivity checkout = start(BillingDetailsActivity.class, new Intent(app, BillingDetailsActivity.class));
        waitFor(() -> checkout.findViewById(R.id.billing_progress).getVisibility() == View.GONE);
        click(checkout, R.id.next_button);
        // Pressing next then pay with the saved details places the order and starts the gateway
        // screen whose intent is returned.
        click(checkout, R.id.payment_button);
        return next(screen);
    }

    /**
     * Waits until the gateway's WebView is shown, then takes the client that Robolectric recorded
     * for it, whose URL handling drives the flow.
     */
    private WebViewClient client(android.app.Activity screen) {
        WebView web = screen.findViewById(R.id.webview);
        waitFor(() -> web.getVisibility() == View.VISIBLE);
        return shadowOf(web).getWebViewClient();
    }

    @Test
    public void razorpaySuccessIsConfirmedByTheServerAndShowsTheReceipt() throws Exception {
        Intent pay = checkoutWith("razorpay", RazorPayActivity.class);
        RazorPayActivity razorpay = razorpay(pay);
        JSONObject order = lastOrder();
        // Recording pay_1 at the stub gateway first is what lets the server confirm it when the
        // screen reports success.
        paidAtGateway("razorpay", "pay_1", order, "learner@example.com");
        razorpay.onPaymentSuccess("pay_1");
        Intent receipt = next(PostPaymentActivity.class);
        assertTrue(razorpay.isFinishing());
        // The receipt message and subtotal show the ₹449.00 payable after credits.
        assertEquals("Your payment of ₹449.00 was successful.", receipt.getStringExtra("MESSAGE"));
        assertEquals(order.getString("ORDERID"), receipt.getStringExtra("ORDER_ID"));
        assertEquals("razorpay", receipt.getStringExtra("PAYMENT_GATEWAY"));
        assertTrue(order.getBoolean("isOrderProcessed"));
        assertEquals("pay_1", order.getString("TXNID"));
        assertTrue(enrolled("user1", "crs-java"));
        // Paying also spends the 100 coins, stored as a wallet entry of -100 tied to the order id.
        JSONObject spent = server.find("walletTransactions", "message", "Used on order " + order.getString("ORDERID"));
        assertEquals(-100, spent.getLong("amount"));

        PostPaymentActivity done = start(PostPaymentActivity.class, receipt);
        assertEquals("Your payment of ₹449.00 was successful.", text(done, R.id.pos_payment_status));
        assertEquals("₹449.00", text(done, R.id.subTotalText));
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
    }

    @Test
    public void razorpayErrorsAndUnconfirmedPaymentsLeaveTheOrderUnpaid() throws Exception {
        Intent pay = checkoutWith("razorpay", RazorPayActivity.class);
        RazorPayActivity cancelled = razorpay(pay);
        // Both a cancellation (code 0) and a network error (code 2) close the screen.
        cancelled.onPaymentError(0, "Payment cancelled by user");
        assertTrue(cancelled.isFinishing());
        RazorPayActivity failed = razorpay(pay);
        failed.onPaymentError(2, "Network error");
        assertTrue(failed.isFinishing());

        RazorPayActivity unconfirmed = razorpay(pay);
        // A payment id never recorded at the gateway fails the server's check: the screen stays
        // open with the generic error, and the order is neither processed nor granted.
        unconfirmed.onPaymentSuccess("pay_not_at_gateway");
        assertEquals(app.getString(R.string.somethingwentwrong), toast());
        assertFalse(unconfirmed.isFinishing());
        assertFalse(lastOrder().getBoolean("isOrderProcessed"));
        assertFalse(enrolled("user1", "crs-java"));
    }

    @Test
    public void stripeIsPaidOnItsSuccessPageAndCancelledOnItsCancelPage() throws Exception {
        Intent pay = checkoutWith("stripe", StripeActivity.class);
        StripeActivity cancelled = start(StripeActivity.class, pay);
        WebViewClient page = client(cancelled);
        JSONObject order = lastOrder();
        // The page is loaded as HTML holding the publishable key and the order's Stripe session
        // id.
        String html = shadowOf((WebView) cancelled.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Stripe('pk_test_store')") && html.contains(order.getString("stripeSessionId")));
        // Reaching the cancel URL is intercepted, shows the cancellation toast and closes the
        // screen.
        assertTrue(page.shouldOverrideUrlLoading(cancelled.findViewById(R.id.webview), order.getString("stripeCancelUrl")));
        assertEquals(app.getString(R.string.transaction_cancelled), toast());
        assertTrue(cancelled.isFinishing());

        StripeActivity unpaid = start(StripeActivity.class, pay);
        // The success URL with no recorded payment closes the screen but grants nothing.
        client(unpaid).shouldOverrideUrlLoading(unpaid.findViewById(R.id.webview), order.getString("stripeSuccessUrl"));
        waitFor(unpaid::isFinishing);
        assertFalse(enrolled("user1", "crs-java"));

        StripeActivity paid = start(StripeActivity.class, pay);
        WebViewClient success = client(paid);
        // Once the session is recorded as paid, the same success URL leads to the receipt and the
        // course is granted.
        paidAtGateway("stripe", order.getString("stripeSessionId"), order, "learner@example.com");
        success.shouldOverrideUrlLoading(paid.findViewById(R.id.webview), order.getString("stripeSuccessUrl"));
        assertEquals("stripe", next(PostPaymentActivity.class).getStringExtra("PAYMENT_GATEWAY"));
        assertTrue(order.getBoolean("isOrderProcessed"));
        assertTrue(enrolled("user1", "crs-java"));
    }

    @Test
    public void esewaPaymentIsVerifiedByTheServerBeforeTheReceipt() throws Exception {
        Intent pay = checkoutWith("esewa", EsevaActivity.class);
        EsevaActivity failed = start(EsevaActivity.class, pay);
        JSONObject order = lastOrder();
        // eSewa gets a form of hidden fields: the order id as pid, 449.00 as amt, and the merchant
        // code; the return URL is read from the su field.
        String form = shadowOf((WebView) failed.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(form.contains("name='pid' type='hidden' value='" + order.getString("ORDERID") + "'"));
        assertTrue(form.contains("name='amt' type='hidden' value='449.00'") && form.contains("value='EPAYTEST'"));
        Matcher su = Pattern.compile("name='su' type='hidden' value='([^']*)'").matcher(form);
        assertTrue(su.find());
        String finalUrl = su.group(1);
        // Returning to that URL with a reference never recorded at the gateway fails verification
        // with the generic error, and the order stays unpaid.
        shadowOf((WebView) failed.findViewById(R.id.webview)).getWebViewClient()
                .shouldOverrideUrlLoading(failed.findViewById(R.id.webview), finalUrl + "?oid=" + order.getString("ORDERID") + "&amt=449.00&refId=REF-76");
        waitFor(failed::isFinishing);
        assertEquals(app.getString(R.string.somethingwentwrong), ShadowToast.getTextOfLatestToast());
        assertFalse(order.getBoolean("isOrderProcessed"));

        EsevaActivity paid = start(EsevaActivity.class, pay);
        // With REF-77 recorded, the same kind of return passes verification and shows the receipt.
        paidAtGateway("esewa", "REF-77", order, "learner@example.com");
        shadowOf((WebView) paid.findViewById(R.id.webview)).getWebViewClient().shouldOverrideUrlLoading(paid.findViewById(R.id.webview),
                finalUrl + "?oid=" + order.getString("ORDERID") + "&amt=449.00&refId=REF-77");
        assertEquals("esewa", next(PostPaymentActivity.class).getStringExtra("PAYMENT_GATEWAY"));
        assertTrue(enrolled("user1", "crs-java"));
    }

    @Test
    public void anotherGatewayAnswersUnpaidAndTheReceiptOffersARetry() throws Exception {
        // The Paytm screen reports the order unpaid and goes straight to a failure receipt for the
        // same order id.
        Intent pay = checkoutWith("paytm", PaytmActivity.class);
        start(PaytmActivity.class, pay);
        Intent receipt = next(PostPaymentActivity.class);
        JSONObject order = lastOrder();
        assertEquals("failure", receipt.getStringExtra("RESPONSE"));
        assertEquals(order.getString("ORDERID"), receipt.getStringExtra("ORDER_ID"));

        PostPaymentActivity failed = start(PostPaymentActivity.class, receipt);
        assertEquals(app.getString(R.string.payment_failed), failed.getSupportActionBar().getTitle());
        // The failure receipt repeats the currency and amount and turns its button into a retry.
        assertEquals(app.getString(R.string.payment_failed_msg, "₹", "449.00"), text(failed, R.id.pos_payment_status));
        assertEquals(app.getString(R.string.retry_payment), text(failed, R.id.go_to_library_btn));
        click(failed, R.id.go_to_library_btn);
        // Retry reopens the same gateway with the same order id and amount, and the order stays
        // unprocessed.
        Intent retry = next(PaytmActivity.class);
        assertEquals(order.getString("ORDERID"), retry.getStringExtra("ORDER_ID"));
        assertEquals(449.0, retry.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertFalse(order.getBoolean("isOrderProcessed"));
        assertFalse(enrolled("user1", "crs-java"));
    }
}
