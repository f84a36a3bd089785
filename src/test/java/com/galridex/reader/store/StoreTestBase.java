/*
 * Base for the store, cart, checkout and payment tests: it resets shared state before each test
 * and offers helpers that start screens, consume the Intents the app starts, and read texts from
 * view trees, list rows, toasts and dialogs. Other helpers read and write stub server tables.
 * Several helpers pass a condition to waitFor before reading a value, so the app's asynchronous
 * loads can complete first. next() consumes one Intent per call, so tests must check started
 * screens in the order the app started them.
 */
package com.galridex.reader.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.reader.AppTestBase;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.utility.Utility;
import com.galridex.stubserver.StubServer;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the store, cart, checkout and payment tests.
 */
public abstract class StoreTestBase extends AppTestBase {

    @Before
    public void emptyCart() throws Exception {
        // ShoppingCartFragment.getInstance() is one instance shared across tests, so its items are
        // cleared first; promo codes are switched on for the organisation and user1 gets a GST
        // state.
        ShoppingCartFragment.getInstance().clearCart();
        server.org().put("promoCodeSupport", true);
        user().put("gstState", "Karnataka");
    }

    /** A guest with the organisation saved, as the app starts once it has fetched it. */
    protected void guest() throws Exception {
        loadOrganization();
        // Re-running the application's onCreate after the organisation is saved starts the app as
        // a fresh launch would.
        app.onCreate();
    }

    protected JSONObject user() {
        return server.find("users", "_id", "user1");
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the returned screen is laid out.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen any part of the app started. */
    protected Intent next() {
        // Peeking leaves the Intent in place until one exists; getNextStartedActivity then removes
        // it, so each call yields the following started screen.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next screen started, which must be of this type. */
    protected Intent next(Class<?> type) {
        Intent intent = next();
        // A screen of another type fails the test, naming both classes.
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        return intent;
    }

    /** Starts the Razorpay screen, which opens the SDK's checkout; the test then plays Razorpay. */
    protected RazorPayActivity razorpay(Intent pay) {
        RazorPayActivity screen = start(RazorPayActivity.class, pay);
        // The Razorpay screen must start the SDK's checkout activity at once; that Intent is
        // consumed here, so a later next() sees the screen after it.
        if (!next().getComponent().getClassName().equals("com.razorpay.CheckoutActivity")) {
            throw new AssertionError("Razorpay checkout not opened");
        }
        return screen;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Every visible text under the view, one per line. */
    protected static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // An invisible view adds nothing for itself or its subtree; a visible TextView adds a line
        // even when its text is empty.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in order, depth first, so the text order follows the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    protected static void settle() {
        // Runs main-looper tasks due within the next 300 ms, letting layout and posted work
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits for the list to hold count rows and gives the row at position, laid out. */
    protected View row(RecyclerView list, int count, int position) {
        // The exact count is required, so a list still loading a page does not match; scrolling
        // and settling create the holder, which would be null for a row off screen.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected String toast() {
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    protected AlertDialog alert() {
        // Progress dialogs are AlertDialogs too and are skipped, so only a message dialog is
        // returned.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into the text null rather than throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Puts catalogue products into the cart as the store does. */
    protected void cartWith(String... ids) throws Exception {
        for (String id : ids) {
            ShoppingCartFragment.getInstance().addItemToCart(product(id));
        }
    }

    protected BookEntity product(String id) throws Exception {
        JSONObject row = server.find("courses", "_id", id);
        if (row == null) {
            // An id not found among courses is looked up among packages; the row is copied through
            // its JSON text before type is set, leaving the server's row unchanged.
            row = new JSONObject(server.find("packages", "_id", id).toString()).put("type", "packages");
        }
        // Parsed with the app's own course parser and the organisation's GST rate, as the store
        // builds cart items.
        return Utility.parseCourseResponse(prefs, row, null, prefs.getOrgGstRate());
    }

    protected JSONObject lastOrder() {
        JSONArray orders = server.table("orders");
        // The newest order is the last row; null when there are none.
        return orders.length() == 0 ? null : orders.optJSONObject(orders.length() - 1);
    }

    /** Plays the gateway: records that it was paid for the order. */
    protected void paidAtGateway(String gateway, String ref, JSONObject order, String email) {
        // The payment row carries the order's ORDERID and TXNAMOUNT with fixed buyer details.
        server.table("gatewayPayments").put(StubServer.json("gateway", gateway, "ref", ref,
                "orderId", order.optString("ORDERID"), "amount", order.optDouble("TXNAMOUNT"),
                "email", email, "name", "New Buyer", "contact", "9000000000"));
    }

    protected boolean enrolled(String userId, String courseId) {
        // True if any enrolment row of the user names the course.
        for (JSONObject row : server.rows("enrolments", "userId", userId)) {
            if (row.optString("courseId").equals(courseId)) {
                return true;
            }
        }
        return false;
    }
}
