/*
 * Lists the courses of one package in a grid using MyCourseListAdapter, with this activity as the
 * adapter's click listener. LoadPackageCoursesTask checks connectivity, fetches the package's
 * courses, and turns each into a BookEntity with Utility.getMyCourse, marking the ones found in
 * the downloaded-ids preference. Its result string picks the outcome in onPostExecute: fill the
 * list, show the empty text, toast, or send the user to login. A tapped course opens
 * CourseTocActivity2 after the availability and expiry checks. Certificate download is handled
 * here, while the import and archive callbacks do nothing.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GetCertificateStatusTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The courses of a package the user has (PACKAGE_ID, PACKAGE_TITLE), listed like My Courses.
 */
public class MyPackageCoursesActivity extends AppCompatActivity implements MyCourseListAdapter.OnItemClickListener {

    /**
     * The list the adapter shows; replaced as a whole on each successful load.
     */
    private final ArrayList<BookEntity> mItemsList = new ArrayList<>();
    private MyCourseListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mNoDataText;
    private String mPackageId;
    private ApplicationLevel mApp;
    private SessionUtility mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_package_courses);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        mPackageId = getIntent().getStringExtra("PACKAGE_ID");
        setTitle(getIntent().getStringExtra("PACKAGE_TITLE"));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mProgressBar = findViewById(R.id.package_progress_bar);
        mNoDataText = findViewById(R.id.package_no_data_text);
        RecyclerView list = findViewById(R.id.package_courses_list);
        // Column count comes from an integer resource, so it can differ by device configuration.
        list.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mAdapter = new MyCourseListAdapter(this, this, mItemsList, false);
        list.setAdapter(mAdapter);
        new LoadPackageCoursesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves exactly like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(BookEntity item) {
        // Availability is checked before expiry; only the first failing check shows a toast.
        if (!item.isAvailableOnAndroid()) {
            Toast.makeText(this, mApp.getSpString(R.string.course_not_available_on_device_alert, "course_not_available_on_device_alert"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (item.isExpired()) {
            Toast.makeText(this, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, CourseTocActivity2.class);
        // Whether the course is downloaded is asked of the adapter at tap time.
        intent.putExtra("IS_DOWNLOADED", mAdapter.isCourseDownloaded(item.getBookId()));
        intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("COURSE_ID", item.getBookId());
        intent.putExtra("COURSE_TYPE", item.getCourseType());
        // Package courses open as full courses, never as samples.
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(intent);
    }

    /**
     * Import, archive and unarchive do nothing on this screen.
     */
    @Override
    public void onStartCourseImport(BookEntity entity) {
    }

    @Override
    public void archiveCourse(String courseId, int position) {
    }

    @Override
    public void unArchiveCourse(String courseId, int position) {
    }

    @Override
    public void downloadCertificate(String courseId, int position) {
        // Runs on the thread pool, so it does not wait behind other AsyncTasks.
        new GetCertificateStatusTask(this, courseId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the package's courses; returns "true", "no_data", "false" or the auth-mismatch text.
     */
    private class LoadPackageCoursesTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled on the background thread and copied into mItemsList only when the result is
         * "true".
         */
        private final ArrayList<BookEntity> courses = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // "no_internet" is one more possible result, returned before any request.
            if (!Utility.isInternetConnected(MyPackageCoursesActivity.this)) {
                return "no_internet";
            }
            ServiceResponse response;
            try {
                // An IOException from the request is reported as "false".
                response = ApiClient.doGetRequest("packages/" + mPackageId + "/courses", new HashMap<String, String>(), true);
            } catch (IOException e) {
                e.printStackTrace();
                return "false";
            }
            // Auth mismatch is recognised by the exact body text, checked before the status code.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            if (response.getStatusCode() != 200) {
                return "false";
            }
            // The pref is a comma-separated id list, split with the spaces around commas dropped:
            // "a, b ,c" gives [a, b, c], and an empty string gives [""].
            List<String> downloaded = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
            try {
                JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    courses.add(Utility.getMyCourse(MyPackageCoursesActivity.this, mPrefs, data.getJSONObject(i), downloaded));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            // An empty "data" array is reported as "no_data" rather than an empty list.
            return courses.isEmpty() ? "no_data" : "true";
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setVisibility(View.GONE);
            switch (result) {
                case "true":
                    // Cleared before adding so a reload does not duplicate courses.
                    mItemsList.clear();
                    mItemsList.addAll(courses);
                    mAdapter.upDateEntries(mItemsList);
                    break;
                case "no_data":
                    // The empty message is shown and the grid is left as it was.
                    mNoDataText.setText(mApp.getSpString(R.string.no_course_found, "no_course_found"));
                    mNoDataText.setVisibility(View.VISIBLE);
                    break;
                case "no_internet":
                    Toast.makeText(MyPackageCoursesActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(MyPackageCoursesActivity.this);
                    finish();
                    break;
                default:
                    // Covers "false" and any other result.
                    Toast.makeText(MyPackageCoursesActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
