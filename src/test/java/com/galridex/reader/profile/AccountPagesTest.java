/*
 * Robolectric tests for the account pages reached from the profile: purchase history and order
 * detail, wallet ledger and expiring credits, subscriptions, affiliate links and codes with their
 * search, refer and earn, about and contact pages, wishlist, password change and font download.
 * Each test seeds or changes tables on the in-memory test server, signs the learner in, starts the
 * page, and waits until the asynchronous requests have filled the lists. Rows are read as
 * newline-joined texts, and follow-on screens are checked through the intents the page starts, the
 * clipboard, toasts and dialogs, or the server data changed by the action. AccountPageActivity is
 * one host for several pages, chosen by the PAGE extra.
 */
package com.galridex.reader.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AccountPageActivity;
import com.galridex.reader.activity.ChangePasswordActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.MyWishListActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.activity.SearchActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.AffiliateLinksFragment;
import com.galridex.reader.utility.FontsUtil;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchases, wallet, subscriptions, affiliate links and codes, refer and earn, about and contact,
 * wishlist, password and fonts.
 */
public class AccountPagesTest extends ProfileTestBase {

    /**
     * One day in milliseconds, used to spread the seeded timestamps.
     */
    private static final long DAY = 86400000L;

    private AccountPageActivity page(String name) {
        return start(AccountPageActivity.class, new Intent(app, AccountPageActivity.class).putExtra("PAGE", name));
    }

