/*
 * Displays either a course item or a plain web URL in a WebView. For course items it also tracks
 * time spent, reports completion and broadcasts requests to move to the next or previous item.
 * onCreate reads the launching Intent and picks one load path by item type: activity and form
 * pages are loaded from the API with a form JavaScript bridge; articles and links are fetched or
 * decrypted off-thread by getActivityHtml; SCORM URLs are loaded with session cookies; anything
 * else is loaded as a plain URL. CourseWebViewClient serves images and assets under the API host
 * either from the course decrypt manager or through an authenticated HTTP fetch, and it sends most
 * article links outside the WebView. A Timer started in onResume posts 60-second increments, and
 * onPause posts the leftover seconds since the last tick before stopping it. Completion goes
 * through ItemCompleteTask callbacks, or through CompleteItemTask for links, and the screen closes
 * after a successful completion.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.customviews.NestedWebView;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.reciever.CustomTabsBottomBarManager;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ItemCompleteListener handed to ItemCompleteTask, which reports back through
 * showProgress, onCompleted, onError and noInternetConnection near the end of the class.
 */
@SuppressWarnings("deprecation")
public class WebviewActivity extends AppCompatActivity implements ItemCompleteListener {

    private NestedWebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Inflated lazily into settingsView the first time the settings panel is shown; after that the
     * panel is only toggled through its visibility.
     */
    private ViewStub mSettingStub;
    private View settingsView;

    /**
     * These stay empty unless an ITEM_ID extra is present, so for non-course launches the
     * mItemType.length() checks in onCreate fall through to the plain-URL branch.
     */
    private String mCourseId = "", mItemId = "", mItemType = "";

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;

    /**
     * Tracks whether the settings panel was last opened or closed from the menu;
     * onOptionsItemSelected flips it on each settings tap.
     */
    public boolean settingFlag = false;
    /**
     * True only when the launch Intent carries ITEM_ID; it gates the timer, the bottom navigation
     * bar and the course menu.
     */
    private boolean isCourse = false;
    /**
     * When true, article content and images come from CourseDecryptManager instead of the network,
     * and offline time is stored locally instead of being dropped.
     */
    private boolean isDownloaded;

    Timer timer;
    TimerTask timerTask;

    /**
     * Set from a non-empty ACTIVITY_DATA extra or by FormJSHandler.onSubmit; it decides whether
     * Next on an activity passes ENABLE_NEXT_ITEM as true.
     */
    private boolean isActivityDataSaved = false;
    private String mCourseType, pageTitle;
    /**
     * Sample items return early from every timer and time-reporting method and use preview
     * endpoints instead of the authenticated ones.
     */
    private boolean isSample = false;
    /**
     * Assigned only in the downloaded branch of getActivityHtml; loadResourceByUrl uses it for
     * downloaded courses once the article HTML has been built.
     */
    private CourseDecryptManager mCourseDecryptManager;
    /**
     * Taken from the item's allowPrint field (default false) in getActivityHtml;
     * onPrepareOptionsMenu shows the print item from this value.
     */
    private boolean printFlag = false;

    /**
     * From the IS_COMPLETED extra; an already completed item skips the completion API, so Next
     * only navigates and a link opens directly.
     */
    private boolean isAlreadyCompleted = false;

    private boolean allowDiscussions = true;

    /**
     * Once true, updateTimeOnPause posts nothing more. It is set by offline completion, by
     * onCompleted, and by the server response in CompleteItemTask.
     */
    private boolean isCompleted = false;

    /**
     * Start of the current unreported time interval, in milliseconds. It is reset by startTimer,
     * by each timer tick and by completeAndContinueClicked, so each stretch of seconds is reported
     * once.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    /**
     * Request code for the single-Uri file chooser used before Lollipop; onActivityResult routes
     * its result to mUploadMessage.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. It is answered once, with a result or null, and
     * then cleared so a new chooser can take its place.
     */
    public ValueCallback<Uri[]> uploadMessage;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Filled off-thread by getDiscussionCountInBackground and shown as the badge on the discussion
     * action in onPrepareOptionsMenu.
     */
    private int discussionCount = 0;

    /**
     * Kept so that a repeated Complete and Continue tap cancels the earlier task before starting a
     * new one.
     */
    private ItemCompleteTask mItemCompleteTask;

