/*
 * Shows one level of a store's category tree, with a breadcrumb, a product list and, when the
 * server has any, a list of subcategories. onCreate copies the caller's breadcrumb and query JSON,
 * adds this category's title to both, and keeps the query in mQueryData, which the subcategory
 * request and both fragments share. The products fragment is added at once, on first creation
 * only. The subcategory list comes from a background request to the sub-filters endpoint and is
 * added only when that request returns at least one category. Both fragments get ITEM_LEVEL one
 * deeper than this activity's own level.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;
import com.galridex.reader.fragments.StoreCategoriesFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store category (ITEM_TITLE, picked at ITEM_LEVEL): its breadcrumb, its subcategories
 * (StoreCategoriesFragment) and its products (StoreCoursesFragment). The query narrows the
 * caller's QUERY_DATA by this category as {"level<ITEM_LEVEL>": title}. Without ITEM_TITLE, the
 * store's top level: its first-level categories and all its products.
 */
public class StoreCategoryActivity extends AppCompatActivity {

    /**
     * Product type sent to the server and handed to both fragments; it is "courses" when the
     * intent has no ITEM_TYPE extra.
     */
    private String mType;
    /**
     * Depth at which this category was picked; it is 0 when the intent carries no ITEM_LEVEL, and
     * it is the suffix of the query key that holds the title.
     */
    private int mLevel;
    private String mQueryData;
    /**
     * A copy of the caller's trail, so appending this title leaves the caller's list as it was.
     */
    private ArrayList<String> mBreadCrum;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_category_activity);
        mProgressBar = findViewById(R.id.category_progress_bar);
        mType = getIntent().hasExtra("ITEM_TYPE") ? getIntent().getStringExtra("ITEM_TYPE") : "courses";
        mLevel = getIntent().getIntExtra("ITEM_LEVEL", 0);
        String title = getIntent().getStringExtra("ITEM_TITLE");
        ArrayList<String> breadCrum = getIntent().getStringArrayListExtra("BREAD_CRUM");
        mBreadCrum = breadCrum == null ? new ArrayList<>() : new ArrayList<>(breadCrum);
        try {
            String queryData = getIntent().getStringExtra("QUERY_DATA");
            // A null or empty QUERY_DATA starts from an empty object, because new JSONObject("")
            // throws.
            JSONObject query = queryData == null || queryData.isEmpty() ? new JSONObject() : new JSONObject(queryData);
            if (title != null) {
                mBreadCrum.add(title);
                // Example: at level 2 with title "Physics", {"level1":"Science"} becomes
                // {"level1":"Science","level2":"Physics"}; a level2 key already sent by the caller
                // is overwritten.
                query.put("level" + mLevel, title);
            }
            mQueryData = query.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            mQueryData = "{}";
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.bread_crum_text)).setText(TextUtils.join(" › ", mBreadCrum));

        // On recreation the fragment manager restores the products fragment itself; adding it
        // again would replace it and start a new load.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("ITEM_TYPE", mType);
            args.putString("QUERY_DATA", mQueryData);
            // The children sit one level deeper: level 2 here sends 3.
            args.putInt("ITEM_LEVEL", mLevel + 1);
            Fragment products = new StoreCoursesFragment();
            products.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.category_items_container, products).commit();
        }
        // This tests the container rather than savedInstanceState. After a rotation the restored
        // subcategory fragment needs no request, but if the first request found no categories the
        // container is still empty, so the request runs again.
        if (getSupportFragmentManager().findFragmentById(R.id.category_list_container) == null) {
            new LoadSubCategoriesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    /** The categories one level down, with their product counts. */
    private class LoadSubCategoriesTask extends AsyncTask<Void, Void, ArrayList<StoreCategoryEntity>> {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<StoreCategoryEntity> doInBackground(Void... voids) {
            ArrayList<StoreCategoryEntity> categories = new ArrayList<>();
            Map<String, String> params = new HashMap<>();
            params.put("type", mType);
            params.put("limit", "0");
            params.put("skip", "0");
            params.put("isVerticalFilters", "true");
            params.put("queryData", mQueryData);
            params.put("categoryLevel", String.valueOf(mLevel + 1));
            params.put("apiVersion", "6");
            try {
                ServiceResponse response = ApiClient.doGetRequest("bs/organizations/" + ApplicationLevel.getInstance().getOrgId() + "/subFilters/v3", params);
                // A non-200 status, an IOException or bad JSON all leave the list empty, and
                // onPostExecute treats an empty list as having no subcategories.
                if (response.getStatusCode() == 200) {
                    JSONArray filters = new JSONObject(response.getResponse()).getJSONArray("vertical-filters");
                    for (int i = 0; i < filters.length(); i++) {
                        JSONObject filter = filters.getJSONObject(i);
                        // optInt gives 0 for a missing count. A missing title throws, which ends
                        // the loop at that entry but keeps the categories already read.
                        categories.add(new StoreCategoryEntity(filter.getString("title"), filter.optInt("count")));
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return categories;
        }

        @Override
        protected void onPostExecute(ArrayList<StoreCategoryEntity> categories) {
            mProgressBar.setVisibility(View.GONE);
            // Nothing is added while the activity is finishing or when there are no subcategories,
            // so the container stays empty.
            if (isFinishing() || categories.isEmpty()) {
                return;
            }
            Bundle args = new Bundle();
            args.putSerializable("ITEM_VRT_LIST", categories);
            args.putStringArrayList("BREAD_CRUM", mBreadCrum);
            args.putString("QUERY_DATA", mQueryData);
            args.putString("ITEM_TYPE", mType);
            args.putInt("ITEM_LEVEL", mLevel + 1);
            Fragment fragment = new StoreCategoriesFragment();
            fragment.setArguments(args);
            // commitAllowingStateLoss is used because the result can arrive after state is saved,
            // where commit would throw. A fragment lost this way is reloaded by the container
            // check in onCreate.
            getSupportFragmentManager().beginTransaction().replace(R.id.category_list_container, fragment).commitAllowingStateLoss();
        }
    }
}
