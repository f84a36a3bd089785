/*
 * Loads a discussion feed from the server a page at a time on a background task and appends each
 * page to DiscussionAdapter, which is given this fragment along with the feed's ids. loadFeedTask
 * decides whether a request is a first page (a new tag or an empty list) or the next page, keeps
 * the offset in mSkip and lets only one LoadFeedTask run at a time. Other screens signal changes
 * through the public static flags and comment data, which onResume reads to reload the feed or to
 * patch one post's comments. parseFeeds, parseComment and backendDateFormat are static and use no
 * fragment state.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.DiscussionAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discussion feed (the public forum's All / Mine / Trending, a course's or an item's chat, or the
 * results of a search) loaded in pages of 12 through DiscussionAdapter.
 */
public class DiscussionFragment extends Fragment {

    /** Set when the Mine / Trending feeds must reload, and when the All feeds must reload. */
    public static boolean mRefreshMyFeed = false, mRefreshFeed = false;
    /** The comments of post mRefreshFeedId after a change on the comments screen. */
    public static ArrayList<CommentsEntity> refreshCommentData;
    /**
     * Cleared by onResume only once a post with this id is found in this fragment's list.
     */
    public static String mRefreshFeedId;

    /**
     * Both the limit sent with each request and the step by which mSkip grows between pages.
     */
    private static final int PAGE_SIZE = 12;

