/*
 * Shows one course item in a WebView and reports the time the learner spends on it. The item URL
 * is loaded after userId, orgId and authToken cookies are set on its host. While the screen is
 * resumed, a Timer posts 60 seconds to the course time endpoint every minute, and on pause the
 * seconds since the last tick are posted. mostRecentTimeStamp is shared by the tick, the pause
 * update and the completion click, and it is reset whenever time is reported or the timer
 * restarts. Completion runs through ItemCompleteTask, whose results arrive through the
 * ItemCompleteListener callbacks, and a local OPEN_COURSE_ITEM broadcast asks for the next or
 * previous item before this screen finishes. Samples never start the timer or post time.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ScormActivity extends AppCompatActivity implements ItemCompleteListener {

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    private ItemCompleteTask mItemCompleteTask;
    private String mItemId = "";
    private String mCourseId = "";
    private ProgressBar mProgressBar;
    Timer timer;
    TimerTask timerTask;
    /**
     * Start of the stretch of time not yet reported; reset when the timer starts, on each tick and
     * on each completion click.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    private boolean isSample = false;
    /**
     * True when the item was finished before this visit; the main button then only moves on, with
     * no completion request.
     */
    private boolean isAlreadyCompleted = false;
    /**
     * Set once this visit completes the item; it stops updateTimeOnPause from posting time
     * afterwards, including on the pause caused by finish.
     */
    private boolean isCompleted = false;

    public void startTimer() {
        if (isSample) return;

        timer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        initializeTimerTask();
        // The first tick comes after 60 s, then one every 60 s. Example: resume at 0 s, ticks at
        // 60 s and 120 s, and a pause at 150 s posts the remaining 30 s.
        timer.schedule(timerTask, 60000, 60000);
    }

    public void stopTimerTask() {
        if (isSample) return;

        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so it is dropped here and startTimer
            // builds a fresh one on each resume.
            timer.cancel();
            timer = null;
        }
    }

    private void updateTimeOnPause() {
        if (isSample || isCompleted) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Elapsed time is read on the background thread when the task runs; integer
                // division drops the remainder, so 1999 ms counts as 1 s.
                long diffInMillies = System.currentTimeMillis() - mostRecentTimeStamp;
                int diffInSec = (int) (diffInMillies / 1000);
                updateTimeInBackground(diffInSec);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    private void updateTimeInBackground(int timeSpent) {
        // With no connection the time is neither posted nor kept for later, and request failures
        // are only logged.
        if (Utility.isInternetConnected(ScormActivity.this)) {
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(timeSpent));
            inputMap.put("apiVersion", "2");
            try {
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {

                // The timestamp reset is posted to the main thread, while the update request runs
                // on the timer's own thread.
                runOnUiThread(() -> {
                    mostRecentTimeStamp = System.currentTimeMillis();
                });

                // Each tick reports a fixed 60 s rather than a measured gap.
                updateTimeInBackground(60);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();

        // FLAG_SECURE keeps this window out of screenshots and screen recordings when the app
        // setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_scorm);
        WebView webView = findViewById(R.id.webview);
        View viewSeperator = findViewById(R.id.view_seperator);
        TextView completeAndContinue = findViewById(R.id.next_item_label);
        TextView previousItem = findViewById(R.id.prev_item_label);

        mProgressBar = findViewById(R.id.scorm_progress_bar);
        Intent intent = getIntent();

        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        // INDEX must be present, because equals is called on it; the value "first" hides the
        // previous button and its separator.
        String index = intent.getStringExtra("INDEX");

        isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
        if (isAlreadyCompleted || isSample) {
            completeAndContinue.setText(mApp.getSpString(R.string.next_item,"next_item"));
        } else {
            completeAndContinue.setText(mApp.getSpString(R.string.complete_and_continue,"complete_and_continue"));
        }
        previousItem.setText(mApp.getSpString(R.string.prev_item,"prev_item"));

        if (index.equals("first")) {
            previousItem.setVisibility(View.GONE);
            viewSeperator.setVisibility(View.GONE);
        }

        completeAndContinue.setOnClickListener(v -> {
            // For already-completed items and samples, the button only navigates to the next item.
            if (isAlreadyCompleted || isSample) {
                openCourseItem(mItemId, "next", false);
                stopTimerTask();
                finish();
            } else {
                // Any completion request still pending is cancelled before a new one starts.
                if (mItemCompleteTask != null) {
                    mItemCompleteTask.cancel(true);
                }
                // The seconds since the last report go with the completion, and the timestamp is
                // reset so the next tick or pause does not count them again. Example: last tick at
                // 60 s, click at 85 s, so 25 s is sent.
                long diffInSec = (System.currentTimeMillis() - mostRecentTimeStamp) / 1000;
                mostRecentTimeStamp = System.currentTimeMillis();
                mItemCompleteTask = new ItemCompleteTask(ScormActivity.this, ScormActivity.this, mCourseId, mItemId, diffInSec);
                mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        previousItem.setOnClickListener(v -> {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            finish();
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        String host = null;
        try {
            // The cookies need the host of the item URL; if that URL is malformed, host stays
            // null.
            URL url = new URL(intent.getStringExtra("URL"));
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient());

        // Session values are set as host cookies with Path=/ before the page loads, so they are in
        // place for the item's first request.
        cookieManager.setCookie(host, "userId=" + mApp.getUserId_2() + "; Path=/;");
        cookieManager.setCookie(host, "orgId=" + mApp.getOrgId() + "; Path=/;");
        cookieManager.setCookie(host, "authToken=" + mApp.getSessionId() + "; Path=/;");

        webView.loadUrl(intent.getStringExtra("URL"));
    }

    /**
     * Sends a local OPEN_COURSE_ITEM broadcast asking for the item after or before currentItemId.
     * Within this class, enableNextItem is true only on the call from onCompleted.
     */
    private void openCourseItem(String currentItemId, String action, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", currentItemId);
        intent.putExtra("ACTION", action); // next or prev
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // The timer is stopped before leaving; the onPause that follows still posts the elapsed
        // time, because it runs updateTimeOnPause before stopTimerTask.
        stopTimerTask();
        // When this is the only activity left, home is opened with CLEAR_TOP and NEW_TASK before
        // super finishes this screen.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            String defaultTab = Utility.getDefaultLandingTab(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", defaultTab);
            startActivity(intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Time is reported before the timer stops, measured from the last tick or from the resume.
        updateTimeOnPause();
        stopTimerTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer restarts on every resume, which also resets mostRecentTimeStamp, so time spent
        // away is not counted.
        startTimer();
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCompleted(String courseId, String itemId) {
        // Callbacks for a different item are ignored, and the progress bar stays visible.
        if (!itemId.equalsIgnoreCase(mItemId)) return;
        mProgressBar.setVisibility(View.GONE);
        // isCompleted is set before finish, so the onPause triggered by finishing posts no further
        // time.
        isCompleted = true;
        mPrefs.enableCourseItem(mCourseId, mItemId);

        openCourseItem(mItemId, "next", true);
        finish();
    }

    @Override
    public void onError(String error) {
        // Errors and a lost connection hide the progress bar and show a toast, leaving the screen
        // open so the button can be pressed again.
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(ScormActivity.this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void noInternetConnection() {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(ScormActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }
}
