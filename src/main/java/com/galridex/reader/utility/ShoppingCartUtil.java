/*
 * Routes a store item either into the user's library or into the shopping cart, and starts
 * checkout for recurring items. An item whose price or MRP string is exactly "0" counts as free: a
 * logged-in user gets it added through AddProductToLibrary, with an endpoint chosen by product
 * type, while a guest is offered login or sign-up. A paid item goes into the shared
 * ShoppingCartFragment, which is then shown as a dialog, with add-to-cart events sent to Firebase
 * and Facebook App Events. startRecurringPayment copies the first variant's prices onto the entity
 * before opening billing details.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartUtil {

    /**
     * Public constructor, though every member is static.
     */
    public ShoppingCartUtil() {
    }

    /**
     * Shows a store popup at the anchor; menu item 0 reads as add-to-cart for a free item or as a
     * buy label built from the currency symbol and price.
     */
    public static void overflowMenuItemClicked(BookEntity bookEntity, Context context, boolean bookEntityFlag, View anchor, String currencySymbol) {
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.CENTER);
        popup.getMenuInflater().inflate(R.menu.overflow_menu_store, popup.getMenu());
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        if (bookEntity.getPrice().equals("0") || bookEntity.getMrp().equals("0")) {
            popup.getMenu().getItem(0).setTitle(appLevel.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            String mTitle = appLevel.getSpString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, bookEntity.getPrice());
            popup.getMenu().getItem(0).setTitle(mTitle);
        }
        popup.show();
        // The listener casts the context to Activity to refresh its options menu, so the context
        // passed in must be an activity; returning false leaves the click unconsumed.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.menu_store_buy) {
                addProductToCart(bookEntity, context, bookEntityFlag);
                ((Activity) context).invalidateOptionsMenu();
            }
            return false;
        });
    }


    public static void addProductToCart(BookEntity bookEntity, Context context, boolean bookEntityFlag) {

        // A null entity does nothing; price and MRP are read next and must not be null.
        if (bookEntity == null) return;
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        // This is a string comparison, so only the exact text "0" counts as free; "0.00" takes the
        // paid cart path.
        if (bookEntity.getPrice().equals("0") || bookEntity.getMrp().equals("0")) {
            if (SessionUtility.getInstance(context).isLoggedIn()) {
                String apiEndpoint;
                // Maps product type to the library API method; any type not listed, "courses"
                // included, falls to "addCourse".
                switch (bookEntity.getProductType()) {
                    case "eBooks":
                        apiEndpoint = "addBook";
                        break;
                    case "videos":
                        apiEndpoint = "addVideo";
                        break;
                    case "packages":
                        apiEndpoint = "addPackage";
                        break;
                    case "assessments":
                        apiEndpoint = "addAssessment";
                        break;
                    default:
                        apiEndpoint = "addCourse";
                        break;
                }

                // A null or empty session id counts as having no session.
                if (appLevel.getSessionId() == null || appLevel.getSessionId().isEmpty()) {

                    // Add item to un-authenticated library.
                    new AddProductToLibrary(context, true, bookEntity, apiEndpoint).execute();
                } else {

                    // Add item to authenticated library.
                    new AddProductToLibrary(context, false, bookEntity, apiEndpoint).execute();
                }
                // The StartTrial event is logged without checking the outcome of the library
                // request.
                logTrialFbEvent(context, SessionUtility.getInstance(context).getCurrencyCode(), bookEntity.getBookId());

            } else {
                // Guest path: the dialog title depends on product type, and a type not listed
                // leaves the title empty.
                String alertTitle;
                switch (bookEntity.getProductType()) {
                    case "eBooks":
                        alertTitle = appLevel.getSpString(R.string.add_book_to_library, "add_book_to_library");
                        break;
                    case "videos":
                        alertTitle = appLevel.getSpString(R.string.add_video_to_library, "add_video_to_library");
                        break;
                    case "packages":
                        alertTitle = appLevel.getSpString(R.string.add_package_to_library, "add_package_to_library");
                        break;
                    case "courses":
                        alertTitle = appLevel.getSpString(R.string.add_course_to_library, "add_course_to_library");
                        break;
                    case "assessments":
                        alertTitle = appLevel.getSpString(R.string.add_test_to_library, "add_test_to_library");
                        break;
                    default:
                        alertTitle = "";
                        break;
                }
                new AlertDialog.Builder(context)
                        .setTitle(alertTitle)
                        .setMessage(appLevel.getSpString(R.string.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(appLevel.getSpString(R.string.login, "login"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent intent = new Intent(context, LoginScreenActivity.class);
                            // IS_CART_READY is passed as the string "false", not a boolean, and
                            // COURSE_WEB_URL is added only when bookEntityFlag is true.
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
                            if (bookEntityFlag) {
                                intent.putExtra("COURSE_WEB_URL", bookEntity.getWebUrlId());
                            }
                            context.startActivity(intent);
                        })
                        .setNegativeButton(appLevel.getSpString(R.string.sign_up, "sign_up"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent intent = new Intent(context, UserSignUpActivity.class);
                            // Same extras as the login button, sent to the sign-up screen instead.
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
                            if (bookEntityFlag) {
                                intent.putExtra("COURSE_WEB_URL", bookEntity.getWebUrlId());
                            }
                            context.startActivity(intent);
                        })
                        .show();
            }

        } else {
            // The fragment instance is shared, so if the cart dialog is already attached the call
            // returns without adding, logging or showing anything.
            ShoppingCartFragment cartFragment = ShoppingCartFragment.getInstance();
            if (cartFragment.isAdded()) {
                return;
            }

            String symbolCode = SessionUtility.getInstance(context).getCurrencyCode();
            if (!cartFragment.isCartEmpty()) {
                boolean itemPresent = false;

                // Check if item already present.
                for (ShoppingCartOrderEntity shoppingCartOrderEntity : cartFragment.getCartItems()) {
                    // Duplicates are found by id; a match is updated only when it allows
                    // subscription, otherwise the cart is just shown again unchanged.
                    if (shoppingCartOrderEntity.getItemId().equals(bookEntity.getBookId())) {
                        itemPresent = true;
                        break;
                    }
                }

                if (!itemPresent) {
                    cartFragment.addItemToCart(bookEntity);
                    logFirebaseEvent(context, symbolCode, bookEntity);
                    logFbEvent(context, symbolCode, Double.parseDouble(bookEntity.getPrice()), bookEntity.getBookId());
                } else {
                    if (bookEntity.isAllowSubscription()) {
                        cartFragment.updateCart(bookEntity);
                    }
                }

            } else {
                // An empty cart skips the duplicate scan and adds the item directly.
                cartFragment.addItemToCart(bookEntity);
                logFirebaseEvent(context, symbolCode, bookEntity);
                logFbEvent(context, symbolCode, Double.parseDouble(bookEntity.getPrice()), bookEntity.getBookId());
            }
            // The context is cast to FragmentActivity to show the dialog, so callers on this path
            // must pass one.
            cartFragment.show(((FragmentActivity)context).getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }


    // Workflow for Recurring Item
    public static void startRecurringPayment(Context context, BookEntity bookEntity) {

        // Logged-in path: checkout data comes from the first product variant and its first
        // validity variant, so both lists must be non-empty.
        if (SessionUtility.getInstance(context).isLoggedIn()) {

            JSONObject bookJsonObject;
            ProductVariant pv = bookEntity.getProductVariants().get(0);
            ValidityVariant vv = pv.getValidityVariants().get(0);

            // Create the new product Jsonobject.
            try {
                // Starts from the stored JSON and overrides price and MRP as numbers, pid, vid and
                // a description joining product type and label, e.g. "X" and "Y" give "X | Y".
                bookJsonObject = new JSONObject(bookEntity.getBookJsonObject());
                bookJsonObject.put("price", Double.parseDouble(vv.getPrice()));
                bookJsonObject.put("mrp", Double.parseDouble(vv.getMrp()));
                bookJsonObject.put("pid", pv.getId());
                bookJsonObject.put("vid", vv.getId());
                bookJsonObject.put("description", pv.getProductType()+" | "+vv.getLabel());
            } catch (JSONException e) {
                // On a JSON failure the entity's JSON becomes "{}", without the stored fields.
                bookJsonObject = new JSONObject();
                e.printStackTrace();
            }

            // Setting the bookentity values.
            bookEntity.setPrice(vv.getPrice());
            // Price and MRP strings are replaced too, so later checkout code sees the variant's
            // values.
            bookEntity.setMrp(vv.getMrp());
            bookEntity.setBookJsonObject(bookJsonObject.toString());

            // Trial days go back to 0 when the validity variant has no free trial, so no earlier
            // trial setting remains.
            if (vv.isFreeTrial()) {
                bookEntity.setFreeTrial(true);
                bookEntity.setTrialDays(vv.getTrialDays());

            } else {
                bookEntity.setFreeTrial(false);
                bookEntity.setTrialDays(0);
            }

            // Both branches copy the setup fee as it is, null included.
            if (vv.getSetupFee() != null) {
                bookEntity.setSetupFee(vv.getSetupFee());
            } else {
                bookEntity.setSetupFee(null);
            }

            // A null price without tax keeps the entity's existing value instead of clearing it.
            if (vv.getPriceWithoutTax() != null) {
                bookEntity.setPriceWithoutTax(vv.getPriceWithoutTax());
            }

            // The changed entity itself is sent as the ITEM extra, and the caller's object keeps
            // the variant values as well.
            Intent intent = new Intent(context, BillingDetailsActivity.class);
            intent.putExtra("ITEM", bookEntity);
            context.startActivity(intent);
        } else {
            // Guest path: a login-needed toast and the login screen, with no sign-up choice and no
            // book-entity extras.
            Toast.makeText(context, ApplicationLevel.getInstance().getSpString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(context, LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "false");
            Utility.mRestartHomeScreen = true;
            context.startActivity(intent);
        }
    }

    /**
     * Facebook App Events "added to cart" with the price as the value to sum, tagged with product
     * id, content type "Product" and currency.
     */
    private static void logFbEvent(Context context, String currency, double price, String productId) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, parameters);
    }

    // Log add to cart event for firebase
    private static void logFirebaseEvent(Context context, String currencyCode, BookEntity bookEntity) {

        // One item Bundle with quantity 1 and the parsed price, then wrapped in an items array
        // whose total value equals that same price.
        Bundle params = new Bundle();
        params.putString("item_id", bookEntity.getBookId());
        params.putString("item_name", bookEntity.getTitle());
        params.putString("item_category", bookEntity.getCategory());
        params.putDouble("price", Double.parseDouble(bookEntity.getPrice()));
        params.putString("currency", currencyCode);
        params.putInt("quantity", 1);

        Bundle parametersFB = new Bundle();
        parametersFB.putString("currency", currencyCode);
        parametersFB.putParcelableArray("items", new Bundle[]{params});
        parametersFB.putDouble("value", Double.parseDouble(bookEntity.getPrice()));

        AnalyticsUtil.logFirebaseEvent(context, parametersFB, "add_to_cart");
    }

    /**
     * Same parameters as logFbEvent, but under the custom event name "StartTrial" with value 0.
     */
    private static void logTrialFbEvent(Context context, String currency, String productId) {
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, productId);
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent("StartTrial", 0, parameters);
    }
}
