/*
 * Robolectric tests that push the item players through their refusal and error branches, with
 * direct ApiClient calls checking the fake backend's access rules. Each test starts a player from
 * the intent the base class builds. It waits on or idles the main looper, then checks toasts,
 * dialogs, whether the activity is finishing and the server's report rows. Several tests change
 * fixture rows first, through itemContent or server.table, so the player or endpoint sees
 * different data.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseFileDownloaderActivity;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.network.ApiClient;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The rules, branches and error paths the players rest on.
 */
public class PlayerRulesTest extends PlayerTestBase {

    /**
     * Swaps the COURSE_ID extra that itemIntent sets to COURSE, so the article player can open
     * items of other courses such as crs-flow.
     */
    private WebviewActivity article(String courseId, String itemId) {
        return start(WebviewActivity.class, 
                itemIntent(WebviewActivity.class, itemId, "article").putExtra("COURSE_ID", courseId));
    }

    @Test
    public void completionIsRefusedForAnOpenEarlierStepOrADoneItemAndTheItemStaysOpen() throws Exception {
        // Step three is opened while step two is still open, so the completion click must be
        // refused with a toast that names the earlier step.
        WebviewActivity third = article("crs-flow", "flw-3");
        // Clicks only after the page has been handed to the web view, so the item's data has
        // loaded when completion is asked for.
        waitFor(() -> shadowOf((WebView) third.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        third.findViewById(R.id.next_item_label).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Complete \"Step two\" first.", ShadowToast.getTextOfLatestToast());
        // A refusal leaves the player open and writes no completion to the server's report.
        assertFalse(third.isFinishing());
        assertFalse(completed("crs-flow", "flw-3"));

        // Done in order, step two completes: the player finishes and the report marks it
        // completed.
        WebviewActivity second = article("crs-flow", "flw-2");
        second.findViewById(R.id.next_item_label).performClick();
        waitFor(second::isFinishing);
        assertTrue(completed("crs-flow", "flw-2"));

        // itemIntent still sends IS_COMPLETED false, so this refusal comes from what the player
        // learns after opening, not from the extra.
        WebviewActivity again = article("crs-flow", "flw-2");
        again.findViewById(R.id.next_item_label).performClick();
        // String.valueOf lets the wait poll while the latest toast is still null or still the
        // earlier refusal text.
        waitFor(() -> "This item is already completed.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }

    @Test
    public void offlineAnItemCompletesOnTheDeviceAndTheNextOneOpens() throws Exception {
        // PASS and PATH point at a file that does not exist; only the completion path is under
        // test.
        CoursePdfPlayerActivity activity = start(CoursePdfPlayerActivity.class, 
                itemIntent(CoursePdfPlayerActivity.class, "itm-pdf", "pdf").putExtra("PASS", "x").putExtra("PATH", "/nowhere.pdf"));
        // Made offline after start-up, so only the completion click runs without a network.
        offline();
        activity.findViewById(R.id.next_item_label).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The first broadcast carries ENABLE_NEXT_ITEM true, which is how the course screen is
        // told to open the next item.
        assertTrue(courseBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
        // The server report stays unchanged because the completion was kept on the device.
        assertFalse(completed(COURSE, "itm-pdf"));
    }

    @Test
    public void anErrorMessageReplacesThePdfAndLeavesOnOk() throws Exception {
        // With ERROR_MESSAGE set, the player shows it in a dialog instead of loading a PDF.
        CoursePdfPlayerActivity activity = start(CoursePdfPlayerActivity.class, 
                itemIntent(CoursePdfPlayerActivity.class, "itm-pdf", "pdf").putExtra("ERROR_MESSAGE", "This PDF is missing"));
        assertEquals("This PDF is missing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither viewer field is set, meaning no document was ever handed to the PDF view (see
        // handedToViewer).
        assertNull(field(activity.findViewById(R.id.pdfView), "waitingDocumentConfigurator"));
        assertNull(field(activity.findViewById(R.id.pdfView), "decodingAsyncTask"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void samplesComeFromThePreviewCallsOnlyForSampleItemsAndAreNotTimed() throws Exception {
        WebviewActivity sample = start(WebviewActivity.class, 
                itemIntent(WebviewActivity.class, "itm-article", "article").putExtra("IS_SAMPLE", true));
        waitFor(() -> shadowOf((WebView) sample.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) sample.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("<h2>How to study</h2>"));
        assertEquals("Next", ((TextView) sample.findViewById(R.id.next_item_label)).getText().toString());
        assertNull(field(sample, "timer"));

        // itm-pdf is not a sample item, so the preview call fails even with IS_SAMPLE true: a
        // generic error toast appears and no page is loaded.
        WebviewActivity notSample = start(WebviewActivity.class, 
                itemIntent(WebviewActivity.class, "itm-pdf", "article").putExtra("IS_SAMPLE", true));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.somethingwentwrong), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) notSample.findViewById(R.id.webview)).getLastLoadDataWithBaseURL());

        // Status codes the backend gives for these two courses' article endpoints, checked without
        // a player.
        assertEquals(403, ApiClient.doGetRequest("v1/courses/crs-extra/articles/ext-1/get", params()).getStatusCode());
        assertEquals(424, ApiClient.doGetRequest("v1/courses/crs-expired/articles/old-1/get", params()).getStatusCode());
    }

    @Test
    public void aFileOutsideItsWindowIsRefusedAndTheFontStaysWithinItsBounds() throws Exception {
        // itemContent returns the fixture's live object, so these puts change what the server
        // serves for itm-file.
        JSONObject content = itemContent("itm-file");
        content.put("availability", "timebased");
        // 86400000 ms is one day, so the window runs from two days ago to one day ago and has
        // already closed.
        content.put("startTime", System.currentTimeMillis() - 2 * 86400000L);
        content.put("endTime", System.currentTimeMillis() - 86400000L);
        CourseFileDownloaderActivity file = start(CourseFileDownloaderActivity.class, 
                itemIntent(CourseFileDownloaderActivity.class, "itm-file", "file"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("This item is available only from"));
        // After the refusal the description is never loaded.
        assertNull(shadowOf((WebView) file.findViewById(R.id.description_webview)).getLastLoadDataWithBaseURL());

        WebviewActivity reader = article(COURSE, "itm-article");
        // Opens the settings panel that holds the font buttons.
        reader.onOptionsItemSelected(toolbarMenu(reader).findItem(R.id.settings));
        // Four decreases reach the lower bound; the label must read 15 whether or not the clicks
        // would have gone past it.
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.decrease_font_btn).performClick();
        }
        assertEquals("15", ((TextView) reader.findViewById(R.id.text_size_label)).getText().toString());
        assertFalse(reader.findViewById(R.id.decrease_font_btn).isEnabled());
        // The new size reaches the page as a javascript: URL calling updateFontSize.
        assertEquals("javascript: updateFontSize('15');", shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void pdfLinksAndBookmarksKeepToTheirOwners() throws Exception {
        // A file link with a made-up fileToken is rejected.
        assertEquals(403, ApiClient.doGetRequestByUrl(server.getRoot() + "courses/crs-basics/pdfs/itm-pdf/file?fileToken=forged").getStatusCode());
        // Once the fixture disallows download, the download endpoint answers 403.
        itemContent("itm-pdf").put("allowDownload", false);
        assertEquals(403, ApiClient.doGetRequest("courses/crs-basics/pdfs/itm-pdf/download", params()).getStatusCode());

        // pdfId names an article item, so adding a PDF page bookmark to it must report response
        // false.
        Map<String, String> page = params("courseId", COURSE, "pdfId", "itm-article", "pdfPage", "2", "notes", "");
        assertFalse(new JSONObject(ApiClient.doPostRequest("bookmark/pdf/page/add", page).getResponse()).getBoolean("response"));
        // Inserts a bookmark owned by another user straight into the server table.
        server.table("bookmarks").put(othersBookmark());
        // Deleting another user's bookmark answers 404, and the row is still present afterwards.
        assertEquals(404, ApiClient.doPostRequest("bookmark/delete", params("id", "bm-other")).getStatusCode());
        assertEquals(1, server.rows("bookmarks", "_id", "bm-other").size());
    }

    private static JSONObject othersBookmark() throws Exception {
        return new JSONObject().put("_id", "bm-other").put("userId", "someone").put("type", "pdf").put("courseId", COURSE)
                .put("pdfId", "itm-pdf").put("pdfPage", 1).put("notes", "theirs");
    }

    @Test
    public void aSproutVideoLoadsItsPageAndVimeoPageLinksDontLeaveThePlayer() {
        SecondaryWebViewActivity activity = start(SecondaryWebViewActivity.class, 
                itemIntent(SecondaryWebViewActivity.class, "itm-video", "video").putExtra("IS_SPROUT", true)
                        .putExtra("URL", "https://videos.sproutvideo.com/embed/abc/def"));
        WebView web = activity.findViewById(R.id.secondary_webview);
        ShadowWebView shadow = shadowOf(web);
        // A Vimeo page link is intercepted (true) and not loaded: the web view stays on the
        // SproutVideo URL.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://vimeo.com/76979871"));
        assertEquals("https://videos.sproutvideo.com/embed/abc/def", shadow.getLastLoadedUrl());
        // A SproutVideo link is intercepted too, but the player loads it in the same web view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://videos.sproutvideo.com/embed/abc/next"));
        assertEquals("https://videos.sproutvideo.com/embed/abc/next", shadow.getLastLoadedUrl());
    }
}
