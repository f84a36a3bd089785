/*
 * Stores the user's login session, the organisation's configuration, download lists, reading and
 * course analytics, course progress reports and course validity times in one SharedPreferences
 * file. Most values are flat strings, comma-joined ID lists or JSON text that each method
 * re-parses, changes and writes back in full. The course progress methods read a course's report
 * with getCourseReportJsonObjByCourseId, change it, and store it again through
 * saveCourseReportJsonArray, so they do nothing until a report entry for that course exists.
 * Organisation lookups parse the stored organisation JSON into an in-memory "response" object on
 * first use. logoutUser clears session keys, posts sign-out requests on a background task and
 * opens a login or organisation-switch screen.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SwitchOrgActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, built by getInstance. All writes share the single Editor held in the
 * editor field, so a commit() in any method also writes every put still pending from earlier calls
 * on that editor, not only its own. Every commit here is synchronous and runs on the calling
 * thread.
 */
public class SessionUtility {

    // Shared Preferences reference
    SharedPreferences pref;

    // Editor reference for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Shared pref mode
    int PRIVATE_MODE = 0;

    /**
     * The shared instance. It is created by the first getInstance call and kept for the life of
     * the process.
     */
    private static SessionUtility sSharedPrefs;

    /**
     * Cache of the "response" object inside the stored organisation JSON. saveOrganization sets
     * it, and the org lookups fill it lazily from KEY_ORG_JSON. It is never cleared here, so after
     * a new organisation is saved it reflects only what saveOrganization assigned.
     */
    private JSONObject orgResponseJson;

    // Shared preferences file name constants
    private static final String PREF_NAME = "specialtechno";
    /**
     * Flag keys that are read back only as booleans. IS_LOGIN is what isLoggedIn and
     * getUserNotificationCount check.
     */
    private static final String IS_FIRST_LOGIN = "Is_first_logged_in",
            IS_LOGIN = "Is_logged_in";

    // Session data keys
    public static final String KEY_EMAIL = "email",
            KEY_PASSWORD = "password",
            KEY_AUTH_TOCKEN = "session_auth_tocken",
            KEY_SSO_TOKEN = "sso_token",
            KEY_USER_ID = "user_id",
            KEY_ORGANISATION_ID = "organisation_id",
            KEY_UTM_SOURCE = "utm_source",
            KEY_USER_DEFAULT_LANG = "user_default_lang";

    /**
     * The string values are the keys written to disk, and some differ from their constant names:
     * KEY_ORG_CURRENCY_SYMBOL is stored as "organisation_currency_code" and KEY_ORG_CURRENCY_CODE
     * as "organisation_country_code". Changing a string value leaves values saved under the old
     * key unread.
     */
    private static final String KEY_PHONE = "phone",
            KEY_EMAIL_2 = "email_2",
            KEY_ORG_NAME = "organisation_name",
            KEY_ORG_JSON = "organisation_json",
            KEY_APP_VERSION = "app_version",
            KEY_REFER_CODE = "refer_code",
            KEY_DOWNLOADED_BOOKS_ID_LIST = "downloaded_books_id_list",
            KEY_DOWNLOADED_COURSES_ID_LIST = "downloaded_courses_id_list",
            KEY_DOWNLOADED_BOOKS_ID_COUNT = "downloaded_books_id_count",
            KEY_DOWNLOADED_COURSES_ID_COUNT = "downloaded_courses_id_count",
            KEY_ARCHIVED_COURSES_ID_LIST = "archived_courses_id_list",
            KEY_NOTIFICATION_COUNT = "notification_count",
            KEY_RECENT_BOOKS = "recent_books",
            KEY_DOWNLOADED_BOOKS_BASE_PATH = "downloaded_books_base_path",
            KEY_SD_CARD_COURSE_BASE_PATH = "sd_card_course_path",
            KEY_READER_SETTINGS = "reader_settings",
            KEY_LAST_READ_LOCATION_ONLINE = "last_read_location_online",
            KEY_LAST_READ_LOCATION_OFFLINE = "last_read_location_offline",
            KEY_READ_ANALYTICS_JSON_ARRAY = "read_analytics_json_array",
            KEY_FCM_PUSH_TOKEN = "fcm_push_token",
            KEY_PENDING_DOWNLOAD_ID = "pending_download_id",
            KEY_LIVE_CLASS_DOWNLOAD_JSON = "live_class_download_json",
            KEY_USER_JSON = "user_json",
            KEY_COURSE_REPORT_JSON_ARRAY = "course_report_json_array",
            KEY_IS_NEW_DOWNLOAD_PATH = "new_download_path",
            KEY_ORG_PAYMENT_GATEWAY = "organisation_payment_gateway",
            KEY_ORG_CURRENCY_SYMBOL = "organisation_currency_code",
            KEY_ORG_CURRENCY_CODE = "organisation_country_code",
            KEY_COURSE_ANALYTICS_JSON_ARRAY = "course_analytics_json_array",
            KEY_COURSE_VALIDITY_JSON = "course_validity_json",
            IS_NEWS_UPDATE = "is_news_update",
            IS_REFERRAL_MARKETING = "is_referral_marketing",
            IS_WALLET = "is_wallet",
            IS_USER_GUIDE_SHOWN_ON_STORE = "is_user_guide_shown_on_store",
            IS_USER_GUIDE_SHOWN_ON_READER = "is_user_guide_shown_on_reader",
            IS_USER_GUIDE_SHOWN_ON_COURSE = "is_user_guide_shown_on_course",
            IS_PUBLISHER_STORE = "is_publisher_store",
            KEY_ORG_ALIAS = "organisation_alias",
            KEY_REFERRAL_AFFILIATE = "affiliate_json",
            KEY_ORG_TYPE = "organisation_type",
            KEY_LAST_OPENED = "last_opened_date",
            KEY_INSTITUTE_LOGIN_PUB_ID = "institute_login_pub_id",
            KEY_GALRIDEX_APP_ORG_DOMAIN = "galridex_app_org_domain",
            KEY_DEVICE_INTIGRITY_FLAG = "device_intigrity_flag",
            KEY_USER_ORGS = "user_orgs",
            KEY_IS_PENDING_DOWNLOAD = "is_pending_download",
            KEY_DEFAULT_DOWNLOAD_QUALITY = "default_download_quality",
            KEY_DOWNLOADED_VIDEO_ID_LIST = "downloaded_video_id_list",
            KEY_IS_MULTI_CURRENCY_SUPPORT = "is_multi_currency_support",
            KEY_IS_COUNTRY_CODE_REQUIRED = "is_default_country_code",
            KEY_COUNTRY_CODE = "country_code",
            KEY_LAST_SYNCED = "last_synced_date",
            KEY_ARCHIVED_COURSE_FLAG = "archived_course_flag",
            KEY_DEVICE_ID = "user_device_id";

