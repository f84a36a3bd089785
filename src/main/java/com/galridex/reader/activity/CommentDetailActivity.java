/*
 * Shows the comments of one discussion post, passed in as a serialized DiscussionEntity, and lets
 * the user post a new one. CommentsAdapter draws the comments from that entity, and an adapter
 * data observer keeps the empty-state text in step with the list. Sending escapes the text and
 * posts it through AddCommentTask. On success the parsed comment is appended, and the updated
 * comment list and post id are left in DiscussionFragment's static fields for the feed to pick up.
 * When the intent marks the post as a sample, sending is refused with an enroll-in-course message.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CommentsAdapter;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of one discussion post, and a box to add one.
 */
public class CommentDetailActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    /**
     * Read from the "comments_data" extra; it must be present, since the adapter and the send task
     * both use it.
     */
    private DiscussionEntity mFeed;
    private CommentsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EditText mCommentEditText;
    private Button mSendButton;
    private TextView mNoContentView;
    /**
     * Taken from the "IS_SAMPLE" extra and false when the extra is absent; it blocks posting but
     * not reading.
     */
    private boolean isSample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and screen capture of this window while the app setting
        // asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_comment_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.comments_title, "comments_title"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mFeed = (DiscussionEntity) getIntent().getSerializableExtra("comments_data");
        isSample = getIntent().getBooleanExtra("IS_SAMPLE", false);

        mRecyclerView = findViewById(R.id.comments_recycler_view);
        mCommentEditText = findViewById(R.id.comment_edit_text);
        mSendButton = findViewById(R.id.comment_send_button);
        mNoContentView = findViewById(R.id.comments_no_content);
        mCommentEditText.setHint(mApp.getSpString(R.string.write_comment_hint, "write_comment_hint"));
        mSendButton.setText(mApp.getSpString(R.string.send_comment, "send_comment"));
        mNoContentView.setText(mApp.getSpString(R.string.no_comments_yet, "no_comments_yet"));

        mAdapter = new CommentsAdapter(this, mFeed);
        // Only onChanged is overridden, so showNoContentIfEmpty runs when the adapter reports a
        // full data change, not on item-range notifications.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                showNoContentIfEmpty();
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        // Called once directly, because registering the observer does not fire it for the data
        // already there.
        showNoContentIfEmpty();

        mSendButton.setOnClickListener(v -> {
            // Trimmed so whitespace-only input counts as empty. The empty check comes first, so a
            // sample post with empty text gets the empty-comment message.
            String text = mCommentEditText.getText().toString().trim();
            if (text.isEmpty()) {
                Toast.makeText(this, mApp.getSpString(R.string.empty_comment_alert, "empty_comment_alert"), Toast.LENGTH_SHORT).show();
            } else if (isSample) {
                Toast.makeText(this, mApp.getSpString(R.string.enroll_in_course_alert, "enroll_in_course_alert"), Toast.LENGTH_SHORT).show();
            } else {
                // Stays disabled until onPostExecute re-enables it, so a second tap cannot send
                // the same comment while the request runs.
                mSendButton.setEnabled(false);
                // HTML-escaped so the text is sent as literal characters, and escaped newlines
                // become line breaks; e.g. "a<b", newline, "c" becomes "a&lt;b&#10;c" and then
                // "a&lt;b<br>c".
                new AddCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Html.escapeHtml(text).replace("&#10;", "<br>"));
            }
        });
    }

    private void showNoContentIfEmpty() {
        mNoContentView.setVisibility(mAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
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
    private class AddCommentTask extends AsyncTask<String, Void, String> {

        /**
         * Set only when the reply parses; onPostExecute reads it only for the "true" result.
         */
        private CommentsEntity comment;

        @Override
        protected String doInBackground(String... text) {
            // Answers offline before building the request, so the user sees the no-internet toast.
            if (!Utility.isInternetConnected(CommentDetailActivity.this)) {
                return "no_internet";
            }
            Map<String, String> params = new HashMap<>();
            params.put("activityId", mFeed.getFeedId());
            params.put("comment-html-text", text[0]);
            ServiceResponse response;
            try {
                response = ApiClient.doPostRequest("/comments/add", params);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                return "false";
            }
            // An exact body match with the auth-mismatch text is checked before the status code
            // and passed on as its own result string.
            if (response.getResponse().equals("Auth token do not match")) {
                return "Auth token do not match";
            } else if (response.getStatusCode() != 200) {
                return "false";
            }
            try {
                // The reply's "data" object is parsed with the same helper and date format
                // DiscussionFragment uses, so the new comment has the same form as comments loaded
                // there.
                comment = DiscussionFragment.parseComment(new JSONObject(response.getResponse()).getJSONObject("data"),
                        DiscussionFragment.backendDateFormat());
            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            // Re-enabled on every outcome, failures included, so the user can retry.
            mSendButton.setEnabled(true);
            switch (result) {
                case "true":
                    mCommentEditText.setText("");
                    mAdapter.addComment(comment);
                    mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
                    // The three static fields are set together, so the refresh gets both the
                    // updated comments and the id of the post they belong to.
                    DiscussionFragment.mRefreshMyFeed = true;
                    DiscussionFragment.refreshCommentData = mAdapter.getCommentsData();
                    DiscussionFragment.mRefreshFeedId = mFeed.getFeedId();
                    break;
                case "Auth token do not match":
                    // On a token mismatch the login screen opens and this screen closes; the typed
                    // comment is not kept.
                    Utility.startLoginActivity(CommentDetailActivity.this);
                    finish();
                    break;
                case "no_internet":
                    Toast.makeText(CommentDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(CommentDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
