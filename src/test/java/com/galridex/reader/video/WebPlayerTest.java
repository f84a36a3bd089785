/*
 * Drives YouTubePlayerActivity under Robolectric for each kind of course video: YouTube, Vimeo,
 * SproutVideo and pasted embed code. Each test builds an intent, either through the course screen
 * or directly with VIDEO_ID, ITEM_TYPE and ALLOW_DISCUSSION extras, and opens the activity. It
 * then inspects the HTML last loaded into the secondary web view. Playback is simulated by
 * invoking methods by name on the JavaScript bridge registered as VideoPlayerJSInterFace. The
 * tests then check the back arrow, the isTimerRunning field, the watermark, and the course
 * progress and enrolment time held in the server data.
 */
package com.galridex.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.YouTubePlayerActivity;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: course videos from YouTube, Vimeo, SproutVideo or an embed code in the web player. */
public class WebPlayerTest extends VideoTestBase {

    /**
     * Course id used by every test; the item id itm-video is used under it throughout.
     */
    private static final String COURSE = "crs-basics";

    /**
     * Sets the item up as an incomplete YouTube video with a watch link, then opens it from the
     * course screen by its title. The returned intent is therefore the one the course screen
     * built, not one made here: the link ending in v=aqz-KE-bpKQ is expected to arrive as VIDEO_ID
     * aqz-KE-bpKQ.
     */
    private Intent youTubeItemFromCourse() throws Exception {
        JSONObject item = item(COURSE, "itm-video");
        item.put("videoType", "youtube");
        item.getJSONObject("video").put("galridex:youtubeLink", "https://www.youtube.com/watch?v=aqz-KE-bpKQ");
        progress(COURSE, "itm-video").put("completed", false);
        return openFromCourse(COURSE, "Welcome video");
    }

    /**
     * Builds the player's intent directly, skipping the course screen. ALLOW_DISCUSSION is true
     * here, so these players show a Discussion tab ahead of Description, while the course-built
     * intent carries false and shows Description alone.
     */
    private Intent playerIntent(String type, String videoId) {
        return courseItem(YouTubePlayerActivity.class, "itm-video", "Welcome video").putExtra("VIDEO_ID", videoId)
                .putExtra("ITEM_TYPE", type).putExtra("ALLOW_DISCUSSION", true);
    }

    /**
     * Only the first extra name, if any, is added, as a boolean true flag; the tests pass
     * IS_COMPLETED or IS_SAMPLE this way.
     */
    private YouTubePlayerActivity youTube(String... extra) {
        Intent intent = playerIntent("youtube", "aqz-KE-bpKQ");
        return open(YouTubePlayerActivity.class, extra.length > 0 ? intent.putExtra(extra[0], true) : intent);
    }

