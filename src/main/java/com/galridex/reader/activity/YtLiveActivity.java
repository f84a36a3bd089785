/*
 * Plays a YouTube video inside a WebView next to a live chat fragment, and reports watch time for
 * a course item to the server. The player page is built in onCreate from raw-resource script and
 * style, and its script calls back through VideoPlayerJSInterFace. Starting playback starts a
 * 60-second timer that posts watch time and, when the watermark is allowed, a 15-second timer that
 * moves the user's phone and email overlay to a random spot. Pausing, ending, going back, onPause
 * and onDestroy stop both timers. Orientation changes go through resetUiFlags, and the chat views
 * follow isChatEnabled and isLiveChat, which the ChatListener callbacks change and
 * onSaveInstanceState keeps.
 */
package com.galridex.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class YtLiveActivity extends AppCompatActivity implements ChatFragment.ChatListener, View.OnClickListener {
    /**
     * Watermark overlay: onCreate fills it with the user's phone and email, and showWaterMark
     * moves it and shows it for five seconds at a time.
     */
    private TextView debugTextView;
    private LinearLayout mProgressContainer;
    private ApplicationLevel mApp;
    private Handler mHandler;
    private boolean isCourse = false;
    private boolean isCourseOffline = false;
    private String mItemId = "";
    private String mItemTitle = "";
    private String mCourseId = "";
    /**
     * Set once the completion request has been sent, so updateTimeInBackground posts it at most
     * once per activity instance; onBackPressed also reads it.
     */
    private boolean isCompleteCalled = false;
    private boolean allowWaterMark = true;
    private SessionUtility mPrefs;
    private ImageView mLogo;
    private boolean isSample = false;
    private FrameLayout mPlayerContainer;
    private boolean isCompleted = false;
    Timer timer, timer2;
    TimerTask timerTask, timerTask2;
    /**
     * Guards startTimer against making a second pair of timers while one is running; stopTimerTask
     * clears it so onResume or a new playback can start them again.
     */
    private boolean isTimerRunning = false;
    private boolean isPlaying = false;
    private LinearLayout mChatContainer;
    private ImageView mBackArrow;
    private boolean isLive = true;
    private boolean isLiveChat = true;
    private boolean isChatEnabled = true;
    private LinearLayout mtitleContainer;
    private EditText mMessageEditText;
    private LinearLayout mDummyChatButton;
    private RelativeLayout mAddMessageContainer;
    private String mAuthToken;
    private static final String KEY_IS_LIVE = "is_live";
    private static final String KEY_IS_LIVE_CHAT = "is_live_chat";
    private static final String KEY_IS_CHAT_ENABLED = "is_chat_enabled";
    private ImageView sendButton;

    /**
     * Start of the interval not yet reported: startTimer and each minute tick reset it, so a pause
     * reports only the seconds since the last full minute.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    /**
     * Once set, later play-button clicks are ignored, so the loading overlay and logo appear only
     * for the first click.
     */
    private boolean mFirstTimeShowProgressFlag = false;

    public void startTimer() {
        // set a new Timer
        if (isTimerRunning || isSample) {
            return;
        }

        isTimerRunning = true;

        timer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        initializeTimerTask();
        // The first tick comes one full minute after start, then one every minute; each tick
        // reports exactly 60 seconds.
        timer.schedule(timerTask, 60 * 1000, 60 * 1000);

        // The watermark timer first fires after 15 seconds; each firing shows the overlay for 5 of
        // every 15 seconds.
        if (allowWaterMark) {
            timer2 = new Timer();
            initializeTimerTask2();
            timer2.schedule(timerTask2, 15000, 15000);
        }
    }

    public void stopTimerTask() {
        // stop the timer, if it's not already null
        isTimerRunning = false;

        if (isSample) {
            return;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    private void initializeTimerTask2() {
        timerTask2 = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's thread, and the overlay can only be moved on the
                // UI thread.
                runOnUiThread(() -> showWaterMark());
            }
        };
    }

    private void updateTimeOnPause() {
        if (isSample) {
            return;
        }

        // Sends the partial minute from a pool thread, because updateTimeInBackground makes
        // blocking network calls.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                long currentTimeStamp = System.currentTimeMillis();

                // Example: the last minute tick at 60 s and a pause at 95.4 s give 35400 ms;
                // integer division turns that into 35 seconds.
                long difference = currentTimeStamp - mostRecentTimeStamp;

                //Converting to seconds
                int seconds = (int) (difference / 1000);

                updateTimeInBackground(seconds);
                return null;
            }


        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void) null, (Void) null, (Void) null);

    }

    /**
     * Runs only off the UI thread, from the minute timer or from updateTimeOnPause, and does
     * nothing without a connection, so time from an offline interval is not reported.
     */
    private void updateTimeInBackground(int seconds) {

        if (Utility.isInternetConnected(this)) {

            try {
                // Items not already completed are marked completed on the first report;
                // isCompleteCalled is set before the request, so a failed request is not retried.
                if (!isCompleted) {
                    if (!isCompleteCalled) {
                        isCompleteCalled = true;
                        Map<String, String> map = new HashMap<>();
                        ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", map);
                    }
                }


                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("itemId", mItemId);
                inputMap.put("time", "" + seconds);
                inputMap.put("apiVersion", "2");
                // The time update is sent on every report, whether or not the completion request
                // was sent.
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
            } catch (Exception ex) {
                // A failed request is only logged, and the seconds it carried are not resent.
                ex.printStackTrace();
            }
        }
    }

    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                if (isSample) {
                    return;
                }

                // isCourse is set to true in onCreate, so every tick of a non-sample item reaches
                // this branch.
                if (isCourse) {


                        // The timestamp reset goes to the UI thread, while the report runs here on
                        // the Timer's thread.
                        runOnUiThread(() -> {
                            //update localtime.
                            mostRecentTimeStamp = System.currentTimeMillis();
                        });
                        // Send the timer data to the server
                        updateTimeInBackground(60);

                }

            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on for the whole time the player is open, not only while the video
        // plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mPrefs = SessionUtility.getInstance(this);

        mApp = ApplicationLevel.getInstance();

        if (mApp.isScreenshotDisabled2()) {
            // FLAG_SECURE blocks screenshots and screen recording of the window when the app-level
            // setting asks for it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_yt_live);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        }

        mHandler = new Handler();

        Intent intent = this.getIntent();

        // Fixed to true, so the course-specific branches in the minute timer and in onBackPressed
        // always apply.
        isCourse = true;

        isCourseOffline = intent.getBooleanExtra("IS_DOWNLOADED", false);

        mItemId = intent.getStringExtra("ITEM_ID");

        mCourseId = intent.getStringExtra("COURSE_ID");

        allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true);

        isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

        isSample = intent.getBooleanExtra("IS_SAMPLE", false);

        String videoId = intent.getStringExtra("VIDEO_ID");

        isLive = intent.getBooleanExtra("IS_LIVE", false);

        mAuthToken = intent.getStringExtra("CHAT_TOKEN");

        isLiveChat = intent.getBooleanExtra("IS_LIVE_CHAT", true);

        mItemTitle = intent.getStringExtra("ITEM_TITLE");

        mPlayerContainer = (FrameLayout) findViewById(R.id.player_container);

        debugTextView = (TextView) findViewById(R.id.debug_text_view);

        mLogo = (ImageView) findViewById(R.id.brand_logo_text);

        WebView mWebView = (WebView) findViewById(R.id.secondary_webview);

        mProgressContainer = (LinearLayout) findViewById(R.id.progress_container);

        mBackArrow = (ImageView) findViewById(R.id.back_arrow);

        mChatContainer = (LinearLayout) findViewById(R.id.chat_container);

        ImageView profilePic = (ImageView) findViewById(R.id.chat_profile_pic);

        mMessageEditText = (EditText) findViewById(R.id.input_message);

        mDummyChatButton = (LinearLayout) findViewById(R.id.dummy_chat_container);

        mtitleContainer = (LinearLayout) findViewById(R.id.title_container);

        TextView liveClassTitle = (TextView) findViewById(R.id.live_class_title);

        mAddMessageContainer = (RelativeLayout) findViewById(R.id.add_message_container);

        sendButton = (ImageView) findViewById(R.id.send_chat);

        liveClassTitle.setText(mItemTitle);

        sendButton.setOnClickListener(this);

        mDummyChatButton.setOnClickListener(this);

        // On recreation the FragmentManager restores the existing ChatFragment, so only the chat
        // flags are read back; the saved values override the ones just read from the intent.
        if (savedInstanceState != null) {
            isLive = savedInstanceState.getBoolean(KEY_IS_LIVE);
            isChatEnabled = savedInstanceState.getBoolean(KEY_IS_CHAT_ENABLED);
            isLiveChat = savedInstanceState.getBoolean(KEY_IS_LIVE_CHAT);
        } else {
            // A fresh start adds the chat fragment, which needs mItemId, mItemTitle and mAuthToken
            // to be read from the intent first.
            initChatRoom();
        }

        mBackArrow.setOnClickListener(view -> {

            onBackPressed();
        });

        // Load an image from network
        Glide.with(this)
                .load(ApiClient.getApiRoot() + "profile/" +
                        mApp.getUserId_2() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(profilePic);


        // Sample items get no watermark text; their timers are never started either.
        if (!isSample) {
            String phoneNo = mPrefs.getUserInfoByStringKey("phone");
            if (phoneNo.isEmpty()) {
                debugTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {

                // The markup puts the phone and the email on two lines; without a phone only the
                // email is shown as plain text.
                String nameFmt = "<p>" + phoneNo + "<br>" +
                        mPrefs.getUseremailWithoutAlias() + "</p>";

                debugTextView.setText(Html.fromHtml(nameFmt));
            }
        }

        // Configure settings
        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // JavaScript must be on for the page's script and for the VideoPlayerJSInterFace callbacks
        // it makes.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Lets the embedded player start without a tap, which the page's autoplay permission
        // relies on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The video sits in an iframe from another origin, so its cookies count as
            // third-party.
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // Init detector; swallows double taps on the player
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Returning true marks the double tap as handled; the touch listener below returns
                // that result, so the WebView does not receive it, while other events return false
                // and pass through.
                return true;
            }
        });
        // The page script calls these methods by the name VideoPlayerJSInterFace; they run on a
        // WebView thread rather than the UI thread.
        mWebView.addJavascriptInterface(new VideoPlayerJSInterFace(), "VideoPlayerJSInterFace");
        mWebView.setWebViewClient(new WebViewClient());

        mWebView.setWebChromeClient(new WebChromeClient());

        mWebView.setOnTouchListener((view, motionEvent) -> detector.onTouchEvent(motionEvent));

        String atlasPlayerStyle = null;
        String atlasWebPlayerJS = null;

        InputStream inputStream3, inputStream2;

        // Inline the player script and stylesheet from raw resources
        try {
            // Both raw resources are inlined into the page, the script wrapped in a script tag and
            // the stylesheet in a style tag; available() is taken as the full resource length for
            // the buffer.
            inputStream2 = this.getResources().openRawResource(R.raw.ayp_js);
            byte[] buffer = new byte[inputStream2.available()];
            inputStream2.read(buffer);
            atlasWebPlayerJS = "\n\n<script type=\"text/javascript\">\n\n" + new String(buffer) + "\n</script>\n\n";
            inputStream2.close();

            inputStream3 = this.getResources().openRawResource(R.raw.ayp);
            buffer = new byte[inputStream3.available()];
            inputStream3.read(buffer);
            atlasPlayerStyle = "<style type=\"text/css\">\n\n" + new String(buffer) + "\n\n</style>";
            inputStream3.close();

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Uri.encode keeps the video id from breaking out of the iframe src or its query. The
        // &amp; sequences are ampersands escaped for the HTML attribute.
        String html = "<html><head><meta name=\"viewport\" content" + "=\"viewport-fit=cover, width=device-width, initial-scale=1" +
                ".0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>" + atlasPlayerStyle + "<link rel=\"stylesheet\" href=\"https://cdn.plyr.io/3.6.1/plyr.css\"></head><body style='margin:0' class=\"yt_galridex\">" +
                "<div class=\"plyr__video-embed\" id=\"player\">\n<iframe src=\n\"https://www.youtube.com/embed/" + Uri.encode(videoId) + "?iv_load_policy=3&amp;modestbranding" +
                "=1&amp;playsinline=1&amp;showinfo=0&amp;rel=0&amp;enablejsapi=1\"allowtransparency allow=\"autoplay\">\n</iframe>\n</div>"
                + "<script src=\"https://cdn.plyr.io/3.6.1/plyr.polyfilled.js\"></script>" + atlasWebPlayerJS + "</body></html>";
        // Sizes the player and chat views for the current orientation before the page loads,
        // including after a recreation caused by rotation.
        resetUiFlags();
        // The base URL gives the inline page an https YouTube origin instead of a blank one, and
        // relative URLs resolve against it.
        mWebView.loadDataWithBaseURL("https://youtube.com", html, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thumbnail:
            case R.id.timer_view:
                if (isChatEnabled) {
                    handleEdittextView();
                }
                break;
            case R.id.send_chat:
                insertNewMessage();
                break;
            // Swaps the placeholder chat button for the real input bar and focuses the field.
            case R.id.dummy_chat_container:
                mDummyChatButton.setVisibility(View.GONE);
                mAddMessageContainer.setVisibility(View.VISIBLE);
                mMessageEditText.requestFocus();
                break;
            case R.id.back_button:
                onBackPressed();
                break;
        }
    }

    private void handleEdittextView() {
        // Acts only while the field has focus: it drops the draft, hides the keyboard and brings
        // back the placeholder button.
        if (mMessageEditText.hasFocus()) {
            clearMessage();
            mMessageEditText.clearFocus();
            hideKeyboard(mMessageEditText);
            mDummyChatButton.setVisibility(View.VISIBLE);
            mAddMessageContainer.setVisibility(View.GONE);
        }
    }

    public class VideoPlayerJSInterFace {
        @JavascriptInterface
        public void onStartPlayback() {
            // These helpers post to mHandler, which was made on the UI thread, because this
            // callback runs on a WebView thread; hideLogo waits a further 3.5 seconds.
            hideProgressContainer();
            hideLogo();
            hideBackArrow();
            isPlaying = true;
            // Has no effect if onPlayButtonClicked already started the timers.
            startTimer();
        }

        @JavascriptInterface
        public void onPlaybackEnded() {
            isPlaying = false;
            if (isTimerRunning) {
                // Reports the partial minute only while the timers run, so a second pause or end
                // event sends nothing extra.
                updateTimeOnPause();
            }
            stopTimerTask();
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlaybackPaused() {
            isPlaying = false;
            if (isTimerRunning) {
                updateTimeOnPause();
            }
            stopTimerTask();
            showBackArrow();
        }

        @JavascriptInterface
        public void onPlayButtonClicked() {
            if (mFirstTimeShowProgressFlag) {
                return;
            }

            mFirstTimeShowProgressFlag = true;
            // Shows the loading overlay and logo as the first play starts; the delayed hide below
            // runs at 6 s, and because hideLogo waits another 3.5 s the logo goes away about 9.5 s
            // after the click.
            showProgressContainer();
            showLogo();
            hideBackArrow();
            isPlaying = true;
            startTimer();
            // Hide progress container and logo after 6000ms
            mHandler.postDelayed(() -> {
                hideProgressContainer();
                hideLogo();
                hideBackArrow();
            }, 6000);
        }

        @JavascriptInterface
        public void onPlayerReady() {
            // The loading overlay stays for another 2 seconds after the player is ready.
            delayedHideProgressContainer();
            showBackArrow();
        }

        @JavascriptInterface
        public void onError() {
            hideProgressContainer();
        }

        @JavascriptInterface
        public void enterFullscreen() {
            // The new orientation goes through resetUiFlags, from onConfigurationChanged or from
            // onCreate if the activity is recreated, which makes the player fill the window and
            // hides the chat.
            YtLiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        @JavascriptInterface
        public void exitFullScreen() {
            YtLiveActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the player size, logo size and chat visibility whenever the configuration
        // changes without recreating the activity.
        resetUiFlags();
    }

    /**
     * Portrait shows a 200-unit player with the title, and the chat and divider while the chat is
     * enabled. Landscape makes the player fill the window, hides all chat views and uses immersive
     * full screen. The dummy chat button is hidden in both cases.
     */
    private void resetUiFlags() {
        mDummyChatButton.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Utility.pixelsToDip(this, 200));
            mPlayerContainer.setLayoutParams(playerParams);
            // The logo is 85 units in portrait and 130 in landscape, both converted by
            // Utility.pixelsToDip.
            int dimen = Utility.pixelsToDip(this, 85);
            mLogo.getLayoutParams().width = dimen;
            mLogo.getLayoutParams().height = dimen;
            mLogo.requestLayout();
            mtitleContainer.setVisibility(View.VISIBLE);
            showHidePortraitModeChatContainer();
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
            RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mPlayerContainer.setLayoutParams(playerParams);
            int dimen = Utility.pixelsToDip(this, 130);
            mLogo.getLayoutParams().width = dimen;
            mLogo.getLayoutParams().height = dimen;
            mLogo.requestLayout();
            mtitleContainer.setVisibility(View.GONE);
            mChatContainer.setVisibility(View.GONE);
            findViewById(R.id.divider).setVisibility(View.GONE);
            mAddMessageContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Offline copies and the refresh flag are updated only for real course items, not for
        // samples.
        if (isCourse && !isSample) {
            if (isCompleteCalled) {
                // The completion request was sent in this session, so
                // CourseTocActivity2.sRefreshItemFlag is set.
                CourseTocActivity2.sRefreshItemFlag = true;
            }

            if (isCourseOffline) {
                mPrefs.enableCourseItem(mCourseId, mItemId);
            }
        }
        // Timers are stopped before finishing so no report runs after the activity leaves.
        stopTimerTask();
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only restarts the timers if the video was playing when the activity paused; startTimer
        // also resets the timestamp, so time spent in the background is not counted.
        if (isPlaying) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the video plays, reports the partial minute before stopping the timers. Stopping
        // clears isTimerRunning so that onResume can restart them.
        if (isPlaying) {
            updateTimeOnPause();
        }
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Wakes any thread waiting on this activity's monitor before teardown.
            this.notifyAll();
        }
        stopTimerTask();
        super.onDestroy();
    }


    public void showWaterMark() {
        Random ran = new Random();
        int max;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // randomX falls in the left half of the screen: for a 1080-pixel-wide display it is 0 to
        // 539.
        max = displayMetrics.widthPixels / 2;
        int randomX = ran.nextInt(max);

        int randomY;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            max = 160;
            randomY = ran.nextInt(max);
        } else {
            // In landscape the overlay stays near the vertical middle: for a 1080-pixel-high
            // display, 540 - 200 = 340, so randomY runs from 340 to 689.
            max = ((displayMetrics.heightPixels / 2) - 200);
            int range = 350;
            randomY = max + ran.nextInt(range);
        }

        // A short landscape display can make the range start below zero; such a result is replaced
        // by a 10-pixel top margin.
        if (randomY < 0) {
            randomY = 10;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        params.setMargins(randomX, randomY, 0, 0);
        debugTextView.setLayoutParams(params);
        debugTextView.setVisibility(View.VISIBLE);

        // Hides the overlay 5 seconds later with INVISIBLE, which keeps its layout space.
        new Handler().postDelayed(() -> debugTextView.setVisibility(View.INVISIBLE), 5000);
    }

    private void delayedHideProgressContainer() {
        mHandler.postDelayed(() -> mProgressContainer.setVisibility(View.GONE), 2000);
    }

    private void hideProgressContainer() {
        mHandler.post(() -> mProgressContainer.setVisibility(View.GONE));
    }

    private void showProgressContainer() {
        mHandler.post(() -> mProgressContainer.setVisibility(View.VISIBLE));
    }

    private void showLogo() {
        mHandler.post(() -> mLogo.setVisibility(View.VISIBLE));
    }

    private void hideLogo() {
        // The logo goes away 3.5 seconds after this call rather than right away.
        mHandler.postDelayed(() -> mLogo.setVisibility(View.GONE), 3500);
    }

    private void showBackArrow() {
        mHandler.post(() -> mBackArrow.setVisibility(View.VISIBLE));
    }

    private void hideBackArrow() {
        mHandler.post(() -> mBackArrow.setVisibility(View.GONE));
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void updateBlockedUserView(boolean shouldBlock) {
        // A blocked user keeps seeing the chat but cannot type or send; the hint string comes from
        // mApp.getSpString with the resource and its key.
        if (shouldBlock) {
            sendButton.setVisibility(View.INVISIBLE);
            mMessageEditText.setHint(mApp.getSpString(R.string.chat_blocked_user_msg,
                    "chat_blocked_user_msg"));
            mMessageEditText.setEnabled(false);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            mMessageEditText.setHint(mApp.getSpString(R.string
                    .enter_chat_hint, "enter_chat_hint"));
            mMessageEditText.setEnabled(true);
        }
    }

    @Override
    public void disableChatByAdmin(boolean value) {
        // value true enables the chat; both flags are set to it, so the chat shows only when value
        // is true.
        isChatEnabled = value;
        isLiveChat = value;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape the placeholder chat button is shown, while in portrait the input bar
            // is shown directly.
            showHideChatContainer(isChatEnabled);
        } else {
            showHidePortraitModeChatContainer();
        }
    }

    public void showHideChatContainer(boolean enable) {
        isChatEnabled = enable;
        // The chat appears only when both isChatEnabled and isLiveChat hold; the input bar stays
        // hidden, with the placeholder button shown in its place.
        mChatContainer.setVisibility((enable && isLiveChat) ? View.VISIBLE : View.GONE);
        if (enable && isLiveChat) {
            mAddMessageContainer.setVisibility(View.GONE);
            mDummyChatButton.setVisibility(View.VISIBLE);
        } else {
            mAddMessageContainer.setVisibility(View.GONE);
            mDummyChatButton.setVisibility(View.GONE);
        }
    }

    private void showHidePortraitModeChatContainer() {
        mChatContainer.setVisibility((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE);
        // Portrait shows the input bar and divider directly, with no placeholder button.
        mAddMessageContainer.setVisibility((isChatEnabled && isLiveChat) ? View.VISIBLE : View.GONE);
        mDummyChatButton.setVisibility(View.GONE);
        findViewById(R.id.divider).setVisibility((isChatEnabled && isLiveChat) ?
                View.VISIBLE : View.GONE);
    }

    private void insertNewMessage() {
        String message = mMessageEditText.getText().toString();
        // An empty field sends nothing; otherwise line separators are removed so the message is
        // sent as one line.
        if (!message.equals("")) {
            message = message.replaceAll(System.getProperty("line.separator"), "");
            // The field is cleared before the lookup, so the message is dropped if no chat
            // fragment is attached.
            clearMessage();
            ChatFragment chatFragment = (ChatFragment)
                    getSupportFragmentManager().findFragmentById(R.id.chat_frame);
            if (chatFragment != null) {
                chatFragment.insertNewMessage(message);
            }
        }
    }

    private void clearMessage() {
        mMessageEditText.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate instead of calling initChatRoom again, keeping the chat state the
        // admin set during this session.
        outState.putBoolean(KEY_IS_LIVE, isLive);
        outState.putBoolean(KEY_IS_LIVE_CHAT, isLiveChat);
        outState.putBoolean(KEY_IS_CHAT_ENABLED, isChatEnabled);
    }

    private void initChatRoom() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ITEM_ID", mItemId);
        bundle.putString("ITEM_TITLE", mItemTitle);
        bundle.putString("FNAME", mPrefs.getUserInfoByStringKey("fname"));
        bundle.putString("CHAT_TOKEN", mAuthToken);
        chatFragment.setArguments(bundle);
        // Registers this activity so the fragment can call updateBlockedUserView and
        // disableChatByAdmin.
        chatFragment.setChatListener(this);
        // The fragment goes into chat_frame, the container insertNewMessage later searches to pass
        // messages on.
        fragmentTransaction.replace(R.id.chat_frame, chatFragment);
        fragmentTransaction.commit();
    }
}
