/*
 * Shows the organisation's blog posts in a list loaded once in the background, and opens a tapped
 * post in a browser tab. onCreate builds the views with an empty adapter and starts LoadBlogsTask.
 * The task's background step turns the "blogs/get" reply into RSSItems kept in its own list, and
 * onPostExecute, on the main thread, hands that list to the adapter or shows a toast. The task
 * reports its outcome as one of three strings, "true", "false" or "no_internet", and onPostExecute
 * branches on them. Taps reach onItemClick because the activity is passed to the adapter as its
 * listener.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.BlogsListAdapter;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The organisation's blog posts; a tapped post opens its page on the organisation's site.
 */
public class BlogListActivity extends AppCompatActivity implements BlogsListAdapter.OnItemClickListener {

    /**
     * Shared app object that supplies the localized strings through getSpString and the
     * organisation's domain used in post links.
     */
    private ApplicationLevel mApp;
    private BlogsListAdapter mAdapter;
    /**
     * Hidden once loading ends, whatever the outcome.
     */
    private ProgressBar mProgressBar;
    /**
     * Its visibility is changed only after a successful load: shown when that load returned no
     * posts, hidden otherwise.
     */
    private TextView mNoContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        setContentView(R.layout.activity_blog_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.blogs_title, "blogs_title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = findViewById(R.id.blog_progress);
        mNoContentView = findViewById(R.id.blog_no_content);
        mNoContentView.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
        RecyclerView recyclerView = findViewById(R.id.blog_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list so the RecyclerView has an adapter before any data arrives.
        mAdapter = new BlogsListAdapter(this, new ArrayList<>(), this);
        recyclerView.setAdapter(mAdapter);
        // Runs on the shared thread pool instead of AsyncTask's default serial executor, so it
        // does not queue behind other serial tasks.
        new LoadBlogsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(RSSItem item) {
        Uri page = Uri.parse("https://" + mApp.getOrgDomain() + "/blog/" + item.getId());
        CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(this);
        // When Utility gives no custom tab, any app that handles ACTION_VIEW opens the page.
        if (customTabsIntent != null) {
            customTabsIntent.launchUrl(this, page);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, page));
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
    private class LoadBlogsTask extends AsyncTask<Void, Void, String> {

        /**
         * Filled only on the background thread and read in onPostExecute, which AsyncTask runs
         * after doInBackground returns, so no locking is needed.
         */
        private final ArrayList<RSSItem> items = new ArrayList<>();

        @Override
        protected String doInBackground(Void... voids) {
            // Checked before the request so an offline user gets the no-internet message instead
            // of the generic failure.
            if (!Utility.isInternetConnected(BlogListActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response;
            try {
                response = ApiClient.doGetRequest("blogs/get", new HashMap<String, String>());
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // Any status other than 200 counts as failure, even another 2xx code.
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // "_id", "title" and pubDate's "$date" are required: a missing one throws
                // JSONException and fails the whole load, so posts parsed before it are not shown
                // either. Description, cover and the cover size (16 by 9) fall back to defaults
                // when absent.
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject blog = data.getJSONObject(i);
                    String date = Utility.stringToGalridexDate(blog.getJSONObject("pubDate").getString("$date"));
                    items.add(new RSSItem(blog.getString("_id"), blog.getString("title"), blog.optString("description"),
                            date, blog.optBoolean("cover", false), blog.optInt("coverWidth", 16), blog.optInt("coverHeight", 9)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            // On failure the adapter keeps whatever it showed before, and the no-content view is
            // left as it was.
            if (result.equals("true")) {
                mAdapter.refreshData(items);
                mNoContentView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                Toast.makeText(BlogListActivity.this, result.equals("no_internet")
                        ? mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2")
                        : mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