    /**
     * Creates a fresh Timer on each resume, since stopTimerTask cancels and discards the old one.
     * Resetting mostRecentTimeStamp here leaves the paused period uncounted, and the first report
     * comes one full minute after resume.
     */
    public void startTimer() {
        if (isSample)
            return;
        //set a new Timer
        timer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer to run every 60 seconds, starting after 60 seconds
        timer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Cancels the timer and nulls the reference, so the overlapping calls from finish paths,
     * onPause, onBackPressed and onDestroy become no-ops after the first.
     */
    public void stopTimerTask() {
        if (isSample)
            return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reports the partial minute since the last tick or resume, so time is not lost between
     * 60-second reports. For example, after a resume with one tick at 60 s, pausing at 95 s posts
     * (95 − 60) = 35 seconds. Nothing is posted for samples or after the item is completed.
     */
    private void updateTimeOnPause() {

        if (isSample) {
            return;
        }
        if (isCompleted)
            return;
        // The network post must run off the main thread, so it goes to the thread pool. The
        // elapsed time is measured inside doInBackground, so it is taken when the task starts
        // rather than exactly at onPause.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Integer division truncates to whole seconds; for example, 59 999 ms gives 59,
                // and the cast to int passes that value on.
                long millis = (System.currentTimeMillis() - mostRecentTimeStamp) / 1000;
                updateTimeInBackground((int) millis);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Posts the seconds to the course time-update endpoint when online. Offline, only downloaded
     * courses record the time locally through SessionUtility, and for other courses it is
     * discarded. It is called only from the timer thread and from the AsyncTask in
     * updateTimeOnPause, so it never runs on the main thread.
     */
    private void updateTimeInBackground(int time) {

        if (Utility.isInternetConnected(this)) {
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(time));
            inputMap.put("apiVersion", "2");
            try {
                String uriPath = "/courses/" + mCourseId + "/time/update";
                ApiClient.doPostRequest(uriPath, inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        } else {
            if (isDownloaded) {
                mPrefs.updateCourseProgress(mCourseId, mItemId, time);
            }
        }
    }

    /**
     * Creates the task that resets the time stamp and reports 60 seconds of time spent.
     */
    public void initializeTimerTask() {
        if (isSample)
            return;
        // Only the timestamp reset is posted to the main thread, where onPause and
        // completeAndContinueClicked also read mostRecentTimeStamp. The fixed 60-second report
        // runs directly on the Timer thread.
        timerTask = new TimerTask() {
            public void run() {
                runOnUiThread(() -> {
                    mostRecentTimeStamp = System.currentTimeMillis();
                });
                updateTimeInBackground(60);
            }
        };
    }

    /**
     * Reads the launch Intent, builds the toolbar and the bottom navigation for course items,
     * configures the WebView, and then starts exactly one load path chosen by mItemType.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // With IS_TAB, the URL opens in a custom tab and finish() is requested. If no custom tab
        // is available, execution falls through and the URL is later loaded in this WebView. In
        // both cases the rest of onCreate still runs.
        if (intent.hasExtra("IS_TAB")) {
            CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(this);
            if (customTabsIntent != null) {
                customTabsIntent.launchUrl(this, Uri.parse(intent.getStringExtra("URL")));
                finish();
            }

        }
        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings when the
        // app-level setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_webview2);
        mWebView = findViewById(R.id.webview);
        LinearLayout bottomContainer = findViewById(R.id.bottom_container);
        mSettingStub = findViewById(R.id.stub_settings);
        TextView nextItemLabel = findViewById(R.id.next_item_label);
        TextView prevItemLabel = findViewById(R.id.prev_item_label);
        View viewSeparator = findViewById(R.id.view_seperator);
        mProgressBar = findViewById(R.id.webview_progress_bar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        pageTitle = intent.getStringExtra("TITLE");


        getSupportActionBar().setTitle(pageTitle);
        // An ITEM_ID extra marks a course item. Without it, the bottom navigation container is
        // hidden and the page is shown without course features.
        if (intent.hasExtra("ITEM_ID")) {

            isCourse = true;
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mItemId = intent.getStringExtra("ITEM_ID");
            mCourseId = intent.getStringExtra("COURSE_ID");
            mItemType = intent.getStringExtra("ITEM_TYPE");
            String index = intent.getStringExtra("INDEX");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

            if (intent.hasExtra("ALLOW_DISCUSSION"))
                allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);

            // Activity data saved in an earlier session counts as already submitted, so Next can
            // unlock the following item without a new submission.
            if (isActivity() && intent.hasExtra("ACTIVITY_DATA")) {
                String activityData = intent.getStringExtra("ACTIVITY_DATA");
                isActivityDataSaved = activityData != null && activityData.length() > 0;
            }

            // Items that need no server completion (already completed, sample, activity or SD-card
            // course) get a plain Next label; all other items get Complete and Continue, which
            // calls the completion API.
            if (isAlreadyCompleted || isSample || isActivity() || Utility.isSdCardBasedCourse(mCourseType))
                nextItemLabel.setText(mApp.getSpString(R.string.next_item, "next_item"));
            else
                nextItemLabel.setText(mApp.getSpString(R.string.complete_and_continue, "complete_and_continue"));

            prevItemLabel.setText(mApp.getSpString(R.string.prev_item, "prev_item"));

            // The INDEX extra is read unconditionally for course items; the value "first" hides
            // the Previous label and its separator.
            if (index.equals("first")) {
                prevItemLabel.setVisibility(View.GONE);
                viewSeparator.setVisibility(View.GONE);
            }

            // For items that need no completion, Next broadcasts the navigation and closes the
            // screen. Activities unlock the next item only if form data was saved. Other items go
            // through completeAndContinueClicked, which closes the screen only after the server
            // confirms, or immediately when offline.
            nextItemLabel.setOnClickListener(v -> {
                if (isAlreadyCompleted || isSample || Utility.isSdCardBasedCourse(mCourseType)) {
                    openCourseItem(mItemId, "next", false);
                    stopTimerTask();
                    finish();
                } else if (isActivity()) {
                    if (!isActivityDataSaved) {
                        openCourseItem(mItemId, "next", false);
                    } else {
                        mPrefs.enableCourseItem(mCourseId, mItemId);
                        openCourseItem(mItemId, "next", true);
                    }
                    stopTimerTask();
                    finish();
                } else {
                    completeAndContinueClicked();
                }
            });

            // Previous never marks anything complete; it broadcasts "prev", stops the timer and
            // closes.
            prevItemLabel.setOnClickListener(v -> {
                openCourseItem(mItemId, "prev", false);
                stopTimerTask();
                finish();
            });
        } else {
            bottomContainer.setVisibility(View.GONE);
        }


        WebSettings settings = mWebView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDisplayZoomControls(false);
        // Lets course media start playing without the user tapping first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Third-party cookies are accepted for this WebView only on Lollipop and later, where the
        // per-WebView setting exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(0);
        }


        // Activities and forms load a server-rendered page directly. The normal URL carries
        // apiVersion, the auth token, the user id and the org id in its query string, while
        // samples use the preview path with only the org id.
        if (mItemType.length() > 0 && isActivity()) {
            WebviewActivity.FormJSHandler formJSHandler = new WebviewActivity.FormJSHandler();
            mWebView.setWebViewClient(new CourseWebViewClient());
            mWebView.setWebChromeClient(new MyWebChromeClient());
            // The page calls FormJsInterface.onSubmit after saving form data, which sets
            // isActivityDataSaved for the Next button.
            mWebView.addJavascriptInterface(formJSHandler, "FormJsInterface");

            String url = isSample ? ApiClient.getApiRoot() + "preview/courses/mobile/" + mCourseId + "/activities/" + mItemId + "/get?orgId=" + mApp.getOrgId() :
                    ApiClient.getApiRoot() + "/courses/mobile/" + mCourseId + "/activities/" + mItemId + "/get?apiVersion=2&authToken=" + mApp.getSessionId() + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId();

            mWebView.loadUrl(url);

        } else if (mItemType.length() > 0 && !mItemType.equalsIgnoreCase("scorm")) {
            WebviewActivity.WebviewJSHandler webviewJSHandler = new WebviewActivity.WebviewJSHandler();

            mWebView.setWebViewClient(new CourseWebViewClient());
            mWebView.setWebChromeClient(new WebviewActivity.MyWebChromeClient());
            mWebView.addJavascriptInterface(webviewJSHandler, "JsInterface");

            String url = isSample ? "preview/courses/" + mCourseId + "/articles/" + mItemId + "/get" : "v1/courses/" + mCourseId + "/articles/" + mItemId + "/get";

            new getActivityHtml().execute(url);

            // Any touch on the article hides an open settings panel. Returning false lets the
            // WebView still scroll and follow links.
            mWebView.setOnTouchListener((v, event) -> {
                if (settingsView != null && settingsView.getVisibility() == View.VISIBLE) {
                    settingsView.setVisibility(View.GONE);

                }
                return false;
            });


        } else if (mItemType.equalsIgnoreCase("scorm")) {

            String hostName = null;
            try {
                hostName = new URL(intent.getStringExtra("URL")).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            mWebView.setWebViewClient(new CourseWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());

            cookieManager.setCookie(hostName, "userId=" + mApp.getUserId_2() + "; Path=/;");
            cookieManager.setCookie(hostName, "orgId=" + mApp.getOrgId() + "; Path=/;");
            cookieManager.setCookie(hostName, "authToken=" + mApp.getSessionId() + "; Path=/;");
            mWebView.loadUrl(intent.getStringExtra("URL"));
        } else {
            mProgressBar.setVisibility(View.GONE);
            mWebView.setWebViewClient(new WebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.loadUrl(intent.getStringExtra("URL"));
        }

        // The discussion badge is requested only for articles viewed online by a logged-in user
        // when discussions are allowed; the result refreshes the menu.
        if (isCourse && mItemType.equals("article") && mPrefs.isLoggedIn() && Utility.isInternetConnected(this) && allowDiscussions) {
            getDiscussionCountInBackground();
        }

    }


    /**
     * Sends the seconds since the last tick along with the completion; for example, 45 s after a
     * tick it sends 45. Online, ItemCompleteTask reports back through onCompleted or onError.
     * Offline, the item is marked complete locally with that time and the next item opens at once.
     */
    private void completeAndContinueClicked() {
        long millis = (System.currentTimeMillis() - mostRecentTimeStamp) / 1000;
        // Resetting the timestamp here keeps the following onPause from posting these same seconds
        // a second time.
        mostRecentTimeStamp = System.currentTimeMillis();
        if (Utility.isInternetConnected(this)) {
            // Cancelling the earlier task means only the latest tap's request can reach the
            // callbacks.
            if (mItemCompleteTask != null)
                mItemCompleteTask.cancel(true);
            mItemCompleteTask = new ItemCompleteTask(this, this, mCourseId, mItemId, millis);
            mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            isCompleted = true;
            mPrefs.enableCourseItem(mCourseId, mItemId, (int) millis, true);
            openCourseItem(mItemId, "next", true);
            finish();
        }
    }

    /**
     * Both "activity" and "form" items, matched case-insensitively, take the form-page path, use
     * the Next-only label and hide the settings panel.
     */
    private boolean isActivity() {
        return mItemType.equalsIgnoreCase("activity") || mItemType.equalsIgnoreCase("form");
    }

    /**
     * Hands the picked file to whichever callback the Chrome client stored, then clears it so a
     * later chooser can start. On Lollipop and later, only REQUEST_SELECT_FILE is handled, and
     * parseResult yields null on cancel. On older versions, a cancelled or empty pick passes null,
     * and any other request code shows an upload-failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null)
                    return;
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = null;
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            Toast.makeText(WebviewActivity.this, "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Covers fullscreen video by laying the custom view over the window's decor view, answers web
     * permission requests, and starts file choosers for both the array callback and the older
     * single-Uri forms.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        private MyWebChromeClient() {
        }

        /**
         * Supplies the poster bitmap the WebView shows in place of a video before playback starts.
         */
        public Bitmap getDefaultVideoPoster() {
            return BitmapFactory.decodeResource(getResources(), 2130837573);
        }

        /**
         * A permission request is granted only when its origin host matches the host of the API
         * root, compared case-insensitively. Any other origin, or an API root with no host, is
         * denied. When audio capture is among the granted resources, the app also asks the OS for
         * RECORD_AUDIO if it does not hold it yet.
         */
        public void onPermissionRequest(PermissionRequest request) {
            String apiHost = Uri.parse(ApiClient.getApiRoot()).getHost();
            if (apiHost == null || !apiHost.equalsIgnoreCase(request.getOrigin().getHost())) {
                request.deny();
                return;
            }
            request.grant(request.getResources());
            String[] resources = request.getResources();
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    askForPermission(request.getOrigin().toString(), Manifest.permission.RECORD_AUDIO, 101);
                }
            }
        }

        /**
         * Removes the fullscreen view and restores the system UI flags and orientation saved by
         * onShowCustomView, then tells the WebView the view is gone. It relies on a preceding
         * onShowCustomView having stored the callback.
         */
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);

            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);

            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {


            // A second show request while a view is already displayed hides the current view
            // instead of stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }

            this.mCustomView = paramView;
            // Saved before they are changed so onHideCustomView can put both back.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;

            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);

        }

        /**
         * Any earlier pending callback is answered with null first so it is not left waiting. The
         * new callback is then stored for onActivityResult.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {

            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                // Returning false tells the WebView no chooser was shown; the callback is dropped
                // here so a later attempt starts clean.
                uploadMessage = null;
                Toast.makeText(WebviewActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        /**
         * Single-Uri chooser form used by older WebView versions. It offers only images, and its
         * result comes back under FILECHOOSER_RESULTCODE to mUploadMessage.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
        }
    }

    /**
     * Prints the page currently in the WebView through the system print service, using the
     * WebView's own document adapter and default attributes. The menu item that calls it is
     * visible only when printFlag is set.
     */
    private void createWebPrintJob() {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = mWebView.createPrintDocumentAdapter();

        // Create a print job with name and adapter instance
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Non-course screens inflate no menu, but still return true so the action bar keeps its up
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isCourse)
            getMenuInflater().inflate(R.menu.course_article_menu, menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call from the article loader and the
     * discussion-count task, so print visibility and the badge reflect their latest values.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isCourse) {
            menu.findItem(R.id.print_article).setVisible(printFlag);

            // The settings panel drives page functions such as updateFontSize, so it is hidden for
            // SCORM, link and activity items, which are not shown as assembled article pages.
            if (mItemType.equals("scorm") || mItemType.equals("link") || isActivity())
                menu.findItem(R.id.settings).setVisible(false);

            if (isCourse && mItemType.equals("article") && allowDiscussions) {
                menu.findItem(R.id.discussion_action_button).setVisible(true);
                View actionView = menu.findItem(R.id.discussion_action_button).getActionView();
                TextView itemDiscussionCount = actionView.findViewById(R.id.discussion_count);
                ImageView discussionIcon = actionView.findViewById(R.id.discussion_icom);
                discussionIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_white));
                // The badge shows the count only when it is positive; for example, 3 shows "3",
                // and 0 hides the badge.
                if (discussionCount > 0) {
                    itemDiscussionCount.setVisibility(View.VISIBLE);
                    itemDiscussionCount.setText(String.valueOf(discussionCount));
                } else
                    itemDiscussionCount.setVisibility(View.GONE);


                // The click listener is set again on each prepare; it opens the item's discussion
                // screen with the course, item, title and sample flag.
                actionView.setOnClickListener(v -> {
                    Intent discussionIntent = new Intent(WebviewActivity.this, CourseItemDiscussionActivity.class);
                    discussionIntent.putExtra("ITEM_ID", mItemId);
                    discussionIntent.putExtra("ITEM_TITLE", pageTitle);
                    discussionIntent.putExtra("COURSE_ID", mCourseId);
                    discussionIntent.putExtra("IS_SAMPLE", isSample);
                    startActivity(discussionIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                });
            } else
                menu.findItem(R.id.discussion_action_button).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;

        } else if (itemId == R.id.print_article) {
            createWebPrintJob();
            return true;

        } else if (itemId == R.id.settings) {
            // Each settings tap toggles the panel and records the new state in settingFlag.
            if (!settingFlag) {
                showSettingsPopup();
                settingFlag = true;
            } else {
                hideSettingsPopup();
                settingFlag = false;
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first call inflates the stub, and later calls only make the panel visible again. All
     * listeners are attached again on every call.
     */
    private void showSettingsPopup() {

        if (settingsView == null)
            settingsView = mSettingStub.inflate();
        else
            settingsView.setVisibility(View.VISIBLE);

        final Button decreaseFontBtn = settingsView.findViewById(R.id.decrease_font_btn);
        final Button increaseFontBtn = settingsView.findViewById(R.id.increase_font_btn);
        final TextView textSizeLabel = settingsView.findViewById(R.id.text_size_label);
        final TextView settingsLabel = settingsView.findViewById(R.id.setting_label);

        settingsLabel.setText(mApp.getSpString(R.string.settings, "settings"));
        // Font size moves one step per tap within 15 to 22, starting from the number in the label,
        // so the label must hold an integer. For example, at 16 a decrease sets 15 and calls
        // updateFont(15); another tap at 15 only disables the button.
        decreaseFontBtn.setOnClickListener(v -> {
            int textSize = Integer.parseInt(textSizeLabel.getText().toString());
            if (textSize <= 15) {
                decreaseFontBtn.setEnabled(false);
            } else {
                textSize = textSize - 1;
                increaseFontBtn.setEnabled(true);
                textSizeLabel.setText(String.valueOf(textSize));
                updateFont(textSize);
            }
        });

        increaseFontBtn.setOnClickListener(v -> {
            int textSize = Integer.parseInt(textSizeLabel.getText().toString());

            // Mirror of the decrease rule: at 21 a tap sets 22 and applies it, and a tap at 22
            // only disables the increase button.
            if (textSize >= 22) {
                increaseFontBtn.setEnabled(false);
            } else {
                textSize = textSize + 1;
                decreaseFontBtn.setEnabled(true);
                textSizeLabel.setText(String.valueOf(textSize));
                updateFont(textSize);
            }
        });

        final ImageView whiteBg = settingsView.findViewById(R.id.white_background);
        final ImageView blackBg = settingsView.findViewById(R.id.black_background);
        final ImageView sepiaBg = settingsView.findViewById(R.id.sepia_background);
        final ImageView smallHeight = settingsView.findViewById(R.id.line_height_small);
        final ImageView mediumHeight = settingsView.findViewById(R.id.line_height_medium);
        final ImageView largeHeight = settingsView.findViewById(R.id.line_height_large);
        final ImageView justifyLeft = settingsView.findViewById(R.id.justify_left);
        final ImageView justifyCenter = settingsView.findViewById(R.id.justify_center);
        final ImageView justify = settingsView.findViewById(R.id.justify);


        // Each background, alignment and line-height option marks itself selected, clears the
        // other two in its group, and passes its fixed key to the page function.
        whiteBg.setOnClickListener(v -> {
            whiteBg.setImageResource(R.drawable.ic_right_gray);
            blackBg.setImageResource(android.R.color.transparent);
            sepiaBg.setImageResource(android.R.color.transparent);
            changeBgColor("white");
        });

        blackBg.setOnClickListener(v -> {
            whiteBg.setImageResource(android.R.color.transparent);
            blackBg.setImageResource(R.drawable.ic_right);
            sepiaBg.setImageResource(android.R.color.transparent);
            changeBgColor("night");
        });

        sepiaBg.setOnClickListener(v -> {
            whiteBg.setImageResource(android.R.color.transparent);
            blackBg.setImageResource(android.R.color.transparent);
            sepiaBg.setImageResource(R.drawable.ic_right_gray);
            changeBgColor("sepia");
        });

        justifyLeft.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_enabled);
            changeTextAlignment("justify-left");
        });

        justifyCenter.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_gray);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_enabled);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            changeTextAlignment("justify-center");
        });

        justify.setOnClickListener(v -> {
            justify.setBackgroundResource(R.drawable.bg_image_enabled);
            justifyCenter.setBackgroundResource(R.drawable.bg_image_gray);
            justifyLeft.setBackgroundResource(R.drawable.bg_image_gray);
            changeTextAlignment("justify");
        });

        smallHeight.setOnClickListener(v -> {
            smallHeight.setBackgroundResource(R.drawable.bg_image_enabled);
            mediumHeight.setBackgroundResource(R.drawable.bg_image_gray);
            largeHeight.setBackgroundResource(R.drawable.bg_image_gray);
            changeLineHeight("line-height-small");
        });

        mediumHeight.setOnClickListener(v -> {
            smallHeight.setBackgroundResource(R.drawable.bg_image_gray);
            mediumHeight.setBackgroundResource(R.drawable.bg_image_enabled);
            largeHeight.setBackgroundResource(R.drawable.bg_image_gray);
            changeLineHeight("line-height-medium");
        });

        largeHeight.setOnClickListener(v -> {
            smallHeight.setBackgroundResource(R.drawable.bg_image_gray);
            mediumHeight.setBackgroundResource(R.drawable.bg_image_gray);
            largeHeight.setBackgroundResource(R.drawable.bg_image_enabled);
            changeLineHeight("line-height-large");
        });
    }

    /**
     * Runs the page's updateFontSize function through a javascript: URL, with the size passed as a
     * quoted string such as '16'.
     */
    public void updateFont(int textSize) {
        mWebView.loadUrl("javascript: updateFontSize('" + textSize + "');");
    }

    /**
     * Same javascript: URL pattern, calling changeTheme with one of white, night or sepia.
     */
    public void changeBgColor(String theme) {
        mWebView.loadUrl("javascript: changeTheme('" + theme + "');");
    }

    public void changeLineHeight(String height) {
        mWebView.loadUrl("javascript: changeLineHeight('" + height + "');");
    }

    public void changeTextAlignment(String alignment) {
        mWebView.loadUrl("javascript: changeTextAlignment('" + alignment + "');");
    }

    /**
     * Hides the panel only if it exists and is visible, so calling it before the first inflate
     * does nothing.
     */
    private void hideSettingsPopup() {
        if (settingsView != null && settingsView.getVisibility() == View.VISIBLE)
            settingsView.setVisibility(View.GONE);
    }


    /**
     * Sends OPEN_COURSE_ITEM on the local broadcast manager with the current item id and "next" or
     * "prev". ENABLE_NEXT_ITEM tells the receiver whether the following item may be unlocked.
     * Callers send this before finishing the screen.
     */
    private void openCourseItem(String currentItemId, String action, boolean completed) {
        Intent openItem = new Intent("OPEN_COURSE_ITEM");
        openItem.putExtra("CURRENT_ITEM_ID", currentItemId);
        openItem.putExtra("ACTION", action);
        openItem.putExtra("ENABLE_NEXT_ITEM", completed);
        LocalBroadcastManager.getInstance(WebviewActivity.this).sendBroadcast(openItem);
    }

    /**
     * When this is the only activity in the task, the home screen is started on the default
     * landing tab before the normal back handling, so leaving this screen does not exit the app.
     */
    @Override
    public void onBackPressed() {

        if (isCourse)
            stopTimerTask();

        if (Utility.isLastActivityInStack(this)) {
            Intent mainActivity = new Intent(this, HomeScreenActivity.class);
            String tabName = Utility.getDefaultLandingTab(this);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.putExtra("GO_TO_TAB", tabName);
            startActivity(mainActivity);
        }
        super.onBackPressed();
    }

    /**
     * Posts the partial minute before stopping the timer, so time since the last tick is kept. It
     * also clears the keep-screen-on flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isCourse) {
            updateTimeOnPause();
            stopTimerTask();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Restarts the timer each time the screen returns, which matches the stop in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isCourse)
            startTimer();
    }

    /**
     * Stops the timer before teardown so no further ticks post time for a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (isCourse)
            stopTimerTask();
        super.onDestroy();
    }

    /**
     * Intercepts image and asset requests under the API host, routes most article and activity
     * links outside the WebView, and hides the progress bar when a page finishes.
     */
    private class CourseWebViewClient extends WebViewClient {

        /**
         * The string overload serves older WebView versions, and the request overload below
         * applies the same rule. The prefix is the API root with "/readerapi/" removed. URLs under
         * that prefix containing "images" or "assets" go to loadResourceByUrl, except for SCORM
         * items.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (url.startsWith(ApiClient.getApiRoot().replace("/readerapi/", ""))) {
                if (mItemType.equals("scorm"))
                    return super.shouldInterceptRequest(view, url);

                if (url.contains("images") || url.contains("assets")) {
                    return loadResourceByUrl(url);
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (url.startsWith(ApiClient.getApiRoot().replace("/readerapi/", ""))) {
                if (mItemType.equals("scorm"))
                    return super.shouldInterceptRequest(view, request);

                if (url.contains("images") || url.contains("assets")) {
                    return loadResourceByUrl(request.getUrl().toString());
                }
            }

            return super.shouldInterceptRequest(view, request);
        }


        /**
         * Downloaded courses decode the URL and ask the decrypt manager for the image named by its
         * last path segment; a failure returns null, so the WebView loads the URL normally. Online
         * courses rebuild the URL from "articles" onward under the API root with auth query
         * parameters and fetch it.
         */
        private WebResourceResponse loadResourceByUrl(String url) {
            if (isDownloaded) {
                try {
                    String decodedUrl = URLDecoder.decode(url, "UTF-8");
                    // The last path segment after decoding names the image; for example,
                    // ".../images/fig%201.png" yields "fig 1.png".
                    String imageName = decodedUrl.substring(decodedUrl.lastIndexOf('/') + 1);
                    return mCourseDecryptManager.getImageResponseByImageName(decodedUrl, mItemId, imageName);
                } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {

                String requestUrl = null;

                // Only URLs containing "articles" get a request URL built; the auth token, user id
                // and org id are appended as query parameters.
                if (url.contains("articles"))
                    requestUrl = ApiClient.getApiRoot() + url.substring(url.indexOf("articles")) +
                            "?authToken=" + mApp.getSessionId() +
                            "&userId=" + mApp.getUserId_2() +
                            "&orgId=" + mApp.getOrgId();


                HttpURLConnection urlConnection = null;
                try {
                    URL uri = new URL(requestUrl);
                    urlConnection = (HttpURLConnection) uri.openConnection();
                    // A five-second connect timeout limits how long the page waits on a slow
                    // resource before falling back to null.
                    urlConnection.setConnectTimeout(5 * 1000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
                    urlConnection.connect();
                    InputStream in = urlConnection.getInputStream();
                    int responseCode = urlConnection.getResponseCode();
                    // On status 200, the open stream is handed to the WebView to read, so this
                    // path returns without disconnecting. The MIME type is derived from the
                    // request URL.
                    if (responseCode == 200) {
                        return new WebResourceResponse(Utility.getMimeType(requestUrl), "UTF-8", in);
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
                return null;
            }
        }


        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (mItemType.equals("link") || mItemType.equals("scorm")) {
                return false;
            } else if (isActivity()) {
                if (url.startsWith(ApiClient.getApiRoot() + "/courses/mobile/")) {
                    return false;
                } else {
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(launchIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } else {
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Utility.openInApp(WebviewActivity.this, url);
                    return true;
                }
                if (!url.startsWith("https://") && !url.startsWith("http://")) {
                    url = "http://" + url;
                }

                // URLs containing "zoom" are sent to the Chrome package first. If that package is
                // missing, the package restriction is removed and any matching app may handle the
                // URL.
                if (url.contains("zoom")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        startActivity(intent);
                    }
                } else {
                    // Builds whose packageName resource contains "sampleclient", or devices
                    // without custom tab support, open the link in NewsLinkActivity instead of a
                    // custom tab.
                    String packageName = WebviewActivity.this.getResources().getString(R.string.packageName);
                    CustomTabsIntent customTabsIntent = Utility.getChromeCustomTab(WebviewActivity.this);
                    if (packageName.contains("sampleclient") || customTabsIntent == null) {
                        startNewsLinkActivity(url);
                    } else {
                        customTabsIntent.launchUrl(WebviewActivity.this, Uri.parse(url));
                    }
                }
                return true;
            }
        }


        /**
         * Pages are assumed loaded once the WebView reports them finished, and the progress bar is
         * hidden then.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the URL in the in-app NewsLinkActivity under this screen's title, with the same slide
     * animation as the discussion screen.
     */
    void startNewsLinkActivity(String url) {
        Intent intent = new Intent(WebviewActivity.this, NewsLinkActivity.class);
        intent.putExtra("TITLE", pageTitle);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    // Escapes a value for use inside a single-quoted JavaScript string in an inline script
    private static String escapeJsString(String value) {
        // A null value becomes the text null inside the caller's quotes, so the script sees the
        // string 'null'. Backslashes are doubled first so the backslashes added for quotes are not
        // doubled again. For example, O'Neil becomes O\'Neil, and "<" becomes \x3C so a value
        // cannot close the inline script element.
        if (value == null) {
            return "null";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
    }

    /**
     * Fetches or decrypts an item's content off the main thread and leaves the result in html. The
     * returned string picks the onPostExecute branch: true, false, not_availabe or no_data.
     */
    private class getActivityHtml extends AsyncTask<String, Void, String> {

        /**
         * These are written in doInBackground and read in onPostExecute; AsyncTask makes those
         * writes visible to the main thread.
         */
        String html, startDate, endDate;

        @SuppressLint("WrongThread")
        @Override
        protected String doInBackground(String... params) {

            String activityJson = "";
            // Online items fetch from the URL built in onCreate. A failed request keeps the
            // default status code, which leads to false.
            if (!isDownloaded) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<>();
                // Sample requests go to the preview endpoint without the apiVersion parameter.
                if (!isSample) {
                    inputMap.put("apiVersion", "2");
                }
                try {
                    String uriPath = params[0];
                    serviceResponse = ApiClient.doGetRequest(uriPath, inputMap);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (serviceResponse.getStatusCode() == 200) {
                    // Sample responses are used as content directly, without the JSON wrapper that
                    // normal responses have.
                    if (isSample) {
                        if (mItemType.equals("link")) {
                            html = serviceResponse.getResponse();
                            return "true";
                        }
                        activityJson = serviceResponse.getResponse();

                    } else {
                        try {

                            JSONObject jsonObject;
                            jsonObject = new JSONObject(serviceResponse.getResponse());
                            // A timebased item reported unavailable stops here, with its start and
                            // end times formatted for the alert. A missing isAvailable field
                            // counts as available.
                            if (jsonObject.has("galridex:availability") && jsonObject.getString("galridex:availability").equalsIgnoreCase("timebased")
                                    && !jsonObject.optBoolean("galridex:isAvailable", true)) {
                                startDate = Utility.getDate(jsonObject.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                endDate = Utility.getDate(jsonObject.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                return "not_availabe";
                            }

                            activityJson = jsonObject.optString("galridex:content", "");
                            printFlag = jsonObject.optBoolean("galridex:allowPrint", false);

                            // For links, the content field is the link target and is returned as
                            // html without building a page.
                            if (mItemType.equals("link")) {
                                html = activityJson;
                                return "true";
                            }

                        } catch (JSONException e) {
                            return "false";
                        }
                    }
                } else {
                    return "false";
                }
            } else {
                // The downloaded-books base path decides how the course folder is found. A content
                // URI is opened as a DocumentFile tree, a file path is used directly, and anything
                // else becomes basePath/userId/courseId. In the first two cases an entry named
                // exactly by the course id is preferred; otherwise the first entry whose name
                // contains it is used.
                try {
                    String albumFilePath;
                    String basePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
                    if (basePath.startsWith("content")) {
                        Uri uri = Uri.parse(basePath);
                        DocumentFile rootDocumentFile = DocumentFile.fromTreeUri(WebviewActivity.this, uri);
                        DocumentFile pickedDir = rootDocumentFile.findFile(mCourseId);
                        if (pickedDir == null) {
                            DocumentFile[] files = rootDocumentFile.listFiles();
                            if (files != null) {
                                for (DocumentFile file : files) {
                                    String fileName = file.getName();
                                    if (fileName.contains(mCourseId)) {
                                        pickedDir = rootDocumentFile.findFile(file.getName());
                                        break;
                                    }
                                }
                            }
                        }

                        mCourseDecryptManager = CourseDecryptManager.getInstance(WebviewActivity.this, mCourseId, pickedDir);

                    } else if (basePath.startsWith("file")) {
                        albumFilePath = basePath + File.separator + mCourseId;
                        File courseDir = new File(albumFilePath);
                        if (!courseDir.exists()) {
                            File file = new File(basePath);
                            File[] files = file.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    String fn = f.getName();
                                    // For example, with course id 123, a folder named 123_v2 is
                                    // picked when no folder is named exactly 123.
                                    if (fn.contains(mCourseId)) {
                                        albumFilePath = basePath + File.separator + fn;
                                        break;
                                    }
                                }
                            }
                        }
                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, albumFilePath);
                    } else {
                        albumFilePath = mPrefs.getDownloadedBooksBasePath(mCourseType) + File.separator +
                                mApp.getUserId_2() + File.separator + mCourseId;

                        mCourseDecryptManager = CourseDecryptManager.getInstance(mCourseId, albumFilePath);
                    }

                    // The item's JSON holds its content under galridex:resource and then
                    // galridex:content. Any exception in this branch leaves activityJson empty,
                    // which turns into no_data below.
                    String resourceString = mCourseDecryptManager.getJsonById(mItemId);
                    JSONObject jsonObject = new JSONObject(resourceString);
                    JSONObject resourceObj = jsonObject.getJSONObject("galridex:resource");
                    activityJson = resourceObj.getString("galridex:content");
                    if (mItemType.equals("link")) {
                        html = activityJson;
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activityJson = "";
                }
            }

            // Empty content from any source ends here with no_data, before any page is assembled.
            if (activityJson.isEmpty())
                return "no_data";

            // Each user field passes through escapeJsString before being embedded as a
            // single-quoted literal in the SPUSER object that the page scripts read.
            String userInfo = "\n" +
                    "<script>var SPUSER = {" +
                    "name: '" + escapeJsString(mPrefs.getUserInfoByStringKey("fname")) + "'," +
                    "type: '" + escapeJsString(mPrefs.getUserInfoByStringKey("type")) + "'," +
                    "segment: '" + escapeJsString(mPrefs.getUserInfoByStringKey("segment")) + "'," +
                    " email: '" + escapeJsString(mPrefs.getUseremailWithoutAlias()) + "'" +
                    "};</script>";

            StringBuilder mathJaxStringBuilder = new StringBuilder();
            String mathJaxHtml = "";

            StringBuilder jqueryStringBuilder = new StringBuilder();
            String jqueryHtml = "";

            StringBuilder builder = new StringBuilder();

            String css = "";


            // A failure while reading one raw resource skips all the following ones
            try {
                Resources res = getResources();

                // Each raw file is read into a buffer sized by available(), and the script files
                // are wrapped in script elements while the CSS is wrapped in a style element.
                InputStream in_s = res.openRawResource(R.raw.course_activity_js);
                byte[] b1 = new byte[in_s.available()];
                in_s.read(b1);
                builder.append("\n" +
                        "<script type=\"text/javascript\">\n");
                builder.append(new String(b1));
                builder.append("\n" +
                        "</script>\n");
                in_s.close();

                in_s = res.openRawResource(R.raw.jquery_min);
                b1 = new byte[in_s.available()];
                in_s.read(b1);
                jqueryStringBuilder.append("\n" +
                        "<script type=\"text/javascript\">\n");
                jqueryStringBuilder.append(new String(b1));
                jqueryStringBuilder.append("\n" +
                        "</script>\n");
                jqueryHtml = jqueryStringBuilder.toString();
                in_s.close();

                InputStream in_s1 = res.openRawResource(R.raw.mathjax);
                byte[] b = new byte[in_s1.available()];
                in_s1.read(b);
                mathJaxStringBuilder.append("\n" +
                        "<script type=\"text/javascript\">\n");
                mathJaxStringBuilder.append(new String(b));
                mathJaxStringBuilder.append("\n" +
                        "</script>\n");
                mathJaxHtml = mathJaxStringBuilder.toString();
                in_s1.close();

                InputStream in_s2 = res.openRawResource(R.raw.course_activity_css);
                byte[] b2 = new byte[in_s2.available()];
                in_s2.read(b2);
                css += "<style type=\"text/css\">\n\n" + new String(b2) + "\n\n</style>";
                in_s2.close();
                // The regex matches a backslash followed by a double quote, so a CSS fragment such
                // as content:\"x\" becomes content:&quot;x&quot;.
                css = css.replaceAll("\\\\\"", "&quot;");

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both pages share the same head: CSS, jQuery, the course script, SPUSER and the
            // MathJax loader from assets, with the inline MathJax resource placed at the end of
            // the body. Activities also wrap the content in a form with a Submit button whose
            // data-id is the item id.
            if (isActivity()) {
                html = "<html>" +
                        " <head>\n" +
                        "\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/" +
                        " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                        css + "\n" +
                        jqueryHtml +
                        builder.toString() +
                        userInfo +
                        "\n\n" +
                        "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n" +
                        "\n" +
                        "\n" +
                        "</head>" +
                        "<body>" +
                        "<form>" +
                        "<div id=\"articleHtml\">" +
                        activityJson +
                        "</div>\n" +
                        "<div style=\"text-align:center\"><button id=\"submitBtn\" class=\"btn\" data-id='" + mItemId + "'>Submit</button></div>" +
                        "</form>" +
                        mathJaxHtml +
                        "</body></html>";
            } else {
                html = "<html>" +
                        " <head>\n" +
                        "\n" +
                        "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no, initial-scale=1\"/" +
                        " http-equiv=\"Content-type\" value=\"text/html; charset=utf-8\">\n" +
                        css + "\n" +
                        jqueryHtml +
                        builder.toString() +
                        userInfo +
                        "\n\n" +
                        "<script type=\"text/javascript\" src=\"file:///android_asset/mathjax/MathJax.js?config=TeX-AMS-MML_HTMLorMML\"></script>\n" +
                        "\n" +
                        "\n" +
                        "</head>" +
                        "<body>" +
                        "<div id=\"articleHtml\">" +
                        activityJson +
                        "</div>" +
                        mathJaxHtml +
                        "</body></html>";
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            switch (result) {
                case "true":

                    // The print item depends on printFlag, which was set off-thread, so the menu
                    // is prepared again to show it.
                    if (printFlag)
                        invalidateOptionsMenu();

                    // An already completed link opens straight away. Otherwise CompleteItemTask
                    // marks it complete first and opens it only on success.
                    if (mItemType.equals("link")) {

                        if (isAlreadyCompleted) {
                            startChromeCustomTab(html);
                        } else {
                            new CompleteItemTask(html).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    } else {
                        // Using the API root as the base URL makes relative image and asset paths
                        // resolve under the API host, where CourseWebViewClient intercepts them.
                        mWebView.loadDataWithBaseURL(ApiClient.getApiRoot(), html, "text/html", "UTF-8", null);
                    }
                    break;
                case "false":
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;
                // The alert shows the availability window. Its OK button closes the screen, while
                // cancelling with back dismisses only the dialog.
                case "not_availabe":
                    mProgressBar.setVisibility(View.GONE);
                    String notAvailabeError = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WebviewActivity.this);
                    alertDialogBuilder.setMessage(notAvailabeError)
                            .setCancelable(true)
                            .setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (di, i) -> {
                                di.dismiss();
                                finish();
                            });

                    alertDialogBuilder.show();
                    break;
                case "no_data":
                    mProgressBar.setVisibility(View.GONE);
                    Toast.makeText(WebviewActivity.this, mApp.getSpString(R.string.no_data_found, "no_data_found"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private static class WebviewJSHandler {
        @JavascriptInterface
        public void submitFormData(String activityId, String dataToSend) {


        }
    }

    /**
     * Called by the activity page through FormJsInterface after it saves form data. Setting
     * isActivityDataSaved makes a later Next send ENABLE_NEXT_ITEM as true.
     */
    private class FormJSHandler {
        @JavascriptInterface
        public void onSubmit() {
            Toast.makeText(WebviewActivity.this, mApp.getSpString(R.string.data_saved_successfully, "data_saved_successfully"), Toast.LENGTH_SHORT).show();
            isActivityDataSaved = true;
        }
    }

    /**
     * Marks a link item completed with zero time and then opens the link; uri holds the link
     * target from getActivityHtml. The result is no_internet, false on a failed request or bad
     * JSON, or true when the server answered.
     */
    private class CompleteItemTask extends AsyncTask<Void, Void, String> {
        String uri = "";
        String message;

        public CompleteItemTask(String uri) {
            this.uri = uri;
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (!Utility.isInternetConnected(WebviewActivity.this))
                return "no_internet";

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("time", "0");

            try {
                String uriPath = "courses/" + mCourseId + "/items/" + mItemId + "/completed";
                serviceResponse = ApiClient.doPostRequest(uriPath, inputMap);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {

                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // A false response flag means the server refused completion, and its message
                    // is shown through onError instead of opening the link.
                    isCompleted = jsonObject.getBoolean("response");
                    if (!isCompleted) {
                        message = jsonObject.getString("message");
                    }
                    return "true";

                } catch (JSONException e) {
                    return "false";
                }
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equalsIgnoreCase("true")) {
                if (isCompleted) {
                    mPrefs.enableCourseItem(mCourseId, mItemId);
                    startChromeCustomTab(uri);
                } else {
                    onError(message);
                }

            } else if (result.equalsIgnoreCase("no_internet")) {
                noInternetConnection();
            } else {
                onError(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
            }

        }
    }

    /**
     * Requests the runtime permission only when it is not already granted. When the system says a
     * rationale should be shown, only a toast appears and no request is made.
     */
    public void askForPermission(String origin, String permission, int requestCode) {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                Toast.makeText(WebviewActivity.this, "shouldShowRequestPermissionRationale", Toast.LENGTH_LONG).show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(WebviewActivity.this, new String[]{permission}, requestCode);


            }
        }
    }


    /********************************************* Complete Item Callback ***********************************************************/

    @Override
    public void showProgress() {
        // Called by ItemCompleteTask while completion is in flight; the onCompleted, onError and
        // noInternetConnection callbacks below hide the bar again.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Results whose itemId differs from this screen's item, compared case-insensitively, are
     * ignored. Otherwise the item is marked complete and enabled locally, "next" is broadcast with
     * ENABLE_NEXT_ITEM true, and the screen closes.
     */
    @Override
    public void onCompleted(String courseId, String itemId) {
        if (!itemId.equalsIgnoreCase(mItemId))
            return;

        mProgressBar.setVisibility(View.GONE);
        isCompleted = true;
        mPrefs.enableCourseItem(mCourseId, mItemId);
        openCourseItem(mItemId, "next", true);
        finish();
    }

    /**
     * Used both by ItemCompleteTask and by CompleteItemTask; the screen stays open so the user can
     * retry.
     */
    @Override
    public void onError(String message) {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void noInternetConnection() {
        mProgressBar.setVisibility(View.GONE);
        Toast.makeText(this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }


    /****************************************************** Get Discussion Count ***********************************************************/

    private void getDiscussionCountInBackground() {

        // Asks the organization activity feed for one entry filtered to this course and item, and
        // reads only its total field as the discussion count. Any failure returns null, which
        // keeps the previous count and skips the menu refresh.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("limit", "1");
                inputMap.put("skip", "0");
                inputMap.put("courseId", mCourseId);
                inputMap.put("courseItemId", mItemId);
                try {
                    String uriPath = "activities/organization/" + mApp.getOrgId();
                    serviceResponse = ApiClient.doGetRequest(uriPath, inputMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        // A response without total counts as zero, which hides the badge.
                        discussionCount = jsonObject.optInt("total", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }

                return "true";
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (result != null && result.equalsIgnoreCase("true")) {
                    invalidateOptionsMenu();
                }
            }
        }.execute(null, null, null);


    }


    /***********************************************************Chrome Tab**********************************************************************************/

    void startChromeCustomTab(String uri) {
        // Opens the link in a custom tab whose bottom bar, built by CustomTabsBottomBarManager,
        // carries the Next label for this course item. Without custom tab support it falls back to
        // NewsLinkActivity. The screen closes in both cases.
        String nextItemLabel = mApp.getSpString(R.string.next_item, "next_item");
        CustomTabsIntent customTabsIntent = CustomTabsBottomBarManager.getChromeCustomTab(this, mCourseId, mItemId, true, nextItemLabel, isSample);
        if (customTabsIntent != null)
            customTabsIntent.launchUrl(WebviewActivity.this, Uri.parse(uri));
        else
            startNewsLinkActivity(uri);
        finish();
    }

}
