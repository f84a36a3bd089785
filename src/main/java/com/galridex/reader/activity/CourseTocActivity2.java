/*
 * Shows one course as tabs: its table of contents, a progress report and a discussion feed.
 * onCreate works out the course id, storage path and flags from the launch intent, which is either
 * an in-app extra or a viewed package file. It then starts LoadCourseDetailTask, which reads the
 * course JSON from one of four sources: the intent (samples), a decrypted local package
 * (downloads), the server, or a cached copy when offline. The task parses that JSON into the
 * shared mCourseTocItems tree, and on success onPostExecute hands a copy to CourseTocDataManager
 * and builds a fresh CourseHomePagerAdapter. The adapter reads the flags the parse has just set,
 * so it must not be built before a load succeeds. Broadcasts and new intents carrying item actions
 * are passed on to whichever CourseListener was last set.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.CourseTocDataManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse results are written to activity fields on the background thread and read on the main
 * thread in onPostExecute and the pager adapter. The parsing code and the UI code therefore share
 * most of the state below.
 */
public class CourseTocActivity2 extends AppCompatActivity {

    private ApplicationLevel mApp;
    private SessionUtility mPrefs;
    /**
     * Set only when the download base path is a content tree URI. It holds the course's entry in
     * that tree and is used to decrypt "sdcard" type courses.
     */
    private DocumentFile mCourseFile;
    /**
     * Comes from the COURSE_ID extra, or from a viewed package's file name with ".spk" removed. It
     * names the course folder, forms the API path and keys CourseTocDataManager, the saved report
     * and the download status lookups.
     */
    private String mCourseID = "";
    private String mCourseTitle = "";
    private CourseHomePagerAdapter mPagerAdapter;
    /**
     * The same list is cleared and refilled by every parse, then a copy is handed to CourseTocDataManager.
     */
    private final ArrayList<CourseTocParent> mCourseTocItems = new ArrayList<>(); //ArrayList to maintain list of toc items

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    /**
     * True only when the organisation flag read in onCreate and the course's own
     * galridex:bookmarkSupport (default true) are both true.
     */
    private boolean bookmarkSupport = false;
    private boolean orgBookmarkSupport = false;
    private LoadCourseDetailTask mLoadCourseDetailTask;
    /**
     * Progress counts shown by the report tab. On each successful load they are replaced by the
     * parse counts. Between loads openCourseItem increments completedItemCount locally.
     */
    private int totalItemsCount = 0, completedItemCount = 0;
    /**
     * Either a file system directory (base/userId/courseId) or, for content URI storage, the tree
     * URI string itself. It is passed to the contents tab as COURSE_PATH.
     */
    private String mCoursePath = "";
    private String mCourseType;
    private String mDiscussionCircleId = "";
    /**
     * mDiscussionType starts as "startdiscussion" and is replaced by any ACTION containing
     * "discussion". mCurrentItemId is the item that discussion belongs to, and it is cleared for
     * any other action.
     */
    private String mDiscussionType = "startdiscussion", mCurrentItemId = "";
    private boolean isDiscussionEnabledInOrg = false;
    /**
     * Comma-free text of newly added item ids from ITEMS_ADDED. An item is marked new when this
     * string contains its id.
     */
    private String newItems;
    private boolean isContentScheduling = false;
    private String mContentSchedulingType;
    /**
     * Both are millisecond timestamps from the response. nowDate is the reference time for every
     * scheduling lock check, and startDate is the base for enrollment-wise drip offsets.
     */
    private long nowDate, startDate;
    private boolean forceVideoCompletion = false, isCertificate = false;
    private boolean availableOnAndroid = true;
    /**
     * Maps a live test or live class id to its status string from the response. Items whose id is
     * a key get that status attached while they are built.
     */
    private Map<String, String> mCurrentlyLiveTests;
    /**
     * Text from galridex:credits, default "0". It is passed unchanged to the report tab.
     */
    private String mCourseCredits = "0";
    /**
     * Writes the raw course JSON to downloadDir/userId/courseId/course_toc.json, so the offline
     * branch of doInBackground can parse it later without a network.
     */
    private void saveCourseTocJson(String jsonString, String downloadDir) throws IOException {
        File path;

        // This folder layout must match the path the offline branch builds when it reads the file
        // back.
        if (downloadDir.length() > 0) {
            String fullPath = downloadDir + "/" + ApplicationLevel.getInstance().getUserId_2()
                    + "/" + mCourseID;
            path = new File(fullPath);
        } else {
            path = new File(downloadDir);
        }

        // mkdir creates only the last folder. If the user folder is missing, mkdir returns false,
        // the write is skipped and no exception reaches the caller.
        if (!path.exists()) {
            if (path.mkdir()) {
                FileUtils.writeStringToFile(new File(path, COURSE_TOC_JSON), jsonString);
            }
        } else {
            FileUtils.writeStringToFile(new File(path, COURSE_TOC_JSON), jsonString);
        }

    }

    /**
     * File name shared by the writer above and the offline reader in doInBackground.
     */
    public static final String COURSE_TOC_JSON = "course_toc.json";
    /**
     * Becomes true during a parse at the first prerequisite item that is not completed. From then
     * on, every later item in parse order is locked unless it is completed. onPostExecute and
     * onResume reset it so the next parse starts unlocked.
     */
    private boolean isPrerequisite = false;
    /**
     * Defaults to the IS_ITEM_DOWNLOADABLE extra (true when absent). A parse overrides it only
     * when the course JSON has galridex:offlineUsageMobile.
     */
    private boolean isItemDownloadable;
    /**
     * Starts true for gamified courses or when the organisation enables controlled flow. A parse
     * may turn it on through galridex:sequentialAccess. Samples and sdcard courses force it off.
     */
    private boolean isControlledFlowEnabled;
    private boolean isSample = false;
    /**
     * Item id from OPEN_ITEM that the contents tab should open. It is forwarded only when not
     * empty.
     */
    private String openItemId;
    private String mSampleSections;
    /**
     * Keeps the offline analytics session to one start per activity. The session can begin either
     * in onStart, or in parseResponse when the title arrives only with the course JSON.
     */
    private boolean isAnalyticsSessionStarted = false;
    /**
     * Read by onPrepareOptionsMenu. onPageSelected sets it true only on the discussion tab.
     */
    private boolean showSearchButton = false;
    /**
     * Decides whether the pager gets a third, discussion tab. Each parse recomputes it from the
     * course setting ANDed with the organisation setting.
     */
    private boolean allowDiscussion = true;

    /**
     * Read by other screens to decide whether to call showContentSchedulingToast for locked items.
     */
    public boolean isContentScheduling() {
        return isContentScheduling;
    }

