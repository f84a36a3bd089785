/*
 * Exercises live classes end to end against the server state: opening the live item from the
 * course contents, the web player with its chat, watch-time accounting, and the native player's
 * countdown, quality switch and chat. Each test drives activities through Robolectric and edits
 * the server's live-class object mid-test, blocking the learner or turning chat off, to check that
 * the open screen reacts. Chat state is read from the RecyclerView's adapter. Progress is read
 * from the server's report rows through helpers of the shared video test base.
 */
package com.galridex.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.YtLiveActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.stubserver.StubServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: live YouTube classes in the web player and the native player, with their chat. */
public class LiveStreamTest extends VideoTestBase {

    private static final String COURSE = "crs-basics";

    /**
     * Returns the server's own live-class object, so puts on it change what the app sees next; the
     * tests block the learner and switch chat off this way.
     */
    private JSONObject liveClass() {
        return item(COURSE, "itm-liveclass").optJSONObject("liveclass");
    }

    /**
     * The chat list is looked up inside the chat frame, the same frame the native-player test
     * later expects to be hidden.
     */
    private static RecyclerView chat(Activity activity) {
        return activity.findViewById(R.id.chat_frame).findViewById(R.id.chat_list);
    }

    /**
     * Yields 0 while the list or its adapter is not yet created, so a wait on a row count can
     * start before the chat has loaded.
     */
    private static int rows(Activity activity) {
        RecyclerView list = chat(activity);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * Stores a message from another user straight into the server's chat table, stamped with the
     * current time, to check that the open chat picks up messages it did not send itself.
     */
    private void say(String from, String text) {
        server.table("chatMessages").put(StubServer.json("_id", StubServer.newId(), "itemId", "itm-liveclass",
                "uid", from, "uname", "Ravi", "txt", text, "isadmin", false, "time", System.currentTimeMillis()));
    }

    @Test
    public void theCourseFallsBackToTheWebPlayerWhoseChatSendsReceivesAndObeysTheAdmin() throws Exception {
        // The course opens the web live screen, and the intent must carry the video id and a
        // non-empty chat token.
        Intent intent = openFromCourse(COURSE, "Live Q and A", "Live and tests");
        assertEquals(YtLiveActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("aqz-KE-bpKQ", intent.getStringExtra("VIDEO_ID"));
        assertFalse(intent.getStringExtra("CHAT_TOKEN").isEmpty());
        ActivityController<YtLiveActivity> controller = Robolectric.buildActivity(YtLiveActivity.class, intent).setup();
        YtLiveActivity activity = controller.get();
        // The page is read from the WebView's last loadDataWithBaseURL call and must embed the
        // same video id.
        String page = shadowOf((android.webkit.WebView) activity.findViewById(R.id.secondary_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("https://www.youtube.com/embed/aqz-KE-bpKQ?iv_load_policy=3"));
        assertEquals("Live Q and A", text(activity, R.id.live_class_title));

        // The single starting row is the mentor's welcome message.
        waitFor(() -> rows(activity) == 1);
        assertEquals(Arrays.asList("Welcome! Ask your questions here."), rowTexts(chat(activity), R.id.chat_message_message));
        assertEquals(Arrays.asList("Asha Mentor"), rowTexts(chat(activity), R.id.user_name_textView));

        // Tapping send with the input still empty must post nothing: the count of user1 messages
        // checked below stays at one.
        activity.findViewById(R.id.send_chat).performClick();
        EditText input = activity.findViewById(R.id.input_message);
        // The newline is dropped on sending, so "Hello\nall" arrives as "Helloall" under the
        // signed-in learner's name, and the box is cleared.
        input.setText("Hello\nall");
        activity.findViewById(R.id.send_chat).performClick();
        assertEquals("", input.getText().toString());
        waitFor(() -> rows(activity) == 2);
        assertEquals(1, server.rows("chatMessages", "uid", "user1").size());
        JSONObject sent = server.rows("chatMessages", "uid", "user1").get(0);
        assertEquals("Helloall", sent.getString("txt"));
        assertEquals("Asha Learner", sent.getString("uname"));

        say("user9", "Hi Asha");
        waitFor(() -> rows(activity) == 3);
        assertEquals("Hi Asha", rowTexts(chat(activity), R.id.chat_message_message).get(2));

        // Once user1 is blocked on the server, the next send is refused with a toast and posts no
        // message. It also hides the send button and disables the input with the blocked hint.
        liveClass().getJSONArray("chatBlocked").put("user1");
        input.setText("Let me in");
        activity.findViewById(R.id.send_chat).performClick();
        waitFor(() -> activity.findViewById(R.id.send_chat).getVisibility() == View.INVISIBLE);
        assertEquals("You have been blocked from this chat", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.rows("chatMessages", "uid", "user1").size());
        assertFalse(input.isEnabled());
        assertEquals(app.getString(R.string.chat_blocked_user_msg), input.getHint().toString());

        // With chat switched off both chat areas hide; the rotation to landscape and back checks
        // that the rebuilt layout keeps them hidden.
        liveClass().put("chatEnabled", false);
        waitFor(() -> !shown(activity, R.id.chat_container));
        assertFalse(shown(activity, R.id.add_message_container));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertFalse(shown(activity, R.id.chat_container));
        assertFalse(shown(activity, R.id.add_message_container));

        // Playback start plus one timer tick is enough here for the item to be marked complete
        // with a totalTime of 60.
        player(activity).onStartPlayback();
        timerTick(activity, "timerTask");
        assertTrue(progress(COURSE, "itm-liveclass").getBoolean("completed"));
        assertEquals(60, progress(COURSE, "itm-liveclass").getInt("totalTime"));
        // The flag is cleared first so that only the back press can set it again.
        CourseTocActivity2.sRefreshItemFlag = false;
        activity.onBackPressed();
        assertTrue(CourseTocActivity2.sRefreshItemFlag);
    }

    /**
     * Fetches the object the activity registered on its WebView under the name
     * VideoPlayerJSInterFace, so a test can call the playback callbacks the page would call.
     */
    private static YtLiveActivity.VideoPlayerJSInterFace player(YtLiveActivity activity) {
        return (YtLiveActivity.VideoPlayerJSInterFace) shadowOf((android.webkit.WebView) activity.findViewById(R.id.secondary_webview))
                .getJavascriptInterface("VideoPlayerJSInterFace");
    }

    @Test
    public void watchTimeCountsOnlyWhileTheVideoPlays() throws Exception {
        ActivityController<YtLiveActivity> controller = Robolectric.buildActivity(YtLiveActivity.class,
                openFromCourse(COURSE, "Live Q and A", "Live and tests")).setup();
        // No timer exists until playback starts, not even after a pause and resume.
        assertNull(field(controller.get(), "timer"));
        // Makes paused AsyncTasks run at once on the calling thread, so the saves triggered by
        // pause are done before the asserts; the finally block restores the default executor for
        // later tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            controller.pause().resume();
            assertFalse(progress(COURSE, "itm-liveclass").has("totalTime"));
            assertNull(field(controller.get(), "timer"));

            player(controller.get()).onStartPlayback();
            // A real sleep of just over a second between start and pause yields a totalTime of 1.
            // The second sleep happens while paused, so the next pause and resume leave it at 1
            // and the timer cleared.
            Thread.sleep(1100);
            player(controller.get()).onPlaybackPaused();
            assertEquals(1, progress(COURSE, "itm-liveclass").getInt("totalTime"));
            Thread.sleep(1100);
            controller.pause().resume();
            assertEquals(1, progress(COURSE, "itm-liveclass").getInt("totalTime"));
            assertNull(field(controller.get(), "timer"));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    @Test
    public void theNativeLivePlayerCountsDownThenPlaysInTheChosenQualityBesideItsChat() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("chatToken", "true");
        // Asks the server for a chat token with the chatToken parameter, so the native player gets
        // one the chat accepts.
        String token = new JSONObject(ApiClient.doGetRequest("v1/courses/" + COURSE + "/liveclasses/itm-liveclass/get", params, true)
                .getResponse()).getString("chatToken");
        // Two qualities keyed by name; the KEY extra picks 360p to start.
        JSONObject files = new JSONObject().put("360p", "https://stream.example/live/360.m3u8").put("720p", "https://stream.example/live/720.m3u8");
        Intent intent = courseItem(VideoPlayerActivity.class, "itm-liveclass", "Live Q and A")
                .setData(Uri.parse("https://stream.example/live/360.m3u8")).putExtra("IS_ITEM_DOWNLOADED", false)
                .putExtra("IS_ITEM_DOWNLOADABLE", true).putExtra("SEEK_TO", 0).putExtra("VIDEO_FILES", files.toString()).putExtra("KEY", "360p").putExtra("PRE_LIVE_MESSAGE", "Bring your questions.")
                .putExtra("CHAT_TOKEN", token).putExtra("IS_LIVE_CHAT", true).putExtra("IS_LIVE", true)
                .putExtra("TIME_TO_LIVE", 3L).putExtra("START_DATE", "01 January 2024 10:00").setAction("com.google.android.exoplayer.demo.action.VIEW");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = field(activity, "mVideoView");
        assertTrue(shown(activity, R.id.pre_live_message));
        // A TIME_TO_LIVE of 3 shows as "in 00:00:03" under the start date, and no video is set
        // while counting down.
        assertEquals("Bring your questions.\nStarts on 01 January 2024 10:00\nin 00:00:03", text(activity, R.id.pre_live_message));
        assertNull(shadowOf(video).getVideoURIString());

        // Advancing four seconds passes the three-second countdown, which hides the message and
        // starts the 360p stream.
        idle(Duration.ofSeconds(4));
        assertFalse(shown(activity, R.id.pre_live_message));
        assertEquals("https://stream.example/live/360.m3u8", shadowOf(video).getVideoURIString());
        assertEquals("360p", text(activity, R.id.quality_button));
        activity.findViewById(R.id.quality_button).performClick();
        AlertDialog qualities = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(qualities);
        // Choosing the entry at index 1 of the quality dialog switches both the label and the
        // stream to 720p.
        shadowOf(qualities).clickOnItem(1);
        assertEquals("720p", text(activity, R.id.quality_button));
        assertEquals("https://stream.example/live/720.m3u8", shadowOf(video).getVideoURIString());

        waitFor(() -> rows(activity) == 1);
        ((TextView) activity.findViewById(R.id.input_message)).setText("Can you hear me?");
        activity.findViewById(R.id.send_chat).performClick();
        waitFor(() -> rows(activity) == 2);
        // The native player reacts to the block and to the chat switch-off without any send
        // attempt, and hides its whole chat frame.
        liveClass().getJSONArray("chatBlocked").put("user1");
        waitFor(() -> activity.findViewById(R.id.send_chat).getVisibility() == View.INVISIBLE);
        liveClass().put("chatEnabled", false);
        waitFor(() -> !shown(activity, R.id.chat_frame));

        // One tick of this player's timer marks the live item complete as well.
        timerTick(activity, "timerTask");
        assertTrue(progress(COURSE, "itm-liveclass").getBoolean("completed"));
    }
}
