/*
 * Shared string constants: the API root URL, a hashtag pattern, course type names, a download
 * status and course validity types, two of them comma-joined pairs.
 */
package com.galridex.reader.utility;

public class GalridexConstants {

    public static final String GALRIDEX_CONTEXT_URL_ROOT = "https://reader-api.example/readerapi/";

    /**
     * Group 1 captures two or more lowercase letters or digits after a '#' not preceded by a word
     * character; the lookahead rejects a listed symbol or '?.,' then a word character next, so
     * "#ab." yields "ab" while "#ab.c" and "#ab-c" match nothing.
     */
    public static final String HASHTAG_REGEX = "\\B#([a-z0-9]{2,})(?![~!@#$%^&*()=+_`\\-\\|\\/'\\[\\]\\{\\}]|[?.,]*\\w)";

    // Course Type constants.
    public static final String COURSE_TYPE_GAMIFIED = "gamified";
    public static final String COURSE_TYPE_NORMAL = "normal";
    public static final String COURSE_TYPE_PACKAGE = "package";
    public static final String COURSE_TYPE_SDCARD = "sdcard";

    public static final String STATUS_DOWNLOADED = "downloaded";
    public static final String COURSE_VALIDITY_TYPE_DATE = "date";
    public static final String COURSE_VALIDITY_TYPE_DAYS = "days";
    public static final String COURSE_VALIDITY_TYPE_VIEWING_HOURS = "viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DUAL = "date,viewingHours";
    public static final String COURSE_VALIDITY_TYPE_DUAL2 = "days,viewingHours";

}
