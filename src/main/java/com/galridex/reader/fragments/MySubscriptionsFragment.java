/*
 * Lists the user's course subscriptions from "user/courses/subscriptions/get" in pages of 12,
 * filtered by the ITEM_TYPE argument, and lets the user stop one. MySubscriptionAdapter is built
 * with the same mItemsList and calls back through SubscriptionListener for the skip count, the
 * next page and stopping a subscription. LoadSubscriptionsTask resets or advances skip in
 * onPreExecute, fetches and parses on the thread pool, and appends to the list on the main thread.
 * StopSubscriptionTask sends a removal request for one subscription id.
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
import com.galridex.reader.adapters.MySubscriptionAdapter;
import com.galridex.reader.entities.SubscriptionEntity;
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

public class MySubscriptionsFragment extends Fragment implements MySubscriptionAdapter.SubscriptionListener {

    private RecyclerView mItemsRecyclerView;
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private TextView mNoItemTextLabel;
    private MySubscriptionAdapter mAdapter;

    /**
     * The filter comes from the "ITEM_TYPE" argument and is compared against the active and
     * inactive string resources each time a page is fetched.
     */
    private String mType;
    private LoadSubscriptionsTask mLoadSubscriptionsTask;
    /**
     * The same list object the adapter is built with; it is cleared on a first-page load and
     * appended to after each successful page.
     */
    private ArrayList<SubscriptionEntity> mItemsList = new ArrayList<>();
    /**
     * Offset in steps of 12; it is rolled back by 12 when a load fails while it is above zero.
     */
    private int skip = 0;
    private boolean mLoadMoreFlag = false;
    private ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) rootView.findViewById(R.id.no_data_text);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApp = ApplicationLevel.getInstance();

        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getString("ITEM_TYPE");
        }

        mItemsRecyclerView.setLayoutManager(
                new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new MySubscriptionAdapter(getActivity(), this, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);

        // Always starts from the first page, which clears any rows kept from an earlier view.
        loadMoreData(false);
    }


    @Override
    public int getSkipCount() {
        return skip;
    }

    /**
     * Called by the adapter for later pages; cancelling the previous task means a superseded page
     * never reaches onPostExecute.
     */
    @Override
    public void loadMoreData(boolean loadMore) {
        mLoadMoreFlag = loadMore;
        if (mLoadSubscriptionsTask != null)
            mLoadSubscriptionsTask.cancel(true);
        mLoadSubscriptionsTask = new LoadSubscriptionsTask();
        mLoadSubscriptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The id is passed as the task's execute argument and read back as strings[0].
     */
    @Override
    public void stopSubscription(SubscriptionEntity subscription) {
        StopSubscriptionTask task = new StopSubscriptionTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, subscription.getSubscriptionId());
    }

    public class LoadSubscriptionsTask extends AsyncTask<Void, String, String> {

        private final ArrayList<SubscriptionEntity> mNewItems = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();

            mNoItemTextLabel.setVisibility(View.GONE);

            // On a next page, skip moves ahead by 12 before doInBackground reads it. On a first
            // page, the list is emptied and skip reset so the server's results replace the old
            // rows.
            if (mLoadMoreFlag == true) {
                skip = skip + 12;
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else {
                mItemsList.clear();
                skip = 0;
                mProgressBar.setVisibility(View.VISIBLE);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Starts with the null status code, so a request that throws leaves a status other
            // than 200 and the task returns "false".
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            boolean result = false;
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("limit", "12");
            paramsMap.put("skip", "" + skip);
            try {
                // The filter is sent as a JSON string in "queries": active maps to
                // {"status":"Running"}, inactive to {"status":"Stopped"}, and any other type to
                // {}.
                if (mType.equalsIgnoreCase(getString(R.string.active))) {
                    JSONObject querie = new JSONObject();
                    querie.put("status", "Running");
                    paramsMap.put("queries", querie.toString());
                } else if (mType.equalsIgnoreCase(getString(R.string.inactive))) {
                    JSONObject querie = new JSONObject();
                    querie.put("status", "Stopped");
                    paramsMap.put("queries", querie.toString());
                } else {
                    JSONObject querie = new JSONObject();
                    paramsMap.put("queries", querie.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                response = ApiClient.doGetRequest("user/courses/subscriptions/get", paramsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The boolean result becomes "true" or "false". A missing required key throws
            // JSONException and drops the whole page, because mNewItems is merged only on "true".
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jObject = new JSONObject(response.getResponse());
                    JSONArray data = jObject.getJSONArray("data");
                    for (byte i = 0; i < data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        SubscriptionEntity subscription = new SubscriptionEntity();
                        // Only the title falls back to an empty string; every other field is
                        // required.
                        subscription.setTitle(item.optString("cname", ""));
                        subscription.setPaidCount(item.getInt("paid"));
                        subscription.setPlan(item.getString("planName"));
                        subscription.setStatus(item.getString("status"));
                        // Uses the first of the two subscription id keys that is present; if
                        // neither exists, getString throws and the page fails.
                        if (item.has("razorpaySubscriptionId")) {
                            subscription.setSubscriptionId(item.getString("razorpaySubscriptionId"));
                        } else {
                            subscription.setSubscriptionId(item.getString("stripeSubscriptionId"));
                        }
                        subscription.setNextBillingDate(item.getString("nextBillingDate"));
                        // startDate is an object carrying epoch milliseconds in "time", formatted
                        // as day/month/year with 12-hour time and an AM/PM marker.
                        JSONObject dtObj = item.getJSONObject("startDate");
                        long millis = dtObj.getLong("time");
                        subscription.setDate(Utility.getDate(millis, "dd/MM/yyyy hh:mm aaa"));
                        mNewItems.add(subscription);
                    }
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result + "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Returns without any view work once the activity is gone or finishing; the page is
            // then dropped, since the list is only updated below.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            if (result.equals("true")) {
                mItemsList.addAll(mNewItems);
                mAdapter.notifyDataSetChanged();
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // Undoes the 12 added in onPreExecute so a retry asks for the same page; a failed
                // first page leaves skip at 0.
                if (skip > 0)
                    skip = skip - 12;
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // The loading flag is a static on the adapter class, and clearing it here lets the
            // adapter ask for another page.
            if (MySubscriptionAdapter.isLoading) {
                MySubscriptionAdapter.isLoading = false;
            }
        }
    }


    public class StopSubscriptionTask extends AsyncTask<String, Void, String> {

        /**
         * Shows the main spinner while the removal request runs; onPostExecute only hides it and
         * leaves the list unchanged.
         */
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> paramsMap = new HashMap<>();
            // The subscription is identified only by the id sent as "id" in a GET to
            // "subscription/remove".
            paramsMap.put("id", strings[0]);

            try {
                response = ApiClient.doGetRequest("subscription/remove", paramsMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            response.getStatusCode();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
        }

    }
}