    /**
     * These defaults stay when the fragment has no arguments; mType also chooses which static
     * refresh flag onResume reads.
     */
    private String mType = "All", mCourseId = "", mCircleId = "", mItemId = "", mSearchQuery = "";
    /** The tag that narrows the feed: "", Started, Commented, Tagged or a group id. */
    private String mFilter = "";
    private boolean isFromCourse, isSample, isDownloaded;
    /**
     * Offset of the most recently requested page; it is sent as skip and moved back when a
     * next-page load fails.
     */
    private int mSkip = 0;
    private DiscussionAdapter mAdapter;
    /**
     * Holds every post loaded since the last first-page request; onResume searches it to patch
     * comments.
     */
    private final ArrayList<DiscussionEntity> mFeeds = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mNoContentView, mFeedEndView;
    private LoadFeedTask mLoadFeedTask;
    private ApplicationLevel mApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussion, container, false);
        mApp = ApplicationLevel.getInstance();
        mRecyclerView = view.findViewById(R.id.discussion_recycler_view);
        mProgressBar = view.findViewById(R.id.discussion_progress);
        mNoContentView = view.findViewById(R.id.discussion_no_content);
        mFeedEndView = view.findViewById(R.id.discussion_feed_end);
        mNoContentView.setText(mApp.getSpString(R.string.no_discussions_found, "no_discussions_found"));
        mFeedEndView.setText(mApp.getSpString(R.string.discussion_feed_end, "discussion_feed_end"));

        Bundle args = getArguments();
        if (args != null) {
            mType = args.getString("FEED_TYPE", "All");
            isFromCourse = args.getBoolean("FROM_COURSE_TAB", false);
            mCourseId = args.getString("COURSE_ID", "");
            mCircleId = args.getString("CIRCLE_ID", "");
            mItemId = args.getString("ITEM_ID", "");
            isSample = args.getBoolean("IS_SAMPLE", false);
            isDownloaded = args.getBoolean("IS_DOWNLOADED", false);
            mSearchQuery = args.getString("SEARCH_QUERY", "");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView, so the arguments read there are already in the fields.
        mAdapter = new DiscussionAdapter(this, mType, isFromCourse, mCircleId, mCourseId, mItemId, isDownloaded, isSample);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        loadFeedTask(mType);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The All feed reacts to mRefreshFeed and every other type to mRefreshMyFeed; the flag is
        // cleared before reloading so the next resume does not reload again.
        boolean allFeed = mType.equalsIgnoreCase("All");
        if (allFeed ? mRefreshFeed : mRefreshMyFeed) {
            if (allFeed) {
                mRefreshFeed = false;
            } else {
                mRefreshMyFeed = false;
            }
            mAdapter.clearAdapterData();
            mAdapter.refreshAllGroupData();
            // The reload passes mType as the key, so if loadFeedTask takes its first-page path,
            // any tag held in mFilter is dropped.
            setSkip(0);
            loadFeedTask(mType);
        } else if (mRefreshFeedId != null && refreshCommentData != null) {
            for (DiscussionEntity entity : mFeeds) {
                if (mRefreshFeedId.equals(entity.getFeedId())) {
                    entity.setComments(refreshCommentData);
                    mRefreshFeedId = null;
                    refreshCommentData = null;
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so no result reaches the views of a destroyed
        // fragment.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
    }

    public int getSkip() {
        return mSkip;
    }

    public void setSkip(int skip) {
        mSkip = skip;
    }

    /**
     * Loads the feed's next page when key is the feed type and rows are shown; otherwise loads the
     * first page for key: the feed type (no tag) or a tag (a tab name or a group id).
     */
    public void loadFeedTask(String key) {
        // The key is compared ignoring case, and an adapter with at most one row counts as empty.
        // For example, with mType All, key All and 13 rows, mSkip goes from 0 to 12; with key
        // Started, mFilter becomes Started and mSkip is reset to 0.
        boolean firstPage = !key.equalsIgnoreCase(mType) || mAdapter.getItemCount() <= 1;
        if (firstPage) {
            mFilter = key.equalsIgnoreCase(mType) ? "" : key;
            mSkip = 0;
            // A first page starts a fresh list, and the empty and end views stay hidden until the
            // new result decides them.
            mFeeds.clear();
            mNoContentView.setVisibility(View.GONE);
            mFeedEndView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mSkip += PAGE_SIZE;
        }
        // Cancelling the previous task keeps an older, slower response from appending rows after
        // this one.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
        // The task copies skip and filter now, so later changes to the fields do not alter this
        // request.
        mLoadFeedTask = new LoadFeedTask(mSkip, mFilter);
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void showFeedEndView() {
        mFeedEndView.setVisibility(View.VISIBLE);
    }

    public void showNoContentView() {
        mNoContentView.setVisibility(View.VISIBLE);
    }

    /** Posts as the feed calls return them: {data:[post]}. */
    public static ArrayList<DiscussionEntity> parseFeeds(String response) throws JSONException {
        // Keys read with getString or getJSONObject are required, and one missing key throws, so
        // no post of the page is returned. The opt keys fall back to defaults, and a missing
        // comments array gives an empty list.
        ApplicationLevel app = ApplicationLevel.getInstance();
        SimpleDateFormat input = backendDateFormat();
        ArrayList<DiscussionEntity> list = new ArrayList<>();
        JSONArray feeds = new JSONObject(response).getJSONArray("data");
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            DiscussionEntity item = new DiscussionEntity();
            item.setFeedId(feed.getString("_id"));
            item.setPinned(feed.optBoolean("isPinned", false));
            item.setPostHtml(feed.getString("post-html-text"));
            item.setOwnerId(feed.getString("ownerId"));
            // The thumbnail URL combines the API root, the post owner's id and the signed-in
            // user's id.
            item.setProfileImageUrl(ApiClient.getApiRoot() + "profile/" + feed.getString("ownerId") + "/thumb?userId=" + app.getUserId_2());
            JSONObject owner = feed.getJSONObject("owner-info");
            item.setName(owner.optString("fname", "User"));
            // Any role other than student, compared ignoring case, marks an admin; a missing role
            // counts as student.
            item.setIsAdmin(!owner.optString("role", "student").equalsIgnoreCase("student"));
            item.setCreatedDate(Utility.getTimeDifferenceFromDate(feed.getJSONObject("createdDate").getString("$date"), input));
            item.setCourseItemTitle(feed.optString("courseItemTitle", ""));
            JSONObject image = feed.optJSONObject("image");
            if (image != null) {
                item.setImage(image.getString("url"), image.optInt("width", 1), image.optInt("height", 1));
            }
            ArrayList<CommentsEntity> comments = new ArrayList<>();
            JSONArray commentsJson = feed.optJSONArray("comments");
            for (int j = 0; commentsJson != null && j < commentsJson.length(); j++) {
                comments.add(parseComment(commentsJson.getJSONObject(j), input));
            }
            item.setComments(comments);
            list.add(item);
        }
        return list;
    }

    public static CommentsEntity parseComment(JSONObject json, SimpleDateFormat input) throws JSONException {
        CommentsEntity comment = new CommentsEntity();
        JSONObject owner = json.getJSONObject("comment-owner-info");
        comment.setName(owner.optString("fname", ""));
        comment.setIsAdmin(!owner.optString("role", "student").equalsIgnoreCase("student"));
        comment.setCommentId(json.getString("_id"));
        comment.setCommentHtml(json.getString("comment-html-text"));
        comment.setTime(Utility.getTimeDifferenceFromDate(json.getJSONObject("createdDate").getString("$date"), input));
        comment.setUserId(json.getString("userId"));
        comment.setProfileUrl(ApiClient.getApiRoot() + "profile/" + json.getString("userId") + "/thumb?userId=" + ApplicationLevel.getInstance().getUserId_2());
        JSONObject image = json.optJSONObject("image");
        if (image != null) {
            comment.setImgUrl(image.getString("url"));
        }
        return comment;
    }

    /**
     * Each call returns a new formatter because SimpleDateFormat is not thread-safe; parseFeeds
     * shares one only within a single call. The trailing Z is a literal, so the zone is set to
     * UTC; without that, parsed times would shift by the device's offset.
     */
    public static SimpleDateFormat backendDateFormat() {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        return input;
    }

    /**
     * Its result string is a status code: true, false, no_internet, or the server's auth-mismatch
     * text. The field page is filled on the background thread and read in onPostExecute only after
     * true.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFeedTask extends AsyncTask<Void, Void, String> {

        private final int skip;
        private final String filter;
        private ArrayList<DiscussionEntity> page;

        LoadFeedTask(int skip, String filter) {
            this.skip = skip;
            this.filter = filter;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(mApp)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("limit", String.valueOf(PAGE_SIZE));
            params.put("skip", String.valueOf(skip));
            params.put("filter", filter);
            params.put("query", mSearchQuery);
            String path;
            // Course and item chats call the organization activities endpoint, using the app's org
            // id, or the session's when the app's is empty. Other feeds call the feeds endpoint
            // with feedType. Both send limit, skip, filter and query.
            if (isFromCourse) {
                String orgId = mApp.getOrgId().isEmpty() ? SessionUtility.getInstance(mApp).getOrgId() : mApp.getOrgId();
                path = "activities/organization/" + orgId;
                params.put("courseId", mCourseId);
                params.put("courseItemId", mItemId);
            } else {
                path = "/feeds/get";
                params.put("feedType", mType);
            }
            ServiceResponse response;
            try {
                response = ApiClient.doGetRequest(path, params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // The auth mismatch is recognised by its exact body text and checked before the status
            // code, so it leads to the login screen rather than a generic error.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                page = parseFeeds(response.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            // Reset before the isAdded check, so the adapter's loading flag is released even when
            // the fragment has left its activity.
            DiscussionAdapter.isLoading = false;
            if (!isAdded()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    mFeeds.addAll(page);
                    mAdapter.updateEntries(page);
                    // Only an empty first page shows the no-content view.
                    if (skip == 0 && page.isEmpty()) {
                        showNoContentView();
                    }
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(getActivity());
                    getActivity().finish();
                    break;
                default:
                    // A failed next page moves the offset back, for example from 24 to 12, so the
                    // following request asks for the same page again; a failed first page stays at
                    // 0.
                    if (skip > 0) {
                        mSkip -= PAGE_SIZE;
                    }
                    Toast.makeText(getActivity(), result.equals("no_internet")
                            ? mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                            : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
