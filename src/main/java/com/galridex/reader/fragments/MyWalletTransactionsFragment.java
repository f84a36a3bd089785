/*
 * Loads the user's wallet transactions from the server in pages of 12 and shows them in a list.
 * The adapter calls back through TransactionListener to read the skip offset and to ask for more.
 * Each loadMoreData call cancels any running task and starts a new LoadTransactionsTask. That
 * task's onPreExecute advances or resets skip, doInBackground fetches and parses one page into the
 * task's own list, and onPostExecute appends the page on the main thread or rolls skip back on a
 * failed load-more. When IS_EXPIRING is set, the request asks only for rows with unused credits,
 * sorted by expiry date.
 */
package com.galridex.reader.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.WalletTransactionAdapter;
import com.galridex.reader.entities.WalletTransactionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletTransactionsFragment extends Fragment implements WalletTransactionAdapter.TransactionListener {

    /**
     * True while the running request is a load-more page rather than the first page; onPostExecute
     * resets it to false.
     */
    private boolean mLoadMoreFlag = false;
    /**
     * Backing list shared with the adapter; it is only changed on the main thread.
     */
    private ArrayList<WalletTransactionEntity> mItemsList = new ArrayList<WalletTransactionEntity>();
    /**
     * Offset of the page being requested, moved in steps of 12 to match the "limit" request
     * parameter.
     */
    private int skip = 0;
    private RecyclerView mItemsRecyclerView;
    private WalletTransactionAdapter mAdapter;
    private LoadTransactionsTask mLoadTransactionsTask;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;
    /**
     * Set from the arguments; it changes the request filter and sort and is also handed to the
     * adapter.
     */
    private boolean isExpiring = false;
    private String mCreditLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) v.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) v.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) v.findViewById(R.id.no_data_text);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            isExpiring = bundle.getBoolean("IS_EXPIRING");
            mCreditLabel = bundle.getString("ORG_CREDIT_LABEL");
        }

        GridLayoutManager mGridLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.store_courses_columns_count_list));
        mItemsRecyclerView.setLayoutManager(mGridLayoutManager);

        // Clearing first means that when onActivityCreated runs again for a rebuilt view, the
        // first page is not appended to rows kept from before.
        mItemsList.clear();
        mAdapter = new WalletTransactionAdapter(getActivity(), MyWalletTransactionsFragment.this, mItemsList, isExpiring, mCreditLabel);
        mItemsRecyclerView.setAdapter(mAdapter);

        // The first load passes false, so skip is reset to 0 and the full-screen progress bar is
        // used instead of the footer.
        loadMoreData(false);
    }

    @Override
    public int getSkipCount() {
        // Returns the offset of the most recently started request, as set in onPreExecute.
        return skip;
    }

    @Override
    public void loadMoreData(boolean flag) {
        mLoadMoreFlag = flag;

        if (mLoadTransactionsTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so only the newest task's page is
            // ever appended.
            mLoadTransactionsTask.cancel(true);
        }

        mLoadTransactionsTask = new LoadTransactionsTask();
        mLoadTransactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadTransactionsTask extends AsyncTask<Void, String, String> {
        /**
         * Per-task buffer filled on the background thread; it is copied into mItemsList only after
         * a successful result.
         */
        private final ArrayList<WalletTransactionEntity> mPageItems = new ArrayList<WalletTransactionEntity>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // Example: the first page uses skip 0, and the first load-more raises it to 12 to
            // request rows 12 to 23. A later non-load-more call resets it to 0.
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
        protected String doInBackground(Void... params) {

            // If the request throws, this placeholder stays in place with status
            // Utility.NULL_STATUS_CODE and no response body.
            ServiceResponse mServiceResponse = new ServiceResponse("",
                    Utility.NULL_STATUS_CODE);
            Map<String, String> params_ = new HashMap<String, String>();

            params_.put("limit", "12");
            params_.put("skip", ""+skip);

            // The queryData value is a MongoDB-style filter selecting rows whose "unused" field is
            // greater than 0.
            if (isExpiring) {
                params_.put("queryData", "{unused: {$gt: 0}}");
                params_.put("sortBy", "validTill");
            }
            try {
                mServiceResponse = ApiClient.doGetRequest("users/wallet/transactions/get", params_);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Parsed rows are kept in this task's own list. They are moved into the list the
            // adapter holds in onPostExecute, on the main thread.
            if (mServiceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jSONObject = new JSONObject(mServiceResponse.getResponse());
                    JSONArray jArray = jSONObject.getJSONArray("data");
                    for (byte i = 0; i < jArray.length(); i++) {
                        WalletTransactionEntity entity = new WalletTransactionEntity();
                        JSONObject jObject = jArray.getJSONObject(i);
                        entity.setAmount(jObject.getLong("amount"));
                        entity.setClosingBalance(jObject.getLong("balance"));
                        JSONObject createdDate = jObject.getJSONObject("createdDate");
                        // Dates arrive as {"$date": ...} objects and are converted with
                        // Utility.stringToGalridexDate.
                        entity.setDate(Utility.stringToGalridexDate(createdDate.getString("$date")));

                        // "validTill" is optional, and a row without it gets an empty expiry
                        // string instead of a date.
                        if (jObject.has("validTill")) {
                            JSONObject validTill = jObject.getJSONObject("validTill");
                            entity.setExpiryDate(Utility.stringToGalridexDate(validTill.getString("$date")));
                        } else {
                            entity.setExpiryDate("");
                        }

                        entity.setTitle(jObject.getString("message"));
                        mPageItems.add(entity);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Rows parsed before the error stay in mPageItems but are dropped, because
                    // onPostExecute only appends on "true".
                    return "false";
                }
            }
            return mServiceResponse.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment is detached or the activity is closing, this returns before touching
            // views, and skip and mLoadMoreFlag keep their current values.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            // Only a failed load-more adjusts skip; a failed first load leaves it at 0.
            if (!result.equals("true") && mLoadMoreFlag) {
                // The failed page was not added, so the next request asks for it again.
                skip = skip - 12;
            }
            // Reset so that the flag passed to the next loadMoreData call decides how skip moves.
            mLoadMoreFlag = false;

            ApplicationLevel mApp = ApplicationLevel.getInstance();

            if (result.equals("true")) {
                mItemsList.addAll(mPageItems);
                mAdapter.notifyDataSetChanged();
                // The empty label only appears when the whole list is still empty after the
                // append, not when a later page comes back with no rows.
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_transactions_found,"no_transactions_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // On failure the rows already shown stay, and the same toast appears for first and
                // later pages.
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // isLoading is static, so it is shared by every WalletTransactionAdapter instance; it
            // is cleared after each completed result, whether or not it succeeded.
            if (WalletTransactionAdapter.isLoading) {
                WalletTransactionAdapter.isLoading = false;
            }
        }
    }
}