    /**
     * Private so that the only way to get an instance is getInstance. It opens the preferences
     * file and one Editor that every later write reuses.
     */
    private SessionUtility(Context context) {
        this._context = context;

        // PRIVATE_MODE is 0, the value of Context.MODE_PRIVATE, so the file is readable only by
        // this app.
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * The context is used only on the first call. Passing its application context means the
     * singleton never keeps the caller's Activity alive, and the same instance is returned to
     * every later caller.
     */
    public static SessionUtility getInstance(Context context) {
        if (sSharedPrefs == null)
            sSharedPrefs = new SessionUtility(context.getApplicationContext());
        return sSharedPrefs;
    }

    /**
     * Keeps the last-opened time as a decimal millisecond string and reports whether it advanced.
     * Example: stored "1000" and current time 1500 writes "1500" and returns true. If the clock
     * reads 900, nothing is written and false is returned. A stored value that is not a number
     * makes Long.parseLong throw NumberFormatException to the caller.
     */
    public boolean saveLastOpenedTime() {
        String lastOpened = pref.getString(KEY_LAST_OPENED, "");
        long s = System.currentTimeMillis();
        if (lastOpened.isEmpty()) {
            editor.putString(KEY_LAST_OPENED, "" + s);
            editor.commit();
            return true;
        } else {
            if (s > Long.parseLong(lastOpened)) {
                editor.putString(KEY_LAST_OPENED, "" + s);
                editor.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as saveLastOpenedTime but for the course sync time, with no result. The stored
     * value only moves forward, unless the key is empty.
     */
    public void saveCourseSyncTime() {
        String lastSynced = pref.getString(KEY_LAST_SYNCED, "");
        long s = System.currentTimeMillis();
        if (lastSynced.isEmpty()) {
            editor.putString(KEY_LAST_SYNCED, "" + s);
            editor.commit();
        } else {
            if (s > Long.parseLong(lastSynced)) {
                editor.putString(KEY_LAST_SYNCED, "" + s);
                editor.commit();
            }
        }
    }

    /**
     * Returns the raw millisecond string, or "" before the first sync.
     */
    public String getCourseSyncTime() {
        return pref.getString(KEY_LAST_SYNCED, "");
    }

    /**
     * Returns the recent-books JSON array text only when its first entry's user_id matches the
     * current user. When a user ID is set and the array is empty or belongs to someone else, the
     * key is cleared and "" is returned. With no current user ID, the stored text is returned
     * unchecked. Malformed JSON throws JSONException to the caller.
     */
    public String getRecentBooks() throws JSONException {
        String recentBooks = pref.getString(KEY_RECENT_BOOKS, "");
        if (recentBooks.length() > 0) {
            JSONArray jsonArray = new JSONArray(recentBooks);
            String userId = ApplicationLevel.getInstance().getUserId_2();
            if (null != userId && userId.length() > 0) {
                if (jsonArray.length() > 0) {
                    if (jsonArray.getJSONObject(0).getString("user_id").equals(userId)) {
                        return recentBooks;
                    }
                }
                editor.putString(KEY_RECENT_BOOKS, "");
                editor.commit();
                return "";
            }
        }
        return recentBooks;
    }

    /**
     * Stores the validity time in the course report's timeRemaining field. Missing reports are
     * skipped. The entry is rebuilt from course_id and report only, so saving it drops any
     * IS_REPORT_UPDATED key the old entry carried.
     */
    private void updateTimeRemainingInCourseReport(String courseId, int timeRemaining) {
        try {
            JSONObject ret = getCourseReportJsonObjByCourseId(courseId);
            if (ret == null) {
                return;
            }
            ret.put("timeRemaining", timeRemaining);
            JSONObject object = new JSONObject();
            object.put("course_id", courseId).put("report", ret);
            saveCourseReportJsonArray(courseId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds duration to the item's androidTime in the course report. The report's courseItems may
     * be an object keyed by item ID or an array of objects with an "id", and both layouts are
     * handled. Example: androidTime 30 plus duration 15 stores 45. A new item starts at duration,
     * cast to int. The saved entry is always marked IS_REPORT_UPDATED true. Nothing happens when
     * there is no report for the course.
     */
    public void updateCourseProgress(String courseId, String itemId, long duration) {
        try {
            JSONObject ret = getCourseReportJsonObjByCourseId(courseId);
            if (ret == null) {
                return;
            }
            // No items yet: start the keyed-object layout, which is the form every later update of
            // this report then takes.
            if (!ret.has("courseItems")) {
                JSONObject array = new JSONObject();
                array.put(itemId, getItemReportObj(itemId, (int) duration, false, 0));
                ret.put("courseItems", array);
            } else if (ret.get("courseItems") instanceof JSONArray) {
                JSONArray arr = ret.getJSONArray("courseItems");
                boolean isFound = false;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    if (object.getString("id").equals(itemId)) {
                        isFound = true;
                        if (object.has("androidTime")) {
                            long androidTime = object.getLong("androidTime");
                            androidTime = androidTime + duration;
                            object.put("androidTime", androidTime);
                        } else {
                            object.put("androidTime", duration);
                        }
                        break;
                    }
                }
                if (!isFound) {
                    JSONObject object = getItemReportObj(itemId, (int) duration, false, 0);
                    arr.put(object);
                }
                ret.put("courseItems", arr);
            } else {
                // Keyed-object layout: the item is found directly by its ID.
                JSONObject object = ret.getJSONObject("courseItems");
                if (object.has(itemId)) {
                    JSONObject itemObj = object.getJSONObject(itemId);
                    if (itemObj.has("androidTime")) {
                        long androidTime = itemObj.getLong("androidTime");
                        androidTime = androidTime + duration;
                        itemObj.put("androidTime", androidTime);
                    } else {
                        itemObj.put("androidTime", duration);
                    }
                } else {
                    JSONObject itemObject = getItemReportObj(itemId, (int) duration, false, 0);
                    object.put(itemId, itemObject);
                }
                ret.put("courseItems", object);
            }

            // The whole entry is rebuilt and replaces the course's element in the stored array.
            JSONObject object = new JSONObject();
            object.put("course_id", courseId).put("report", ret).put("IS_REPORT_UPDATED", true);
            saveCourseReportJsonArray(courseId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like updateCourseProgress, but t is added to androidTime and s overwrites seekTime. The
     * saved IS_REPORT_UPDATED is false in one case only: the array layout when the item was not
     * found and has just been appended. Every other path sets it true.
     */
    public void updateCourseVideoReport(String courseId, String itemId, long s, int t) {
        try {
            boolean _isUpdated = false;
            JSONObject ret = getCourseReportJsonObjByCourseId(courseId);
            if (ret == null) {
                return;
            }
            if (!ret.has("courseItems")) {
                JSONObject array = new JSONObject();
                array.put(itemId, getItemReportObj(itemId, t, false, s));
                ret.put("courseItems", array);
                _isUpdated = true;
            } else if (ret.get("courseItems") instanceof JSONArray) {
                JSONArray arr = ret.getJSONArray("courseItems");
                boolean isFound = false;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    if (object.getString("id").equals(itemId)) {
                        isFound = true;
                        if (object.has("androidTime")) {
                            long androidTime = object.getLong("androidTime");
                            androidTime = androidTime + t;
                            object.put("androidTime", androidTime);
                        } else {
                            object.put("androidTime", t);
                        }
                        object.put("seekTime", s);
                        _isUpdated = true;
                        break;
                    }
                }
                if (!isFound) {
                    JSONObject object = getItemReportObj(itemId, t, false, s);
                    arr.put(object);
                }
                ret.put("courseItems", arr);
            } else {
                JSONObject object = ret.getJSONObject("courseItems");
                // An existing keyed item gets its time added and its seek position replaced. A
                // missing one is created with time t and seek s.
                if (object.has(itemId)) {
                    JSONObject itemObj = object.getJSONObject(itemId);
                    if (itemObj.has("androidTime")) {
                        long androidTime = itemObj.getLong("androidTime");
                        androidTime = androidTime + t;
                        itemObj.put("androidTime", androidTime);
                    } else {
                        itemObj.put("androidTime", t);
                    }
                    itemObj.put("seekTime", s);
                    ret.put("courseItems", object);
                } else {
                    JSONObject itemObject = getItemReportObj(itemId, t, false, s);
                    object.put(itemId, itemObject);
                }
                _isUpdated = true;
            }

            JSONObject object = new JSONObject();
            object.put("course_id", courseId).put("report", ret).put("IS_REPORT_UPDATED", _isUpdated);
            saveCourseReportJsonArray(courseId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the item completed with time 0 and IS_REPORT_UPDATED false.
     */
    public void enableCourseItem(String courseId, String itemId) {
        enableCourseItem(courseId, itemId, 0, false);
    }

    /**
     * Sets completed=true on the item, creating it with the given time if it is absent. Only the
     * array layout recomputes "progress"; the keyed-object layout leaves progress as it was. An
     * array element without a "completed" boolean makes getBoolean throw, and then the whole
     * update is logged and skipped.
     */
    public void enableCourseItem(String courseId, String itemId, int time, boolean _isUpdated) {

        try {
            JSONObject ret = getCourseReportJsonObjByCourseId(courseId);
            if (ret == null) {
                return;
            }
            if (!ret.has("courseItems")) {
                JSONObject array = new JSONObject();
                array.put(itemId, getItemReportObj(itemId, time, true, 0));
                ret.put("courseItems", array);
            } else if (ret.get("courseItems") instanceof JSONArray) {
                JSONArray arr = ret.getJSONArray("courseItems");
                boolean isFound = false;
                int completed = 0;
                // Marks every element whose id matches, and in the same pass counts all completed
                // elements, including the one just marked.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject object = arr.getJSONObject(i);
                    if (object.getString("id").equals(itemId)) {
                        arr.getJSONObject(i).put("completed", true);
                        isFound = true;
                    }
                    if (arr.getJSONObject(i).getBoolean("completed")) {
                        completed++;
                    }
                }
                // The appended item is already completed, so it is counted here, after the loop
                // has run.
                if (!isFound) {
                    JSONObject object = getItemReportObj(itemId, time, true, 0);
                    arr.put(object);
                    completed++;
                }
                ret.put("courseItems", arr);
                // Integer percentage over all items. Example: 3 items with 2 completed gives 200/3
                // = 66. The array holds at least one element at this point, so the divisor is
                // never zero.
                ret.put("progress", (completed * 100) / arr.length());

            } else {
                JSONObject object = ret.getJSONObject("courseItems");
                if (object.has(itemId)) {
                    JSONObject itemObject = object.getJSONObject(itemId);
                    itemObject.put("completed", true);
                } else {
                    JSONObject itemObject = getItemReportObj(itemId, time, true, 0);
                    object.put(itemId, itemObject);
                }
            }

            JSONObject object = new JSONObject();
            object.put("course_id", courseId).put("report", ret).put("IS_REPORT_UPDATED", _isUpdated);
            saveCourseReportJsonArray(courseId, object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new item record with id, androidTime, completed and seekTime. Every creation path
     * in the report methods uses this shape.
     */
    private JSONObject getItemReportObj(String itemId, int time, boolean isCompleted, long s) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", itemId)
                .put("androidTime", time)
                .put("completed", isCompleted)
                .put("seekTime", s);
        return object;
    }

    /**
     * Returns the item's totalTime plus androidTime, each counting as 0 when missing. Example:
     * totalTime 120 and androidTime 30 return 150. It returns 0 when there is no report, when
     * courseItems is missing, or when the keyed layout lacks the item, because the thrown
     * JSONException is caught before anything is added.
     */
    public int getVideoTimeSpent(String courseId, String itemId) {
        int total = 0;
        try {
            JSONObject obj = getCourseReportJsonObjByCourseId(courseId);
            if (obj == null) {
                return 0;
            }
            if (obj.get("courseItems") instanceof JSONArray) {

                JSONArray array = obj.getJSONArray("courseItems");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("id").equals(itemId)) {
                        total += object.optInt("totalTime", 0);
                        total += object.optInt("androidTime", 0);
                        break;
                    }
                }
            } else {
                JSONObject object = obj.getJSONObject("courseItems");
                JSONObject itemObject = object.getJSONObject(itemId);
                total += itemObject.optInt("totalTime", 0);
                total += itemObject.optInt("androidTime", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return total;
    }

    /**
     * Upsert by course_id: the first element with a matching course_id is replaced entirely by
     * obj, otherwise obj is appended. An empty key starts a new one-element array. Elements
     * without course_id make getString throw, and then nothing is saved.
     */
    public void saveCourseReportJsonArray(String courseId, JSONObject obj) {
        try {
            String json = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
            JSONArray array;
            if (json.length() > 0) {
                array = new JSONArray(json);
                boolean isFound = false;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("course_id").equals(courseId)) {
                        isFound = true;
                        array.put(i, obj);
                        break;
                    }
                }
                if (!isFound) {
                    array.put(obj);
                }
            } else {
                array = new JSONArray();
                array.put(obj);
            }
            editor.putString(KEY_COURSE_REPORT_JSON_ARRAY, array.toString());
            editor.commit();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when nothing is stored and when the text does not parse, so callers cannot
     * tell those cases apart.
     */
    public JSONArray getCourseReportJsonArray() {
        String s = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the "report" object of the first entry matching courseId, or null. The object comes
     * from a fresh parse, so changes to it are kept only if written back through
     * saveCourseReportJsonArray.
     */
    public JSONObject getCourseReportJsonObjByCourseId(String courseId) {
        String s = pref.getString(KEY_COURSE_REPORT_JSON_ARRAY, "");
        if (s.isEmpty()) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray(s);
            if (arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.getJSONObject(i).getString("course_id").equals(courseId)) {
                        return arr.getJSONObject(i).getJSONObject("report");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends to a comma-joined ID list without checking for duplicates, so adding the same ID
     * twice stores it twice.
     */
    public void addDownloadedVideoIdList(String itemId) {
        String downloadList = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
        if (!downloadList.isEmpty()) {
            downloadList = downloadList + "," + itemId;
        } else {
            downloadList = itemId;
        }
        editor.putString(KEY_DOWNLOADED_VIDEO_ID_LIST, downloadList);
        editor.commit();
    }

    /**
     * Removal works on the joined text. ",id" is removed wherever it occurs; if that pattern is
     * absent, the bare ID is removed and a leading comma is trimmed. Example: "a,b,c" minus "b"
     * gives "a,c". "a,b,c" minus "a" gives ",b,c", which is trimmed to "b,c".
     */
    public void removeVideoFromDownloadedVideoIdList(String itemId) {
        String downloadList = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
        if (downloadList.contains("," + itemId)) {
            downloadList = downloadList.replace("," + itemId, "");
        } else {
            downloadList = downloadList.replace(itemId, "");
        }
        if (downloadList.length() > 0) {
            if (downloadList.charAt(0) == ',') {
                downloadList = downloadList.substring(1);
            }
        }
        editor.putString(KEY_DOWNLOADED_VIDEO_ID_LIST, downloadList);
        editor.commit();
    }

    /**
     * Checks with String.contains on the whole comma-joined text, not by comparing separate IDs.
     */
    public boolean checkVideoInDownloadedVideoIdList(String videoId) {
        String downloadList = pref.getString(KEY_DOWNLOADED_VIDEO_ID_LIST, "");
        if (downloadList.contains(videoId)) {
            return true;
        }
        return false;
    }

    public String getReadAnalyticsJson() {
        return pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
    }

    /**
     * Empties the read-analytics array. Later start calls then begin a new one.
     */
    public void clearReadAnalyticsData() {
        editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
        editor.commit();
    }

    public String getGalridexAppOrgDomain() {
        return pref.getString(KEY_GALRIDEX_APP_ORG_DOMAIN, "");
    }

    public void setGalridexAppOrgDomain(String domain) {
        editor.putString(KEY_GALRIDEX_APP_ORG_DOMAIN, domain);
        editor.commit();
    }

    public String getUserOrgs() {
        return pref.getString(KEY_USER_ORGS, "");
    }

    public void setUserOrgs(String userOrgs) {
        editor.putString(KEY_USER_ORGS, userOrgs);
        editor.commit();
    }

    /**
     * Closes the first session for existId whose time is still "0", storing its elapsed whole
     * seconds and the title. Example: date 1000000 and now 1065500 give 65500 ms, which stores
     * "65". Under one second, the method returns without saving. getString turns the numeric date
     * into text before it is parsed.
     */
    public void stopReadAnalyticsSession(String existId, String bookTitle) {
        try {
            String rAnalytics = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
            if (rAnalytics.length() > 0) {
                JSONArray array = new JSONArray(rAnalytics);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("existId").equals(existId) && object.getString("time").equals("0")) {
                        long time = System.currentTimeMillis() - Long.parseLong(object.getString("date"));
                        time = time / 1000;    //in seconds
                        if (time <= 0) {
                            return;
                        }
                        object.put("time", "" + time);
                        object.put("bookTitle", bookTitle);
                        array.put(i, object);
                        break;
                    }
                }
                // The array is rewritten even when no open session matched, which leaves its
                // content unchanged.
                editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, array.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a new session with its start time in "date" and time "0", the marker that
     * stopReadAnalyticsSession looks for. Each call appends, so repeated starts leave several open
     * entries.
     */
    public void startReadAnalyticsSession(String existId, String bookTitle) {
        try {
            JSONArray array;
            JSONObject object = new JSONObject();
            object.put("date", System.currentTimeMillis());
            object.put("existId", existId);
            object.put("bookTitle", bookTitle);
            object.put("time", "0");
            String rAnalytics = pref.getString(KEY_READ_ANALYTICS_JSON_ARRAY, "");
            if (rAnalytics.length() > 0) {
                array = new JSONArray(rAnalytics);
                array.put(object);
            } else {
                array = new JSONArray();
                array.put(object);
            }
            editor.putString(KEY_READ_ANALYTICS_JSON_ARRAY, array.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most one entry per course per day, keyed "courseId-" plus the date formatted
     * dd-MM-yyyy. If that key already exists the method returns. Stored text that starts with "["
     * is treated as the array form and replaced by a new object that holds only today's entry.
     */
    public void startCourseAnalyticsSession(String courseId, String courseTitle, boolean isOffline) {
        String dateStr = Utility.getDateFromTimeInMillies(System.currentTimeMillis(), "dd-MM-yyyy");
        dateStr = courseId + "-" + dateStr;
        try {
            JSONObject object;
            String cAnalytics = pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
            if (!cAnalytics.isEmpty() && cAnalytics.startsWith("[")) {
                object = new JSONObject();
            } else {
                if (cAnalytics.isEmpty()) {
                    object = new JSONObject();
                } else {
                    object = new JSONObject(cAnalytics);
                }
                if (object.has(dateStr)) {
                    return;
                }
            }
            JSONObject object1 = new JSONObject();
            object1.put("date", System.currentTimeMillis());
            object1.put("courseId", courseId);
            object1.put("courseTitle", courseTitle);
            object1.put("time", 0);
            object1.put("isOffline", isOffline);
            object.put(dateStr, object1);
            editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, object.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds time to today's entry for the course and copies its validity value from
     * getTimeRemaining as a string. The key uses the date at call time, so after the date changes
     * an update finds no entry until startCourseAnalyticsSession runs again. Empty or array-form
     * stored text fails to parse and is only logged.
     */
    public void updateCourseAnalyticsSessionTime(String courseId, long time) {
        String dateStr = Utility.getDateFromTimeInMillies(System.currentTimeMillis(), "dd-MM-yyyy");
        dateStr = courseId + "-" + dateStr;
        try {
            String cAnalytics = pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
            JSONObject object = new JSONObject(cAnalytics);
            if (object.has(dateStr)) {
                JSONObject object1 = object.getJSONObject(dateStr);
                if (object1.getString("courseId").equals(courseId)) {
                    Integer timeRemaining = getTimeRemaining(courseId);
                    if (timeRemaining != null) {
                        object1.put("timeRemaining", "" + timeRemaining);
                    }
                    long timeSpent = object1.getLong("time");
                    timeSpent += time;
                    object1.put("time", timeSpent);
                    object.put(dateStr, object1);
                    editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, object.toString());
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCourseAnalyticsJson() {
        return pref.getString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
    }

    public void clearCourseAnalyticsData() {
        editor.putString(KEY_COURSE_ANALYTICS_JSON_ARRAY, "");
        editor.commit();
    }

    /**
     * Removes every course's validity value at once.
     */
    public void clearCourseValidityJson() {
        editor.putString(KEY_COURSE_VALIDITY_JSON, "");
        editor.commit();
    }

    /**
     * Removes one course's validity value. The object is written back even when the course was
     * absent.
     */
    public void removeCourseFromValidityJson(String courseId) {
        String vString = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
        try {
            if (vString.length() > 0) {
                JSONObject object = new JSONObject(vString);
                if (object.has(courseId)) {
                    object.remove(courseId);
                }
                editor.putString(KEY_COURSE_VALIDITY_JSON, object.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored or the course is absent. A stored value that is not an
     * int becomes 0 through optInt.
     */
    public Integer getTimeRemaining(String courseId) {
        String vString = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
        try {
            if (vString.length() > 0) {
                JSONObject object = new JSONObject(vString);
                if (object.has(courseId)) {
                    return object.optInt(courseId);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores a per-course validity value. An existing value is replaced only when isAlways is set
     * or the new time is not larger. Example: stored 500 with time 300 updates and returns true;
     * time 800 without isAlways keeps 500 and returns false. The JSON is rewritten in every case,
     * but the course report is updated only on change.
     */
    public boolean updateValidityJson(String courseId, int time, boolean isAlways) {
        boolean isUpdated = false;
        try {
            JSONObject object;
            String vString = pref.getString(KEY_COURSE_VALIDITY_JSON, "");
            if (vString.length() > 0) {
                object = new JSONObject(vString);
                if (object.has(courseId)) {
                    int timeInMillies = object.getInt(courseId);
                    if (isAlways || time <= timeInMillies) {
                        object.put(courseId, time);
                        isUpdated = true;
                    }
                } else {
                    object.put(courseId, time);
                    isUpdated = true;
                }
            } else {
                object = new JSONObject();
                object.put(courseId, time);
                isUpdated = true;
            }

            editor.putString(KEY_COURSE_VALIDITY_JSON, object.toString());
            editor.commit();

            if (isUpdated) {
                updateTimeRemainingInCourseReport(courseId, time);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Puts bookId at the most recent position: any older entry for that book is dropped, the new
     * record is appended, and the list is sorted by the shared utility. Calling getRecentBooks
     * first clears a list that belongs to another user. No size limit is applied here.
     */
    public void saveRecentBooks(JSONObject jsonObject, String bookId, long time) throws JSONException {
        JSONObject object;
        JSONArray array;
        String recentBooks = getRecentBooks();
        object = new JSONObject();
        array = new JSONArray();
        if (recentBooks.length() > 0) {
            JSONArray jsonArray = new JSONArray(recentBooks);
            boolean isFound = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject savedBookObj = jsonArray.getJSONObject(i);
                if (savedBookObj.getString("book_id").equals(bookId)) {
                    isFound = true;
                } else {
                    array.put(savedBookObj);
                }
            }

            object.put("user_id", ApplicationLevel.getInstance().getUserId_2())
                    .put("book_id", bookId)
                    .put("book_json", jsonObject)
                    .put("time_stamp", time);
            // When the book was not found, the copied array already holds every element, so the
            // original array is used in its place.
            if (!isFound) {
                array = jsonArray;
            }
            array.put(object);
            array = Utility.sortJsonArrayOnCreatedDate(array);
        } else {
            object.put("user_id", ApplicationLevel.getInstance().getUserId_2())
                    .put("book_id", bookId)
                    .put("book_json", jsonObject)
                    .put("time_stamp", time);
            array.put(object);
        }

        editor.putString(KEY_RECENT_BOOKS, array.toString());
        editor.commit();
    }

    /**
     * Sets the first-login flag that isFirstTime returns. resetAppSession and
     * clearUserDetailsOnSwitchOrg set it false again.
     */
    public void createAppSession() {
        //first login
        editor.putBoolean(IS_FIRST_LOGIN, true);
        editor.commit();
    }

    public void resetAppSession() {
        //first login
        editor.putBoolean(IS_FIRST_LOGIN, false);
        editor.commit();
    }

    /**
     * Only ever set to true here. Neither logout path shown resets it.
     */
    public void setDeviceIntigrityFlag() {
        editor.putBoolean(KEY_DEVICE_INTIGRITY_FLAG, true);
        editor.commit();
    }

    public boolean getDeviceIntigrityFlag() {
        return pref.getBoolean(KEY_DEVICE_INTIGRITY_FLAG, false);
    }

    public void updateUserGuideFlagForStore(boolean b) {
        editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, b);
        editor.commit();
    }

    public void updateUserGuideFlagForReader(boolean b) {
        editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_READER, b);
        editor.commit();
    }

    public void updateUserGuideFlagForCoursePlayer(boolean b) {
        editor.putBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, b);
        editor.commit();
    }

    /**
     * Merges into the stored user JSON only the fields of jsonStr whose values are Strings.
     * Numbers, booleans and nested objects are ignored, and fields missing from jsonStr are kept.
     * An empty stored user fails to parse and throws JSONException before anything is written.
     */
    public void saveUserDataInPrefs(String jsonStr) throws JSONException {
        JSONObject oldUserObj = new JSONObject(getUser());
        JSONObject object = new JSONObject(jsonStr);
        Iterator<String> iterator = object.keys();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (object.get(key) instanceof String) {
                oldUserObj.put(key, object.get(key));
            }
        }
        saveUserInPrefs(oldUserObj.toString());
    }

    /**
     * Replaces the whole stored user JSON with no merging.
     */
    public void saveUserInPrefs(String jsonStr) {
        editor.putString(KEY_USER_JSON, jsonStr);
        editor.commit();
    }

    public void saveEmailId2(String emailId2) {
        editor.putString(KEY_EMAIL_2, emailId2);
        editor.commit();
    }

    /**
     * Prefixes the second email with the org alias and a hyphen, only once. Example: alias "abc"
     * and "x@y" become "abc-x@y"; a second call sees the prefix and returns. An empty value is
     * left empty.
     */
    public void updateEmailId2() {
        String e2 = pref.getString(KEY_EMAIL_2, "");
        if (e2.isEmpty()) {
            return;
        }
        String alias = getOrgAlias() + "-";
        if (e2.startsWith(alias)) {
            return;
        }
        e2 = alias + e2;
        editor.putString(KEY_EMAIL_2, e2);
        editor.commit();
    }

    public String getEmailId2() {
        return pref.getString(KEY_EMAIL_2, "");
    }

    public void saveSsoToken(String ssoToken) {
        editor.putString(KEY_SSO_TOKEN, ssoToken);
        editor.commit();
    }

    public String getSsoToken() {
        return pref.getString(KEY_SSO_TOKEN, "");
    }

    /**
     * Keeps a map from user ID to device ID. The first ID stored for a user is kept, and later
     * calls for that user do nothing. Without a current user ID nothing is stored.
     */
    public void saveDeviceIdInPrefs(String deviceId) throws JSONException {
        String userId = ApplicationLevel.getInstance().getUserId_2();
        if (userId == null || userId.equals("")) {
            return;
        }
        String deviceIds = pref.getString(KEY_DEVICE_ID, "");
        JSONObject object;
        if (deviceIds.length() > 0) {
            object = new JSONObject(deviceIds);
            if (object.has(userId)) {
                return;
            }
            object.put(userId, deviceId);
        } else {
            object = new JSONObject();
            object.put(userId, deviceId);
        }
        editor.putString(KEY_DEVICE_ID, object.toString());
        editor.commit();
    }

    /**
     * Looks up the device ID saved for the current user. It returns "" when none is stored, and
     * throws JSONException when the stored map is malformed.
     */
    public String getDeviceIdFromPrefs() throws JSONException {
        String userId = ApplicationLevel.getInstance().getUserId_2();
        String deviceIds = pref.getString(KEY_DEVICE_ID, "");
        if (deviceIds.isEmpty()) {
            return "";
        }
        JSONObject object = new JSONObject(deviceIds);
        if (object.has(userId)) {
            return object.getString(userId);
        }
        return "";
    }

    /**
     * Stored exactly as given. getLastReadLocationOnLine later reads it as a JSON object keyed by
     * book ID.
     */
    public void saveLastReadLoacationOnLineJson(String json) {
        editor.putString(KEY_LAST_READ_LOCATION_ONLINE, json);
        editor.commit();
    }

    /**
     * Adds or replaces this book's offline location in a JSON object keyed by book ID.
     */
    public void saveLastReadLoacationOffLineJson(String bookId, String next) throws JSONException {
        JSONObject object;
        String readLocation = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
        if (readLocation.length() > 0) {
            object = new JSONObject(readLocation);
        } else {
            object = new JSONObject();
        }
        object.put(bookId, next);
        editor.putString(KEY_LAST_READ_LOCATION_OFFLINE, object.toString());
        editor.commit();
    }

    /**
     * Returns "" when nothing is stored or the book has no entry. Malformed text throws
     * JSONException.
     */
    public String getLastReadLocationOnLine(String bookId) throws JSONException {
        String readLocation = pref.getString(KEY_LAST_READ_LOCATION_ONLINE, "");
        if (readLocation.length() > 0) {
            JSONObject object = new JSONObject(readLocation);
            return object.optString(bookId, "");
        }
        return "";
    }

    public String getLastReadLocationOffLine(String bookId) throws JSONException {
        String readLocation = pref.getString(KEY_LAST_READ_LOCATION_OFFLINE, "");
        if (readLocation.length() > 0) {
            JSONObject object = new JSONObject(readLocation);
            return object.optString(bookId, "");
        }
        return "";
    }

    public void saveReaderSettings(String json) {
        editor.putString(KEY_READER_SETTINGS, json);
        editor.commit();
    }

    public String getReaderSettings() {
        return pref.getString(KEY_READER_SETTINGS, "");
    }

    /**
     * syncDownloadBookListOnReLogin parses this value as JSON and reads its "book_id_exist" field.
     */
    public void savePendingDownloadId(String bookId) {
        editor.putString(KEY_PENDING_DOWNLOAD_ID, bookId);
        editor.commit();
    }

    public String getPendingDownloadId() {
        return pref.getString(KEY_PENDING_DOWNLOAD_ID, "");
    }

    /**
     * A boolean flag kept apart from the pending download ID above. The two are set independently.
     */
    public boolean isPendingDownloads() {
        return pref.getBoolean(KEY_IS_PENDING_DOWNLOAD, false);
    }

    public void setIsPendingDownloads(boolean b) {
        editor.putBoolean(KEY_IS_PENDING_DOWNLOAD, b);
        editor.commit();
    }

    public String getDefaultDownloadQuality() {
        return pref.getString(KEY_DEFAULT_DOWNLOAD_QUALITY, "");
    }

    public void setDefaultDownloadQuality(String mode) {
        editor.putString(KEY_DEFAULT_DOWNLOAD_QUALITY, mode);
        editor.commit();
    }

    public void saveLiveClassDownloadJson(String json) {
        editor.putString(KEY_LIVE_CLASS_DOWNLOAD_JSON, json);
        editor.commit();
    }

    public String getLiveClassDownloadJson() {
        return pref.getString(KEY_LIVE_CLASS_DOWNLOAD_JSON, "");
    }

    public void saveFcmPushToken(String token) {
        editor.putString(KEY_FCM_PUSH_TOKEN, token);
        editor.commit();
    }

    public String getFcmPushToken() {
        return pref.getString(KEY_FCM_PUSH_TOKEN, "");
    }

    /**
     * The count JSON is read below as an array of objects with "bookId" and a "deviceId" array.
     * deleteItemInBackground also replaces it with a server response.
     */
    public void saveBookDownloadCountJson(String json) {
        editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, json);
        editor.commit();
    }

    /**
     * Finds the first entry for bookId and takes its count from the size of its deviceId array. It
     * returns 0 when nothing is stored, no entry matches or parsing fails.
     */
    public int getBookDownloadCountByBookId(String bookId) {
        JSONObject bookObj;
        String bookCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
        if (bookCountJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bookCountJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    bookObj = jsonArray.getJSONObject(i);
                    if (bookObj.getString("bookId").equals(bookId)) {
                        return (byte) bookObj.getJSONArray("deviceId").length();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * True when the entry for bookId lists deviceId in its deviceId array. Parse failures return
     * whatever had been found before the exception.
     */
    public boolean isBookDownloadableByDeviceId(String bookId, String deviceId) {
        JSONObject bookObj;
        JSONArray deviceArray;
        boolean isDownloadable = false;
        String bookCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
        if (bookCountJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bookCountJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    bookObj = jsonArray.getJSONObject(i);
                    if (bookObj.getString("bookId").equals(bookId)) {
                        deviceArray = bookObj.getJSONArray("deviceId");
                        for (int j = 0; j < deviceArray.length(); j++) {
                            if (deviceArray.getString(j).equals(deviceId)) {
                                isDownloadable = true;
                                break;
                            }
                        }
                    }
                    // Stops scanning the remaining books once the device has been found under the
                    // matching one.
                    if (isDownloadable) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isDownloadable;
    }

    /**
     * Course counterpart of saveBookDownloadCountJson, using "courseId" entries.
     */
    public void saveCourseDownloadCountJson(String json) {
        editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, json);
        editor.commit();
    }

    /**
     * Same lookup as getBookDownloadCountByBookId, but keyed by "courseId" in the course count
     * JSON.
     */
    public int getCourseDownloadCountByCourseId(String courseId) {
        JSONObject courseObj;
        String courseCountJson = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
        if (courseCountJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(courseCountJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    courseObj = jsonArray.getJSONObject(i);
                    if (courseObj.getString("courseId").equals(courseId)) {
                        return (byte) courseObj.getJSONArray("deviceId").length();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Same device search as isBookDownloadableByDeviceId, on the course count JSON.
     */
    public boolean isCourseDownloadableByDeviceId(String courseId, String deviceId) {
        JSONObject courseObj;
        JSONArray deviceArray;
        boolean isDownloadable = false;
        String bookCountJson = pref.getString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
        if (bookCountJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bookCountJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    courseObj = jsonArray.getJSONObject(i);
                    if (courseObj.getString("courseId").equals(courseId)) {
                        deviceArray = courseObj.getJSONArray("deviceId");
                        for (int j = 0; j < deviceArray.length(); j++) {
                            if (deviceArray.getString(j).equals(deviceId)) {
                                isDownloadable = true;
                                break;
                            }
                        }
                    }
                    if (isDownloadable) {
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return isDownloadable;
    }

    /**
     * One-way flag: set true here and read by getArchiveCourseTooltipFlag, with no reset in this
     * class.
     */
    public void setArchiveCourseTooltipFlag() {
        editor.putBoolean(KEY_ARCHIVED_COURSE_FLAG, true);
        editor.commit();
    }

    public boolean getArchiveCourseTooltipFlag() {
        return pref.getBoolean(KEY_ARCHIVED_COURSE_FLAG, false);
    }

    /**
     * Keeps a JSON object that maps courseId to a comma-joined list of sub-course IDs. The
     * duplicate check uses String.contains on that list. Malformed stored JSON throws
     * JSONException to the caller.
     */
    public void addCourseToArchiveCourseList(String courseId, String subCourseId) throws JSONException {
        JSONObject object;
        String json = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
        if (json == null || json.isEmpty()) {
            object = new JSONObject();
            object.put(courseId, subCourseId);
            editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, object.toString());
            editor.commit();
        } else {
            object = new JSONObject(json);
            String json1 = object.optString(courseId, "");
            if (json1.contains(subCourseId)) {
                return;
            }
            if (!json1.isEmpty()) {
                json1 = json1 + "," + subCourseId;
            } else {
                json1 = subCourseId;
            }
            object.put(courseId, json1);
            editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, object.toString());
            editor.commit();
        }
    }

    /**
     * Stored text that does not start with "{" is cleared and "" is returned. This drops any value
     * kept in another format before the JSON object layout.
     */
    public String getArchivedCoursesIdList(String courseId) {
        String ret = "";
        String json = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
        if (json.isEmpty()) {
            return "";
        }
        if (json.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(json);
                ret = object.optString(courseId, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, "");
            editor.commit();
        }
        return ret;
    }

    /**
     * Uses the same text removal as removeVideoFromDownloadedVideoIdList, inside one course's
     * list. A course with no entry makes getString throw, and then nothing is changed.
     */
    public void removeCourseFromArchivedCoursesList(String courseId, String subCourseId) {
        JSONObject object;
        String json = pref.getString(KEY_ARCHIVED_COURSES_ID_LIST, "");
        if (json.isEmpty()) {
            return;
        }
        try {
            object = new JSONObject(json);
            json = object.getString(courseId);
            if (json.contains("," + subCourseId)) {
                json = json.replace("," + subCourseId, "");
            } else {
                json = json.replace(subCourseId, "");
            }
            if (json.length() > 0) {
                if (json.charAt(0) == ',') {
                    json = json.substring(1);
                }
            }
            object.put(courseId, json);
            editor.putString(KEY_ARCHIVED_COURSES_ID_LIST, object.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends courseId to the comma-joined list unless String.contains already finds it in the
     * text.
     */
    public void updateCourseDownLoadList(String courseId) {
        String downloadedCoursesIdList;
        downloadedCoursesIdList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
        if (downloadedCoursesIdList.contains(courseId)) {
            return;
        }
        if (downloadedCoursesIdList.length() > 0) {
            downloadedCoursesIdList = downloadedCoursesIdList + "," + courseId;
        } else {
            downloadedCoursesIdList = courseId;
        }
        editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, downloadedCoursesIdList);
        editor.commit();
    }

    public String getDownloadedCoursesIdList() {
        return pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
    }

    /**
     * Splits on commas, trimming the spaces around them, removes the first exact match and joins
     * the rest with plain commas. The list is rewritten only when the text contains courseId.
     * Example: "c1, c2,c3" minus "c2" gives "c1,c3".
     */
    public void removeCourseFromDownloadedCourseList(String courseId) {
        String downloadedCoursesIdList = pref.getString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
        if (downloadedCoursesIdList.length() > 0) {
            if (downloadedCoursesIdList.contains(courseId)) {
                List<String> formItemsList = new LinkedList<String>(Arrays.asList(downloadedCoursesIdList.split("\\s*,\\s*")));
                try {
                    formItemsList.remove(courseId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                StringBuilder sb = new StringBuilder();
                if (formItemsList.size() > 0) {
                    for (int i = 0; i < formItemsList.size(); i++) {
                        if (i == 0) {
                            sb.append(formItemsList.get(i));
                        } else {
                            sb.append(",").append(formItemsList.get(i));
                        }
                    }
                }
                editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, sb.toString());
                editor.commit();
            }
        }
    }

    /**
     * Null or empty paths are ignored. Before writing, an existing main path that starts with
     * "content" is copied into the SD-card key if that key is empty. pathId "sdcard" (any case)
     * then writes the SD-card key, otherwise the main key. In the sdcard case the later put
     * replaces the copied value in the same commit.
     */
    public void setDownloadedBooksBasePath(String path, String pathId) {
        if (null != path && !path.isEmpty()) {
            String oldPath = pref.getString(KEY_DOWNLOADED_BOOKS_BASE_PATH, "");
            if (!oldPath.isEmpty()) {
                if (oldPath.startsWith("content")) {
                    String oldPathCource = pref.getString(KEY_SD_CARD_COURSE_BASE_PATH, "");
                    if (oldPathCource.isEmpty()) {
                        editor.putString(KEY_SD_CARD_COURSE_BASE_PATH, oldPath);
                    }
                }
            }
            if(pathId.equalsIgnoreCase("sdcard")) {
                editor.putString(KEY_SD_CARD_COURSE_BASE_PATH, path);
            } else {
                editor.putString(KEY_DOWNLOADED_BOOKS_BASE_PATH, path);
            }
            editor.commit();
        }
    }

    /**
     * "sdcard" (any case) reads the SD-card path. Any other value, or an empty SD-card path, falls
     * back to the main downloaded-books path.
     */
    public String getDownloadedBooksBasePath(String pathText) {
        String path = null;
        if(pathText.equalsIgnoreCase("sdcard")) {
            path = pref.getString(KEY_SD_CARD_COURSE_BASE_PATH, "");
        }
        if(path == null || path.isEmpty()) {
            path = pref.getString(KEY_DOWNLOADED_BOOKS_BASE_PATH, "");
        }
        return path;
    }

    /**
     * Reconciles local downloads with the server's book count JSON after login. A server entry for
     * this device whose book exists locally is kept in the rebuilt list. One that is not local is
     * sent to deleteItemInBackground for removal on the server. Local books left unmatched have
     * their data deleted. The book in the pending download record is excluded from the local list
     * first, so it is neither kept nor deleted.
     */
    public void syncDownloadBookListOnReLogin(Context context, String userId) {
        String deviceId = Utility.getDeviceId(context);
        ArrayList<String> bookList = GalridexDbUtility.getDownloadedBookListByUserId(userId, context);
        String bookCountJson = pref.getString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
        boolean isUpdated = false;
        StringBuilder sb = new StringBuilder();
        if (bookList.size() > 0) {
            //remove pending book id from bookList
            String replaceText = "";
            String pendingDownloadId = getPendingDownloadId();
            if (pendingDownloadId.length() > 0) {
                try {
                    // A pending ID that does not parse as JSON with "book_id_exist" is logged, and
                    // then no book is excluded.
                    JSONObject obj = new JSONObject(pendingDownloadId);
                    replaceText = obj.getString("book_id_exist");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (replaceText.length() > 0) {
                    if (bookList.contains(replaceText)) {
                        bookList.remove(replaceText);
                    }
                }
            }
        }
        if (bookCountJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(bookCountJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject bookObj = jsonArray.getJSONObject(i);
                    String bookId = bookObj.getString("bookId");
                    JSONArray deviceArray = bookObj.getJSONArray("deviceId");
                    for (int j = 0; j < deviceArray.length(); j++) {
                        // An entry counts for this device when its deviceId array holds this
                        // device's ID or the literal ID written on this line.
                        if (deviceArray.getString(j).equals(deviceId) || deviceArray.getString(j).equals("02:00:00:00:00:00")) {
                            if (bookList.contains(bookId)) {
                                sb.append(",").append(bookId);
                                // The matched book is taken out of the local list so the cleanup
                                // loop below does not delete it.
                                bookList.remove(bookId);
                                isUpdated = true;
                            } else {
                                deleteItemInBackground(bookId, context, false);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //delete local downloaded books not available on server.
        if (bookList.size() > 0) {
            // Whatever is still here exists locally but had no server entry for this device.
            for (String dBookId : bookList) {
                removeBookData(dBookId, context);
            }
        }

        if (isUpdated) {
            // Every kept ID was added with a leading comma, so the first character is dropped.
            // Example: ",b1,b2" is stored as "b1,b2". With no match the list is stored empty.
            editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, sb.substring(1));
        } else {
            editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
        }
        editor.commit();
    }

    /**
     * Book counterpart of updateCourseDownLoadList, with the same contains-based duplicate check.
     */
    public void updateBookDownLoadList(String bookId) {
        String downloadedBooksIdList;
        downloadedBooksIdList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
        if (downloadedBooksIdList.contains(bookId)) {
            return;
        }
        if (downloadedBooksIdList.length() > 0) {
            downloadedBooksIdList = downloadedBooksIdList + "," + bookId;
        } else {
            downloadedBooksIdList = bookId;
        }
        editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, downloadedBooksIdList);
        editor.commit();
    }

    public String getDownloadedBookList() {
        return pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
    }

    /**
     * Same split, remove and join as removeCourseFromDownloadedCourseList, but without the
     * contains check first, so the list is rewritten on every call with a non-empty value.
     */
    public void removeBookFromDownloadedBookList(String bookId) {
        String downloadedBooksIdList = pref.getString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
        if (downloadedBooksIdList.length() > 0) {
            List<String> formItemsList = new LinkedList<String>(Arrays.asList(downloadedBooksIdList.split("\\s*,\\s*")));
            try {
                formItemsList.remove(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder();
            if (formItemsList.size() > 0) {
                for (int i = 0; i < formItemsList.size(); i++) {
                    if (i == 0) {
                        sb.append(formItemsList.get(i));
                    } else {
                        sb.append(",").append(formItemsList.get(i));
                    }
                }
            }

            editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, sb.toString());
            editor.commit();
        }
    }

    /**
     * Overwrites only the stored password key. The user JSON is left as it is.
     */
    public void changePaswword(String passwd) {
        editor.putString(KEY_PASSWORD, passwd);
        editor.commit();
    }

    public String getUser() {
        return pref.getString(KEY_USER_JSON, "");
    }

    public String getUtmSource() {
        return pref.getString(KEY_UTM_SOURCE, "");
    }

    /**
     * Increments profilePicVersion in the user JSON, starting from 1 when missing, so the first
     * call stores 2. An empty or malformed user JSON is only logged.
     */
    public void updateProfilePicVersion() {
        try {
            JSONObject userObj = new JSONObject(getUser());
            int profilePicVersion = userObj.optInt("profilePicVersion", 1);
            profilePicVersion += 1;
            userObj.put("profilePicVersion", profilePicVersion);
            editor.putString(KEY_USER_JSON, userObj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The user's own affiliateRate comes first, then affiliateSettings.affiliateRate from the
     * organisation. If both are empty, Double.parseDouble("") throws NumberFormatException to the
     * caller.
     */
    public double getUserCommissionRate() {
        String commission = getUserInfoByStringKey("affiliateRate");
        if (commission != null && !commission.isEmpty()) {
            return Double.parseDouble(commission);
        }
        commission = getOrgSecondLevelObjectValueByKey("affiliateSettings", "affiliateRate");
        return Double.parseDouble(commission);
    }

    /**
     * Returns "" for a missing key and also when the stored user JSON is empty or does not parse.
     */
    public String getUserInfoByStringKey(String key) {
        try {
            JSONObject obj = new JSONObject(getUser());
            return obj.optString(key, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns false for a missing key and when the stored user JSON does not parse.
     */
    public boolean getBooleanFromUserJson(String key) {
        try {
            JSONObject obj = new JSONObject(getUser());
            return obj.optBoolean(key, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Both overloads of updateUserInfoByKey need a stored user JSON; with an empty one the parse
     * fails and nothing is written.
     */
    public void updateUserInfoByKey(String key, boolean value) {
        try {
            String user = pref.getString(KEY_USER_JSON, "");
            JSONObject obj = new JSONObject(user);
            obj.put(key, value);
            editor.putString(KEY_USER_JSON, obj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateUserInfoByKey(String key, String value) {
        try {
            String user = pref.getString(KEY_USER_JSON, "");
            JSONObject obj = new JSONObject(user);
            obj.put(key, value);
            editor.putString(KEY_USER_JSON, obj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setAffiliateFlagForUser() {
        try {
            String user = pref.getString(KEY_USER_JSON, "");
            JSONObject obj = new JSONObject(user);
            obj.put("isAffiliate", true);
            editor.putString(KEY_USER_JSON, obj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores "alias-email" in the user JSON, KEY_EMAIL and the second email. saveEmailId2 commits
     * the shared editor, which writes the two earlier puts as well, so the commit after it has
     * nothing left to write. If the user JSON does not parse, none of the three is changed.
     */
    public void updateUserEmail(String email) {
        String newEmail = getOrgAlias() + "-" + email;
        try {
            String user = pref.getString(KEY_USER_JSON, "");
            JSONObject obj = new JSONObject(user);
            obj.put("email", newEmail);
            editor.putString(KEY_USER_JSON, obj.toString());
            editor.putString(KEY_EMAIL, newEmail);
            saveEmailId2(newEmail);
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports 0 while logged out, whatever count is stored.
     */
    public int getUserNotificationCount() {
        if (!isLoggedIn()) {
            return 0;
        }
        return pref.getInt(KEY_NOTIFICATION_COUNT, 0);
    }

    public void reSetUserNotificationCount() {
        editor.putInt(KEY_NOTIFICATION_COUNT, 0);
        editor.commit();
    }

    public void incrementNotificationCount() {
        int count = pref.getInt(KEY_NOTIFICATION_COUNT, 0);
        count++;
        editor.putInt(KEY_NOTIFICATION_COUNT, count);
        editor.commit();
    }

    /**
     * Removes the first alias length + 1 characters, the alias and its hyphen. Example: alias
     * "abc" and email "abc-x@y" give "x@y". The prefix is not checked; only its length is used.
     */
    public String getUseremailWithoutAlias() {
        String email = getUserInfoByStringKey("email");
        int aliasLength = getOrgAlias().length() + 1;
        if (!email.isEmpty()) {
            email = email.substring(aliasLength);
        }
        return email;
    }

    /**
     * Returns null, not "", when no code was ever saved. saveOrganization relies on this to tell
     * that a country still has to be chosen.
     */
    public String getCountryCode() {
        return pref.getString(KEY_COUNTRY_CODE, null);
    }

    /**
     * Chooses payment gateway and currency values: from multiCurrencyValues.<countryCode> when
     * present, otherwise from the organisation itself. The currency code defaults to "INR". The
     * country code is always saved, but the required flag is only ever set true here, when the
     * country is in the map.
     */
    public void saveCountryCode(String countryCode) {
        if (orgResponseJson == null) {
            try {
                orgResponseJson = new JSONObject(pref.getString(KEY_ORG_JSON, "")).getJSONObject("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            JSONObject obj = orgResponseJson.getJSONObject("multiCurrencyValues");
            if (obj.has(countryCode)) {
                editor.putString(KEY_ORG_PAYMENT_GATEWAY, obj.getJSONObject(countryCode).optString("paymentGateway", ""));
                editor.putString(KEY_ORG_CURRENCY_SYMBOL, obj.getJSONObject(countryCode).optString("currency", ""));
                editor.putString(KEY_ORG_CURRENCY_CODE, obj.getJSONObject(countryCode).optString("currencyCode", "INR"));
                editor.putBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, true);
            } else {
                editor.putString(KEY_ORG_PAYMENT_GATEWAY, orgResponseJson.optString("paymentGateway", ""));
                editor.putString(KEY_ORG_CURRENCY_SYMBOL, orgResponseJson.optString("currency", ""));
                editor.putString(KEY_ORG_CURRENCY_CODE, orgResponseJson.optString("currencyCode", "INR"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(KEY_COUNTRY_CODE, countryCode);
        editor.commit();
    }

    /**
     * True only when multi-currency is on and a country matched multiCurrencyValues in
     * saveCountryCode or saveOrganization.
     */
    public boolean isCountryCodeRequired() {
        if (isMulticurrencySupported()) {
            return pref.getBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, false);
        }
        return false;
    }

    public boolean isNewDownloadPath() {
        return pref.getBoolean(KEY_IS_NEW_DOWNLOAD_PATH, false);
    }

    public void setNewDownloadPath() {
        editor.putBoolean(KEY_IS_NEW_DOWNLOAD_PATH, true);
        editor.commit();
    }

    public String getReferCode() {
        return pref.getString(KEY_REFER_CODE, "");
    }

    public void setReferCode(String referCode) {
        editor.putString(KEY_REFER_CODE, referCode);
        editor.commit();
    }

    public String getAffiliateJson() {
        return pref.getString(KEY_REFERRAL_AFFILIATE, "");
    }

    /**
     * Records the affiliate code with its type, days and the current time. A JSON failure still
     * stores whatever fields were added.
     */
    public void setAffiliateCode(String affCode, String type, int days) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("affCode", affCode);
            obj.put("type", type);
            obj.put("days", days);
            obj.put("timeStamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString(KEY_REFERRAL_AFFILIATE, obj.toString());
        editor.commit();
    }

    public void resetAffiliateJson() {
        editor.putString(KEY_REFERRAL_AFFILIATE, "");
        editor.commit();
    }

    /**
     * Parses the organisation JSON, caches its "response" object and stores the flags and IDs
     * derived from it. It returns true only when multi-currency is fully enabled and no country
     * code has been saved yet, and the caller then has to get one and call saveCountryCode. A
     * missing response, type, _id, name or alias throws JSONException before commit.
     */
    public boolean saveOrganization(String jsonStr, int versionCode) throws JSONException {
        JSONObject object = new JSONObject(jsonStr);
        orgResponseJson = object.getJSONObject("response");
        editor.putString(KEY_ORG_JSON, jsonStr);
        editor.putInt(KEY_APP_VERSION, versionCode);
        // Referral marketing needs both learnerWallet and referralMarketing, and the wallet flag
        // is learnerWallet alone.
        editor.putBoolean(IS_PUBLISHER_STORE, orgResponseJson.getString("type").equals("publisher-store"));
        editor.putBoolean(IS_NEWS_UPDATE, orgResponseJson.optBoolean("newsUpdate", false));
        editor.putBoolean(IS_REFERRAL_MARKETING, orgResponseJson.optBoolean("learnerWallet", false) && orgResponseJson.optBoolean("referralMarketing", false));
        editor.putBoolean(IS_WALLET, orgResponseJson.optBoolean("learnerWallet", false));
        editor.putString(KEY_ORGANISATION_ID, orgResponseJson.getString("_id"));
        editor.putString(KEY_ORG_NAME, orgResponseJson.getString("name"));
        editor.putString(KEY_ORG_TYPE, orgResponseJson.getString("type"));
        editor.putString(KEY_ORG_ALIAS, orgResponseJson.getString("alias"));
        boolean _isCountryCodeRequired = false;
        // Multi-currency needs both flags and a multiCurrencyValues object; if any is missing,
        // org-level payment values are used.
        if (orgResponseJson.optBoolean("multipleCurrencySupportEnabled", false) && orgResponseJson.optBoolean("multiCurrencySupport", false)
                && orgResponseJson.has("multiCurrencyValues")) {
            editor.putBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, true);
            String country_code = getCountryCode();
            // No country saved yet: the currency keys keep their previous values until
            // saveCountryCode writes them.
            if (country_code == null) {
                _isCountryCodeRequired = true;
            } else {
                try {
                    JSONObject obj = orgResponseJson.getJSONObject("multiCurrencyValues");
                    if (obj.has(country_code)) {
                        editor.putString(KEY_ORG_PAYMENT_GATEWAY, obj.getJSONObject(country_code).optString("paymentGateway", ""));
                        editor.putString(KEY_ORG_CURRENCY_SYMBOL, obj.getJSONObject(country_code).optString("currency", ""));
                        editor.putString(KEY_ORG_CURRENCY_CODE, obj.getJSONObject(country_code).optString("currencyCode", "INR"));
                        editor.putBoolean(KEY_IS_COUNTRY_CODE_REQUIRED, true);
                    } else {
                        editor.putString(KEY_ORG_PAYMENT_GATEWAY, orgResponseJson.optString("paymentGateway", ""));
                        editor.putString(KEY_ORG_CURRENCY_SYMBOL, orgResponseJson.optString("currency", ""));
                        editor.putString(KEY_ORG_CURRENCY_CODE, orgResponseJson.optString("currencyCode", "INR"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            editor.putBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, false);
            editor.putString(KEY_ORG_PAYMENT_GATEWAY, orgResponseJson.optString("paymentGateway", ""));
            editor.putString(KEY_ORG_CURRENCY_SYMBOL, orgResponseJson.optString("currency", ""));
            editor.putString(KEY_ORG_CURRENCY_CODE, orgResponseJson.optString("currencyCode", "INR"));
        }
        editor.commit();
        return _isCountryCodeRequired;
    }

    public String getPaymentGateway() {
        return pref.getString(KEY_ORG_PAYMENT_GATEWAY, "");
    }

    public String getCurrencySymbol() {
        return pref.getString(KEY_ORG_CURRENCY_SYMBOL, "");
    }

    public String getCurrencyCode() {
        return pref.getString(KEY_ORG_CURRENCY_CODE, "");
    }

    public boolean isMulticurrencySupported() {
        return pref.getBoolean(KEY_IS_MULTI_CURRENCY_SUPPORT, false);
    }

    /**
     * True for course-platform organisations, or when the org JSON sets storeCourses or
     * library-courses.
     */
    public boolean hasCourseSupport() {
        return (isCoursePlatform() || getBooleanFromOrgByTag("storeCourses") || getBooleanFromOrgByTag("library-courses"));
    }

    public boolean hasStoreCourses() {
        return (isCoursePlatform() || getBooleanFromOrgByTag("storeCourses"));
    }

    /**
     * Compares the org type saved by saveOrganization, ignoring case. An empty type counts as
     * false.
     */
    public boolean isCoursePlatform() {
        return getOrgType().equalsIgnoreCase("course-platform");
    }

    public String getOrgAlias() {
        return pref.getString(KEY_ORG_ALIAS, "");
    }

    public String getOrgType() {
        return pref.getString(KEY_ORG_TYPE, "");
    }

    public String getOrgId() {
        return pref.getString(KEY_ORGANISATION_ID, "");
    }

    /**
     * Reads a boolean from the cached org response, parsing the stored org JSON on first use. It
     * returns false when no organisation is stored, the flag is missing or the parse fails.
     */
    public boolean getBooleanFromOrgByTag(String tag) {
        boolean flag = false;
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                if (json.isEmpty()) {
                    return false;
                }
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            flag = orgResponseJson.optBoolean(tag, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Same as the one-argument form, but a missing tag, an empty org JSON or a parse failure gives
     * defaultValue.
     */
    public boolean getBooleanFromOrgByTag(String tag, boolean defaultValue) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            defaultValue = orgResponseJson.optBoolean(tag, defaultValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public String getUserDefaultLang() {
        return pref.getString(KEY_USER_DEFAULT_LANG, "");
    }

    public void setUserDefaultLang(String lang) {
        editor.putString(KEY_USER_DEFAULT_LANG, lang);
        editor.commit();
    }

    /**
     * With multilanguageSupport on (the default), the app language needs changing when the user
     * may choose and their saved language differs from the current one. When the user may not
     * choose, their saved language is cleared. Otherwise the org defaultLang, or the device locale
     * when it is empty, is compared with the current language. With multilanguageSupport off it
     * returns false.
     */
    public boolean isUpdateAppLanguage(Context context) {
        if (getBooleanFromOrgByTag("multilanguageSupport", true) == true) {
            String currentLang = SpLocaleHelper.getLanguage(context);
            if (getBooleanFromOrgByTag("canChooseLang", false) == true) {
                if (!getUserDefaultLang().isEmpty()) {
                    if (!getUserDefaultLang().equalsIgnoreCase(currentLang)) {
                        return true;
                    }
                }
            } else {
                setUserDefaultLang("");
            }
            //set default language if able to change language by admin of country
            String language = getOrganizationInfoByString("defaultLang");
            if (language.isEmpty()) {
                language = Locale.getDefault().getLanguage();
            }
            if (!language.equalsIgnoreCase(currentLang)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Precedence: the user's chosen language when allowed and set, then the org defaultLang, then
     * the device locale. With multilanguageSupport off, the device locale is used directly.
     */
    public String getLanguage() {
        if (getBooleanFromOrgByTag("multilanguageSupport", true) == true) {
            if (getBooleanFromOrgByTag("canChooseLang", false) == true && !getUserDefaultLang().isEmpty()) {
                return getUserDefaultLang();
            }
            //set default language if able to change language by admin of country
            String language = getOrganizationInfoByString("defaultLang");
            if (language.isEmpty()) {
                language = Locale.getDefault().getLanguage();
            }
            return language;
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * Uses countryPG.<countryCode>.gstRate when a country code is required and saved, otherwise
     * the org-level gstRate. A missing countryPG path or parse failure gives 0.
     */
    public int getOrgGstRate() {
        try {

            JSONObject response;
            String countryCode = getCountryCode();
            if (isCountryCodeRequired() && countryCode != null) {
                response = getOrgResponseJson().getJSONObject("countryPG").getJSONObject(countryCode);
            } else {
                response = getOrgResponseJson();
            }
            return response.optInt("gstRate", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the tag's string from the cached org response, parsing it on first use. It returns
     * "" for a missing tag or when no organisation JSON parses. The lookups below repeat this lazy
     * load.
     */
    public String getOrganizationInfoByString(String tag) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            return orgResponseJson.optString(tag, "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns defVal for a missing or non-integer key and on a parse failure.
     */
    public int getIntFromOrgByKey(String key, int defVal) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            return orgResponseJson.optInt(key, defVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defVal;
    }

    /**
     * Defaults to "credits" both for a missing key and when the org JSON does not parse.
     */
    public String getOrgCreditsAlias() {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            return orgResponseJson.optString("creditsAlias", "credits");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "credits";
    }

    /**
     * Needs affiliateSettings.allowLearnerAsAffiliate to be true; anything missing gives false.
     */
    public boolean allowLearnerAsAffiliate() {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            if (orgResponseJson.has("affiliateSettings")) {
                JSONObject object = orgResponseJson.getJSONObject("affiliateSettings");
                return object.optBoolean("allowLearnerAsAffiliate", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads parentKey.key as a string. A missing parent, missing key or parse failure gives "".
     */
    public String getOrgSecondLevelObjectValueByKey(String parentKey, String key) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            if (orgResponseJson.has(parentKey)) {
                JSONObject object = orgResponseJson.getJSONObject(parentKey);
                return object.optString(key, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the first element of the domainName array. A missing or empty array gives "", as the
     * exception is caught.
     */
    public String getOrgDomainName() {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            if (orgResponseJson.has("domainName")) {
                return orgResponseJson.getJSONArray("domainName").getString(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a boolean from androidOptions, with defValue when the object or key is missing.
     */
    public boolean getBooleanFromAndroidOptions(String key, boolean defValue) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            if (orgResponseJson.has("androidOptions")) {
                JSONObject object = orgResponseJson.getJSONObject("androidOptions");
                return object.optBoolean(key, defValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defValue;
    }

    /**
     * False only when footerOptions holds a non-empty string for key. A missing object, missing
     * key, empty value or parse failure all give true.
     */
    public boolean isSmPage(String key) {
        try {
            if (orgResponseJson == null) {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            }
            if (orgResponseJson.has("footerOptions")) {
                JSONObject object = orgResponseJson.getJSONObject("footerOptions");
                String value = object.optString(key, "");
                return value.isEmpty();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * The raw organisation JSON as saved by saveOrganization, or "" before one is saved.
     */
    public String getOrganization() {
        return pref.getString(KEY_ORG_JSON, "");
    }

    /**
     * On a parse failure it returns a new empty object without caching it, so the next call tries
     * to parse again.
     */
    public JSONObject getOrgResponseJson() {
        if (orgResponseJson == null) {
            try {
                String json = getOrganization();
                orgResponseJson = new JSONObject(json).getJSONObject("response");
            } catch (JSONException e) {
                e.printStackTrace();
                return new JSONObject();
            }
        }
        return orgResponseJson;
    }

    /**
     * Copies mlangs.<languageType> into a label map, with each value read through getString. On an
     * error, the entries copied before it are kept and the rest are skipped.
     */
    public Map<String, String> getLanguageData(String languageType) {
        Map<String, String> labelMap = new HashMap<>();
        try {
            JSONObject object = getOrgResponseJson().getJSONObject("mlangs").getJSONObject(languageType);
            Iterator<String> keys = object.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                labelMap.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return labelMap;
    }

    /**
     * Defaults to 1 until saveOrganization stores a version code.
     */
    public int getAppVersion() {
        return pref.getInt(KEY_APP_VERSION, 1);
    }

    public boolean isReferralMarketing() {
        return pref.getBoolean(IS_REFERRAL_MARKETING, false);
    }

    public boolean isWallet() {
        return pref.getBoolean(IS_WALLET, false);
    }

    public boolean isNewsUpdate() {
        return pref.getBoolean(IS_NEWS_UPDATE, false);
    }

    public boolean isPublisherStore() {
        return pref.getBoolean(IS_PUBLISHER_STORE, false);
    }

    public boolean isFirstTime() {
        return pref.getBoolean(IS_FIRST_LOGIN, false);
    }

    public boolean isUserGuideShownOnStore() {
        return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_STORE, false);
    }

    public boolean isUserGuideShownOnReader() {
        return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_READER, false);
    }

    public boolean isUserGuideShownOnCoursePlayer() {
        return pref.getBoolean(IS_USER_GUIDE_SHOWN_ON_COURSE, false);
    }

    /**
     * Reads any key in this preferences file, including those declared above, with "" as the
     * default.
     */
    public String getPrefValueByKey(String key) {
        return pref.getString(key, "");
    }

    /**
     * Writes any string key in this file and commits at once, so it can overwrite values the typed
     * methods manage.
     */
    public void setPrefValueByKey(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getInstituteLoginPubId() {
        return pref.getString(KEY_INSTITUTE_LOGIN_PUB_ID, "");
    }

    /**
     * Marks the user logged in and stores the credentials and IDs given. The user JSON and
     * organisation ID are not touched here.
     */
    public void createLoginSession(String email, String password, String phoneNo, String instituteLoginPubId, String userId, String session_auth_token) {

        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing password in pref
        editor.putString(KEY_PASSWORD, password);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // Storing phone in pref
        editor.putString(KEY_PHONE, phoneNo);

        // Storing userId in pref
        editor.putString(KEY_USER_ID, userId);

        editor.putString(KEY_INSTITUTE_LOGIN_PUB_ID, instituteLoginPubId);

        editor.putString(KEY_AUTH_TOCKEN, session_auth_token);

        // commit changes
        editor.commit();
    }

    // Get stored session data
    public HashMap<String, String> getUserDetails() {
        // Missing values come back as "". The organisation ID is the one written by
        // saveOrganization, not by createLoginSession.
        HashMap<String, String> user = new HashMap<>();

        // user password
        user.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, ""));

        // user email
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));

        user.put(KEY_AUTH_TOCKEN, pref.getString(KEY_AUTH_TOCKEN, ""));

        user.put(KEY_PHONE, pref.getString(KEY_PHONE, ""));

        user.put(KEY_USER_ID, pref.getString(KEY_USER_ID, ""));

        user.put(KEY_ORGANISATION_ID, pref.getString(KEY_ORGANISATION_ID, ""));

        return user;
    }

    /**
     * Clears user identity in memory and in storage for an organisation switch. A null putString
     * removes the key, so later reads return their "" default. IS_LOGIN, the password and the
     * download lists are left as they are, and the course report array is emptied.
     */
    public void clearUserDetailsOnSwitchOrg() {
        ApplicationLevel.getInstance().setUserId("");
        ApplicationLevel.getInstance().setSessionId("");
        ApplicationLevel.getInstance().setOrgId("");
        //clearAffilateData
        editor.putString(KEY_REFERRAL_AFFILIATE, "");

        //clear session details
        editor.putString(KEY_SSO_TOKEN, "");
        editor.putString(KEY_EMAIL, null);
        editor.putString(KEY_AUTH_TOCKEN, null);
        editor.putString(KEY_USER_ID, null);
        editor.putString(KEY_PHONE, null);
        editor.putString(KEY_USER_JSON, "");
        editor.putString(KEY_COURSE_REPORT_JSON_ARRAY, "");
        editor.putBoolean(IS_FIRST_LOGIN, false);
        editor.putString(KEY_FCM_PUSH_TOKEN, "");
        editor.commit();
    }

    /**
     * Captures the user ID, session ID and push token for the sign-out task before clearing them,
     * and starts the task only when a user ID is set. After the stored session is cleared, the
     * app's boolean resource flag selects the path: clear org data and cart and open
     * SwitchOrgActivity, or open LoginScreenActivity.
     */
    public void logoutUser(String errorMessage) {
        ApplicationLevel appLevel = ApplicationLevel.getInstance();
        if (appLevel.getUserId_2() != null && appLevel.getUserId_2().length() > 0) {
            String userId = appLevel.getUserId_2();
            appLevel.setUserId("");
            // The task reads its arguments by position: user ID, session token, push token.
            new userSignOutTask().execute(userId, appLevel.getSessionId(), getFcmPushToken());
        }
        appLevel.setSessionId("");
        //clearAffilateData
        editor.putString(KEY_REFERRAL_AFFILIATE, "");

        //clear session details
        editor.putString(KEY_SSO_TOKEN, "");
        // Unlike an organisation switch, logout also removes the password and the second email,
        // and empties the book and course download lists and counts.
        editor.putString(KEY_PASSWORD, null);
        editor.putString(KEY_EMAIL, null);
        editor.putString(KEY_EMAIL_2, null);
        editor.putString(KEY_AUTH_TOCKEN, null);
        editor.putString(KEY_USER_ID, null);
        editor.putBoolean(IS_LOGIN, false);
        editor.putString(KEY_PHONE, null);
        editor.putString(KEY_USER_JSON, "");
        editor.putString(KEY_DOWNLOADED_BOOKS_ID_COUNT, "");
        editor.putString(KEY_DOWNLOADED_COURSES_ID_COUNT, "");
        editor.putString(KEY_DOWNLOADED_BOOKS_ID_LIST, "");
        editor.putString(KEY_DOWNLOADED_COURSES_ID_LIST, "");
        editor.commit();


        // Check that Is Galridex App or not
        if (_context.getResources().getBoolean(R.bool.is_galridex_app)) {
            clearUserDetailsOnSwitchOrg();
            ShoppingCartFragment.getInstance().clearCart();
            Intent intent = new Intent(_context, SwitchOrgActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because _context is the application context, not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
        } else {
            Intent intent = new Intent(_context, LoginScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("IS_CART_READY", "false");
            // "bg_sso_login" signals a logout without the IS_LOGOUT flag and without an error
            // message. Any other non-empty message is passed to the login screen.
            if (errorMessage.equals("bg_sso_login")) {
                intent.putExtra("IS_LOGOUT", false);
                errorMessage = "";
            } else {
                intent.putExtra("IS_LOGOUT", true);
            }
            if (errorMessage.length() > 0) {
                intent.putExtra("ERROR_MESSAGE", errorMessage);
            }
            _context.startActivity(intent);
        }
    }

    /**
     * Sends the logout request and then the push-token request from a background thread. If the
     * first throws, the second is skipped. Responses are ignored and failures are only logged.
     */
    private class userSignOutTask extends AsyncTask<String, Void, Void> {

        public userSignOutTask() {
            super();

        }

        @Override
        protected Void doInBackground(String... args) {
            Map<String, String> rMap = new HashMap<String, String>();

            // The session is cleared before this runs, so its token goes along here.
            rMap.put("authToken", args[1]);
            rMap.put("userId", args[0]);
            try {
                ApiClient.doPostRequest("/users/" + args[0] + "/logout", rMap);
                // The same map is reused, so the push-token request also carries authToken and
                // userId.
                rMap.put("token", args[2]);
                rMap.put("platform", "ANDROID");
                ApiClient.doPostRequest("fcm/token", rMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // Check for login
    public boolean isLoggedIn() {
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Looks first for <basePath>/<userId>/<bookId>.spk and deletes it, otherwise a folder
     * <basePath>/<userId>/<bookId>. It returns true when either existed. The empty argument makes
     * getDownloadedBooksBasePath use the main books path.
     */
    private boolean deleteBookOnFileSystem(String bookId) {
        String basePath = getDownloadedBooksBasePath("");
        if (basePath.length() > 0) {
            String folderPath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookId + ".spk";
            File fZip = new File(folderPath);
            if (fZip.exists()) {
                fZip.delete();
                return true;
            }
            folderPath = basePath + "/" + ApplicationLevel.getInstance().getUserId_2() + "/" + bookId;
            File file = new File(folderPath);
            if (file.exists()) {
                FileUtils.deleteQuietly(file);
                return true;
            }
        }
        return false;
    }

    /**
     * When nothing was found on disk, deletes the book's database rows: <bookId>_toc, <bookId>_css
     * and one row per entry of the TOC's chapterIds. It returns false when there is no TOC or its
     * JSON does not parse.
     */
    private boolean removeBookData(String bookId, Context context) {
        if (deleteBookOnFileSystem(bookId)) {
            return true;
        }
        String tocJson = GalridexDbUtility.loadBookTocFromDb(bookId, context);
        if (tocJson.length() > 0) {
            JSONArray chapterIds;
            try {
                JSONObject tocObj = new JSONObject(tocJson);
                chapterIds = tocObj.getJSONArray("chapterIds");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            // The TOC row is deleted only after its chapter list has been read, since that list
            // names the chapter rows to remove.
            GalridexDbUtility.deleteBookDataRow(bookId + "_toc", context);
            GalridexDbUtility.deleteBookDataRow(bookId + "_css", context);
            for (int i = 0; i < chapterIds.length(); i++) {
                String chapId;
                try {
                    chapId = chapterIds.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                }
                GalridexDbUtility.deleteBookDataRow(chapId, context);
            }
            return true;
        }
        return false;
    }

    /**
     * Posts a remove request for the book or course with this device's ID, and for courses the
     * student user ID too. On HTTP 200, the returned downloadedBooks or downloadedCourses array
     * replaces the stored count JSON. The network call runs in doInBackground and the save in
     * onPostExecute.
     */
    private void deleteItemInBackground(final String bookId, final Context context, final boolean isCourse) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String url, ret = "";
                // Starts with Utility.NULL_STATUS_CODE, so the 200 check fails when the request
                // throws.
                ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
                Map<String, String> rMap = new HashMap<String, String>();
                rMap.put("deviceId", Utility.getDeviceId(context));
                if (isCourse) {
                    url = "/offline/courses/" + bookId + "/remove";
                    rMap.put("studentUserId", ApplicationLevel.getInstance().getUserId_2());
                } else {
                    url = "/offline/bookId/" + bookId + "/remove";
                }
                try {
                    serviceResponse = ApiClient.doPostRequest(url, rMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serviceResponse.getStatusCode() == 200) {
                    try {
                        if (isCourse) {
                            ret = new JSONObject(serviceResponse.getResponse()).getJSONArray("downloadedCourses").toString();
                        } else {
                            ret = new JSONObject(serviceResponse.getResponse()).getJSONArray("downloadedBooks").toString();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(String downloadedBooks) {
                super.onPostExecute(downloadedBooks);
                // An empty result means the request or parse failed, and then the stored count
                // JSON is left unchanged.
                if (downloadedBooks.length() > 0) {
                    if (isCourse) {
                        saveCourseDownloadCountJson(downloadedBooks);
                    } else {
                        saveBookDownloadCountJson(downloadedBooks);
                    }
                }
            }
        }.execute(null, null, null);
    }
}
