/*
 * Robolectric tests for course handling on the device: importing a course from storage the user
 * picks, device limits and archiving. cardWithCourse unzips the server's offline package for
 * "crs-sdcard" into a temporary folder. It then exposes that folder through
 * FolderDocumentsProvider and registers a readable stream for each file under a tree URI. The
 * import test feeds that URI back as the picker result, opens an item from the imported course and
 * removes it. The other tests check the device-limit alert and the archive flow with its one-time
 * tooltip.
 */
package com.galridex.reader.courses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

public class DeviceTest extends CoursesTestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The course folder as the server packs it for the learner, on storage the user can pick as a tree. */
    private Uri cardWithCourse() throws Exception {
        // Sets the static root folder used by FolderDocumentsProvider; the course is unpacked into
        // its "crs-sdcard" subfolder.
        FolderDocumentsProvider.root = folder.newFolder("card");
        File course = new File(FolderDocumentsProvider.root, "crs-sdcard");
        // The offline download endpoint needs the session id as authToken and answers with a zip
        // of the course.
        URL url = new URL(server.getRoot() + "offline/courses/crs-sdcard/download?authToken=" + app.getSessionId());
        try (InputStream in = url.openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            // Writes each zip entry under the course folder, creating parent folders first.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(course, entry.getName());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), zip.readAllBytes());
            }
        }
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(FolderDocumentsProvider.AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root");
        try (Stream<Path> files = Files.walk(course.toPath())) {
            // Each file's document id is "root/" plus its path relative to the card root, and the
            // shadow resolver serves it from disk; the IOException is wrapped because a supplier
            // cannot throw checked exceptions.
            files.filter(Files::isRegularFile).forEach(path -> shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                    DocumentsContract.buildDocumentUriUsingTree(tree, "root/" + FolderDocumentsProvider.root.toPath().relativize(path)),
                    () -> { try { return Files.newInputStream(path); } catch (IOException e) { throw new UncheckedIOException(e); } }));
        }
        return tree;
    }

    @Test
    public void anSdCardCourseIsImportedOpenedAndRemoved() throws Exception {
        Uri tree = cardWithCourse();
        HomeScreenActivity home = home().get();
        row(home, R.id.course_items_list, "Offline Card Course").performClick();
        // Tapping an SD card course that is not yet imported asks first; the positive button
        // starts the folder picker.
        assertEquals(string(R.string.import_sdcard_course_msg), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pick = started(home);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // Returns the tree URI as the picker's result, which starts the import.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        waitFor(() -> string(R.string.course_import_success_msg).equals(dialogMessage()));
        assertTrue(prefs.getDownloadedCoursesIdList().contains("crs-sdcard"));
        // After import, the server lists this device's id for the user's first downloaded course.
        JSONArray devices = server.find("users", "_id", "user1").getJSONArray("downloadedCourses").getJSONObject(0).getJSONArray("deviceId");
        assertEquals(Utility.getDeviceId(app), devices.getString(0));

        row(home, R.id.course_items_list, "Offline Card Course").performClick();
        Intent open = started(home);
        assertTrue(open.getBooleanExtra("IS_DOWNLOADED", false));
        CourseTocActivity2 toc = course(open).get();
        tapItem(toc, "Card lesson");
        Intent lesson = started(toc);
        assertEquals(WebviewActivity.class.getName(), lesson.getComponent().getClassName());
        // A lesson from an imported course opens with an empty URL rather than a server address.
        assertEquals("", lesson.getStringExtra("URL"));

        row(home, R.id.course_items_list, "Offline Card Course").findViewById(R.id.archive_course_icon).performClick();
        pickMenuItem(string(R.string.delete_course_label));
        // In the removal dialog the neutral button confirms removing the course from this device.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForToast(string(R.string.course_removed_from_device));
        // devices is the server's own array, so its length shows the device id was removed there
        // too.
        assertEquals(0, devices.length());
        assertFalse(prefs.getDownloadedCoursesIdList().contains("crs-sdcard"));
    }

    @Test
    public void aCourseOnTooManyDevicesCantBeImported() throws Exception {
        // Stores two device ids for the course, which the alert reports as "2" when import is
        // blocked.
        prefs.saveCourseDownloadCountJson("[{\"courseId\":\"crs-sdcard\",\"deviceId\":[\"d1\",\"d2\"]}]");
        HomeScreenActivity home = home().get();
        row(home, R.id.course_items_list, "Offline Card Course").performClick();
        assertEquals(string(R.string.course_not_downloadable_alert, "2", "support@academy.reader.example"), dialogMessage());
        Intent next = shadowOf(home).getNextStartedActivity();
        // Only a permission request may follow the alert, and no further activity is started after
        // it.
        assertTrue(next == null || next.getAction().equals("android.content.pm.action.REQUEST_PERMISSIONS"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void archivingHidesACourseAndShowsTheTooltipOnce() throws Exception {
        HomeScreenActivity home = home().get();
        row(home, R.id.course_items_list, "Learning Basics").findViewById(R.id.archive_course_icon).performClick();
        pickMenuItem(string(R.string.add_to_archive));
        waitForToast(string(R.string.archive_course_success_msg));
        // Archiving sets the flag on the server enrolment and removes the row from the list.
        assertTrue(enrolment("crs-basics").optBoolean("archived"));
        assertNull(row(home, R.id.course_items_list, "Learning Basics"));
        assertNotNull(findText(home.findViewById(android.R.id.content), string(R.string.unarchive_course_tooltip_msg)));
        // The tooltip shows on the first archive and sets a prefs flag, so a later archive on a
        // new home screen shows none.
        assertTrue(prefs.getArchiveCourseTooltipFlag());

        HomeScreenActivity again = home().get();
        assertNull(row(again, R.id.course_items_list, "Learning Basics"));
        row(again, R.id.course_items_list, "Step by Step").findViewById(R.id.archive_course_icon).performClick();
        pickMenuItem(string(R.string.add_to_archive));
        waitFor(() -> row(again, R.id.course_items_list, "Step by Step") == null);
        assertNull(findText(again.findViewById(android.R.id.content), string(R.string.unarchive_course_tooltip_msg)));
    }
}
