package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local database: each user's My Courses list as the server last sent it (with the
 * progress made since), the books a user has downloaded, and the stored rows of a book.
 */
public class GalridexDbUtility extends SQLiteOpenHelper {

    private static final String DB_NAME = "galridex.db";
    private static final int DB_VERSION = 1;
    private static GalridexDbUtility sInstance;
    private final Context mAppContext;

    private GalridexDbUtility(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        mAppContext = appContext;
    }

    /** One helper per application; a new application (e.g. after a restart) gets its own. */
    private static synchronized SQLiteDatabase db(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != appContext) {
            if (sInstance != null) {
                sInstance.close();
            }
            sInstance = new GalridexDbUtility(appContext);
        }
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE my_courses (user_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE downloaded_books (user_id TEXT NOT NULL, book_id TEXT NOT NULL, PRIMARY KEY (user_id, book_id))");
        db.execSQL("CREATE TABLE book_data (id TEXT PRIMARY KEY, content TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The cached My Courses response of the user, or "" when there is none. */
    public static String getMyCoursesJsonFromDb(String userId, Context context) {
        try (Cursor cursor = db(context).rawQuery("SELECT json FROM my_courses WHERE user_id = ?", new String[]{userId})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static void insertUpdateMyCoursesTable(String userId, Context context, String json) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("json", json);
        db(context).insertWithOnConflict("my_courses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Writes a course's progress into the user's cached list. */
    public static void updateCourseProgress(Context context, String userId, String courseId, int progress) throws JSONException {
        String json = getMyCoursesJsonFromDb(userId, context);
        if (json.isEmpty()) {
            return;
        }
        JSONObject response = new JSONObject(json);
        JSONArray courses = response.getJSONObject("data").getJSONArray("data");
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).optString("_id").equals(courseId)) {
                courses.getJSONObject(i).put("progress", progress);
                insertUpdateMyCoursesTable(userId, context, response.toString());
                return;
            }
        }
    }

    public static ArrayList<String> getDownloadedBookListByUserId(String userId, Context context) {
        ArrayList<String> books = new ArrayList<>();
        try (Cursor cursor = db(context).rawQuery("SELECT book_id FROM downloaded_books WHERE user_id = ?", new String[]{userId})) {
            while (cursor.moveToNext()) {
                books.add(cursor.getString(0));
            }
        }
        return books;
    }

    /** A book's table of contents row ("<bookId>_toc"), or "" when it isn't stored. */
    public static String loadBookTocFromDb(String bookId, Context context) {
        try (Cursor cursor = db(context).rawQuery("SELECT content FROM book_data WHERE id = ?", new String[]{bookId + "_toc"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public static void deleteBookDataRow(String rowId, Context context) {
        db(context).delete("book_data", "id = ?", new String[]{rowId});
    }
}
