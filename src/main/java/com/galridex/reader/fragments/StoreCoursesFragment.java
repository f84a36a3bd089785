/*
 * Lists store courses in a grid, fetched page by page from the organisation's subFilters endpoint.
 * onActivityCreated reads type, query and level from the arguments, reads the country code and
 * currency symbol from session preferences, and attaches a CourseAdapter over mItemsList. It loads
 * the first page when that list is empty. loadMoreData cancels any running LoadStoreCourseListTask
 * and starts a new one. The task moves the shared skip offset before running, builds the query and
 * parses the JSON in the background, then updates the adapter, shows an empty message or an error
 * toast, and clears the adapter's static loading flag.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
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
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.adapters.CourseAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreCoursesFragment extends Fragment implements CourseAdapter.OnItemClickListener {

    /**
     * Handed to the adapter when it is created and checked in onActivityCreated, so a fetch starts
     * there only while it is empty.
     */
    private ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;
    public LoadStoreCourseListTask mLoadStoreCourseListTask;
    public String mType = "courses";
    private Bundle mArgs;
    private RecyclerView mItemsRecyclerView;
    /**
     * Offset of the first requested item; the task moves it in steps of 12, which matches the
     * "limit" parameter.
     */
    private int skip = 0;
    private String mQueryData = "";
    private int mLevel = 1;
    private String mSortDir = "-1";
    private String mSortBy = "createdDate";
    private ProgressBar mProgressBar;
    private ProgressBar mFooterProgressBar;
    private CourseAdapter mAdapter;
    private TextView mNoItemTextLabel;
    /**
     * Set only when preferences say a country code is required; while it is null, the "country"
     * parameter is left out of the request.
     */
    private String mCountryCode;
    private boolean mLoadMoreFlag = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApp = ApplicationLevel.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);
        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) rootView.findViewById(R.id.no_data_text);
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            getActivity().setTitle(mApp.getSpString(R.string.store, "store"));
        }
        mArgs = getArguments();
        // The default type "courses" is overridden only when the key is present.
        if (mArgs != null && mArgs.containsKey("ITEM_TYPE")) {
            mType = mArgs.getString("ITEM_TYPE");
        }
        if (mArgs != null && mArgs.containsKey("QUERY_DATA")) {
            mQueryData = mArgs.getString("QUERY_DATA");
            // The level is read only when QUERY_DATA is present, and it defaults to 1 if the
            // bundle lacks it.
            mLevel = mArgs.getInt("ITEM_LEVEL", 1);
        }
        mPrefs = SessionUtility.getInstance(getActivity());

        if (mPrefs.isCountryCodeRequired()) {
            mCountryCode = mPrefs.getCountryCode();
        }
        String currencySym = mPrefs.getCurrencySymbol();
        // An empty symbol stored in preferences falls back to the resource string.
        if(currencySym.isEmpty()) {
            currencySym = getResources().getString(R.string.currency_symbol);
        }
        mAdapter = new CourseAdapter(getActivity(), mItemsList, currencySym, false, this);
        mItemsRecyclerView.setAdapter(mAdapter);
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public void onItemClick(BookEntity item) {
        Intent mIntent = new Intent(getActivity(), StoreCourseDetailActivity.class);
        mIntent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
        mIntent.putExtra("ITEM_TYPE", item.getProductType());
        startActivity(mIntent);
    }

    /**
     * Exposes the current offset through the adapter's listener interface.
     */
    @Override
    public int getSkipCount() {
        return skip;
    }

    /**
     * true fetches the next page, false restarts at offset 0. The flag is kept in a field because
     * the new task reads it in onPreExecute. Cancelling the previous task keeps its onPostExecute
     * from running, so only the newest task updates the UI.
     */
    @Override
    public void loadMoreData(boolean loadMoreFlag) {
        mLoadMoreFlag = loadMoreFlag;
        if(mLoadStoreCourseListTask != null) {
            mLoadStoreCourseListTask.cancel(true);
        }
        mLoadStoreCourseListTask = new LoadStoreCourseListTask();
        mLoadStoreCourseListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadStoreCourseListTask extends AsyncTask<Void, String, ArrayList<BookEntity>> {

        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);
            // Example: from 0, two load-more calls request skip 12 and then 24, and a fresh load
            // resets to 0.
            if (mLoadMoreFlag) {
                // Advance to the next page of 12 items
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
        protected ArrayList<BookEntity> doInBackground(Void... params) {
            ServiceResponse mServiceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> params1 = new HashMap<>();
            params1.put("type", mType);
            params1.put("limit", "12");
            params1.put("skip", skip + "");
            params1.put("isVerticalFilters", "true");
            // With no query data, an empty JSON object "{}" is sent instead.
            if (mQueryData.length() > 0) {
                params1.put("queryData", mQueryData);
            } else {
                params1.put("queryData", new JSONObject().toString());
            }

            params1.put("categoryLevel", mLevel+"");
            params1.put("apiVersion", "6");
            if (mCountryCode != null) {
                params1.put("country", mCountryCode);
            }
            try {
                // On an exception the response keeps its empty body and Utility.NULL_STATUS_CODE,
                // and the status check below decides the result.
                mServiceResponse = ApiClient.doGetRequest(("bs" + "/" + "organizations" + "/" + ApplicationLevel.getInstance().getOrgId() + "/" + "subFilters" + "/" + "v3"), params1);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ArrayList<BookEntity> responseList = new ArrayList<>();
            // For a 200 response, a JSON error keeps the items parsed before it; any other status
            // returns null, which onPostExecute treats as failure.
            if (mServiceResponse.getStatusCode() == 200) {
                try {
                    JSONObject mJsonObjectResponse = new JSONObject(mServiceResponse.getResponse());
                    JSONObject categories = mJsonObjectResponse.getJSONObject("sub-home");
                    JSONArray jsonArray = categories.getJSONArray("data");
                    for (byte i = 0; i < jsonArray.length(); i++) {
                        responseList.add(Utility.parseCourseResponse(mPrefs, jsonArray.getJSONObject(i), mCountryCode, mPrefs.getOrgGstRate()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            return responseList;
        }

        protected void onPostExecute(ArrayList<BookEntity> result) {
            // If the fragment is no longer attached, the UI work is skipped, and mLoadMoreFlag and
            // skip are left as they are.
            if (!isAdded() || getActivity() == null) {
                return;
            }
            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;
            if (result != null) {
                mAdapter.upDateEntries(result);
                // The empty message appears only when the adapter holds nothing after the update,
                // so an empty later page leaves earlier items on screen.
                if (mAdapter.getItemCount() == 0) {
                    if (mType.equalsIgnoreCase("courses"))
                        mNoItemTextLabel.setText(mApp.getSpString(R.string.no_course_found, "no_course_found"));
                    else {
                        mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    }
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                // Undoes the step taken in onPreExecute so the next load-more asks for the same
                // page again: a failed request at 24 puts skip back to 12. The guard keeps it from
                // going below 0.
                if (skip >= 12) {
                    skip = skip - 12;
                }
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
            // Static flag shared by every CourseAdapter; it is reset after each completed task,
            // whether the load succeeded or failed.
            if (CourseAdapter.isLoading) {
                CourseAdapter.isLoading = false;
            }
        }
    }
}