    /**
     * Builds the "available from" (and, when there is an end, "until") message for a scheduled
     * item. Any scheduling type other than fixedDates is handled as enrollment-wise. For example,
     * dripDays 3 and dripTotalDays 2 give access at startDate + 259,200,000 ms and an end at
     * startDate + 432,000,000 ms, so the two-date string is used.
     */
    public void showContentSchedulingToast(CourseTocItem currentItem) {

        String toastMsg = "";

        // Fixed-date items carry absolute timestamps captured at parse time, so no arithmetic is
        // needed here.
        if (mContentSchedulingType.equalsIgnoreCase("fixedDates")) {
            if (currentItem.getDripEndDate() > 0) {
                toastMsg = mApp.getSpString(R.string.content_scheuling_toast2, "content_scheuling_toast2",
                        Utility.getDateFromTimeInMillies(currentItem.getDripdate(), "dd MMMM yyyy HH:mm"), Utility.getDateFromTimeInMillies(currentItem.getDripEndDate(), "dd MMMM yyyy HH:mm"));
            } else {
                toastMsg = mApp.getSpString(R.string.content_scheuling_toast, "content_scheuling_toast",
                        Utility.getDateFromTimeInMillies(currentItem.getDripdate(), "dd MMMM yyyy HH:mm"));
            }
        } else {
            // The 24L makes the whole product a long. In int arithmetic, any offset beyond about
            // 24.8 days (2^31 ms) would overflow.
            long accessTime = startDate + ((currentItem.getDripDays()) * 24L * 3600 * 1000);
            int totalDays = currentItem.getDripTotalDays();
            // A positive total-day count means the item also closes, so both the open and close
            // times go into the message.
            if (totalDays > 0) {
                long endTime = startDate + ((currentItem.getDripDays() + totalDays) * 24L * 3600 * 1000);
                toastMsg = mApp.getSpString(R.string.content_scheuling_toast2, "content_scheuling_toast2",
                        Utility.getDateFromTimeInMillies(accessTime, "dd MMMM yyyy HH:mm"), Utility.getDateFromTimeInMillies(endTime, "dd MMMM yyyy HH:mm"));
            } else {
                toastMsg = mApp.getSpString(R.string.content_scheuling_toast, "content_scheuling_toast",
                        Utility.getDateFromTimeInMillies(accessTime, "dd MMMM yyyy HH:mm"));
            }
        }
        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * When the app is offline and this is not a sample, starts the analytics session once,
     * provided the title is already known. With an empty title, for example after opening a
     * package file, parseResponse starts it after reading the title.
     */
    @Override
    protected void onStart() {
        super.onStart();

        boolean isConnected = Utility.isInternetConnected(this);
        if (!isConnected && !isSample) {
            if (mCourseTitle != null && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                isAnalyticsSessionStarted = true;
                mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
            }
        }

    }

    /**
     * Setup runs in this order: preferences and views, the download folder migration, intent
     * parsing, path resolution, then the receiver and the first load. The path and id must be
     * known before loadCourseDetailTask runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = SessionUtility.getInstance(this);
        mApp = ApplicationLevel.getInstance();

        // FLAG_SECURE stops screenshots and screen recording of this window.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_store_category);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mViewPager = (ViewPager) findViewById(R.id.store_category_viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mProgressBar = (ProgressBar) findViewById(R.id.store_progress_bar);
        // Organisation flags are read once here. Each parse combines them with per-course values.
        orgBookmarkSupport = mPrefs.getBooleanFromOrgByTag("bookmarkSupport");
        isDiscussionEnabledInOrg = mPrefs.getBooleanFromOrgByTag("courseDiscussions");

        // Moves an existing "Download" base folder to ".Download", which makes it a hidden
        // directory on Unix-style file listings. Preferences change only when the rename succeeds,
        // so a failed rename leaves the old path and the move is tried again next launch.
        String downloadPath = mPrefs.getDownloadedBooksBasePath("");
        if (!downloadPath.isEmpty() && !downloadPath.contains(".Download")) {
            File file = new File(downloadPath);
            String newPath = downloadPath.replace("Download", ".Download");
            File newFile = new File(newPath);
            if (file.renameTo(newFile)) {
                mPrefs.setNewDownloadPath();
                mPrefs.setDownloadedBooksBasePath(newPath, "");
            }
        } else if (downloadPath.isEmpty()) {
            mPrefs.setNewDownloadPath();
        }
        Intent intent = getIntent();
        boolean handledIntent = false;

        // In-app launch, where every course detail comes as extras.
        if (intent.hasExtra("COURSE_ID")) {
            handledIntent = false;

            mCourseID = intent.getStringExtra("COURSE_ID");
            mCourseTitle = intent.getStringExtra("TITLE");
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false);
            isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", true);
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            mCourseType = intent.getStringExtra("COURSE_TYPE");
            openDiscussionTab = intent.getBooleanExtra("OPEN_DISCUSSION", false);
            if (isSample) {
                mSampleSections = intent.getStringExtra("SAMPLE_SECTIONS");
            }
            if (intent.hasExtra("ITEMS_ADDED")) {
                newItems = intent.getStringExtra("ITEMS_ADDED");
            }

            // A page number is read only together with an item to open. It defaults to 1 when the
            // key is there without a value.
            if (intent.hasExtra("OPEN_ITEM")) {
                openItemId = intent.getStringExtra("OPEN_ITEM");
                if (intent.hasExtra("GO_TO_PAGE")) {
                    mGoToPageInPdf = intent.getIntExtra("GO_TO_PAGE", 1);
                }
            }
            if (intent.hasExtra("POST_ID")) {
                postId = intent.getStringExtra("POST_ID");
            }
        } else {
            // External launch: another app asks to view a course package file.
            String action = intent.getAction();
            Uri data = intent.getData();
            String bookPath;
            if (Intent.ACTION_VIEW.equals(action) && data != null) {
                bookPath = data.toString();
                if (bookPath != null && bookPath.length() > 0) {
                    handledIntent = true;
                    isDownloaded = true;
                    // File-opened courses count as downloaded and gamified, which later turns
                    // controlled flow on.
                    mCourseType = "gamified";
                    // URIs that do not end with ".spk" are resolved through the download manager
                    // by their last path segment.
                    if (!bookPath.endsWith(".spk")) {   // file download from device browser(Downloads or third pary)
                        // find exact path from download manager
                        String fileName = bookPath.substring(bookPath.lastIndexOf("/") + 1);
                        bookPath = Utility.getBookPathFromDownloadManager(this, fileName);
                    }
                    // The course id is the file name without ".spk". For example, ".../abc123.spk"
                    // gives "abc123".
                    mCourseID = bookPath.substring(bookPath.lastIndexOf("/") + 1).replace(".spk", "");
                }
            }
        }


        // Runs before any path is resolved, so the lookups below see the migrated layout.
        DownloadUtils.migrateOldDownload(this, mCourseID);

        if (isDownloaded) {
            String savePath = mPrefs.getDownloadedBooksBasePath(mCourseType);
            // A base path starting with "content" is a storage tree URI. The course is the child
            // named exactly by the id, or else the first child whose name contains the id.
            if (savePath.startsWith("content")) {
                DocumentFile rootDir = DocumentFile.fromTreeUri(this, Uri.parse(savePath));
                mCourseFile = rootDir.findFile(mCourseID);
                if (mCourseFile == null) {
                    DocumentFile[] files = rootDir.listFiles();
                    if (files != null) {
                        for (DocumentFile file : files) {
                            if (file.getName().contains(mCourseID)) {
                                mCourseFile = rootDir.findFile(file.getName());
                                break;
                            }
                        }
                    }
                }
                // For tree storage the path stays the tree root. The course itself is reached
                // through mCourseFile.
                mCoursePath = savePath;
            } else {
                // Expected folder is base/userId/courseId. If it is missing, the first entry in
                // the user folder whose name contains the id is used. For example, id "abc"
                // matches "abc.spk".
                mCoursePath = savePath + File.separator + mApp.getUserId_2()+ File.separator + mCourseID;
                File dir = new File(mCoursePath);
                if (!dir.exists()) {
                    File file = new File(savePath + File.separator + mApp.getUserId_2());
                    File[] files = file.listFiles();
                    if (files != null) {
                        for (File f: files) {
                            if (f.getName().contains(mCourseID)) {
                                mCoursePath = savePath + File.separator + mApp.getUserId_2() + File.separator + f.getName();
                                break;
                            }
                        }
                    }
                }
            }
            // A file-opened course that cannot be found sends the user to the home screen's My
            // Courses tab. The flags replace the current task, and finish runs first so this
            // activity does not remain.
            if (handledIntent && !(new File(mCoursePath)).exists()) {
                Intent myIntent = new Intent(this, HomeScreenActivity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.putExtra("GO_TO_TAB", "My Courses");
                finish();
                startActivity(myIntent);
                return;
            }
        } else {
            // Courses that are not downloaded still get a local path under the app's base download
            // folder, for items downloaded one by one.
            mCoursePath = DownloadUtils.getBasePath(this) + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
        }
        isControlledFlowEnabled = Utility.isGamifiedCourse(mCourseType) || mPrefs.getBooleanFromOrgByTag("course-controlled-flow");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mCourseTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Item actions sent over local broadcast reach openCourseItem while this activity lives.
        // onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mCourseReceiver, new IntentFilter("OPEN_COURSE_ITEM"));
        // First load. onResume and onPageSelected may start later loads, and each new load cancels
        // the one before.
        loadCourseDetailTask();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            // Returning to the contents tab after the discussion screen flagged a refresh reloads
            // the course. Otherwise the search icon shows only on tab 2, and only when discussion
            // is allowed.
            public void onPageSelected(int position) {
                showSearchButton = false;

                if (position == 0 && sRefreshItemAfterDiscussion) {
                    sRefreshItemAfterDiscussion = false;
                    loadCourseDetailTask();
                } else {
                    if (allowDiscussion && position == 2)
                        showSearchButton = true;
                }

                // Makes the system call onPrepareOptionsMenu again so the search icon follows
                // showSearchButton.
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.course_toc_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu item is always inflated and only its visibility changes.
        menu.findItem(R.id.store_search).setVisible(showSearchButton);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only intents marked IS_TAB are handled. An intent for a different course id, or one with no
     * COURSE_ID, is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra("IS_TAB")) {
            String courseId = intent.getStringExtra("COURSE_ID");
            if (!mCourseID.equalsIgnoreCase(courseId))
                return;
            openCourseItem(intent);
        }
    }

    /**
     * Callback through which this activity tells the contents screen to open an item or to mark
     * one completed and refresh the table of contents.
     */
    public interface CourseListener {

        void openCourseItem(String currentItemId, String openNextItem,
                            boolean isCompleted);
        void completeCurrentItemAndRefreshToc(String itemId);
    }

    /**
     * Single slot: each setListener call replaces the previous listener. While it is null, item
     * actions other than discussion actions are dropped.
     */
    private CourseListener listener;

    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    /**
     * Receives "OPEN_COURSE_ITEM" local broadcasts and routes them through the same handler as
     * onNewIntent.
     */
    private final BroadcastReceiver mCourseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openCourseItem(intent);
        }
    };

    // Util method for both broadcastReceiver & onNewIntent
    public void openCourseItem(Intent itemIntent) {
        // ACTION must be present: its text picks the branch below. ENABLE_NEXT_ITEM defaults to
        // false.
        String currentItemId = itemIntent.getStringExtra("CURRENT_ITEM_ID");
        String openNextItem = itemIntent.getStringExtra("ACTION");
        boolean isCompleted = itemIntent.getBooleanExtra("ENABLE_NEXT_ITEM", false);

        // Any discussion action stores the type and item for the discussion tab and the search
        // screen, then switches to tab 2.
        if (openNextItem.contains("discussion")) {
            mDiscussionType = openNextItem;
            mCurrentItemId = currentItemId;
            mViewPager.setCurrentItem(2);
        } else {
            mCurrentItemId = "";
            if (listener != null) {
                // "refresh" marks the current item completed without opening anything.
                if (openNextItem.equals("refresh")) {
                    listener.completeCurrentItemAndRefreshToc(currentItemId);
                } else {
                    // Completing an item and moving to the next one updates progress at once,
                    // without waiting for a reload.
                    if (openNextItem.equals("next") && isCompleted) {

                        // Local increment only. The next successful load replaces it with the
                        // parsed count.
                        completedItemCount += 1;
                        MyCoursesFragment.sRefreshCourseProgress = true;
                        // Multiply before dividing so integer division does not round small
                        // ratios to 0. For example, 7 of 20 gives 35, and 1 of 3 gives 33. Taken
                        // here, before the refresh below parses the course again.
                        int progress = totalItemsCount == 0 ? 0 : (completedItemCount * 100) / totalItemsCount;
                        // The progress write runs off the main thread, and a JSONException from it
                        // is only logged.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    GalridexDbUtility.updateCourseProgress(CourseTocActivity2.this, mApp.getUserId_2(), mCourseID, progress);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                        // The current item is marked done before the next item is asked for. The
                        // flag passed is true because the current item is now complete.
                        listener.completeCurrentItemAndRefreshToc(currentItemId);
                        listener.openCourseItem(currentItemId, openNextItem, true);
                    } else {
                        // Any other action, including "next" without completion, is passed on with
                        // its own completion flag.
                        listener.openCourseItem(currentItemId, openNextItem, isCompleted);
                    }
                }
            }
        }
    }


    private boolean isDownloaded;
    /**
     * Static so other screens can set it. onResume consumes it and reloads the course when online.
     */
    public static boolean sRefreshItemFlag;
    /**
     * Static so the discussion screen can request a reload. onPageSelected consumes it when tab 0
     * is selected.
     */
    public static boolean sRefreshItemAfterDiscussion;
    /**
     * When this is not empty after a successful load, that item is opened as "next" and the field
     * is cleared.
     */
    private String mItemIdFromBroadcast = "";
    private String postId;
    private boolean openDiscussionTab = false;
    /**
     * Zero means no page was requested. Only values above zero go into the contents tab's
     * arguments.
     */
    private int mGoToPageInPdf = 0;

    /**
     * A flagged refresh clears isPrerequisite first so the lock chain is rebuilt from the start.
     * Offline, the flag is still consumed but no reload happens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sRefreshItemFlag) {
            sRefreshItemFlag = false;
            isPrerequisite = false;
            if (Utility.isInternetConnected(this)) {
                loadCourseDetailTask();
            }
        }
    }

    /**
     * Cancelling with true interrupts the old worker. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so a stale load cannot rebuild the pager.
     */
    private void loadCourseDetailTask() {

        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
            mLoadCourseDetailTask = null;
        }
        mLoadCourseDetailTask = new LoadCourseDetailTask();

        // THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind other AsyncTasks
        // on the default serial executor.
        mLoadCourseDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            // Opens course-scoped discussion search with the same circle, type and item as the
            // discussion tab. On the course platform these three are empty.
            case R.id.store_search: {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("IS_DISCUSSION", true);
                intent.putExtra("FEED_TYPE", "All");
                intent.putExtra("FROM_COURSE_TAB", true);
                intent.putExtra("COURSE_ID", mCourseID);
                intent.putExtra("IS_DOWNLOADED", isDownloaded);
                intent.putExtra("IS_SAMPLE", isSample);

                if (!mPrefs.isCoursePlatform()) {
                    intent.putExtra("CIRCLE_ID", mDiscussionCircleId);
                    intent.putExtra("DISCUSSION_TYPE", mDiscussionType);
                    intent.putExtra("ITEM_ID", mCurrentItemId);
                } else {
                    intent.putExtra("CIRCLE_ID", "");
                    intent.putExtra("DISCUSSION_TYPE", "");
                    intent.putExtra("ITEM_ID", "");
                }

                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When this is the only activity in the stack, the home screen's My Courses tab is opened
     * before this one closes, so going back does not leave the app.
     */
    @Override
    public void onBackPressed() {
        if (Utility.isLastActivityInStack(this)) {
            Intent myIntent = new Intent(this, HomeScreenActivity.class);
            myIntent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(myIntent);
        }
        super.onBackPressed();
    }

    /**
     * The static flags are reset so a later instance does not act on requests meant for this one.
     * The decrypt manager instance for this activity is released.
     */
    @Override
    protected void onDestroy() {
        sRefreshItemAfterDiscussion = false;
        sRefreshItemFlag = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCourseReceiver);
        if (mLoadCourseDetailTask != null) {
            mLoadCourseDetailTask.cancel(true);
        }
        CourseDecryptManager.destroyInstance(this);
        super.onDestroy();
    }

    /**
     * Loads and parses the course off the main thread. Its result string is "true" on success,
     * "false", "expired", "Auth token do not match" or "no_internet". It stays "" when a parse
     * throws before its end.
     */
    public class LoadCourseDetailTask extends AsyncTask<String, String, String> {

        String result = "";
        /**
         * Filled while items are built and copied into the activity counts only when the load
         * succeeds.
         */
        int parsedTotalCount = 0, parsedCompletedCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Picks the source: intent JSON for samples, a decrypted package for downloads, otherwise
         * the server or, offline, the cached JSON.
         */
        @Override
        protected String doInBackground(String... courseType) {
            // The counts are made again by each parse.
            parsedTotalCount = 0;
            parsedCompletedCount = 0;
            if (isSample) {
                try {
                    parsePreviewData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (isDownloaded) {
                try {
                    CourseDecryptManager decryptManager;
                    if (mCourseType.equalsIgnoreCase("sdcard")) {
                        decryptManager = CourseDecryptManager.getInstance(CourseTocActivity2.this, mCourseID, mCourseFile);
                    } else {
                        decryptManager = CourseDecryptManager.getInstance(mCourseID, mCoursePath);
                    }
                    String courseJson = decryptManager.getJsonById(mCourseID);
                    parseSdCardCourse(courseJson);
                } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
                    e.printStackTrace();
                }
            } else {
                String downloadDir = mPrefs.getDownloadedBooksBasePath(mCourseType);

                if (Utility.isInternetConnected(CourseTocActivity2.this)) {
                    // The placeholder keeps response non-null for the checks below when the
                    // request throws.
                    ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                    try {
                        HashMap<String, String> params = new HashMap<>(0);
                        response = ApiClient.doGetRequest("courses/" + mCourseID + "/get", params, true);
                    } catch (IllegalStateException | IOException e) {
                        e.printStackTrace();
                        result = "false";
                    }

                    // An auth mismatch or status 424 returns at once, so nothing is parsed.
                    if (response.getResponse().equals("Auth token do not match")) {
                        result = "Auth token do not match";
                        return result;
                    } else if (response.getStatusCode() == 424) {
                        result = "expired";
                        return result;
                    } else {
                        if (response.getStatusCode() == 200) {
                            // Courses downloaded item by item also keep a copy of the JSON, which
                            // the offline branch below reads.
                            if (downloadDir.length() > 0 && Utility.isIndivisualItemDownload(mCourseType)) {
                                try {
                                    saveCourseTocJson(response.getResponse(), downloadDir);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // false tells parseResponse the data is live, so it takes the report
                            // from this response and saves it.
                            parseResponse(response.getResponse(), false);
                        } else {
                            result = "false";
                        }
                    }
                } else {
                    // When offline, only courses downloaded item by item can load, from their
                    // cached JSON. A missing cache file leaves result at "", which leads to the
                    // generic error.
                    if (downloadDir.length() > 0 && Utility.isIndivisualItemDownload(mCourseType)) {
                        String courseJsonPath = downloadDir + "/" + mApp.getUserId_2() + "/" + mCourseID + "/" + COURSE_TOC_JSON;
                        File jsonFile = new File(courseJsonPath);
                        if (jsonFile.exists()) {
                            FileInputStream stream = null;
                            try {
                                stream = new FileInputStream(jsonFile);
                                byte[] byteArray = IOUtils.toByteArray(stream);
                                String strLine = new String(byteArray, StandardCharsets.UTF_8);
                                // true makes parseResponse use the report saved by an earlier
                                // online load.
                                parseResponse(strLine, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                IOUtils.closeQuietly(stream);
                            }
                        }
                    } else {
                        result = "no_internet";
                    }
                }
            }
            return result;
        }

        /**
         * variable is the same string as result, because doInBackground returns result.
         */
        @Override
        protected void onPostExecute(String variable) {
            mProgressBar.setVisibility(View.GONE);
            // Cleared so the next parse starts its prerequisite lock chain fresh.
            isPrerequisite = false;
            // An auth failure sends the user to login, and an expired course shows a message. Both
            // close this screen.
            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseTocActivity2.this);
                finish();
            } else if (result.equals("expired")) {
                cancel(true);
                Toast.makeText(CourseTocActivity2.this, mApp.getSpString(R.string.course_expired_msg,
                        "course_expired_msg"), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Counts are copied only here, so a failed load keeps the previous progress
                // figures.
                if (variable.equals("true")) {
                    totalItemsCount = parsedTotalCount;
                    completedItemCount = parsedCompletedCount;

                    // availableOnAndroid comes from parseResponse. The sample and package parsers
                    // do not change it, so it keeps its previous value, which starts as true.
                    if (availableOnAndroid) {
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(mCourseTitle);
                        }

                        // Store toctrees in the datamanager
                        CourseTocDataManager.getInstance(mCourseID).setTocItems(new ArrayList<>(mCourseTocItems));
                        // A new adapter is built on each successful load so every tab is created
                        // with the flags just parsed. The fragments read the table of contents
                        // from CourseTocDataManager.
                        if (mPagerAdapter != null)
                            mPagerAdapter = null;
                        mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager());
                        mViewPager.setAdapter(mPagerAdapter);
                        mTabLayout.setupWithViewPager(mViewPager);
                        // With only the contents tab, the tab strip is hidden.
                        if (mPagerAdapter.getCount() == 1) {
                            mTabLayout.setVisibility(View.GONE);
                        }
                        // Tab 2 is the discussion page, and it exists only when allowDiscussion is
                        // true. A POST_ID from the launch intent then opens that post.
                        if (openDiscussionTab && allowDiscussion) {
                            mViewPager.setCurrentItem(2);
                            // The post opens on top of the discussion tab, and only when the
                            // launch intent carried POST_ID.
                            if (postId != null && !postId.isEmpty()) {
                                startActivity(new Intent(CourseTocActivity2.this, PostDetailActivity.class).putExtra("post_id", postId).putExtra("item_type", "").putExtra("comment_id", ""));
                            }
                        }
                        // Opening this item goes through listener, which must be set by then.
                        if (!mItemIdFromBroadcast.isEmpty()) {
                            listener.openCourseItem(mItemIdFromBroadcast, "next", true);
                            mItemIdFromBroadcast = "";
                        }
                    } else {
                        // The course exists but is not offered on this platform, so the screen
                        // closes.
                        Toast.makeText(CourseTocActivity2.this, mApp.getSpString(R.string.course_not_available_on_device_alert, "course_not_available_on_device_alert"), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else if (variable.equals("no_internet")) {
                    Toast.makeText(CourseTocActivity2.this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CourseTocActivity2.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Builds the sample tree from the COURSE_TOC_ITEMS extra. Samples have no report, so items
         * come from the one-argument builder as completed and unlocked, and nothing is counted
         * toward progress.
         */
        private void parsePreviewData() throws JSONException {
            JSONArray dataArr = null;
            Intent intent = getIntent();
            String jsonData = intent.getStringExtra("COURSE_TOC_ITEMS");
            dataArr = new JSONArray(jsonData);
            isControlledFlowEnabled = false;
            // The intent may turn discussion off for a sample but cannot turn it on against the
            // organisation setting.
            allowDiscussion = isDiscussionEnabledInOrg && intent.getBooleanExtra("ALLOW_DISCUSSION", true);

            // The shared list is emptied first so a reload replaces the tree instead of adding to
            // it.
            mCourseTocItems.clear();

            JSONObject jsonObj;
            JSONObject jsonSubObj;
            JSONArray jsonSubMenu;
            for (int i = 0; i < dataArr.length(); i++) {

                jsonObj = dataArr.getJSONObject(i);
                CourseTocItem jsonItem = getCourseTocItem(jsonObj);

                ArrayList<CourseTocItem> jsonChildList;      // list of toc sub items

                // An entry with no "items" array becomes a parent with null children. This covers
                // plain items at the top level.
                if (!jsonObj.has("items") || !(jsonObj.get("items") instanceof JSONArray)) {
                    CourseTocParent tree = new CourseTocParent(jsonItem, null);
                    mCourseTocItems.add(tree);
                    continue;
                }
                jsonSubMenu = jsonObj.getJSONArray("items");

                jsonChildList = new ArrayList<>();
                // Per-section tallies used only for a label's subtitle.
                int videoCount = 0, pdfCount = 0, articleCOunt = 0, assessmentCount = 0, liveClassCount = 0;

                for (int j = 0; j < jsonSubMenu.length(); j++) {
                    jsonSubObj = jsonSubMenu.getJSONObject(j);
                    CourseTocItem jsonSubItem = getCourseTocItem(jsonSubObj);
                    String type = jsonSubItem.getType();
                    // Exact "video" or "assessment", then substring checks. A "livetest" or
                    // "assignment" type counts as an assessment, and any type no test matches,
                    // such as "audio", is tallied as an article.
                    if (type.equals("video"))
                        videoCount++;
                    else if (type.equals("assessment") || type.contains("livetest")  || type.contains("assignment"))
                        assessmentCount++;
                    else if (type.contains("pdf"))
                        pdfCount++;
                    else if(type.contains("liveclass"))
                        liveClassCount++;
                    else
                        articleCOunt++;

                    jsonChildList.add(jsonSubItem);
                }
                // Only label parents get the counts summary. Other parents keep the subtitle their
                // builder set.
                if (jsonItem.getType().equals("label")) {
                    String subTitle = Utility.getSubTitle(videoCount, pdfCount, articleCOunt, assessmentCount, liveClassCount);
                    jsonItem.setSubTitle(subTitle);
                }
                CourseTocParent tree = new CourseTocParent(jsonItem, jsonChildList);

                mCourseTocItems.add(tree);
            }
            // Set last, so a JSONException anywhere above leaves result at "".
            result = "true";
        }

        /**
         * Builds the tree from a server course JSON, given live or read from the cache.
         * isDownloadable true means the cached copy, so progress comes from the report saved in
         * preferences instead of the response.
         */
        private void parseResponse(String response, boolean isDownloadable) {
            try {
                JSONObject responseObj = new JSONObject(response);
                JSONObject fullObj = responseObj.getJSONObject("galridex:resource");
                // The download flag changes only when the key exists, so the intent value stays
                // otherwise.
                if (fullObj.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = fullObj.optBoolean("galridex:offlineUsageMobile");
                }
                bookmarkSupport = orgBookmarkSupport && fullObj.optBoolean("galridex:bookmarkSupport", true);
                String courseAvailabilityOnApps = fullObj.optString("galridex:courseAvailability", "");
                availableOnAndroid = fullObj.optBoolean("galridex:availableForAndroid", true);
                // Availability comes from galridex:courseAvailability. It is true when that value
                // is empty or contains "all", "android" or "mobile". For example, "ios,web" gives
                // false and "ios,android" gives true.
                availableOnAndroid = courseAvailabilityOnApps.equals("") || courseAvailabilityOnApps.contains("all") || courseAvailabilityOnApps.contains("android") || courseAvailabilityOnApps.contains("mobile");

                // Initial certificate flag. The report checks further down can still turn it off.
                isCertificate = fullObj.optBoolean("galridex:certificate", false);
                mCourseCredits = fullObj.optString("galridex:credits", "0");
                String certificateGenType = fullObj.optString("galridex:certificateGenType", "Automatic");
                // ORed, so sequential access can add controlled flow but never removes it when
                // onCreate set it.
                isControlledFlowEnabled = isControlledFlowEnabled || fullObj.optBoolean("galridex:sequentialAccess", false);
                allowDiscussion = fullObj.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;

                // Live tests and live classes share one id-to-status map, read when each item is
                // built.
                if (responseObj.has("livetests")) {
                    JSONObject testObj;
                    mCurrentlyLiveTests = new HashMap<>();
                    testObj = responseObj.getJSONObject("livetests");
                    for (Iterator<String> it = testObj.keys(); it.hasNext(); ) {
                        String testId = it.next();
                        JSONObject testData = testObj.getJSONObject(testId);
                        String status = testData.getString("status");
                        mCurrentlyLiveTests.put(testId, status);
                    }
                }

                if(responseObj.has("liveclasses")){

                    if(mCurrentlyLiveTests ==null){
                        mCurrentlyLiveTests = new HashMap<>();
                    }
                    JSONObject classObj;
                    classObj = responseObj.getJSONObject("liveclasses");
                    for (Iterator<String> it = classObj.keys(); it.hasNext(); ) {
                        String testId = it.next();
                        JSONObject testData = classObj.getJSONObject(testId);
                        String status = testData.getString("status");
                        mCurrentlyLiveTests.put(testId, status);
                    }
                }

                // The title is taken from the JSON only when the intent gave none, as for a
                // file-opened course. getString throws when the title is missing, which ends the
                // whole parse.
                if (mCourseTitle.isEmpty()) {

                    mCourseTitle = fullObj.getString("galridex:title");

                    boolean isConnected = Utility.isInternetConnected(CourseTocActivity2.this);

                    if (!isConnected && !isSample && !isAnalyticsSessionStarted && !mCourseTitle.isEmpty()) {
                        isAnalyticsSessionStarted = true;
                        mPrefs.startCourseAnalyticsSession(mCourseID, mCourseTitle, true);
                    }
                }

                // Only the first circle id is used for the discussion tab.
                if (responseObj.has("discussionCircles")) {
                    JSONArray ids = responseObj.getJSONArray("discussionCircles");
                    if (ids.length() > 0) {
                        mDiscussionCircleId = ids.getString(0);
                    }
                }

                JSONObject reportObj = null;

                // Live data must contain "reports", since getJSONObject throws without it. The
                // report is saved wrapped with the course id, so cached-JSON loads can find it
                // later.
                if (!isDownloaded && !isDownloadable) {
                    reportObj = responseObj.getJSONObject("reports");
                    JSONObject jObj = new JSONObject();
                    jObj.put("course_id", mCourseID);
                    jObj.put("report", reportObj);
                    mPrefs.saveCourseReportJsonArray(mCourseID, jObj);
                } else {
                    reportObj = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
                    if (reportObj != null && reportObj.has("discussionCircles")) {
                        JSONArray ids = reportObj.getJSONArray("discussionCircles");
                        if (ids.length() > 0) {
                            mDiscussionCircleId = ids.getString(0);
                        }
                    }
                    // Cached or downloaded data with no saved report cannot show progress, so the
                    // load ends as "no_internet".
                    if (reportObj == null) {
                        result = "no_internet";
                        return;
                    }
                }


                // A blacklisted certificate is always off. Manual generation shows it only once
                // the report holds certificateDetails. Otherwise the course flag stays as read.
                if (reportObj.has("blacklistCertificate"))
                    isCertificate = false;
                else if (isCertificate && certificateGenType.equalsIgnoreCase("manual")) {
                    if (reportObj.has("certificateDetails"))
                        isCertificate = true;
                    else
                        isCertificate = false;
                }

                // Lock checks compare against the server's nowDate, not the device clock.
                // startDate is read from the response's own "reports" even for cached data.
                isContentScheduling = fullObj.optBoolean("galridex:contentScheduling", false);
                forceVideoCompletion = fullObj.optBoolean("galridex:forceVideoCompletion", false);
                if (isContentScheduling) {

                    mContentSchedulingType = fullObj.optString("galridex:contentSchedulingType", null);
                    nowDate = responseObj.optLong("nowDate", 0);
                    startDate = responseObj.getJSONObject("reports").optLong("startDate", 0);
                }

                JSONArray dataArr = fullObj.getJSONArray("galridex:items");

                JSONObject jsonObj;
                JSONObject jsonSubObj;
                JSONArray jsonSubMenu;

                // Cleared just before filling. Any failure before this point leaves the previous
                // tree in place.
                mCourseTocItems.clear();

                // Progress may come as an array of objects with ids, searched per item, or as an
                // object keyed by item id, looked up directly.
                if (reportObj.get("courseItems") instanceof JSONArray) {
                    JSONArray courseProgressArr = reportObj.getJSONArray("courseItems");

                    for (int i = 0; i < dataArr.length(); i++) {

                        jsonObj = dataArr.getJSONObject(i);
                        // Every non-label entry counts toward the total, children included. For
                        // example, a label with 3 children plus one top-level video gives 4.
                        if (!jsonObj.getString("type").equalsIgnoreCase("label"))
                            parsedTotalCount += 1;

                        CourseTocItem jsonItem = getCourseTocItem(jsonObj, courseProgressArr);

                        ArrayList<CourseTocItem> jsonChildList;      // list of toc sub items

                        if (!jsonObj.has("items") || !(jsonObj.get("items") instanceof JSONArray)) {
                            CourseTocParent tree = new CourseTocParent(jsonItem, null);
                            mCourseTocItems.add(tree);
                            continue;
                        }
                        jsonSubMenu = jsonObj.getJSONArray("items");

                        jsonChildList = new ArrayList<>();
                        int videoCount = 0, pdfCount = 0, articleCOunt = 0, assessmentCount = 0, liveClassCount = 0;

                        for (int j = 0; j < jsonSubMenu.length(); j++) {

                            jsonSubObj = jsonSubMenu.getJSONObject(j);
                            if (!jsonSubObj.getString("type").equalsIgnoreCase("label"))
                                parsedTotalCount += 1;

                            CourseTocItem jsonSubItem = getCourseTocItem(jsonSubObj, courseProgressArr);
                            String type = jsonSubItem.getType();
                            if (type.equals("video"))
                                videoCount++;
                            else if (type.equals("assessment") || type.contains("livetest")  || type.contains("assignment"))
                                assessmentCount++;
                            else if (type.contains("pdf"))
                                pdfCount++;
                            else if(type.contains("liveclass"))
                                liveClassCount++;
                            else
                                articleCOunt++;

                            jsonChildList.add(jsonSubItem);
                        }
                        if (jsonItem.getType().equals("label")) {
                            String subTitle = Utility.getSubTitle(videoCount, pdfCount, articleCOunt, assessmentCount, liveClassCount);
                            jsonItem.setSubTitle(subTitle);
                        }
                        CourseTocParent tree = new CourseTocParent(jsonItem, jsonChildList);

                        mCourseTocItems.add(tree);
                    }
                } else {
                    // optJSONObject gives null for an item with no progress entry. The builder
                    // then uses its not-completed defaults.
                    JSONObject courseProgressObj = reportObj.getJSONObject("courseItems");

                    for (int i = 0; i < dataArr.length(); i++) {
                        jsonObj = dataArr.getJSONObject(i);

                        if (!jsonObj.getString("type").equalsIgnoreCase("label"))
                            parsedTotalCount += 1;

                        CourseTocItem courseTocItem = getCourseTocItem(jsonObj, courseProgressObj.optJSONObject(jsonObj.getString("id")));


                        ArrayList<CourseTocItem> jsonChildList;      // list of toc sub items
                        if (!jsonObj.has("items") || !(jsonObj.get("items") instanceof JSONArray)) {
                            CourseTocParent tree = new CourseTocParent(courseTocItem, null);
                            mCourseTocItems.add(tree);
                            continue;
                        }
                        jsonSubMenu = jsonObj.getJSONArray("items");

                        jsonChildList = new ArrayList<>();
                        int videoCount = 0, pdfCount = 0, articleCOunt = 0, assessmentCount = 0, liveClassCount = 0;

                        for (int j = 0; j < jsonSubMenu.length(); j++) {
                            jsonSubObj = jsonSubMenu.getJSONObject(j);

                            if (!jsonSubObj.getString("type").equalsIgnoreCase("label"))
                                parsedTotalCount += 1;
                            CourseTocItem jsonSubItem = getCourseTocItem(jsonSubObj, courseProgressObj.optJSONObject(jsonSubObj.getString("id")));
                            String type = jsonSubItem.getType();
                            if (type.equals("video"))
                                videoCount++;
                            else if (type.equals("assessment") || type.contains("livetest")  || type.contains("assignment"))
                                assessmentCount++;
                            else if (type.contains("pdf"))
                                pdfCount++;
                            else if(type.contains("liveclass"))
                                liveClassCount++;
                            else
                                articleCOunt++;

                            jsonChildList.add(jsonSubItem);
                        }
                        if (courseTocItem.getType().equals("label")) {
                            String subTitle = Utility.getSubTitle(videoCount, pdfCount, articleCOunt, assessmentCount, liveClassCount);
                            courseTocItem.setSubTitle(subTitle);
                        }
                        CourseTocParent tree = new CourseTocParent(courseTocItem, jsonChildList);

                        mCourseTocItems.add(tree);
                    }
                }

                // The certificate is added as the last top-level entry, with no children.
                if (isCertificate) {
                    CourseTocItem jsonCertItem = getCourseTocCertificateItem();
                    CourseTocParent jsonCertParent = new CourseTocParent(jsonCertItem, null);
                    mCourseTocItems.add(jsonCertParent);
                }
                // Success is reported only after the whole tree and the certificate entry are
                // built.
                result = "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the tree from a decrypted local package. There is no report, so every item is
         * completed and unlocked. parsedCompletedCount is not raised here, while parsedTotalCount
         * is, so a downloaded course loads with a progress count of 0.
         */
        private void parseSdCardCourse(String courseJson) {

            try {
                JSONObject responseObj = new JSONObject(courseJson);
                JSONObject fullObj = responseObj.getJSONObject("galridex:resource");
                if (fullObj.has("galridex:offlineUsageMobile")) {
                    isItemDownloadable = fullObj.optBoolean("galridex:offlineUsageMobile");
                }

                bookmarkSupport = orgBookmarkSupport && fullObj.optBoolean("galridex:bookmarkSupport", true);
                isCertificate = fullObj.optBoolean("galridex:certificate", false);
                allowDiscussion = fullObj.optBoolean("galridex:allowDiscussions", true) && isDiscussionEnabledInOrg;

                // Sdcard courses never use controlled flow. Other packages may enable it through
                // sequentialAccess.
                if (mCourseType.equalsIgnoreCase("sdcard")) {
                    isControlledFlowEnabled = false;
                } else {
                    isControlledFlowEnabled = isControlledFlowEnabled || fullObj.optBoolean("galridex:sequentialAccess", false);
                }

                JSONArray dataArr = fullObj.getJSONArray("galridex:items");
                if (responseObj.has("discussionCircles")) {
                    JSONArray ids = responseObj.getJSONArray("discussionCircles");
                    if (ids.length() > 0) {
                        mDiscussionCircleId = ids.getString(0);
                    }
                }

                // Downloaded packages never force video completion, whatever the course setting.
                forceVideoCompletion = false;
                isContentScheduling = fullObj.optBoolean("galridex:contentScheduling", false);
                if (isContentScheduling) {
                    mContentSchedulingType = fullObj.optString("galridex:contentSchedulingType", null);
                    nowDate = responseObj.optLong("nowDate", 0);
                    // With scheduling on, the package must contain "reports". Otherwise
                    // getJSONObject throws and the parse fails.
                    startDate = responseObj.getJSONObject("reports").optLong("startDate", 0);
                }

                JSONObject jsonObj;
                JSONObject jsonSubObj;
                JSONArray jsonSubMenu;

                mCourseTocItems.clear();

                for (int i = 0; i < dataArr.length(); i++) {

                    jsonObj = dataArr.getJSONObject(i);

                    CourseTocItem jsonItem = getCourseTocItem(jsonObj);
                    if (!jsonItem.getType().equalsIgnoreCase("label"))
                        parsedTotalCount += 1;
                    ArrayList<CourseTocItem> jsonChildList;      // list of toc sub items

                    if (!jsonObj.has("items") || !(jsonObj.get("items") instanceof JSONArray)) {
                        CourseTocParent tree = new CourseTocParent(jsonItem, null);
                        mCourseTocItems.add(tree);
                        continue;
                    }
                    jsonSubMenu = jsonObj.getJSONArray("items");

                    jsonChildList = new ArrayList<>();
                    int videoCount = 0, pdfCount = 0, articleCOunt = 0, assessmentCount = 0, liveClassCount = 0;

                    for (int j = 0; j < jsonSubMenu.length(); j++) {
                        jsonSubObj = jsonSubMenu.getJSONObject(j);
                        CourseTocItem jsonSubItem = getCourseTocItem(jsonSubObj);
                        if (!jsonSubItem.getType().equalsIgnoreCase("label"))
                            parsedTotalCount += 1;
                        String type = jsonSubItem.getType();
                        if (type.equals("video"))
                            videoCount++;
                        else if (type.equals("assessment") || type.contains("livetest")  || type.contains("assignment"))
                            assessmentCount++;
                        else if (type.contains("pdf"))
                            pdfCount++;
                        else if(type.contains("liveclass"))
                            liveClassCount++;
                        else
                            articleCOunt++;

                        jsonChildList.add(jsonSubItem);
                    }
                    if (jsonItem.getType().equals("label")) {
                        String subTitle = Utility.getSubTitle(videoCount, pdfCount, articleCOunt, assessmentCount, liveClassCount);
                        jsonItem.setSubTitle(subTitle);
                    }
                    CourseTocParent tree = new CourseTocParent(jsonItem, jsonChildList);

                    mCourseTocItems.add(tree);
                }
                if (isCertificate) {
                    CourseTocItem jsonCertItem = getCourseTocCertificateItem();
                    CourseTocParent jsonCertParent = new CourseTocParent(jsonCertItem, null);
                    mCourseTocItems.add(jsonCertParent);
                }

                result = "true";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Fixed pseudo-item for the certificate entry: no id, no download icon, no lock, no
         * prerequisite, no progress data.
         */
        private CourseTocItem getCourseTocCertificateItem() {
            CourseTocItem item = new CourseTocItem();
            item.setTitle(mApp.getSpString(R.string.download_certificate, "download_certificate"));
            item.setType("certificate");
            item.setResourceId(R.drawable.ic_certificate);
            item.setShowDownloadIcon(false);
            item.setNewItem(false);
            item.setCompleted(true);
            item.setDownloadStatus("NONE");
            item.setPostInstruction("");
            item.setLocked(false);
            item.setPrerequisite(false);
            item.setTotalTimeSpent(0);
            item.setCompleted(false);
            item.setVideoSeekPosition(0);
            item.setVideoType("");
            item.setPostId("");
            item.setCommentId("");
            item.setId("");
            item.setSubTitle("");
            return item;
        }

        /**
         * Builds one item from its JSON (passed as courseId) and the array form of the report. The
         * steps are live status, new flag, schedule lock, download status, progress, then
         * type-specific icon and subtitle, and finally the lock chain.
         */
        private CourseTocItem getCourseTocItem(JSONObject courseId, JSONArray courseProgressArr) throws JSONException {
            boolean showFullMode = false;
            CourseTocItem item = new CourseTocItem();
            if (mCurrentlyLiveTests != null && mCurrentlyLiveTests.containsKey(courseId.getString("id"))) {
                item.setTestStatus(mCurrentlyLiveTests.get(courseId.getString("id")));
            }
            item.setNewItem(newItems != null && newItems.contains(courseId.getString("id")));
            if (isContentScheduling) {
                // Fixed dates: with an end date the item is locked outside the range from dripDate
                // to dripEndDate. Without an end date it is locked until dripDate. For example,
                // nowDate 1,000 and dripDate 2,000 with no end gives locked.
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates") && courseId.has("dripDate")) {
                    long dripEndDate = courseId.optLong("dripEndDate", 0);
                    item.setDripEndDate(dripEndDate);
                    long dripDate = courseId.getLong("dripDate");
                    item.setDripdate(dripDate);

                    if (dripEndDate > 0)
                        item.setLocked(nowDate < dripDate || nowDate > dripEndDate);
                    else if (dripDate > nowDate) {
                        item.setLocked(true);
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && courseId.has("dripDays")) {
                    long accessTime;

                    int dripDays = courseId.getInt("dripDays");
                    int totalDays = courseId.optInt("dripTotalDays", 0);
                    item.setDripDays(dripDays);
                    item.setDripTotalDays(totalDays);
                    accessTime = startDate + (dripDays * 24L * 3600 * 1000);
                    if (totalDays > 0) {
                        long endTime = startDate + ((dripDays + totalDays) * 24L * 3600 * 1000);
                        item.setLocked(nowDate < accessTime || nowDate > endTime);
                    } else {
                        item.setLocked(nowDate < accessTime);
                    }
                }
            }
            item.setForceVideoCompletion(forceVideoCompletion);
            item.setType(courseId.getString("type"));
            item.setId(courseId.getString("id"));
            item.setPrerequisite(courseId.optBoolean("prerequisite", false));
            // The schedule lock is set before this call, so a schedule-locked item always gets
            // "NONE".
            item.setDownloadStatus(getCourseItemDownloadStatus(item.isLocked(), courseId.getString("id")));
            item.setTitle(courseId.getString("title"));
            String subTitle = "";
            item.setPostInstruction(courseId.optString("instructions", ""));
            // Linear scan for the first progress entry with the same id. An item with none keeps
            // the item's default completion and progress values.
            for (int i = 0; i < courseProgressArr.length(); i++) {
                JSONObject jobj = courseProgressArr.getJSONObject(i);

                if (!(courseId.getString("id").equals(jobj.getString("id")))) {
                    continue;
                }

                if (jobj.optBoolean("completed", false)) {
                    item.setCompleted(true);
                    // Each completed item is counted here. This, and the same step in the
                    // object-based builder, are the only places parsedCompletedCount grows.
                    parsedCompletedCount += 1;
                } else
                    item.setCompleted(false);
                item.setTotalTimeSpent(jobj.optInt("totalTime", 0));
                item.setVideoSeekPosition(jobj.optLong("seekTime", 0));
                item.setPostId(jobj.optString("postId", ""));
                item.setCommentId(jobj.optString("commentId", ""));

                if (jobj.has("activityData")) {
                    JSONObject tempObj = jobj.getJSONObject("activityData");
                    item.setActivityDataJson(tempObj.toString());
                }
                break;
            }
            // The type picks the icon and the subtitle, and sets whether the download icon shows.
            // Unknown types get the article icon and no subtitle.
            switch (item.getType()) {
                case "video": {
                    item.setResourceId(R.drawable.ic_video);
                    item.setVideoType(courseId.optString("videoType", ""));
                    // In this array-based builder a missing videoType becomes "", so the download
                    // icon shows only for videos whose type is "upload".
                    showFullMode = item.getVideoType().equalsIgnoreCase("upload");
                    // Duration is in minutes. Multiplying by 60 and truncating gives seconds, so
                    // 2.5 becomes 150.
                    item.setVideoDuration((int)(courseId.optDouble("duration", 0) * 60));
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    break;
                }
                case "livetest": {
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "assessment": {
                    if (courseId.optInt("questions", 0) > 0)
                        subTitle = courseId.optInt("questions", 0) + " questions";
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "scorm": {
                    item.setResourceId(R.drawable.ic_scorm);
                    break;
                }
                case "link": {
                    item.setResourceId(R.drawable.ic_link_small);
                    break;
                }
                case "pdf": {
                    item.setResourceId(R.drawable.ic_pdf);
                    if (courseId.optInt("pages", 0) > 0)
                        subTitle = courseId.optInt("pages", 0) + " pages";
                    showFullMode = true;
                    break;
                }
                case "label": {
                    item.setResourceId(R.drawable.ic_heading);
                    break;
                }
                case "discussion": {
                    item.setResourceId(R.drawable.ic_discussion);
                    break;
                }
                case "liveclass":
                    item.setResourceId(R.drawable.ic_live_class);
                    break;
                case "assignment":
                    item.setResourceId(R.drawable.ic_assignment);
                    break;
                case "article": {
                    item.setResourceId(R.drawable.ic_article);
                    // Article duration is read as whole minutes. For example, 5 gives "5 min read
                    // time".
                    if (courseId.optInt("duration", 0) > 0)
                        subTitle = courseId.optInt("duration", 0) + " min read time";
                    break;
                }
                case "audio": {
                    item.setResourceId(R.drawable.ic_audio);
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    showFullMode = true;
                    break;
                }
                default: {
                    item.setResourceId(R.drawable.ic_article);
                    break;
                }
            }
            // With controlled flow, every incomplete item is locked. Without it, the first
            // incomplete prerequisite stays open but locks every later incomplete item in parse
            // order, children included. For example, A done, B an incomplete prerequisite, and C
            // incomplete give A open, B open, C locked.
            if (isControlledFlowEnabled) {
                item.setLocked2(!item.isCompleted());
            } else {
                if (isPrerequisite) {
                    item.setLocked2(!item.isCompleted());
                } else if (item.isPrerequisite() && !item.isCompleted()) {
                    isPrerequisite = true;
                    item.setLocked2(false);
                } else
                    item.setLocked2(false);
            }
            item.setSubTitle(subTitle);
            item.setShowDownloadIcon(showFullMode);
            return item;
        }

        /**
         * Same steps as the array-based builder, but progress is the item's own entry from the
         * report object. That entry may be null.
         */
        private CourseTocItem getCourseTocItem(JSONObject courseId, JSONObject activityProgress) throws JSONException {
            boolean showFullMode = false;
            CourseTocItem item = new CourseTocItem();

            if (mCurrentlyLiveTests != null && mCurrentlyLiveTests.containsKey(courseId.getString("id"))) {
                item.setTestStatus(mCurrentlyLiveTests.get(courseId.getString("id")));
            }
            item.setNewItem(newItems != null && newItems.contains(courseId.getString("id")));
            if (isContentScheduling) {
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates") && courseId.has("dripDate")) {
                    long dripEndDate = courseId.optLong("dripEndDate", 0);
                    item.setDripEndDate(dripEndDate);
                    long dripDate = courseId.getLong("dripDate");
                    item.setDripdate(dripDate);

                    if (dripEndDate > 0)
                        item.setLocked(nowDate < dripDate || nowDate > dripEndDate);
                    else if (dripDate > nowDate) {
                        item.setLocked(true);
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && courseId.has("dripDays")) {
                    long accessTime;

                    int dripDays = courseId.getInt("dripDays");
                    int totalDays = courseId.optInt("dripTotalDays", 0);
                    item.setDripDays(dripDays);
                    item.setDripTotalDays(totalDays);
                    accessTime = startDate + (dripDays * 24L * 3600 * 1000);
                    if (totalDays > 0) {
                        long endTime = startDate + ((dripDays + totalDays) * 24L * 3600 * 1000);
                        item.setLocked(nowDate < accessTime || nowDate > endTime);
                    } else {
                        item.setLocked(nowDate < accessTime);
                    }
                }
            }

            item.setForceVideoCompletion(forceVideoCompletion);
            item.setId(courseId.getString("id"));
            item.setType(courseId.getString("type"));
            item.setTitle(courseId.getString("title"));
            item.setPrerequisite(courseId.optBoolean("prerequisite", false));
            item.setDownloadStatus(getCourseItemDownloadStatus(item.isLocked(), courseId.getString("id")));
            String subTitle = "";
            item.setPostInstruction(courseId.optString("instructions", ""));
            if (activityProgress != null) {

                if (activityProgress.optBoolean("completed", false)) {
                    item.setCompleted(true);
                    parsedCompletedCount += 1;
                } else
                    item.setCompleted(false);
                item.setTotalTimeSpent(activityProgress.optInt("totalTime", 0));
                item.setVideoSeekPosition(activityProgress.optLong("seekTime", 0));
                item.setPostId(activityProgress.optString("postId", ""));
                item.setCommentId(activityProgress.optString("commentId", ""));
                if (activityProgress.has("activityData")) {
                    JSONObject tempObj = activityProgress.getJSONObject("activityData");
                    item.setActivityDataJson(tempObj.toString());
                }
            } else {
                // With no progress entry the item is incomplete with totalTimeSpent 100 and no
                // post, comment or activity data.
                item.setCompleted(false);
                item.setTotalTimeSpent(100);
                item.setVideoSeekPosition(0);
                item.setPostId("");
                item.setCommentId("");
                item.setPostInstruction(courseId.optString("instructions", ""));
                item.setActivityDataJson("");
            }
            switch (item.getType()) {
                case "video": {
                    item.setResourceId(R.drawable.ic_video);
                    // The default here is "upload", so a video with no videoType shows the
                    // download icon in this builder but not in the array-based one.
                    item.setVideoType(courseId.optString("videoType", "upload"));
                    showFullMode = item.getVideoType().equalsIgnoreCase("upload");
                    item.setVideoDuration((int)(courseId.optDouble("duration", 0) * 60));
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    break;
                }
                case "livetest": {
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "assessment": {
                    if (courseId.optInt("questions", 0) > 0)
                        subTitle = courseId.optInt("questions", 0) + " questions";
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "scorm": {
                    item.setResourceId(R.drawable.ic_scorm);
                    break;
                }
                case "link": {
                    item.setResourceId(R.drawable.ic_link_small);
                    break;
                }
                case "pdf": {
                    item.setResourceId(R.drawable.ic_pdf);
                    if (courseId.optInt("pages", 0) > 0)
                        subTitle = courseId.optInt("pages", 0) + " pages";
                    showFullMode = true;
                    break;
                }
                case "label": {
                    item.setResourceId(R.drawable.ic_heading);
                    break;
                }
                case "discussion": {
                    item.setResourceId(R.drawable.ic_discussion);
                    break;
                }
                case "liveclass":
                    item.setResourceId(R.drawable.ic_live_class);
                    break;
                case "assignment":
                    item.setResourceId(R.drawable.ic_assignment);
                    break;
                case "article": {
                    item.setResourceId(R.drawable.ic_article);
                    if (courseId.optInt("duration", 0) > 0)
                        subTitle = courseId.optInt("duration", 0) + " min read time";
                    break;
                }
                case "audio": {
                    item.setResourceId(R.drawable.ic_audio);
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    showFullMode = true;
                    break;
                }
                default: {
                    item.setResourceId(R.drawable.ic_article);
                    break;
                }
            }
            if (isControlledFlowEnabled) {
                item.setLocked2(!item.isCompleted());
            } else {
                if (isPrerequisite) {
                    item.setLocked2(!item.isCompleted());
                } else if (item.isPrerequisite() && !item.isCompleted()) {
                    isPrerequisite = true;
                    item.setLocked2(false);
                } else
                    item.setLocked2(false);
            }
            item.setSubTitle(subTitle);
            item.setShowDownloadIcon(showFullMode);

            return item;
        }

        /**
         * Builder for sources with no report: samples, decrypted packages and their sections.
         * Every item is marked completed and is not counted in parsedCompletedCount. No live
         * status or prerequisite flag is read.
         */
        private CourseTocItem getCourseTocItem(JSONObject courseId) throws JSONException {
            boolean showFullMode = false;
            CourseTocItem item = new CourseTocItem();
            item.setNewItem(newItems != null && newItems.contains(courseId.getString("id")));
            if (isContentScheduling) {
                if (mContentSchedulingType.equalsIgnoreCase("fixedDates") && courseId.has("dripDate")) {
                    long dripEndDate = courseId.optLong("dripEndDate", 0);
                    item.setDripEndDate(dripEndDate);
                    long dripDate = courseId.getLong("dripDate");
                    item.setDripdate(dripDate);

                    if (dripEndDate > 0)
                        item.setLocked(nowDate < dripDate || nowDate > dripEndDate);
                    else if (dripDate > nowDate) {
                        item.setLocked(true);
                    }
                } else if (mContentSchedulingType.equalsIgnoreCase("enrollmentWise") && courseId.has("dripDays")) {
                    long accessTime;

                    int dripDays = courseId.getInt("dripDays");
                    int totalDays = courseId.optInt("dripTotalDays", 0);
                    item.setDripDays(dripDays);
                    item.setDripTotalDays(totalDays);
                    accessTime = startDate + (dripDays * 24L * 3600 * 1000);
                    if (totalDays > 0) {
                        long endTime = startDate + ((dripDays + totalDays) * 24L * 3600 * 1000);
                        item.setLocked(nowDate < accessTime || nowDate > endTime);
                    } else {
                        item.setLocked(nowDate < accessTime);
                    }
                }
            }
            item.setForceVideoCompletion(forceVideoCompletion);
            item.setType(courseId.getString("type"));
            item.setId(courseId.getString("id"));
            item.setTitle(courseId.getString("title"));
            // Download status is looked up as if unlocked, even when the schedule check above
            // locked the item.
            item.setDownloadStatus(getCourseItemDownloadStatus(false, courseId.getString("id")));
            item.setCompleted(true);
            item.setTotalTimeSpent(100);
            item.setPostId("");
            item.setCommentId("");
            item.setPostInstruction(courseId.optString("instructions", ""));
            item.setActivityDataJson("");

            String subTitle = "";
            switch (item.getType()) {
                case "video": {
                    item.setResourceId(R.drawable.ic_video);
                    // Only videos reset a seek position, and this builder sets no video duration.
                    item.setVideoSeekPosition(0);
                    item.setVideoType(courseId.optString("videoType", "upload"));
                    showFullMode = item.getVideoType().equalsIgnoreCase("upload");
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    break;
                }
                case "livetest": {
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "assessment": {
                    if (courseId.optInt("questions", 0) > 0)
                        subTitle = courseId.optInt("questions", 0) + " questions";
                    item.setResourceId(R.drawable.ic_test);
                    break;
                }
                case "scorm": {
                    item.setResourceId(R.drawable.ic_scorm);
                    break;
                }
                case "link": {
                    item.setResourceId(R.drawable.ic_link_small);
                    break;
                }
                case "pdf": {
                    item.setResourceId(R.drawable.ic_pdf);
                    if (courseId.optInt("pages", 0) > 0)
                        subTitle = courseId.optInt("pages", 0) + " pages";
                    showFullMode = true;
                    break;
                }
                case "label": {
                    item.setResourceId(R.drawable.ic_heading);
                    break;
                }
                case "discussion": {
                    item.setResourceId(R.drawable.ic_discussion);
                    break;
                }
                case "liveclass":
                    item.setResourceId(R.drawable.ic_live_class);
                    break;
                case "assignment":
                    item.setResourceId(R.drawable.ic_assignment);
                    break;
                case "article": {
                    item.setResourceId(R.drawable.ic_article);
                    if (courseId.optInt("duration", 0) > 0)
                        subTitle = courseId.optInt("duration", 0) + " min read time";
                    break;
                }
                case "audio": {
                    item.setResourceId(R.drawable.ic_audio);
                    if (courseId.optDouble("duration", 0) > 0)
                        subTitle = Utility.getHumanReadableTime((int) (courseId.optDouble("duration", 0) * 60));
                    showFullMode = true;
                    break;
                }
                default: {
                    item.setResourceId(R.drawable.ic_article);
                    break;
                }
            }

            // Samples and sdcard courses are unlocked outright. Since every item here is
            // completed, the other branches also leave each item unlocked.
            if (isSample || mCourseType.equalsIgnoreCase("sdcard")) {
                item.setLocked2(false);
            } else if (isControlledFlowEnabled) {
                item.setLocked2(!item.isCompleted());
            } else {
                if (isPrerequisite) {
                    item.setLocked2(!item.isCompleted());
                } else if (item.isPrerequisite() && !item.isCompleted()) {
                    isPrerequisite = true;
                    item.setLocked2(false);
                } else
                    item.setLocked2(false);
            }
            item.setSubTitle(subTitle);
            item.setShowDownloadIcon(showFullMode);
            return item;
        }
    }

    /**
     * "NONE" for samples, locked items and courses not downloaded item by item. Only the last
     * group asks DownloadUtils for the item's stored status.
     */
    public String getCourseItemDownloadStatus(boolean isLocked, String id) {
        if (isSample || isLocked) {
            return "NONE";
        } else if (Utility.isIndivisualItemDownload(mCourseType)) {
            return DownloadUtils.getCourseItemDownloadStatus(mPrefs, mCourseID, id);
        }
        return "NONE";
    }

    /**
     * The report card's figures from the course's saved report: time spent on all items, progress,
     * credits, the pre/post course levels and the certificate state.
     */
    private Bundle getCourseReportArgs() {
        // Missing report: time stays 0, the course levels are 0 and no certificate is marked
        // issued.
        Bundle args = new Bundle();
        JSONObject report = mPrefs.getCourseReportJsonObjByCourseId(mCourseID);
        int totalTime = 0;
        if (report != null) {
            JSONArray items = report.optJSONArray("courseItems");
            JSONObject itemsObj = report.optJSONObject("courseItems");
            if (items == null) {
                items = new JSONArray();
                // Object-form courseItems are flattened into an array of their values. When
                // courseItems is neither form, the iterator is null and the loop is skipped, so
                // the array stays empty.
                for (Iterator<String> it = itemsObj == null ? null : itemsObj.keys(); it != null && it.hasNext(); ) {
                    items.put(itemsObj.opt(it.next()));
                }
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Each item adds its totalTime and androidTime, each defaulting to 0. For example,
                // 120+30 and 60 give 210.
                totalTime += item.optInt("totalTime", 0) + item.optInt("androidTime", 0);
            }
        }
        args.putString("COURSE_ID", mCourseID);
        args.putString("TOTAL_TIME_SPENT", Utility.getHumanReadableTime(totalTime));
        args.putString("COURSE_CREDITS", mCourseCredits);
        // Uses the counts from the last successful load plus any local increments. For example, 3
        // of 8 gives 37, and 0 items gives 0.
        args.putInt("COURSE_PROGRESS", totalItemsCount == 0 ? 0 : completedItemCount * 100 / totalItemsCount);
        args.putInt("PRE_COURSE_PERCENTAGE", report == null ? 0 : report.optInt("preCoursePercentage", 0));
        args.putInt("POST_COURSE_PERCENTAGE", report == null ? 0 : report.optInt("postCoursePercentage", 0));
        args.putBoolean("IS_CERTIFICATE", isCertificate);
        // Issued means the saved report has certificateDetails, separately from whether the course
        // offers one.
        args.putBoolean("IS_CERTIFICATE_ISSUED", report != null && report.has("certificateDetails"));
        return args;
    }

    /**
     * Tabs for one load. The title array fixes the tab count, and each tab's fragment is created
     * from the activity fields current when the pager asks for it.
     */
    private class CourseHomePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set once in the constructor. Its length (1, 2 or 3) is the page count, and its order
         * gives the positions used by getItem.
         */
        private final String[] TITLES;


        public CourseHomePagerAdapter(FragmentManager fm) {
            super(fm);
            // Sdcard, sample and downloaded courses show only the contents tab. Otherwise the
            // report is tab 1, and discussion is tab 2 when it is allowed.
            if (Utility.isSdCardBasedCourse(mCourseType) || isSample || isDownloaded) {
                TITLES = new String[]{
                        mApp.getSpString(R.string.coursecontents, "coursecontents")
                };
            } else {
                if (allowDiscussion) {
                    TITLES = new String[]{
                            mApp.getSpString(R.string.coursecontents, "coursecontents"),
                            mApp.getSpString(R.string.course_report, "course_report"),
                            mApp.getSpString(R.string.coursediscussion, "coursediscussion")
                    };
                } else {
                    TITLES = new String[]{
                            mApp.getSpString(R.string.coursecontents, "coursecontents"),
                            mApp.getSpString(R.string.course_report, "course_report")
                    };
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position above 2. With at most three titles, the pager never asks
            // for one.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    CourseTocFragment tocFragment = new CourseTocFragment();
                    Bundle tocArgs = new Bundle();
                    tocArgs.putString("COURSE_PATH", mCoursePath);
                    tocArgs.putString("COURSE_ID", mCourseID);
                    tocArgs.putString("COURSE_TYPE", mCourseType);
                    tocArgs.putBoolean("IS_CONTROLLED_FLOW", isControlledFlowEnabled);
                    tocArgs.putBoolean("IS_DOWNLOADED", isDownloaded);
                    tocArgs.putBoolean("IS_ITEM_DOWNLOADABLE", isItemDownloadable);
                    tocArgs.putBoolean("IS_SAMPLE", isSample);
                    tocArgs.putBoolean("ALLOW_DISCUSSION", allowDiscussion);
                    tocArgs.putBoolean("BOOKMARK_SUPPORT", bookmarkSupport);
                    tocArgs.putString("SAMPLE_SECTIONS", mSampleSections);
                    // The item to open and its page are passed only for a non-empty OPEN_ITEM, and
                    // the page only when above zero.
                    if (openItemId != null && openItemId.length() > 0) {
                        tocArgs.putString("OPEN_ITEM", openItemId);
                        if (mGoToPageInPdf > 0) {
                            tocArgs.putInt("GO_TO_PAGE", mGoToPageInPdf);
                        }
                    }
                    tocFragment.setArguments(tocArgs);
                    fragment = tocFragment;
                    break;
                case 1:
                    CourseReportFragment reportFragment = new CourseReportFragment();
                    // The report arguments are computed when the fragment is created, so they
                    // reflect the latest counts at that moment.
                    reportFragment.setArguments(getCourseReportArgs());
                    fragment = reportFragment;
                    break;
                case 2:
                    DiscussionFragment discFragment = new DiscussionFragment();
                    Bundle args = new Bundle();
                    args.putString("FEED_TYPE", "All");
                    args.putBoolean("FROM_COURSE_TAB", true);
                    args.putString("COURSE_ID", mCourseID);
                    args.putBoolean("IS_DOWNLOADED", isDownloaded);
                    args.putBoolean("IS_SAMPLE", isSample);
                    // Off the course platform, the tab gets the circle, type and item that
                    // openCourseItem last stored. On it, all three are empty.
                    if (!mPrefs.isCoursePlatform()) {
                        args.putString("CIRCLE_ID", mDiscussionCircleId);
                        args.putString("DISCUSSION_TYPE", mDiscussionType);
                        args.putString("ITEM_ID", mCurrentItemId);
                    } else {
                        args.putString("CIRCLE_ID", "");
                        args.putString("DISCUSSION_TYPE", "");
                        args.putString("ITEM_ID", "");
                    }
                    discFragment.setArguments(args);
                    fragment = discFragment;
                    break;
            }
            return fragment;
        }


        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }


    }

}
