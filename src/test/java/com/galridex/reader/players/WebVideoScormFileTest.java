/*
 * Tests for the secondary web view, the SCORM player and the file downloader, each checked from
 * load through completion or time reporting. Tests read the loaded URL or page from the shadow web
 * view, then fire the players' private TimerTasks by hand through timerTick. Each tick is checked
 * against the server's time records, and the watermark against the main looper's timing. The SCORM
 * test also sets cookies and commits data to the backend directly.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.network.ApiClient;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebVideoScormFileTest extends PlayerTestBase {

    @Test
    public void aLibraryYouTubeVideoPlaysEmbeddedInItsSessionAndReportsEachMinute() throws Exception {
        // A library video uses the url_extra and video_* extras rather than itemIntent, so it has
        // no course or item id.
        Intent intent = new Intent(app, SecondaryWebViewActivity.class).putExtra("url_extra", "https://www.youtube.com/watch?v=abcdefghijk")
                .putExtra("video_id", "vid-yt").putExtra("video_title", "Intro").putExtra("video_type", "youtube");
        SecondaryWebViewActivity activity = start(SecondaryWebViewActivity.class, intent);
        // The watch URL becomes an embed URL for the same id, with autoplay=1 and rel=0.
        assertEquals("https://www.youtube.com/embed/abcdefghijk?autoplay=1&rel=0",
                shadowOf((WebView) activity.findViewById(R.id.secondary_webview)).getLastLoadedUrl());
        // A video session row appears once the player starts.
        waitFor(() -> server.rows("videoSessions", "videoId", "vid-yt").size() == 1);
        // One tick adds 60 seconds to that session.
        timerTick(activity, "timerTask");
        assertEquals(60, server.rows("videoSessions", "videoId", "vid-yt").get(0).getInt("time"));
    }

    private SecondaryWebViewActivity openVimeo() {
        Intent intent = itemIntent(SecondaryWebViewActivity.class, "itm-video", "video").putExtra("IS_VIMEO", true).putExtra("VIMEO_ID", "76979871");
        return start(SecondaryWebViewActivity.class, intent);
    }

    @Test
    public void aCourseVimeoVideoRunsItsBridgeWatermarkAndTime() throws Exception {
        SecondaryWebViewActivity activity = openVimeo();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.secondary_webview));
        // The Vimeo player comes as page data with a base URL, embedding the player iframe and the
        // JS bridge name.
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("https://player.vimeo.com/video/76979871?title=0&byline=0&portrait=0&badge=0"));
        assertTrue(page.contains("VideoPlayerJSInterFace"));
        // The bridge is called by reflection, as the page's script would, because its class is not
        // visible here.
        Object bridge = web.getJavascriptInterface("VideoPlayerJSInterFace");
        // A pause stops the timer, and player-ready starts it again.
        bridge.getClass().getMethod("onPlaybackPaused").invoke(bridge);
        assertFalse((Boolean) field(activity, "isTimerRunning"));
        bridge.getClass().getMethod("onPlayerReady").invoke(bridge);
        assertTrue((Boolean) field(activity, "isTimerRunning"));

        timerTick(activity, "timerTask");
        // The fixture already holds 150 seconds for itm-video. One tick makes 210, and the item is
        // then reported completed.
        assertEquals(60, timeSpent(COURSE, "itm-video") - 150);
        assertTrue(completed(COURSE, "itm-video"));

        TextView watermark = activity.findViewById(R.id.water_mark_text_view);
        assertEquals(View.GONE, watermark.getVisibility());
        // The second timer only posts the watermark change, so the looper must idle before it
        // shows.
        timerTick(activity, "timerTask2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertTrue(watermark.getText().toString().contains("learner@example.com"));
        // Ten seconds later the watermark turns INVISIBLE, not GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.INVISIBLE, watermark.getVisibility());
    }

    @Test
    public void viewingHoursRunningOutSendsTheLearnerBackToMyCourses() throws Exception {
        // 50 seconds left is less than the 60 one tick spends, so the tick uses up the remaining
        // time and the stored value drops to 0.
        server.find("enrolments", "courseId", COURSE).put("timeRemaining", 50);
        home();
        SecondaryWebViewActivity activity = openVimeo();
        timerTick(activity, "timerTask");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.find("enrolments", "courseId", COURSE).getInt("timeRemaining"));
        assertEquals(app.getString(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
        // The player sends the learner to the home screen's "My Courses" tab and finishes.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("My Courses", home.getStringExtra("GO_TO_TAB"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScormItemLoadsWithTheSessionCookiesThenCompletesAndReportsTime() throws Exception {
        String url = "https://learning-api.example/readerapi/courses/crs-basics/scorms/itm-scorm/render/index.html?apiVersion=2";
        ScormActivity activity = start(ScormActivity.class, 
                itemIntent(ScormActivity.class, "itm-scorm", "scorm").putExtra("URL", url));
        // The web view loads the given URL as it is.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        // Session cookies for the API host carry the auth token and user id, so the rendered
        // package can reach the backend.
        String cookies = CookieManager.getInstance().getCookie("learning-api.example");
        assertTrue(cookies.contains("authToken=" + app.getSessionId()));
        assertTrue(cookies.contains("userId=user1"));

        // The backend renders the package with its SCORM API and keeps what it commits.
        String render = ApiClient.doGetRequest("courses/crs-basics/scorms/itm-scorm/render/index.html", params()).getResponse();
        assertTrue(render.contains("LMSInitialize") && render.contains("Interactive lesson"));
        // A commit whose lesson_status is incomplete is stored in scormData but does not complete
        // the item.
        ApiClient.doPostRequest("courses/crs-basics/scorms/itm-scorm/render/commit",
                params("data", "{\"cmi.core.lesson_status\":\"incomplete\",\"cmi.core.lesson_location\":\"2\"}"));
        assertEquals("2", progress(COURSE, "itm-scorm").getJSONObject("scormData").getString("cmi.core.lesson_location"));
        assertFalse(completed(COURSE, "itm-scorm"));

        // A tick reports 60 seconds even though the item is not yet complete.
        timerTick(activity, "timerTask");
        assertEquals(60, timeSpent(COURSE, "itm-scorm"));
        // The completion click completes the item regardless of the SCORM status and sends the
        // next-item broadcast.
        activity.findViewById(R.id.next_item_label).performClick();
        waitFor(activity::isFinishing);
        assertTrue(completed(COURSE, "itm-scorm"));
        assertTrue(courseBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
    }

    @Test
    public void aFileItemShowsItsDescriptionDownloadsAndCompletes() throws Exception {
        CourseFileDownloaderActivity activity = start(CourseFileDownloaderActivity.class, 
                itemIntent(CourseFileDownloaderActivity.class, "itm-file", "file"));
        ShadowWebView description = shadowOf((WebView) activity.findViewById(R.id.description_webview));
        waitFor(() -> description.getLastLoadDataWithBaseURL() != null);
        // The description is the fixture's HTML, loaded as page data.
        assertEquals("<p>Print this worksheet and fill it in.</p>", description.getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parent_container).getVisibility());

        activity.findViewById(R.id.download_button).performClick();
        // No browser activity is started; the file goes to the system DownloadManager.
        assertNull(shadowOf(activity).getNextStartedActivity());
        String link = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).getUri().toString();
        // The download link carries the session token as authToken.
        assertTrue(link.startsWith(ApiClient.getApiRoot() + "/courses/crs-basics/files/itm-file/download?authToken=" + app.getSessionId()));
        // That link answers with the worksheet text on the fake server.
        assertTrue(answered(link).startsWith("Worksheet 1"));

        activity.findViewById(R.id.next_item_label).performClick();
        waitFor(activity::isFinishing);
        assertTrue(completed(COURSE, "itm-file"));
    }
}