    @Test
    public void purchaseHistoryPagesAndOpensAnOrderWithContactUs() throws Exception {
        JSONArray orders = server.table("orders");
        // Thirteen processed orders whose amounts and times grow with i, so OD12 is both the
        // newest and the costliest at 412.
        for (int i = 0; i < 13; i++) {
            orders.put(new JSONObject().put("userId", "user1").put("ORDERID", "OD" + i).put("TXNID", "TX" + i)
                    .put("PAYMENTMODE", "UPI").put("TXNAMOUNT", 400 + i).put("currencyCode", "INR").put("isOrderProcessed", true)
                    .put("createdDate", 1704067200000L + i * DAY + DAY / 2)
                    .put("items", new JSONArray().put(new JSONObject().put("id", "crs-basics").put("title", "Learning Basics")
                            .put("type", "courses").put("price", 400 + i).put("mrp", 599))));
        }
        orders.getJSONObject(12).put("promocode", "SAVE10").put("promoDiscount", "10");
        // An unprocessed order with a later time; it must not show, which is why the list ends at
        // 13 rows and not 14.
        orders.put(new JSONObject().put("userId", "user1").put("ORDERID", "OD-UNPAID").put("TXNAMOUNT", 1)
                .put("isOrderProcessed", false).put("createdDate", 1804067200000L).put("items", new JSONArray()));
        signInLearner();

        PurchaseHistoryActivity history = start(PurchaseHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Scrolling to position 12 makes the list request its further rows, since the first
        // response need not hold all 13.
        scrollToEnd(list, 12);
        waitFor(() -> list.getAdapter().getItemCount() == 13);
        View newest = row(list, 0);
        // Newest first: OD12's row starts with its id and course title and shows its amount in
        // rupees.
        assertTrue(texts(newest), texts(newest).startsWith("OD12\nLearning Basics\n"));
        assertTrue(texts(newest), texts(newest).contains("₹ 412"));

        newest.performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(PurchaseTransactionActivity.class.getName(), detail.getComponent().getClassName());
        PurchaseTransactionActivity order = start(PurchaseTransactionActivity.class, detail);
        assertEquals("OD12", text(order, R.id.order_id_view));
        assertEquals("TX12", text(order, R.id.transaction_id_view));
        assertTrue(text(order, R.id.date_view).startsWith("13-01-2024"));
        assertEquals("SAVE10", text(order, R.id.promo_code_view));
        // The string discount of "10" is shown as a number, giving "10.0".
        assertEquals("10.0", text(order, R.id.promo_discount_view));
        settle();
        // Settling lets the item list bind; the row reads title, type, quantity 1 and price 412.
        assertEquals("Learning Basics\ncourses\n1\n412\n", texts(order.findViewById(R.id.recycler_view)));

        order.findViewById(R.id.contact_us_button).performClick();
        // The contact button starts a chooser; the wrapped mail intent is addressed to support and
        // its subject names the order.
        Intent mail = shadowOf(order).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@academy.reader.example", mail.getDataString());
        assertEquals("Enquiry for Order Id: OD12", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void purchaseHistoryWithoutOrdersSaysSo() throws Exception {
        signInLearner();
        PurchaseHistoryActivity history = start(PurchaseHistoryActivity.class);
        // An empty order table shows the message view instead of rows.
        waitFor(() -> history.findViewById(R.id.no_purchase_message).getVisibility() == View.VISIBLE);
        assertEquals("No data found", text(history, R.id.no_purchase_message));
    }

    @Test
    public void anExpiredSessionOnTheHistoryLeadsToLogin() throws Exception {
        signInLearner();
        // Revoking the tokens makes the first request fail as unauthorised; the page then
        // finishes, opens login and clears the logged-in state.
        server.revokeTokens("user1");
        PurchaseHistoryActivity history = start(PurchaseHistoryActivity.class);
        waitFor(history::isFinishing);
        assertEquals(LoginScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void walletListsAllEntriesPagedAndTheExpiringCredits() throws Exception {
        JSONArray ledger = server.table("walletTransactions");
        long now = System.currentTimeMillis();
        // Twelve credits of 5 coins, each older and expiring sooner as i falls, so credit 0 is the
        // oldest and expires first.
        for (int i = 0; i < 12; i++) {
            ledger.put(new JSONObject().put("userId", "user1").put("amount", 5).put("createdDate", now - (20 - i) * DAY)
                    .put("validTill", now + (30 + i) * DAY).put("message", "Quiz reward " + i));
        }
        ledger.put(new JSONObject().put("userId", "user1").put("amount", -7).put("createdDate", now - DAY).put("message", "Spent"));
        signInLearner();

        WalletTransactionsActivity wallet = start(WalletTransactionsActivity.class);
        RecyclerView list = wallet.findViewById(R.id.course_items_list);
        scrollToEnd(list, 12);
        // 16 rows are the 12 credits, the spend and the three seeded entries; the seeded balance
        // of 120 plus 60 minus 7 gives the 173 shown on the spend's row.
        waitFor(() -> list.getAdapter().getItemCount() == 16);
        String newest = texts(row(list, 0));
        assertTrue(newest, newest.startsWith("Spent\n"));
        assertTrue(newest, newest.contains("-7 coins\nBalance: 173 coins"));

        // Unused credits, the one to expire first on top, which is the oldest here: the spending took
        // the valid credit that expires first and 2 of the next; the seed's expired credit is left out.
        ((TabLayout) wallet.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        RecyclerView expiring = wallet.findViewById(R.id.course_items_list);
        // The tab change may rebind the list, so the wait also covers a missing adapter; 12 rows
        // are credits 1 to 11 plus the seeded referral credit.
        waitFor(() -> expiring.getAdapter() != null && expiring.getAdapter().getItemCount() == 12);
        String first = texts(row(expiring, 0));
        // Credit 1 is on top because credit 0 was used up by the spend.
        assertTrue(first, first.startsWith("Quiz reward 1\n"));
        assertTrue(first, first.contains("Expires on"));
        assertTrue(texts(row(expiring, 11)).startsWith("Referral reward\n"));
    }

    @Test
    public void subscriptionsByStatusAndStoppingOne() throws Exception {
        signInLearner();
        MySubscriptionsActivity page = start(MySubscriptionsActivity.class);
        RecyclerView list = page.findViewById(R.id.course_items_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        View running = row(list, 0);
        // Only the running subscription shows first, with its course, plan and status.
        assertTrue(texts(running), texts(running).startsWith("Learning Basics\nMonthly\nRunning\n"));

        running.findViewById(R.id.stop_button).performClick();
        JSONObject subscription = server.find("subscriptions", "razorpaySubscriptionId", "sub_basics");
        // Stopping is asynchronous, so the test polls the server record until its status changes.
        waitFor(() -> "Stopped".equals(subscription.optString("status")));

        TabLayout tabs = page.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        settle();
        RecyclerView stopped = page.findViewById(R.id.course_items_list);
        // The stopped tab now has two rows, and a stopped row has no stop button.
        waitFor(() -> stopped.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, row(stopped, 0).findViewById(R.id.stop_button).getVisibility());
        tabs.getTabAt(2).select();
        settle();
        RecyclerView all = page.findViewById(R.id.course_items_list);
        waitFor(() -> all.getAdapter().getItemCount() == 2);
    }

    @Test
    public void affiliateLinksAndCodesCopyShareAndSearch() throws Exception {
        signInLearner();
        AccountPageActivity page = page("affiliate");
        RecyclerView links = page.findViewById(R.id.course_items_list);
        // The first page of links holds at most 12 courses, or fewer if the server has fewer.
        int shown = Math.min(12, server.table("courses").length());
        waitFor(() -> links.getAdapter() != null && links.getAdapter().getItemCount() == shown);
        View basics = null;
        // Scans rows until the basics course turns up, since course order is not fixed here.
        for (int i = 0; basics == null; i++) {
            View row = row(links, i);
            basics = texts(row).startsWith("Learning Basics\n") ? row : null;
        }
        // The link joins the store path, the course id and slug, and the learner's affiliate code
        // as a query parameter.
        String link = "https://academy.reader.example/s/store/courses/description/crs-basics--learning-basics?affCode=ASHA100";
        assertTrue(texts(basics).contains(link));

        basics.findViewById(R.id.link_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying puts the exact link on the clipboard as the first clip item and confirms with a
        // toast.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        basics.findViewById(R.id.link_share).performClick();
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

        ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        RecyclerView codes = page.findViewById(R.id.course_items_list);
        waitFor(() -> codes.getAdapter().getItemCount() == 2);
        // The codes tab lists one code per course and one for all courses, in this order.
        assertEquals("Learning Basics\nASHA-BASICS\n", texts(row(codes, 0)));
        assertEquals("All courses\nASHA-ALL\n", texts(row(codes, 1)));

        shadowOf(page).clickMenuItem(R.id.action_affiliate_search);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search screen is told which tab it came from.
        assertEquals("Affiliate Links", search.getStringExtra("FROM_TAB"));

        // Searching there lists the matching courses' links and the codes for them.
        SearchActivity results = start(SearchActivity.class, search);
        ViewGroup box = results.findViewById(R.id.searchbox);
        EditText query = findEditText(box);
        query.setText("learning basics");
        // Searching is started from the keyboard action, as the screen has no separate button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        int pages = 0;
        // The search screen holds one affiliate fragment for links and one for codes; IS_LINK
        // tells them apart, and both must show the single match.
        for (Fragment fragment : results.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof AffiliateLinksFragment)) {
                continue;
            }
            pages++;
            RecyclerView found = fragment.getView().findViewById(R.id.course_items_list);
            waitFor(() -> found.getAdapter().getItemCount() == 1);
            String shownRow = texts(row(found, 0));
            assertEquals(fragment.getArguments().getBoolean("IS_LINK") ? "Learning Basics\n" + link + "\n" : "Learning Basics\nASHA-BASICS\n", shownRow);
        }
        assertEquals(2, pages);
    }

    /**
     * Depth-first search for the first EditText under the group, needed because the search box
     * wraps its field in nested layouts; returns null when none exists.
     */
    private static EditText findEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? findEditText((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void referAndEarnShowsTheCodeSharesItAndListsTheTerms() throws Exception {
        signInLearner();
        AccountPageActivity page = page("refer");
        // The code shown is the learner's referral code.
        assertEquals("ASHA100", text(page, R.id.refral_code));
        page.findViewById(R.id.more_options_button).performClick();
        String message = shadowOf(page).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // The share text includes the code, both reward amounts and the referral link.
        assertTrue(message, message.contains("ASHA100") && message.contains("10 coins") && message.contains("25 coins")
                && message.contains("https://academy.reader.example/r/ASHA100"));
        String terms = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The terms are inlined HTML built from the organisation's referral limits and coin rate.
        assertTrue(terms, terms.contains("up to 10 friends") && terms.contains("1 coins = ₹0.5"));
    }

    @Test
    public void aboutAndContactPagesLoadTheOrganisationsPages() throws Exception {
        signInLearner();
        // By default both pages load the organisation's own site with a mobile flag.
        assertEquals("https://academy.reader.example/aboutus?mobile", loadedUrl(page("about")));
        assertEquals("https://academy.reader.example/contactus?mobile", loadedUrl(page("contact")));

        // Switching the about page to a URL setting and reloading the organisation replaces the
        // site page with the configured address.
        server.org().put("aboutus", "url").put("aboutusURL", "https://pages.example/about");
        loadOrganization();
        assertEquals("https://pages.example/about", loadedUrl(page("about")));
    }

    @Test
    public void contactPageHandsMailLinksToAMailAppAndStaysWhenNoMessengerIsInstalled() throws Exception {
        signInLearner();
        AccountPageActivity contact = page("contact");
        WebView view = contact.findViewById(R.id.webview);
        // A mailto link is handed to a mail app, and the web view keeps its page.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "mailto:help@academy.reader.example");
        assertEquals("mailto:help@academy.reader.example", shadowOf(contact).getNextStartedActivity().getDataString());
        assertEquals("https://academy.reader.example/contactus?mobile", loadedUrl(contact));

        // From here starting an activity with no handler throws, so a messenger link without an
        // app installed must be caught while the page stays loaded.
        shadowOf(app).checkActivities(true);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "whatsapp://send?text=hi");
        assertEquals("https://academy.reader.example/contactus?mobile", loadedUrl(contact));
    }

    private static String loadedUrl(AccountPageActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void wishlistOpensTheSavedCourse() throws Exception {
        signInLearner();
        MyWishListActivity wishlist = start(MyWishListActivity.class);
        ListView list = wishlist.findViewById(R.id.wishlist_list);
        // One saved course; clicking it opens the store detail with that course's URL slug.
        waitFor(() -> list.getCount() == 1);
        assertEquals("Extra Practice", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        Intent store = shadowOf(wishlist).getNextStartedActivity();
        assertEquals(StoreCourseDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("extra-practice", store.getStringExtra("COURSE_WEB_URL"));
    }

    @Test
    public void changePasswordNeedsTheCurrentOne() throws Exception {
        signInLearner();
        ChangePasswordActivity page = start(ChangePasswordActivity.class);
        ((EditText) page.findViewById(R.id.old_password)).setText("wrong");
        ((EditText) page.findViewById(R.id.new_password)).setText("secret2");
        page.findViewById(R.id.save_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The current password is wrong", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("secret1", server.find("users", "_id", "user1").getString("password"));

        ((EditText) page.findViewById(R.id.old_password)).setText("secret1");
        page.findViewById(R.id.save_button).performClick();
        waitFor(page::isFinishing);
        assertEquals("secret2", server.find("users", "_id", "user1").getString("password"));
        // After success the stored session copy of the password is updated as well.
        assertEquals("secret2", prefs.getUserDetails().get(SessionUtility.KEY_PASSWORD));
    }

    @Test
    public void fontLookupFetchesAnUnbundledFontOnceAndKeepsIt() throws Exception {
        // Arbitrary bytes stored under the font's name; the test only needs them written to disk
        // unchanged.
        byte[] font = {0, 1, 0, 0, 0, 4, 0, 0x10, 'f', 'o', 'n', 't'};
        server.table("fonts").put(new JSONObject().put("name", "ReaderSerif").put("data", Base64.getEncoder().encodeToString(font)));
        FontsUtil fonts = new FontsUtil(app);
        Typeface typeface = fonts.get(app, "ReaderSerif");
        assertNotNull(typeface);
        String path = fonts.getFontPath("ReaderSerif.ttf", "http://unused.example/");
        // Compared as ISO-8859-1 strings, which map each byte to one character, so the file must
        // equal the served bytes exactly.
        assertEquals(new String(font, "ISO-8859-1"), new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1"));
        // With the server entry removed, a fresh FontsUtil can only return the typeface from the
        // file kept on disk.
        server.table("fonts").remove(0);
        assertEquals(typeface, new FontsUtil(app).get(app, "ReaderSerif"));
    }
}
