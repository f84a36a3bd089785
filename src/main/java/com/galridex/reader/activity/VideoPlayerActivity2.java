/*
 * Plays a video or audio item from the intent's data URI in a VideoView built in code, and reports
 * viewing time. onCreate reads the item's extras and builds the player and its listeners. It
 * optionally sets up quality switching and captions, then calls startPlayback, which subclasses
 * may override. While the activity is resumed, one Timer reports 60 seconds each minute through
 * updateTimeInBackground, and a second moves a watermark. onPause reports the partial minute and
 * stops both timers. For courses, completion goes through the complete-and-continue sheet, then
 * either ItemCompleteTask or the offline SessionUtility path. Finally a local OPEN_COURSE_ITEM
 * broadcast asks for the next or previous item.
 */
package com.galridex.reader.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.CompleteAndContinueBottomSheet;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.listeners.ItemCompleteListener;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.ItemCompleteTask;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays a course video or audio item, or a library video, from the intent's URI (an HLS index URL
 * or a downloaded index file) in the framework's VideoView. Course items resume at SEEK_TO, report
 * viewing time, and complete through ItemCompleteTask and the OPEN_COURSE_ITEM broadcast.
 */
public class VideoPlayerActivity2 extends AppCompatActivity implements ItemCompleteListener,
        CompleteAndContinueBottomSheet.CompleteAndContinueListener {

    protected ApplicationLevel mApp;
    protected SessionUtility mPrefs;
    protected VideoView mVideoView;
    protected View mProgressBar;
    private TextView mWaterMarkView;
    private TextView mQualityButton;
    /**
     * isCourse is true whenever COURSE_ID is present; the other flags come from course extras and
     * control seeking, completion and reporting.
     */
    protected boolean isCourse, isSample, isCompleted, isDownloaded;
    /**
     * mReachedEnd is set by the completion listener. viewingHourFlag means a time limit is stored
     * for the course. mSessionCreated makes the library session-create call happen once.
     */
    private boolean isForced, allowWaterMark, mReachedEnd, isTimerRunning, viewingHourFlag, mSessionCreated;
    protected String mCourseId = "", mItemId = "", mItemTitle = "";
    private String mItemType = "", mQuality = "";
    private JSONObject mVideoFiles;
    /**
     * Position in ms applied once when the player is prepared, then reset to 0; a quality switch
     * sets it again.
     */
    private long mSeekTo;
    /**
     * The furthest position seen, in ms; raised by the timer, onPause and quality switches, and
     * used to clamp seeks on forced items.
     */
    private int mMaxPosition;
    /**
     * Volatile because the UI thread writes it while the timer and executor threads read it for
     * reports.
     */
    private volatile int mPosition;
    /**
     * An Integer so null can mean the course has no viewing-time limit.
     */
    private Integer timeRemaining;
    /**
     * Both values are in ms. Example: the default 10 and 10 show the watermark for 10000 ms in
     * each 20000 ms period.
     */
    private int mVideoWatermarkDuration, mVideoWatermarkTimeInterval;
    private Timer timer, timer2;
    TimerTask timerTask, timerTask2;
    /**
     * Time of the last report; onPause and completion send the seconds elapsed since then.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();
    private ItemCompleteTask mItemCompleteTask;

    protected int getLayoutId() {
        return R.layout.activity_video_player2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mApp = ApplicationLevel.getInstance();
        mPrefs = SessionUtility.getInstance(this);
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(getLayoutId());
        Intent intent = getIntent();
        isCourse = intent.hasExtra("COURSE_ID");
        mItemId = intent.getStringExtra("ITEM_ID");
        mItemTitle = intent.getStringExtra("ITEM_TITLE");
        mItemType = String.valueOf(intent.getStringExtra("ITEM_TYPE"));
        if (isCourse) {
            mCourseId = intent.getStringExtra("COURSE_ID");
            isSample = intent.getBooleanExtra("IS_SAMPLE", false);
            isCompleted = intent.getBooleanExtra("IS_COMPLETED", false);
            isForced = intent.getBooleanExtra("FORCE_VIDEO_COMPLETION", false);
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false) || intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false);
            // Read through get() so an int, long or other Number extra is accepted; any other
            // type, or no extra, starts at 0. For example, 90 becomes 90000 ms.
            Object seekTo = intent.getExtras().get("SEEK_TO");
            // SEEK_TO is the position reported last, in seconds.
            mSeekTo = seekTo instanceof Number ? ((Number) seekTo).longValue() * 1000 : 0;
            // The furthest point starts at the resume position, so a forced item can still be
            // scrubbed up to it.
            mMaxPosition = (int) mSeekTo;
        }
        // Samples never show a watermark.
        allowWaterMark = intent.getBooleanExtra("ALLOW_WATER_MARK", true) && !isSample;
        mVideoWatermarkDuration = mPrefs.getIntFromOrgByKey("videoWatermarkDuration", 10) * 1000;
        mVideoWatermarkTimeInterval = mVideoWatermarkDuration + mPrefs.getIntFromOrgByKey("videoWatermarkTimeInterval", 10) * 1000;

        mProgressBar = findViewById(R.id.video_progress);
        mWaterMarkView = findViewById(R.id.watermark_text);
        mQualityButton = findViewById(R.id.quality_button);
        ((TextView) findViewById(R.id.video_title)).setText(mItemTitle);
        TextView description = findViewById(R.id.video_description);
        String descriptionHtml = intent.getStringExtra("ITEM_DESCRIPTION");
        if (description != null && descriptionHtml != null) {
            description.setText(Html.fromHtml(descriptionHtml));
        }
        findViewById(R.id.back_arrow).setOnClickListener(v -> onBackPressed());
        View moreOptions = findViewById(R.id.more_options);
        if (moreOptions != null) {
            moreOptions.setVisibility(isCourse ? View.VISIBLE : View.GONE);
            moreOptions.setOnClickListener(v -> showCompleteAndContinueBottomSheet());
        }
        if (!isSample) {
            String phone = mPrefs.getUserInfoByStringKey("phone");
            // The watermark shows the email alone, or the phone and email on two lines when a
            // phone is stored.
            mWaterMarkView.setText(phone.isEmpty() ? mPrefs.getUseremailWithoutAlias()
                    : Html.fromHtml("<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>"));
        }
        findViewById(R.id.audio_art).setVisibility(intent.getBooleanExtra("IS_AUDIO", false) ? View.VISIBLE : View.GONE);

        // Every seek is clamped, whether from the MediaController or the prepared listener. For
        // example, with a furthest point of 120000 ms and current 90000, a seek to 200000 lands at
        // 120000.
        mVideoView = new VideoView(this) {
            @Override
            public void seekTo(int msec) {
                // A forced item can't be skipped past the furthest point watched.
                super.seekTo(isForced && !isCompleted ? Math.min(msec, Math.max(mMaxPosition, getCurrentPosition())) : msec);
            }
        };
        FrameLayout container = findViewById(R.id.video_container);
        // Index 0 puts the video beneath the container's other children, such as the watermark.
        container.addView(mVideoView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        mVideoView.setOnPreparedListener(mp -> {
            mProgressBar.setVisibility(View.GONE);
            if (mSeekTo > 0) {
                mVideoView.seekTo((int) mSeekTo);
                // Reset so the resume position applies only once.
                mSeekTo = 0;
            }
            mVideoView.start();
        });
        mVideoView.setOnCompletionListener(mp -> {
            // Needed by CompleteAndContinue, which refuses a forced item until the end is reached.
            mReachedEnd = true;
            onPlaybackCompleted();
        });
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, mApp.getSpString(R.string.video_play_error, "video_play_error"), Toast.LENGTH_LONG).show();
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and does not call the completion listener.
            return true;
        });

        // If VIDEO_FILES fails to parse, the quality button stays hidden.
        if (intent.hasExtra("VIDEO_FILES")) {
            try {
                mVideoFiles = new JSONObject(intent.getStringExtra("VIDEO_FILES"));
                mQuality = String.valueOf(intent.getStringExtra("KEY"));
                mQualityButton.setText(mQuality);
                mQualityButton.setVisibility(View.VISIBLE);
                mQualityButton.setOnClickListener(v -> showQualityDialog());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (intent.hasExtra("CAPTIONS")) {
            loadCaptions(intent.getStringExtra("CAPTIONS"));
        }
        // Called last so a subclass's override runs with every view and listener already set up.
        startPlayback();
    }

    /** Starts the stream given as the intent's data. */
    protected void startPlayback() {
        mProgressBar.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(getIntent().getData());
    }

    protected void onPlaybackCompleted() {
        if (isCourse) {
            showCompleteAndContinueBottomSheet();
        }
    }

    /**
     * Quality names come from the keys of VIDEO_FILES. Choosing one saves the current position
     * into mSeekTo and raises mMaxPosition first, so the new stream resumes there without being
     * clamped back.
     */
    private void showQualityDialog() {
        ArrayList<String> keys = new ArrayList<>();
        for (Iterator<String> it = mVideoFiles.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        new AlertDialog.Builder(this)
                .setTitle(mApp.getSpString(R.string.video_quality, "video_quality"))
                .setItems(keys.toArray(new String[0]), (dialog, which) -> {
                    mQuality = keys.get(which);
                    mQualityButton.setText(mQuality);
                    mSeekTo = mVideoView.getCurrentPosition();
                    mMaxPosition = Math.max(mMaxPosition, (int) mSeekTo);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // A key with no URL parses an empty string.
                    mVideoView.setVideoURI(Uri.parse(mVideoFiles.optString(mQuality)));
                }).show();
    }

    /** CAPTIONS: a JSON array of {language, url} WebVTT tracks. */
    private void loadCaptions(String captions) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    JSONArray array = new JSONArray(captions);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject caption = array.getJSONObject(i);
                        ServiceResponse response = ApiClient.doGetRequestByUrl(caption.getString("url"));
                        if (response.getStatusCode() == 200) {
                            byte[] text = response.getResponse().getBytes(StandardCharsets.UTF_8);
                            // Tracks without a language are labelled "en".
                            String language = caption.optString("language", "en");
                            runOnUiThread(() -> mVideoView.addSubtitleSource(new ByteArrayInputStream(text),
                                    MediaFormat.createSubtitleFormat("text/vtt", language)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startTimer() {
        // Samples never report time or show a watermark; the running flag stops a second resume
        // from starting duplicate timers.
        if (isTimerRunning || isSample) {
            return;
        }
        isTimerRunning = true;
        mostRecentTimeStamp = System.currentTimeMillis();
        timer = new Timer();
        timerTask = new TimerTask() {
            public void run() {
                // The position is read on the UI thread and the report waits for it.
                FutureTask<Void> read = new FutureTask<>(() -> {
                    mostRecentTimeStamp = System.currentTimeMillis();
                    mPosition = mVideoView.getCurrentPosition();
                    mMaxPosition = Math.max(mMaxPosition, mPosition);
                }, null);
                runOnUiThread(read);
                try {
                    // Blocks until the UI-thread read has run, so the report uses a fresh
                    // position; if interrupted, this tick reports nothing.
                    read.get();
                } catch (InterruptedException | ExecutionException e) {
                    return;
                }
                // Each tick reports a fixed 60 seconds. The UI-thread step above reset
                // mostRecentTimeStamp, so onPause reports only the seconds since this tick.
                updateTimeInBackground(60);
            }
        };
        // The first report comes 60 s after start, then every 60 s.
        timer.schedule(timerTask, 60 * 1000, 60 * 1000);
        if (allowWaterMark) {
            timer2 = new Timer();
            timerTask2 = new TimerTask() {
                public void run() {
                    runOnUiThread(() -> showWaterMark());
                }
            };
            // The first watermark appears 15 s after start, then once each interval.
            timer2.schedule(timerTask2, 15 * 1000, mVideoWatermarkTimeInterval);
        }
    }

    public void stopTimerTask() {
        // A cancelled Timer cannot be scheduled again, so both are dropped and startTimer builds
        // new ones.
        isTimerRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timer2 != null) {
            timer2.cancel();
            timer2 = null;
        }
    }

    public void showWaterMark() {
        Random random = new Random();
        View container = findViewById(R.id.video_container);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // x falls within the left half of the screen width, for example 0 to 539 at 1080 px.
        // Math.max keeps nextInt's bound above zero, so a container 100 px tall or less gives y =
        // 0.
        int x = random.nextInt(Math.max(1, metrics.widthPixels / 2));
        int y = random.nextInt(Math.max(1, container.getHeight() - 100));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(x, y, 0, 0);
        mWaterMarkView.setLayoutParams(params);
        mWaterMarkView.setVisibility(View.VISIBLE);
        // Hides the watermark again after the configured duration.
        new Handler().postDelayed(() -> mWaterMarkView.setVisibility(View.INVISIBLE), mVideoWatermarkDuration);
    }

    /** Runs off the main thread: reports the seconds watched, online or into the saved report. */
    protected void updateTimeInBackground(int seconds) {
        // Takes one of three paths: a library video session, an offline course saved locally, or
        // an online course report.
        try {
            if (!isCourse) {
                // Library videos create their session on the first report only, then post time on
                // each call.
                if (!mSessionCreated) {
                    mSessionCreated = true;
                    Map<String, String> map = new HashMap<>();
                    map.put("videoId", mItemId);
                    map.put("videoTitle", mItemTitle);
                    map.put("videoType", mItemType);
                    map.put("pubId", "");
                    ApiClient.doPostRequest("users/videoSession/create", map);
                }
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("videoId", mItemId);
                inputMap.put("time", String.valueOf(seconds));
                ApiClient.doPostRequest("users/videoSession/time/update", inputMap);
            } else if (!Utility.isInternetConnected(this)) {
                mPrefs.updateCourseVideoReport(mCourseId, mItemId, mPosition / 1000, seconds);
                mPrefs.updateCourseAnalyticsSessionTime(mCourseId, seconds);
                if (viewingHourFlag) {
                    timeRemaining = timeRemaining - seconds;
                    mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                    if (timeRemaining <= 0) {
                        runOnUiThread(this::onTimeExpired);
                    }
                }
            } else {
                Map<String, String> inputMap = new HashMap<>();
                inputMap.put("itemId", mItemId);
                inputMap.put("time", String.valueOf(seconds));
                inputMap.put("seekTime", String.valueOf(mPosition / 1000));
                inputMap.put("apiVersion", "2");
                ServiceResponse response = ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
                if (viewingHourFlag) {
                    // When the server returns timeRemaining, it replaces the local count and
                    // onTimeExpired decides what happens. Otherwise the count is reduced locally.
                    if (response.getStatusCode() == 200 && response.getResponse().contains("timeRemaining")) {
                        timeRemaining = new JSONObject(response.getResponse()).getInt("timeRemaining");
                        mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                        runOnUiThread(this::onTimeExpired);
                    } else {
                        timeRemaining = timeRemaining - seconds;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTimeExpired() {
        // If Utility.updateOfflineCourseList returns true, playback and timers stop and My Courses
        // opens in a cleared task. Otherwise limit tracking stops for this session.
        if (Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
            mVideoView.stopPlayback();
            stopTimerTask();
            Toast.makeText(this, mApp.getSpString(R.string.course_expired_msg, "course_expired_msg"), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("GO_TO_TAB", "My Courses");
            startActivity(intent);
            finish();
        } else {
            viewingHourFlag = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isCourse) {
            // Read again on every resume; null means no limit, which turns off the viewing-hour
            // checks.
            timeRemaining = mPrefs.getTimeRemaining(mCourseId);
            viewingHourFlag = timeRemaining != null;
        }
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured before the timers stop so the partial report uses the current position.
        mPosition = mVideoView.getCurrentPosition();
        mMaxPosition = Math.max(mMaxPosition, mPosition);
        if (isTimerRunning) {
            // Example: the last tick 25 s ago sends 25. It runs on the executor because the report
            // may use the network.
            int seconds = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> updateTimeInBackground(seconds));
            if (isCourse && viewingHourFlag && timeRemaining != null
                    && Utility.updateOfflineCourseList(this, mCourseId, timeRemaining)) {
                mPrefs.updateValidityJson(mCourseId, timeRemaining, false);
                // Static flag that makes MyCoursesFragment reload its list.
                MyCoursesFragment.sRefreshCourseListFlag = true;
            }
        }
        stopTimerTask();
    }

    @Override
    public void onDestroy() {
        stopTimerTask();
        // Stops the player so it does not keep decoding after the activity is gone.
        mVideoView.stopPlayback();
        super.onDestroy();
    }

    public void showCompleteAndContinueBottomSheet() {
        CompleteAndContinueBottomSheet sheet = new CompleteAndContinueBottomSheet();
        Bundle bundle = new Bundle();
        // Already completed or sample items get a plain next label; others get the
        // complete-and-continue label.
        bundle.putString("NEXT_LABEL", isCompleted || isSample ? mApp.getSpString(R.string.next_item, "next_item")
                : mApp.getSpString(R.string.complete_and_continue, "complete_and_continue"));
        bundle.putString("PREV_LABEL", mApp.getSpString(R.string.prev_item, "prev_item"));
        sheet.setArguments(bundle);
        sheet.setListener(this);
        sheet.show(getSupportFragmentManager(), "CompleteAndContinueBottomSheet");
    }

    @Override
    public void CompleteAndContinue() {
        // Checked in order: done or sample moves on; an unfinished forced item is refused; offline
        // downloads complete locally; otherwise the server is asked.
        if (isCompleted || isSample) {
            openCourseItem("next", false);
            finish();
        } else if (isForced && !mReachedEnd) {
            Toast.makeText(this, mApp.getSpString(R.string.video_force_completion_msg, "video_force_completion_msg"), Toast.LENGTH_LONG).show();
        } else if (isDownloaded && !Utility.isInternetConnected(this)) {
            mPrefs.enableCourseItem(mCourseId, mItemId, 0, true);
            onCompleted(mCourseId, mItemId);
        } else {
            if (mItemCompleteTask != null) {
                // Cancels any earlier request, so only the newest completion is in flight.
                mItemCompleteTask.cancel(true);
            }
            // The seconds since the last report go with the completion, and the timestamp is reset
            // so onPause does not send them again.
            long time = (System.currentTimeMillis() - mostRecentTimeStamp) / 1000;
            mostRecentTimeStamp = System.currentTimeMillis();
            mItemCompleteTask = new ItemCompleteTask(this, this, mCourseId, mItemId, time);
            mItemCompleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void prev() {
        openCourseItem("prev", false);
        finish();
    }

    @Override
    public void restUiFlags() {
    }

    private void openCourseItem(String action, boolean enableNextItem) {
        // A local broadcast; receivers inside the app pick the item relative to CURRENT_ITEM_ID
        // and ACTION.
        Intent intent = new Intent("OPEN_COURSE_ITEM");
        intent.putExtra("CURRENT_ITEM_ID", mItemId);
        intent.putExtra("ACTION", action);
        intent.putExtra("ENABLE_NEXT_ITEM", enableNextItem);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void onCompleted(String courseId, String itemId) {
        // Reached from ItemCompleteTask through ItemCompleteListener or from the offline path;
        // marks the item done, enables the next one and closes the player.
        isCompleted = true;
        mPrefs.enableCourseItem(mCourseId, mItemId);
        openCourseItem("next", true);
        finish();
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void noInternetConnection() {
        Toast.makeText(this, mApp.getSpString(R.string.no_internet_connection2, "no_internet_connection2"), Toast.LENGTH_SHORT).show();
    }
}
