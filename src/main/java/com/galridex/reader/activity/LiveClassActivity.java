/*
 * Picks one view of a live class from intent extras, checked in order: SHOW_RECORDING2 plays a
 * recording, IS_STREAM_ENDED shows the ended state, IS_LIVE or a TIME_TO_LIVE of zero or less
 * opens the class page, and otherwise a countdown runs and then opens it. Live and recorded pages
 * load in a WebView through openPage. The native player uses a server HLS playlist when online and
 * a locally decrypted index when offline. The countdown timer is kept in a field so onDestroy can
 * cancel it.
 */
package com.galridex.reader.activity;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.Utility;

import java.io.File;

/**
 * A live class: before it starts, its message and a countdown; while live, the class page (URL);
 * after it, the recording page or the post-class message. A recording of version 1
 * (SHOW_RECORDING2) plays in the native player, from the server or, offline, from its download.
 */
public class LiveClassActivity extends AppCompatActivity {

    /**
     * Protected, as is showLive, so a subclass can reach them.
     */
    protected ApplicationLevel mApp;
    protected String mUrl, mCourseId, mItemId;
    protected TextView mMessageView, mCountdownView;
    private CountDownTimer mCountDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = ApplicationLevel.getInstance();
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        if (mApp.isScreenshotDisabled2()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_live_class);
        setTitle(getIntent().getStringExtra("ITEM_TITLE"));
        mUrl = getIntent().getStringExtra("URL");
        // Made "" so showEnded can test isEmpty without a null check.
        if (mUrl == null) {
            mUrl = "";
        }
        mCourseId = getIntent().getStringExtra("COURSE_ID");
        mItemId = getIntent().getStringExtra("ITEM_ID");
        mMessageView = findViewById(R.id.live_class_message);
        mCountdownView = findViewById(R.id.live_class_countdown);
        // Seconds until start, as the timer multiplies it by 1000; a missing extra gives 0 and so
        // the live page.
        long timeToLive = getIntent().getLongExtra("TIME_TO_LIVE", 0);
        // SHOW_RECORDING2 wins even when the ended or live flags are also set.
        if (getIntent().getBooleanExtra("SHOW_RECORDING2", false)) {
            playRecording();
        } else if (getIntent().getBooleanExtra("IS_STREAM_ENDED", false)) {
            showEnded();
        } else if (getIntent().getBooleanExtra("IS_LIVE", false) || timeToLive <= 0) {
            showLive();
        } else {
            showCountdown(timeToLive);
        }
    }

    private void showCountdown(long timeToLive) {
        String message = getIntent().getStringExtra("PRE_LIVE_MESSAGE");
        // Without a custom message, the start date from START_DATE is shown.
        mMessageView.setText(message == null || message.isEmpty()
                ? mApp.getSpString(R.string.live_class_starts_on, "live_class_starts_on", getIntent().getStringExtra("START_DATE"))
                : message);
        // A value of 90 runs a 90000 ms timer that ticks once a second.
        mCountDownTimer = new CountDownTimer(timeToLive * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds remaining time up to whole seconds: 89400 ms shows 90, 400 ms shows 1, so
                // 0 is not shown while time remains.
                mCountdownView.setText(Utility.getDurationString((int) ((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the same screen switches to the live page.
                mCountdownView.setText("");
                showLive();
            }
        }.start();
    }

    protected void showLive() {
        mMessageView.setText("");
        openPage(mUrl);
    }

    private void showEnded() {
        // The recording page needs both SHOW_RECORDING and a non-empty URL; otherwise the
        // post-class message is shown.
        if (getIntent().getBooleanExtra("SHOW_RECORDING", false) && !mUrl.isEmpty()) {
            openPage(mUrl);
        } else {
            String message = getIntent().getStringExtra("POST_LIVE_MESSAGE");
            mMessageView.setText(message == null || message.isEmpty()
                    ? mApp.getSpString(R.string.live_class_ended, "live_class_ended") : message);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void openPage(String url) {
        WebView webView = findViewById(R.id.live_class_webview);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, and media may play without a tap.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }

    private void playRecording() {
        Uri uri;
        if (Utility.isInternetConnected(this)) {
            // The HLS playlist URL carries the session token, user id and org id as query
            // parameters.
            uri = Uri.parse(ApiClient.getApiRoot() + "v1/courses/" + mCourseId + "/liveclasses/" + mItemId + "/recordings/"
                    + getIntent().getStringExtra("RECORDING_ID") + "/index.m3u8?authToken=" + mApp.getSessionId()
                    + "&userId=" + mApp.getUserId_2() + "&orgId=" + mApp.getOrgId() + "&mobile=mobile");
        } else {
            // Downloads sit under base path / user id / course id; the decrypt manager resolves
            // the item's local index from there.
            String coursePath = DownloadUtils.getBasePath(this) + File.separator + mApp.getUserId_2() + File.separator + mCourseId;
            uri = CourseDecryptManager.getInstance(mCourseId, coursePath).getVideoIndexFilePath(mItemId);
        }
        // With no playable source, the user sees an error and the screen closes.
        if (uri == null) {
            Toast.makeText(this, mApp.getSpString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        VideoView videoView = findViewById(R.id.recording_video);
        videoView.setVisibility(View.VISIBLE);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Playback starts once the player is prepared.
        videoView.setOnPreparedListener(mp -> videoView.start());
        videoView.setVideoURI(uri);
    }

    @Override
    protected void onDestroy() {
        // Without this, a running timer could call showLive on a destroyed screen.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
