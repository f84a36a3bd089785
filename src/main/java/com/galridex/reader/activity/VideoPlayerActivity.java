/*
 * Adds a live chat panel and a pre-live countdown to the base player. onCreate adds a ChatFragment
 * to chat_frame only on a fresh start with live chat enabled. The send button passes typed text to
 * that fragment, and the fragment calls back through ChatListener to block the user or hide the
 * chat. startPlayback waits TIME_TO_LIVE seconds on a CountDownTimer before calling the base
 * startPlayback. onPlaybackCompleted does nothing, so no complete sheet appears. For course items,
 * the first periodic time report also posts a one-time "completed" request.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;

/**
 * Plays a live stream (the intent's URI, other qualities in VIDEO_FILES) with the class's chat.
 * Before the stream starts it shows the pre-live message and counts down TIME_TO_LIVE seconds.
 */
public class VideoPlayerActivity extends VideoPlayerActivity2 implements ChatFragment.ChatListener {

    private EditText mMessageEditText;
    private View mSendButton;
    private CountDownTimer mCountDownTimer;
    /**
     * From IS_LIVE_CHAT, defaulting to true; when false, no chat fragment is added and the chat
     * views stay hidden.
     */
    private boolean isLiveChat = true;
    /**
     * Set before the completed request is sent, so it is tried at most once per activity even if
     * it fails. It also tells onBackPressed to flag the course contents for refresh.
     */
    private boolean isCompleteCalled = false;

    @Override
    protected int getLayoutId() {
        // The base onCreate calls this before setContentView. This layout must therefore hold
        // every view id the base looks up, plus the chat views.
        return R.layout.activity_video_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate ends by calling the overridden startPlayback, so the countdown is
        // already set up before the chat views below are wired.
        super.onCreate(savedInstanceState);
        isLiveChat = getIntent().getBooleanExtra("IS_LIVE_CHAT", true);
        mMessageEditText = findViewById(R.id.input_message);
        mSendButton = findViewById(R.id.send_chat);
        mSendButton.setOnClickListener(v -> {
            // Line separators are removed so a multi-line entry is sent as one line.
            String message = mMessageEditText.getText().toString().replaceAll(System.getProperty("line.separator"), "");
            if (!message.isEmpty()) {
                mMessageEditText.setText("");
                ChatFragment chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.chat_frame);
                if (chatFragment != null) {
                    chatFragment.insertNewMessage(message);
                }
            }
        });
        // The chat starts visible; disableChatByAdmin still hides it when live chat is off.
        disableChatByAdmin(true);
        // After recreation the FragmentManager restores the existing fragment, so adding another
        // here would give two.
        if (savedInstanceState == null && isLiveChat) {
            ChatFragment chatFragment = new ChatFragment();
            Bundle bundle = new Bundle();
            bundle.putString("ITEM_ID", mItemId);
            bundle.putString("ITEM_TITLE", mItemTitle);
            bundle.putString("FNAME", mPrefs.getUserInfoByStringKey("fname"));
            bundle.putString("CHAT_TOKEN", getIntent().getStringExtra("CHAT_TOKEN"));
            chatFragment.setArguments(bundle);
            chatFragment.setChatListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.chat_frame, chatFragment).commit();
        }
    }

    @Override
    protected void startPlayback() {
        // TIME_TO_LIVE is in seconds; zero, a negative value or a missing extra starts playback at
        // once.
        long timeToLive = getIntent().getLongExtra("TIME_TO_LIVE", 0);
        TextView messageView = findViewById(R.id.pre_live_message);
        if (timeToLive <= 0) {
            super.startPlayback();
            return;
        }
        String message = String.valueOf(getIntent().getStringExtra("PRE_LIVE_MESSAGE"));
        String startDate = String.valueOf(getIntent().getStringExtra("START_DATE"));
        messageView.setVisibility(View.VISIBLE);
        mCountDownTimer = new CountDownTimer(timeToLive * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 before dividing rounds up. For example, 4001 ms left shows 5 seconds,
                // so the display never reads zero before onFinish.
                messageView.setText(mApp.getSpString(R.string.live_class_countdown, "live_class_countdown", message,
                        startDate, Utility.getDurationString((int) ((millisUntilFinished + 999) / 1000))));
            }

            @Override
            public void onFinish() {
                messageView.setVisibility(View.GONE);
                // Qualified with VideoPlayerActivity.super so it reaches the base method; a plain
                // startPlayback() would run this override and start another countdown.
                VideoPlayerActivity.super.startPlayback();
            }
        }.start();
    }

    @Override
    protected void onPlaybackCompleted() {
    }

    @Override
    protected void updateTimeInBackground(int seconds) {
        // Runs on the base timer's thread, so the blocking network call is allowed here. Items
        // already completed, samples and offline runs skip it.
        if (isCourse && !isCompleted && !isCompleteCalled && Utility.isInternetConnected(this)) {
            isCompleteCalled = true;
            try {
                ApiClient.doPostRequest("/courses/" + mCourseId + "/videos/" + mItemId + "/completed", new HashMap<String, String>());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.updateTimeInBackground(seconds);
    }

    @Override
    public void onBackPressed() {
        if (isCompleteCalled) {
            // Static flag read by CourseTocActivity2 so it refreshes the item after the completed
            // request.
            CourseTocActivity2.sRefreshItemFlag = true;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (mCountDownTimer != null) {
            // Cancelling stops onFinish from starting playback after the activity is destroyed.
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void updateBlockedUserView(boolean shouldBlock) {
        // A blocked user keeps the input's space but loses the send button, and the hint explains
        // the block.
        mSendButton.setVisibility(shouldBlock ? View.INVISIBLE : View.VISIBLE);
        mMessageEditText.setHint(shouldBlock ? mApp.getSpString(R.string.chat_blocked_user_msg, "chat_blocked_user_msg")
                : mApp.getSpString(R.string.enter_chat_hint, "enter_chat_hint"));
        mMessageEditText.setEnabled(!shouldBlock);
    }

    @Override
    public void disableChatByAdmin(boolean value) {
        // The chat shows only when the admin allows it and this is a live-chat session.
        int visibility = value && isLiveChat ? View.VISIBLE : View.GONE;
        findViewById(R.id.chat_frame).setVisibility(visibility);
        findViewById(R.id.add_message_container).setVisibility(visibility);
    }
}
