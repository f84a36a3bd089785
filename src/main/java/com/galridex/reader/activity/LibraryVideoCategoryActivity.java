/*
 * Each instance shows one level of the video tree, built from extras: ITEM_TYPE (default
 * "videos"), ITEM_LEVEL (default 1), BREAD_CRUM and QUERY_DATA, a JSON object of the categories
 * chosen so far. onCreate folds ITEM_TITLE into that state, then LoadVideosTask asks the server
 * for the level's sub-categories and videos. On success each non-empty list goes to its own
 * fragment in its own frame. The categories fragment gets the updated breadcrumb, query and level,
 * which is the state the next level starts from.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.MyVideosCategoriesFragment;
import com.galridex.reader.fragments.MyVideosFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One level of the learner's video library: its sub-categories and the videos filed directly
 * under it. Without extras it shows the top level; a tapped category (ITEM_TITLE at ITEM_LEVEL)
 * is added to QUERY_DATA and BREAD_CRUM and the next level is shown.
 */
public class LibraryVideoCategoryActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    /**
     * Sent to the server as "type" and handed to both fragments.
     */
    private String mType;
    /**
     * JSON text mapping level numbers, as strings, to chosen category titles; "{}" at the top
     * level.
     */
    private String mQueryData;
    /**
     * Level whose sub-categories are requested; already advanced past the tapped title when the
     * task runs.
     */
    private int mLevel;
    private ArrayList<String> mBreadCrum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_video_category);
        mApp = ApplicationLevel.getInstance();
        mType = getIntent().hasExtra("ITEM_TYPE") ? getIntent().getStringExtra("ITEM_TYPE") : "videos";
        mLevel = getIntent().getIntExtra("ITEM_LEVEL", 1);
        // Breadcrumb titles of the levels above this one; created empty when not passed.
        mBreadCrum = getIntent().getStringArrayListExtra("BREAD_CRUM");
        if (mBreadCrum == null) {
            mBreadCrum = new ArrayList<>();
        }
        String title = getIntent().getStringExtra("ITEM_TITLE");
        try {
            String queryData = getIntent().getStringExtra("QUERY_DATA");
            // A null or empty QUERY_DATA starts from an empty object.
            JSONObject query = new JSONObject(queryData == null || queryData.isEmpty() ? "{}" : queryData);
            // With QUERY_DATA {"1":"Maths"}, ITEM_LEVEL 2 and ITEM_TITLE "Algebra", the query
            // becomes {"1":"Maths","2":"Algebra"}, the level 3 and the breadcrumb gains "Algebra".
            if (title != null) {
                query.put(String.valueOf(mLevel), title);
                mLevel++;
                mBreadCrum.add(title);
            }
            mQueryData = query.toString();
        } catch (Exception e) {
            // Malformed QUERY_DATA fails in the parse, before the title is added, so the level
            // stays as passed and the breadcrumb lacks the title.
            mQueryData = "{}";
        }
        setTitle(title == null ? mApp.getSpString(R.string.library_videos, "library_videos") : title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.bread_crum)).setText(TextUtils.join(" > ", mBreadCrum));
        new LoadVideosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes just this level, returning to whatever started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadVideosTask extends AsyncTask<Void, Void, String> {

        /**
         * Both lists are filled on the background thread and read only in onPostExecute.
         */
        private final ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
        private final ArrayList<BookEntity> videos = new ArrayList<>();

        @Override
        protected String doInBackground(Void... voids) {
            // Connectivity is checked before any request is built.
            if (!Utility.isInternetConnected(LibraryVideoCategoryActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("type", mType);
            params.put("queryData", mQueryData);
            params.put("categoryLevel", String.valueOf(mLevel));
            try {
                ServiceResponse response = ApiClient.doGetRequest("v1/users/videos/get", params, true);
                if (response.getResponse().equals("Auth token do not match")) {
                    return response.getResponse();
                }
                if (response.getStatusCode() != 200) {
                    return "false";
                }
                JSONObject json = new JSONObject(response.getResponse());
                // Both the "categories" and "data" arrays must be present; a missing one throws
                // and the task returns "false".
                JSONArray array = json.getJSONArray("categories");
                for (int i = 0; i < array.length(); i++) {
                    // A category carries only its title, which becomes ITEM_TITLE for the level
                    // below.
                    categories.add(new StoreCategoryEntity(array.getJSONObject(i).getString("title")));
                }
                array = json.getJSONArray("data");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject video = array.getJSONObject(i);
                    BookEntity entity = new BookEntity();
                    // Id, title and url are required; type and thumbnail are optional and become
                    // "" when absent.
                    entity.setBookId(video.getString("_id"));
                    entity.setTitle(video.getString("title"));
                    entity.setVideoUrl(video.getString("url"));
                    entity.setBookType(video.optString("type"));
                    entity.setThumbnailUrl(video.optString("thumbnail"));
                    videos.add(entity);
                }
                return "true";
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is shown on a screen that is closing.
            if (isFinishing()) {
                return;
            }
            // The progress view is hidden whatever the outcome.
            findViewById(R.id.library_progress).setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(LibraryVideoCategoryActivity.this);
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(LibraryVideoCategoryActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else if (result.equals("false")) {
                Toast.makeText(LibraryVideoCategoryActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                // Each fragment is added only when its list has entries, so an empty list leaves
                // its frame blank.
                if (!categories.isEmpty()) {
                    Bundle args = new Bundle();
                    args.putSerializable("ITEM_VRT_LIST", categories);
                    args.putStringArrayList("BREAD_CRUM", mBreadCrum);
                    args.putString("QUERY_DATA", mQueryData);
                    args.putString("ITEM_TYPE", mType);
                    args.putInt("ITEM_LEVEL", mLevel);
                    show(new MyVideosCategoriesFragment(), args, R.id.categories_frame);
                }
                if (!videos.isEmpty()) {
                    Bundle args = new Bundle();
                    args.putSerializable("ITEM_LIST", videos);
                    args.putString("ITEM_TYPE", mType);
                    args.putString("OUERY_DATA", mQueryData);
                    args.putString("ITEM_LEVEL", String.valueOf(mLevel));
                    show(new MyVideosFragment(), args, R.id.videos_frame);
                }
                // The empty message shows only when the level has neither sub-categories nor
                // videos.
                findViewById(R.id.no_videos_text).setVisibility(categories.isEmpty() && videos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        private void show(Fragment fragment, Bundle args, int containerId) {
            fragment.setArguments(args);
            // onPostExecute can run after the activity's state is saved, when a plain commit would
            // throw IllegalStateException.
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
        }
    }
}
