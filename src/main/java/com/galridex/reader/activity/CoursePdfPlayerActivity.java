/*
 * Plays one course PDF item and tracks the time the learner spends on it. onCreate reads the
 * item's path, password and flags from the launching Intent and loads the document into a PDFView,
 * from a file path or from a content URI. It wires the seek bar, page label, watermark and
 * bookmark icon to the viewer's page-change callback. A Timer started in onResume reports reading
 * time each minute, and onPause reports the remainder since the last tick; both go to the server,
 * or to SessionUtility when offline. Bookmarks, the discussion count and download URLs are fetched
 * and changed through AsyncTasks, whose results update a map of bookmarks keyed by one-based page
 * number.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.fragments.MyPdfBookmarks;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives ItemCompleteTask callbacks through ItemCompleteListener: showProgress,
 * onCompleted, onError and noInternetConnection.
 */
public class CoursePdfPlayerActivity extends AppCompatActivity implements ItemCompleteListener {

    private PDFView pdfView;
    private String mFinalBookPath = "";
    /**
     * PDF password from the Intent or from CourseDecryptManager; it is not applied when the file
     * path contains "open_book".
     */
    String pass = "";
    String mTitle = "";
    /**
     * Completion state passed in by the caller. It decides whether the next button only navigates
     * or first marks the item complete.
     */
    private boolean isAlreadyCompleted = false;
    /**
     * Set once this screen has marked the item complete. updateTimeOnPause then stops reporting
     * time for it.
     */
    private boolean isCompleted = false;

    private ItemCompleteTask mItemCompleteTask;
    private boolean allowDiscussions = true;

    /**
     * True while the toolbar and bottom bar are shown. Each tap on the page flips it and runs
     * hide() or show().
     */
    public boolean sIsFullScreen = true;
    public boolean isSample = false;
    public boolean fromNotification = false;

    private TextView mWatermarkTextView;
    private TextView mFixedWatermarkTextView;
    private LinearLayout mBottomContainer;
    private LinearLayout mToolBarContainer;
    private ImageView mBookMarkImage;
    private TextView mPageNumberView;
    private ProgressBar mProgressBar;
    private AppCompatSeekBar mSeekBar;
    private String mCourseType;
    /**
     * allowWaterMark shows the moving phone/email watermark. allowFixedWaterMark shows the
     * referCode label on every fifth page.
     */
    private boolean isItemDownloadable = false, allowWaterMark = false, allowFixedWaterMark = false;
    private String mItemId = "";
    private SessionUtility mPrefs;
    private String mCourseId = "";
    private int discussionCount = 0;
    private MenuItem mBookMarkMenuItem;
    private boolean isBookmarkSupport = true;
    /**
     * Set when the screen is opened from the bookmarks list, so that changing a bookmark here
     * raises MyPdfBookmarks.reloadBookmarksFlag.
     */
    private boolean fromBookmarkPage = false;


    private AddBookMark mAddBookMark;
    private RemoveBookMark mRemoveBookMark;

    private boolean isDownloaded;

    Timer timer;
    TimerTask timerTask;

    /**
     * One-based page number. The PDF viewer, the seek bar and the saved state all use zero-based
     * pages, so they add or subtract one on the way in and out.
     */
    private int mCurrentPage = 1;
    /**
     * Bookmarks keyed by one-based page number. It stays null until LoadBookMarkData or
     * AddBookMark creates it.
     */
    private Map<Integer, BookmarkEntity> mBookMarks;

    private ApplicationLevel mApp;

    /**
     * Start of the interval not yet reported to the server. startTimer, each timer tick and the
     * next-item click reset it.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();

    private ViewStub mAddBookmarkStub;
    /**
     * Holds the inflated bookmark-note panel. A ViewStub can be inflated only once, so later
     * openings reuse this view.
     */
    private View mAddBookmarkView;

    /**
     * Controls whether the print/share menu item is visible.
     */
    private boolean allowDownload;

    /**
     * Sample items are never timed. For other items this starts a fresh Timer, so onResume and
     * onPause must stay paired to avoid stacking timers.
     */
    public void startTimer() {
        if (isSample) {
            return;
        }
        timer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        initializeTimerTask();
        // The first report comes one minute after resume, then one each minute. Time before the
        // first tick is covered by updateTimeOnPause.
        timer.schedule(timerTask, 60000, 60000);  // adding 1 * 60(sec) * 1000 (milli)
    }

