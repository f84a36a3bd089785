/*
 * Shows one course assignment and lets the learner submit a file, a note, or both. onCreate wires
 * the views and starts LoadAssignmentTask. Its parseResponse builds mAe on a worker thread, and
 * its onPostExecute hands mAe to setUpUi, which picks the instructions, upload and history layout
 * from the report status. A submission runs UploadFileToServer, UpdateAssignmentNote or both in
 * turn, and each one reloads the assignment on success. A Timer runs between onResume and onPause
 * and reports time spent to the server every 60 seconds; onPause reports the remainder. Sample
 * mode turns timing off and disables submission, and moving to a neighbouring item goes out as a
 * local broadcast.
 */
package com.galridex.reader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AssignmentHistoryAdapter;
import com.galridex.reader.entities.AssignmentEntity;
import com.galridex.reader.entities.AssignmentHistoryEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseAssignmentActivity extends AppCompatActivity implements AssignmentHistoryAdapter.OnItemClickListener {

    /**
     * Created in startTimer and cancelled and nulled in stopTimerTask, so a new Timer exists for
     * each resume.
     */
    Timer timer;
    TimerTask timerTask;

    private TextView mInstructionLabel;
    private TextView mUploadLabel;
    private TextView mHistoryLabel;
    private TextView mFilenameTextView;
    private TextView mConfirmationMessageTextView;
    private TextView mUploadProgressTextView;
    private CardView mInstructionCard;
    private CardView mUploadCard;
    private CardView mHistoryCard;
    private RecyclerView mHistoryRecyclerView;
    private Button mDownloadButton;
    private Button mSelectFileButton;
    private Button mSubmitButton;
    private EditText mAssignmentNote;
    private ProgressBar mProgressBar;
    private ProgressBar mDownloadProgressBar;
    private WebView mInstructionWebView;
    private GetItemUrlFromServer mDownloadFileTask;
    private AssignmentEntity mAe;
    private NestedScrollView mParentView;
    private TextView mFileSizeWarningTextView;
    private LinearLayout mUploadInnerContainer;
    /**
     * Request code that onActivityResult matches to tell the file chooser's result apart from
     * other results.
     */
    private static final int REQUEST_CHOOSER = 1234;
    /**
     * Content URI of the picked file, or null when none is picked. onActivityResult sets it, the
     * close icon clears it, and the upload reads it on a worker thread.
     */
    private Uri uri;
    /**
     * Byte size of the picked file as the content provider reports it. The close icon sets it to
     * -1. The upload uses it both for the Content-length arithmetic and, through totalSize, for
     * the percentage.
     */
    private long fileSize;
    private long totalSize;
    private String fileName;
    private LoadAssignmentTask mLoadAssignmentTask;
    private UploadFileToServer mUploadFileToServer;
    private UpdateAssignmentNote mUpdateAssignmentNote;
    private String mItemId = "";
    private String mCourseId = "";
    /**
     * Comes from the IS_SAMPLE extra. When true, time tracking is skipped, the preview endpoints
     * are used and the upload inputs are disabled.
     */
    private boolean isSample;
    /**
     * True from UploadFileToServer.onPreExecute until its onPostExecute. While it is set, the
     * close icon ignores taps, because the worker thread is still reading uri and fileName.
     */
    private boolean isUploading = false;
    /**
     * Set by the submit button. It tells UploadFileToServer.onPostExecute whether to save the note
     * after the file upload finishes.
     */
    private boolean isNote = false;
    private boolean isAlreadyCompleted = false;
    /**
     * Start of the time span not yet reported. Each timer tick resets it, and onPause sends the
     * seconds elapsed since it.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    /**
     * Shared request map reused by every time report. updateTimeInBackground is synchronized
     * because the timer thread and the pause task can both fill it.
     */
    Map<String, String> inputMap = new HashMap<String, String>();

    private ApplicationLevel mApp;

    /**
     * Starts a fresh Timer and resets the reporting baseline, so time spent paused is never
     * counted. Called from onResume, and does nothing in sample mode.
     */
    public void startTimer() {
        if(isSample)
        {
            return;
        }
        //set a new Timer
        timer = new Timer();

        mostRecentTimeStamp = System.currentTimeMillis();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, the TimerTask runs after the first 60000ms and then every 60000ms
        timer.schedule(timerTask, 60000, 60000);
    }

    /**
     * Cancels the Timer, which stops future ticks; a tick already running may still finish.
     * Nulling the field lets a repeated call do nothing.
     */
    public void stopTimerTask() {
        if(isSample)
        {
            return;
        }
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reports the part of a minute that the timer has not reported yet. For example, if the last
     * tick was 25 seconds before the pause, diff is about 25000 ms, and 25 seconds is posted. The
     * work runs on a thread pool because the network call must stay off the UI thread.
     */
    private void updateTimeOnPause() {
        if(isSample)
        {
            return;
        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... genericHolder) {
                long diff = System.currentTimeMillis() - mostRecentTimeStamp;
                // toSeconds truncates, so for example 25900 ms is reported as 25 seconds.
                long elapsedTime = TimeUnit.MILLISECONDS.toSeconds(diff);

                updateTimeInBackground((int) elapsedTime);

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);


    }

    /**
     * Posts the seconds to the course's time/update endpoint with apiVersion 2. Without a
     * connection nothing is sent, and I/O failures are only printed, so a missed interval is never
     * retried.
     */
    private synchronized void updateTimeInBackground(int time) {
        if (Utility.isInternetConnected(CourseAssignmentActivity.this)) {
            inputMap.put("itemId", mItemId);
            inputMap.put("time", String.valueOf(time));
            inputMap.put("apiVersion", "2");

            try {
                ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);

            }
            catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the job that the Timer runs on its own thread. Each tick resets the baseline on the
     * UI thread and then reports a full 60 seconds.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {

            public void run() {

                // The baseline is reset before the report, so a pause shortly after a tick only
                // counts the seconds since this tick.
                CourseAssignmentActivity.this.runOnUiThread(() -> mostRecentTimeStamp = System.currentTimeMillis());

                updateTimeInBackground(60);
            }
        };
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app-wide singleton supplies localized strings through getSpString, plus org, user
        // and session values.
        mApp = ApplicationLevel.getInstance();

        // FLAG_SECURE blocks screenshots and screen recording of this window when the app-wide
        // setting asks for it.
        if (mApp.isScreenshotDisabled2()) {
            Window window  = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_course_assignment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mInstructionLabel = findViewById(R.id.assignment_instruction_label);
        mUploadLabel = findViewById(R.id.assignment_upload_label);
        mHistoryLabel = findViewById(R.id.assignment_history_label);
        mUploadProgressTextView = findViewById(R.id.assignment_upload_progress_text_view);
        mInstructionCard = findViewById(R.id.assignment_instruction_card);
        mUploadCard = findViewById(R.id.assignment_upload_card);
        mHistoryCard = findViewById(R.id.assignment_history_card);
        mHistoryRecyclerView = findViewById(R.id.assignment_history_recycler_view);
        mDownloadButton = findViewById(R.id.instruction_download_button);
        mSelectFileButton = findViewById(R.id.upload_button);
        mSubmitButton = findViewById(R.id.submit_assignment_button);
        mAssignmentNote = findViewById(R.id.assignment_note);
        mProgressBar = findViewById(R.id.assignment_progress_bar);
        mDownloadProgressBar = findViewById(R.id.assignment_upload_progress);
        mInstructionWebView = findViewById(R.id.instructor_web_view);
        mParentView = findViewById(R.id.main_container);
        mFileSizeWarningTextView = findViewById(R.id.size_warning_text);
        mUploadInnerContainer = findViewById(R.id.upload_inner_container);
        ImageView closeTagIcon = findViewById(R.id.tag_icon);
        mFilenameTextView = findViewById(R.id.tag_text);
        mConfirmationMessageTextView = findViewById(R.id.confirmation_message);

        View viewSeperator = findViewById(R.id.view_seperator);
        TextView nextItemLabel = findViewById(R.id.next_item_label);
        TextView prevItemLabel =  findViewById(R.id.prev_item_label);
        mAssignmentNote.setHint(mApp.getSpString(R.string.write_note_hint, "write_note_hint"));
        mUploadLabel.setText(mApp.getSpString(R.string.assignment_upload,"assignment_upload"));
        mHistoryLabel.setText(mApp.getSpString(R.string.assignment_history,"assignment_history"));
        mInstructionLabel.setText(mApp.getSpString(R.string.assignment_instructions,"assignment_instructions"));
        mSelectFileButton.setText(mApp.getSpString(R.string.select_file,"select_file"));
        mSubmitButton.setText(mApp.getSpString(R.string.submit_assignment,"submit_assignment"));
        // The launching intent must carry TITLE, INDEX, ITEM_ID and COURSE_ID. IS_SAMPLE and
        // IS_COMPLETED default to false.
        Intent i= getIntent();
        String mTitle = i.getStringExtra("TITLE");
        getSupportActionBar().setTitle(mTitle);

        String currentItemIndex = i.getStringExtra("INDEX");

        mItemId = i.getStringExtra("ITEM_ID");
        mCourseId = i.getStringExtra("COURSE_ID");
        isSample = i.getBooleanExtra("IS_SAMPLE", false);
        isAlreadyCompleted = i.getBooleanExtra("IS_COMPLETED", false);

        prevItemLabel.setText(mApp.getSpString(R.string.prev_item, "prev_item"));
        nextItemLabel.setText(mApp.getSpString(R.string.next_item, "next_item"));

        // INDEX "first" hides the previous link and "last" hides the next link; any other value
        // keeps both links. The separator is hidden whenever only one link remains.
        if(currentItemIndex.equals("first"))
        {
            prevItemLabel.setVisibility(View.GONE);
            viewSeperator.setVisibility(View.GONE);
        }
        else if(currentItemIndex.equals("last"))
        {
            nextItemLabel.setVisibility(View.GONE);
            viewSeperator.setVisibility(View.GONE);
        }

        // When a graded assignment is already reviewed and the item is neither completed nor a
        // sample, the next item is unlocked locally, and the broadcast asks the listener to enable
        // it. The timer is then stopped and this screen closes.
        nextItemLabel.setOnClickListener(view -> {

            if (!isAlreadyCompleted && !isSample) {
                // mAe is only set after a successful load, so this check depends on the assignment
                // having loaded before the tap.
                if (mAe.isReport() && mAe.getStatus().equalsIgnoreCase("reviewed")) {
                    SessionUtility.getInstance(CourseAssignmentActivity.this).enableCourseItem(mCourseId, mItemId);

                    openCourseItem(mItemId, "next", true);
                } else {
                    openCourseItem(mItemId, "next", false);
                }
            } else {
                openCourseItem(mItemId, "next", false);
            }

            stopTimerTask();
            this.finish();
        });


        prevItemLabel.setOnClickListener(view -> {
            openCourseItem(mItemId, "prev", false);
            stopTimerTask();
            this.finish();
        });

        // Clears the picked file and shows the select button again. The tap is ignored during an
        // upload so the file stays in place while it is being read.
        closeTagIcon.setOnClickListener(v -> {
            if(isUploading)
                return;
            mFilenameTextView.setText("");
            findViewById(R.id.removable_tag).setVisibility(View.GONE);
            mSelectFileButton.setVisibility(View.VISIBLE);
            uri = null;
            fileName = null;
            fileSize = -1;
        });


        // Four cases. No note and no file shows an alert. A file alone is uploaded. A note alone
        // is saved with addToLast false. When both are present, the file is uploaded first, and
        // the note is then saved with addToLast true in UploadFileToServer.onPostExecute.
        mSubmitButton.setOnClickListener(v -> {

            if (mAssignmentNote.getText().toString().isEmpty() && uri == null) {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.submit_assignment_alert, "submit_assignment_alert"), Toast.LENGTH_LONG).show();
            } else if (mAssignmentNote.getText().toString().isEmpty()) {
                isNote = false;
                uploadFileTask();
            } else if (uri == null) {
                isNote = true;
                uploadAssignmentNotes(false);
            } else {
                isNote = true;
                uploadFileTask();
            }
        });

        // The load is asynchronous, so setUpUi runs later and mAe is null until it finishes.
        loadAssignment();

        mDownloadButton.setOnClickListener(v -> {

            // Sample mode opens the preview template URL in an external viewer. Otherwise the
            // stored path goes through openFile, which asks the server for the actual download
            // URL.
            if(isSample) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(ApiClient.getApiRoot() + "preview/courses/"+mCourseId+"/assignments/"+mItemId+"/template/download?orgId="+mApp.getOrgId()+"&mobile=mobile"));
                startActivity(intent);
            }
            else
                openFile(mAe.getFilePath(), mAe.getFileName());
        });

        mSelectFileButton.setOnClickListener(v -> chooseFile());
    }

    /**
     * Reports the unreported seconds before the timer is cancelled. The report uses
     * mostRecentTimeStamp as it stands at this moment.
     */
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
     * Sends a local broadcast that another component handles. ACTION is "next" or "prev", and
     * ENABLE_NEXT_ITEM is true only when a reviewed report unlocks the next item.
     */
    private void openCourseItem(String itemId, String action, boolean removeFlag)
    {
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        // You can also include some extra data.
        intent.putExtra("CURRENT_ITEM_ID", itemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", removeFlag);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any load still in flight, so a late result from an older load cannot call setUpUi
     * after a newer one. Then it starts a fresh LoadAssignmentTask.
     */
    private void loadAssignment() {

        if (mLoadAssignmentTask != null)
            mLoadAssignmentTask.cancel(true);

        mLoadAssignmentTask = new LoadAssignmentTask();
        mLoadAssignmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Called by the history adapter when a past submission is tapped. It uses the same permission
     * check and download path as the template button.
     */
    @Override
    public void onItemClick(String filePath, String fileName) {
        openFile(filePath, fileName);
    }

    /**
     * Takes the stored file path and title, asks the assignment's template/get endpoint for a
     * download URL, and passes the response body to DownloadManager.
     */
    private class GetItemUrlFromServer extends AsyncTask<String, Void, String> {

        String title;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // Starts from an empty body with the null status code, so a failed request falls
            // through to "false" instead of leaving a null response.
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

            Map<String, String> headerParams = new HashMap<String, String>();
            title = params[1];
            // The stored path travels in a "url" request header, not in the resource path.
            headerParams.put("url", params[0]);
            String resoureUri = "/assignments/" + mItemId + "/template/get";
            try {
                serviceResponse = ApiClient.doGetRequest(resoureUri, headerParams);
            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
            }

            // A session mismatch is returned as its own sentinel string, and onPostExecute sends
            // the user to login for it.
            if (serviceResponse.getResponse().equals("Auth token do not match"))
                return "Auth token do not match";
            else if (serviceResponse.getStatusCode() == 200) {
                return serviceResponse.getResponse();
            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            if (result.equals("Auth token do not match")) {
                cancel(true);
                Utility.startLoginActivity(CourseAssignmentActivity.this);
                CourseAssignmentActivity.this.finish();
            } else if (result.equals("false")) {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            } else {
                onDownLoadStart(result, title);
            }
        }
    }

    /**
     * Fills the screen from mAe and shows the main container only at the end, so a reload keeps
     * the view hidden until the new data is applied. It does nothing if the load produced no
     * entity.
     */
    private void setUpUi() {

        if (mAe == null)
            return;

        String orgDomain = mApp.getOrgDomain();
        String html = mAe.getInstructionsHtml();
        if (!html.isEmpty()) {
            if (!orgDomain.contains("http"))
                orgDomain = "https://" + orgDomain;
            mInstructionWebView.loadDataWithBaseURL(orgDomain, html, "text/html", "UTF-8", null);
        }

        String fileName = mAe.getFileName();

        if (!fileName.isEmpty()) {
            mDownloadButton.setText(fileName + "(" + mAe.getFileSize() + ")");
        }

        // The instructions card is hidden only when there is neither a template file nor
        // instruction HTML.
        if (fileName.isEmpty() && html.isEmpty()) {
            mInstructionLabel.setVisibility(View.GONE);
            mInstructionCard.setVisibility(View.GONE);
        }


        if (mAe.isReport()) {

            // Only these three report statuses change the layout. Any other status keeps the
            // visibility the layout gives, but the history list is still attached below.
            switch (mAe.getStatus()) {

                // A rejected submission shows the full upload form again so the learner can
                // resubmit.
                case "rejected":
                    initUploadContainer();
                    break;
                case "reviewed":
                    mUploadCard.setVisibility(View.GONE);
                    mUploadLabel.setVisibility(View.GONE);
                    mSubmitButton.setVisibility(View.GONE);
                    break;
                // While under review, the confirmation HTML replaces the note field and the upload
                // inner container is hidden. The card stays visible so the message can show, and
                // the submit button is removed.
                case "under review":
                    mConfirmationMessageTextView.setText(Html.fromHtml(mAe.getConfirmationHtml()));
                    mConfirmationMessageTextView.setVisibility(View.VISIBLE);
                    mAssignmentNote.setVisibility(View.GONE);

                    mFileSizeWarningTextView.setVisibility(View.INVISIBLE);
                    mUploadCard.setVisibility(View.VISIBLE);
                    mUploadLabel.setVisibility(View.VISIBLE);
                    mUploadInnerContainer.setVisibility(View.GONE);

                    mHistoryCard.setVisibility(View.VISIBLE);
                    mHistoryLabel.setVisibility(View.VISIBLE);
                    mSubmitButton.setVisibility(View.GONE);

                    break;
            }
            // The column count comes from a shared integer resource, so the history grid follows
            // the same per-device setting as the course list.
            mHistoryRecyclerView.setLayoutManager(new GridLayoutManager(this, CourseAssignmentActivity.this.getResources().getInteger(R.integer.store_courses_columns_count_list)));
            mHistoryRecyclerView.setAdapter(new AssignmentHistoryAdapter(this, mAe.getHistoryList(), this));
        } else {
            // An assignment with no report has no submission yet, so the form is shown and the
            // history section is hidden.
            initUploadContainer();
            mHistoryCard.setVisibility(View.GONE);
            mHistoryLabel.setVisibility(View.GONE);
        }

        mParentView.setVisibility(View.VISIBLE);

    }

    /**
     * Puts the upload card into its editable state: hint, note field, picker, and a hidden
     * progress bar and percentage. Sample mode keeps it visible but disables the inputs and dims
     * the buttons to half opacity.
     */
    private void initUploadContainer() {

        mFileSizeWarningTextView.setText(mApp.getSpString(R.string.assignment_upload_hint, "assignment_upload_hint"));
        mFileSizeWarningTextView.setVisibility(View.VISIBLE);
        mAssignmentNote.setVisibility(View.VISIBLE);
        mConfirmationMessageTextView.setVisibility(View.GONE);
        mUploadCard.setVisibility(View.VISIBLE);
        mUploadLabel.setVisibility(View.VISIBLE);
        mUploadInnerContainer.setVisibility(View.VISIBLE);
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        mUploadProgressTextView.setVisibility(View.INVISIBLE);
        mSubmitButton.setVisibility(View.VISIBLE);

        if(isSample) {
            mAssignmentNote.setEnabled(false);
            mUploadCard.setEnabled(false);
            mSubmitButton.setEnabled(false);
            mSelectFileButton.setEnabled(false);
            mSelectFileButton.setAlpha(0.5f);
            mSubmitButton.setAlpha(0.5f);
        }

    }

    /**
     * The download starts only when both permissions are already granted. Otherwise the dialog
     * explains why and requests them with request code 1; this call does not start a download in
     * that branch.
     */
    private void openFile(String url, String title) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        if (Utility.hasPermissions(CourseAssignmentActivity.this, permissions)) {

            // Cancels any earlier URL lookup so that only the latest tap produces a download.
            if (mDownloadFileTask != null)
                mDownloadFileTask.cancel(true);

            mDownloadFileTask = new GetItemUrlFromServer();
            mDownloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, title);

        } else {
            new AlertDialog.Builder(CourseAssignmentActivity.this)
                    .setMessage(mApp.getSpString(R.string.permission_alert, "permission_alert"))
                    .setCancelable(false).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, id) -> {
                dialog.dismiss();
                ActivityCompat.requestPermissions(CourseAssignmentActivity.this, permissions, 1);

            }).setNegativeButton(mApp.getSpString(R.string.cancel, "cancel"), (dialog, id) -> dialog.dismiss()).show();

        }
    }

    /**
     * Queues the file with the system DownloadManager into the public Downloads folder under the
     * given title, over Wi-Fi or mobile data. A notification appears while the download runs and
     * stays after it completes.
     */
    private void onDownLoadStart(String url, String title) {

        // The server response may carry surrounding whitespace or newlines, so it is trimmed
        // before parsing.
        Uri uri = Uri.parse(url.trim());
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("").setTitle(title);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.starting_download, "starting_download"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps the content-picking intent in a chooser and waits for the result in onActivityResult
     * under REQUEST_CHOOSER.
     */
    private void chooseFile() {
        Intent target = Utility.createGetContentIntent();
        Intent intent = Intent.createChooser(target, "Select a file");
        startActivityForResult(intent, REQUEST_CHOOSER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reads the display name and size of the picked document from the content resolver. Any
        // failure, including a null intent or cursor, shows a toast and leaves the previous
        // selection unchanged.
        if (requestCode == REQUEST_CHOOSER && resultCode == RESULT_OK) {
            final Uri uri;
            try {
                uri = data.getData();

                Cursor returnCursor =
                        this.getContentResolver().query(uri, null, null, null, null);
                try {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    // The query returns a single row for one document, so the first row holds both
                    // columns.
                    returnCursor.moveToFirst();
                    long size = returnCursor.getLong(sizeIndex);
                    String name = returnCursor.getString(nameIndex);
                    // The fields change only after both columns have been read. A failed query
                    // therefore never leaves a new uri paired with an old name or size.
                    this.uri = uri;
                    fileSize = size;
                    fileName = name;
                } finally {
                    returnCursor.close();
                }
                mFilenameTextView.setText(fileName);
                mSelectFileButton.setVisibility(View.GONE);
                findViewById(R.id.removable_tag).setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Toast.makeText(this, mApp.getSpString(R.string.open_file_error,"open_file_error"), Toast.LENGTH_SHORT)
                        .show();
            }

        }
        // Passed to the superclass in every case, so other request codes still reach the base
        // class handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any upload in flight and starts a new one. The task reads uri, fileName and fileSize
     * from the activity fields, so they must be set before this call.
     */
    private void uploadFileTask() {
        if (mUploadFileToServer != null)
            mUploadFileToServer.cancel(true);

        mUploadFileToServer = new UploadFileToServer();
        mUploadFileToServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The argument becomes addToLast. It is true when the note goes with a file just uploaded and
     * false when the note is the whole submission.
     */
    private void uploadAssignmentNotes(boolean status) {
        if (mUpdateAssignmentNote != null)
            mUpdateAssignmentNote.cancel(true);

        mUpdateAssignmentNote = new UpdateAssignmentNote(status);
        // The note text is read here on the UI thread and passed in as the task parameter.
        mUpdateAssignmentNote.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mAssignmentNote.getText().toString());
    }

    /**
     * Fetches the assignment, with sample mode using the preview path, and returns one of three
     * sentinel strings. "true" means mAe was built, "not_availabe" means a time window blocks the
     * item, and "false" covers no connection, a non-200 status or bad JSON. A session mismatch
     * returns its own text, which onPostExecute treats like "false".
     */
    private class LoadAssignmentTask extends AsyncTask<String, Void, String> {

        /**
         * startDate and endDate are only filled on the not-available path, where they are
         * formatted into the alert.
         */
        String startDate;
        String endDate;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(CourseAssignmentActivity.this)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> headerParams = new HashMap<String, String>();

                try {

                    if (isSample)
                        serviceResponse = ApiClient.doGetRequest("preview/courses/" + mCourseId + "/assignments/" + mItemId + "/get", headerParams, false);
                    else {
                        headerParams.put("apiVersion", "2");
                        serviceResponse = ApiClient.doGetRequest("courses/" + mCourseId + "/assignments/" + mItemId + "/get", headerParams, true);
                    }
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (serviceResponse.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";
                else if (serviceResponse.getStatusCode() == 200) {

                    try {

                        JSONObject rootObject = new JSONObject(serviceResponse.getResponse());
                        JSONObject resource = rootObject.getJSONObject("galridex:resource");


                        // In non-sample mode, a time-based item with isAvailable false is refused
                        // before parsing. A missing isAvailable flag counts as available.
                        if (!isSample && resource.has("galridex:availability")) {
                            String availability = resource.getString("galridex:availability");
                            if (availability.equalsIgnoreCase("timebased")) {
                                boolean isAvailable = resource.optBoolean("galridex:isAvailable", true);
                                if (!isAvailable) {
                                    startDate = Utility.getDate(resource.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                                    endDate = Utility.getDate(resource.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                                    return "not_availabe";
                                }
                            }
                        }
                        // parseResponse sets mAe on the worker thread, and setUpUi reads it later
                        // on the UI thread in onPostExecute.
                        parseResponse(serviceResponse.getResponse());

                        return "true";

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    return "false";
                }
            }
            return "false";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            if (result.equals("true")) {
                setUpUi();
            } else if (result.equals("not_availabe")) {
                mProgressBar.setVisibility(View.GONE);

                String message = mApp.getSpString(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);

                // Dismissing the dialog by back or outside tap leaves the activity open. Only the
                // OK button closes it.
                new AlertDialog.Builder(CourseAssignmentActivity.this)
                        .setMessage(message)
                        .setCancelable(true).setPositiveButton(mApp.getSpString(R.string.ok, "ok"), (dialog, id) -> {
                    dialog.dismiss();
                    CourseAssignmentActivity.this.finish();

                }).show();
            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Parses the body again into a fresh AssignmentEntity, which replaces the previous one.
         * Missing strings become "" and a missing size becomes 0. The size is formatted as
         * readable text through Utility.getHumanReadableByteCount.
         */
        private void parseResponse(String response) throws JSONException {

            JSONObject root = new JSONObject(response);
            JSONObject resource = root.getJSONObject("galridex:resource");

            mAe = new AssignmentEntity();
            mAe.setTitle(resource.optString("galridex:title", ""));
            mAe.setConfirmationHtml(resource.optString("galridex:confirmation", ""));
            mAe.setFileName(resource.optString("galridex:fileName", ""));
            mAe.setFilePath(resource.optString("galridex:filePath", ""));
            long size = resource.optLong("galridex:fileSize", 0);
            String readableSize = Utility.getHumanReadableByteCount(size);
            mAe.setFileSize(readableSize);
            mAe.setInstructionsHtml(resource.optString("galridex:instructions", ""));

            // Only a body with a top-level "report" marks the assignment as graded. In that case
            // "data" must be an array and each entry must hold a date object with a "time" value,
            // or a JSONException ends the parse.
            if (root.has("report")) {

                JSONObject report = root.getJSONObject("report");

                mAe.setReport(true);

                mAe.setStatus(report.optString("status", ""));
                JSONArray data = report.getJSONArray("data");
                ArrayList<AssignmentHistoryEntity> historyList = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {

                    JSONObject object = data.getJSONObject(i);
                    AssignmentHistoryEntity assignmentHistoryEntity = new AssignmentHistoryEntity();
                    JSONObject obj = object.getJSONObject("date");
                    assignmentHistoryEntity.setDate(Utility.getDate(obj.getLong("time"), "dd/MM/yyyy hh:mm aaa"));
                    assignmentHistoryEntity.setFileName(object.optString("fileName", ""));
                    assignmentHistoryEntity.setFilePath(object.optString("filePath", ""));
                    assignmentHistoryEntity.setFileSize(Utility.getHumanReadableByteCount(object.optLong("fileSize", 0)));
                    assignmentHistoryEntity.setMessage(object.optString("message", ""));
                    assignmentHistoryEntity.setStatus(object.optString("status", ""));
                    assignmentHistoryEntity.setNotes(object.optString("notes", ""));

                    historyList.add(assignmentHistoryEntity);
                }

                mAe.setHistoryList(historyList);
            }
        }
    }

    /**
     * Streams the picked file as a multipart POST through a raw HttpURLConnection, with the
     * session in the query string. It publishes a percentage as bytes are written, and returns
     * "true" only when the whole body is sent and the response stream opens.
     */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {

        @Override
        protected void onPreExecute() {

            isUploading = true;

            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mUploadProgressTextView.setVisibility(View.VISIBLE);

            // Copied from fileSize on the UI thread before the background work starts, because it
            // is the divisor in the percentage.
            totalSize = fileSize;
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mDownloadProgressBar.setIndeterminate(false);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
            mDownloadProgressBar.setProgress(progress[0]);
            mUploadProgressTextView.setText(progress[0] + "%");
            mUploadProgressTextView.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... arg0) {

            String uploadUrl = "/courses/" + mCourseId + "/assignments/" + mItemId + "/file/mobile/upload";
            String urlString = ApiClient.getApiRoot() + uploadUrl + "?orgId=" + mApp.getOrgId() + "&userId=" + mApp.getUserId_2() + "&authToken=" + mApp.getSessionId() + "&mobile=mobile&version=" + mApp.getAppVersion();

            String attachmentName = "fileToUpload";
            String attachmentFileName = fileName;
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";


            // setFollowRedirects is a static switch, so it turns off automatic redirects for
            // HttpURLConnection instances created after this call, not just this one.
            HttpsURLConnection.setFollowRedirects(false);

            HttpURLConnection conn = null;
            try {

                URL connectURL = new URL(urlString);
                conn = (HttpURLConnection) connectURL.openConnection();
                conn.setRequestMethod("POST");

                // The closing delimiter is the boundary with two hyphens on both sides, preceded
                // by a CRLF that ends the file bytes.
                String endBoundary = crlf
                        + twoHyphens + boundary + twoHyphens + crlf;

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                conn.setDoOutput(true);
                // The first part is a field named metadata with an empty value, written before the
                // file part.
                String metaData = twoHyphens + boundary
                        + crlf + "Content-Disposition: form-data; name=\"metadata\""
                        + crlf + crlf + crlf;
                String header = "-----------------------------boundary"
                        + crlf + "Content-Disposition: form-data; name=\""
                        + attachmentName + "\"; filename=\"" + attachmentFileName
                        + "\"" + crlf
                        + "Content-Type: application/octet-stream"
                        + crlf
                        + "Content-Transfer-Encoding: binary" + crlf;

                // Content-length arithmetic: the file part's declared length is the file bytes
                // plus the closing delimiter. The total adds the metadata and header strings, and
                // writeBytes sends exactly one byte per char of those strings, so length() counts
                // their bytes. For a 1000-byte file, the total equals 1000 plus the lengths of
                // endBoundary, metaData and the final header.
                long mFileContentLen = fileSize;

                // fixed-length streaming needs the exact size of the whole multipart body
                long contentLen = mFileContentLen + endBoundary.length();
                // The part header gains its own Content-length line and then a blank line. The
                // blank line separates the part's headers from the raw file bytes.
                header += "Content-length: " + contentLen + crlf + "\r\n";
                long totalLen = metaData.length() + header.length() + contentLen;
                conn.setRequestProperty("Content-length", "" + (totalLen));
                // Fixed-length streaming sends the body without buffering it all in memory. The
                // bytes written must equal this total, or the stream rejects the write or the
                // close.
                conn.setFixedLengthStreamingMode((int) totalLen);

                // Over https a host is accepted only when it is a substring of the base URL string and
                // the platform's default verifier also accepts the session.
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setHostnameVerifier((hostname, session) -> ApiClient.getApiRoot().contains(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
                }

                // The hostname check above must be set before connect, because the TLS handshake
                // happens here.
                conn.connect();


                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                dos.writeBytes(metaData + header);

                dos.flush();

                // create a buffer of maximum size
                int bytesRead;
                // Copies the file in 1 KB chunks and flushes each one, so progress follows the
                // bytes handed to the connection.
                byte[] buffer = new byte[1024];

                long totalBytesRead = 0;

                BufferedInputStream inputFile = new BufferedInputStream(getContentResolver().openInputStream(uri));
                try {
                    // read file and write it into form...
                    while ((bytesRead = inputFile.read(buffer)) != -1) {

                        dos.write(buffer, 0, bytesRead);
                        dos.flush();
                        totalBytesRead += bytesRead;
                        // Percent is bytes so far times 100 divided by the reported file size. For
                        // example, 512 of 2048 bytes gives 25.
                        int status = (int) ((totalBytesRead * 100) / totalSize);
                        publishProgress(status);
                    }
                } finally {
                    inputFile.close();
                }

                // The closing delimiter completes the declared length. Closing the stream ends the
                // request body.
                dos.writeBytes(endBoundary);
                dos.flush();
                dos.close();

                // getInputStream throws for an error HTTP status, so a server rejection lands in
                // the catch and returns "false". The body is read to the end but not inspected.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    builder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "false";
            } finally {
                // The connection is disconnected on every path, including failures.
                if (conn != null)
                    conn.disconnect();
            }

            return "true";
        }

        @Override
        protected void onPostExecute(String result) {

            mDownloadProgressBar.setVisibility(View.GONE);
            mUploadProgressTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);

            isUploading = false;

            // After a successful file upload, a pending note is saved with addToLast true, and
            // that save triggers the reload. Without a note, the screen hides and reloads right
            // away.
            if (result.equals("true")) {
                if (isNote)
                    uploadAssignmentNotes(true);
                else {
                    mParentView.setVisibility(View.GONE);
                    loadAssignment();
                }

            } else {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Posts the note to the notes/save endpoint. addToLast is true when the note belongs to the
     * file just uploaded. Results are "true", "false", "no_internet", or the session mismatch
     * text, which onPostExecute shows as the generic error.
     */
    private class UpdateAssignmentNote extends AsyncTask<String, Void, String> {

        /**
         * Fixed when the task is created and used only to choose the addToLast value.
         */
        boolean isUpload;

        public UpdateAssignmentNote(boolean isUpload) {
            this.isUpload = isUpload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            if (Utility.isInternetConnected(CourseAssignmentActivity.this)) {
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);

                Map<String, String> inputParams = new HashMap<String, String>();
                inputParams.put("notes", params[0]);

                if (isUpload)
                    inputParams.put("addToLast", "true");
                else
                    inputParams.put("addToLast", "false");

                try {
                    serviceResponse = ApiClient.doPostRequest("courses/" + mCourseId + "/assignments/" + mItemId + "/notes/save", inputParams);

                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (serviceResponse.getResponse().equals("Auth token do not match"))
                    return "Auth token do not match";
                else {
                    if (serviceResponse.getStatusCode() == 200)
                        return "true";
                    else {
                        return "false";
                    }
                }
            }
            return "no_internet";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            mProgressBar.setVisibility(View.GONE);

            // On success the container is hidden and the assignment reloaded, so the new report
            // status and history replace the form.
            if (result.equals("true")) {
                mParentView.setVisibility(View.GONE);
                loadAssignment();
            } else if (result.equals("no_internet"))
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.no_internet_connection2,"no_internet_connection2"), Toast.LENGTH_SHORT).show();
            else {
                Toast.makeText(CourseAssignmentActivity.this, mApp.getSpString(R.string.somethingwentwrong,"somethingwentwrong"), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
