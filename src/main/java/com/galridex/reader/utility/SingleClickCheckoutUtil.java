/*
 * Starts a one-item checkout for a product without going through the cart. A payment gateway must
 * be configured; a guest is either offered login or sign-up or, for certain gateway values, sent
 * straight on. proceedToPaymentGateway copies the product's fields into a ShoppingCartOrderEntity
 * and hands it to SingleClickCheckoutActivity.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;

public class SingleClickCheckoutUtil {

    public SingleClickCheckoutUtil(){}

    /**
     * bookEntityFlag is only forwarded to the login and sign-up screens.
     */
    public static void startCheckOut(BookEntity product, Context context, boolean bookEntityFlag) {
        if (product == null) {return;}
        SessionUtility sessionUtility = SessionUtility.getInstance(context);
        String pgSupported = sessionUtility.getPaymentGateway();
        // A null or empty gateway setting stops with an error dialog before login is checked.
        if (pgSupported == null || pgSupported.isEmpty()) {
            Utility.alertdialog(context, context.getString(R.string.error), context.getString(R.string.pgmissing));
        } else if (!sessionUtility.isLoggedIn()) {
            // This is a substring test on the fixed text, so a value of "razorpay", "instamojo" or
            // the full "instamojo,razorpay" lets a guest proceed, while a value not found in that
            // text shows the login dialog.
            if (!"instamojo,razorpay".contains(pgSupported)) {
                ApplicationLevel appLevel = ApplicationLevel.getInstance();
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.add_course_to_library))
                        .setMessage(context.getResources().getString(R.string.add_free_item_to_library_message))
                        .setCancelable(true)
                        .setNeutralButton(appLevel.getSpString(R.string.login, "login"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent intent = new Intent(context, LoginScreenActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
                            context.startActivity(intent);
                        })
                        .setNegativeButton(appLevel.getSpString(R.string.sign_up, "sign_up"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent intent = new Intent(context, UserSignUpActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", bookEntityFlag);
                            context.startActivity(intent);
                        })
                        .show();
            } else {
                // Guests reach checkout only through this branch.
                proceedToPaymentGateway(context, product);
            }
        } else {
            proceedToPaymentGateway(context, product);
        }
    }

    // PG support confirmed, prepare for Checkout
    private static void proceedToPaymentGateway(Context context, BookEntity product) {
        // The subtotal is the single product's price; the JSON, discount and price without tax are
        // passed on as the product holds them.
        ShoppingCartOrderEntity orderEntity = new ShoppingCartOrderEntity ();
        orderEntity.setItemJsonObject(product.getBookJsonObject());
        orderEntity.setDiscount(product.getDiscount());
        orderEntity.setItemName(product.getTitle());
        orderEntity.setMrp(product.getMrp());
        orderEntity.setPriceWithoutTax(product.getPriceWithoutTax());
        orderEntity.setSubTotal(product.getPrice());
        orderEntity.setItemId(product.getBookId());
        orderEntity.setItemType(product.getProductType());
        orderEntity.setCategory(product.getCategory());

        // The order travels as the ITEM extra, the same key startRecurringPayment uses for its
        // billing intent.
        Intent intent = new Intent(context, SingleClickCheckoutActivity.class);
        intent.putExtra("ITEM", orderEntity);
        context.startActivity(intent);
    }
}
