/*
 * Exercises the course PDF player: opening a protected file at a page with its password, timing
 * and completion, bookmarks with notes, limits when offline, and the download or sharing of an
 * unprotected copy. Each test checks the arguments the player hands the PDFView and drives page
 * changes through the listener the player registered. It also reads toolbar items, toasts, started
 * intents and stub server rows. downloadPdf fills the password field and pdfIntent reads it, so
 * every test downloads before building its intent.
 */
package com.galridex.reader.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.fragments.MyPdfBookmarks;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.CourseDecryptManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The PDF item. The viewer's native renderer (pdfium) can't load under Robolectric, so these tests
 * check the document, password and page the player hands the viewer, and drive its page callbacks.
 */
public class PdfPlayerTest extends PlayerTestBase {

    /**
     * The decoded password of the last downloaded PDF; pdfIntent puts it in the PASS extra, so
     * downloadPdf must run first.
     */
    private String password;

    /** Fetches the item's PDF as the course screen does: its tokenised link and encoded password. */
    private File downloadPdf(String name) throws Exception {
        // The reply's p value is decoded by getVimeoTocken, and its url is streamed into the app's
        // files directory under the given name, overwriting any earlier file.
        JSONObject info = new JSONObject(ApiClient.doGetRequest("v1/courses/crs-basics/pdfs/itm-pdf/get", params("apiVersion", "2")).getResponse());
        password = new CourseDecryptManager().getVimeoTocken(info.getString("p"));
        File file = new File(app.getFilesDir(), name);
        try (InputStream in = new URL(info.getString("url")).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        return file;
    }

    private CoursePdfPlayerActivity open(Intent intent) {
        CoursePdfPlayerActivity activity = start(CoursePdfPlayerActivity.class, intent);
        // Idling after start lets work posted during start run before the test checks the screen.
        idle();
        return activity;
    }

    private Intent pdfIntent(File file, boolean bookmarks) {
        // Page 3 is requested and downloads and the watermark are allowed; bookmark support is the
        // one switch the tests vary.
        return itemIntent(CoursePdfPlayerActivity.class, "itm-pdf", "pdf").putExtra("PASS", password)
                .putExtra("PATH", file.getAbsolutePath()).putExtra("ALLOW_WATER_MARK", true).putExtra("ALLOW_DOWNLOAD", true)
                .putExtra("GO_TO_PAGE", 3).putExtra("BOOKMARK_SUPPORT", bookmarks);
    }

    /** The page change the renderer would report. */
    private static void pageChanged(PDFView view, int page, int count) throws Exception {
        ((OnPageChangeListener) field(field(view, "waitingDocumentConfigurator"), "onPageChangeListener")).onPageChanged(page, count);
    }

    @Test
    public void opensTheFileWithItsPasswordAtTheRequestedPageWithLabelSeekBarAndWatermark() throws Exception {
        File file = downloadPdf("itm-pdf.pdf");
        // Not laid out, so the viewer keeps the document waiting with the app's listeners.
        CoursePdfPlayerActivity activity = Robolectric.buildActivity(CoursePdfPlayerActivity.class, pdfIntent(file, false))
                .create().start().postCreate(null).resume().get();
        PDFView view = activity.findViewById(R.id.pdfView);

        // The document array holds what the viewer was handed: the file source, the password and
        // the start page. The start page is zero-based, so the requested page 3 becomes 2.
        Object[] document = handedToViewer(view);
        assertNotNull(document);
        assertEquals(file, field(document[0], "file"));
        assertEquals("hb-2024", document[1]);
        assertEquals(2, document[2]);

        // Reporting zero-based page 4 of 12 gives a label starting 5 / , a seek bar from 0 to 11
        // (the count minus one) and progress 4.
        pageChanged(view, 4, 12);
        String label = ((TextView) activity.findViewById(R.id.pageNumber)).getText().toString();
        assertTrue(label, label.startsWith("5 / "));
        SeekBar seekBar = activity.findViewById(R.id.pdf_reader_seek_bar);
        assertEquals(11, seekBar.getMax());
        assertEquals(4, seekBar.getProgress());
        // The moving watermark shows the signed-in learner's email and phone, while the fixed one
        // stays hidden.
        TextView watermark = activity.findViewById(R.id.water_mark_text_view);
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertTrue(watermark.getText().toString().contains("learner@example.com"));
        assertTrue(watermark.getText().toString().contains("9876543210"));
        assertEquals(View.GONE, activity.findViewById(R.id.fixed_water_mark_text_view).getVisibility());
    }

    @Test
    public void reportsEachMinuteThenCompletesAndOpensTheNextItem() throws Exception {
        CoursePdfPlayerActivity activity = open(pdfIntent(downloadPdf("itm-pdf.pdf"), false));
        // One timer tick adds one minute, which the server records as 60 seconds for this item.
        timerTick(activity, "timerTask");
        assertEquals(60, timeSpent(COURSE, "itm-pdf"));

        TextView next = activity.findViewById(R.id.next_item_label);
        assertEquals("Complete and Continue", next.getText().toString());
        // The next label reads Complete and Continue. Tapping it marks the item complete, finishes
        // the player and broadcasts a next action with the next item enabled.
        next.performClick();
        waitFor(activity::isFinishing);
        assertTrue(completed(COURSE, "itm-pdf"));
        assertEquals("next", courseBroadcasts.get(0).getStringExtra("ACTION"));
        assertTrue(courseBroadcasts.get(0).getBooleanExtra("ENABLE_NEXT_ITEM", false));
    }

    @Test
    public void bookmarksAndNotesAreAddedListedReopenedAndDeleted() throws Exception {
        CoursePdfPlayerActivity activity = open(pdfIntent(downloadPdf("itm-pdf.pdf"), true));
        // The bookmark item is used only after the player's bookmark list has loaded, which is
        // read through reflection until it is non-null.
        waitFor(() -> field(activity, "mBookMarks") != null);
        MenuItem bookmark = toolbarMenu(activity).findItem(R.id.bookmark);
        assertTrue(bookmark.isVisible());
        activity.onOptionsItemSelected(bookmark);
        ((EditText) activity.findViewById(R.id.notes_edittext)).setText("Read again");
        activity.findViewById(R.id.submit_button).performClick();
        // The note is saved with the page the player is on, still the requested page 3 since no
        // page change was reported, and the bookmark icon then shows.
        waitFor(() -> server.rows("bookmarks", "pdfId", "itm-pdf").size() == 1);
        JSONObject stored = server.rows("bookmarks", "pdfId", "itm-pdf").get(0);
        assertEquals(3, stored.getInt("pdfPage"));
        assertEquals("Read again", stored.getString("notes"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmark_image).getVisibility());

        // The list of this PDF's bookmarks opens the PDF again at the page.
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.my_pdf_bookmarks));
        idle();
        MyPdfBookmarks list = (MyPdfBookmarks) activity.getSupportFragmentManager().findFragmentByTag("MyPdfBookmarks");
        RecyclerView rows = list.getView().findViewById(R.id.pdf_bookmarks_list);
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The list is measured 800 wide with an unspecified height and then laid out, so its view
        // holders exist to be read and clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), 0);
        rows.layout(0, 0, 800, 800);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Page 3", ((TextView) row.findViewById(R.id.pdf_bookmark_page)).getText().toString());
        assertEquals("Read again", ((TextView) row.findViewById(R.id.pdf_bookmark_notes)).getText().toString());
        // Tapping the row starts the player again at the bookmark's page with the same password,
        // flagged as coming from bookmarks.
        row.performClick();
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertTrue(reopened.getBooleanExtra("FROM_BOOKMARKS", false));
        assertEquals(3, reopened.getIntExtra("GO_TO_PAGE", 0));
        assertEquals("hb-2024", reopened.getStringExtra("PASS"));
        list.dismiss();

