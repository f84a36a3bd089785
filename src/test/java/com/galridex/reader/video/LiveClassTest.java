/*
 * Robolectric tests of live class screens against the stub server. Each test first rewrites one
 * course's live class item through liveClass(), setting its type, link and start time relative to
 * now, then opens it from the course screen so the Intent's extras come from the app's own rules.
 * They cover the countdown before a class, the class page while live, and the recording page or
 * post-class message after it. Version-one recordings play natively online and from a download,
 * and Zoom classes open by link or in-app with a watermark and time reporting.
 */
package com.galridex.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.ZoomLiveClassActivity;
import com.galridex.reader.activity.ZoomNativeActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 5 and 6: live classes before, during and after, their recordings, and Zoom classes. */
public class LiveClassTest extends VideoTestBase {

    private static final String COURSE = "crs-basics";
    private static final String LINK = "https://meet.academy.reader.example/room/42";

    /**
     * Changes the server's live class object in place and returns it for chaining; a start of −24
     * × 60 minutes, for example, is one day ago.
     */
    private JSONObject liveClass(String type, long startsInMinutes) throws Exception {
        JSONObject liveClass = item(COURSE, "itm-liveclass").getJSONObject("liveclass");
        return liveClass.put("type", type).put("link", LINK).put("startTime", System.currentTimeMillis() + startsInMinutes * 60000);
    }

    /**
     * Opens the named item from the course screen's Live and tests section and returns the Intent
     * it started.
     */
    private Intent fromCourse(String title) {
        return openFromCourse(COURSE, title, "Live and tests");
    }

