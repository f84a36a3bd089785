/*
 * Drives the course assignment screen against the test server and Robolectric shadows. open()
 * starts CourseAssignmentActivity for item itm-assignment in course crs-basics. The main test
 * downloads the template, hands in a file picked through PickedFiles along with a note, then edits
 * the stored submission and reopens the screen to see each review status. The other tests check
 * that an empty hand-in is refused and that a closed time window ends the screen through a dialog.
 * Server records are edited in place between openings, so the order of steps within a test
 * matters.
 */
package com.galridex.reader.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssignmentActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A course assignment: instructions, template, hand-in of a file and a note, review history. */
public class AssignmentTest extends AssessmentTestBase {

    /**
     * Used both as the picked file's bytes and as its reported size, so the stored content can be
     * compared with it after the hand-in.
     */
    private static final String ANSWER = "My summary, page 1.";

    /** A document picked in the system picker. */
    public static class PickedFiles extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with one row. The display name is the URI's last path segment, which
         * is why the picked answer.txt shows up as "answer.txt". The size is ANSWER's char length,
         * which equals its UTF-8 byte count because the text is plain ASCII.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), ANSWER.length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "text/plain";
        }

        /**
         * Picking only reads, so insert returns null and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Opens the assignment as a non-sample, not yet completed course item. The wait also ends when
     * an alert dialog appears, which is how a closed time window shows instead of the main
     * container.
     */
    private CourseAssignmentActivity open() {
        CourseAssignmentActivity screen = start(CourseAssignmentActivity.class, new Intent(app, CourseAssignmentActivity.class)
                .putExtra("TITLE", "First assignment").putExtra("INDEX", "").putExtra("ITEM_ID", "itm-assignment")
                .putExtra("COURSE_ID", "crs-basics").putExtra("IS_SAMPLE", false).putExtra("IS_COMPLETED", false));
        waitFor(() -> shown(screen, R.id.main_container) || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    private static RecyclerView history(Activity screen) {
        return screen.findViewById(R.id.assignment_history_recycler_view);
    }

    @Test
    public void assignment_instructionsTemplateFileAndNote_thenHistoryByStatus() throws Exception {
        CourseAssignmentActivity screen = open();
        assertTrue(shadowOf((WebView) screen.findViewById(R.id.instructor_web_view)).getLastLoadDataWithBaseURL().data.contains("one-page summary"));
        // 62 B is the template's size: the text read back below is 62 single-byte characters.
        assertEquals("summary-template.txt(62 B)", text(screen, R.id.instruction_download_button));
        assertFalse(shown(screen, R.id.assignment_history_card));

        // Grants both permissions before the tap so the download can be queued with
        // DownloadManager, as the request count then checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        click(screen, R.id.instruction_download_button);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // The request id is not known here, so ids 0 to 9 are probed until one returns the queued
        // request.
        DownloadManager.Request request = null;
        for (long id = 0; request == null && id < 10; id++) {
            request = shadowOf(downloads).getRequest(id);
        }
        Uri link = shadowOf(request).getUri();
        // The shadow DownloadManager only records the request, so the link is fetched directly,
        // and its body must be the template text.
        try (InputStream in = new URL(link.toString()).openStream()) {
            assertEquals("Summary template: write your summary of the introduction here.", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        Uri picked = Uri.parse("content://com.galridex.test.picked/answer.txt");
        // The provider answers name and size queries, while registerInputStream supplies the bytes
        // read when the screen opens the picked URI.
        Robolectric.setupContentProvider(PickedFiles.class, "com.galridex.test.picked");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(ANSWER.getBytes(StandardCharsets.UTF_8)));
        click(screen, R.id.upload_button);
        // The picker never runs; its result is handed straight back to the screen as if the user
        // had chosen picked.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("answer.txt", text(screen, R.id.tag_text));
        ((EditText) screen.findViewById(R.id.assignment_note)).setText("Please see page 1.");
        click(screen, R.id.submit_assignment_button);

        // A hand-in shows the history card with one entry. The stored record must hold the file's
        // text as content and the note as notes.
        waitFor(() -> shown(screen, R.id.assignment_history_card) && history(screen).getChildCount() == 1);
        JSONObject stored = server.find("assignmentSubmissions", "userId", "user1");
        assertEquals(ANSWER, stored.getString("content"));
        assertEquals("Please see page 1.", stored.getString("notes"));
        assertEquals("Thank you. Your assignment is under review.", text(screen, R.id.confirmation_message).trim());
        assertFalse(shown(screen, R.id.submit_assignment_button));
        assertEquals("under review", ((android.widget.TextView) history(screen).getChildAt(0).findViewById(R.id.history_status)).getText().toString());

        // The record is changed in place, and the reopened screen reads a rejected status with the
        // reviewer's message, which brings back upload and submit.
        stored.put("status", "rejected").put("message", "Please add a conclusion.");
        CourseAssignmentActivity rejected = open();
        waitFor(() -> history(rejected).getChildCount() == 1);
        assertTrue(shown(rejected, R.id.upload_inner_container) && shown(rejected, R.id.submit_assignment_button));
        assertEquals("Please add a conclusion.", ((android.widget.TextView) history(rejected).getChildAt(0).findViewById(R.id.history_message)).getText().toString());
        ((EditText) rejected.findViewById(R.id.assignment_note)).setText("Conclusion added below.");
        click(rejected, R.id.submit_assignment_button);
        // A second hand-in adds a record rather than replacing the rejected one, so the history
        // and the server both hold two.
        waitFor(() -> history(rejected).getChildCount() == 2);
        assertEquals(2, server.rows("assignmentSubmissions", "userId", "user1").size());

        // Marking the newest submission reviewed closes the assignment: the upload card and submit
        // button stay hidden when the screen reopens.
        server.find("assignmentSubmissions", "notes", "Conclusion added below.").put("status", "reviewed");
        CourseAssignmentActivity reviewed = open();
        waitFor(() -> history(reviewed).getChildCount() == 2);
        assertFalse(shown(reviewed, R.id.assignment_upload_card));
        assertFalse(shown(reviewed, R.id.submit_assignment_button));
    }

    @Test
    public void submittingNothing_isRefused() {
        CourseAssignmentActivity screen = open();
        click(screen, R.id.submit_assignment_button);
        // With no note and no file, the submit is refused with this toast, and no submission row
        // may appear.
        assertEquals("Please write a note or select a file to submit.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // One pass through the wait gives any work the click queued its turn before the server is
        // checked for rows.
        waitFor(() -> true);
        assertTrue(server.rows("assignmentSubmissions", null, null).isEmpty());
    }

    @Test
    public void closedTimeWindow_closesTheScreen() throws Exception {
        // Gives the item a time-based window the test expects to be closed, so open() stops at a
        // dialog rather than the main container.
        server.find("assignments", "_id", "itm-assignment").getJSONObject("galridex:resource")
                .put("galridex:availability", "timebased").put("galridex:startTime", 4070908800000L).put("galridex:endTime", 4102444800000L);
        CourseAssignmentActivity screen = open();
        // The refusal names the window's date, checked by the year it should contain. Confirming
        // it must finish the activity without showing its content.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("2099"));
        confirmLatestDialog();
        assertTrue(screen.isFinishing());
        assertFalse(shown(screen, R.id.main_container));
    }
}
