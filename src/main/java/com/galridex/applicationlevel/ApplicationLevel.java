/*
 * Keeps the signed-in user, session and organisation ids in memory and answers label and setting
 * lookups through SessionUtility. onCreate stores the instance for getInstance and copies the
 * saved user details once. Later changes reach these fields only through the setters. Every setter
 * turns null into "", so the id getters never return null. The organisation id and domain fall
 * back to other stored values when the first choice is empty.
 */
package com.galridex.applicationlevel;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galridex.reader.utility.SessionUtility;

import java.util.HashMap;

/**
 * The application: holds the signed-in session in memory and gives each label in the
 * organisation's language.
 */
public class ApplicationLevel extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    private static ApplicationLevel sInstance;

    private String mUserId = "";
    private String mSessionId = "";
    private String mOrgId = "";

    public static ApplicationLevel getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Read once at start. Stored details that change later are seen here only if a setter is
        // called.
        HashMap<String, String> user = SessionUtility.getInstance(this).getUserDetails();
        setUserId(user.get(SessionUtility.KEY_USER_ID));
        setSessionId(user.get(SessionUtility.KEY_AUTH_TOCKEN));
        setOrgId(user.get(SessionUtility.KEY_ORGANISATION_ID));
    }

    /**
     * The organisation's label for key in the current language, else the string resource.
     */
    public String getSpString(int resId, String key) {
        SessionUtility prefs = SessionUtility.getInstance(this);
        // Looks the key up in the stored labels for the current language. A missing or empty
        // label, for example "" for "next", falls back to getString(resId).
        String label = prefs.getLanguageData(prefs.getLanguage()).get(key);
        return label == null || label.isEmpty() ? getString(resId) : label;
    }

    public String getSpString(int resId, String key, Object... args) {
        // The resolved label is the format pattern, so an organisation label needs the same
        // placeholders as the resource, or String.format throws or leaves arguments unused.
        return String.format(getSpString(resId, key), args);
    }

    public String getUserId_2() {
        return mUserId;
    }

    public void setUserId(String userId) {
        // Null is stored as "" so later isEmpty checks, such as the one in getOrgId, never meet
        // null.
        mUserId = userId == null ? "" : userId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId == null ? "" : sessionId;
    }

    /** The signed-in organisation, else the one whose settings the start loaded. */
    public String getOrgId() {
        // An empty in-memory id falls back to the organisation id that SessionUtility keeps.
        return mOrgId.isEmpty() ? SessionUtility.getInstance(this).getOrgId() : mOrgId;
    }

    public void setOrgId(String orgId) {
        mOrgId = orgId == null ? "" : orgId;
    }

    public String getOrgDomain() {
        SessionUtility prefs = SessionUtility.getInstance(this);
        String domain = prefs.getGalridexAppOrgDomain();
        // An empty app domain falls back to the organisation's domain name.
        return domain.isEmpty() ? prefs.getOrgDomainName() : domain;
    }

    public boolean isScreenshotDisabled() {
        return SessionUtility.getInstance(this).getBooleanFromAndroidOptions("disableScreenshot", false);
    }

    public boolean isScreenshotDisabled2() {
        return SessionUtility.getInstance(this).getBooleanFromAndroidOptions("disableCourseScreenshot", false);
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        try {
            // Reads versionName from this package's own info. The NameNotFoundException branch
            // returns "" instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
