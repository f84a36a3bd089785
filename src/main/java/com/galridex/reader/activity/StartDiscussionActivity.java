/*
 * Composes a discussion post and sends it through PostDiscussionTask to the feeds endpoint. The
 * intent picks the target. From a course it supplies course, item and circle ids; otherwise a
 * groups_data list fills a spinner of groups, and with neither the circle id stays "". The click
 * handler escapes the text, picks the circle id, disables the button and starts the task. On
 * success the task sets DiscussionFragment's two refresh flags and closes the screen.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a new discussion post: into a course (and item) when opened from a course, else into the
 * group chosen here, or into the public forum when there are no groups to choose.
 */
public class StartDiscussionActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private EditText mPostEditText;
    private Button mPostButton;
    private Spinner mGroupSpinner;
    private final ArrayList<GroupEntity> mGroups = new ArrayList<>();
    private boolean isFromCourse;
    /**
     * These start as "", but the course branch may overwrite them with null from missing extras;
     * the task maps null back to "".
     */
    private String mCourseId = "", mItemId = "", mCircleId = "";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // Set before setContentView so the window is secure from its first frame.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_start_discussion);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.start_discussion_label, "start_discussion_label"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ImageView profilePic = findViewById(R.id.start_discussion_profile_pic);
        mPostEditText = findViewById(R.id.start_discussion_text);
        mPostButton = findViewById(R.id.start_discussion_post);
        mGroupSpinner = findViewById(R.id.start_discussion_group_spinner);
        mPostEditText.setHint(mApp.getSpString(R.string.write_post_hint, "write_post_hint"));
        mPostButton.setText(mApp.getSpString(R.string.post_discussion, "post_discussion"));

        Intent intent = getIntent();
        // A load that fails shows R.drawable.avatar instead.
        Glide.with(this).load(intent.getStringExtra("profile_url"))
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .into(profilePic);
        isFromCourse = intent.getBooleanExtra("IS_FROM_COURSE", false);
        if (isFromCourse) {
            mCourseId = intent.getStringExtra("COURSE_ID");
            mItemId = intent.getStringExtra("ITEM_ID");
            mCircleId = intent.getStringExtra("CIRCLE_ID");
        } else if (intent.hasExtra("groups_data")) {
            // The group tags of the forum, without the "All" tag.
            int selected = 0;
            ArrayList<String> names = new ArrayList<>();
            // Groups with an empty id or the "All" id are dropped, so mGroups and names stay
            // index-aligned with the spinner. selected takes the mGroups index of each active
            // group, so the last active one wins, and stays 0 when none is active. Example: All,
            // A, B(active) gives mGroups [A, B] and selection 1.
            for (GroupEntity group : (ArrayList<GroupEntity>) intent.getSerializableExtra("groups_data")) {
                if (!group.getGroupId().isEmpty() && !group.getGroupId().equals("All")) {
                    if (group.isActive()) {
                        selected = mGroups.size();
                    }
                    mGroups.add(group);
                    names.add(group.getGroupName());
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mGroupSpinner.setAdapter(adapter);
            mGroupSpinner.setSelection(selected);
        }
        // Hidden in the course case and whenever no group survived the filter; the post then goes
        // to mCircleId.
        mGroupSpinner.setVisibility(mGroups.isEmpty() ? View.GONE : View.VISIBLE);

        // Blank or whitespace-only text is refused before anything is disabled or sent.
        mPostButton.setOnClickListener(v -> {
            String text = mPostEditText.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, mApp.getSpString(R.string.empty_post_alert, "empty_post_alert"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The spinner position indexes mGroups because both were filled in the same order.
            String circleId = mGroups.isEmpty() ? mCircleId : mGroups.get(mGroupSpinner.getSelectedItemPosition()).getGroupId();
            mPostButton.setEnabled(false);
            // escapeHtml turns a newline into "&#10;", which is replaced by <br> so line breaks
            // survive as HTML. For example, "a<b", a newline and "c" become "a&lt;b<br>c". The
            // button stays disabled until onPostExecute.
            new PostDiscussionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    Html.escapeHtml(text).replace("&#10;", "<br>"), circleId);
        });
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
    private class PostDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... values) {
            // Checked on the background thread; without a connection nothing is sent and the
            // no-connection toast follows.
            if (!Utility.isInternetConnected(StartDiscussionActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("post-html-text", values[0]);
            // Null values become "", so all four fields are always sent.
            params.put("circleId", values[1] == null ? "" : values[1]);
            params.put("courseId", mCourseId == null ? "" : mCourseId);
            params.put("courseItemId", mItemId == null ? "" : mItemId);
            ServiceResponse response;
            try {
                response = ApiClient.doPostRequest("/feeds/add", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // The auth text is checked before the status, so a token mismatch leads to login
            // whatever the status.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            }
            return response.getStatusCode() == 200 ? "true" : "false";
        }

        @Override
        protected void onPostExecute(String result) {
            // Re-enabled for every result, so a failed post can be sent again.
            mPostButton.setEnabled(true);
            switch (result) {
                case "true":
                    // Static flags on DiscussionFragment, set before this screen finishes.
                    DiscussionFragment.mRefreshFeed = true;
                    DiscussionFragment.mRefreshMyFeed = true;
                    Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.post_added, "post_added"), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case "Auth token do not match":
                    Utility.startLoginActivity(StartDiscussionActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(StartDiscussionActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