        // Deleting the note keeps the bookmark; deleting the bookmark removes it.
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.bookmark));
        // On a page that already has a bookmark, the bookmark item opens a dialog. Its negative
        // button clears only the note, leaving the server row with an empty note.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> app.getString(R.string.note_removed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", server.rows("bookmarks", "pdfId", "itm-pdf").get(0).optString("notes"));
        activity.onOptionsItemSelected(toolbarMenu(activity).findItem(R.id.bookmark));
        // The positive button deletes the bookmark row itself and hides the bookmark icon.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.rows("bookmarks", "pdfId", "itm-pdf").isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.bookmark_image).getVisibility());
    }

    @Test
    public void bookmarksAreRefusedOffline() throws Exception {
        File file = downloadPdf("itm-pdf.pdf");
        CoursePdfPlayerActivity online = open(pdfIntent(file, true));
        // The network goes off after the player opened online, so the menu items are still
        // visible. The tap is refused with the no-internet toast, and no notes editor is shown.
        offline();
        online.onOptionsItemSelected(toolbarMenu(online).findItem(R.id.bookmark));
        assertEquals(app.getString(R.string.nointernet), ShadowToast.getTextOfLatestToast());
        assertNull(online.findViewById(R.id.notes_edittext));

        // A player opened while offline hides both bookmark items from the start.
        CoursePdfPlayerActivity opened = open(pdfIntent(file, true));
        assertFalse(toolbarMenu(opened).findItem(R.id.bookmark).isVisible());
        assertFalse(toolbarMenu(opened).findItem(R.id.my_pdf_bookmarks).isVisible());
    }

    @Test
    public void aDownloadablePdfIsOpenedUnprotectedOrSharedWhenItIsAnOpenBook() throws Exception {
        CoursePdfPlayerActivity activity = open(pdfIntent(downloadPdf("itm-pdf.pdf"), false));
        MenuItem download = toolbarMenu(activity).findItem(R.id.print_pdf);
        assertTrue(download.isVisible());
        // With downloads allowed, the item starts an ACTION_VIEW intent whose data is a URL. The
        // file fetched from it has no /Encrypt entry and shows the handbook text, so it is served
        // unprotected.
        activity.onOptionsItemSelected(download);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String pdf;
        try (InputStream in = new URL(view.getDataString()).openStream()) {
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertFalse(pdf.contains("/Encrypt"));
        assertTrue(pdf.contains("(Course handbook) Tj"));

        // The unprotected copy is saved in the user's external folder with the _open_book suffix,
        // the name under which the player treats it as an open book.
        File openBook = new File(app.getExternalFilesDir(null), "user1/itm-pdf_open_book.pdf");
        openBook.getParentFile().mkdirs();
        Files.write(openBook.toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));
        CoursePdfPlayerActivity shared = open(pdfIntent(openBook, false));
        // No password is handed to the viewer for that file. The same menu item now starts a
        // chooser wrapping an ACTION_SEND of application/pdf whose stream URI uses the app's own
        // provider authority.
        assertNull(handedToViewer(shared.findViewById(R.id.pdfView))[1]);
        shared.onOptionsItemSelected(toolbarMenu(shared).findItem(R.id.print_pdf));
        Intent chooser = shadowOf(shared).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals("com.galridex.learn.reader.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
    }
}
