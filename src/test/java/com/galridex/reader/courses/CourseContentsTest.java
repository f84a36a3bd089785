/*
 * Robolectric tests for the course contents screen. They check how rows show sections, durations
 * and page counts, and how they handle locked, scheduled, prerequisite and expired items. Tapping
 * each item type must start the right screen with the right extras. Other tests cover the
 * live-test window, sample previews and the report tab. Most checks tap a row through the base
 * helpers, take the next started intent and compare its target class and extras against data in
 * the server's rows.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.AssessmentInstructionActivity;
import com.galridex.reader.activity.CourseAssignmentActivity;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.activity.ScormActivity;
import com.galridex.reader.activity.VideoPlayerActivity2;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.activity.YtLiveActivity;
import com.galridex.reader.customviews.CircleProgressView;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.DownloadUtils;
import com.galridex.reader.utility.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class CourseContentsTest extends CoursesTestBase {

    /**
     * Taps the titled row, takes the activity it started, and asserts that it targets the expected
     * screen; the title becomes the failure message.
     */
    private Intent open(CourseTocActivity2 toc, String title, Class<?> screen) {
        tapItem(toc, title);
        Intent intent = started(toc);
        assertEquals(title, screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void sectionsItemsLocksAndCompletion() throws Exception {
        CourseTocActivity2 basics = course(courseIntent("crs-basics", "Learning Basics")).get();
        assertTrue(((TextView) tocRow(basics, "Introduction").findViewById(R.id.toc_item_subtitle)).getText().length() > 0);
        View video = tocRow(basics, "Welcome video");
        assertEquals(View.VISIBLE, video.findViewById(R.id.toc_item_state).getVisibility());
        assertEquals("2 min", ((TextView) video.findViewById(R.id.toc_item_subtitle)).getText().toString());
        assertNotNull(findText(tocRow(basics, "Course handbook"), "12 pages"));
        // Items inside the collapsed "Live and tests" section have no row until the section row is
        // tapped.
        assertEquals(null, row(basics, R.id.course_item_list, "Basics quiz"));
        tocRow(basics, "Live and tests").performClick();
        assertNotNull(row(basics, R.id.course_item_list, "Basics quiz"));

        CourseTocActivity2 flow = course(courseIntent("crs-flow", "Step by Step")).get();
        // "Step three" stays locked while "Step two" is unfinished, so only the toast appears;
        // "Step two" itself opens.
        tapItem(flow, "Step three");
        assertEquals(string(R.string.locked_item_msg), ShadowToast.getTextOfLatestToast());
        open(flow, "Step two", WebviewActivity.class);

        CourseTocActivity2 drip = course(courseIntent("crs-drip", "Scheduled Course")).get();
        tapItem(drip, "Opens later");
        // The scheduled item's toast shows its start time, formatted with the same pattern the app
        // uses, so the assertion does not depend on the time zone.
        assertEquals(string(R.string.content_scheuling_toast, Utility.getDateFromTimeInMillies(4102444800000L, "dd MMMM yyyy HH:mm")),
                ShadowToast.getTextOfLatestToast());
        // An item behind a prerequisite shows the prerequisite message until "Must do first" is
        // done.
        tapItem(drip, "After the gate");
        assertEquals(string(R.string.prerequisite_item_msg), ShadowToast.getTextOfLatestToast());
        open(drip, "Must do first", WebviewActivity.class);
        open(drip, "Open now", WebviewActivity.class);
    }

    @Test
    public void anExpiredCourseSaysSoAndCloses() throws Exception {
        ActivityController<CourseTocActivity2> toc = course(courseIntent("crs-expired", "Old Course"));
        // course() stops waiting as soon as the screen is finishing, which is how an expired
        // course ends.
        assertTrue(toc.get().isFinishing());
        assertEquals(string(R.string.course_expired_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyItemTypeOpensItsScreen() throws Exception {
        // Storage permission is granted up front so the handbook download runs without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
        Intent article = open(toc, "How to study", WebviewActivity.class);
        // Article URLs carry the session token; answered fetches the page, and it must contain the
        // article title.
        assertTrue(article.getStringExtra("URL").contains("/courses/crs-basics/articles/itm-article/get?authToken="));
        assertTrue(answered(article.getStringExtra("URL")).contains("How to study"));
        assertEquals("article", article.getStringExtra("ITEM_TYPE"));
        assertEquals("link", open(toc, "Reading list", WebviewActivity.class).getStringExtra("ITEM_TYPE"));
        assertTrue(open(toc, "Warm-up activity", WebviewActivity.class).hasExtra("ACTIVITY_DATA"));
        assertEquals("form", open(toc, "Feedback form", WebviewActivity.class).getStringExtra("ITEM_TYPE"));
        // The SCORM URL is built from the API root, the course and item ids, and a fixed index
        // page with apiVersion=2.
        assertEquals(ApiClient.getApiRoot() + "courses/crs-basics/scorms/itm-scorm/render/index.html?apiVersion=2",
                open(toc, "Interactive lesson", ScormActivity.class).getStringExtra("URL"));
        assertEquals("itm-assignment", open(toc, "First assignment", CourseAssignmentActivity.class).getStringExtra("ITEM_ID"));
        assertEquals("Worksheet", open(toc, "Worksheet", CourseFileDownloaderActivity.class).getStringExtra("ITEM_TITLE"));
        Intent video = open(toc, "Welcome video", VideoPlayerActivity2.class);
        // Video plays from an HLS playlist, whose body starts with "#EXTM3U", and resumes from the
        // stored position of 120.
        assertTrue(video.getData().toString().contains("/v1/courses/crs-basics/videos/itm-video/index.m3u8"));
        assertTrue(answered(video.getData().toString()).startsWith("#EXTM3U"));
        assertEquals(120L, video.getLongExtra("SEEK_TO", 0));
        assertTrue(open(toc, "Podcast", VideoPlayerActivity2.class).getBooleanExtra("IS_AUDIO", false));
        // The first tap downloads the PDF, then opens it.
        Intent pdf = open(toc, "Course handbook", CoursePdfPlayerActivity.class);
        assertEquals("DOWNLOADED", DownloadUtils.getCourseItemDownloadStatus(prefs, "crs-basics", "itm-pdf"));
        assertEquals("hb-2024", pdf.getStringExtra("PASS"));
        assertTrue(pdf.getStringExtra("PATH").endsWith("/user1/crs-basics/itm-pdf.pdf"));

        // Expands the section so that the live, recording and test rows exist before they are
        // tapped.
        tocRow(toc, "Live and tests").performClick();
        assertEquals("itm-liveclass", open(toc, "Live Q and A", YtLiveActivity.class).getStringExtra("ITEM_ID"));
        assertTrue(open(toc, "Q and A recording", LiveClassActivity.class).getBooleanExtra("SHOW_RECORDING", false));
        assertEquals("itm-test", open(toc, "Basics quiz", AssessmentInstructionActivity.class).getStringExtra("ITEM_ID"));
        assertEquals("itm-livetest", open(toc, "Weekly live test", AssessmentInstructionActivity.class).getStringExtra("ITEM_ID"));
        // The discussion item has no screen, so only the not-supported toast is shown.
        tapItem(toc, "Introduce yourself");
        assertEquals(string(R.string.item_not_supported_msg), ShadowToast.getTextOfLatestToast());
        tapItem(toc, string(R.string.download_certificate));
        // The certificate row checks completion asynchronously, so the test waits for the refusal
        // toast instead of reading it at once.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Complete all items"));
    }

    @Test
    public void aLiveTestShowsLiveNowOnlyWhileItsWindowIsOpen() throws Exception {
        // Edits the live test's stored times before each screen is built, so each pass sees a
        // different window.
        JSONObject test = server.find("assessments", "_id", "itm-livetest").getJSONObject("galridex:resource");
        long now = System.currentTimeMillis(), hour = 3600000;
        // Each window lasts 1.5 hours: starting in an hour it has not begun, starting an hour ago
        // it runs for another half hour, and starting two hours ago it ended half an hour ago.
        long[] starts = {now + hour, now - hour, now - 2 * hour};
        int[] shown = {View.GONE, View.VISIBLE, View.GONE};
        for (int i = 0; i < starts.length; i++) {
            test.put("galridex:startTime", starts[i]).put("galridex:endTime", starts[i] + hour + hour / 2);
            CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
            tocRow(toc, "Live and tests").performClick();
            TextView status = tocRow(toc, "Weekly live test").findViewById(R.id.toc_item_live_status);
            assertEquals(shown[i], status.getVisibility());
            // The label text is always set; only its visibility follows the window.
            assertEquals("Live Now", status.getText().toString());
        }
    }

    @Test
    public void aPreviewOpensOnlyItsSampleItems() throws Exception {
        JSONObject resource = server.find("courses", "_id", "crs-basics").getJSONObject("galridex:resource");
        // A preview is given its sample sections and the full item list as JSON taken from the
        // server's course resource.
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics").putExtra("IS_SAMPLE", true)
                .putExtra("SAMPLE_SECTIONS", resource.getJSONArray("galridex:sampleSections").toString())
                .putExtra("COURSE_TOC_ITEMS", resource.getJSONArray("galridex:items").toString())).get();
        // Preview mode hides the tabs, so the report page is not reachable.
        assertEquals(View.GONE, toc.findViewById(R.id.tabs).getVisibility());
        assertTrue(open(toc, "How to study", WebviewActivity.class).getBooleanExtra("IS_SAMPLE", false));
        tapItem(toc, "Course handbook");
        assertEquals(string(R.string.no_preview_msg), ShadowToast.getTextOfLatestToast());
        tocRow(toc, "Live and tests").performClick();
        // Clears earlier toasts so this assertion cannot pass on the handbook's identical message.
        ShadowToast.reset();
        tapItem(toc, "Live Q and A");
        assertEquals(string(R.string.no_preview_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReportCardShowsTimeProgressAndCertificateState() throws Exception {
        CourseTocActivity2 toc = course(courseIntent("crs-basics", "Learning Basics")).get();
        ViewPager pager = toc.findViewById(R.id.store_category_viewpager);
        // The report is the second page of the pager, index 1.
        assertEquals(string(R.string.course_report), pager.getAdapter().getPageTitle(1));
        pager.setCurrentItem(1);
        // The report views are inflated only after the page is selected, so the test waits for
        // them.
        waitFor(() -> toc.findViewById(R.id.time_spent_view) != null);
        assertEquals("2 min", ((TextView) toc.findViewById(R.id.time_spent_view)).getText().toString());
        // 6% matches one of fifteen items done, 100 / 15 with the fraction dropped.
        assertEquals("6%", ((CircleProgressView) toc.findViewById(R.id.circleView)).getText());
        Button certificate = toc.findViewById(R.id.download_certificate_button);
        waitFor(() -> certificate.getVisibility() == View.VISIBLE);
        // The certificate button shows but stays disabled until every item is completed.
        assertFalse(certificate.isEnabled());
        assertTrue(((TextView) toc.findViewById(R.id.course_success_message)).getText().toString().startsWith("Complete all items"));
    }
}
