/*
 * Robolectric tests that drive the store screens against the stub server: the Store tab's
 * catalogue, its failure toast, discounts under another app language, paging, the category
 * drill-down, the product page with package contents, sample preview and long description, the
 * cart, and enrolment in free items for learners and guests. Each test seeds or edits stub server
 * tables, signs in or sets up a guest, and starts a screen from an Intent. It then reads row texts
 * and the Intents the app started, using the helpers of StoreTestBase. The base class empties the
 * shared cart before each test.
 */
package com.galridex.reader.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StoreBookDescriptionDetailActivity;
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.utility.SpLocaleHelper;
import com.galridex.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import java.util.Locale;

/**
 * The store's pages: catalogue, categories, product page, long description, cart and free items.
 */
public class StoreCatalogueTest extends StoreTestBase {

    /**
     * Opens the product page for a web URL slug and returns only once the title text is non-empty,
     * the sign that the product has loaded, so callers can read its fields at once.
     */
    private StoreCourseDetailActivity page(String webUrl) {
        StoreCourseDetailActivity page = start(StoreCourseDetailActivity.class,
                new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", webUrl));
        waitFor(() -> text(page, R.id.product_title).length() > 0);
        return page;
    }

    @Test
    public void storeTabListsTheCatalogueAndOpensAProduct() throws Exception {
        guest();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content_frame) instanceof StoreCoursesFragment);
        RecyclerView list = home.findViewById(R.id.course_items_list);
        // The seeded catalogue gives five rows, with the package at row 0; texts() ends each
        // visible TextView with a newline, so the expected string runs label, title, course count,
        // list price, discount and buy label.
        View bundle = row(list, 5, 0);
        // The discount is derived from the two prices: (1499 − 999) / 1499 ≈ 0.334, shown as 33%.
        assertEquals("Package\nFull Stack Bundle\n2 Courses\n₹1499\n(33% off)\nBuy ₹999\n", texts(bundle));
        // A free course shows Free as its price and leaves two TextViews empty; each still adds a
        // newline, which gives the two empty lines.
        assertTrue(texts(row(list, 5, 3)).contains("Python Starter\nAsha Mentor\n\n\nFree\n"));
        // Here (999 − 499) / 999 ≈ 0.5005, shown as 50%; 120 and 8 fill the two lines that are
        // empty for the free course.
        assertTrue(texts(row(list, 5, 4)).contains("Java Basics\nRavi Coach\n120\n8\n₹999\n(50% off)\nBuy ₹499\n"));

