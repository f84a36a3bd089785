/*
 * Walks through the checkout in BillingDetailsActivity and the buy buttons on store course pages,
 * checking the figures shown, the order stored by the stub server and the intent handed to the
 * payment screen. The flipper's child 0 is the billing-details page and child 1 is the payment
 * page. Most tests sign the learner in, fill the cart with cartWith and read the stored order with
 * lastOrder, so the amounts follow from the server's course, credit and promo-code tables. An
 * order stays unprocessed until either its total is zero or a payment recorded with paidAtGateway
 * is confirmed, and only then is the buyer enrolled and the promo use counted.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.SingleClickPostPaymentActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.stubserver.StubServer;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.app.AlertDialog;

/**
 * Checkout: the details and payment pages, promo codes, credits, orders, single-click buys and
 * recurring plans.
 */
public class CheckoutTest extends StoreTestBase {

    /**
     * Starts the checkout and waits until the loading indicator is gone, by which point the user's
     * details and the prices have been filled in.
     */
    private BillingDetailsActivity checkout(Intent intent) {
        BillingDetailsActivity checkout = start(BillingDetailsActivity.class, intent);
        waitFor(() -> checkout.findViewById(R.id.billing_progress).getVisibility() == View.GONE);
        return checkout;
    }

    /**
     * Moves past the details page using the learner's saved details and asserts that the payment
     * page (child 1) is showing.
     */
    private BillingDetailsActivity paymentPage() {
        BillingDetailsActivity checkout = checkout(new Intent(app, BillingDetailsActivity.class));
        click(checkout, R.id.next_button);
        assertEquals(1, ((ViewFlipper) checkout.findViewById(R.id.view_flipper)).getDisplayedChild());
        return checkout;
    }

