/*
 * Checks the native player for uploaded course media: streaming an HLS video from the course,
 * resuming at the saved place, reporting position and watch time, and finishing through the bottom
 * sheet. It also covers the forced-completion rule, offline playback of a download with progress
 * kept in local preferences, and offline viewing hours running out. The VideoView is reached by
 * reflection and driven through its Robolectric shadow, whose prepared and completion listeners
 * the tests fire by hand.
 */
package com.galridex.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.VideoView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Job 2: uploaded course video and audio in the native player. */
public class UploadedVideoTest extends VideoTestBase {

    private static final String COURSE = "crs-basics";

    /**
     * Reads the activity's private mVideoView field, searching superclasses too.
     */
    private static VideoView video(VideoPlayerActivity2 activity) throws Exception {
        return field(activity, "mVideoView");
    }

    private static ShadowVideoView playback(VideoPlayerActivity2 activity) throws Exception {
        return shadowOf(video(activity));
    }

    @Test
    public void anHlsVideoOrAudioResumesReportsItsPlaceAndCompletes() throws Exception {
        // The item is reset to incomplete so the completion steps below have something to change.
        progress(COURSE, "itm-video").put("completed", false);
        Intent intent = openFromCourse(COURSE, "Welcome video");
        // The stream URL carries the session id, user, org and mobile flag as query parameters.
        assertEquals(ApiClient.getApiRoot() + "v1/courses/crs-basics/videos/itm-video/index.m3u8?authToken="
                + app.getSessionId() + "&userId=user1&orgId=org1&mobile=mobile", intent.getDataString());
        assertTrue(answered(intent.getDataString()).startsWith("#EXTM3U"));
        // SEEK_TO is in seconds: 120 here becomes a position of 120000 ms once the player is
        // prepared.
        assertEquals(120L, intent.getLongExtra("SEEK_TO", 0));
        VideoPlayerActivity2 activity = open(VideoPlayerActivity2.class, intent);
        assertEquals(intent.getDataString(), playback(activity).getVideoURIString());
        assertEquals("Welcome video", text(activity, R.id.video_title));
        assertEquals("Meet your mentor and see how the course works.", text(activity, R.id.video_description).trim());
        assertFalse(shown(activity, R.id.audio_art));

        // The shadow never prepares on its own, so the test fires the listener with a null player.
        playback(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(120000, video(activity).getCurrentPosition());
        assertEquals(ShadowVideoView.START, playback(activity).getCurrentVideoState());
        // Seeking to 150000 ms and ticking once stores a seekTime of 150 seconds and a totalTime
        // of 210.
        video(activity).seekTo(150000);
        timerTick(activity, "timerTask");
        assertEquals(210, progress(COURSE, "itm-video").getInt("totalTime"));
        assertEquals(150, progress(COURSE, "itm-video").getLong("seekTime"));

        // Completion leads to the bottom sheet; idling with zero duration runs the posted work
        // that shows it.
        playback(activity).getOnCompletionListener().onCompletion(null);
        idle(Duration.ZERO);
        assertEquals("Complete and Continue", sheetText(activity, R.id.complete_and_continue));
        sheetView(activity, R.id.complete_and_continue).performClick();
        waitFor(activity::isFinishing);
        assertTrue(progress(COURSE, "itm-video").getBoolean("completed"));
        // Continuing sends an OPEN_COURSE_ITEM broadcast asking for the next item and allowing it.
        assertEquals("next", courseItemBroadcasts.get(0).getStringExtra("ACTION"));
        assertTrue(courseItemBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));

        // The audio item uses the same player, with its art shown and its own HLS path.
        VideoPlayerActivity2 audio = open(VideoPlayerActivity2.class, openFromCourse(COURSE, "Podcast"));
        assertTrue(shown(audio, R.id.audio_art));
        assertTrue(playback(audio).getVideoURIString().contains("/v1/courses/crs-basics/videos/itm-audio/index.m3u8?authToken="));
    }