    /**
     * The shadow records the last loadDataWithBaseURL call and the registered JavaScript
     * interfaces, which the tests read instead of rendering the page.
     */
    private static ShadowWebView web(YouTubePlayerActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.secondary_webview));
    }

    /**
     * Calls a public no-argument method by name through reflection, as the page's script would
     * call the bridge, so the test needs no compile-time reference to the bridge's class.
     */
    private static void call(Object bridge, String method) throws Exception {
        bridge.getClass().getMethod(method).invoke(bridge);
    }

    @Test
    public void aYouTubeItemPlaysInItsPageWithBridgeWatermarkTimeAndTabs() throws Exception {
        Intent intent = youTubeItemFromCourse();
        assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("aqz-KE-bpKQ", intent.getStringExtra("VIDEO_ID"));
        assertEquals("youtube", intent.getStringExtra("ITEM_TYPE"));
        YouTubePlayerActivity activity = open(YouTubePlayerActivity.class, intent);

        ShadowWebView.LoadDataWithBaseURL page = web(activity).getLastLoadDataWithBaseURL();
        assertEquals("https://youtube.com", page.baseUrl);
        assertTrue(page.data.contains("<iframe src=\n\"https://www.youtube.com/embed/aqz-KE-bpKQ?iv_load_policy=3"));
        assertTrue(page.data.contains("class=\"yt_galridex\""));
        assertFalse(intent.getBooleanExtra("ALLOW_DISCUSSION", true));
        assertTrue(page.data.contains("new Plyr('#player'"));
        assertTrue(page.data.contains(".yt_galridex .plyr__video-embed iframe { pointer-events: none; }"));
        assertEquals("Welcome video", text(activity, R.id.title));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Description", tabs.getTabAt(0).getText().toString());

        // Pausing shows the back arrow and stops the timer; starting playback hides the arrow and
        // starts the timer. Each bridge call is followed by idle(Duration.ZERO) before the views
        // and fields are checked.
        Object bridge = web(activity).getJavascriptInterface("VideoPlayerJSInterFace");
        call(bridge, "onPlaybackPaused");
        idle(Duration.ZERO);
        assertTrue(shown(activity, R.id.back_arrow));
        assertFalse((Boolean) field(activity, "isTimerRunning"));
        call(bridge, "onStartPlayback");
        idle(Duration.ZERO);
        assertFalse(shown(activity, R.id.back_arrow));
        assertTrue((Boolean) field(activity, "isTimerRunning"));

        // One tick of timerTask adds 60 to the item's totalTime. The value starts at 150, as the
        // sample test shows it unchanged, so 210 - 150 gives the expected 60.
        timerTick(activity, "timerTask");
        assertEquals(60, progress(COURSE, "itm-video").getInt("totalTime") - 150);
        // timerTask2 makes the watermark visible with two lines of learner details; ten seconds of
        // idling hide it again as INVISIBLE, not GONE.
        timerTick(activity, "timerTask2");
        TextView watermark = activity.findViewById(R.id.debug_text_view);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertEquals("9876543210\nlearner@example.com", watermark.getText().toString().trim());
        idle(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, watermark.getVisibility());

        // Ending playback behaves like pausing: back arrow shown and timer stopped.
        call(bridge, "onPlaybackEnded");
        idle(Duration.ZERO);
        assertTrue(shown(activity, R.id.back_arrow));
        assertFalse((Boolean) field(activity, "isTimerRunning"));
    }

    @Test
    public void completeAndContinueThenPreviousMoveThroughTheCourse() throws Exception {
        // An incomplete item makes the sheet's first action read Complete and Continue; opened
        // with IS_COMPLETED, the same action reads Next.
        progress(COURSE, "itm-video").put("completed", false);
        YouTubePlayerActivity activity = youTube();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Discussion", tabs.getTabAt(0).getText().toString());
        assertEquals("Description", tabs.getTabAt(1).getText().toString());
        activity.findViewById(R.id.more_options).performClick();
        idle(Duration.ZERO);
        assertEquals("Complete and Continue", sheetText(activity, R.id.complete_and_continue));
        assertEquals("Previous", sheetText(activity, R.id.prev_item));
        // Complete and Continue marks the item completed, broadcasts ACTION next with
        // ENABLE_NEXT_ITEM true, and finishes the activity. The test waits until the activity is
        // finishing before reading the progress and the first broadcast.
        sheetView(activity, R.id.complete_and_continue).performClick();
        waitFor(activity::isFinishing);
        assertTrue(progress(COURSE, "itm-video").getBoolean("completed"));
        assertEquals("next", courseItemBroadcasts.get(0).getStringExtra("ACTION"));
        assertTrue(courseItemBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));

        YouTubePlayerActivity again = youTube("IS_COMPLETED");
        again.findViewById(R.id.more_options).performClick();
        idle(Duration.ZERO);
        assertEquals("Next", sheetText(again, R.id.complete_and_continue));
        // Previous broadcasts ACTION prev with ENABLE_NEXT_ITEM false and finishes. Broadcasts
        // accumulate across both activities in courseItemBroadcasts, so this one sits at index 1.
        sheetView(again, R.id.prev_item).performClick();
        idle(Duration.ZERO);
        assertTrue(again.isFinishing());
        assertEquals("prev", courseItemBroadcasts.get(1).getStringExtra("ACTION"));
        assertFalse(courseItemBroadcasts.get(1).getBooleanExtra("ENABLE_NEXT_ITEM", true));
    }

    @Test
    public void vimeoSproutAndEmbedCodePagesWrapTheirPlayers() throws Exception {
        // Vimeo pages load with the academy base URL rather than youtube.com and use the Vimeo
        // Player API. The same bridge start call hides the back arrow and starts the timer.
        YouTubePlayerActivity vimeo = open(YouTubePlayerActivity.class, playerIntent("vimeo", "76979871"));
        ShadowWebView.LoadDataWithBaseURL page = web(vimeo).getLastLoadDataWithBaseURL();
        assertEquals("https://academy.reader.example", page.baseUrl);
        assertTrue(page.data.contains("src='https://player.vimeo.com/video/76979871?title=0&byline=0&portrait=0&badge=0'"));
        assertTrue(page.data.contains("new Vimeo.Player(frame)"));
        Object bridge = web(vimeo).getJavascriptInterface("VideoPlayerJSInterFace");
        call(bridge, "onStartPlayback");
        idle(Duration.ZERO);
        assertFalse(shown(vimeo, R.id.back_arrow));
        assertTrue((Boolean) field(vimeo, "isTimerRunning"));

        // For SproutVideo the VIDEO_ID is the whole embed URL. The page takes the first path
        // segment after /embed/ as spVideoId (abc123 from .../embed/abc123/def456) and adds
        // ?playsinline=true to the iframe URL.
        YouTubePlayerActivity sprout = open(YouTubePlayerActivity.class, playerIntent("sproutvideo", "https://videos.sproutvideo.com/embed/abc123/def456"));
        page = web(sprout).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("var spVideoId = \"abc123\";"));
        assertTrue(page.data.contains("src='https://videos.sproutvideo.com/embed/abc123/def456?playsinline=true'"));
        assertTrue(page.data.contains("new SV.Player({ videoId: spVideoId })"));

        // Embed code is inserted verbatim inside a full-height container, and the page's script
        // looks for the first video or audio element. Here the timer already runs after
        // onPlayerReady, checked with no idle in between.
        String embed = "<iframe src=\"https://player.example/v/1\"></iframe>";
        YouTubePlayerActivity code = open(YouTubePlayerActivity.class, playerIntent("embedCode", embed));
        page = web(code).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("height:100%;'>" + embed));
        assertTrue(page.data.contains("document.querySelector('video, audio')"));
        assertTrue(page.data.contains("height: 100% !important"));
        call(web(code).getJavascriptInterface("VideoPlayerJSInterFace"), "onPlayerReady");
        assertTrue((Boolean) field(code, "isTimerRunning"));
    }

    /**
     * With disableCourseScreenshot set, the window gets FLAG_SECURE. A second display makes the
     * activity show an alert naming that display and leave the web view out of the layout.
     * Confirming the alert finishes the activity.
     */
    @Test
    public void aMirroredDisplayStopsPlayback() throws Exception {
        server.org().put("androidOptions", new JSONObject().put("disableCourseScreenshot", true));
        loadOrganization();
        int external = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        DisplayManager displays = (DisplayManager) app.getSystemService(android.content.Context.DISPLAY_SERVICE);
        shadowOf(displays.getDisplay(external)).setName("HDMI Screen");
        // Only create() runs, so the secure flag, the alert and the missing web view all come from
        // onCreate. The empty video id does not matter because no page is loaded.
        YouTubePlayerActivity activity = Robolectric.buildActivity(YouTubePlayerActivity.class, playerIntent("youtube", "")).create().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.screen_cast_alert, "HDMI Screen"), shadowOf(alert).getMessage().toString());
        assertEquals(null, activity.findViewById(R.id.secondary_webview));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningOutOfViewingHoursSendsTheLearnerBackToMyCourses() throws Exception {
        // With 100 seconds left, one 60-second tick leaves 40 on the server and in prefs, and the
        // player stays open.
        server.find("enrolments", "courseId", COURSE).put("timeRemaining", 100);
        home();
        YouTubePlayerActivity activity = youTube();
        timerTick(activity, "timerTask");
        assertEquals(40, server.find("enrolments", "courseId", COURSE).getInt("timeRemaining"));
        assertEquals(Integer.valueOf(40), prefs.getTimeRemaining(COURSE));
        assertFalse(activity.isFinishing());

        // With 50 left, the same tick stores 0 rather than -10. Running out shows the
        // course_expired_msg toast, starts HomeScreenActivity on its My Courses tab and finishes
        // the player.
        server.find("enrolments", "courseId", COURSE).put("timeRemaining", 50);
        YouTubePlayerActivity later = youTube();
        timerTick(later, "timerTask");
        assertEquals(0, server.find("enrolments", "courseId", COURSE).getInt("timeRemaining"));
        assertEquals(Integer.valueOf(0), prefs.getTimeRemaining(COURSE));
        assertEquals(app.getString(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
        Intent home = nextStarted(later);
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        assertTrue(later.isFinishing());
    }

    @Test
    public void aSampleShowsNoWatermarkAndReportsNoTime() throws Exception {
        // For a sample, starting playback leaves the timer off and the watermark empty, and the
        // sheet offers Next. Next finishes without enabling the next item, and totalTime stays at
        // its starting 150.
        YouTubePlayerActivity activity = youTube("IS_SAMPLE");
        call(web(activity).getJavascriptInterface("VideoPlayerJSInterFace"), "onStartPlayback");
        idle(Duration.ZERO);
        assertFalse((Boolean) field(activity, "isTimerRunning"));
        assertEquals("", text(activity, R.id.debug_text_view));
        activity.findViewById(R.id.more_options).performClick();
        idle(Duration.ZERO);
        assertEquals("Next", sheetText(activity, R.id.complete_and_continue));
        sheetView(activity, R.id.complete_and_continue).performClick();
        idle(Duration.ZERO);
        assertTrue(activity.isFinishing());
        assertFalse(courseItemBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", true));
        assertEquals(150, progress(COURSE, "itm-video").getInt("totalTime"));
    }
}
