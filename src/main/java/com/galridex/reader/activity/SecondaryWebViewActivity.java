/*
 * Shows a web page or an embedded YouTube, Vimeo or Sprout video in a full-window WebView, tracks
 * how long it is watched and reports that time to the server. onCreate reads the launching intent,
 * picks what to load and configures an optional watermark; onResume loads any course viewing-time
 * limit and starts the timers; onPause reports the partial minute and stops them. A minute timer
 * posts watched time (course time updates or video-session updates), while a second timer moves
 * the watermark around the screen. For Vimeo pages, JavaScript callbacks start and stop the same
 * timers. Course viewing limits are kept in timeRemaining and viewingHourFlag, persisted through
 * SessionUtility and enforced by onTimeExpired.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SecondaryWebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; a URL given through URL_EXTRA is rewritten to an embed
     * URL when it parses as a YouTube link.
     */
    public static final String URL_EXTRA = "url_extra";
    public static final String VIDEO_TYPE = "video_type";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TITLE = "video_title";
    private WebView webview;
    private SessionUtility mPrefs;
    private boolean allowWaterMark = false;
    private boolean isYoutubeUrl = false;
    private boolean isVimeoVideo = false;
    /**
     * isCourse is set only when the intent carries COURSE_ID; isCourseOffline comes from
     * IS_DOWNLOADED.
     */
    private boolean isCourse = false, isCourseOffline = false;
    private String mItemId = "", mItemType = "", mItemTitle = "";
    private String url, mCourseId = "";
    /**
     * Both values are in milliseconds: the duration is how long the watermark stays visible, and
     * the interval is the period of the watermark timer.
     */
    private int mVideoWatermarkDuration, mVideoWatermarkTimeInterval;
    private ProgressBar mProgressBarHorizontal;

    private TextView mWaterMarkTextView;
    private String viemoId;
    Timer timer, timer2;
    TimerTask timerTask, timerTask2;
    /**
     * Ensures the completion request is posted at most once per activity instance, and only on an
     * online tick.
     */
    private boolean isCompleteCalled = false;
    /**
     * True only while the course has a stored remaining viewing time; onPause clears it, and so
     * does onTimeExpired when the offline list is not updated.
     */
    private boolean viewingHourFlag = false;
    /**
     * Remaining viewing time, reduced by the same second counts that are reported as watched time;
     * null means the course has no limit.
     */
    private Integer timeRemaining;
    private boolean isCompleted = false;
    /**
     * Guards startTimer so that repeated calls from onResume and the JavaScript callbacks never
     * create a second pair of timers.
     */
    private boolean isTimerRunning = false;
    private boolean isSample = false;
    /**
     * Start of the interval not yet reported; it is reset when timing starts and on each course
     * minute tick, so onPause can report only the unreported seconds.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();

    /**
     * The first report fires 60 s after starting and then every 60 s, each counting as 60 s
     * watched. The watermark first appears after 10 s and then once per interval. Sample content
     * gets no timing at all.
     */
    public void startTimer() {
        if (!isTimerRunning && !isSample) {
            if (!isCourse && !mItemId.isEmpty()) {
                createVideoAnalyticsSessionInBackground();
            }
            isTimerRunning = true;

            timer = new Timer();
            mostRecentTimeStamp = System.currentTimeMillis();
            initializeTimerTask();
            timer.schedule(timerTask, 60000, 60000);
            if (allowWaterMark) {
                timer2 = new Timer();
                initializeTimerTask2();
                timer2.schedule(timerTask2, 10000, mVideoWatermarkTimeInterval);
            }
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the references are dropped and startTimer builds
     * new ones. isTimerRunning is cleared even for samples.
     */
    public void stopTimerTask() {
        isTimerRunning = false;
        if (isSample)
            return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    /**
     * Reports the seconds watched since the last minute tick, so a partial minute is not lost when
     * leaving. It only runs while the timer is still marked running, so it must be called before
     * stopTimerTask.
     */
    private void updateTimeOnPause() {
        if (isTimerRunning && !isSample) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Integer division truncates: 45,900 ms since the last tick gives diff = 45.
                    int diff = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000l);
                    updateTimeInBackground(diff);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
        }
    }

    /**
     * Runs off the UI thread. When offline, the limit is counted down locally and persisted, and
     * onTimeExpired runs once it reaches zero. When online, the completion call is made once, the
     * watched seconds are posted, and the server's remaining time is adopted when it is returned.
     */
    private void updateTimeInBackground(int diff) {
        if (!Utility.isInternetConnected(this)) {
            if (viewingHourFlag) {
                timeRemaining = timeRemaining - diff;
                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                if (timeRemaining <= 0) {
                    runOnUiThread(() -> onTimeExpired());
                }
            }
        } else {
            try {
                if (!isCompleted && !isCompleteCalled) {
                    isCompleteCalled = true;
                    ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<String, String>());
                }
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("itemId", mItemId);
                inputMap.put("time", String.valueOf(diff));
                inputMap.put("apiVersion", "2");
                ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                if (viewingHourFlag) {
                    // If the status is not 200 or the body has no timeRemaining, the time is
                    // subtracted locally instead and is not persisted on this path.
                    if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                        timeRemaining = new JSONObject(response.getResponse()).getInt("timeRemaining");
                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                        runOnUiThread(() -> onTimeExpired());
                    } else {
                        timeRemaining = (timeRemaining - diff);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Timer's own thread. Course items go through updateTimeInBackground with a fixed
     * 60 s; other items with an id post a video-session time update instead.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                if (isCourse) {
                    // The timestamp is reset before reporting, so a later onPause counts only the
                    // seconds after this tick.
                    SecondaryWebViewActivity.this.runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                    updateTimeInBackground(60);
                } else if (!mItemId.isEmpty()) {
                    Map<String, String> inputMap = new HashMap<>();
                    inputMap.put("videoId", mItemId);
                    inputMap.put("time", String.valueOf(60));
                    try {
                        ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Handles fullscreen video by laying the player's view over the whole decor view, saving the
     * system UI flags and orientation so they can be restored when it is hidden.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalSystemUiVisibility;
        private int mOriginalOrientation;

        private MyWebChromeClient() {
        }

        /**
         * Supplies the poster bitmap the WebView shows before a video starts, decoded from a fixed
         * resource id.
         */
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(SecondaryWebViewActivity.this.getResources(), 2130837573);
        }

        /**
         * Undoes onShowCustomView in reverse: it removes the view, restores the saved UI flags and
         * orientation, then tells the WebView the view is gone.
         */
        public void onHideCustomView() {
            ((FrameLayout) SecondaryWebViewActivity.this.getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            SecondaryWebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            SecondaryWebViewActivity.this.setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View customView, CustomViewCallback customViewCallback) {
            // A second show request while a custom view is up hides the current one instead of
            // stacking a new one.
            if (this.mCustomView != null) {
                this.onHideCustomView();
            } else {
                this.mCustomView = customView;
                this.mOriginalSystemUiVisibility = SecondaryWebViewActivity.this.getWindow().getDecorView().getSystemUiVisibility();
                this.mOriginalOrientation = SecondaryWebViewActivity.this.getRequestedOrientation();
                this.mCustomViewCallback = customViewCallback;
                ((FrameLayout) SecondaryWebViewActivity.this.getWindow().getDecorView()).addView(
                        this.mCustomView,
                        new FrameLayout.LayoutParams(-1, -1));
                // Immersive fullscreen hides the status and navigation bars while the video is
                // enlarged.
                SecondaryWebViewActivity.this.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            }
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPrefs = SessionUtility.getInstance(this);
        if (ApplicationLevel.getInstance().isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_secondary_web_view);
        webview = findViewById(R.id.secondary_webview);
        mProgressBarHorizontal = findViewById(R.id.progressBarHorizontal);
        mWaterMarkTextView = findViewById(R.id.water_mark_text_view);
        webview.clearView();
        webview.clearFormData();

        WebSettings mWebSettings = webview.getSettings();
        mWebSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript is needed for the embedded players and for the Vimeo callback script.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setSupportZoom(false);
        mWebSettings.setLoadsImagesAutomatically(true);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= 21) {
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebSettings.setBuiltInZoomControls(false);
        webview.setWebChromeClient(new MyWebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {
                    if (url.startsWith("https://vimeo.com")) {
                        return true;
                    }
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, null);
                mProgressBarHorizontal.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                mProgressBarHorizontal.setVisibility(View.GONE);
                webview.requestFocus();
            }

        });
        Intent intent = getIntent();
        // Sample content shows the page but skips timers, reporting and course-item updates.
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        boolean isFullScreen = false;
        if (intent.hasExtra(URL_EXTRA)) {
            url = intent.getStringExtra(URL_EXTRA);
            String videoId = Utility.youtubeUrlToVideoId(url);
            if (videoId.length() > 0) {

                isYoutubeUrl = true;
                isFullScreen = true;
                url = "https://www.youtube.com/embed/" + videoId + "?autoplay=1&rel=0";
            }
        }
        // These extras identify a non-course video for the analytics session calls.
        if (intent.hasExtra(VIDEO_ID)) {
            mItemId = intent.getStringExtra(VIDEO_ID);
            mItemType = intent.getStringExtra(VIDEO_TYPE);
            mItemTitle = intent.getStringExtra(VIDEO_TITLE);
        }
        if (intent.hasExtra("COURSE_ID")) {
            isCourse = true;
            isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);
            // For course items, ITEM_ID replaces any id taken from VIDEO_ID.
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            if (intent.hasExtra("IS_VIMEO")) {
                isVimeoVideo = true;
                viemoId = intent.getStringExtra("VIMEO_ID");
                // Only Vimeo course videos get the moving watermark.
                allowWaterMark = true;
                isFullScreen = true;
            } else if (intent.hasExtra("IS_SPROUT")) {
                url = intent.getStringExtra("URL");
                isFullScreen = true;
            }
        }
        if (allowWaterMark) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            // With no phone stored, only the email is shown; otherwise phone and email are put on
            // two lines through HTML.
            if (phone.isEmpty()) {
                mWaterMarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String waterMark = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                mWaterMarkTextView.setText(Html.fromHtml(waterMark));
            }
            // The watermark is shown for the configured duration, then hidden for the same duration
            mVideoWatermarkDuration = 1000 * mPrefs.getIntFromOrgByKey("videoWatermarkDuration", 10);
            mVideoWatermarkTimeInterval = mVideoWatermarkDuration + 1000 * mPrefs.getIntFromOrgByKey("videoWatermarkDuration", 10);
            // Stays hidden until the first watermark tick places it.
            mWaterMarkTextView.setVisibility(View.GONE);
        }
        if (isFullScreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (isCourse) {
            // Downloaded course items are re-enabled on entry and again on back press.
            if (isCourseOffline && !isSample) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
        }
        if (isYoutubeUrl) {
            webview.loadUrl(url);
        } else if (isVimeoVideo) {
            // Exposes the callbacks below to page scripts, and these callbacks drive startTimer
            // and stopTimerTask.
            webview.addJavascriptInterface(new VideoPlayerJSInterFace(), "VideoPlayerJSInterFace");
            String script = null;
            try {
                InputStream inputStream = this.getResources().openRawResource(R.raw.vimeo);
                // The buffer is sized from available() and filled with a single read; the script
                // text is then wrapped in a script tag and appended after the player API.
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                script = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String videoHTML = "<html><head><meta name='viewport' content='initial-scale=1.0'/></head><body style='margin:0;  background:black;'>" +
                    "" +
                    "<iframe style='margin: 0 auto;width:100%" + ";height:" + "100%" + ";display:block;' src='" +
                    "https://player.vimeo.com/video/" + viemoId + "?title=0&byline=0&portrait=0&badge=0" +
                    "' allow='autoplay' frameborder='0' webkitallowfullscreen allowfullscreen></iframe>" +
                    "<script src='https://player.vimeo.com/api/player.js'></script>" + script + "</body></html>";
            // The base URL gives the inline page an origin on the organisation's domain instead of
            // a blank one.
            String baseUrl = "https://" + mPrefs.getOrgDomainName();
            webview.loadDataWithBaseURL(baseUrl, videoHTML, "text/html", "UTF-8", null);
        } else {
            webview.loadUrl(url);
        }
    }

    /**
     * Timer threads cannot touch views, so each tick posts showWaterMark to the UI thread.
     */
    private void initializeTimerTask2() {
        timerTask2 = new TimerTask() {
            public void run() {
                SecondaryWebViewActivity.this.runOnUiThread(() -> showWaterMark());
            }
        };
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread; startTimer's
     * running flag prevents duplicate timers when several start events arrive.
     */
    public class VideoPlayerJSInterFace {

        @JavascriptInterface
        public void onStartPlayback() {
            startTimer();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            stopTimerTask();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            stopTimerTask();
        }

        @JavascriptInterface
        public void onPlayButtonClicked() {
            startTimer();
        }

        @JavascriptInterface
        public void onPlayerReady() {
            startTimer();
        }
    }


    /**
     * Picks a random top-left margin that keeps the label off the bottom 100 px and right 250 px,
     * with at least 10 px from the top and left. For a 1080x1920 screen, depth is drawn from
     * 0–1819 and side from 0–829, and both are raised to 10 if smaller.
     */
    public void showWaterMark() {
        Random r = new Random();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int depth = r.nextInt(dm.heightPixels - 100);
        int side = r.nextInt(dm.widthPixels - 250);
        if (depth < 10) {
            depth = 10;
        }
        if (side < 10) {
            side = 10;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(side, depth, 0, 0);
        mWaterMarkTextView.setLayoutParams(params);
        mWaterMarkTextView.setVisibility(View.VISIBLE);
        // Hides the label after the visible duration; INVISIBLE keeps its layout space until the
        // next move.
        new Handler().postDelayed(() -> mWaterMarkTextView.setVisibility(View.INVISIBLE), mVideoWatermarkDuration);
    }

    /**
     * If the offline course list is updated, the user is told the course expired and sent to the
     * My Courses tab; otherwise limit tracking is switched off for this session.
     */
    private void onTimeExpired() {
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            Toast.makeText(this, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            // CLEAR_TASK with NEW_TASK replaces the whole back stack, so Back cannot return to the
            // expired content.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }

    @Override
    public void onBackPressed() {
        if (!isSample) {
            if (isCourse && isCourseOffline) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
            stopTimerTask();
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCourse) {
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            if (timeRemaining != null) {
                viewingHourFlag = true;
            }
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isCourse) {
            if (viewingHourFlag && timeRemaining != null) {
                viewingHourFlag = false;
                if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    // Tells the course list to reload its data next time it is shown.
                    MyCoursesFragment.sRefreshCourseListFlag = true;
                }
            }
            updateTimeOnPause();
        }
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        // Wakes any thread waiting on this activity's monitor before the timers are stopped.
        synchronized (this) {
            notifyAll();
        }
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Opens a server-side viewing session for a non-course video; it runs on AsyncTask's default
     * serial executor, and any request failure is only logged.
     */
    private void createVideoAnalyticsSessionInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Map<String, String> map = new HashMap<>();
                map.put("videoId", mItemId);
                map.put("videoTitle", mItemTitle);
                map.put("videoType", mItemType);
                map.put("pubId", "");
                try {
                    ApiClient.doPostRequest("users/videoSession/create", map);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(new Void[]{null, null, null});
    }
}
