/*
 * Loads one store product by its web URL id and lays out its page. A background task fetches the
 * product and, for a package, the items it contains into mContents. onPostExecute stores the
 * product in mProduct, and showProduct builds the views; after that, buy, chooseVariant and
 * showPrice all read and change mProduct. A product with plans needs a plan picked before buy goes
 * on, and picking one rewrites the product's prices and its order JSON. buy is reached from the
 * button and from the description screen's result, and it chooses between single-click checkout, a
 * recurring payment and the cart.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.StoreCourseDescriptionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.SingleClickCheckoutUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's page (COURSE_WEB_URL): price, plans, description, a package's contents, and
 * the buy or add-to-cart button with the routes ShoppingCartUtil and SingleClickCheckoutUtil offer.
 */
public class StoreCourseDetailActivity extends AppCompatActivity implements CourseAdapter.OnItemClickListener {

    /**
     * Request code for the full description screen, whose result can start a purchase.
     */
    private static final int DESCRIPTION_REQUEST = 2;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private String mCurrencySymbol;
    /**
     * Stays null until the load succeeds; buy returns early while it is null.
     */
    private BookEntity mProduct;
    /**
     * Filled on the background thread and read by showProduct after onPostExecute; the adapter is
     * given this same list.
     */
    private final ArrayList<BookEntity> mContents = new ArrayList<>();
    /**
     * Set by chooseVariant. While it is false, buy on a product with plans only shows the
     * pick-a-plan message.
     */
    private boolean mVariantChosen;
    private ProgressBar mProgressBar;
    private TextView mPriceText;
    private TextView mMrpText;
    private Button mBuyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_course_detail);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mCurrencySymbol = mPrefs.getCurrencySymbol();
        // An empty stored symbol falls back to the app's default currency string.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getString(R.string.currency_symbol);
        }
        mProgressBar = findViewById(R.id.product_progress_bar);
        mPriceText = findViewById(R.id.product_price);
        mMrpText = findViewById(R.id.product_mrp);
        mBuyButton = findViewById(R.id.buy_button);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // COURSE_WEB_URL becomes the path segment after bs/products/.
        new LoadProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra("COURSE_WEB_URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose IS_BUTTON_CLICKED is true starts a purchase; no data, or false, does
        // nothing.
        if (requestCode == DESCRIPTION_REQUEST && data != null && data.getBooleanExtra("IS_BUTTON_CLICKED", false)) {
            buy();
        }
    }

    /** The product, with a package's courses (or books and tests without course support). */
    private class LoadProductTask extends AsyncTask<String, Void, BookEntity> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected BookEntity doInBackground(String... webUrl) {
            // Country and tax rate are read once and reused for the product and for each contained
            // item; country is null when the session needs no country code.
            String country = mPrefs.isCountryCodeRequired() ? mPrefs.getCountryCode() : null;
            int gstRate = mPrefs.getOrgGstRate();
            try {
                ServiceResponse response = ApiClient.doGetRequest("bs/products/" + webUrl[0], new HashMap<String, String>());
                // Any non-200 status returns null, which onPostExecute turns into an error toast
                // followed by finish.
                if (response.getStatusCode() != 200) {
                    return null;
                }
                JSONObject body = new JSONObject(response.getResponse());
                BookEntity product = Utility.parseCourseResponse(mPrefs, body.getJSONObject("data"), country, gstRate);
                // With course support a package lists its courses; otherwise it lists its books
                // and then its assessments, in that order, in one list.
                String[] parts = mPrefs.hasCourseSupport() ? new String[]{"courses"} : new String[]{"books", "assessments"};
                for (String part : parts) {
                    JSONArray data = body.optJSONArray(part);
                    // optJSONArray gives null for an absent key, so a missing part is skipped.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        mContents.add(Utility.parseCourseResponse(mPrefs, data.getJSONObject(i), country, gstRate));
                    }
                }
                return product;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BookEntity product) {
            mProgressBar.setVisibility(View.GONE);
            // No views are touched once the activity is finishing.
            if (isFinishing()) {
                return;
            }
            if (product == null) {
                Toast.makeText(StoreCourseDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mProduct = product;
            showProduct();
        }
    }

    private void showProduct() {
        setTitle(mProduct.getTitle());
        ((TextView) findViewById(R.id.product_title)).setText(mProduct.getTitle());
        ((TextView) findViewById(R.id.product_publisher)).setText(mProduct.getPublisher());
        // Glide shows the default cover when the thumbnail fails to load.
        Glide.with(this).load(mProduct.getThumbnailUrl()).error(R.drawable.bg_course_cover).into((ImageView) findViewById(R.id.product_thumbnail));
        showPrice();
        mBuyButton.setOnClickListener(v -> buy());

        if (mProduct.isProductVariant()) {
            TextView variantMessage = findViewById(R.id.variant_message);
            variantMessage.setText(mApp.getSpString(R.string.select_plan_msg, "select_plan_msg"));
            // The message starts hidden unless the caller asked for it; buy shows it later if no
            // plan has been picked.
            variantMessage.setVisibility(getIntent().getBooleanExtra("SHOW_PRODUCT_VARIANT_MESSAGE", false) ? View.VISIBLE : View.GONE);
            RadioGroup group = findViewById(R.id.variants_group);
            // One radio button per plan-and-validity pair: two plans with three validities each
            // give six buttons, all in one group.
            for (ProductVariant pv : mProduct.getProductVariants()) {
                for (ValidityVariant vv : pv.getValidityVariants()) {
                    RadioButton button = new RadioButton(this);
                    // A unique id lets the RadioGroup track which button is checked and uncheck
                    // the others.
                    button.setId(View.generateViewId());
                    button.setText(vv.getLabel() + "  " + mCurrencySymbol + vv.getPrice());
                    // The lambda captures this iteration's pv and vv, so each button applies its
                    // own pair.
                    button.setOnClickListener(v -> chooseVariant(pv, vv));
                    group.addView(button);
                }
            }
            group.setVisibility(View.VISIBLE);
        }

        Bundle args = new Bundle();
        args.putString("ITEM_DESCRIPTION", mProduct.getDescription());
        StoreCourseDescriptionFragment description = new StoreCourseDescriptionFragment();
        description.setArguments(args);
        // State loss is allowed because this runs from the load task's result, which can arrive
        // after state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.description_container, description).commitAllowingStateLoss();
        Button readMore = findViewById(R.id.read_more_button);
        readMore.setText(mApp.getSpString(R.string.read_more, "read_more"));
        readMore.setOnClickListener(v -> {
            Intent intent = new Intent(this, StoreBookDescriptionDetailActivity.class);
            intent.putExtra("BOOK_TITLE", mProduct.getTitle());
            intent.putExtra("BOOK_DESCRIPTION", mProduct.getDescription());
            // Started for a result, so a buy tap on that screen comes back through
            // onActivityResult.
            startActivityForResult(intent, DESCRIPTION_REQUEST);
        });

        if (!mContents.isEmpty()) {
            TextView contentsLabel = findViewById(R.id.package_contents_label);
            contentsLabel.setText(mApp.getSpString(R.string.course_count, "course_count", mContents.size()));
            contentsLabel.setVisibility(View.VISIBLE);
            RecyclerView list = findViewById(R.id.package_contents_list);
            list.setLayoutManager(new LinearLayoutManager(this));
            // CourseAdapter gets this activity as its click and paging listener; otherwise the
            // book adapter is used with the fixed argument "eBooks".
            list.setAdapter(mPrefs.hasCourseSupport()
                    ? new CourseAdapter(this, mContents, mCurrencySymbol, true, this)
                    : new StorePackageDetailPageBookListAdapter(this, mContents, "eBooks"));
            list.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFree() {
        // Free when either the price or the MRP is exactly the string "0"; a value such as "0.0"
        // does not match.
        return mProduct.getPrice().equals("0") || mProduct.getMrp().equals("0");
    }

    private void showPrice() {
        if (isFree()) {
            mPriceText.setText(mApp.getSpString(R.string.free, "free"));
            mMrpText.setText("");
            mBuyButton.setText(mApp.getSpString(R.string.add, "add"));
        } else {
            // The pre-tax price is preferred when there is one, and the price text and the button
            // label show the same value.
            String price = mProduct.getPriceWithoutTax() != null ? mProduct.getPriceWithoutTax() : mProduct.getPrice();
            mPriceText.setText(mCurrencySymbol + price);
            // The struck-through MRP shows only for a positive discount: discount "20" shows it,
            // while "0" leaves the text empty even though the strike flag is set.
            boolean discounted = Double.parseDouble(mProduct.getDiscount()) > 0;
            mMrpText.setText(discounted ? mCurrencySymbol + mProduct.getMrp() : "");
            mMrpText.setPaintFlags(mMrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mBuyButton.setText(mApp.getSpString(R.string.buy_button_lable, "buy_button_lable", mCurrencySymbol, price));
        }
    }

    /** The chosen plan's prices and ids go into the product and the JSON the order carries. */
    private void chooseVariant(ProductVariant pv, ValidityVariant vv) {
        try {
            // Builds on the existing order JSON so that its other fields stay. If parsing fails,
            // the JSON is left as it was, but the prices below are still set.
            JSONObject json = new JSONObject(mProduct.getBookJsonObject());
            json.put("price", Double.parseDouble(vv.getPrice()));
            json.put("mrp", Double.parseDouble(vv.getMrp()));
            json.put("pid", pv.getId());
            json.put("vid", vv.getId());
            json.put("description", pv.getProductType() + " | " + vv.getLabel());
            mProduct.setBookJsonObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mProduct.setPrice(vv.getPrice());
        mProduct.setMrp(vv.getMrp());
        mProduct.setPriceWithoutTax(vv.getPriceWithoutTax());
        double mrp = Double.parseDouble(vv.getMrp()), price = Double.parseDouble(vv.getPrice());
        // Discount percent from the plan's own numbers: MRP 500 and price 400 give 100 * 100 / 500
        // = 20.0, and a price at or above the MRP gives "0.0".
        mProduct.setDiscount(String.valueOf(mrp > price ? (mrp - price) * 100 / mrp : 0));
        mVariantChosen = true;
        findViewById(R.id.variant_message).setVisibility(View.GONE);
        // Redraws the price, the MRP and the button label from the updated fields.
        showPrice();
    }

    private void buy() {
        if (mProduct == null) {
            return;
        }
        // Until a plan is picked, this shows the message instead of buying.
        if (mProduct.isProductVariant() && !mVariantChosen) {
            TextView variantMessage = findViewById(R.id.variant_message);
            variantMessage.setVisibility(View.VISIBLE);
            return;
        }
        // Single-click products go straight to checkout when they are paid; free ones are added to
        // the cart instead.
        if (mProduct.isSingleClickCheckout()) {
            if (!isFree()) {
                SingleClickCheckoutUtil.startCheckOut(mProduct, this, true);
            } else {
                ShoppingCartUtil.addProductToCart(mProduct, this, true);
            }
        } else if (mProduct.isAllowSubscription() && !mProduct.getProductVariants().isEmpty()
                && "RECURRING".equals(mProduct.getProductVariants().get(0).getValidityVariants().get(0).getSubscriptionType())) {
            // Chosen only when the first validity of the first plan is RECURRING.
            ShoppingCartUtil.startRecurringPayment(this, mProduct);
        } else {
            // All other products go to the cart.
            ShoppingCartUtil.addProductToCart(mProduct, this, true);
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        // Opens another copy of this screen for the tapped item, keyed by its web URL id.
        Intent intent = new Intent(this, StoreCourseDetailActivity.class);
        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        intent.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(intent);
    }

    @Override
    public void loadMoreData(boolean loadMore) {
        // A package's contents come in one piece; there is no next page.
        CourseAdapter.isLoading = false;
    }

    /**
     * Always 0, since the contents list has only one page.
     */
    @Override
    public int getSkipCount() {
        return 0;
    }
}
