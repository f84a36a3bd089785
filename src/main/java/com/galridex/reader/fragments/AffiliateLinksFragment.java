/*
 * Lists a user's affiliate items in a grid, fetched from the server in pages of 12. The IS_LINK
 * argument chooses between course share links and affiliate codes. The adapter calls back through
 * AffiliateListener to read the skip count, request the next page, share an item or copy it.
 * loadMoreData cancels any running LoadAffiliateLinksTask and starts a new one. That task moves
 * skip on the UI thread, fetches and parses the JSON in the background, then appends the items to
 * the list shared with the adapter. An auth token mismatch sends the user to login and finishes
 * the activity.
 */
package com.galridex.reader.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import com.galridex.reader.adapters.AffiliateLinksAdapter;
import com.galridex.reader.entities.AffiliateLinksEntity;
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

public class AffiliateLinksFragment extends Fragment implements AffiliateLinksAdapter.AffiliateListener {
    private AffiliateLinksAdapter mAdapter;
    private Context mContext;
    private RecyclerView mItemsRecyclerView;
    private TextView mNoItemTextLabel;
    /**
     * This same list instance is handed to the adapter, and results are appended to it in place,
     * so it is never reassigned.
     */
    private ArrayList<AffiliateLinksEntity> mItemsList = new ArrayList<>();
    private ProgressBar mProgressBar, mFooterProgressBar;
    private SessionUtility mPrefs;
    /**
     * True asks for the next page; false restarts from offset 0. onPreExecute reads it to choose
     * which.
     */
    private boolean mLoadMoreFlag = false;
    private String mSearchQuery = "";
    private boolean isLink = true;
    private boolean isSearch = false;
    /**
     * Offset of the next request, stepped by 12 to match the "limit" parameter.
     */
    private int skip = 0;
    private ApplicationLevel mApp;

