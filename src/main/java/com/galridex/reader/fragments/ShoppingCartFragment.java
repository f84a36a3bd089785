/*
 * Keeps the cart as a static list of order lines built from BookEntity products and shows it in a
 * dialog with a total, an empty message and a checkout button. Adding, updating, removing and
 * clearing all change the static list and then call refresh, which redraws the list, the total and
 * the buttons only while a view exists. getInstance hands out one shared fragment, and the list
 * outlives the dialog's views, so items added while the dialog is closed appear when it is next
 * shown. Checkout sends a signed-in user to billing and anyone else to login, closing the dialog
 * either way.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The shopping cart, one dialog for the whole app. It holds the paid products picked for
 * checkout; Checkout opens BillingDetailsActivity, after a login for a guest.
 */
public class ShoppingCartFragment extends DialogFragment {

    /**
     * Created on first use and then returned by every later getInstance call.
     */
    private static ShoppingCartFragment sInstance;
    private static final ArrayList<ShoppingCartOrderEntity> sCartItems = new ArrayList<>();
    private RecyclerView.Adapter<CartItemHolder> mAdapter;
    private TextView mTotalText;
    private TextView mEmptyText;
    private Button mCheckoutButton;
    private String mCurrencySymbol = "";

    public static ShoppingCartFragment getInstance() {
        if (sInstance == null) {
            sInstance = new ShoppingCartFragment();
        }
        return sInstance;
    }

    /**
     * Returns the live list, so changes made through it reach the cart but are not redrawn until
     * the next refresh.
     */
    public ArrayList<ShoppingCartOrderEntity> getCartItems() {
        return sCartItems;
    }

    public boolean isCartEmpty() {
        return sCartItems.isEmpty();
    }

    /**
     * No duplicate check is made: adding the same product twice gives two lines and counts its
     * price twice in the total.
     */
    public void addItemToCart(BookEntity product) {
        sCartItems.add(toOrderLine(product));
        refresh();
    }

    /** Replaces the line of the same product, e.g. after another plan was chosen. */
    public void updateCart(BookEntity product) {
        // Every line with the product's id is replaced; with no match, the cart is unchanged.
        for (int i = 0; i < sCartItems.size(); i++) {
            if (sCartItems.get(i).getItemId().equals(product.getBookId())) {
                sCartItems.set(i, toOrderLine(product));
            }
        }
        refresh();
    }

    public void clearCart() {
        sCartItems.clear();
        refresh();
    }

    private static ShoppingCartOrderEntity toOrderLine(BookEntity product) {
        ShoppingCartOrderEntity line = new ShoppingCartOrderEntity();
        line.setItemId(product.getBookId());
        line.setItemName(product.getTitle());
        line.setItemType(product.getProductType());
        line.setCategory(product.getCategory());
        line.setItemJsonObject(product.getBookJsonObject());
        // subTotal is the line's price and the only field refresh adds into the total.
        line.setSubTotal(product.getPrice());
        line.setMrp(product.getMrp());
        line.setDiscount(product.getDiscount());
        line.setPriceWithoutTax(product.getPriceWithoutTax());
        return line;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
        mCurrencySymbol = SessionUtility.getInstance(getActivity()).getCurrencySymbol();
        // An empty currency in the session falls back to the app's currency_symbol string.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        ((TextView) view.findViewById(R.id.cart_title)).setText(app.getSpString(R.string.my_cart, "my_cart"));
        mTotalText = view.findViewById(R.id.cart_total_text);
        mEmptyText = view.findViewById(R.id.cart_empty_text);
        mEmptyText.setText(app.getSpString(R.string.cart_empty, "cart_empty"));
        mCheckoutButton = view.findViewById(R.id.cart_checkout_button);
        mCheckoutButton.setText(app.getSpString(R.string.checkout, "checkout"));
        mCheckoutButton.setOnClickListener(v -> checkout());
        Button continueButton = view.findViewById(R.id.cart_continue_button);
        continueButton.setText(app.getSpString(R.string.continue_shopping, "continue_shopping"));
        continueButton.setOnClickListener(v -> dismiss());
        RecyclerView list = view.findViewById(R.id.cart_items_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RecyclerView.Adapter<CartItemHolder>() {
            @Override
            public CartItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new CartItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_list_item, parent, false));
            }

            @Override
            public void onBindViewHolder(CartItemHolder holder, int position) {
                holder.bind(sCartItems.get(position));
            }

            @Override
            public int getItemCount() {
                return sCartItems.size();
            }
        };
        list.setAdapter(mAdapter);
        // Filled from the static list here, so lines added while no view existed are shown.
        refresh();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        // With the adapter null, refresh returns early, so cart changes made after the view is
        // gone only touch the list.
        mAdapter = null;
        super.onDestroyView();
    }

    private void refresh() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.notifyDataSetChanged();
        // The total parses every subTotal as a double, so a non-numeric price throws
        // NumberFormatException. For example, lines of 199 and 50.5 give 249.5, shown as the
        // currency symbol followed by 249.50.
        double total = 0;
        for (ShoppingCartOrderEntity line : sCartItems) {
            total += Double.parseDouble(line.getSubTotal());
        }
        mTotalText.setText(ApplicationLevel.getInstance().getSpString(R.string.cart_total, "cart_total",
                mCurrencySymbol + new DecimalFormat("0.00").format(total)));
        mEmptyText.setVisibility(sCartItems.isEmpty() ? View.VISIBLE : View.GONE);
        // Checkout stays disabled while the cart is empty.
        mCheckoutButton.setEnabled(!sCartItems.isEmpty());
    }

    private void checkout() {
        if (SessionUtility.getInstance(getActivity()).isLoggedIn()) {
            startActivity(new Intent(getActivity(), BillingDetailsActivity.class));
        } else {
            Toast.makeText(getActivity(), ApplicationLevel.getInstance().getSpString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            // A guest is sent to login with IS_CART_READY set to the string true, and
            // mRestartHomeScreen is raised; the cart itself is kept.
            Utility.mRestartHomeScreen = true;
            Intent intent = new Intent(getActivity(), LoginScreenActivity.class);
            intent.putExtra("IS_CART_READY", "true");
            startActivity(intent);
        }
        // The dialog closes on both paths.
        dismiss();
    }

    private class CartItemHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView price;
        private final TextView mrp;
        private final Button remove;

        CartItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.cart_item_title);
            price = itemView.findViewById(R.id.cart_item_price);
            mrp = itemView.findViewById(R.id.cart_item_mrp);
            remove = itemView.findViewById(R.id.cart_item_remove);
            remove.setText(ApplicationLevel.getInstance().getSpString(R.string.remove, "remove"));
        }

        void bind(ShoppingCartOrderEntity line) {
            title.setText(line.getItemName());
            price.setText(mCurrencySymbol + line.getSubTotal());
            // The MRP is shown only when it differs from and exceeds the price, for example an MRP
            // of 999 over a price of 499. Otherwise the view keeps its strike flag but has empty
            // text.
            boolean struck = line.getMrp() != null && !line.getMrp().equals(line.getSubTotal()) && Double.parseDouble(line.getMrp()) > Double.parseDouble(line.getSubTotal());
            mrp.setText(struck ? mCurrencySymbol + line.getMrp() : "");
            mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            remove.setOnClickListener(v -> {
                // Removes the first line equal to this one, then redraws the list and the total.
                sCartItems.remove(line);
                refresh();
            });
        }
    }
}
