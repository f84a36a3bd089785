/*
 * Robolectric tests for two course flows: downloading a certificate, and syncing analytics
 * recorded offline once the network returns. The certificate test first sees a refusal toast, then
 * marks items completed directly in the server's stored report, retries, and checks the file the
 * download manager was asked for. The sync test records session time and item progress in prefs
 * while offline, restores the saved network, opens home, and checks the server rows and the
 * cleared local state.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

public class CertificateAndSyncTest extends CoursesTestBase {

    @Test
    public void aCertificateOpensOnceIssuedElseTheServerSaysWhy() throws Exception {
        HomeScreenActivity home = home().get();
        // Opens the course row's overflow menu on the home screen; the certificate entry is picked
        // from that popup.
        row(home, R.id.course_items_list, "Learning Basics").findViewById(R.id.archive_course_icon).performClick();
        pickMenuItem(string(R.string.download_certificate));
        // At first only one of the fifteen items is completed, so the app reports the count
        // instead of downloading.
        waitForToast("Complete all items to get your certificate (1 of 15 done).");

        // Edits the server's stored report row in place, so the next certificate request sees
        // these items as completed.
        JSONObject items = server.rows("reports", "courseId", "crs-basics").get(0).getJSONObject("courseItems");
        // Fourteen ids are marked here; with the one already done, that makes fifteen of fifteen.
        for (String id : new String[]{"itm-pdf", "itm-article", "itm-link", "itm-activity", "itm-form", "itm-scorm", "itm-assignment",
                "itm-file", "itm-audio", "itm-liveclass", "itm-recording", "itm-test", "itm-livetest", "itm-discussion"}) {
            items.put(id, new JSONObject().put("id", id).put("completed", true));
        }
        row(home, R.id.course_items_list, "Learning Basics").findViewById(R.id.archive_course_icon).performClick();
        pickMenuItem(string(R.string.download_certificate));
        // The shadow download manager records requests without fetching them, so the test counts
        // them and reads the request URI.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        waitFor(() -> downloads.getRequestCount() == 1);
        String file = answered(shadowOf(downloads.getRequest(0)).getUri().toString());
        // The body behind the requested URI must be a PDF that names the signed-in learner.
        assertTrue(file.startsWith("%PDF") && file.contains("Asha Learner"));
    }

    @Test
    public void offlineTimeAndProgressAreSentWhenBackOnline() throws Exception {
        course(courseIntent("crs-basics", "Learning Basics"));
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be restored after offline() clears it.
        NetworkInfo network = manager.getActiveNetworkInfo();
        offline();
        // A second course screen built while offline must show the no-connection toast and mark
        // the stored analytics as offline.
        Robolectric.buildActivity(CourseTocActivity2.class, courseIntent("crs-basics", "Learning Basics")).setup();
        waitForToast(string(R.string.no_internet_connection2));
        assertTrue(prefs.getCourseAnalyticsJson().contains("\"isOffline\":true"));
        prefs.updateCourseAnalyticsSessionTime("crs-basics", 90);
        prefs.updateCourseProgress("crs-basics", "itm-article", 90);

        // Restoring the saved network and then opening home is what sends the pending analytics
        // and progress, both 90, to the server.
        shadowOf(manager).setActiveNetworkInfo(network);
        home();
        JSONArray analytics = server.table("courseAnalytics");
        assertEquals("crs-basics", analytics.getJSONObject(0).getString("courseId"));
        assertEquals(90, analytics.getJSONObject(0).getLong("time"));
        assertEquals(90, progress("crs-basics", "itm-article").getInt("totalTime"));
        // After a successful sync the local analytics JSON is emptied, and the report no longer
        // carries the updated flag.
        assertEquals("", prefs.getCourseAnalyticsJson());
        assertFalse(prefs.getCourseReportJsonArray().getJSONObject(0).optBoolean("IS_REPORT_UPDATED"));
    }
}