    private static String loaded(LiveClassActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.live_class_webview)).getLastLoadedUrl();
    }

    @Test
    public void beforeTheClassItCountsDownThenOpensTheClassPage() throws Exception {
        liveClass("other", 1);
        Intent intent = fromCourse("Live Q and A");
        assertEquals(LiveClassActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.getBooleanExtra("IS_LIVE", true));
        LiveClassActivity activity = open(LiveClassActivity.class, intent);
        assertEquals("Bring your questions.", text(activity, R.id.live_class_message));
        // TIME_TO_LIVE is in seconds: the class starts 60 s after liveClass ran, less the time
        // taken since, hence above 30 and at most 60.
        long timeToLive = intent.getLongExtra("TIME_TO_LIVE", 0);
        assertTrue(timeToLive > 30 && timeToLive <= 60);
        // The countdown reads hh:mm:ss, so 47 shows as 00:00:47; exactly 60 reads 00:01:00, which
        // the replace turns the formatted string into.
        assertEquals(String.format("00:00:%02d", timeToLive).replace("00:00:60", "00:01:00"), text(activity, R.id.live_class_countdown));
        assertFalse(shown(activity, R.id.live_class_webview));
        // Advancing the looper past the start time ends the countdown, shows the WebView and loads
        // the class link.
        idle(Duration.ofSeconds(timeToLive + 1));
        assertTrue(shown(activity, R.id.live_class_webview));
        assertEquals(LINK, loaded(activity));
    }

    @Test
    public void duringTheClassItShowsTheClassPageAndAfterItTheRecordingOrTheMessage() throws Exception {
        // Ten minutes after the start the class page opens straight away.
        liveClass("other", -10);
        LiveClassActivity live = open(LiveClassActivity.class, fromCourse("Live Q and A"));
        assertEquals(LINK, loaded(live));

        // A day after the start, the screen loads the recording page, with session query
        // parameters, instead of the link.
        liveClass("other", -24 * 60);
        LiveClassActivity ended = open(LiveClassActivity.class, fromCourse("Live Q and A"));
        String recordingPage = "https://academy.reader.example/readerapi/courses/crs-basics/liveclasses/itm-liveclass/recordings/itm-recording/index.html?authToken="
                + app.getSessionId() + "&userId=user1&orgId=org1&mobile=mobile";
        assertEquals(recordingPage, loaded(ended));

        LiveClassActivity recording = open(LiveClassActivity.class, fromCourse("Q and A recording"));
        assertEquals(recordingPage, loaded(recording));

        // With showRecording false, the post-class message shows and the WebView stays hidden; an
        // empty message falls back to a default text.
        liveClass("other", -24 * 60).put("showRecording", false);
        LiveClassActivity over = open(LiveClassActivity.class, fromCourse("Live Q and A"));
        assertEquals("Thanks for joining.", text(over, R.id.live_class_message));
        assertFalse(shown(over, R.id.live_class_webview));
        liveClass("other", -24 * 60).put("showRecording", false).put("postClassMessage", "");
        assertEquals("This class has ended.", text(open(LiveClassActivity.class, fromCourse("Live Q and A")), R.id.live_class_message));
    }

    @Test
    public void aVersionOneRecordingPlaysNativelyFromTheServerOrItsDownload() throws Exception {
        // recordingVersion 1 sets SHOW_RECORDING2, and the recording plays in a native VideoView
        // from an HLS playlist under the API root.
        liveClass("other", -24 * 60).put("recordingVersion", 1);
        Intent intent = fromCourse("Live Q and A");
        assertTrue(intent.getBooleanExtra("SHOW_RECORDING2", false));
        LiveClassActivity activity = open(LiveClassActivity.class, intent);
        String index = shadowOf((VideoView) activity.findViewById(R.id.recording_video)).getVideoURIString();
        assertEquals(ApiClient.getApiRoot() + "v1/courses/crs-basics/liveclasses/itm-liveclass/recordings/itm-recording/index.m3u8?authToken="
                + app.getSessionId() + "&userId=user1&orgId=org1&mobile=mobile", index);
        assertTrue(ApiClient.doGetRequestByUrl(index).getResponse().startsWith("#EXTM3U"));

        offline();
        // Offline, the Intent for a downloaded item is built by hand; playback then comes from the
        // local playlist under the download base path, by user, course and item.
        Intent downloaded = courseItem(LiveClassActivity.class, "itm-liveclass", "Live Q and A").putExtra("URL", "")
                .putExtra("TIME_TO_LIVE", 0L).putExtra("IS_LIVE", false).putExtra("IS_ITEM_DOWNLOADABLE", true).putExtra("SHOW_RECORDING", false)
                .putExtra("SHOW_RECORDING2", true).putExtra("RECORDING_ID", "itm-recording").putExtra("IS_STREAM_ENDED", true);
        LiveClassActivity offline = open(LiveClassActivity.class, downloaded);
        assertEquals(Uri.fromFile(new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/videos/itm-liveclass/index.m3u8")).toString(),
                shadowOf((VideoView) offline.findViewById(R.id.recording_video)).getVideoURIString());
    }

    @Test
    public void aZoomClassOpensItsJoinLinkOnceLive() throws Exception {
        liveClass("zoom", 60).put("zoomJoinUrl", "https://zoom.example/j/123").put("zoomMeetingId", "123");
        // An hour before a Zoom class, the join button is hidden.
        assertFalse(shown(open(ZoomLiveClassActivity.class, fromCourse("Live Q and A")), R.id.join_button));

        liveClass("zoom", -5).put("zoomJoinUrl", "https://zoom.example/j/123");
        Intent intent = fromCourse("Live Q and A");
        // From the course screen this class is not in-app, and Join starts an ACTION_VIEW Intent
        // for the join URL.
        assertFalse(intent.getBooleanExtra("IS_ZOOM_NATIVE", true));
        ZoomLiveClassActivity live = open(ZoomLiveClassActivity.class, intent);
        assertEquals("The class is live.", text(live, R.id.live_class_message));
        live.findViewById(R.id.join_button).performClick();
        Intent join = nextStarted(live);
        assertEquals(Intent.ACTION_VIEW, join.getAction());
        assertEquals("https://zoom.example/j/123", join.getDataString());
    }

    @Test
    public void anInAppZoomMeetingShowsTheWatermarkAndReportsTime() throws Exception {
        liveClass("zoom", -5).put("zoomMeetingId", "987654").put("zoomPassword", "pw").put("sdkkey", "key1").put("sdksecret", "secret1");
        // The course screen's extras for the in-app meeting type.
        Intent intent = fromCourse("Live Q and A").putExtra("IS_ZOOM_NATIVE", true).putExtra("KEY", "key1").putExtra("SECRET", "secret1");
        ZoomLiveClassActivity live = open(ZoomLiveClassActivity.class, intent);
        live.findViewById(R.id.join_button).performClick();
        Intent meeting = nextStarted(live);
        assertEquals(ZoomNativeActivity.class.getName(), meeting.getComponent().getClassName());
        // Join sets static item and course ids on ZoomNativeActivity before that activity is
        // created.
        assertEquals("itm-liveclass", ZoomNativeActivity.mItemId);
        assertEquals(COURSE, ZoomNativeActivity.mCourseId);

        ActivityController<ZoomNativeActivity> controller = Robolectric.buildActivity(ZoomNativeActivity.class, meeting).setup();
        ZoomNativeActivity zoom = controller.get();
        TextView tip = zoom.findViewById(R.id.tipLayer);
        assertEquals("987654", tip.getText().toString());
        ViewGroup parent = (ViewGroup) tip.getParent();
        // The tip layer shows the meeting id, and its parent holds one more TextView, the
        // watermark.
        assertEquals(2, parent.getChildCount());
        TextView watermark = (TextView) parent.getChildAt(1);
        assertFalse(watermark.isShown());
        // One pass of timerTask2 shows the watermark with the user's phone and email; ten seconds
        // later it hides again.
        timerTick(zoom, "timerTask2");
        assertTrue(watermark.isShown());
        assertEquals("9876543210\nlearner@example.com", watermark.getText().toString().trim());
        idle(Duration.ofSeconds(10));
        assertFalse(watermark.isShown());

        // One pass of timerTask records 60 as totalTime in the item's progress; pausing and
        // stopping the activity clears isTimerRunning.
        timerTick(zoom, "timerTask");
        assertEquals(60, progress(COURSE, "itm-liveclass").getInt("totalTime"));
        controller.pause().stop();
        assertFalse((Boolean) field(zoom, "isTimerRunning"));
    }
}
