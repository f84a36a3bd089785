/*
 * Shows the signed-in user's enrolled courses in a grid and sends each tap to the right screen.
 * LoadMyCourseListTask fetches the list from the server when online, after first syncing stored
 * offline progress and analytics, and caches the raw JSON in the local database; offline it reads
 * that cache instead. parseResponse fills the shared mItemsList, which the adapter displays and
 * which the archive and progress paths change in place. Static flags let other screens ask for a
 * full reload or a progress refresh on the next onResume. Archiving, certificate lookup and
 * course-list loading each keep their last task, and a new request of the same kind cancels it
 * first.
 */
package com.galridex.reader.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MyPackageCoursesActivity;
import com.galridex.reader.activity.RedeemCouponActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.activity.VerifyEmailActivity;
import com.galridex.reader.adapters.MyCourseListAdapter;
import com.galridex.reader.customviews.ViewTooltip;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.GetCertificateStatusTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyCoursesFragment extends Fragment implements MyCourseListAdapter.OnItemClickListener {
    /**
     * Same value as Activity.RESULT_OK; onActivityResult compares the result code against it.
     */
    public static final int RESULT_OK = -1;
    /**
     * When true, the next onResume clears it and reloads the whole list from the server or the
     * cache.
     */
    public static boolean sRefreshCourseListFlag = false;
    /**
     * When true, the next onResume copies progress values from the cached course JSON into the
     * items already shown, with no network call.
     */
    public static boolean sRefreshCourseProgress = false;
    public static boolean mDownloading = false;
    public Activity mActivity;
    /**
     * One list shared with the adapter: parseResponse clears and refills it on the background
     * thread, and a successful archive removes an entry by adapter position, so its order must
     * match what the adapter shows.
     */
    private final ArrayList<BookEntity> mItemsList = new ArrayList<>();
    public String mType = "courses";
    private SessionUtility mPrefs;
    private RecyclerView mItemsRecyclerView;
    private Button mNoContentButton;
    private TextView mNoContentMessage;
    private ProgressBar mProgressBar;
    private Context mContext;
    private GetCertificateStatusTask mGetCertificateStatusTask;
    private ApplicationLevel mApp;
    private MyCourseListAdapter mAdapter;
    private RelativeLayout mParentContainer;
    private ImageView mNoContentIcon;
    private Button mNoContentButton2, mNoContentButton3;
    private TextView mNoContentMessage2, mNoContentMessage3;
    private LinearLayout mSepratorLayout, mSepratorLayout2;
    private View mToolTipView;
    private LoadMyCourseListTask mLoadMyCourseListTask;
    private SyncCourseReportAndStartCourseTocActivity mSyncCourseReportAndStartCourseTocActivity;
    private AddCourseToArchiveTask mArchiveCourseTask;
    /**
     * Built by splitting a comma-separated preference and trimming spaces around each comma, so
     * "a1 , b2,c3" gives [a1, b2, c3]; it is passed to Utility.getMyCourse for every parsed item.
     * Arrays.asList returns a fixed-size list.
     */
    private List<String> downloadedCoursesIdList = new ArrayList<>();
    /**
     * Kept as one string; parseResponse skips a course when its _id occurs anywhere in it, tested
     * with String.contains.
     */
    private String archiveCourseIdsList;
    /**
     * Set just before the redeem-coupon screen opens, so onResume reloads once when the user comes
     * back and the list is still empty.
     */
    private boolean reLoadPage = false;
    /**
     * Course id chosen in onStartCourseImport, read again when the folder picker returns in
     * onActivityResult.
     */
    private String importedCourseId = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        mApp = ApplicationLevel.getInstance();
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reLoadPage) {
            reLoadPage = false;
            // Reloads only if nothing is shown yet, so a list that is already filled is not
            // fetched again.
            if (mItemsList.size() == 0) {
                loadCourseListTask();
            }
        }
        if (sRefreshCourseListFlag) {
            sRefreshCourseListFlag = false;
            loadCourseListTask();
        }

        if (sRefreshCourseProgress) {
            sRefreshCourseProgress = false;
            try {
                // Progress comes from the cache at data.data; a missing "progress" field counts as
                // 0, and a course id not in mItemsList is ignored.
                JSONArray coursesArray = new JSONObject(GalridexDbUtility.getMyCoursesJsonFromDb(mApp.getUserId_2(), mActivity)).getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < coursesArray.length(); i++) {
                    String bookId = coursesArray.getJSONObject(i).getString("_id");
                    int progress = coursesArray.getJSONObject(i).optInt("progress", 0);
                    for (BookEntity book : mItemsList) {
                        if (book.getBookId().equals(bookId)) {
                            book.setCourseProgress(progress);
                            // Stops at the first item with that id, so if the list holds an id
                            // twice only the first copy is updated.
                            break;
                        }
                    }

                }
                // mAdapter is created in onActivityCreated, which runs before onResume.
                mAdapter.upDateEntries(mItemsList);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_courses_fragment, container, false);
        mParentContainer = view.findViewById(R.id.parent_container);
        mItemsRecyclerView = view.findViewById(R.id.course_items_list);
        mProgressBar = view.findViewById(R.id.course_progress_bar);
        mNoContentMessage = view.findViewById(R.id.no_data_text);
        mNoContentButton = view.findViewById(R.id.no_content_button);
        mNoContentMessage2 = view.findViewById(R.id.no_data_text2);
        mNoContentButton2 = view.findViewById(R.id.no_content_button2);
        mSepratorLayout = view.findViewById(R.id.seprator);
        mNoContentIcon = view.findViewById(R.id.empty_list_icon);
        mNoContentMessage3 = view.findViewById(R.id.no_data_text3);
        mNoContentButton3 = view.findViewById(R.id.no_content_button3);
        mSepratorLayout2 = view.findViewById(R.id.seprator2);
        mToolTipView = view.findViewById(R.id.tooltip_view);
        mItemsRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.store_courses_columns_count_list)));
        mNoContentIcon.setVisibility(View.GONE);
        mNoContentMessage.setVisibility(View.GONE);
        mNoContentButton.setVisibility(View.GONE);
        // The string resource must be exactly "true" to choose the image background; any other
        // value gives a solid colour.
        if (mContext.getString(R.string.is_my_course_bg_image).equals("true")) {
            mParentContainer.setBackground(getResources().getDrawable(R.drawable.bg_course_toc));
        } else {
            mParentContainer.setBackgroundColor(getResources().getColor(R.color.bg_my_course));

        }
        // Created here because onActivityCreated and the button handlers below read preferences
        // through it.
        mPrefs = SessionUtility.getInstance(mContext);
        // This button has two roles, chosen by its current label: when it reads the localized
        // try-again text (case-insensitive) it reloads, but only while connected; otherwise it
        // opens the redeem-coupon screen.
        mNoContentButton.setOnClickListener(v -> {
            String buttonText = mNoContentButton.getText().toString();
            if (buttonText.equalsIgnoreCase(mApp.getSpString(R.string.try_again, "try_again"))) {
                if (Utility.isInternetConnected(mContext)) {
                    loadCourseListTask();
                }
            } else {
                reLoadPage = true;
                startActivity(new Intent(mActivity, RedeemCouponActivity.class));
            }

        });

        mNoContentButton2.setOnClickListener(v -> {
            // Opens the organization's default course page when one is configured; otherwise
            // switches the home screen to its Store tab, which needs the host to be a
            // HomeScreenActivity.
            String courseUrl = mPrefs.getOrganizationInfoByString("defaultCourseURL");
            if (!courseUrl.isEmpty()) {
                Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                intent.putExtra("COURSE_WEB_URL", courseUrl);
                startActivity(intent);
            } else {
                ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Store");
            }
        });
        mNoContentButton3.setOnClickListener(v -> ((HomeScreenActivity) mActivity).selectItemWithInvalidateOptionsMenu("Public Forum"));
        return view;
    }

    @Override
    public void onStart() {
        // Pushes an already loaded list to the adapter again when the fragment restarts; the list
        // only fills after a load, and every load starts after the adapter exists.
        if (mItemsList.size() > 0) {
            mAdapter.upDateEntries(mItemsList);
        }
        super.onStart();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters: the preference lists read here must be set before the first load, because
        // parseResponse uses them to build and filter items.
        super.onActivityCreated(savedInstanceState);
        String[] permissionsRequired = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (getActivity() != null) {
            if (!Utility.hasPermissions(getActivity(), permissionsRequired)) {
                // Asks for storage and phone-state access only if at least one is missing, with
                // request code 1.
                ActivityCompat.requestPermissions(getActivity(), permissionsRequired, 1);
            }
        }
        if (null != getActivity()) {
            getActivity().setTitle(mApp.getSpString(R.string.mycourses, "mycourses"));
        }
        // Read before the first load so each item can be marked as downloaded or not.
        if (!mPrefs.getDownloadedCoursesIdList().isEmpty()) {
            downloadedCoursesIdList = Arrays.asList(mPrefs.getDownloadedCoursesIdList().split("\\s*,\\s*"));
        }
        String userId = mApp.getUserId_2();
        if (!mPrefs.getArchivedCoursesIdList(userId).isEmpty()) {
            // Archived ids belong to the current user, so they are looked up by the user id.
            archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(userId);
        }
        mAdapter = new MyCourseListAdapter(this, mContext, mItemsList);
        mItemsRecyclerView.setAdapter(mAdapter);
        // Skips the load when the list still holds items from an earlier view of this fragment.
        if (mItemsList.size() == 0) {
            loadCourseListTask();
        }
        // Mobile verification takes priority; the email check runs only when the mobile branch
        // does not apply, and both need a logged-in user whose flag is not yet verified.
        if (mPrefs.getBooleanFromOrgByTag("userMobileVerify") && mPrefs.isLoggedIn() && !mPrefs.getBooleanFromUserJson("phoneVerified")) {
            Intent intent = new Intent(mContext, VerifyEmailActivity.class);
            intent.putExtra("IS_MOBILE", true);
            mContext.startActivity(intent);
        } else if (mPrefs.getBooleanFromOrgByTag("userEmailVerify") && mPrefs.isLoggedIn() && !mPrefs.getBooleanFromUserJson("emailVerified")) {
            mContext.startActivity(new Intent(mContext, VerifyEmailActivity.class));
        }
    }

    private void loadCourseListTask() {
        // Cancelling the running task stops its onPostExecute from being delivered, so only the
        // newest load updates the screen.
        if (mLoadMyCourseListTask != null) {
            mLoadMyCourseListTask.cancel(true);
        }
        mLoadMyCourseListTask = new LoadMyCourseListTask();
        mLoadMyCourseListTask.execute();
    }

    private void updateData() {
        mAdapter.upDateEntries(mItemsList);
    }

    @Override
    public void onItemClick(BookEntity item) {
        if (item.getCourseType().equalsIgnoreCase("package")) {
            Intent intent = new Intent(mContext, MyPackageCoursesActivity.class);
            intent.putExtra("PACKAGE_ID", item.getBookId());
            intent.putExtra("PACKAGE_TITLE", item.getTitle());
            mContext.startActivity(intent);
            return;
        }
        if (!item.isAvailableOnAndroid()) {
            Toast.makeText(mContext, mApp.getSpString(R.string.course_not_available_on_device_alert, "course_not_available_on_device_alert"), Toast.LENGTH_SHORT).show();
            return;
        }
        String noInternetMessage = mApp.getSpString(R.string.nointernet, "nointernet");
        if (item.isExpired()) {
            // Expired courses that can still be bought get a dialog whose store button opens their
            // web page; ones that cannot only get a toast.
            if (!item.isAvailableForMarket()) {
                Toast.makeText(mContext, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            } else {
                new AlertDialog.Builder(mContext).setTitle(item.getTitle()).setMessage(mApp.getSpString(R.string.course_validity_expired_msg, "course_validity_expired_msg")).setCancelable(true).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, which) -> dialog.dismiss()).setPositiveButton(mApp.getSpString(R.string.gotostore, "gotostore"), (dialog, which) -> {
                    dialog.dismiss();
                    if (!item.getWebUrlId().isEmpty()) {
                        Intent intent = new Intent(getActivity(), StoreCourseDetailActivity.class);
                        intent.putExtra("COURSE_WEB_URL", item.getWebUrlId());
                        startActivity(intent);
                    } else {
                        showToast(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                    }
                }).show();
            }

        } else if (item.getCourseType().equalsIgnoreCase("sdcard")) {
            // An SD-card course opens straight away once downloaded; otherwise it needs to be
            // downloadable and the device online before the adapter starts its flow.
            if (mAdapter.isCourseDownloaded(item.getBookId())) {
                startCourseActivity(item, true);
            } else {
                if (mAdapter.isCourseDownloadable(item.getBookId())) {
                    if (Utility.isInternetConnected(mContext)) {
                        mAdapter.handleSdCardTypeCoursesOnClickEvent(item);
                    } else {
                        mAdapter.showCourseActivationAlertMessage();
                    }
                } else {
                    mAdapter.showCourseNotDownloadableAlert();
                }
            }
        } else {
            if (Utility.isInternetConnected(getActivity())) {
                // A running sync from an earlier tap is cancelled, so only the last tapped course
                // opens.
                if (mSyncCourseReportAndStartCourseTocActivity != null) {
                    mSyncCourseReportAndStartCourseTocActivity.cancel(true);
                }
                mSyncCourseReportAndStartCourseTocActivity = new SyncCourseReportAndStartCourseTocActivity(item);
                mSyncCourseReportAndStartCourseTocActivity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                String downloadPath = mPrefs.getDownloadedBooksBasePath("normal");
                if (downloadPath.length() > 0) {
                    // Offline, the course opens only if its cached table of contents exists, for
                    // example base "/d" gives "/d/<userId>/<bookId>/course_toc.json"; an empty
                    // base path gives the no-internet toast.
                    downloadPath += File.separator + mApp.getUserId_2() + File.separator + item.getBookId() + File.separator + "course_toc.json";
                    File tocFile = new File(downloadPath);
                    if (tocFile.exists()) {
                        startCourseActivity(item, false);
                    } else {
                        showToast(noInternetMessage);
                    }
                } else {
                    showToast(noInternetMessage);
                }

            }

        }


    }

    @Override
    public void onStartCourseImport(BookEntity item) {
        // The id is saved before the picker opens because the picker's result arrives later in
        // onActivityResult.
        importedCourseId = item.getBookId();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Opens the system folder picker with request code 42; below Lollipop a not-supported
            // toast is shown instead.
            startActivityForResult(intent, 42);
        } else {
            Toast.makeText(getActivity(), mApp.getSpString(R.string.device_not_supported, "device_not_supported"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void archiveCourse(String courseId, int position) {
        // The position is kept so the task can remove that entry from mItemsList once the server
        // confirms the archive.
        if (mArchiveCourseTask != null) {
            mArchiveCourseTask.cancel(true);
        }
        mArchiveCourseTask = new AddCourseToArchiveTask(position, courseId);
        mArchiveCourseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void unArchiveCourse(String courseId, int position) {

    }

    @Override
    public void downloadCertificate(String courseId, int position) {
        // A newer certificate request replaces and cancels the one still running.
        if (mGetCertificateStatusTask != null) {
            mGetCertificateStatusTask.cancel(true);
        }
        mGetCertificateStatusTask = new GetCertificateStatusTask(mContext, courseId);
        mGetCertificateStatusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void showToast(String message) {
        // Uses getActivity(), so it is called only after the isAdded() checks in the tasks or from
        // UI handlers.
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void showArchiveToolTip() {
        // Anchored below mToolTipView and hidden after 3000 ms or when tapped.
        ViewTooltip.on(mActivity, mToolTipView).autoHide(true, 3000L).color(getResources().getColor(R.color.textColorPrimary)).corner(30).clickToHide(true).position(ViewTooltip.Position.BOTTOM).text(mApp.getSpString(R.string.unarchive_course_tooltip_msg, "unarchive_course_tooltip_msg")).show();
    }

    /**
     * doInBackground returns "true", "no_data", "false" or the auth-mismatch text, and
     * onPostExecute picks the screen state from that string. learnerCount is filled only when an
     * online load finds no courses.
     */
    public class LoadMyCourseListTask extends AsyncTask<Void, String, String> {
        String result = "";
        int learnerCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNoContentMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Online path: reports are synced first so the fetched progress already includes
            // offline work.
            if (Utility.isInternetConnected(mContext)) {
                syncOfflineCourseReport();
                // Placeholder response; if the request throws, it is this response that the checks
                // below read.
                ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> reqData = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                reqData.put("type", "courses");
                reqData.put("queryData", jsonObject.toString());
                reqData.put("categoryLevel", "1");
                reqData.put("isVerticalFilters", "false");
                // Asks for one page of at most 500 courses starting at 0, with an empty JSON
                // object as the query.
                reqData.put("limit", "500");
                reqData.put("skip", "0");
                reqData.put("apiVersion", "5");
                try {
                    response = ApiClient.doGetRequest("v1/users/circleData/get", reqData, true);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    result = "false";
                }
                // A session mismatch is detected by the exact response body and sends the user to
                // login in onPostExecute.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                    return "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    parseResponse(response.getResponse());
                    // The decision uses the list after archive filtering, so if every course is
                    // archived the result is "no_data" and the cache is not rewritten.
                    if (mItemsList.size() > 0) {
                        GalridexDbUtility.insertUpdateMyCoursesTable(mApp.getUserId_2(), mActivity, response.getResponse());
                        result = "true";
                    } else {
                        reqData.clear();
                        try {
                            // Fetches the organization's active learner count for the empty-state
                            // message; any failure leaves it at 0.
                            ServiceResponse responseCount = ApiClient.doGetRequest("organizations/" + mApp.getOrgId() + "/activeUsers/count", reqData, true);
                            if (responseCount.getStatusCode() == 200) {
                                JSONObject responseObject = new JSONObject(responseCount.getResponse());
                                learnerCount = responseObject.getInt("count");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        result = "no_data";
                    }
                } else {
                    result = "false";
                }
            } else {
                // Offline path: the cached JSON is parsed; empty text or a parse that yields no
                // items both end as "no_data", because the list size decides the final result.
                result = GalridexDbUtility.getMyCoursesJsonFromDb(mApp.getUserId_2(), mActivity).trim();
                if (result.isEmpty()) {
                    result = "no_data";
                } else {
                    parseResponse(result);
                }
                if (mItemsList.size() > 0) {
                    result = "true";
                } else {
                    result = "no_data";
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is hidden even when detached, but no other view is touched once the
            // fragment is no longer added.
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            switch (result) {
                case "no_data":
                    // Clears the background image before the empty-state views are laid over it.
                    mParentContainer.setBackground(null);
                    showNoDataViews(learnerCount);
                    break;
                case "true":
                    updateData();
                    mItemsRecyclerView.setVisibility(View.VISIBLE);
                    mNoContentIcon.setVisibility(View.GONE);
                    mNoContentMessage.setVisibility(View.GONE);
                    mNoContentButton.setVisibility(View.GONE);
                    // The store texts are refreshed and then hidden, so a later empty state starts
                    // from the right labels.
                    mNoContentButton2.setText(mApp.getSpString(R.string.gotostore, "gotostore"));
                    mNoContentMessage2.setText(mApp.getSpString(R.string.donthavecourse, "donthavecourse"));
                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    // update course sync time
                    if (Utility.isInternetConnected(mContext)) {
                        // The sync time is saved only when online, so offline loads keep measuring
                        // from the last online load.
                        mPrefs.saveCourseSyncTime();
                    }
                    //parse course sync time
                    String courseSyncTime = mPrefs.getCourseSyncTime();
                    if (!courseSyncTime.isEmpty()) {
                        String daysWithoutOnlineStr;
                        int daysWithoutOnline, flexibleDays;
                        long lastSyncTime, syncTimeDiff, diffInDays;
                        // The stored value is epoch milliseconds; toDays truncates, so 2.9 days
                        // counts as 2.
                        lastSyncTime = Long.parseLong(courseSyncTime);
                        syncTimeDiff = System.currentTimeMillis() - lastSyncTime;
                        diffInDays = TimeUnit.MILLISECONDS.toDays(syncTimeDiff);

                        daysWithoutOnlineStr = mPrefs.getOrganizationInfoByString("daysWithoutOnline");

                        // A missing value counts as 0, and 0 turns both checks off.
                        daysWithoutOnline = (!daysWithoutOnlineStr.isEmpty()) ? Integer.parseInt(daysWithoutOnlineStr) : 0;

                        if (daysWithoutOnline == 0) return;
                        // With a limit of 30, more than 30 days forces the dialog; 26 to 30 days
                        // shows the flexible one, since flexibleDays is 25. With a limit of 3,
                        // flexibleDays is -2, so even 0 days shows the flexible dialog.
                        if (diffInDays > daysWithoutOnline) {
                            // show forced dialog and route user to launch screen of the device
                            showForcedDialog(mApp.getSpString(R.string.days_without_login_forced_msg, "days_without_login_forced_msg"));

                        } else {
                            flexibleDays = daysWithoutOnline - 5;
                            if (diffInDays > flexibleDays) {
                                // show flexible dialog.
                                showFlexibleDialog(mApp.getSpString(R.string.days_without_login_flexible_msg, "days_without_login_flexible_msg"));
                            }
                        }
                    }
                    break;
                case "Auth token do not match":
                    // Cancels itself, opens login and finishes the host screen.
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                case "no_internet":
                    // Shows the offline empty state with a try-again label, which the first
                    // button's handler recognizes.
                    mParentContainer.setBackground(null);
                    mItemsRecyclerView.setVisibility(View.GONE);
                    mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_connection_large));
                    mNoContentMessage.setText(mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"));
                    mNoContentButton.setText(mApp.getSpString(R.string.try_again, "try_again"));
                    mNoContentIcon.setVisibility(View.VISIBLE);
                    mNoContentMessage.setVisibility(View.VISIBLE);
                    mNoContentButton.setVisibility(View.VISIBLE);
                    mNoContentButton2.setVisibility(View.GONE);
                    mNoContentMessage2.setVisibility(View.GONE);
                    mSepratorLayout.setVisibility(View.GONE);
                    mNoContentButton3.setVisibility(View.GONE);
                    mNoContentMessage3.setVisibility(View.GONE);
                    mSepratorLayout2.setVisibility(View.GONE);
                    break;
                default:
                    // Covers "false" and any other value; the list on screen is left as it was.
                    Toast.makeText(mContext, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
                    break;

            }
        }

        /**
         * Looks up data.data before clearing, so malformed JSON keeps the previous list; an error
         * partway through the loop leaves a partial list. Items are added only while the fragment
         * has an Activity.
         */
        private void parseResponse(String str) {
            try {
                JSONObject jsonRes = new JSONObject(str);
                JSONArray array = jsonRes.getJSONObject("data").getJSONArray("data");
                mItemsList.clear();
                if (archiveCourseIdsList != null && !archiveCourseIdsList.isEmpty()) {
                    for (int i = 0; i < array.length(); i++) {
                        // A course is left out when its id occurs anywhere in the archived-id
                        // string.
                        if (!archiveCourseIdsList.contains(array.getJSONObject(i).getString("_id"))) {
                            if (getActivity() != null) {
                                mItemsList.add(Utility.getMyCourse(getActivity(), mPrefs, array.getJSONObject(i), downloadedCoursesIdList));
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        if (getActivity() != null) {
                            mItemsList.add(Utility.getMyCourse(getActivity(), mPrefs, array.getJSONObject(i), downloadedCoursesIdList));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends an empty POST to archive one course and reports "true", "false", "no_internet" or the
     * auth-mismatch text.
     */
    public class AddCourseToArchiveTask extends AsyncTask<Void, Void, String> {
        int pos;
        String courseId;

        public AddCourseToArchiveTask(int position, String id) {
            pos = position;
            courseId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = "false";
            // Offline, no request is made and the result is "no_internet".
            if (Utility.isInternetConnected(mContext)) {
                Map<String, String> reqData = new HashMap<>();
                ServiceResponse response;
                try {
                    response = ApiClient.doPostRequest("courses/" + courseId + "/archive", reqData);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    return "false";
                }
                // The auth check comes before the status check, so a mismatch is never reported as
                // a plain failure.
                if (response.getResponse().equals("Auth token do not match")) {
                    return "Auth token do not match";
                }
                if (response.getStatusCode() == 200) {
                    result = "true";
                }
            } else {
                result = "no_internet";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String status) {
            mProgressBar.setVisibility(View.GONE);
            if (!isAdded()) {
                return;
            }
            switch (status) {
                case "no_internet":
                    showToast(mApp.getSpString(R.string.nointernet, "nointernet"));
                    break;
                case "true":
                    try {
                        // The id is recorded for this user and the filter string is re-read, so
                        // the next parseResponse also hides the course.
                        mPrefs.addCourseToArchiveCourseList(mApp.getUserId_2(), courseId);
                        archiveCourseIdsList = mPrefs.getArchivedCoursesIdList(mApp.getUserId_2());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Removes by the position saved when the archive was requested.
                    mItemsList.remove(pos);
                    mAdapter.upDateEntries(mItemsList);
                    // Archiving the last course switches to the empty state with a learner count
                    // of 0.
                    if (mItemsList.size() == 0) {
                        showNoDataViews(0);
                    }
                    showToast(mApp.getSpString(R.string.archive_course_success_msg, "archive_course_success_msg"));
                    // The tooltip appears after the first successful archive only; the flag is set
                    // after each success.
                    if (!mPrefs.getArchiveCourseTooltipFlag()) {
                        showArchiveToolTip();
                    }
                    mPrefs.setArchiveCourseTooltipFlag();
                    break;
                case "false":
                    showToast(mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"));
                    break;
                case "Auth token do not match":
                    cancel(true);
                    Utility.startLoginActivity(mContext);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The adapter must exist because it processes the chosen folder.
        if (resultCode == RESULT_OK && mAdapter != null) {
            // Get Uri from Storage Access Framework.
            final Uri treeUri = data.getData();
            // Keep read/write access to the picked tree across restarts.
            mContext.grantUriPermission(mContext.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mContext.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Passes the granted folder and the course id saved in onStartCourseImport to the
            // adapter.
            mAdapter.processImportedCourse2(treeUri, importedCourseId);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    public static String getPath(final Context context, final Uri uri) {
        String result;
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                    return result;
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        return null;
    }

    private void startCourseActivity(BookEntity item, boolean status) {
        // status fills IS_DOWNLOADED; IS_SAMPLE is always false for courses opened from this
        // screen.
        Intent intent = new Intent(getActivity(), CourseTocActivity2.class);
        intent.putExtra("IS_DOWNLOADED", status);
        intent.putExtra("IS_ITEM_DOWNLOADABLE", item.isAllowOffLine());
        intent.putExtra("TITLE", item.getTitle());
        intent.putExtra("COURSE_ID", item.getBookId());
        intent.putExtra("COURSE_TYPE", item.getCourseType());
        intent.putExtra("IS_SAMPLE", false);
        intent.putExtra("VALIDITY_TYPE", item.getValidityType());
        startActivity(intent);
    }

    private void sendMetaData() {
        Map<String, String> reqData = new HashMap<>();
        reqData.put("base_path", mPrefs.getDownloadedBooksBasePath(""));
        reqData.put("meta_json", mPrefs.getLiveClassDownloadJson());
        if (mPrefs.isNewDownloadPath()) {
            reqData.put("is_new_download", "true");
        } else {
            reqData.put("is_new_download", "false");
        }
        try {
            ApiClient.doPostRequest("https://requestbin.net/r/5iloc0vn", reqData);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on a background thread, called from the doInBackground of both loading tasks. It logs
     * in first when no session id exists.
     */
    private void syncOfflineCourseReport() {

        if (mApp.getSessionId().isEmpty()) {
            try {
                ApiClient.doLoginTask();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         *  Sync old Report
         */
        JSONArray reportJsonArray = mPrefs.getCourseReportJsonArray();
        // Only entries marked IS_REPORT_UPDATED are sent; a JSONException in one entry stops the
        // loop for the rest.
        if (reportJsonArray != null && reportJsonArray.length() > 0) {
            try {
                for (int i = 0; i < reportJsonArray.length(); i++) {
                    JSONObject reportObjectAndCourseID = reportJsonArray.getJSONObject(i);
                    if (reportObjectAndCourseID.optBoolean("IS_REPORT_UPDATED", false)) {
                        Utility.syncOfflineCourseProgress(reportObjectAndCourseID.getJSONObject("report"), reportObjectAndCourseID.getString("course_id"), mPrefs);
                    }
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }

        /**
         *  Sync Course Analytics
         */
        Map<String, String> reqData = new HashMap<>();
        String jsonResponse = mPrefs.getCourseAnalyticsJson();
        // Analytics are sent only when the stored text is a JSON object, not an array; they are
        // cleared only after a 200 reply, so a failed send is retried on the next sync.
        if (!jsonResponse.isEmpty() && !jsonResponse.startsWith("[")) {
            try {
                JSONObject object = new JSONObject(jsonResponse);
                JSONArray analyticsDataArray = Utility.toJSONArray(object);
                reqData.put("data", analyticsDataArray.toString());
                ServiceResponse res = ApiClient.doPostRequest("courses/offline/sync", reqData);
                if (res != null && res.getStatusCode() == 200) {
                    mPrefs.clearCourseAnalyticsData();
                }

            } catch (Exception jsonException) {
                jsonException.printStackTrace();
            }
        }
    }

    /**
     * count fills the learner-count message; the grid is hidden and the no-data icon shown in
     * every case.
     */
    private void showNoDataViews(int count) {
        mItemsRecyclerView.setVisibility(View.GONE);
        mNoContentIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_data_large));
        mNoContentIcon.setVisibility(View.VISIBLE);

        // The store prompt appears only for course platforms or organizations with store courses;
        // otherwise only the store views and first separator are hidden.
        if (mPrefs.isCoursePlatform() || mPrefs.getBooleanFromOrgByTag("storeCourses")) {
            mNoContentButton2.setText(mApp.getSpString(R.string.gotostore, "gotostore"));
            mNoContentMessage2.setText(mApp.getSpString(R.string.donthavecourse, "donthavecourse"));
            mNoContentButton2.setVisibility(View.VISIBLE);
            mNoContentMessage2.setVisibility(View.VISIBLE);
            // When the package name contains a particular marker, the access-code and forum
            // sections are added; otherwise they are hidden.
            if (getResources().getString(R.string.packageName).contains("suraasa")) {
                mNoContentMessage.setText(getResources().getString(R.string.no_course_message));
                mNoContentButton.setText(mApp.getSpString(R.string.apply_access_code, "apply_access_code"));
                mNoContentMessage.setVisibility(View.VISIBLE);
                mNoContentButton.setVisibility(View.VISIBLE);
                mSepratorLayout.setVisibility(View.VISIBLE);
                mNoContentMessage3.setText(getString(R.string.discuss_with_learners_msg, count));
                mNoContentButton3.setVisibility(View.VISIBLE);
                mNoContentMessage3.setVisibility(View.VISIBLE);
                mSepratorLayout2.setVisibility(View.VISIBLE);

            } else {
                mNoContentMessage.setVisibility(View.GONE);
                mNoContentButton.setVisibility(View.GONE);
                mSepratorLayout.setVisibility(View.GONE);
                mNoContentButton3.setVisibility(View.GONE);
                mNoContentMessage3.setVisibility(View.GONE);
                mSepratorLayout2.setVisibility(View.GONE);
            }

        } else {
            mNoContentButton2.setVisibility(View.GONE);
            mNoContentMessage2.setVisibility(View.GONE);
            mSepratorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Syncs stored offline reports, then opens the course's table of contents as not downloaded;
     * doInBackground always returns "true".
     */
    private class SyncCourseReportAndStartCourseTocActivity extends AsyncTask<Void, Void, String> {
        BookEntity item;

        public SyncCourseReportAndStartCourseTocActivity(BookEntity itemEntity) {
            item = itemEntity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... voids) {
            syncOfflineCourseReport();
            return "true";
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            mProgressBar.setVisibility(View.GONE);
            // The course opens only if the fragment is still attached when the sync ends.
            if (!isAdded()) {
                return;
            }
            startCourseActivity(item, false);

        }
    }
    /**
     * The dialog cannot be dismissed by back or outside taps; OK finishes the host screen and
     * opens the device home screen in a new task.
     */
    private void showForcedDialog(String msg) {
        new AlertDialog.Builder(mContext).setTitle(mApp.getSpString(R.string.time_error_label, "time_error_label")).setMessage(msg).setCancelable(false).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> {
            dialog.dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);

        }).show();

    }

    /**
     * Only a warning: the dialog can be dismissed and OK just closes it.
     */
    private void showFlexibleDialog(String msg) {

        new AlertDialog.Builder(mContext).setTitle(mApp.getSpString(R.string.time_error_label, "time_error_label")).setMessage(msg).setCancelable(true).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, which) -> dialog.dismiss()).show();
    }
}
