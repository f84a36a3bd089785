/*
 * Lists the signed-in user's past transactions in a RecyclerView, twelve per request. The adapter
 * calls back through PurchaseHistoryListener: loadMoreData starts a LoadPurchaseHistoryTask and
 * getSkipCount exposes the current offset. Each task moves or resets skip on the UI thread,
 * fetches one page from /users/transactions/get in the background, and appends the parsed
 * PurchaseHistoryEntity objects to the shared list. It returns a status string that onPostExecute
 * turns into a list refresh, a toast or a redirect to login. Only one task is kept at a time: a
 * new request cancels the previous one, and onDestroy cancels whatever is pending.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.PurchaseHistoryAdapter;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.entities.PurchaseItemEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryActivity extends AppCompatActivity implements PurchaseHistoryAdapter.PurchaseHistoryListener {

    /**
     * The adapter holds this same list instance, so appended rows appear only after
     * notifyDataSetChanged in onPostExecute.
     */
    private final ArrayList<PurchaseHistoryEntity> PURCHASE_HISTORY_LIST = new ArrayList<>();
    private PurchaseHistoryAdapter mAdapter;
    private ProgressBar mProgressBar, mFooterProgressBar;
    private TextView mNoContentMessage;
    private ImageView mNoContentIcon;
    private LoadPurchaseHistoryTask mLoadPurchaseHistoryTask;
    /**
     * Offset of the page being requested. It moves in steps of 12 to match the limit sent to the
     * server, for example 0, 12 and 24 for the first three pages.
     */
    private int skip = 0;
    /**
     * Read in onPreExecute to choose between the next page and the first page, and reset to false
     * after every load.
     */
    private boolean mLoadMoreFlag = false;
    private ApplicationLevel mApp;
    private String mCurrencySymbol;

    //region Override Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        if (mApp.isScreenshotDisabled()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_purchase_history);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        RecyclerView mRecyclerView = findViewById(R.id.recycler_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mFooterProgressBar = findViewById(R.id.footer_progress_bar);
        mNoContentIcon = findViewById(R.id.empty_list_icon);
        mNoContentMessage = findViewById(R.id.no_purchase_message);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(mApp.getSpString(R.string.purchasehistory, "purchasehistory"));
        }
        SessionUtility sessionUtility = SessionUtility.getInstance(this);
        mCurrencySymbol = sessionUtility.getCurrencySymbol();
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = getResources().getString(R.string.currency_symbol);
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PurchaseHistoryAdapter(PURCHASE_HISTORY_LIST, this);
        mRecyclerView.setAdapter(mAdapter);
        // A freshly created activity has an empty list, so the first page is requested with skip
        // reset to 0.
        if (PURCHASE_HISTORY_LIST.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Under AsyncTask, cancel(true) interrupts the worker and makes onCancelled run instead of
        // onPostExecute, so no views are touched after destruction.
        if (mLoadPurchaseHistoryTask != null) {
            mLoadPurchaseHistoryTask.cancel(true);
        }
    }
    //endregion

    //region PurchaseHistoryListener Override
    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void onItemClick(PurchaseHistoryEntity data) {

    }

    @Override
    public void loadMoreData(boolean loadMoreFlag) {
        // Stored before the task starts because the task's onPreExecute reads it to decide how to
        // move skip.
        mLoadMoreFlag = loadMoreFlag;
        // Cancelling stops the earlier task's onPostExecute from running. Any entities it appended
        // before being cancelled stay in the list.
        if (mLoadPurchaseHistoryTask != null) {
            mLoadPurchaseHistoryTask.cancel(true);
        }
        mLoadPurchaseHistoryTask = new LoadPurchaseHistoryTask();
        mLoadPurchaseHistoryTask.execute();
    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //region LoadPurchaseHistoryTask
    public class LoadPurchaseHistoryTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            // skip changes here on the UI thread, before doInBackground reads it. A page load
            // shows only the footer spinner, while a fresh load shows the full-screen spinner.
            if (mLoadMoreFlag) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "";
            if (Utility.isInternetConnected(PurchaseHistoryActivity.this)) {
                // Starts with NULL_STATUS_CODE, so a request that throws fails the HTTP_OK check
                // below and the task reports false.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> params = new HashMap<>();
                params.put("limit", "12");
                params.put("skip", "" + skip);
                try {
                    response = ApiClient.doGetRequest("/users/transactions/get", params, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    result = response.getResponse();
                    // An expired session arrives as this exact plain-text body with status 200. It
                    // is returned unchanged so that onPostExecute can send the user to login.
                    if (result.trim().equals("Auth token do not match")) {
                        return result;
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray dataArray = jsonObject.getJSONArray("data");

                            // An empty data array still reports true. The empty-state message then
                            // appears only if the whole list has no rows.
                            if (dataArray.length() > 0) {

                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject itemData = dataArray.getJSONObject(i);
                                    PurchaseHistoryEntity entity = new PurchaseHistoryEntity();
                                    // A missing TXNID shows as NA, and a missing ORDERID or
                                    // PAYMENTMODE becomes empty text. TXNAMOUNT, createdDate and
                                    // items are required: a missing one throws JSONException,
                                    // which turns the page result into false while entities
                                    // already added from that page remain.
                                    entity.setTransactionId(itemData.optString("TXNID", "NA"));
                                    entity.setOrderId(itemData.optString("ORDERID", ""));
                                    entity.setPaymentMode(itemData.optString("PAYMENTMODE", ""));
                                    // Builds the symbol for the row's currencyCode, or from the
                                    // session symbol when that key is absent, then a space and the
                                    // raw amount. For example, symbol S and TXNAMOUNT 499 give "S
                                    // 499".
                                    entity.setAmount(Utility.getCurrencySymbol(itemData.optString("currencyCode", mCurrencySymbol)) + " " + itemData.getString("TXNAMOUNT"));
                                    // createdDate is a nested object whose "$date" field holds the
                                    // timestamp string. It is kept as is: the order detail parses it.
                                    entity.setDate(itemData.getJSONObject("createdDate").getString("$date"));
                                    // promoDiscount is set only when present. An absent promocode
                                    // is stored as NA.
                                    if (itemData.has("promoDiscount")) {
                                        entity.setPromoDiscount(itemData.getDouble("promoDiscount"));
                                    }
                                    if (itemData.has("promocode")) {
                                        entity.setPromoCode(itemData.getString("promocode"));
                                    } else {
                                        entity.setPromoCode("NA");
                                    }
                                    ArrayList<PurchaseItemEntity> purchasedItemsList = new ArrayList<>();
                                    JSONArray itemsArray = itemData.getJSONArray("items");
                                    // With an empty items array, the entity gets neither an items
                                    // summary nor a purchased-item list.
                                    if (itemsArray.length() > 0) {
                                        StringBuilder items = new StringBuilder();
                                        for (int j = 0; j < itemsArray.length(); j++) {
                                            PurchaseItemEntity purchasedItemEntity = new PurchaseItemEntity();
                                            JSONObject dataObj = itemsArray.getJSONObject(j);
                                            // title, type, id and discount are read with the
                                            // throwing getters, so an item missing any of them
                                            // fails the whole page. The other fields fall back
                                            // through optString.
                                            items.append(dataObj.getString("title")).append(", ");
                                            purchasedItemEntity.setType(dataObj.getString("type"));
                                            purchasedItemEntity.setId(dataObj.getString("id"));
                                            purchasedItemEntity.setTitle(dataObj.optString("title", ""));
                                            purchasedItemEntity.setQuantity(dataObj.optString("quantity"));
                                            purchasedItemEntity.setPrice(dataObj.optString("price"));
                                            purchasedItemEntity.setDiscount(dataObj.getDouble("discount"));
                                            purchasedItemEntity.setMrp(dataObj.optString("mrp"));
                                            purchasedItemEntity.setPubProductId(dataObj.optString("pubProductId", ""));
                                            if (dataObj.has("eid")) {
                                                purchasedItemEntity.setEid(dataObj.getString("eid"));
                                            }
                                            purchasedItemsList.add(purchasedItemEntity);
                                        }
                                        // Removes the trailing separator. For example, titles A
                                        // and B build "A, B, ", which becomes "A, B".
                                        items.setLength(items.length() - 2);
                                        entity.setItems(items.toString());
                                        entity.setPurchasedItemsList(purchasedItemsList);
                                    }
                                    PURCHASE_HISTORY_LIST.add(entity);
                                }
                            }
                            result = "true";
                        } catch (JSONException e) {
                            e.printStackTrace();
                            result = "false";
                        }
                    }
                } else {
                    result = "false";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            // Results of false, and any other unexpected string, reach the default toast.
            switch (s) {
                case "no_internet":
                    Toast.makeText(PurchaseHistoryActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_LONG).show();
                    // Returning here skips the adapter isLoading reset at the end of this method.
                    return;
                case "Auth token do not match":
                    // The task cancels itself, then opens the login screen and closes this
                    // activity.
                    cancel(true);
                    Utility.startLoginActivity(PurchaseHistoryActivity.this);
                    finish();
                    break;
                case "true":
                    mAdapter.notifyDataSetChanged();
                    // The adapter count covers every loaded page, so the empty state shows only
                    // when nothing has been loaded at all.
                    if (mAdapter.getItemCount() == 0) {
                        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
                        mNoContentMessage.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                        mNoContentMessage.setVisibility(View.VISIBLE);
                        mNoContentIcon.setVisibility(View.VISIBLE);
                    } else {
                        mNoContentMessage.setVisibility(View.GONE);
                        mNoContentIcon.setVisibility(View.GONE);
                    }
                    break;
                default:
                    Toast.makeText(PurchaseHistoryActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                    break;
            }
            // Clears the adapter's static isLoading flag after every outcome except no_internet.
            if (PurchaseHistoryAdapter.isLoading) {
                PurchaseHistoryAdapter.isLoading = false;
            }
        }
    }
    //endregion
}
