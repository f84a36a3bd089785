/*
 * Shows an assessment's leaderboard under the learner's own row, whose name, rank, marks and
 * picture come from intent extras and go straight to the adapter. Rows are fetched in pages of
 * PAGE_SIZE, with skip as the offset of the page being loaded. loadLeaderBoardData advances skip
 * and starts another LoadLeaderBoardTask; a failed load moves skip back, so the same page can be
 * asked for again. Each task gathers its rows into its own list on the background thread, and
 * onPostExecute appends them to the adapter's list on the main thread. The static
 * LeaderboardAdapter.isLoading flag is cleared on creation and after each load.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.LeaderboardAdapter;
import com.galridex.reader.entities.LeaderBoardEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An assessment's whole leaderboard, 12 rows a page, under the learner's own row.
 */
public class LeaderBoardActivity extends AppCompatActivity {

    /**
     * Both the limit sent to the server and the step by which skip advances.
     */
    private static final int PAGE_SIZE = 12;
    /**
     * The same list the adapter shows; it only grows, in onPostExecute.
     */
    private final ArrayList<LeaderBoardEntity> mLeaderBoardList = new ArrayList<>();
    private LeaderboardAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ApplicationLevel mApp;
    private String mCourseId, mAssessmentId;
    /**
     * Offset of the page being loaded: 0 for the first, 12 for the second, 24 for the third.
     */
    private int skip = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        mApp = ApplicationLevel.getInstance();
        setTitle(mApp.getSpString(R.string.leaderboard, "leaderboard"));
        Intent intent = getIntent();
        mCourseId = intent.getStringExtra("course_id");
        mAssessmentId = intent.getStringExtra("assessment_id");
        // Rank is read as a CharSequence and passed on as text, with null becoming "".
        CharSequence rank = intent.getCharSequenceExtra("rank");
        mProgressBar = findViewById(R.id.leaderboard_progress_bar);
        RecyclerView recyclerView = findViewById(R.id.leaderboard_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Being static, the flag outlives earlier instances of this screen, so it is reset here
        // before the first load.
        LeaderboardAdapter.isLoading = false;
        mAdapter = new LeaderboardAdapter(this, mLeaderBoardList, intent.getStringExtra("name"), rank == null ? "" : rank.toString(),
                intent.getStringExtra("marks"), intent.getStringExtra("profile_pic_url"));
        recyclerView.setAdapter(mAdapter);
        new LoadLeaderBoardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getSkip() {
        return skip;
    }

    /** The next page, after the rows already shown. */
    public void loadLeaderBoardData() {
        // Advanced before the task starts so doInBackground reads the new offset; after the first
        // page, skip becomes 12 and the server is asked for rows 13 to 24.
        skip += PAGE_SIZE;
        new LoadLeaderBoardTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadLeaderBoardTask extends AsyncTask<Void, Void, String> {
        /**
         * Filled on the background thread and merged into mLeaderBoardList only on success.
         */
        final ArrayList<LeaderBoardEntity> page = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, String> params = new HashMap<>();
            params.put("assessmentId", mAssessmentId);
            params.put("courseId", mCourseId);
            params.put("limit", String.valueOf(PAGE_SIZE));
            params.put("skip", String.valueOf(skip));
            try {
                ServiceResponse response = ApiClient.doGetRequest("assessments/" + mAssessmentId + "/org/reports", params);
                // Auth mismatch is recognised by the exact body text, checked before the status
                // code.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (response.getStatusCode() == 200) {
                    // Marks get two decimals: 7.5 becomes "7.50", 8 becomes "8.00".
                    DecimalFormat format = new DecimalFormat("0.00");
                    JSONArray data = new JSONObject(response.getResponse()).getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);
                        LeaderBoardEntity entity = new LeaderBoardEntity();
                        entity.setName(row.getString("fname"));
                        entity.setMarksObtainer(format.format(row.getDouble("marksObtained")));
                        entity.setRank(row.getInt("rank"));
                        entity.setProfileImageUrl(ApiClient.getApiRoot() + "profile/" + row.getString("userId") + "/thumb");
                        page.add(entity);
                    }
                    return "true";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-200 status or any exception, such as a missing JSON key, ends here.
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A closing screen touches no views; isLoading is then left as is until the next
            // onCreate resets it.
            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            if (result.equals("true")) {
                mLeaderBoardList.addAll(page);
                mAdapter.updateEntries();
            } else if (result.equals("Auth token do not match")) {
                Utility.startLoginActivity(LeaderBoardActivity.this);
                finish();
            } else {
                // Rolls back the advance so a retry asks for the same page; Math.max keeps a
                // failed first load at 0 rather than -12.
                skip = Math.max(0, skip - PAGE_SIZE);
                Toast.makeText(LeaderBoardActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
            // Cleared after success, failure and the login redirect alike, so another page can be
            // asked for.
            LeaderboardAdapter.isLoading = false;
        }
    }
}
