/*
 * Answers DocumentsContract queries by mapping document ids onto files below the static `root`
 * directory. query tells a children listing (the URI's last segment is "children") from a
 * single-document lookup and builds one MatrixCursor row per file from File metadata. getType uses
 * the same directory-or-binary MIME rule as the rows. The insert, delete and update methods change
 * nothing.
 */
package com.galridex.reader.courses;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

/**
 * A document tree over a folder of the test machine, standing in for the storage the user picks a
 * course folder from: it answers the document and children queries of a tree URI (the test serves
 * the files' contents). Document ids are "root" and paths under it.
 */
public class FolderDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.galridex.test.documents";
    /**
     * Static and shared by every instance, so a test must set it before the first query. Every id
     * resolves against it.
     */
    static File root;

    private static File file(String documentId) {
        // The id "root/lessons/intro.pdf" loses its first five characters and becomes the file
        // "lessons/intro.pdf" under root. Any id other than "root" is assumed to start with
        // "root/".
        return documentId.equals("root") ? root : new File(root, documentId.substring("root/".length()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without a projection, the six listed columns are used. With one, MatrixCursor's
        // RowBuilder.add(column, value) skips columns the projection lacks, so addRow can always
        // add all six.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED});
        // For a children URI this yields the parent's id, because the document id is the path
        // segment after "document".
        String documentId = DocumentsContract.getDocumentId(uri);
        if (uri.getLastPathSegment().equals("children")) {
            // listFiles returns null for a plain file or a missing path. The loop condition then
            // adds no rows, so the caller gets an empty cursor. The order of the children follows
            // listFiles, which sets none.
            File[] children = file(documentId).listFiles();
            for (int i = 0; children != null && i < children.length; i++) {
                // A child's id is the parent id plus "/" plus its name. For example "root" and
                // "notes.txt" give "root/notes.txt", which file() maps back to root/notes.txt.
                addRow(cursor, documentId + "/" + children[i].getName());
            }
        } else {
            addRow(cursor, documentId);
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        // Flags are 0, so no row offers write, delete or rename. A missing file still gets a row
        // with size 0 and last-modified 0, since File returns 0 for both.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_FLAGS, 0).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public String getType(Uri uri) {
        return file(DocumentsContract.getDocumentId(uri)).isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded. There is no state to prepare, because
        // `root` is set from outside.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