    public void stopTimerTask() {
        if (isSample) {
            return;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs from onPause, before the timer is cancelled. It reports the seconds since the last tick
     * or resume, not yet counted by the minute ticks. For example, a pause 25 seconds after the
     * last tick reports 25.
     */
    private void updateTimeOnPause() {
        if (isSample || isCompleted) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                long currentTimeStamp = System.currentTimeMillis();
                long difference = currentTimeStamp - mostRecentTimeStamp;
                // Integer division drops partial seconds, so 1999 ms counts as 1 second.
                int seconds = (int) (difference / 1000);
                updateTimeInBackground(seconds);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Runs on a worker thread, from a Timer tick or from the pause task. Offline, the seconds are
     * added to local course progress, and to session analytics too for non-sample items. Online,
     * they are posted to the course time endpoint, and a failed request is only logged.
     */
    private void updateTimeInBackground(int seconds) {
        if (!Utility.isInternetConnected(this)) {
            // Offline time is kept in SessionUtility.
            mPrefs.updateCourseProgress(mCourseId, mItemId, (long) seconds);

            if (!isSample) {
                mPrefs.updateCourseAnalyticsSessionTime(mCourseId, (long) seconds);
            }
        } else {
            // Each call builds its own map, since ticks and pauses report from different threads.
            Map<String, String> inputMap = new HashMap<>();
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(seconds));
            inputMap.put("apiVersion", "2");
            try {
                // The course id goes into the path and the item id and seconds into the body.
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new task for each startTimer call, because a cancelled TimerTask cannot be
     * scheduled again.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Called every 60 seconds while the timer runs
                runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());
                // Always reports a whole minute, matching the 60-second period. The timestamp
                // reset above moves the pause measurement to this tick so no second is counted
                // twice.
                updateTimeInBackground(60);
            }
        };
    }

    /**
     * Called at load and on every page change. It moves the floating watermark to a new random
     * spot and shows the fixed label only on pages 1, 6, 11 and so on.
     */
    public void showWaterMark() {
        if (allowWaterMark) {
            Random r = new Random();
            Resources system = this.getResources();
            DisplayMetrics dm = system.getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            // Despite the name, this is two thirds of the width. On a 1080-pixel-wide screen it is
            // 720, so the left margin falls in 0 to 719.
            int halfScreenWidth = ((screenWidth * 2) / 3);
            int min = 0;
            int max = halfScreenWidth;
            // The vertical range starts 22% down the screen. On a 2000-pixel-tall screen, min is
            // 440 and nextInt(1560) gives 0 to 1559. Math.max raises any value under 440 to 440,
            // so the top margin lies in 440 to 1559.
            int marginLeft = r.nextInt(max - min);


            max = dm.heightPixels;
            min = dm.heightPixels * 22 / 100;
            int marginTop = Math.max(r.nextInt(max - min), min);

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp.setMargins(marginLeft, marginTop, 0, 0);

            mWatermarkTextView.setLayoutParams(rlp);
            mWatermarkTextView.setVisibility(View.VISIBLE);
        }
        // mCurrentPage is one-based, so this matches pages 1, 6, 11 and so on. It relies on
        // updatePageNumView having set mCurrentPage first.
        if (allowFixedWaterMark && mCurrentPage % 5 == 1) {
            mFixedWatermarkTextView.setVisibility(View.VISIBLE);
        } else {
            mFixedWatermarkTextView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the viewer's zero-based page. onCreate adds one when it restores it.
        if (pdfView != null)
            savedInstanceState.putInt("current_page", pdfView.getCurrentPage());
    }


    /**
     * Reads the launch extras, sets the window flags and labels, picks a password and path, then
     * loads the PDF with its callbacks. When ERROR_MESSAGE is present it stops after showing a
     * dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);

        // FLAG_SECURE blocks screenshots and screen recording of this window when the application
        // setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_course_pdf_player);

        Intent intent = getIntent();
        // Bookmark support needs both the caller's opt-in and a live connection (checked below),
        // because every bookmark operation is a server call.
        isBookmarkSupport = intent.getBooleanExtra("BOOKMARK_SUPPORT", false);
        mItemId = intent.getStringExtra("ITEM_ID");
        mCourseId = intent.getStringExtra("COURSE_ID");
        isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
        isSample = intent.getBooleanExtra("IS_SAMPLE", false);
        allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", false);
        fromBookmarkPage = intent.getBooleanExtra("FROM_BOOKMARKS", false);
        // Org-level setting, so it applies whatever the Intent says.
        allowFixedWaterMark = mPrefs.getBooleanFromOrgByTag("pdfFixedWatermark", false);

        // A one-based page to open at, as used by the bookmark list. A restored state below takes
        // precedence over it.
        if (intent.hasExtra("GO_TO_PAGE")) {
            mCurrentPage = intent.getIntExtra("GO_TO_PAGE", 1);
        }

        if (!Utility.isInternetConnected(this)) {
            isBookmarkSupport = false;
        }

        // Starts the fetch before the viewer loads. LoadBookMarkData then syncs the icon if the
        // page count already allows it; otherwise the next page change does it.
        if (isBookmarkSupport) {
            loadBookMarkdata();
        }


        pdfView = findViewById(R.id.pdfView);

        View seperatorView = findViewById(R.id.view_seperator);

        TextView nextItemLabel = findViewById(R.id.next_item_label);
        TextView prevItemLabel = findViewById(R.id.prev_item_label);

        mWatermarkTextView = findViewById(R.id.water_mark_text_view);
        mFixedWatermarkTextView = findViewById(R.id.fixed_water_mark_text_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        mBottomContainer = findViewById(R.id.bottom_container);
        mToolBarContainer = findViewById(R.id.toolbar_container);
        mBookMarkImage = findViewById(R.id.bookmark_image);
        mSeekBar = findViewById(R.id.pdf_reader_seek_bar);
        mProgressBar = findViewById(R.id.progress_bar);
        mPageNumberView = findViewById(R.id.pageNumber);
        // The page label stays hidden until show() runs, so the first tap hides the bars without a
        // label flash.
        mPageNumberView.setVisibility(View.INVISIBLE);
        mAddBookmarkStub = findViewById(R.id.stub_notes);

        mFixedWatermarkTextView.setVisibility(View.GONE);
        mFixedWatermarkTextView.setText(mPrefs.getUserInfoByStringKey("referCode"));

        // Restoring after recreation: the saved zero-based page 4 becomes mCurrentPage 5, and
        // defaultPage later uses 5 - 1.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt("current_page") + 1;
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Discussions stay enabled unless the extra is present and false.
        if (intent.hasExtra("ALLOW_DISCUSSION")) {
            allowDiscussions = intent.getBooleanExtra("ALLOW_DISCUSSION", true);
        }

        if (intent.hasExtra("FROM_NOTIFICATION")) {
            fromNotification = true;
        }

        mCourseType = intent.getStringExtra("COURSE_TYPE");

        String index = intent.getStringExtra("INDEX");

        isAlreadyCompleted = intent.getBooleanExtra("IS_COMPLETED", false);

        // The same condition decides the click behaviour below: completed, sample and SD-card
        // items only navigate, while others are marked complete first.
        if (isAlreadyCompleted || isSample || Utility.isSdCardBasedCourse(mCourseType)) {
            nextItemLabel.setText(mApp.getSpString(R.string.next_item, "next_item"));
        } else {
            nextItemLabel.setText(mApp.getSpString(R.string.complete_and_continue, "complete_and_continue"));
        }

        prevItemLabel.setText(mApp.getSpString(R.string.prev_item, "prev_item"));

        // On the first item of the course the previous link and its separator are hidden.
        if (index.equals("first")) {
            prevItemLabel.setVisibility(View.GONE);
            seperatorView.setVisibility(View.GONE);
        }

        // Navigation items broadcast "next" and close this screen; when opened from a notification
        // they go back instead. A completion sends the time since the last report with the
        // completion request.
        nextItemLabel.setOnClickListener(v -> {
            if (isAlreadyCompleted || isSample || Utility.isSdCardBasedCourse(mCourseType)) {
                if (fromNotification) {
                    onBackPressed();
                } else {
                    openCourseItem(mItemId, "next", false);
                    stopTimerTask();
                    finish();
                }
            } else {
                long currentTimeDifference = System.currentTimeMillis() - mostRecentTimeStamp;
                mostRecentTimeStamp = System.currentTimeMillis();
                long seconds = currentTimeDifference / 1000;
                // Online, completion goes through ItemCompleteTask. Any earlier task is cancelled
                // first so only one request runs, and the result returns through onCompleted,
                // onError or noInternetConnection.
                if (Utility.isInternetConnected(this)) {
                    if (mItemCompleteTask != null) {
                        mItemCompleteTask.cancel(true);
                    }
                    mItemCompleteTask = new ItemCompleteTask(this, this, mCourseId, mItemId, seconds);
                    mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline, the item is enabled locally with its seconds and the next item is
                    // unlocked through the broadcast flag. isCompleted stops onPause from
                    // reporting the same time again.
                    isCompleted = true;
                    stopTimerTask();
                    mPrefs.enableCourseItem(mCourseId, mItemId, (int) seconds, true);
                    openCourseItem(mItemId, "next", true);
                    finish();
                }
            }
        });

        // Leaving by the previous link stops the timer before finish. onPause still reports the
        // last partial interval.
        prevItemLabel.setOnClickListener(v -> {
            if (fromNotification) {
                onBackPressed();
            } else {
                openCourseItem(mItemId, "prev", false);
                stopTimerTask();
                finish();
            }
        });


        // Falls back to a fixed grey when the organisation sets no watermark colour.
        String wColor = mPrefs.getOrganizationInfoByString("pdfWatermarkColor");
        if (wColor.isEmpty()) {
            wColor = "#5d5d5d";
        }
        // A caller-supplied error replaces the player. The return skips the PDF load, the seek bar
        // wiring and the discussion fetch, and OK leaves the screen.
        if (intent.hasExtra("ERROR_MESSAGE")) {
            String errorMessage = intent.getStringExtra("ERROR_MESSAGE");
            new AlertDialog.Builder(this).setMessage(errorMessage).setCancelable(true).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (di, which) -> {
                di.dismiss();
                onBackPressed();
            }).show();
            return;
        }

        // The watermark is shown only to a logged-in user: the email alone, or the phone and email
        // on two lines when a phone is stored.
        if (mPrefs.isLoggedIn()) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            if (phone.isEmpty()) {
                mWatermarkTextView.setText(mPrefs.getUseremailWithoutAlias());
            } else {
                String s = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
                mWatermarkTextView.setText(Html.fromHtml(s));
            }
            mWatermarkTextView.setTextColor(Color.parseColor(wColor));
            showWaterMark();
        }

        mTitle = intent.getStringExtra("TITLE");
        getSupportActionBar().setTitle(mTitle);

        if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
            isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false);
        }

        // From a notification, an empty PASS means the caller had no item details. The password,
        // download permission and file path are then looked up by item id from the course's
        // decrypt manager.
        if (fromNotification) {
            pass = intent.getStringExtra("PASS");
            if (pass.isEmpty()) {
                CourseDecryptManager decryptManager = CourseDecryptManager.getInstance(mCourseId, intent.getStringExtra("COURSE_PATH"));
                pass = decryptManager.getPdfPasswordById(mItemId);
                allowDownload = decryptManager.isAllowDownLoad(mItemId);
                mFinalBookPath = decryptManager.getPdfFilePathById(mItemId);
            } else {
                mFinalBookPath = intent.getStringExtra("PATH");

                allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);

                // When no path was supplied, it is built as <downloaded books base>/<user
                // id>/<item id>.pdf.
                if (mFinalBookPath.isEmpty()) {
                    mFinalBookPath = mPrefs.getDownloadedBooksBasePath(mCourseType) + "/" + mApp.getUserId_2() + "/" + mItemId + ".pdf";
                }
            }
        } else {
            // Normal launches carry the password, path and download flag directly.
            pass = intent.getStringExtra("PASS");
            mFinalBookPath = intent.getStringExtra("PATH");

            allowDownload = intent.getBooleanExtra("ALLOW_DOWNLOAD", false);
        }


        try {
            //set password
            if (mFinalBookPath.startsWith("content")) {
                // A content URI is read fully into memory through its file descriptor and loaded
                // from bytes. The descriptor and stream are closed when the block ends.
                try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(mFinalBookPath), "rw");
                     FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor())) {
                    // The whole document is read into a byte array here, so memory use grows with
                    // the PDF's size.
                    byte[] bytes = IOUtils.toByteArray(inputStream);
                    // defaultPage is zero-based, hence mCurrentPage - 1. A link with a URI opens
                    // externally; otherwise it jumps to its target page. The seek bar's max is the
                    // last zero-based page and its progress is the zero-based page.
                    pdfView.fromBytes(bytes).password(pass).enableSwipe(true).swipeHorizontal(true).enableDoubletap(true).swipeHorizontal(true).pageSnap(true).autoSpacing(true).pageFling(true).defaultPage(mCurrentPage - 1).enableDoubletap(true).enableAnnotationRendering(true).pageFitPolicy(FitPolicy.WIDTH).linkHandler(linkEvent -> {
                        String uri = linkEvent.getLink().getUri();
                        Integer page = linkEvent.getLink().getDestPageIdx();
                        if (uri != null && !uri.isEmpty()) {
                            handleUri(uri);
                        } else if (page != null) {
                            pdfView.jumpTo(page);
                        }
                    }).onPageChange((page, pageCount) -> {
                        updatePageNumView(page);
                        mSeekBar.setMax(pageCount - 1);
                        mSeekBar.setProgress(page);
                        showWaterMark();
                    }).onTap(e -> {
                        toggleActionBar();
                        return false;
                    }).load();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A plain file path is loaded straight from disk. The password is set only for
                // files outside "open_book" paths.
                PDFView.Configurator config = pdfView.fromFile(new File(mFinalBookPath));
                if (!mFinalBookPath.contains("open_book")) {
                    config.password(pass);
                }
                // Same configuration and callbacks as the content-URI branch. Changes to one
                // should be made to both.
                config.enableSwipe(true).swipeHorizontal(true).enableDoubletap(true).swipeHorizontal(true).pageSnap(true).autoSpacing(true).pageFling(true).defaultPage(mCurrentPage - 1).enableDoubletap(true).enableAnnotationRendering(true).pageFitPolicy(FitPolicy.WIDTH).linkHandler(linkEvent -> {
                    String uri = linkEvent.getLink().getUri();
                    Integer page = linkEvent.getLink().getDestPageIdx();
                    if (uri != null && !uri.isEmpty()) {
                        handleUri(uri);
                    } else if (page != null) {
                        pdfView.jumpTo(page);
                    }
                }).onPageChange((page, pageCount) -> {
                    updatePageNumView(page);
                    mSeekBar.setMax(pageCount - 1);
                    mSeekBar.setProgress(page);
                    showWaterMark();
                }).onTap(e -> {
                    toggleActionBar();
                    return false;
                }).load();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dragging only updates the page label. The viewer jumps once, when the finger lifts, to
        // avoid a jump on every progress step.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress from onPageChange is ignored here, since that callback
                // already updates the label.
                if (fromUser) {
                    updatePageNumView(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                goToPage(seekBar.getProgress());
            }
        });

        // The count needs a logged-in user and a connection. Its result reaches the toolbar badge
        // through invalidateOptionsMenu.
        if (mPrefs.isLoggedIn() && Utility.isInternetConnected(this) && allowDiscussions) {
            getDiscussionCountInBackground();
        }
    }

    /**
     * Runs on the thread pool so it does not queue behind other serial AsyncTasks.
     */
    private void loadBookMarkdata() {
        new LoadBookMarkData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * External links open in a Chrome custom tab when Utility provides one. Otherwise an
     * ACTION_VIEW Intent is used, and it is only logged when no app can handle it.
     */
    private void handleUri(String uri) {
        CustomTabsIntent customTab = Utility.getChromeCustomTab(this);
        if (customTab != null) {
            customTab.launchUrl(this, Uri.parse(uri));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                GalridexLogger.debug("CoursePdfPlayerActivity", "No activity found for URI: " + uri);
            }
        }
    }

    private void getDiscussionCountInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // The placeholder response carries NULL_STATUS_CODE, so a failed request falls
                // through to returning null.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> stringMap = new HashMap<>();
                // limit 1 keeps the payload small; only the "total" field of the reply is used.
                stringMap.put("limit", "1");
                stringMap.put("skip", "0");
                stringMap.put("courseId", mCourseId);
                stringMap.put("courseItemId", mItemId);
                try {
                    serviceResponse = ApiClient.doGetRequest("activities/organization/" + mApp.getOrgId(), stringMap, true);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Returns "true" only for a 200 reply with parseable JSON. A missing "total" reads
                // as 0.
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                        discussionCount = jsonObject.optInt("total", 0);
                        return "true";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null result leaves the menu untouched, so the badge stays hidden.
                if (s != null) {
                    if (s.equalsIgnoreCase("true")) {
                        invalidateOptionsMenu();
                    }

                }
            }
        }.execute(null, null, null);
    }