    public AffiliateLinksFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.store_courses_fragment, container, false);

        mItemsRecyclerView = (RecyclerView) rootView.findViewById(R.id.course_items_list);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.course_progress_bar);
        mFooterProgressBar = (ProgressBar) rootView.findViewById(R.id.course_footer_progress_bar);
        mNoItemTextLabel = (TextView) rootView.findViewById(R.id.no_data_text);

        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {

            // getBoolean gives false when the key is absent, so arguments without IS_LINK select
            // codes mode. Links mode is kept only when there are no arguments at all.
            isLink = args.getBoolean("IS_LINK");
            // Any SEARCH_QUERY key switches on the title filter for every request this fragment
            // makes.
            if (args.containsKey("SEARCH_QUERY")) {
                isSearch = true;
                mSearchQuery = args.getString("SEARCH_QUERY");
                mItemsList.clear();
            }

        }

        mApp = ApplicationLevel.getInstance();
        if (getActivity() != null) {
            if (isLink)
                getActivity().setTitle(mApp.getSpString(R.string.affiliatelinks, "affiliatelinks"));
            else
                getActivity().setTitle(mApp.getSpString(R.string.affiliatecodes, "affiliatecodes"));
        }

        mPrefs = SessionUtility.getInstance(getActivity());

        mAdapter = new AffiliateLinksAdapter(getActivity(), mItemsList, this, isLink);
        mItemsRecyclerView.setAdapter(mAdapter);
        // If the fragment already holds items, for example because its view was recreated, they
        // are shown again without a new request.
        if (mItemsList.size() == 0) {
            loadMoreData(false);
        }
    }

    @Override
    public int getSkipCount() {
        return skip;
    }

    @Override
    public void loadMoreData(boolean mLoadMoreFlag) {
        this.mLoadMoreFlag = mLoadMoreFlag;
        // A cancelled AsyncTask skips onPostExecute, so a superseded request never touches the
        // list or skip.
        if (mLoadAffiliateLinksTask != null) {
            mLoadAffiliateLinksTask.cancel(true);
        }

        mLoadAffiliateLinksTask = new LoadAffiliateLinksTask();
        // Runs on the thread pool rather than AsyncTask's default serial executor, so other
        // AsyncTasks cannot hold this one up.
        mLoadAffiliateLinksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void shareItem(String url) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(i, mApp.getSpString(R.string.share, "share")));
    }

    @Override
    public void copyItem(String url) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied", url));
        Toast.makeText(getActivity(), mApp.getSpString(R.string.copied_to_clipboard, "copied_to_clipboard"), Toast.LENGTH_SHORT).show();
    }

    public class LoadAffiliateLinksTask extends AsyncTask<Void, String, String> {
        private final ArrayList<AffiliateLinksEntity> mNewItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoItemTextLabel.setVisibility(View.GONE);

            if (mLoadMoreFlag) {
                // skip moves before the request is sent. For example, at 12 a load-more request
                // asks for items 12 to 23, and onPostExecute takes the 12 back off if the request
                // fails.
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

            String getAffiliateJsonResponse = "";
            // If the request throws, this default response stays in place, so the code below still
            // has a non-null response whose status it can check.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, Object> requestParams = new HashMap<>();
            requestParams.put("limit", "12");
            requestParams.put("skip", String.valueOf(skip));
            requestParams.put("sortBy", "createdDate");
            requestParams.put("sortDir", "-1");
            // The search is sent as a JSON object that matches the resource title, serialized into
            // the "queries" parameter.
            if (isSearch) {
                try {
                    JSONObject queryObject = new JSONObject();
                    queryObject.put("galridex:resource.galridex:title", mSearchQuery);
                    requestParams.put("queries", queryObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String url;
            if (isLink) {
                url = "users/affiliatelinks/get";
            } else {
                url = "users/affiliatecodes/get";
            }
            try {
                response = ApiClient.doGetRequest(url, requestParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // The server answers with this exact text when the auth token does not match, and it
            // is passed on unchanged so onPostExecute can recognise it.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            String referCode = mPrefs.getUserInfoByStringKey("referCode");

            // Any status other than 200, including the default status used when the request threw,
            // gives "false".
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject downloadResponse = new JSONObject(response.getResponse());
                    JSONArray dataArray = downloadResponse.getJSONArray("data");

                    // Parsed items are collected here and appended to the list the adapter holds
                    // in onPostExecute, where the adapter is refreshed.
                    for (byte i = 0; i < dataArray.length(); i++) {
                        if (isLink) {
                            // Link items need the org domain and the user's refer code to build
                            // the share URL; code items need neither.
                            mNewItems.add(parseAffiliateLinkResponse(dataArray.getJSONObject(i), mPrefs.getOrgDomainName(), referCode));
                        } else {
                            mNewItems.add(parseAffiliateLinkResponse(dataArray.getJSONObject(i)));
                        }
                    }

                    getAffiliateJsonResponse = "true";

                } catch (JSONException e) {
                    e.printStackTrace();
                    getAffiliateJsonResponse = "false";
                }
            } else {
                getAffiliateJsonResponse = "false";
            }

            return getAffiliateJsonResponse;

        }

        @Override
        protected void onPostExecute(String result) {

            // The task can finish after the fragment is detached, so the UI is left alone in that
            // case.
            if((!isAdded()) || (getActivity() == null))
                return;

            mFooterProgressBar.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mLoadMoreFlag = false;

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(mContext);
                getActivity().finish();
            } else if (result.equalsIgnoreCase("true")) {
                mItemsList.addAll(mNewItems);
                mAdapter.upDateEntries();
                // The empty message appears only when the whole list is empty, not when a later
                // page comes back empty.
                if (mAdapter.getItemCount() == 0) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }

            } else {
                // Undoes the increment made in onPreExecute; the guard keeps skip from going
                // negative after a failed first page.
                if (skip > 0)
                    skip = skip - 12;
                Toast.makeText(getActivity(), mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }

            // The adapter's static loading flag is cleared once the result is handled, whether on
            // success, failure or auth mismatch.
            if (AffiliateLinksAdapter.isLoading)
                AffiliateLinksAdapter.isLoading = false;

        }
    }

    /**
     * Holds the most recent task so that loadMoreData can cancel it before starting another.
     */
    private LoadAffiliateLinksTask mLoadAffiliateLinksTask;

    private AffiliateLinksEntity parseAffiliateLinkResponse(JSONObject jsonObject, String baseDomain, String referCode) throws JSONException {
        AffiliateLinksEntity entity = new AffiliateLinksEntity();

        entity.setCourseId(jsonObject.getString("_id"));
        entity.setTitle(jsonObject.getJSONObject("galridex:resource").getString("galridex:title"));
        entity.setLink(baseDomain.startsWith("http") ?
                baseDomain + "/s/store/courses/description/" + entity.getCourseId() + "--" + jsonObject.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + referCode
                :
                "https://" + baseDomain + "/s/store/courses/description/" + entity.getCourseId() + "--" + jsonObject.getJSONObject("galridex:resource").getString("galridex:courseUrl") + "?affCode=" + referCode
        );
        entity.setThumbnailUrl(ApiClient.getApiRoot() + "courses/" + jsonObject.getString("_id") + "/cover?v=99");

        return entity;
    }

    /**
     * Code items store the code itself in the link field, which the share and copy actions then
     * use.
     */
    private AffiliateLinksEntity parseAffiliateLinkResponse(JSONObject jsonObject) throws JSONException {
        AffiliateLinksEntity entity = new AffiliateLinksEntity();

        entity.setLink(jsonObject.getString("code"));
        String courseId;
        // contentId wins over _id, and a missing _id leaves the id empty.
        if (jsonObject.has("contentId")) {
            courseId = jsonObject.getString("contentId");
        } else {
            courseId = jsonObject.optString("_id", "");
        }
        entity.setCourseId(courseId);

        // A comma-separated id list keeps all ids on the entity, but only the first is used for
        // the thumbnail. For example, "a,b" keeps courseId "a,b" and takes the cover from "a".
        if (courseId.contains(",")) {
            courseId = courseId.split(",")[0];
        }
        entity.setThumbnailUrl(ApiClient.getApiRoot() + "courses/" + courseId + "/cover?v=99");
        // An empty course id marks a code that applies to every course, so it gets a fixed title.
        if (courseId.isEmpty()) {
            entity.setTitle("All courses");
        } else {

            // The title is set only when "course" is a JSON array; several courses have their
            // titles joined into one.
            if (jsonObject.has("course") && jsonObject.get("course") instanceof JSONArray) {
                JSONArray courseArray = jsonObject.getJSONArray("course");
                if (courseArray.length() > 1) {
                    String allCourse = "";
                    for (byte i = 0; i < courseArray.length(); i++) {
                        allCourse += ", " + courseArray.getJSONObject(i).getJSONObject("galridex:resource").getString("galridex:title");
                    }
                    // substring(2) removes the leading separator. For example, titles A and B give
                    // "A, B".
                    entity.setTitle(allCourse.substring(2));
                } else {
                    entity.setTitle(courseArray.getJSONObject(0).getJSONObject("galridex:resource").getString("galridex:title"));
                }
            }
        }

        return entity;
    }
}
