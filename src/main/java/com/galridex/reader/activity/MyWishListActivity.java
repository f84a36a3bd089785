/*
 * Loads the user's wishlist on a background task and lists the course titles; tapping a row opens
 * StoreCourseDetailActivity with that course's URL. The task collects titles and URLs into its own
 * lists. It copies them into the activity's parallel lists only when the whole reply parsed, so
 * the list shows either every entry or none. An auth-token mismatch sends the user to login and
 * closes the screen, and any other failure shows a toast.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The courses the user saved to the wishlist; a tap opens the course's store page.
 */
public class MyWishListActivity extends AppCompatActivity {

    /**
     * mTitles backs the adapter directly, and mCourseUrls holds the URL at the same index, so a
     * row's click position picks its URL. Both lists must grow together.
     */
    private final List<String> mTitles = new ArrayList<>();
    private final List<String> mCourseUrls = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoItemTextLabel;
    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wish_list);
        mApp = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(mApp.getSpString(R.string.wishlist, "wishlist"));
        ListView listView = findViewById(R.id.wishlist_list);
        mProgressBar = findViewById(R.id.progress_bar);
        mNoItemTextLabel = findViewById(R.id.no_data_text);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mTitles);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, StoreCourseDetailActivity.class);
            intent.putExtra("COURSE_WEB_URL", mCourseUrls.get(position));
            startActivity(intent);
        });
        // Runs once per creation; nothing in this class fetches the list again.
        new LoadWishListTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadWishListTask extends AsyncTask<Void, Void, String> {

        private final List<String> titles = new ArrayList<>();
        private final List<String> courseUrls = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mNoItemTextLabel.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Starts with no body and Utility.NULL_STATUS_CODE, so a thrown request still falls
            // through to the checks below.
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            try {
                response = ApiClient.doGetRequest("users/wishlist/get", new HashMap<String, String>());
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // The auth text is checked before the status, so a token mismatch leads to login
            // whatever status came with it.
            if (response.getResponse().equals("Auth token do not match")) {
                return response.getResponse();
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // Each entry must hold a galridex:resource object with a galridex:title, or the
                // throw discards every entry read so far. A missing galridex:courseUrl becomes "",
                // which is what a tap on that row passes on. Example: three entries whose second
                // lacks a title yield "false", a toast and an empty list.
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject resource = data.getJSONObject(i).getJSONObject("galridex:resource");
                    titles.add(resource.getString("galridex:title"));
                    courseUrls.add(resource.optString("galridex:courseUrl", ""));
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
            if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(MyWishListActivity.this);
                finish();
            } else if (result.equals("true")) {
                mTitles.addAll(titles);
                mCourseUrls.addAll(courseUrls);
                mAdapter.notifyDataSetChanged();
                // An empty data array still counts as "true"; the no-data label then explains the
                // empty list.
                if (mTitles.isEmpty()) {
                    mNoItemTextLabel.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoItemTextLabel.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(MyWishListActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
