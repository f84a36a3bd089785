/*
 * Lists the learner's upcoming assessments in a RecyclerView and starts LoadAssessmentTask for a
 * row when it is tapped. onCreate sets up the list with an empty adapter. Every onResume starts a
 * LoadUpcomingTask, which fetches "assessments/upcoming" off the main thread and builds
 * AssessmentEntity rows in its own list. The background step returns a status string ("true",
 * "false", "no_internet" or the auth-mismatch text). onPostExecute turns that string into a list
 * update, a redirect to login, or a toast.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.UpcomingAssessmentAdapter;
import com.galridex.reader.entities.AssessmentEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home's "Upcoming Tests": the scheduled tests the learner has not taken. An open one starts from
 * its row.
 */
public class UpcomingAssessmentsActivity extends AppCompatActivity implements UpcomingAssessmentAdapter.OnItemClickListener {

    /**
     * Used here only for display strings, which are looked up by resource id and key through
     * getSpString.
     */
    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    private TextView mNoDataText;
    private UpcomingAssessmentAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming_assessments);
        mApp = ApplicationLevel.getInstance();
        setTitle(mApp.getSpString(R.string.upcoming_tests, "upcoming_tests"));
        mProgressBar = findViewById(R.id.upcoming_progress_bar);
        mNoDataText = findViewById(R.id.upcoming_no_data_text);
        RecyclerView recyclerView = findViewById(R.id.upcoming_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled only from LoadUpcomingTask.onPostExecute; this
        // activity is also passed in as the row click listener.
        mAdapter = new UpcomingAssessmentAdapter(this, new ArrayList<>(), this);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the list is fetched again after returning from a
        // test. The thread-pool executor lets it run alongside other AsyncTasks instead of waiting
        // on the serial executor.
        new LoadUpcomingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemClick(AssessmentEntity item) {
        new LoadAssessmentTask(this, item.getTitle(), item.getAssessmentId(), false, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadUpcomingTask extends AsyncTask<Void, Void, String> {
        /**
         * Each task builds its own list, so a refetch replaces the rows rather than appending to
         * them. The list is written in doInBackground and read only in onPostExecute, which
         * AsyncTask runs afterwards.
         */
        final ArrayList<AssessmentEntity> list = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
            // Hides the no-data text so an earlier empty result is not left showing while loading.
            mNoDataText.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(UpcomingAssessmentsActivity.this)) {
                return "no_internet";
            }
            try {
                ServiceResponse response = ApiClient.doGetRequest("assessments/upcoming", new HashMap<String, String>());
                // The whole body is compared before the status code is checked, so this exact body
                // is treated as a session failure whatever code came with it.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                // A non-200 code falls through to "false". A JSON error, such as a missing _id or
                // title, is caught below and also gives "false", so a partly built list is never
                // shown.
                if (response.getStatusCode() == 200) {
                    // Taken once so every row is compared against the same instant.
                    long now = System.currentTimeMillis();
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject test = data.getJSONObject(i);
                        AssessmentEntity entity = new AssessmentEntity();
                        entity.setAssessmentId(test.getString("_id"));
                        entity.setTitle(test.getString("title"));
                        entity.setSubject(test.optString("subject", ""));
                        // A missing duration is formatted as 0.
                        entity.setTotalTime(mApp.getSpString(R.string.test_duration, "test_duration", test.optInt("duration", 0)));
                        long startTime = test.optLong("startTime", 0);
                        // startTime is compared with the current time in milliseconds. A time at
                        // or before now, including a missing one (which defaults to 0), shows the
                        // take-test label; a later time is shown as a date in the pattern dd MMM
                        // yyyy hh:mm aaa.
                        entity.setStartTime(startTime <= now ? mApp.getSpString(R.string.taketest, "taketest")
                                : Utility.getDate(startTime, "dd MMM yyyy hh:mm aaa"));
                        list.add(entity);
                    }
                    return "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Once the activity is finishing, its views and toasts are left alone.
            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mAdapter.updateEntries(list);
                // The no-data text appears only after a successful fetch that returned zero rows,
                // not after an error.
                if (list.isEmpty()) {
                    mNoDataText.setText(mApp.getSpString(R.string.no_data_found, "no_data_found"));
                    mNoDataText.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(UpcomingAssessmentsActivity.this);
                // Finishing means back from the login screen does not return here with the
                // rejected session.
                finish();
            } else if (result.equals("no_internet")) {
                Toast.makeText(UpcomingAssessmentsActivity.this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(UpcomingAssessmentsActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
