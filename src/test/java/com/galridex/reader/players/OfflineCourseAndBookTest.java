/*
 * Checks that a course packed for offline use downloads, unpacks and plays without the network. It
 * also checks that only packable courses are packed, and only for their learner, and that the
 * fixed-format book pager shows its pages and then a purchase page. The download helper fetches
 * the package from the stub server and records the download folder in the base field, which later
 * steps use to find the unpacked files. The offline test turns the network off and opens an
 * article and a PDF from that folder, checking both what the players show and that the files on
 * disk stay encoded.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.adapters.FixedFormatReaderAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflineCourseAndBookTest extends PlayerTestBase {

    /**
     * The download folder under external files, set by download; it stays null until download has
     * run.
     */
    private File base;

    private String download(String courseId) {
        base = new File(app.getExternalFilesDir(null), "Download");
        // The URL carries the session id, user and organisation, and the zip goes to
        // base/user1/<course>/<course>.zip. The string returned is parsed as the course's table of
        // contents in the first test and is null for a course that is not packed.
        String url = server.getRoot() + "offline/courses/" + courseId + "/download?authToken=" + app.getSessionId() + "&userId=user1&orgId=org1";
        return DownloadUtils.downloadZipFile(app, url, base + "/user1/" + courseId + "/" + courseId + ".zip", courseId, courseId);
    }

    @Test
    public void anArticleAndAPdfOpenOfflineFromTheCourseFolderTheBackendPacked() throws Exception {
        String toc = download("crs-sdcard");
        assertEquals("Offline Card Course", new JSONObject(toc).getJSONObject("galridex:resource").getString("galridex:title"));
        File folder = new File(base, "user1/crs-sdcard");
        // The unpacked article file does not hold its lesson heading as plain text, yet the reader
        // shows that heading below, so the player decodes the file as it reads it.
        assertFalse(new String(Files.readAllBytes(new File(folder, "sd-article.json").toPath()), StandardCharsets.ISO_8859_1).contains("Card lesson"));
        assertEquals(base.getPath(), prefs.getDownloadedBooksBasePath(""));
        // Every item below is opened with the network off, so its content can come only from the
        // folder.
        offline();

        Intent article = itemIntent(WebviewActivity.class, "sd-article", "article").putExtra("COURSE_ID", "crs-sdcard")
                .putExtra("COURSE_TYPE", "sdcard").putExtra("IS_DOWNLOADED", true);
        WebviewActivity reader = start(WebviewActivity.class, article);
        WebView web = reader.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Card lesson</h2>"));
        // An image request under the API root is answered by the player's WebViewClient from the
        // folder. The response is PNG, and its first byte is the PNG signature's first byte.
        WebResourceResponse image = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                ApiClient.getApiRoot() + "articles/crs-sdcard/sd-article/images/plan.png");
        assertEquals("image/png", image.getMimeType());
        assertEquals(0x89, image.getData().read());
        assertEquals("Next", ((TextView) reader.findViewById(R.id.next_item_label)).getText().toString());

        Intent pdf = itemIntent(CoursePdfPlayerActivity.class, "sd-pdf", "pdf").putExtra("COURSE_ID", "crs-sdcard")
                .putExtra("COURSE_TYPE", "sdcard").putExtra("IS_DOWNLOADED", true).putExtra("FROM_NOTIFICATION", true)
                .putExtra("PASS", "").putExtra("COURSE_PATH", folder.getPath());
        CoursePdfPlayerActivity player = start(CoursePdfPlayerActivity.class, pdf);
        // The player hands the viewer the PDF inside the folder and the password from the package,
        // not the empty PASS extra; the file on disk still carries an /Encrypt entry.
        Object[] document = handedToViewer(player.findViewById(R.id.pdfView));
        assertEquals(new File(folder, "sd-pdf.pdf"), field(document[0], "file"));
        assertEquals("card-notes", document[1]);
        assertTrue(new String(Files.readAllBytes(new File(folder, "sd-pdf.pdf").toPath()), StandardCharsets.ISO_8859_1).contains("/Encrypt"));
        // The print and download item stays hidden for this item.
        assertFalse(toolbarMenu(player).findItem(R.id.print_pdf).isVisible());
    }

    @Test
    public void aCourseIsPackedOnlyForOfflineUseAndOnlyForItsLearner() throws Exception {
        // A course that is not offered for offline use gives null instead of a package.
        assertNull(download("crs-flow"));
        download("crs-sdcard");
        // Dropping the cached decrypt manager makes getInstance build a new one, which reads the
        // changed user id. Reading user1's folder with it must then fail with IOException.
        CourseDecryptManager.destroyInstance(app);
        app.setUserId("someone-else");
        try {
            CourseDecryptManager.getInstance("crs-sdcard", new File(base, "user1/crs-sdcard").getPath()).getJsonById("sd-article");
            fail("another user's key read the course");
        } catch (IOException expected) {
            // the folder is encrypted for user1
        }
    }

    @Test
    public void theBookPagerShowsItsPagesThenTheEndOfSampleOffer() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The pager gets a generated id because a fragment pager adapter adds its pages to the
        // container by id.
        pager.setId(android.view.View.generateViewId());
        host.setContentView(pager);
        BookEntity book = new BookEntity();
        book.setBookId("bk-atlas");
        book.setMrp("599");
        book.setPrice("499");
        book.setDiscount("16.7");
        book.setThumbnailUrl("");
        FixedFormatReaderAdapter adapter = new FixedFormatReaderAdapter(host.getSupportFragmentManager(),
                new ArrayList<>(Arrays.asList("p1", "p2", "p3")), "bk-atlas", 600, book);
        pager.setAdapter(adapter);
        waitFor(() -> adapter.getRegisteredFragment(0) != null && adapter.getRegisteredFragment(0).getView() != null);
        assertEquals(4, adapter.getCount());

        WebView page = adapter.getRegisteredFragment(0).getView().findViewById(R.id.book_page_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url.startsWith(server.getRoot() + "books/bk-atlas/pages/p1?authToken="));
        // The page WebView takes the width passed to the adapter.
        assertEquals(600, page.getLayoutParams().width);
        assertTrue(com.galridex.reader.network.ApiClient.doGetRequestByUrl(url).getResponse().contains("World Atlas"));

        pager.setCurrentItem(3);
        waitFor(() -> adapter.getRegisteredFragment(3) != null && adapter.getRegisteredFragment(3).getView() != null);
        android.view.View end = adapter.getRegisteredFragment(3).getView();
        TextView mrp = end.findViewById(R.id.sample_mrp);
        assertTrue(mrp.getText().toString().endsWith("599"));
        assertTrue((mrp.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The discount of 16.7 is shown rounded to 17.
        assertEquals(" (17 % OFF)", ((TextView) end.findViewById(R.id.sample_discount)).getText().toString());
        TextView buy = end.findViewById(R.id.sample_buy_button);
        assertTrue(buy.getText().toString().startsWith("Buy ") && buy.getText().toString().endsWith("499"));
        buy.performClick();
        // Idling the main looper lets the buy click's fragment work run before the cart fragment
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShoppingCartFragment.getInstance().isAdded());
    }
}
