/*
 * Robolectric tests of the video library against the stub server. The first walks from the Home
 * menu down the category levels, checking breadcrumbs, and shows that an external video opens in a
 * web view screen while an uploaded one opens the native player with an authenticated playlist
 * URL. The second plays an uploaded video and runs the player's timer to check that a single
 * viewing session is reported. Each level is a new activity, taken from the previous one's Intent
 * with nextStarted and opened with open().
 */
package com.galridex.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.network.ApiClient;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 7: the video library. */
public class LibraryVideosTest extends VideoTestBase {

    /**
     * Builds the activity through resume and waits until the progress indicator is hidden, the
     * sign that categories and videos have loaded.
     */
    private LibraryVideoCategoryActivity open(Intent intent) {
        LibraryVideoCategoryActivity activity = Robolectric.buildActivity(LibraryVideoCategoryActivity.class, intent).setup().get();
        waitFor(() -> !shown(activity, R.id.library_progress));
        return activity;
    }

    private static RecyclerView categories(LibraryVideoCategoryActivity activity) {
        return activity.findViewById(R.id.categories_frame).findViewById(R.id.store_categories_list);
    }

    private static RecyclerView videos(LibraryVideoCategoryActivity activity) {
        return activity.findViewById(R.id.videos_frame).findViewById(R.id.videos_gridview);
    }

    @Test
    public void categoriesLeadToVideosThatOpenInTheirPlayers() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent(app, HomeScreenActivity.class).putExtra("GO_TO_TAB", "Store")).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_videos);
        Intent library = nextStarted(home);
        assertEquals(LibraryVideoCategoryActivity.class.getName(), library.getComponent().getClassName());
        assertNull(library.getExtras());
        // Opened with no extras, the screen shows the top level: its categories and the videos
        // placed at the root.
        LibraryVideoCategoryActivity top = open(library);
        assertEquals("Videos", top.getTitle().toString());
        assertEquals(Arrays.asList("Science", "Maths"), rowTexts(categories(top), R.id.category_title));
        assertEquals(Arrays.asList("Welcome to the library"), rowTexts(videos(top), R.id.video_title));

        clickRow(categories(top), R.id.category_title, "Science");
        // Choosing a category finishes the current level and starts the next as a new screen.
        assertTrue(top.isFinishing());
        Intent science = nextStarted(top);
        LibraryVideoCategoryActivity level2 = open(science);
        assertEquals("Science", text(level2, R.id.bread_crum));
        assertEquals(Arrays.asList("Physics", "Biology"), rowTexts(categories(level2), R.id.category_title));

        clickRow(categories(level2), R.id.category_title, "Physics");
        LibraryVideoCategoryActivity physics = open(nextStarted(level2));
        // Library breadcrumbs join levels with a plain > sign.
        assertEquals("Science > Physics", text(physics, R.id.bread_crum));
        clickRow(videos(physics), R.id.video_title, "Laws of motion");
        Intent web = nextStarted(physics);
        // An external video opens the web view screen with its page URL, id and type as extras.
        assertEquals(SecondaryWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", web.getStringExtra("url_extra"));
        assertEquals("lv-motion", web.getStringExtra("video_id"));
        assertEquals("youtube", web.getStringExtra("video_type"));

        // top is finishing but still built, so its rows can still be clicked.
        clickRow(videos(top), R.id.video_title, "Welcome to the library");
        Intent player = nextStarted(top);
        assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
        // An uploaded video plays from its HLS playlist under the users videos API path, with
        // session token, user, organisation and mobile flag as query parameters.
        assertTrue(player.getData().toString().endsWith("/readerapi/v1/users/videos/lv-intro/index.m3u8?authToken="
                + app.getSessionId() + "&userId=user1&orgId=org1&mobile=mobile"));
        assertEquals("lv-intro", player.getStringExtra("ITEM_ID"));
    }

    @Test
    public void anUploadedLibraryVideoPlaysAndCountsItsViewingSession() throws Exception {
        LibraryVideoCategoryActivity top = open(new Intent(app, LibraryVideoCategoryActivity.class));
        clickRow(videos(top), R.id.video_title, "Welcome to the library");
        Intent intent = nextStarted(top);
        VideoPlayerActivity2 player = Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup().get();
        // The player's private VideoView is read through field() to see which URI it was given.
        VideoView video = field(player, "mVideoView");
        assertEquals(intent.getDataString(), shadowOf(video).getVideoURIString());
        // The stub server answers that URL with a playlist holding segment entries.
        assertTrue(ApiClient.doGetRequestByUrl(intent.getDataString()).getResponse().contains("#EXTINF:10.0,"));
        // The more-options control stays hidden for a library video.
        assertFalse(shown(player, R.id.more_options));
        assertEquals("Welcome to the library", text(player, R.id.video_title));

        // Each timerTick runs one pass of the player's timer task; two passes leave one session
        // whose time is 120, so a later pass updates the same row rather than adding one.
        timerTick(player, "timerTask");
        timerTick(player, "timerTask");
        JSONObject session = server.rows("videoSessions", "videoId", "lv-intro").get(0);
        assertEquals("Welcome to the library", session.getString("videoTitle"));
        assertEquals("upload", session.getString("videoType"));
        assertEquals(120, session.getInt("time"));
        assertEquals(1, server.rows("videoSessions", "videoId", "lv-intro").size());
    }
}
