/*
 * Extends the SDK's meeting screen with a floating user watermark and periodic reporting of watch
 * time for a course item. onCreate reads the watermark text and timing from session preferences
 * and attaches a hidden TextView next to the tip layer. onStart starts two timers; onStop reports
 * the unreported remainder and cancels them. One timer posts 60 seconds each minute and resets
 * mostRecentTimeStamp, which the stop path uses to measure leftover time, while the other
 * repeatedly shows the watermark at a random spot.
 */
package com.galridex.reader.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import us.zoom.sdk.MeetingActivity;

public class ZoomNativeActivity extends MeetingActivity {

    public static boolean allowWaterMark = true;
    public static boolean isSample = false;
    Timer timer;
    Timer timer2;
    TimerTask timerTask;
    TimerTask timerTask2;
    private boolean isTimerRunning = false;
    SessionUtility mPrefs;
    private int mVideoWatermarkDuration;
    private int mVideoWatermarkTimeInterval;
    private TextView waterMarkTextView;
    Map<String, String> inputMap = new HashMap<>();
    public static String mItemId, mCourseId;
    /**
     * Start of the time not yet reported; reset by startTimer and each minute tick, and read by
     * the stop report.
     */
    long mostRecentTimeStamp = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationLevel.getInstance().isScreenshotDisabled2()){
            // FLAG_SECURE keeps the meeting window out of screenshots and non-secure displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        View v = findViewById(R.id.tipLayer);
        FrameLayout parentLayout = null;
        if (v != null) {
            // The watermark is added to the tip layer's parent; without a tipLayer view the
            // TextView is created but never attached.
            parentLayout = (FrameLayout) v.getParent();
        }
        waterMarkTextView = new TextView(this);
        mPrefs = SessionUtility.getInstance(this);
        String phone = mPrefs.getUserInfoByStringKey("phone");
        // With no phone only the email is shown; otherwise phone and email go on two lines via
        // HTML.
        if (phone.isEmpty()) {
            waterMarkTextView.setText(mPrefs.getUseremailWithoutAlias());
        } else {
            String html = "<p>" + phone + "<br>" + mPrefs.getUseremailWithoutAlias() + "</p>";
            waterMarkTextView.setText(Html.fromHtml(html));
        }
        String videoWatermarkDuration = mPrefs.getOrganizationInfoByString("videoWatermarkDuration");
        if (!videoWatermarkDuration.isEmpty()) {
            // The preference is in seconds, so "5" gives 5000 ms of visibility.
            mVideoWatermarkDuration = Integer.parseInt(videoWatermarkDuration) * 1000;
        } else {
            mVideoWatermarkDuration = 10 * 1000;
        }
        String videoWatermarkTimeInterval = mPrefs.getOrganizationInfoByString("videoWatermarkTimeInterval");
        // The interval runs from one show to the next, so the display time is added: "30" with a
        // 5000 ms duration gives 35000 ms, leaving 30 s hidden; the 20000 ms default gets no such
        // addition.
        if (!videoWatermarkTimeInterval.isEmpty())
            mVideoWatermarkTimeInterval = (Integer.parseInt(videoWatermarkTimeInterval) * 1000) + mVideoWatermarkDuration;
        else {
            mVideoWatermarkTimeInterval = 20 * 1000;
        }

        waterMarkTextView.setVisibility(View.GONE);


        if (parentLayout != null)
            parentLayout.addView(waterMarkTextView);

    }

    public void startTimer() {
        // Keeps repeated onStart calls from stacking extra timers.
        if (isTimerRunning) return;
        isTimerRunning = true;
        timer = new Timer();
        mostRecentTimeStamp = System.currentTimeMillis();
        initializeTimerTask();
        int interval = 60000;
        // First tick after one minute, then every minute; each reports a full 60 seconds.
        timer.schedule(timerTask, interval, interval);

        if (allowWaterMark) {
            timer2 = new Timer();
            initializeTimerTask2();
            // First watermark 15 s after start, then once per combined interval.
            timer2.schedule(timerTask2, 15000, mVideoWatermarkTimeInterval);
        }
    }

    public void stopTimerTask() {
        isTimerRunning = false;
        //stop the timer, if it's not already null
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
                runOnUiThread(() -> {
                    showWaterMark();
                });
            }
        };
    }

    public void showWaterMark() {
        Random rand = new Random();
        // Keeps the mark roughly its own size away from the right and bottom edges: on 1080x1920,
        // x falls in 0..829 and y in 0..1819, then both are raised to at least 10.
        int y = rand.nextInt(getResources().getDisplayMetrics().heightPixels - 100);
        int x = rand.nextInt(getResources().getDisplayMetrics().widthPixels - 250);
        if (y < 10)
            y = 10;
        if (x < 10)
            x = 10;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(x, y, 0, 0);
        waterMarkTextView.setLayoutParams(params);
        waterMarkTextView.setVisibility(View.VISIBLE);
        // Runs via runOnUiThread, so this Handler uses the UI looper; it hides the mark once the
        // duration ends.
        new Handler().postDelayed(() -> {
            waterMarkTextView.setVisibility(View.INVISIBLE);
        }, mVideoWatermarkDuration);

    }


    /**
     * Reports seconds since the last minute tick on a pool thread, e.g. stopping 25 s after a tick
     * sends 25.
     */
    private void updateTimeOnPause() {
    new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
        // This runs on a background thread
        int seconds = (int) ((System.currentTimeMillis() - mostRecentTimeStamp) / 1000);
        updateTimeInBackground(seconds);
        return null;
        }
        }.

        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }

    /**
     * Synchronized because the timer thread and the stop report share inputMap; failures are only
     * printed.
     */
    private synchronized void updateTimeInBackground(int seconds) {
        inputMap.put("itemId", mItemId);
        inputMap.put("time", String.valueOf(seconds));
        inputMap.put("apiVersion", "2");
        try {
        ApiClient.doPostRequest("/courses/" + mCourseId + "/time/update", inputMap);
        } catch(Exception e){
        e.printStackTrace();
        }
        }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                runOnUiThread(() -> {
                    // The reset is posted to the UI thread while the report itself runs on the
                    // timer thread.
                    mostRecentTimeStamp = System.currentTimeMillis();
                });
                updateTimeInBackground(60);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        startTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The leftover report is queued before the timers are cancelled.
        updateTimeOnPause();
        stopTimerTask();
    }
}