    @Test
    public void aForcedVideoMustBeWatchedToTheEndBeforeItCompletes() throws Exception {
        // Turning on galridex:forceVideoCompletion in the server's course resource makes the
        // course pass FORCE_VIDEO_COMPLETION.
        server.find("courses", "_id", COURSE).getJSONObject("galridex:resource").put("galridex:forceVideoCompletion", true);
        progress(COURSE, "itm-video").put("completed", false);
        Intent intent = openFromCourse(COURSE, "Welcome video");
        assertTrue(intent.getBooleanExtra("FORCE_VIDEO_COMPLETION", false));
        VideoPlayerActivity2 activity = open(VideoPlayerActivity2.class, intent);
        playback(activity).getOnPreparedListener().onPrepared(null);
        assertEquals(120000, video(activity).getCurrentPosition());
        // Seeking ahead from 120000 to 140000 is refused and the position stays put, while going
        // back to 60000 is allowed.
        video(activity).seekTo(140000);
        assertEquals(120000, video(activity).getCurrentPosition());
        video(activity).seekTo(60000);
        assertEquals(60000, video(activity).getCurrentPosition());

        // Before the end, complete-and-continue only shows the force-completion toast; the item
        // stays incomplete and the screen open.
        activity.findViewById(R.id.more_options).performClick();
        idle(Duration.ZERO);
        sheetView(activity, R.id.complete_and_continue).performClick();
        idle(Duration.ZERO);
        assertEquals(app.getString(R.string.video_force_completion_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(progress(COURSE, "itm-video").getBoolean("completed"));
        assertFalse(activity.isFinishing());

        // After completion the same tap finishes the screen and marks the item complete.
        playback(activity).getOnCompletionListener().onCompletion(null);
        idle(Duration.ZERO);
        sheetView(activity, R.id.complete_and_continue).performClick();
        waitFor(activity::isFinishing);
        assertTrue(progress(COURSE, "itm-video").getBoolean("completed"));
    }

    @Test
    public void aDownloadedVideoPlaysOfflineAndKeepsItsProgressOnTheDevice() throws Exception {
        // A local course report with empty courseItems is stored first, for the offline player to
        // write into.
        prefs.saveCourseReportJsonArray(COURSE, new JSONObject().put("course_id", COURSE)
                .put("report", new JSONObject().put("courseItems", new JSONObject())));
        Uri index = Uri.fromFile(new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/videos/itm-video/index.m3u8"));
        Intent intent = courseItem(VideoPlayerActivity2.class, "itm-video", "Welcome video").setData(index)
                .putExtra("FORCE_VIDEO_COMPLETION", false).putExtra("IS_DOWNLOADED", true).putExtra("SEEK_TO", 0L)
                .putExtra("VIDEO_DURATION", 150).putExtra("IS_ITEM_DOWNLOADED", false).putExtra("IS_ITEM_DOWNLOADABLE", true)
                .putExtra("IS_AUDIO", false).putExtra("IS_LINK", false);
        // Going offline before opening makes the player keep its progress on the device.
        offline();
        VideoPlayerActivity2 activity = open(VideoPlayerActivity2.class, intent);
        assertEquals(index.toString(), playback(activity).getVideoURIString());
        playback(activity).getOnPreparedListener().onPrepared(null);
        video(activity).seekTo(30000);
        // One tick writes androidTime 60 into the local report, and the 30000 ms seek becomes a
        // seekTime of 30.
        timerTick(activity, "timerTask");
        JSONObject saved = prefs.getCourseReportJsonObjByCourseId(COURSE).getJSONObject("courseItems").getJSONObject("itm-video");
        assertEquals(60, saved.getInt("androidTime"));
        assertEquals(30, saved.getInt("seekTime"));

        activity.findViewById(R.id.more_options).performClick();
        idle(Duration.ZERO);
        sheetView(activity, R.id.complete_and_continue).performClick();
        idle(Duration.ZERO);
        // Offline, the screen finishes within the zero idle, with no wait needed.
        assertTrue(activity.isFinishing());
        assertTrue(prefs.getCourseReportJsonObjByCourseId(COURSE).getJSONObject("courseItems").getJSONObject("itm-video").getBoolean("completed"));
        assertTrue(courseItemBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        // The server's totalTime must equal the VIDEO_DURATION extra of 150.
        assertEquals(0, progress(COURSE, "itm-video").optInt("totalTime") - 150);
    }

    @Test
    public void offlineViewingHoursRunDownOnTheDeviceUntilThePlayerStops() throws Exception {
        // Remaining time is set on the server before home() runs and before the player opens.
        server.find("enrolments", "courseId", COURSE).put("timeRemaining", 40);
        home();
        VideoPlayerActivity2 activity = open(VideoPlayerActivity2.class, openFromCourse(COURSE, "Welcome video"));
        // Going offline after opening means the tick counts down the device's value only.
        offline();
        timerTick(activity, "timerTask");
        // One tick subtracts 60 from the 40 left, giving -20 on the device while the server keeps
        // 40. The player then shows the expired toast, sends the learner to the My Courses tab and
        // finishes.
        assertEquals(Integer.valueOf(-20), prefs.getTimeRemaining(COURSE));
        assertEquals(40, server.find("enrolments", "courseId", COURSE).getInt("timeRemaining"));
        assertEquals(app.getString(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("My Courses", nextStarted(activity).getStringExtra("GO_TO_TAB"));
        assertTrue(activity.isFinishing());
    }
}