        row(list, 5, 0).performClick();
        // A package row passes its slug and the item type packages to the product page.
        Intent product = next(StoreCourseDetailActivity.class);
        assertEquals("full-stack-bundle", product.getStringExtra("COURSE_WEB_URL"));
        assertEquals("packages", product.getStringExtra("ITEM_TYPE"));
    }

    @Test
    public void aCatalogueThatCantBeLoadedSaysSoRatherThanNoCourses() throws Exception {
        guest();
        // With the stub server stopped, the catalogue request fails; a toast plus a hidden no-data
        // text keeps a failed load apart from a store that really has no courses.
        server.stop();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
        waitFor(() -> app.getString(R.string.somethingwentwrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(home.findViewById(R.id.no_data_text).isShown());
    }

    @Test
    public void discountsReadTheSameInAnAppLanguageWithDecimalCommas() throws Exception {
        // The default locale is restored in finally, so the German app language does not leak into
        // later tests.
        Locale device = Locale.getDefault();
        try {
            guest();
            SpLocaleHelper.setLocale(app, "de");
            HomeScreenActivity home = start(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
            waitFor(() -> home.findViewById(R.id.course_items_list) != null);
            // German writes decimals with a comma, yet the discount text must read exactly as in
            // English.
            assertTrue(texts(row(home.findViewById(R.id.course_items_list), 5, 0)).contains("(33% off)"));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void theCatalogueLoadsItsNextPageAtTheEndOfTheList() throws Exception {
        // Ten courses are appended, each a millisecond older than the one before, so More 9 has
        // the smallest createdDate.
        JSONArray courses = server.table("courses");
        for (int i = 0; i < 10; i++) {
            courses.put(new JSONObject().put("_id", "crs-more" + i).put("price", 100 + i).put("createdDate", 1600000000000L - i)
                    .put("galridex:resource", StubServer.json("galridex:title", "More " + i, "galridex:courseUrl", "more-" + i)));
        }
        guest();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
        waitFor(() -> home.findViewById(R.id.course_items_list) != null);
        RecyclerView list = home.findViewById(R.id.course_items_list);
        // The first page holds 12 rows; bringing position 11 into view reaches the end of the
        // list, which loads the next page, and the list then holds 15: five seeded products plus
        // the ten added.
        row(list, 12, 11);
        View last = row(list, 15, 14);
        assertTrue(texts(last).contains("More 9"));
    }

    @Test
    public void homeOpensTheCategoriesDownToASubcategoryAndItsProducts() throws Exception {
        signInLearner();
        HomeScreenActivity home = start(HomeScreenActivity.class, new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store"));
        shadowOf(home).clickMenuItem(R.id.action_store_categories);
        // Robolectric only records started activities, so the test builds the categories screen
        // itself from the recorded Intent.
        StoreCategoryActivity store = start(StoreCategoryActivity.class, next(StoreCategoryActivity.class));
        waitFor(() -> store.findViewById(R.id.store_categories_list) != null);
        // At the top level the breadcrumb is empty.
        assertEquals("", text(store, R.id.bread_crum_text));
        assertTrue(texts(row(store.findViewById(R.id.course_items_list), 5, 0)).contains("Full Stack Bundle"));
        // Each category row shows its name and its product count.
        assertEquals("Design\n1\n", texts(row(store.findViewById(R.id.store_categories_list), 2, 0)));
        View programmingRow = row(store.findViewById(R.id.store_categories_list), 2, 1);
        assertEquals("Programming\n4\n", texts(programmingRow));

        programmingRow.performClick();
        // Opening a category finishes the current screen instead of stacking a new one on it.
        assertTrue(store.isFinishing());
        StoreCategoryActivity programming = start(StoreCategoryActivity.class, next(StoreCategoryActivity.class));
        assertEquals("Programming", text(programming, R.id.bread_crum_text));
        waitFor(() -> programming.findViewById(R.id.store_categories_list) != null);
        RecyclerView products = programming.findViewById(R.id.course_items_list);
        assertTrue(texts(row(products, 4, 3)).contains("Java Basics"));
        View java = row(programming.findViewById(R.id.store_categories_list), 2, 0);
        assertEquals("Java\n1\n", texts(java));

        java.performClick();
        assertTrue(programming.isFinishing());
        Intent sub = next(StoreCategoryActivity.class);
        // The second level gets level 2 and its level-1 parent as JSON in QUERY_DATA, and its
        // breadcrumb joins both names.
        assertEquals(2, sub.getIntExtra("ITEM_LEVEL", 0));
        assertEquals("{\"level1\":\"Programming\"}", sub.getStringExtra("QUERY_DATA"));
        StoreCategoryActivity javaPage = start(StoreCategoryActivity.class, sub);
        assertEquals("Programming › Java", text(javaPage, R.id.bread_crum_text));
        assertTrue(texts(row(javaPage.findViewById(R.id.course_items_list), 1, 0)).contains("Java Basics"));
        // At this depth the categories list is absent from the layout, not just empty.
        assertNull(javaPage.findViewById(R.id.store_categories_list));
    }

    @Test
    public void productPageShowsAPackageItsContentsAndItsLongDescription() throws Exception {
        guest();
        StoreCourseDetailActivity page = page("full-stack-bundle");
        assertEquals("₹999", text(page, R.id.product_price));
        assertEquals("₹1499", text(page, R.id.product_mrp));
        assertEquals("Buy ₹999", text(page, R.id.buy_button));
        WebView description = page.findViewById(R.id.webview);
        // The description is loaded into the WebView as HTML data with a base URL.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Java and Python together."));

        RecyclerView contents = page.findViewById(R.id.package_contents_list);
        View python = row(contents, 2, 1);
        assertTrue(texts(python).contains("Python Starter"));
        assertFalse(texts(python).contains("Preview"));
        View java = row(contents, 2, 0);
        assertTrue(texts(java).contains("Java Basics\nRavi Coach\n"));
        // The Java row's button opens the course contents in sample mode: SAMPLE_SECTIONS lists
        // one open section, while COURSE_TOC_ITEMS carries the full contents, other sections
        // included.
        java.findViewById(R.id.buy_course_button).performClick();
        Intent preview = next(CourseTocActivity2.class);
        assertTrue(preview.getBooleanExtra("IS_SAMPLE", false));
        assertEquals("[\"jv-intro\"]", preview.getStringExtra("SAMPLE_SECTIONS"));
        assertTrue(preview.getStringExtra("COURSE_TOC_ITEMS").contains("jv-setup"));

        click(page, R.id.read_more_button);
        Intent readMore = next(StoreBookDescriptionDetailActivity.class);
        StoreBookDescriptionDetailActivity longDescription = start(StoreBookDescriptionDetailActivity.class, readMore);
        String html = shadowOf((WebView) longDescription.findViewById(R.id.book_description_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Java and Python together.</p>"));
        // The long description appends how-to-use notes, a two-device limit and a support address
        // to the HTML.
        assertTrue(html.contains("How to use:") && html.contains("on 2 devices only") && html.contains("support@academy.reader.example"));
        assertEquals("Add to Cart", text(longDescription, R.id.add_to_cart_button));
        click(longDescription, R.id.add_to_cart_button);
        assertTrue(longDescription.isFinishing());
        // Add to Cart closes the long description with result code 2 and IS_BUTTON_CLICKED true.
        assertEquals(2, shadowOf(longDescription).getResultCode());
        Intent result = shadowOf(longDescription).getResultIntent();
        assertTrue(result.getBooleanExtra("IS_BUTTON_CLICKED", false));

        // The result is handed back to the product page as if the long description had returned;
        // with code 2 the page puts the package in the cart.
        shadowOf(page).receiveResult(readMore, 2, result);
        waitFor(() -> ShoppingCartFragment.getInstance().isAdded());
        assertEquals("pkg-fullstack", ShoppingCartFragment.getInstance().getCartItems().get(0).getItemId());
    }

    @Test
    public void addToCartShowsTheCartOnceAndAFreeItemGoesToTheLibrary() throws Exception {
        signInLearner();
        StoreCourseDetailActivity java = page("java-basics");
        // Buying a paid course adds it to the cart and shows the shared cart fragment; the total
        // has two decimals, unlike the row prices.
        click(java, R.id.buy_button);
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        waitFor(cart::isAdded);
        assertTrue(texts(cart.getView()).contains("Java Basics\n₹499\n₹999\nRemove\n"));
        assertTrue(texts(cart.getView()).contains("Total: ₹499.00"));
        cart.getView().findViewById(R.id.cart_continue_button).performClick();
        waitFor(() -> !cart.isAdded());
        // Buying the same course again shows the cart with it only once.
        click(java, R.id.buy_button);
        waitFor(cart::isAdded);
        assertEquals(1, cart.getCartItems().size());
        cart.getView().findViewById(R.id.cart_checkout_button).performClick();
        // A signed-in learner goes from checkout to billing details.
        next(BillingDetailsActivity.class);

        StoreCourseDetailActivity python = page("python-starter");
        // A free course's button reads Add and enrols at once: a toast, an enrolment row for
        // user1, and no change to the cart.
        assertEquals("Add", text(python, R.id.buy_button));
        click(python, R.id.buy_button);
        assertEquals("Python Starter has been added to your library.", toast());
        assertTrue(enrolled("user1", "crs-python"));
        assertEquals(1, cart.getCartItems().size());
    }

    @Test
    public void aGuestIsAskedToLogInForAFreeItemAndAtCheckout() throws Exception {
        guest();
        click(page("python-starter"), R.id.buy_button);
        AlertDialog dialog = alert();
        assertEquals(app.getString(R.string.add_free_item_to_library_message), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent login = next(LoginScreenActivity.class);
        // IS_CART_READY travels as the string false, not a boolean, together with the flag and
        // this product's web URL.
        assertEquals("false", login.getStringExtra("IS_CART_READY"));
        assertTrue(login.getBooleanExtra("BOOK_ENTITY_FLAG", false));
        assertEquals("python-starter", login.getStringExtra("COURSE_WEB_URL"));

        click(page("java-basics"), R.id.buy_button);
        ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
        waitFor(cart::isAdded);
        cart.getView().findViewById(R.id.cart_checkout_button).performClick();
        // A guest at checkout gets a toast and the login screen, this time with IS_CART_READY set
        // to the string true.
        assertEquals(app.getString(R.string.login_alert_on_checkout), toast());
        assertEquals("true", next(LoginScreenActivity.class).getStringExtra("IS_CART_READY"));
    }

    @Test
    public void anItemTheServerDoesNotGiveAwayStaysOutOfTheLibrary() throws Exception {
        // With the row's mrp set to 0, the page offers Add as for a free item, but the enrolment
        // is refused with a toast and no enrolment row is written.
        server.find("courses", "_id", "crs-design").put("mrp", 0);
        signInLearner();
        StoreCourseDetailActivity design = page("design-thinking");
        assertEquals("Add", text(design, R.id.buy_button));
        click(design, R.id.buy_button);
        assertEquals("This item is not free.", toast());
        assertFalse(enrolled("user1", "crs-design"));
    }
}