    /**
     * Runs after each invalidateOptionsMenu. It sets visibility from the download, bookmark and
     * discussion flags and syncs the bookmark icon with mBookMarkImage.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.print_pdf);
        // allowDownload comes from the Intent or from CourseDecryptManager in onCreate.
        item.setVisible(allowDownload);
        menu.findItem(R.id.my_pdf_bookmarks).setVisible(isBookmarkSupport);
        if (allowDiscussions) {
            menu.findItem(R.id.discussion_action_button).setVisible(true);
            View view = menu.findItem(R.id.discussion_action_button).getActionView();
            TextView discussionCountView = view.findViewById(R.id.discussion_count);
            // Zero hides the badge rather than showing "0".
            if (discussionCount > 0) {

                discussionCountView.setVisibility(View.VISIBLE);
                discussionCountView.setText(String.valueOf(discussionCount));
            } else {
                discussionCountView.setVisibility(View.GONE);
            }

            // The whole action view is clickable. It opens the item's discussion screen with a
            // slide transition.
            view.setOnClickListener(v -> {
                Intent intent = new Intent(CoursePdfPlayerActivity.this, CourseItemDiscussionActivity.class);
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
        // mBookMarkImage is the on-page marker kept in sync by handleBookMark, so its visibility
        // decides between the filled and outline icon.
        if (isBookmarkSupport) {
            if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
            } else {
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps a reference to the bookmark item so handleBookMark, show() and the dialogs can change
     * its icon later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.course_pdf_player_menu, menu);
        mBookMarkMenuItem = menu.findItem(R.id.bookmark);
        if (isBookmarkSupport) {
            // setVisible returns the same MenuItem, so the field keeps pointing at the bookmark
            // item.
            mBookMarkMenuItem = menu.findItem(R.id.bookmark).setVisible(true);
        } else {
            mBookMarkMenuItem = menu.findItem(R.id.bookmark).setVisible(false);
        }
        return true;
    }

    /**
     * Handles Up, the bookmark toggle, the bookmarks list and print/share.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.bookmark) {
            // Every bookmark change is a server call, so offline only a toast is shown.
            if (Utility.isInternetConnected(this)) {
                if (fromBookmarkPage) {
                    MyPdfBookmarks.reloadBookmarksFlag = true;
                }
                // A visible marker means the current page has a bookmark, so the button deletes
                // it; otherwise it opens the note panel to add one.
                if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                    showDeleteBookMarkPopup();
                } else {
                    showAddBookMarkStub();
                }
            } else {
                Toast.makeText(this, mApp.getSpString(R.string.nointernet, "nointernet"), Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.my_pdf_bookmarks) {
            // The bookmarks dialog gets this screen's launch extras as its arguments.
            MyPdfBookmarks bookmarks = new MyPdfBookmarks();
            bookmarks.setArguments(getIntent().getExtras());
            bookmarks.show(getSupportFragmentManager(), "MyPdfBookmarks");
            return true;
        } else if (id == R.id.print_pdf) {
            // Server-hosted items ask the server for a download URL. Files under "open_book" are
            // shared straight from disk instead.
            if (!mFinalBookPath.contains("open_book")) {
                new GetItemUrlFromServer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                File file = new File(mFinalBookPath);
                Intent share = new Intent(Intent.ACTION_SEND);
                // When the file is missing, nothing happens and no message is shown.
                if (file.exists()) {
                    share.setType("application/pdf");
                    // The FileProvider authority is the package name plus ".provider"; it must
                    // match the provider declared in the manifest.
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(CoursePdfPlayerActivity.this, getApplicationContext().getPackageName() + ".provider", file));
                    share.putExtra(Intent.EXTRA_SUBJECT, mTitle);
                    share.putExtra(Intent.EXTRA_TEXT, mTitle);
                    startActivity(Intent.createChooser(share, "Share File"));
                }
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no note, asks to confirm deleting the bookmark. With a note, shows the note and offers
     * to delete both or only the note. The UI changes at once, and RemoveBookMark restores the
     * filled icon if the server call fails.
     */
    private void showDeleteBookMarkPopup() {
        String notes = getCurrentPageBookmarkNote();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        // An empty note, or no bookmark for the current page, gives the plain confirmation.
        if (notes.isEmpty()) {
            builder.setMessage(mApp.getSpString(R.string.delete_bookmark_confirmation_msg, "delete_bookmark_confirmation_msg")).setPositiveButton(mApp.getSpString(R.string.delete, "delete"), (di, which) -> {
                di.dismiss();
                removeBookMark(false);
                mBookMarkImage.setVisibility(View.GONE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
            }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (di, which) -> di.dismiss());
        } else {
            builder.setMessage(notes).setPositiveButton(mApp.getSpString(R.string.delete_note_and_bookmark, "delete_note_and_bookmark"), (di, which) -> {
                di.dismiss();
                removeBookMark(false);
                mBookMarkImage.setVisibility(View.GONE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
            }).setNegativeButton(mApp.getSpString(R.string.delete_note, "delete_note"), (di, which) -> {
                di.dismiss();
                removeBookMark(true);
                mBookMarkImage.setVisibility(View.VISIBLE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
            });

        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Buttons can only be fetched after show(), so the case tweak must come after it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
    }


    /**
     * Opens the note panel for the current page with an empty field and the keyboard raised.
     * Listeners are set again on each opening, which replaces the previous ones.
     */
    private void showAddBookMarkStub() {
        // The first call inflates the stub; later calls only show the view kept from that
        // inflation.
        if (mAddBookmarkView == null) {
            mAddBookmarkView = mAddBookmarkStub.inflate();
        } else {
            mAddBookmarkView.setVisibility(View.VISIBLE);
        }

        Button cancelButton = mAddBookmarkView.findViewById(R.id.cancel_button);
        Button addButton = mAddBookmarkView.findViewById(R.id.submit_button);
        TextView notesTextView = mAddBookmarkView.findViewById(R.id.view_note_text_view);
        EditText notesEditText = mAddBookmarkView.findViewById(R.id.notes_edittext);

        notesEditText.setHint(mApp.getSpString(R.string.write_note_hint, "write_note_hint"));
        cancelButton.setText(mApp.getSpString(R.string.cancel, "cancel"));
        addButton.setText(mApp.getSpString(R.string.add_bookmark, "add_bookmark"));


        notesEditText.setVisibility(View.VISIBLE);
        notesTextView.setVisibility(View.GONE);
        addButton.setVisibility(View.VISIBLE);

        // Clears text left from an earlier opening.
        notesEditText.setText("");
        notesEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(notesEditText, InputMethodManager.SHOW_IMPLICIT);

        cancelButton.setOnClickListener(
                v -> hideAddBookmarkStub()
        );

        // The marker and icon switch to bookmarked before the server replies. AddBookMark reports
        // the outcome by toast but does not revert the icon on failure.
        addButton.setOnClickListener(v -> {
            addBookMark(notesEditText.getText().toString());
            mBookMarkImage.setVisibility(View.VISIBLE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
            hideAddBookmarkStub();
        });
    }

    /**
     * The keyboard is hidden through the panel's window token before the panel goes, so it does
     * not stay up over the PDF.
     */
    private void hideAddBookmarkStub() {
        if (mAddBookmarkView != null && mAddBookmarkView.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mAddBookmarkView.getWindowToken(), 0);
            mAddBookmarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a local "OPEN_COURSE_ITEM" broadcast with this item's id, the direction ("next" or
     * "prev") and whether the next item should be enabled. Whichever receiver is registered does
     * the navigation.
     */
    private void openCourseItem(String itemId, String action, boolean enableNextItem) {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Results for another item id are ignored, for example from a task started on a different
     * item. After a match the timer stops, isCompleted blocks the pause report, and the screen
     * closes.
     */
    @Override
    public void onCompleted(String courseId, String itemId) {

        if (!itemId.equalsIgnoreCase(mItemId)) {
            return;
        }

        mProgressBar.setVisibility(View.GONE);
        isCompleted = true;
        stopTimerTask();
        // From a notification, the course contents open only when this is the last activity in the
        // stack; otherwise finish returns to the screen below.
        if (fromNotification) {
            if (Utility.isLastActivityInStack(this)) {
                startCoursePlayer();
            }
        } else {
            // Marks the item enabled locally and broadcasts "next" with the next item unlocked.
            mPrefs.enableCourseItem(mCourseId, mItemId);
            openCourseItem(mItemId, "next", true);
        }
        finish();
    }

    /**
     * The progress bar shown by showProgress is hidden again before the error toast.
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

    /**
     * Opens the course contents screen with this course's id, type and download flags. Title is
     * empty and IS_SAMPLE false.
     */
    private void startCoursePlayer() {
        Intent intent = new Intent(this, CourseTocActivity2.class);
        intent.putExtra("IS_DOWNLOADED", isDownloaded);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
        intent.putExtra("TITLE", "");
        intent.putExtra("COURSE_ID", mCourseId);
        intent.putExtra("COURSE_TYPE", mCourseType);
        intent.putExtra("IS_SAMPLE", false);
        startActivity(intent);
        finish();
    }

    /**
     * Back first closes the note panel, if open. Otherwise it stops the timer and, when nothing is
     * below this screen, opens the course contents before leaving.
     */
    @Override
    public void onBackPressed() {
        if (mAddBookmarkView != null && mAddBookmarkView.getVisibility() == View.VISIBLE) {
            mAddBookmarkView.setVisibility(View.GONE);
            return;
        }
        // The timer stops before finishing. onPause still reports the last partial interval.
        stopTimerTask();
        if (Utility.isLastActivityInStack(this)) {
            startCoursePlayer();
        }
        super.onBackPressed();
    }

    /**
     * Reporting must come before stopTimerTask. It reads mostRecentTimeStamp, and only the timer's
     * own ticks change it.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateTimeOnPause();
        stopTimerTask();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Matches onPause: the screen is kept on again and a fresh timer starts with the timestamp
     * reset.
     */
    @Override
    public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startTimer();
    }

    @Override
    public void onDestroy() {
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Converts the viewer's zero-based page to one-based, so page 0 shows "1 / N". It then
     * refreshes the bookmark marker for that page.
     */
    private void updatePageNumView(int page) {
        // mCurrentPage is set even when the viewer is gone, so AddBookMark and the watermark keep
        // the latest page.
        mCurrentPage = page + 1;
        if (pdfView == null) {
            return;
        }
        mPageNumberView.setText(String.format("%d / %d", mCurrentPage,
                pdfView.getPageCount()));
        handleBookMark(mCurrentPage);
    }

    /**
     * Takes a zero-based page from the seek bar and jumps with animation, moving the seek bar to
     * match.
     */
    private void goToPage(int page) {
        if (pdfView == null) {
            return;
        }
        // Accepts 0 through the page count.
        if (page >= 0 && page <= pdfView.getPageCount()) {
            mSeekBar.setProgress(page);
            pdfView.jumpTo(page, true);
        }
    }

    /**
     * Called from the viewer's tap callback. The callback returns false, so the tap is not marked
     * as handled.
     */
    public void toggleActionBar() {
        if (sIsFullScreen) {
            sIsFullScreen = false;
            hide();
        } else {
            sIsFullScreen = true;
            show();
        }
    }

    /**
     * Slides the toolbar up and the bottom bar down over 200 ms. They are marked INVISIBLE when
     * the slide ends, since a TranslateAnimation moves only the drawing and they would otherwise
     * reappear in place.
     */
    public void hide() {
        if ((getSupportActionBar() != null)) {
            // Already hidden: running the slide again would flash the bars.
            if (mToolBarContainer.getVisibility() == View.INVISIBLE) {
                return;
            }
            TranslateAnimation anim = new TranslateAnimation
                    (0, 0, 0, -mToolBarContainer.getHeight());
            anim.setDuration(200);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hide the toolbar after the animation finishes
                    mToolBarContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mToolBarContainer.startAnimation(anim);

            TranslateAnimation anim2 = new TranslateAnimation
                    (0, 0, 0, mBottomContainer.getHeight());
            anim2.setDuration(200);

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The page label goes at the start so it does not ride down with the bar.
                    mPageNumberView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mSeekBar.setVisibility(View.INVISIBLE);
                    // INVISIBLE, not GONE, keeps the layout size, so getHeight() still gives the
                    // distance for the next show().
                    mBottomContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            mBottomContainer.startAnimation(anim2);
        }
    }

    /**
     * Reverses hide(): the bars become visible when the slide starts, so the slide-in is seen. The
     * page label appears only when it ends.
     */
    public void show() {
        if ((getSupportActionBar() != null)) {
            TranslateAnimation anim = new TranslateAnimation
                    (0, 0, -mToolBarContainer.getHeight(), 0);
            anim.setDuration(200);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mToolBarContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mToolBarContainer.startAnimation(anim);


            TranslateAnimation anim2 = new TranslateAnimation
                    (0, 0, mBottomContainer.getHeight(), 0);
            anim2.setDuration(200);

            anim2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mSeekBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPageNumberView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            mBottomContainer.startAnimation(anim2);

            // Syncs the menu icon with the on-page marker in case the page changed while the bars
            // were hidden.
            if (isBookmarkSupport) {
                if (mBookMarkImage.getVisibility() == View.VISIBLE) {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
                } else {
                    mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
                }
            }

        }
    }

    /**
     * Takes a one-based page. A loaded map shows or hides the marker and sets the matching icon;
     * with no map the marker is hidden and the icon left as it is.
     */
    public void handleBookMark(int pageNumber) {
        if (mBookMarks == null) {
            mBookMarkImage.setVisibility(View.GONE);
            return;
        }
        // Keys come from the server's "pdfPage" field or from mCurrentPage, both one-based.
        if (mBookMarks.containsKey(pageNumber)) {
            mBookMarkImage.setVisibility(View.VISIBLE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
        } else {
            mBookMarkImage.setVisibility(View.GONE);
            mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark_outline);
        }
    }

    /**
     * Only one add runs at a time. A cancelled AsyncTask gets onCancelled instead of
     * onPostExecute, so the earlier task shows no toast.
     */
    private void addBookMark(String notes) {
        if (mAddBookMark != null) {
            mAddBookMark.cancel(true);
        }
        mAddBookMark = new AddBookMark();
        mAddBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notes);
    }

    /**
     * Only one removal runs at a time, as in addBookMark. The flag picks note-only or full
     * deletion.
     */
    private void removeBookMark(boolean deleteNoteFlag) {
        if (mRemoveBookMark != null) {
            mRemoveBookMark.cancel(true);
        }

        mRemoveBookMark = new RemoveBookMark();
        mRemoveBookMark.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deleteNoteFlag);
    }

    /**
     * A true argument deletes only the note and keeps the bookmark. False deletes the whole
     * bookmark. The page used is mCurrentPage when the task is created.
     */
    private class RemoveBookMark extends AsyncTask<Boolean, Void, String> {

        boolean deleteNoteFlag = false;
        int page = mCurrentPage;

        @Override
        protected String doInBackground(Boolean... booleans) {

            // Kept in a field so onPostExecute knows which local change to make.
            deleteNoteFlag = booleans[0];

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> stringMap = new HashMap<>();
            // A page with no cached id returns "false" with no request. onPostExecute then shows
            // an error and the filled icon.
            String bookMarkId = getBookMarkId(page);
            if (bookMarkId == null) {
                return "false";
            }
            stringMap.put("id", bookMarkId);
            try {
                // true posts to delNote and false to delete, with the bookmark id as the only body
                // field.
                if (booleans[0]) {
                    serviceResponse = ApiClient.doPostRequest("bookmark/delNote", stringMap);
                } else {
                    serviceResponse = ApiClient.doPostRequest("bookmark/delete", stringMap);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a 200 status counts as success; the body is not read.
            if (serviceResponse.getStatusCode() == 200) {
                return "true";
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // On success the local map is changed to match the server, so the next dialog shows
            // the right choices.
            if (result.equalsIgnoreCase("true")) {
                if (deleteNoteFlag) {
                    // Clearing the note keeps the entry, so later popups offer plain deletion.
                    mBookMarks.get(page).setNotes("");
                    Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.note_removed, "note_removed"), Toast.LENGTH_SHORT).show();
                } else {
                    // Removing the entry makes handleBookMark show the outline icon on later
                    // visits to this page.
                    mBookMarks.remove(page);
                    Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.bookmark_removed_msg, "bookmark_removed_msg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                //something went wrong
                mBookMarkImage.setVisibility(View.VISIBLE);
                mBookMarkMenuItem.setIcon(R.drawable.ic_bookmark);
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the server id of the bookmark on a one-based page, or null when the map is not
     * loaded or has no entry.
     */
    private String getBookMarkId(int page) {

        if (mBookMarks != null && mBookMarks.containsKey(page)) {
            return mBookMarks.get(page).getId();
        }
        return null;
    }

    /**
     * Returns the note for the current page, or "" when no bookmark exists, which gives the
     * plain-delete dialog.
     */
    private String getCurrentPageBookmarkNote() {
        if (mBookMarks != null && mBookMarks.containsKey(mCurrentPage)) {
            return mBookMarks.get(mCurrentPage).getNotes();
        }
        return "";
    }

    /**
     * Posts a bookmark for mCurrentPage as read when the task runs, with the note in strings[0].
     * On a reply with "response" true, the entity with its new id is added to the map on the UI
     * thread.
     */
    private class AddBookMark extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            BookmarkEntity bookmarkEntity = new BookmarkEntity();

            // A UTC pattern with a literal Z, the same one LoadBookMarkData uses for server dates.
            // It lets the created time pass through the same conversion.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = new Date();
            String dateString1 = sdf.format(date);

            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("courseId", mCourseId);
            stringMap.put("pdfId", mItemId);
            // The page is one-based, as stored by the server and read back by LoadBookMarkData.
            stringMap.put("pdfPage", "" + mCurrentPage);
            stringMap.put("notes", strings[0]);
            // The creation time is now, converted by Utility like dates from the server.
            bookmarkEntity.setCreatedDate(Utility.getTimeDifferenceFromDate(dateString1, sdf));
            bookmarkEntity.setNotes(strings[0]);
            bookmarkEntity.setPageNumber(mCurrentPage);
            try {
                serviceResponse = ApiClient.doPostRequest("bookmark/pdf/page/add", stringMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    // The id is read only when "response" is true. getString throws when "id" is
                    // missing, which ends in the catch below.
                    if (jsonObject.optBoolean("response", false)) {
                        bookmarkEntity.setId(jsonObject.getString("id"));
                        int page = bookmarkEntity.getPageNumber();
                        // The map is written on the UI thread, where handleBookMark and the
                        // dialogs read it. The page is copied to a local for the lambda.
                        runOnUiThread(() -> {
                            if (mBookMarks == null) {
                                mBookMarks = new HashMap<>();
                            }
                            mBookMarks.put(page, bookmarkEntity);
                        });
                    } else {
                        // A 200 reply with "response" false still counts as success for the toast,
                        // but nothing is cached.
                        return "true";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also reached after a JSON error, so any 200 reply shows "bookmark added".
                return "true";
            }
            // null means the request failed or returned a status other than 200.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.bookmark_added, "bookmark_added"), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches all bookmarks of this PDF. It rebuilds the map from the reply, or turns bookmark
     * support off when the fetch fails.
     */
    private class LoadBookMarkData extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> stringMap = new HashMap<>();
            stringMap.put("courseId", mCourseId);
            stringMap.put("pdfId", mItemId);
            try {
                // Uses the two-argument doGetRequest, unlike the discussion fetch, which passes
                // true as a third argument.
                serviceResponse = ApiClient.doGetRequest("bookmark/pdf/page/getAllByPdfId", stringMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONArray jsonArray = new JSONArray(serviceResponse.getResponse());
                    // The map is cleared before filling, so bookmarks deleted elsewhere do not
                    // linger.
                    if (mBookMarks == null) {
                        mBookMarks = new HashMap<>();
                    } else {
                        mBookMarks.clear();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Each entry needs _id, notes, pdfPage and createdDate.$date. A missing field
                    // throws and returns "false", leaving the map part-filled.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        BookmarkEntity bookmarkEntity = new BookmarkEntity();
                        bookmarkEntity.setId(jsonObject.getString("_id"));
                        bookmarkEntity.setNotes(jsonObject.getString("notes"));
                        bookmarkEntity.setPageNumber(jsonObject.getInt("pdfPage"));
                        String dateString = jsonObject.getJSONObject("createdDate").getString("$date");
                        bookmarkEntity.setCreatedDate(Utility.getTimeDifferenceFromDate(dateString, sdf));
                        // Keyed by pdfPage. When two entries share a page, the later one replaces
                        // the earlier.
                        mBookMarks.put(jsonObject.getInt("pdfPage"), bookmarkEntity);
                    }
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // isBookmarkSupport is read by the menu on its next preparation, so the bookmark items
            // hide after that.
            if (result.equalsIgnoreCase("false")) {
                isBookmarkSupport = false;
            } else if (result.equalsIgnoreCase("true")) {
                // The marker is refreshed only when mCurrentPage is within 1 to the page count. If
                // the document has not loaded, the next page change refreshes it through
                // updatePageNumView.
                if (pdfView != null && (mCurrentPage > 0) && (mCurrentPage <= pdfView.getPageCount())) {
                    handleBookMark(mCurrentPage);
                }
            }
        }
    }

    /**
     * Requests a download URL for this item and opens it with ACTION_VIEW, showing the progress
     * bar during the request.
     */
    private class GetItemUrlFromServer extends AsyncTask<Void, Void, String> {

        /**
         * Set on the worker thread and read in onPostExecute only when the result is "true".
         */
        String url2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before the request, so the bar can be shown here.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            HashMap<String, String> inputMap = new HashMap<String, String>();
            // Course and item ids go into the path, and the query map is empty.
            String endPoint = "courses/" + mCourseId + "/pdfs/" + mItemId + "/download";
            try {
                serviceResponse = ApiClient.doGetRequest(endPoint, inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (serviceResponse.getStatusCode() == 200) {
                try {
                    JSONObject responseCodeJSONObject = new JSONObject(serviceResponse.getResponse());
                    // A 200 reply without "url" throws, which is caught and reported as "false".
                    url2 = responseCodeJSONObject.getString("url");
                    return "true";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mProgressBar.setVisibility(View.GONE);
            // Success hands the URL to any app that can view it. Failure shows a generic toast.
            if (s.equals("true")) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url2));
                startActivity(intent);
            } else {
                Toast.makeText(CoursePdfPlayerActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

        }
    }
}
