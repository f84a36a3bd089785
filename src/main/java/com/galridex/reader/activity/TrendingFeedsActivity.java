/*
 * Shows a paged list of posts for one hashtag, taken from the first path segment of the link that
 * opened it. loadFeedTask is the single entry point. A non-empty tag resets the offset and the
 * list, while an empty string moves the offset on by one page. In both cases any running task is
 * cancelled and a new one starts with the offset fixed at creation. The task fetches and parses a
 * page; on success the page is appended to mFeeds and the whole list goes to the adapter, and on
 * failure the offset is stepped back so the same page is requested next time.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TrendingFeedsAdapter;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The posts of one hashtag, opened from a sphashtag://com.galridex.reader.activity/TAG/ link.
 */
public class TrendingFeedsActivity extends AppCompatActivity {

    /**
     * Posts per request, and the step by which mSkip moves.
     */
    private static final int PAGE_SIZE = 12;

    private ApplicationLevel mApp;
    private String mHashTag = "";
    /**
     * Offset of the newest page requested: 0, 12, 24 and so on.
     */
    private int mSkip = 0;
    /**
     * Every page loaded so far, in order; on each success the adapter is given this whole list.
     */
    private final ArrayList<DiscussionEntity> mFeeds = new ArrayList<>();
    private TrendingFeedsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoContentView;
    /**
     * The one running task, kept so that a new load or onDestroy can cancel it.
     */
    private LoadFeedTask mLoadFeedTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_trending_feeds);
        Uri data = getIntent().getData();
        if (data != null && !data.getPathSegments().isEmpty()) {
            mHashTag = data.getPathSegments().get(0);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("#" + mHashTag);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = findViewById(R.id.trending_progress);
        mNoContentView = findViewById(R.id.trending_no_content);
        mNoContentView.setText(mApp.getSpString(R.string.no_discussions_found, "no_discussions_found"));
        RecyclerView recyclerView = findViewById(R.id.trending_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts empty; entries arrive through updateEntries after a page loads.
        mAdapter = new TrendingFeedsAdapter(this, new ArrayList<>());
        recyclerView.setAdapter(mAdapter);
        loadFeedTask(mHashTag);
    }

    public int getSkip() {
        return mSkip;
    }

    /** A tag loads its first page; "" loads the next page of the current tag. */
    public void loadFeedTask(String hashTag) {
        if (!hashTag.isEmpty()) {
            mHashTag = hashTag;
            // A new tag starts again from offset 0 with an empty list and shows the spinner; later
            // pages don't show it.
            mSkip = 0;
            mFeeds.clear();
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            // Next page: the offset goes from 0 to 12, then to 24.
            mSkip += PAGE_SIZE;
        }
        if (mLoadFeedTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so only the newest request can change the
            // list.
            mLoadFeedTask.cancel(true);
        }
        // The offset is passed in, so the task keeps its own value even if mSkip changes in the
        // meantime.
        mLoadFeedTask = new LoadFeedTask(mSkip);
        mLoadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps onPostExecute from running against a destroyed activity.
        if (mLoadFeedTask != null) {
            mLoadFeedTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadFeedTask extends AsyncTask<Void, Void, String> {

        private final int skip;
        /**
         * The parsed page, set in doInBackground and read only when the result is "true".
         */
        private ArrayList<DiscussionEntity> page;

        LoadFeedTask(int skip) {
            this.skip = skip;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The task returns a result string that onPostExecute switches on: "true", "false",
            // "no_internet" or the auth-mismatch message.
            if (!Utility.isInternetConnected(TrendingFeedsActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("limit", String.valueOf(PAGE_SIZE));
            params.put("skip", String.valueOf(skip));
            ServiceResponse response;
            try {
                response = ApiClient.doGetRequest("/feeds/hashtag/" + Uri.encode(mHashTag) + "/get", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // The auth-mismatch body is checked before the status code, so it is caught whatever
            // the status is.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                page = DiscussionFragment.parseFeeds(response.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            // The adapter's shared loading flag is cleared on every outcome, so another page can
            // be requested.
            TrendingFeedsAdapter.isLoading = false;
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    mFeeds.addAll(page);
                    // The whole accumulated list is passed, not just the new page.
                    mAdapter.updateEntries(mFeeds);
                    // The empty message shows only when no post has been loaded at all.
                    mNoContentView.setVisibility(mFeeds.isEmpty() ? View.VISIBLE : View.GONE);
                    break;
                case "Auth token do not match":
                    // An auth mismatch opens the login screen and closes this one.
                    Utility.startLoginActivity(TrendingFeedsActivity.this);
                    finish();
                    break;
                default:
                    // A failed later page undoes its step: a failure at offset 24 sets mSkip back
                    // to 12, so the next load asks for 24 again. A failed first page leaves the
                    // offset at 0.
                    if (skip > 0) {
                        mSkip -= PAGE_SIZE;
                    }
                    Toast.makeText(TrendingFeedsActivity.this, result.equals("no_internet")
                            ? mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                            : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
