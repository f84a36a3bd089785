/*
 * Shows one discussion post: author avatar and name, an optional image, an HTML body with linked
 * hashtags, a relative timestamp and a comment count, plus an overflow menu to delete the post,
 * report it or report its author. The post either comes serialized in the launching Intent under
 * "comments_data", or is fetched by id through LoadPostTask, whose doInBackground fills the shared
 * item field via parseFeedResponse before onPostExecute calls setUpUi. The three inner tasks share
 * the progressDialog field and turn the server reply into a result string that picks a toast, a
 * login redirect or finish().
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CommentsEntity;
import com.galridex.reader.entities.DiscussionEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ReportUserTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends AppCompatActivity {

    private TextView mProfileNameTextView;
    private TextView mTimeStamp;
    private TextView mQuestionTextView, mAnswerTextView, mCommentCount;
    private ImageView mProfileImageView;
    private ImageView mFeedItemImageView;
    private ImageView otherOptionsIcon;
    private ImageView pinIcon;
    /**
     * Tied to this activity through Glide.with(this) in onCreate, and reused for both the avatar
     * and the post image.
     */
    private RequestManager mGlideRequests;
    /**
     * Shared by all three tasks. onPreExecute builds a dialog only when this is null, and
     * onPostExecute dismisses it and sets it back to null, so a task started while another task's
     * dialog is still showing reuses that dialog and its message.
     */
    private ProgressDialog progressDialog;
    private SessionUtility mPrefs;
    private ApplicationLevel mApp;

    /**
     * Each task is kept in a field so that a repeated request of the same kind cancels the earlier
     * task before a new one starts.
     */
    private ReportDiscussionTask mReportDiscussionTask;
    private DeleteDiscussionTask mDeleteDiscussionTask;
    private ReportUserTask mReportUserTask;
    private LoadPostTask mLoadPostTask;

    /**
     * The post on screen. It is set in onCreate from the Intent, or by parseFeedResponse on a
     * background thread, and it is read by setUpUi, the menu handlers and startCommentsActivity.
     * It must be set before setUpUi runs.
     */
    private DiscussionEntity item;

    /**
     * Both ids are set only when the Intent carries COURSE_ID, and they are forwarded only while
     * isFromCourse is true.
     */
    private String mCourseId;
    private String mItemId;

    /**
     * Compared case-insensitively with the post's owner id to decide which overflow entries
     * appear.
     */
    private String userId = "";

    private boolean isSample = false;
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;

    /**
     * Reused each time setUpUi rewrites the image view's aspect ratio inside mLayout.
     */
    private final ConstraintSet set = new ConstraintSet();
    private ConstraintLayout mLayout;

    /**
     * Binds the views and then takes one of two paths: it draws the post straight from the Intent,
     * or it loads the post by id and draws it after the load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE blocks screenshots and screen capture of this window while the
        // application-level setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_post_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar can be absent, so it is checked before the title is cleared and the up
        // arrow is turned on.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mLayout = findViewById(R.id.linearLayout);
        mProfileImageView = (ImageView) findViewById(R.id.profile_pic);
        mFeedItemImageView = (ImageView) findViewById(R.id.feed_image);
        otherOptionsIcon = (ImageView) findViewById(R.id.drop_down_icon);
        pinIcon = (ImageView) findViewById(R.id.pin_icon);
        mProfileNameTextView = (TextView) findViewById(R.id.profile_name);
        mTimeStamp = (TextView) findViewById(R.id.timestamp);
        mQuestionTextView = (TextView) findViewById(R.id.txt_question);
        mAnswerTextView = (TextView) findViewById(R.id.btn_answer);
        mCommentCount = (TextView) findViewById(R.id.txt_comments_count);
        mAnswerTextView.setText(mApp.getSpString(R.string.comment, "comment"));


        userId = mApp.getUserId_2();

        mGlideRequests = Glide.with(this);
        mPrefs = SessionUtility.getInstance(this);

        Intent intent = getIntent();
        // A serialized post means no network call is needed, so setUpUi runs at once. Without one,
        // only the "post_id" extra is used.
        if (intent.hasExtra("comments_data")) {
            item = (DiscussionEntity) intent.getSerializableExtra("comments_data");
            // Course extras are read only together with COURSE_ID. isFromCourse then makes
            // startCommentsActivity pass them on.
            if (intent.hasExtra("COURSE_ID")) {
                mCourseId = intent.getStringExtra("COURSE_ID");
                mItemId = intent.getStringExtra("ITEM_ID");
                isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
                isFromCourse = true;
            }
            if(intent.hasExtra("IS_SAMPLE")) {
                isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            }
            setUpUi();
        } else {
            // setUpUi is not called here. LoadPostTask calls it after a successful parse.
            LoadPostTask(intent.getStringExtra("post_id"));
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills every view from item and attaches the click handlers. It reads item throughout, so it
     * needs a non-null post.
     */
    private void setUpUi() {
        // A new popup is built on each tap, so the entries shown always follow the current item
        // and userId.
        otherOptionsIcon.setOnClickListener(view -> {
            PopupMenu popup = new PopupMenu(PostDetailActivity.this, view);
            popup.getMenuInflater().inflate(R.menu.discussion_overflow_menu, popup.getMenu());
            MenuItem report = popup.getMenu().findItem(R.id.report_post);
            MenuItem delete = popup.getMenu().findItem(R.id.delete_post);
            MenuItem reportAbuse = popup.getMenu().findItem(R.id.report_user);
            report.setTitle(mApp.getSpString(R.string.reportabuse, "reportabuse"));
            delete.setTitle(mApp.getSpString(R.string.delete_post, "delete_post"));
            reportAbuse.setTitle(mApp.getSpString(R.string.reportuser, "reportuser"));
            // Someone who is not the owner gets both report entries and no delete entry. For the
            // owner, both report entries are hidden.
            if (!item.getOwnerId().equalsIgnoreCase(userId)) {
                delete.setVisible(false);
                reportAbuse.setVisible(true);
                report.setVisible(true);
            } else {
                report.setVisible(false);
                reportAbuse.setVisible(false);
            }
            // The lambda parameter shadows the item field, which is why the post is reached
            // through PostDetailActivity.this.item.
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.delete_post) {
                    deletePostInBackground(PostDetailActivity.this.item.getFeedId());
                } else if (item.getItemId() == R.id.report_user) {
                    // A report against an admin author is dropped here, and no task starts.
                    if (PostDetailActivity.this.item.isAdmin()) {
                        return false;
                    }
                    reportUserInBackground(PostDetailActivity.this.item.getOwnerId());
                } else if (item.getItemId() == R.id.report_post) {
                    // Reporting a post needs a logged-in session. Without one, only a toast is
                    // shown.
                    if (mPrefs.isLoggedIn()) {
                        reportPostInBackground(PostDetailActivity.this.item.getFeedId());
                    } else {
                        Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.default_login_alert,"default_login_alert"), Toast.LENGTH_SHORT).show();
                    }

                }
                return false;
            });
            popup.show();
        });

        if (item.isPinned()) {
            pinIcon.setVisibility(View.VISIBLE);
        } else {
            pinIcon.setVisibility(View.GONE);
        }

        // The avatar is circle-cropped, and R.drawable.avatar is shown if the load fails.
        mGlideRequests.load(item.getProfileImageUrl())
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(mProfileImageView);

        // Before the image loads, the view's ratio is fixed from the stored size. For example,
        // width 800 and height 600 give "800:600", so the view takes the picture's shape before
        // any pixels arrive. clone copies the layout's current constraints so that only this ratio
        // changes.
        if (item.getImgUrl() != null) {
            set.clone(mLayout);
            set.setDimensionRatio(mFeedItemImageView.getId(),
                    String.format("%d:%d", item.getImgWidth(), item.getImgHeight()));
            set.applyTo(mLayout);
            mGlideRequests.load(item.getImgUrl())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mFeedItemImageView);
            mFeedItemImageView.setVisibility(View.VISIBLE);
        } else {
            mFeedItemImageView.setVisibility(View.GONE);
        }

        mProfileNameTextView.setText(item.getName());
        // Any non-student role counts as admin in parseFeedResponse and earns the verified badge.
        // Otherwise the drawables are cleared.
        if (item.isAdmin()) {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified_account, 0);
        } else {
            mProfileNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // LinkMovementMethod makes the anchors built by parseHtmlForHashTags clickable once
        // Html.fromHtml turns them into link spans.
        mQuestionTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mQuestionTextView.setText(Html.fromHtml(item.getPostHtml()));
        mTimeStamp.setText(item.getCreatedDate());
        // A null or empty comment list hides the counter with INVISIBLE, which keeps its layout
        // space.
        if (item.getComments() != null && item.getComments().size() > 0) {
            mCommentCount.setText(mApp.getSpString(R.string.view_comment, "view_comment", item.getComments().size()));
            mCommentCount.setVisibility(View.VISIBLE);
        } else {
            mCommentCount.setVisibility(View.INVISIBLE);
        }

        // The counter and the comment button both open the same comments screen for this post.
        mCommentCount.setOnClickListener(view -> startCommentsActivity(item));
        mAnswerTextView.setOnClickListener(view -> startCommentsActivity(item));

    }

    /**
     * Passes the post on, and passes the course extras only when this screen was opened with
     * COURSE_ID, so the comments screen gets the same course context.
     */
    private void startCommentsActivity(DiscussionEntity item) {
        Intent intent = new Intent(this, CommentDetailActivity.class);
        intent.putExtra("comments_data", item);
        if (isFromCourse) {
            intent.putExtra("IS_COURSE_DOWNLOADED", isCourseDownloaded);
            intent.putExtra("COURSE_ID", mCourseId);
            intent.putExtra("ITEM_ID", mItemId);
            intent.putExtra("IS_SAMPLE", isSample);
        }
        startActivity(intent);
    }

    /**
     * Cancels any earlier load, then runs the new one on the thread pool executor rather than the
     * default serial queue shared by AsyncTasks.
     */
    public void LoadPostTask(String postId) {

        if (mLoadPostTask != null) {
            mLoadPostTask.cancel(true);
        }

        mLoadPostTask = new LoadPostTask();
        mLoadPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);
    }

    /**
     * Expects an object whose "data" array holds post entries. Each entry replaces item with a new
     * DiscussionEntity, so after the loop item holds the last entry. A missing required key makes
     * getString or getJSONObject throw JSONException, which LoadPostTask catches.
     */
    private void parseFeedResponse(String response) throws JSONException {

        // The 'Z' is a literal in this pattern, so the UTC zone set next is what makes the parsed
        // instant come out as UTC.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject data = new JSONObject(response);
        JSONArray feeds = data.getJSONArray("data");

        for (int i = 0; i < feeds.length(); i++) {
            item = new DiscussionEntity();
            JSONObject feedObject = feeds.getJSONObject(i);
            item.setFeedId(feedObject.getString("_id"));
            // A missing "isPinned" means not pinned.
            item.setPinned(feedObject.optBoolean("isPinned", false));
            item.setPostHtml(parseHtmlForHashTags(feedObject.getString("post-html-text")));
            item.setOwnerId(feedObject.getString("ownerId"));
            // The thumbnail URL joins the API root, the owner id and the current user's id as a
            // query value.
            item.setProfileImageUrl(ApiClient.getApiRoot() + "profile/" + feedObject.getString("ownerId") + "/thumb?userId=" + mApp.getUserId_2());
            JSONObject ownerInfo = feedObject.getJSONObject("owner-info");
            item.setName(ownerInfo.optString("fname", "User"));

            // A missing role counts as "student". Any other value, in any letter case, marks the
            // author as admin.
            if (feedObject.getJSONObject("owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                item.setIsAdmin(false);
            } else {
                item.setIsAdmin(true);
            }

            // "createdDate" is an object whose "$date" string is turned into display text by
            // Utility.getTimeDifferenceFromDate, using the UTC format above.
            item.setCreatedDate(Utility.getTimeDifferenceFromDate(feedObject.getJSONObject("createdDate").getString("$date"), input));


            ArrayList<CommentsEntity> commentsList = new ArrayList<>();

            // Without a "comments" key the list stays empty, and setUpUi then hides the comment
            // counter.
            if (feedObject.has("comments")) {
                JSONArray comments = feedObject.getJSONArray("comments");
                for (int j = 0; j < comments.length(); j++) {
                    CommentsEntity commentsItem = new CommentsEntity();
                    JSONObject commentsObject = comments.getJSONObject(j);

                    // A missing commenter name becomes an empty string, unlike the post author's
                    // "User" fallback.
                    commentsItem.setName(commentsObject.getJSONObject("comment-owner-info").optString("fname", ""));

                    if (commentsObject.getJSONObject("comment-owner-info").optString("role", "student").equalsIgnoreCase("student")) {
                        commentsItem.setIsAdmin(false);
                    } else {
                        commentsItem.setIsAdmin(true);
                    }

                    commentsItem.setCommentId(commentsObject.getString("_id"));
                    commentsItem.setCommentHtml(parseHtmlForHashTags(commentsObject.getString("comment-html-text")));
                    commentsItem.setTime(Utility.getTimeDifferenceFromDate(commentsObject.getJSONObject("createdDate").getString("$date"), input));
                    commentsItem.setUserId(commentsObject.getString("userId"));
                    // Built the same way as the post author's thumbnail URL, but keyed on the
                    // commenter's "userId".
                    commentsItem.setProfileUrl(ApiClient.getApiRoot() + "profile/" + commentsObject.getString("userId") + "/thumb?userId=" + mApp.getUserId_2());


                    commentsList.add(commentsItem);

                }

            }

            item.setComments(commentsList);


        }
    }

    private String parseHtmlForHashTags(String postText) {

        // "&nbsp;" is swapped for a space first. Otherwise the '&' right after a tag would trip
        // the negative lookahead, and "#java&nbsp;" would not match.
        String spaceParsedText = postText.replace("&nbsp;", " ");

        // Match twitter style HashTag.
        String regex = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(spaceParsedText);

        String matchText;
        String hashLink;

        // appendReplacement and appendTail take a StringBuffer in this Matcher API, which is why a
        // StringBuffer is used.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            matchText = m.group().replace(" ", "");
            // The link path is the tag without its '#', and the visible text keeps it.
            hashLink = "<a href='sphashtag://com.galridex.reader.activity/" + matchText.replace("#", "") + "/'>" + matchText + "</a>";
            // Only the text found at the matcher's position is replaced, so each tag is wrapped
            // once.
            m.appendReplacement(sb, Matcher.quoteReplacement(hashLink));
        }
        // appendTail copies the text after the last match. With no match at all, the whole text
        // comes back, with only "&nbsp;" changed.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Uses the shared ReportUserTask, built with this activity, and cancels any earlier report
     * still running.
     */
    private void reportUserInBackground(String userId) {
        if (mReportUserTask != null) {
            mReportUserTask.cancel(true);
        }

        mReportUserTask = new ReportUserTask(this);
        mReportUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);

    }

    /**
     * Starts the delete request for the given post id. On success the task closes this screen.
     */
    private void deletePostInBackground(String feedId) {

        if (mDeleteDiscussionTask != null) {
            mDeleteDiscussionTask.cancel(true);
        }
        mDeleteDiscussionTask = new DeleteDiscussionTask();
        mDeleteDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);
    }

    private void reportPostInBackground(String postId) {

        if (mReportDiscussionTask != null) {
            mReportDiscussionTask.cancel(true);
        }
        mReportDiscussionTask = new ReportDiscussionTask();
        mReportDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postId);

    }


    /**
     * Sends an empty-parameter POST to /feeds/{id}/reportabuse and returns "true", "false",
     * "no_internet" or the auth-mismatch text for onPostExecute to act on.
     */
    public class ReportDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The "reporting_post" message applies only when this task creates the dialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.reporting_post, "reporting_post"));
            }

            if (!(progressDialog.isShowing())) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... feedId) {

            // Connectivity is checked first, so an offline device gets "no_internet" without a
            // request.
            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse;
                Map<String, String> params = new HashMap<>();

                try {
                    serviceResponse = ApiClient.doPostRequest("/feeds/" + feedId[0] + "/reportabuse", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // An expired session is recognized by this exact body text, and it is checked
                // before the status code.
                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {

                    if (serviceResponse.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }

                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The default label is listed first, but Java still tries every case label before
            // falling back to it, so "false" and any other value take the generic toast.
            switch (result) {
                default:
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                // On a session mismatch the user is sent to login and this screen closes.
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                case "true":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.post_reported,"post_reported"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


    /**
     * Sends an empty-parameter POST to /activities/{id}/delete. It uses the same result strings
     * and dialog handling as ReportDiscussionTask.
     */
    public class DeleteDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.deleting_post, "deleting_post"));
            }

            if (!(progressDialog.isShowing())) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... feedId) {
            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse;
                Map<String, String> params = new HashMap<>();

                try {
                    serviceResponse = ApiClient.doPostRequest("/activities/" + feedId[0] + "/delete", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {

                    if (serviceResponse.getStatusCode() == 200) {
                        return "true";
                    } else {
                        return "false";
                    }

                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            switch (result) {
                default:
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                // After a successful delete this screen closes, because the post it shows no
                // longer exists.
                case "true":
                    finish();
                    break;
            }
        }
    }

    /**
     * Fetches the post with a GET to /userfeed/{id}/get and parses it in the background. Only a
     * "true" result leads to setUpUi on the main thread.
     */
    public class LoadPostTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog == null) {
                progressDialog = new ProgressDialog(PostDetailActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(mApp.getSpString(R.string.loading, "loading"));
            }

            if (!(progressDialog.isShowing())) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... feedId) {

            if (Utility.isInternetConnected(PostDetailActivity.this)) {
                ServiceResponse serviceResponse;
                Map<String, String> params = new HashMap<>();

                try {
                    serviceResponse = ApiClient.doGetRequest("/userfeed/" + feedId[0] + "/get", params);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                if (serviceResponse.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                } else {

                    if (serviceResponse.getStatusCode() == 200) {
                        try {
                            // Parsing writes the item field from the worker thread. setUpUi reads
                            // item only later, in onPostExecute, after doInBackground has
                            // finished.
                            parseFeedResponse(serviceResponse.getResponse());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            item = null;
                        }
                        // A JSONException above is logged and clears item. The page counts as loaded only
                        // when parsing produced an item, so an empty or malformed body ends as
                        // "false" and setUpUi is never reached.
                        if(item != null) {
                            return "true";
                        }
                    }
                    return "false";
                }

            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is handled, so it never stays up over a
            // finish or a login redirect.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            switch (result) {
                default:
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                case "no_internet":
                    Toast.makeText(PostDetailActivity.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(PostDetailActivity.this);
                    finish();
                    break;
                // item was filled during doInBackground, so the views can now be bound.
                case "true":
                    setUpUi();
                    break;
            }
        }
    }

}