    /**
     * Opens a store course page by its web URL slug and waits until the product title has loaded.
     */
    private StoreCourseDetailActivity page(String webUrl) {
        StoreCourseDetailActivity page = start(StoreCourseDetailActivity.class,
                new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", webUrl));
        waitFor(() -> text(page, R.id.product_title).length() > 0);
        return page;
    }

    @Test
    public void detailsPageChecksNamePhoneStateAndGstNumber() throws Exception {
        // Removing gstState and the phone leaves those fields empty, and the organisation turns on
        // GST support and makes phone a required checkout field.
        user().remove("gstState");
        user().put("phone", "").put("phoneVerified", false);
        server.org().put("invoiceUserGSTSupport", true).put("userProfileFields", new JSONArray().put(StubServer.json(
                "key", "phone", "displayName", "Mobile", "type", "number", "isPartOfCheckout", true, "isRequired", true)));
        signInLearner();
        cartWith("crs-java");
        BillingDetailsActivity checkout = checkout(new Intent(app, BillingDetailsActivity.class));
        ViewFlipper pages = checkout.findViewById(R.id.view_flipper);
        // The e-mail and name come pre-filled from the signed-in user.
        assertEquals("learner@example.com", text(checkout, R.id.billing_email));
        assertEquals("Asha Learner", text(checkout, R.id.first_name));

        // The checks run in order: name, phone, state, then GSTIN. Each press of next stops at the
        // first failure, so the fields are fixed one at a time.
        type(checkout, R.id.first_name, "");
        click(checkout, R.id.next_button);
        assertNotNull(((TextInputLayout) checkout.findViewById(R.id.input_layout_first_name)).getError());
        type(checkout, R.id.first_name, "Asha Learner");
        click(checkout, R.id.next_button);
        assertEquals(app.getString(R.string.valid_phone_number_alert), toast());
        type(checkout, R.id.phone_number, "9123456789");
        click(checkout, R.id.next_button);
        // A missing state is reported in a dialog, not a toast.
        assertEquals(app.getString(R.string.valid_state_alert), message(alert()));
        ((Spinner) checkout.findViewById(R.id.state_spinner)).setSelection(12);

        // Ticking the GST box adds the GSTIN, company and address to the checks.
        click(checkout, R.id.gstin_checkbox);
        type(checkout, R.id.gstin_number, "27AAPFU0939F1ZX");
        type(checkout, R.id.gstin_name, "Acme Learning");
        type(checkout, R.id.gstin_address, "Pune");
        click(checkout, R.id.next_button);
        // This GSTIN differs from the accepted one only in its last character; it is refused, and
        // the page stays on details.
        assertEquals(app.getString(R.string.valid_gstin_alert), toast());
        assertEquals(0, pages.getDisplayedChild());
        type(checkout, R.id.gstin_number, "27AAPFU0939F1ZV");
        click(checkout, R.id.next_button);
        assertEquals(1, pages.getDisplayedChild());

        // Paying stores the order with the entered phone, the selected state as place of supply
        // and the GST details as a JSON string, and saves the phone on the user record.
        click(checkout, R.id.payment_button);
        next(RazorPayActivity.class);
        JSONObject order = lastOrder();
        assertTrue(order.getString("userPhone").endsWith("9123456789"));
        assertEquals(((Spinner) checkout.findViewById(R.id.state_spinner)).getSelectedItem(), order.getString("placeOfSupply"));
        assertEquals("27AAPFU0939F1ZV", new JSONObject(order.getString("userGSTDetails")).getString("gstin"));
        assertEquals("Acme Learning", new JSONObject(order.getString("userGSTDetails")).getString("gstcompany"));
        assertTrue(user().getString("phone").endsWith("9123456789"));
    }

    @Test
    public void paymentPageAppliesCreditsAndAListedPromoCodeThenPlacesTheOrder() throws Exception {
        signInLearner();
        cartWith("crs-java");
        BillingDetailsActivity checkout = paymentPage();
        // The learner's 100 coins are worth ₹50 and are applied by default, so the ₹499 course is
        // payable at ₹449.00.
        assertEquals("Use 100 coins", text(checkout, R.id.credits_label));
        assertEquals("₹50.0", text(checkout, R.id.credits_amount));
        assertEquals("₹449.00", text(checkout, R.id.total_payable_amount_text));
        RecyclerView codes = checkout.findViewById(R.id.promo_codes_recycler_view);
        // The two listed promo codes show their code, description and terms as separate text
        // lines.
        assertTrue(texts(row(codes, 2, 0)).startsWith("SAVE10\n10% off orders of 100 or more\n"));
        View flat = row(codes, 2, 1);
        assertTrue(texts(flat).startsWith("FLAT100\n"));

        // Applying FLAT100 leaves ₹349.00 payable: the ₹499 total, less the ₹100 offer, less ₹50
        // of credits.
        flat.findViewById(R.id.apply_button).performClick();
        waitFor(() -> text(checkout, R.id.promo_code_message).equals(app.getString(R.string.promoapplied)));
        assertEquals("₹100.00", text(checkout, R.id.offer_amount_text));
        assertEquals("₹499.00", text(checkout, R.id.total_amount_text));
        assertEquals("₹349.00", text(checkout, R.id.total_payable_amount_text));

        click(checkout, R.id.payment_button);
        Intent pay = next(RazorPayActivity.class);
        JSONObject order = lastOrder();
        // The payment intent carries the order id, the payable amount, the item ids as a JSON
        // array and the product title, and the stored TXNAMOUNT matches the amount.
        assertEquals(order.getString("ORDERID"), pay.getStringExtra("ORDER_ID"));
        assertEquals(349.0, pay.getDoubleExtra("TOTAL_PAYABLE_AMOUNT", 0), 0.001);
        assertEquals(1, pay.getIntExtra("CURRENCY_SYMBOL", 0));
        assertEquals("[\"crs-java\"]", pay.getStringExtra("ITEM_IDS"));
        assertEquals("Java Basics", pay.getStringExtra("PRODUCT_INFO"));
        assertEquals(349.0, order.getDouble("TXNAMOUNT"), 0.001);
        assertEquals("FLAT100", order.getString("promocode"));
        assertEquals("FLAT100", pay.getStringExtra("PROMO_CODE"));
        // totalWOPromo keeps the pre-promo total as a string, while the promo use count and the
        // enrolment do not change until the order is paid.
        assertEquals("499.0", order.getString("totalWOPromo"));
        assertEquals(100, order.getLong("creditsUsed"));
        assertFalse(order.getBoolean("isOrderProcessed"));
        assertEquals(0, server.find("promoCodes", "code", "FLAT100").getInt("used"));
        assertFalse(enrolled("user1", "crs-java"));
    }

    @Test
    public void typedPromoCodesAreCheckedByTheServerAndCreditsCanBeLeftOut() throws Exception {
        signInLearner();
        // Two courses at ₹499 and ₹799 total ₹1298, which is ₹1248.00 after ₹50 of credits.
        cartWith("crs-java", "crs-design");
        BillingDetailsActivity checkout = paymentPage();
        // An empty code field is answered with a local toast.
        click(checkout, R.id.apply_discount_coupon_button);
        assertEquals(app.getString(R.string.enter_coupon_code), toast());
        // The server refuses these two codes, and its messages are shown as they come.
        type(checkout, R.id.discount_coupon_editText, "OLD CODE");
        click(checkout, R.id.apply_discount_coupon_button);
        waitFor(() -> "This promo code has expired.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        type(checkout, R.id.discount_coupon_editText, "usedup");
        click(checkout, R.id.apply_discount_coupon_button);
        waitFor(() -> "This promo code has been used up.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        assertEquals("₹1248.00", text(checkout, R.id.total_payable_amount_text));
        // Unticking credits restores the full ₹1298.00 and leaves creditsUsed out of the order.
        click(checkout, R.id.credits_checkbox);
        assertEquals("₹1298.00", text(checkout, R.id.total_payable_amount_text));
        click(checkout, R.id.payment_button);
        Intent pay = next(RazorPayActivity.class);
        assertEquals(2, pay.getIntExtra("CURRENCY_SYMBOL", 0));
        // With more than one item, the product info names the first course and the number of other
        // items.
        assertEquals("Java Basics + 1", pay.getStringExtra("PRODUCT_INFO"));
        JSONObject order = lastOrder();
        assertEquals(1298.0, order.getDouble("TXNAMOUNT"), 0.001);
        assertFalse(order.has("creditsUsed"));
        assertFalse(order.has("promocode"));
    }

    @Test
    public void theServerRefusingAnOrderShowsItsReasonAndKeepsTheCheckout() throws Exception {
        // An existing enrolment in the course makes the server refuse the order; its reason is
        // shown, the checkout stays open and no order is stored.
        server.table("enrolments").put(StubServer.json("userId", "user1", "courseId", "crs-java", "startDate", 1L));
        signInLearner();
        cartWith("crs-java");
        BillingDetailsActivity checkout = paymentPage();
        click(checkout, R.id.payment_button);
        assertEquals("You already own Java Basics.", toast());
        assertFalse(checkout.isFinishing());
        assertNull(lastOrder());

        // Removing that enrolment and raising the server's price to 599 leaves the checkout's 449
        // disagreeing with the server's figure, so the order is refused again.
        server.table("enrolments").remove(server.table("enrolments").length() - 1);
        server.find("courses", "_id", "crs-java").put("price", 599);
        click(checkout, R.id.payment_button);
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("The order amount does not match"));
        assertNull(lastOrder());
    }

    @Test
    public void aZeroTotalGoesStraightToTheReceiptAndTheServerGrantsTheItems() throws Exception {
        // A 100% code limited to crs-java, with uses left, brings the total to ₹0.
        server.table("promoCodes").put(StubServer.json("_id", "promo-free", "code", "FREEJAVA", "discountType", "percent",
                "value", 100, "productIds", new JSONArray().put("crs-java"), "maxUses", 5, "used", 0));
        signInLearner();
        cartWith("crs-java");
        BillingDetailsActivity checkout = paymentPage();
        type(checkout, R.id.discount_coupon_editText, "FREEJAVA");
        click(checkout, R.id.apply_discount_coupon_button);
        waitFor(() -> text(checkout, R.id.total_payable_amount_text).equals("₹0"));
        // At a zero total the credits section is hidden.
        assertEquals(View.GONE, checkout.findViewById(R.id.credits_container).getVisibility());
        // A zero total skips the gateway: the server processes the order, enrols the learner and
        // counts the promo use, and the checkout closes with a success receipt.
        click(checkout, R.id.payment_button);
        Intent receipt = next(PostPaymentActivity.class);
        assertTrue(checkout.isFinishing());
        assertEquals("success", receipt.getStringExtra("RESPONSE"));
        assertEquals("₹0", receipt.getStringExtra("SUB_TOTAL"));
        JSONObject order = lastOrder();
        assertTrue(order.getBoolean("isOrderProcessed"));
        assertTrue(enrolled("user1", "crs-java"));
        assertEquals(1, server.find("promoCodes", "code", "FREEJAVA").getInt("used"));

        // The receipt screen shows the order id, has emptied the cart, and offers My Courses.
        PostPaymentActivity done = start(PostPaymentActivity.class, receipt);
        assertEquals(app.getString(R.string.payment_successful), done.getSupportActionBar().getTitle());
        assertEquals(order.getString("ORDERID"), text(done, R.id.orderIdText));
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
        assertEquals("Go to My Courses", text(done, R.id.go_to_library_btn));
        click(done, R.id.go_to_library_btn);
        Intent home = next(HomeScreenActivity.class);
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        // The home intent clears the task, so the checkout screens underneath are dropped.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void singleClickBuyPlacesTheOrderAndOpensTheGateway() throws Exception {
        signInLearner();
        // The buy button on a paid course page opens the single-click checkout with the course as
        // a ShoppingCartOrderEntity, without going through the cart.
        click(page("design-thinking"), R.id.buy_button);
        Intent single = next(SingleClickCheckoutActivity.class);
        assertEquals("crs-design", ((ShoppingCartOrderEntity) single.getSerializableExtra("ITEM")).getItemId());
        // Starting it places the order for the learner at the course's ₹799 and opens the gateway
        // directly; in this path CURRENCY_SYMBOL is the symbol string.
        start(SingleClickCheckoutActivity.class, single);
        Intent pay = next(RazorPayActivity.class);
        JSONObject order = lastOrder();
        assertEquals("user1", order.getString("userId"));
        assertEquals(799.0, order.getDouble("TXNAMOUNT"), 0.001);
        assertEquals(order.getString("ORDERID"), pay.getStringExtra("ORDER_ID"));
        assertEquals("₹", pay.getStringExtra("CURRENCY_SYMBOL"));
        assertEquals("Asha Learner", pay.getStringExtra("NAME"));
        assertTrue(ShoppingCartFragment.getInstance().isCartEmpty());
    }

    @Test
    public void aGuestBuysWithRazorpayAndTheServerMakesTheAccount() throws Exception {
        // With no one signed in, the order carries an empty user id and the gateway gets an empty
        // e-mail.
        guest();
        click(page("design-thinking"), R.id.buy_button);
        start(SingleClickCheckoutActivity.class, next(SingleClickCheckoutActivity.class));
        Intent pay = next(RazorPayActivity.class);
        assertEquals("", pay.getStringExtra("EMAIL_ID"));
        RazorPayActivity razorpay = razorpay(pay);
        JSONObject order = lastOrder();
        assertEquals("", order.getString("userId"));
        // The payment is recorded at the stub gateway with the buyer's e-mail; once it is
        // confirmed, the server creates an account for that e-mail and enrols it.
        paidAtGateway("razorpay", "pay_guest1", order, "new.buyer@example.com");
        razorpay.onPaymentSuccess("pay_guest1");
        Intent receipt = next(SingleClickPostPaymentActivity.class);
        JSONObject buyer = server.find("users", "email", "new.buyer@example.com");
        assertTrue(enrolled(buyer.getString("_id"), "crs-design"));
        assertEquals("new.buyer@example.com", new JSONObject(receipt.getStringExtra("USER_JSON")).getString("userEmail"));

        // The guest receipt shows the new account's address, and its button leads to login, after
        // which the last outbox message is the guestAccount mail.
        SingleClickPostPaymentActivity done = start(SingleClickPostPaymentActivity.class, receipt);
        assertEquals(order.getString("ORDERID"), text(done, R.id.orderIdText));
        assertEquals("₹799.00", text(done, R.id.subTotalText));
        assertTrue(text(done, R.id.account_info).contains("new.buyer@example.com"));
        click(done, R.id.go_to_library_btn);
        next(LoginScreenActivity.class);
        assertEquals("guestAccount", server.outbox.get(server.outbox.size() - 1).getString("type"));
    }

    @Test
    public void aGuestIsAskedToSignInWhereTheGatewayTakesNoGuests() throws Exception {
        // With Stripe as the gateway a guest cannot buy, so the buy button shows a dialog; its
        // negative button leads to sign-up, and no order is placed.
        server.org().put("paymentGateway", "stripe");
        guest();
        click(page("design-thinking"), R.id.buy_button);
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("false", next(UserSignUpActivity.class).getStringExtra("IS_CART_READY"));
        assertNull(lastOrder());
    }

    @Test
    public void aRecurringPlanGoesToCheckoutAndStartsASubscriptionThroughRazorpay() throws Exception {
        signInLearner();
        // The mentor-club page sells a recurring plan; its buy button goes to the full checkout
        // with a BookEntity holding the chosen validity variant and its setup fee.
        click(page("mentor-club"), R.id.buy_button);
        Intent recurring = next(BillingDetailsActivity.class);
        BookEntity plan = (BookEntity) recurring.getSerializableExtra("ITEM");
        assertEquals("50", plan.getSetupFee());
        assertTrue(new JSONObject(plan.getBookJsonObject()).getString("vid").equals("vv-monthly"));
        BillingDetailsActivity checkout = checkout(recurring);
        click(checkout, R.id.next_button);
        // Promo codes are hidden for plans; the ₹299 price per period plus the ₹50 setup fee,
        // shown in the offer line, gives ₹349.00.
        assertEquals(View.GONE, checkout.findViewById(R.id.promocode_layout).getVisibility());
        assertEquals(app.getString(R.string.each_subscription), text(checkout, R.id.total_amount_label));
        assertEquals("₹299.00", text(checkout, R.id.total_amount_text));
        assertEquals("₹50.00", text(checkout, R.id.offer_amount_text));
        assertEquals("₹349.00", text(checkout, R.id.total_payable_amount_text));
        click(checkout, R.id.payment_button);
        Intent pay = next(RazorPayActivity.class);
        // ALLOW_SUB in the intent and allowSub on the order mark the order as a subscription.
        assertTrue(pay.getBooleanExtra("ALLOW_SUB", false));
        JSONObject order = lastOrder();
        assertTrue(order.getBoolean("allowSub"));

        RazorPayActivity razorpay = razorpay(pay);
        // The subscription appears on the server only after the Razorpay screen starts, so the
        // test waits for it; it begins in status Created.
        waitFor(() -> server.find("subscriptions", "orderId", order.optString("ORDERID")) != null);
        JSONObject subscription = server.find("subscriptions", "orderId", order.getString("ORDERID"));
        assertEquals("Created", subscription.getString("status"));
        paidAtGateway("razorpay", "pay_sub1", order, "learner@example.com");
        // The confirmed first payment moves the subscription to Running with one period paid and
        // enrols the learner in the plan's course.
        razorpay.onPaymentSuccess("pay_sub1");
        next(PostPaymentActivity.class);
        assertEquals("Running", subscription.getString("status"));
        assertEquals(1, subscription.getInt("paid"));
        assertTrue(enrolled("user1", "crs-mentor"));
    }

    @Test
    public void aRecurringPlanNeedsALoginAndASubscriptionGateway() throws Exception {
        // A guest buying a plan gets a login toast and is sent to the login screen.
        guest();
        click(page("mentor-club"), R.id.buy_button);
        assertEquals(app.getString(R.string.login_alert_on_checkout), toast());
        next(LoginScreenActivity.class);

        // Switching to Paytm and dropping the setup fee shows just ₹299.00 with the offer line
        // hidden.
        server.org().put("paymentGateway", "paytm");
        server.find("courses", "_id", "crs-mentor").getJSONArray("productVariants").getJSONObject(0)
                .getJSONArray("validityVariants").getJSONObject(0).remove("setupFee");
        signInLearner();
        click(page("mentor-club"), R.id.buy_button);
        BillingDetailsActivity checkout = checkout(next(BillingDetailsActivity.class));
        assertEquals("₹299.00", text(checkout, R.id.total_payable_amount_text));
        assertEquals(View.GONE, checkout.findViewById(R.id.offer_amount_layout).getVisibility());
        // Moving on is refused with a dialog naming the organisation's support address, because
        // this gateway cannot take recurring payments, and the page stays on details.
        click(checkout, R.id.next_button);
        assertEquals(app.getString(R.string.recurring_pg_missing, "support@academy.reader.example"), message(alert()));
        assertEquals(0, ((ViewFlipper) checkout.findViewById(R.id.view_flipper)).getDisplayedChild());
    }
}
