/*
 * Shows one course file item: it loads the item's HTML description into a WebView, offers a
 * download button, and moves to the previous or next item by sending a local broadcast and
 * finishing. While the activity is resumed and the item is not a sample, a Timer reports 60
 * seconds of time spent after each full minute. On pause, the seconds since the last tick are
 * reported and the timer is cancelled. For an item not yet completed, the next label runs
 * ItemCompleteTask with this activity, which implements the listener callbacks at the end of the
 * class. A discussion count is fetched in the background, stored in a field and drawn as a badge
 * when the options menu is rebuilt.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseFileDownloaderActivity extends AppCompatActivity implements ItemCompleteListener {

    private ApplicationLevel mApp;
    private ProgressBar mProgressBar;
    private ItemCompleteTask mItemCompleteTask;
    private WebView mWebView;
    /**
     * These empty defaults are replaced in onCreate by getStringExtra, which returns null when the
     * launching intent lacks the extra.
     */
    private String mItemId = "", mCourseId = "", mTitle = "";
    /**
     * Sample (preview) mode turns off time reporting and completion, and switches the description
     * and download requests to preview paths.
     */
    public boolean isSample = false;
    private boolean allowDiscussions = true;
    private int discussionCount = 0;
    private boolean isAlreadyCompleted = false;
    /**
     * isAlreadyCompleted comes from the launching intent and picks the label and click path of the
     * next button. isCompleted is set only in onCompleted and stops the final report on pause.
     */
    private boolean isCompleted = false;
    /**
     * Start of the interval not yet reported. It is reset when the timer starts and on every tick,
     * so each report covers only the seconds since the previous one.
     */
    long mostRecentTimeStamp=System.currentTimeMillis();
    Timer timer;
    TimerTask timerTask;


    /**
     * Builds a fresh Timer on every resume because onPause cancels the old one. The first tick
     * comes 60 s after resume, then one every 60 s.
     */
    public void startTimer(){
        //set a new Timer
        if(isSample) return;
        timer = new Timer();
        mostRecentTimeStamp=System.currentTimeMillis();
        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer to report time spent every minute
        timer.schedule(timerTask, 60000, 60000);
    }

    public void stopTimerTask(){
        if(isSample)return;
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Reports the partial minute since the last tick, unless the item is a sample or was just
     * completed. For example, a pause 95 000 ms after the last reset sends 95000/1000 = 95
     * seconds. The network call runs on the AsyncTask thread pool, off the UI thread.
     */
    private void updateTimeOnPause(){
        if(isSample)return;
        if(isCompleted) return;
        AsyncTask<Void,Void,Void> task=new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Integer division truncates, so 59 999 ms reports 59 seconds.
                int timeSpent = (int) ((System.currentTimeMillis()-mostRecentTimeStamp)/1000);
                   updateTimeInBackground(timeSpent);
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,null,null,null);
    }
    /**
     * Posts itemId, the seconds and apiVersion 2 to /courses/{courseId}/time/update. It does
     * nothing when offline, and IO or illegal-state failures are only printed, so a lost report is
     * not sent again.
     */
    private void updateTimeInBackground(int time){
        if(Utility.isInternetConnected(CourseFileDownloaderActivity.this)){
            Map<String,String> inputMap = new HashMap<>();
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(time));
            inputMap.put("apiVersion", "2");
            try {
                ApiClient.doPostRequest("/courses" + "/" + mCourseId + "/time/update", inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * run executes on the Timer's own thread. The timestamp reset is posted to the UI thread, and
     * the report is sent directly from the timer thread.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                // Resetting the start point on each tick keeps the report made on pause from
                // counting the minute just sent again.
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                //report time
                updateTimeInBackground(60);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        SessionUtility sessionUtility = SessionUtility.getInstance(this);

        // FLAG_SECURE keeps this window out of screenshots and screen recordings when the
        // app-level setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_course_file_downloader);

        mWebView = (WebView) findViewById(R.id.description_webview);

        Button downloadButton = (Button) findViewById(R.id.download_button);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        View viewSeperator = findViewById(R.id.view_seperator);
        TextView nextItemLabel = (TextView) findViewById(R.id.next_item_label);
        TextView prevItemLabel = (TextView) findViewById(R.id.prev_item_label);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        mTitle = intent.getStringExtra("ITEM_TITLE");
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        // An INDEX value of "first" hides the previous label and its separator, since there is
        // nothing before the first item.
        String currentIndex = intent.getStringExtra("INDEX");
        if (intent.hasExtra("ALLOW_DISCUSSION")) {
            allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(mTitle);
        }
        downloadButton.setText(mApp.getSpString(R.string.download,"download"));
        // Only items that still need completing show the complete-and-continue wording.
        if (isAlreadyCompleted || isSample) {
            nextItemLabel.setText(mApp.getSpString(R.string.next_item,"next_item"));
        } else {
            nextItemLabel.setText(mApp.getSpString(R.string.complete_and_continue,"complete_and_continue"));
        }
        prevItemLabel.setText(mApp.getSpString(R.string.prev_item,"prev_item"));
        if (currentIndex.equals("first")) {
            prevItemLabel.setVisibility(View.GONE);
            viewSeperator.setVisibility(View.GONE);
        }

        nextItemLabel.setOnClickListener(v -> {

            // An uncompleted, non-sample item must be marked complete before moving on. Any
            // earlier request is cancelled so only one runs, and navigation waits for onCompleted.
            if (!isAlreadyCompleted && !isSample) {
                if (mItemCompleteTask != null) {
                    mItemCompleteTask.cancel(true);
                }
                mItemCompleteTask = new ItemCompleteTask(CourseFileDownloaderActivity.this, CourseFileDownloaderActivity.this, mCourseId, mItemId, 0);
                mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // The broadcast is sent before finish, and the timer is stopped explicitly so no
                // further tick reports time for this item.
                openCourseItem(mItemId, "next", false);
                stopTimerTask();
                finish();
            }
        });
        prevItemLabel.setOnClickListener(v -> {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            finish();
        });

        // Samples use the preview path without apiVersion. Other items use the v1 path, and
        // doInBackground adds apiVersion 2.
        if (isSample) {
            new getFileHtml().execute("preview/courses/" + mCourseId + "/articles/" + mItemId + "/get");
        } else {
            new getFileHtml().execute("v1/courses" + "/" + mCourseId + "/articles" + "/" + mItemId + "/get");
        }
        // The count is fetched only for a logged-in, online user with discussions allowed.
        // Otherwise it stays 0 and the badge stays hidden.
        if (sessionUtility.isLoggedIn() && Utility.isInternetConnected(this)) {
            if (allowDiscussions) {
                getDiscussionCountInBackground();
            }
        }

        downloadButton.setOnClickListener(v -> {
            // A sample file opens in an external app through ACTION_VIEW with the preview URL.
            // Other files go to Utility.downloadInApp with the session id, user id and org id in
            // the query string.
            if (isSample) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(ApiClient.getApiRoot() + "preview/courses/" + mCourseId + "/files/" + mItemId + "/download?orgId=" + mApp.getOrgId() + "&mobile=mobile"));
                startActivity(browserIntent);
            } else {
                Utility.downloadInApp(this, ApiClient.getApiRoot() + "/courses/" + mCourseId + "/files/" + mItemId + "/download?authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
            }
        });
    }

    /**
     * Sends the local broadcast OPEN_COURSE_ITEM carrying the current item id, the direction
     * ("next" or "prev"), and whether the next item should be enabled.
     */
    private void openCourseItem(String itemId, String action, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        updateTimeOnPause();
        stopTimerTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    /**
     * doInBackground returns a status string, and onPostExecute switches on it on the UI thread.
     * The values are "no_internet", "true" with html set, "not_availabe" with startDate and
     * endDate set, or "false".
     */
    private class getFileHtml extends AsyncTask<String, Void, String> {

        String html;
        String startDate, endDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(CourseFileDownloaderActivity.this)) {

                // Starts at NULL_STATUS_CODE so that an IOException falls through to the non-200
                // branch and returns "false".
                ServiceResponse getFileHtmlResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> map = new HashMap<>();
                if (!isSample) {
                    map.put("apiVersion", "2");
                }
                try {
                    getFileHtmlResponse = ApiClient.doGetRequest(params[0], map);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (getFileHtmlResponse.getStatusCode() == 200) {

                    try {
                        JSONObject jsonObject = new JSONObject(getFileHtmlResponse.getResponse());
                        if (!isSample) {
                            // Only non-sample items check availability. A "timebased" item whose
                            // galridex:isAvailable is false returns the availability window
                            // instead of the description, and a missing flag counts as available.
                            // A missing start or end time throws JSONException and returns
                            // "false".
                            if (jsonObject.has("galridex:availability")) {

                                String currentAvailability = jsonObject.getString("galridex:availability");
                                if (currentAvailability.equalsIgnoreCase("timebased")) {
                                    boolean isAvailable = jsonObject.optBoolean("galridex:isAvailable", true);
                                    if (!isAvailable) {
                                        // Day/month/year with 12-hour clock time and an AM/PM
                                        // marker.
                                        String format = "dd/MM/yyyy hh:mm aaa";
                                        startDate = Utility.getDate(jsonObject.getLong("galridex:startTime"), format);
                                        endDate = Utility.getDate(jsonObject.getLong("galridex:endTime"), format);
                                        return "not_availabe";
                                    } else {
                                        // A missing description gives an empty page rather than an
                                        // error.
                                        html = jsonObject.optString("galridex:fileDescription", "");
                                        return "true";
                                    }
                                } else {
                                    html = jsonObject.optString("galridex:fileDescription", "");
                                    return "true";
                                }
                            } else {
                                html = jsonObject.optString("galridex:fileDescription", "");
                                return "true";
                            }
                        } else {
                            html = jsonObject.optString("galridex:fileDescription", "");
                            return "true";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "false";
                    }
                } else {
                    return "false";
                }
            } else {
                return "no_internet";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            switch (s) {
                case "no_internet":
                    Toast.makeText(CourseFileDownloaderActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
                    break;
                case "true":
                    // The API root is the base URL, so relative links and images in the
                    // description resolve against the server.
                    mWebView.loadDataWithBaseURL(ApiClient.getApiRoot(), html, "text/html", "UTF-8", null);
                    break;
                case "not_availabe":
                    // The message is filled with the availability window. OK closes the activity
                    // because the content cannot be shown yet.
                    String message = mApp.getSpString(R.string.item_availability_alert,"item_availability_alert", startDate, endDate);
                    new AlertDialog.Builder(CourseFileDownloaderActivity.this)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(mApp.getSpString(R.string.ok,"ok"), (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .show();
                    break;
                default:
                    Toast.makeText(CourseFileDownloaderActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
            }
            // The content container becomes visible after every outcome, errors included.
            findViewById(R.id.parent_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for a single activity record (limit 1, skip 0) filtered by course and item, only to
     * read its "total" field. On success, invalidateOptionsMenu makes onPrepareOptionsMenu redraw
     * the badge. Any failure returns null and leaves the count unchanged.
     */
    private void getDiscussionCountInBackground() {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                ServiceResponse getDiscussionCountResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> getDiscussionCountMap = new HashMap<>();
                getDiscussionCountMap.put("limit", "1");
                getDiscussionCountMap.put("skip", "0");
                getDiscussionCountMap.put("courseId", mCourseId);
                getDiscussionCountMap.put("courseItemId", mItemId);
                try {
                    getDiscussionCountResponse = ApiClient.doGetRequest("activities/organization/" + mApp.getOrgId(), getDiscussionCountMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (getDiscussionCountResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(getDiscussionCountResponse.getResponse());
                        // Written on the background thread and read on the UI thread in
                        // onPrepareOptionsMenu, which runs only after onPostExecute calls
                        // invalidateOptionsMenu.
                        discussionCount = jsonObject.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null && s.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        };
        // execute uses AsyncTask's default serial executor, unlike the thread-pool tasks above.
        task.execute(null, null, null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (allowDiscussions) {
            MenuItem discussionItem = menu.findItem(R.id.discussion_action_button);
            discussionItem.setVisible(true);
            View discussionView = menu.findItem(R.id.discussion_action_button).getActionView();
            TextView discussionCountText = (TextView) discussionView.findViewById(R.id.discussion_count);
            if (discussionCount > 0) {
                discussionCountText.setVisibility(View.VISIBLE);
                discussionCountText.setText(String.valueOf(discussionCount));
            } else {
                discussionCountText.setVisibility(View.GONE);
            }

            discussionView.setOnClickListener(v -> {
                Intent intent = new Intent(CourseFileDownloaderActivity.this, CourseItemDiscussionActivity.class);
                intent.putExtra("ITEM_ID", mItemId);
                intent.putExtra("ITEM_TITLE", mTitle);
                intent.putExtra("COURSE_ID", mCourseId);
                intent.putExtra("IS_SAMPLE", isSample);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            });
        } else {
            menu.findItem(R.id.discussion_action_button).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu also holds bookmark and print items, which this screen hides.
        getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
        menu.findItem(R.id.bookmark).setVisible(false);
        menu.findItem(R.id.print_pdf).setVisible(false);
        menu.findItem(R.id.discussion_action_button).setVisible(allowDiscussions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompleted(String courseId, String itemId) {
        if (!itemId.equalsIgnoreCase(mItemId)) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        isCompleted = true;
        SessionUtility.getInstance(this).enableCourseItem(mCourseId, mItemId);
        openCourseItem(mItemId, "next", true);
        finish();
    }

    @Override
    public void onError(String error) {
        // The progress bar shown by showProgress is hidden in every callback before the outcome is
        // reported.
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void noInternetConnection() {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }
}
