/*
 * Robolectric tests that press the download control on a course's table of contents and check the
 * outcome in several places: the download-progress broadcasts, the stored download status, the
 * files under the download base path, the notifications and the activity started afterwards. The
 * @Before method grants storage permission, marks external storage mounted and records every
 * PUBLISH_DOWNLOAD_PROGRESS broadcast in `states`. Each test then waits on an entry such as
 * "DOWNLOADED100". Only tests that expect a download to succeed register free space with
 * ShadowStatFs. Helpers such as course, tocRow, waitFor, offline, started and dialog are inherited
 * from CoursesTestBase.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.fragments.DownloadQualityBottomSheet;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class DownloadTest extends CoursesTestBase {

    /**
     * Each entry is the STATUS extra followed by the PROGRESS extra, for example "DOWNLOADING" and
     * 40 give "DOWNLOADING40". A broadcast without PROGRESS gives a -1 suffix. JUnit builds a new
     * instance for each test, so the list starts empty every time, and only the third test clears
     * it mid-test.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void storage() {
        // Write permission and a mounted state are set before every test, so each test starts from
        // usable external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The receiver listens on the app's local broadcast manager, so it sees only broadcasts
        // sent in-process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Concatenation turns a null STATUS into "null" plus the progress, so a broadcast
                // without a status can never match the strings the tests wait for.
                states.add(intent.getStringExtra("STATUS") + intent.getIntExtra("PROGRESS", -1));
            }
        }, new IntentFilter("PUBLISH_DOWNLOAD_PROGRESS"));
    }

    /**
     * Opens the quality sheet for the "Welcome video" row and returns it only once its view
     * exists, because callers use getView() straight away.
     */
    private DownloadQualityBottomSheet askQuality(CourseTocActivity2 toc) {
        tocRow(toc, "Welcome video").findViewById(R.id.toc_item_download).performClick();
        // The fragment can be attached before its view is created, so the view gets a separate
        // wait below.
        waitFor(() -> toc.getSupportFragmentManager().findFragmentByTag("DownloadQualityBottomSheet") != null);
        DownloadQualityBottomSheet sheet = (DownloadQualityBottomSheet) toc.getSupportFragmentManager().findFragmentByTag("DownloadQualityBottomSheet");
        waitFor(() -> sheet.getView() != null);
        return sheet;
    }

    @Test
    public void aVideoDownloadsInTheChosenQualityAndOpensOffline() throws Exception {
        // Gives the external storage directory 100000 total, free and available blocks. Without
        // this call the low-memory alert appears instead, as the second test shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
        DownloadQualityBottomSheet sheet = askQuality(toc);
        ((RadioButton) findText(sheet.getView(), "360p")).performClick();
        ((CheckBox) sheet.getView().findViewById(R.id.set_default_quality)).setChecked(true);
        // Choosing 360p with "set default" ticked must both download that quality and store it as
        // the default.
        sheet.getView().findViewById(R.id.start_download_button).performClick();
        waitFor(() -> states.contains("DOWNLOADED100"));
        // The first broadcast must already be DOWNLOADING, which shows that progress is reported
        // before completion.
        assertTrue(states.get(0).startsWith("DOWNLOADING"));
        assertEquals("DOWNLOADED", DownloadUtils.getCourseItemDownloadStatus(prefs, "crs-basics", "itm-video"));
        assertEquals("360p", prefs.getDefaultDownloadQuality());
        // The playlist path is built as base path, then user1, the course id, "videos", the item
        // id and index.m3u8. A reference to "360p/segment0.ts" in it proves the chosen quality was
        // fetched.
        File index = new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/videos/itm-video/index.m3u8");
        assertTrue(new String(Files.readAllBytes(index.toPath())).contains("360p/segment0.ts"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0);
        assertEquals(View.VISIBLE, tocRow(toc, "Welcome video").findViewById(R.id.toc_item_download).getVisibility());

        // With the device offline, tapping the row must open the player on the local playlist's
        // file URI and not a remote one.
        offline();
        tapItem(toc, "Welcome video");
        Intent player = started(toc);
        assertEquals(VideoPlayerActivity2.class.getName(), player.getComponent().getClassName());
        assertEquals(Uri.fromFile(index), player.getData());
        assertTrue(player.getBooleanExtra("IS_ITEM_DOWNLOADED", false));
    }

    @Test
    public void lowStorageOrARefusedDownloadLeavesTheItemAsItWas() throws Exception {
        // No ShadowStatFs stats are registered here, so the free-space check fails, the low-memory
        // alert shows and the item's status stays NONE.
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
        askQuality(toc).getView().findViewById(R.id.start_download_button).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(string(R.string.low_memory_alert), dialogMessage());
        assertEquals("NONE", DownloadUtils.getCourseItemDownloadStatus(prefs, "crs-basics", "itm-video"));

        // Turns off galridex:offlineUsageMobile in the course record on the server. The Podcast
        // download then ends in a single NONE broadcast with progress 0, the status stays NONE and
        // no audio folder is created.
        server.find("courses", "_id", "crs-basics").getJSONObject("galridex:resource").put("galridex:offlineUsageMobile", false);
        tocRow(toc, "Podcast").findViewById(R.id.toc_item_download).performClick();
        waitFor(() -> states.contains("NONE0"));
        assertEquals("NONE", DownloadUtils.getCourseItemDownloadStatus(prefs, "crs-basics", "itm-audio"));
        assertFalse(new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/audios/itm-audio").exists());
    }

    @Test
    public void removingADownloadKeepsTheFilesOfAnItemWhoseIdBeginsTheSame() throws Exception {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Adds the item "itm-audio-2" to the first section. Its id begins with "itm-audio", which
        // is the prefix case this test checks.
        server.find("courses", "_id", "crs-basics").getJSONObject("galridex:resource").getJSONArray("galridex:items").getJSONObject(0)
                .getJSONArray("items").put(new JSONObject().put("id", "itm-audio-2").put("type", "audio").put("title", "Podcast two").put("duration", 1));
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
        // Both audio items are downloaded in turn. `states` is cleared before each one so the wait
        // sees only that download's completion.
        for (String title : new String[]{"Podcast two", "Podcast"}) {
            states.clear();
            tocRow(toc, title).findViewById(R.id.toc_item_download).performClick();
            waitFor(() -> states.contains("DOWNLOADED100"));
        }
        // Pressing the download control of a downloaded item shows a confirmation dialog. The
        // positive button confirms removal, and idling the main looper runs the queued work before
        // the assertions.
        tocRow(toc, "Podcast").findViewById(R.id.toc_item_download).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NONE", DownloadUtils.getCourseItemDownloadStatus(prefs, "crs-basics", "itm-audio"));
        // Only itm-audio.json may go, and itm-audio-2.json must stay. Removal has to match the
        // whole id, not a prefix of it.
        assertFalse(new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/itm-audio.json").exists());
        assertTrue(new File(DownloadUtils.getBasePath(app) + "/user1/crs-basics/itm-audio-2.json").exists());
    }
}
