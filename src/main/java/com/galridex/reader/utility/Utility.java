/*
 * Static helpers for the screens: network and permission checks, dialogs and intents, formatting
 * of dates, durations, sizes and prices, the device id, push token registration, and parsing of
 * store and My Courses JSON into BookEntity objects. Many helpers read or write through
 * SessionUtility and the ApplicationLevel singleton, which supplies localized strings via
 * getSpString. The offline course helpers keep cached data in step with the server:
 * syncOfflineCourseProgress posts the progress gathered offline and stores the report once the
 * server accepts it, and updateOfflineCourseList writes the remaining viewing time into the cached
 * My Courses list.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: connectivity, dialogs, dates, formats, devices and courses.
 */
public class Utility {

    /** Status of a call that got no HTTP answer. */
    public static final int NULL_STATUS_CODE = -1;

    /** Set when Home must be restarted after the next login. */
    public static boolean mRestartHomeScreen = false;

    /**
     * A missing connectivity service and having no active network both count as offline.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A null value is invalid rather than an error.
     */
    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True only if every listed permission is granted; when no permissions are passed, the loop is
     * skipped and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts the activities in the app's first task; having no task, or only one activity, means
     * the caller is the last.
     */
    public static boolean isLastActivityInStack(Activity activity) {
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        return tasks.isEmpty() || tasks.get(0).getTaskInfo().numActivities <= 1;
    }

    /**
     * Builds and shows the dialog at once; its single localized OK button only dismisses it.
     */
    public static void alertdialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(ApplicationLevel.getInstance().getSpString(R.string.ok, "ok"),
                        (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The session is no longer valid: the user signs in again.
     */
    public static void startLoginActivity(Context context) {
        // Passes the localized login-again message to logoutUser.
        SessionUtility.getInstance(context).logoutUser(
                ApplicationLevel.getInstance().getSpString(R.string.login_again_msg, "login_again_msg"));
    }

    /**
     * Returns null when no app on the device offers the Custom Tabs service, so callers must check
     * for null.
     */
    public static CustomTabsIntent getChromeCustomTab(Context context) {
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        if (context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            return null;
        }
        return new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setShowTitle(true)
                .build();
    }

    public static String getDefaultLandingTab(Context context) {
        SessionUtility prefs = SessionUtility.getInstance(context);
        // An empty organization setting falls back to the library default, which is the fixed "My
        // Courses".
        String tab = prefs.getOrganizationInfoByString("defaultLandingTab");
        return tab.isEmpty() ? getDefaultLibraryTab(context) : tab;
    }

    public static String getDefaultLibraryTab(Context context) {
        return "My Courses";
    }

    public static String getDefaultCountryNameCode(Context context) {
        String countryCode = SessionUtility.getInstance(context).getCountryCode();
        // A missing or empty saved country code falls back to the country of the device locale.
        return countryCode == null || countryCode.isEmpty() ? Locale.getDefault().getCountry() : countryCode;
    }

    /**
     * Treats the number as dp and returns pixels, truncated: 10 at a density of 2.0 gives 20.
     */
    public static int pixelsToDip(Context context, int pixels) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixels,
                context.getResources().getDisplayMetrics());
    }

    /**
     * An id for this device that the server keeps per download slot.
     */
    public static String getDeviceId(Context context) {
        // Order of preference: the id saved in preferences, then the system's ANDROID_ID, then a
        // random UUID; the chosen id is saved so that later calls return the same value.
        SessionUtility prefs = SessionUtility.getInstance(context);
        try {
            String deviceId = prefs.getDeviceIdFromPrefs();
            if (deviceId != null && !deviceId.isEmpty()) {
                return deviceId;
            }
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.isEmpty()) {
                deviceId = UUID.randomUUID().toString();
            }
            prefs.saveDeviceIdInPrefs(deviceId);
            return deviceId;
        } catch (JSONException e) {
            e.printStackTrace();
            return "02:00:00:00:00:00";
        }
    }

    /**
     * Registers the push token with the backend for the signed-in user.
     */
    public static void updatePushNotificationId(String token) {
        // A null or empty token is ignored.
        if (token == null || token.isEmpty()) {
            return;
        }
        // The post runs on its own thread because Android forbids network calls on the main
        // thread; failures are only logged and are not retried.
        new Thread(() -> {
            Map<String, String> map = new HashMap<>();
            map.put("token", token);
            map.put("platform", "ANDROID");
            try {
                ApiClient.doPostRequest("fcm/token", map);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static String getAppVersion(Context context) {
        return ApplicationLevel.getInstance().getAppVersion();
    }

    /** Hands a link the app's WebViews don't load (mailto:, tel:...) to an app; without one, nothing happens. */
    public static void openInApp(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the system's download manager fetch a file whose address carries the session, so the
     * address goes to no other app; its notification opens the file when done.
     */
    public static void downloadInApp(Context context, String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * The launch intent with CLEAR_TASK and NEW_TASK starts the app again over an emptied task; if
     * the package has no launch intent, nothing happens.
     */
    public static void doRestart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Expects outWidth and outHeight already filled, and returns the largest power of two that
     * keeps both sides at or above the request. Example: 4000x3000 for 1000x700 doubles to 2, then
     * to 4 (1000x750 still fits), and stops before 8 (500x375).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static byte[] compressBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);
        return out.toByteArray();
    }

    /**
     * The local path of a file the download manager fetched, found by its file name.
     */
    public static String getBookPathFromDownloadManager(Context context, String fileName) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Scans every download the manager knows about; the first whose local URI ends in "/" plus
        // the file name wins.
        try (Cursor cursor = manager.query(new DownloadManager.Query())) {
            while (cursor != null && cursor.moveToNext()) {
                String uri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                if (uri != null && uri.endsWith("/" + fileName)) {
                    return Uri.parse(uri).getPath();
                }
            }
        }
        // With no match the bare file name comes back unchanged, so the caller gets a name rather
        // than a path.
        return fileName;
    }

    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The extension is lowercased before the lookup; an unknown or missing extension gives
        // application/octet-stream.
        String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Copies to the end of the stream in 4 KB chunks; neither stream is closed here, and an
     * IOException is rethrown unchecked.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        byte[] bytes = new byte[4096];
        try {
            int count;
            while ((count = is.read(bytes)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The placeholder, then the list's values, for a spinner of a profile field.
     */
    public static List<String> getSpinnerData(String placeholder, JSONArray values) {
        // The placeholder always sits at index 0, so every value's position is shifted by one.
        List<String> list = new ArrayList<>();
        list.add(placeholder);
        for (int i = 0; i < values.length(); i++) {
            list.add(values.optString(i));
        }
        return list;
    }

    public static int geIndexOfItemInList(String item, List<String> list) {
        // An item that is not found maps to 0, which in getSpinnerData lists is the placeholder.
        int index = list.indexOf(item);
        return Math.max(index, 0);
    }

    public static int geIndexOfItemInList(String item, String[] list) {
        return geIndexOfItemInList(item, java.util.Arrays.asList(list));
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        // Formats in the device's time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public static String getDateFromTimeInMillies(long milliSeconds, String dateFormat) {
        return getDate(milliSeconds, dateFormat);
    }

    /**
     * A backend date ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", UTC) as the app shows it.
     */
    public static String stringToGalridexDate(String date) {
        // The literal 'Z' is matched as plain text, so the zone is set to UTC here; input that
        // can't be parsed is returned as it came.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(input.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * How long ago a date was, e.g. "5 minutes ago".
     */
    public static String getTimeDifferenceFromDate(String date, SimpleDateFormat format) {
        ApplicationLevel app = ApplicationLevel.getInstance();
        Date then;
        try {
            then = format.parse(date);
        } catch (ParseException e) {
            return date;
        }
        // Future dates clamp to 0 seconds and read as just now. Example: 7,300 seconds ago gives
        // hours_ago with 2; 30 days or more shows the date itself.
        long seconds = Math.max(0, (System.currentTimeMillis() - then.getTime()) / 1000);
        if (seconds < 60) {
            return app.getSpString(R.string.just_now, "just_now");
        } else if (seconds < 3600) {
            return app.getSpString(R.string.minutes_ago, "minutes_ago", seconds / 60);
        } else if (seconds < 86400) {
            return app.getSpString(R.string.hours_ago, "hours_ago", seconds / 3600);
        } else if (seconds < 86400 * 30) {
            return app.getSpString(R.string.days_ago, "days_ago", seconds / 86400);
        }
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(then);
    }

    /**
     * Seconds as "1 hr 5 min" or "45 sec".
     */
    public static String getHumanReadableTime(int seconds) {
        // Seconds are dropped once there is at least a minute: 3,725 gives "1 hr 2 min", 125 gives
        // "2 min", and 45 gives "45 sec".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return hours + " hr" + (minutes > 0 ? " " + minutes + " min" : "");
        } else if (minutes > 0) {
            return minutes + " min";
        }
        return seconds + " sec";
    }

    /**
     * Seconds as "HH:mm:ss".
     */
    public static String getDurationString(int seconds) {
        // Hours are not capped at 24: 90,061 gives "25:01:01".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    public static String getHumanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp is the power of 1024 at or below the value, and the unit letter is taken from KMGTPE
        // at exp-1. Example: 1,572,864 gives exp 2 and "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * The summary of a section's items, e.g. "2 Videos | 1 PDF".
     */
    public static String getSubTitle(int videoCount, int pdfCount, int articleCount, int assessmentCount, int liveClassCount) {
        // Only non-zero counts appear, in a fixed order; when all counts are zero the result is an
        // empty string.
        ApplicationLevel app = ApplicationLevel.getInstance();
        List<String> parts = new ArrayList<>();
        if (videoCount > 0) {
            parts.add(app.getSpString(R.string.videos_count, "videos_count", videoCount));
        }
        if (pdfCount > 0) {
            parts.add(app.getSpString(R.string.pdfs_count, "pdfs_count", pdfCount));
        }
        if (articleCount > 0) {
            parts.add(app.getSpString(R.string.articles_count, "articles_count", articleCount));
        }
        if (assessmentCount > 0) {
            parts.add(app.getSpString(R.string.assessments_count, "assessments_count", assessmentCount));
        }
        if (liveClassCount > 0) {
            parts.add(app.getSpString(R.string.live_classes_count, "live_classes_count", liveClassCount));
        }
        return android.text.TextUtils.join(" | ", parts);
    }

    /**
     * Newest first by "time_stamp".
     */
    public static JSONArray sortJsonArrayOnCreatedDate(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        // Objects without time_stamp count as 0 and sort after any positive stamp.
        list.sort((a, b) -> Long.compare(b.optLong("time_stamp"), a.optLong("time_stamp")));
        return new JSONArray(list);
    }

    /**
     * The values of an object, in an array.
     */
    public static JSONArray toJSONArray(JSONObject object) throws JSONException {
        // The keys are dropped and only the values are kept.
        JSONArray array = new JSONArray();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            array.put(object.get(keys.next()));
        }
        return array;
    }

    public static String youtubeUrlToVideoId(String url) {
        // Finds the 11-character id after a known marker (the short-link host, v=, /embed/,
        // /live/, /shorts/ or /v/); with no match, the input is returned unchanged.
        Matcher matcher = Pattern.compile("(?:youtu\\.be/|v=|/embed/|/live/|/shorts/|/v/)([A-Za-z0-9_-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : url;
    }

    public static boolean isSdCardBasedCourse(String courseType) {
        // The comparison ignores case, and a null type simply gives false.
        return GalridexConstants.COURSE_TYPE_SDCARD.equalsIgnoreCase(courseType);
    }

    public static boolean isGamifiedCourse(String courseType) {
        return GalridexConstants.COURSE_TYPE_GAMIFIED.equalsIgnoreCase(courseType);
    }

    public static boolean isNormalCourse(String courseType) {
        return GalridexConstants.COURSE_TYPE_NORMAL.equalsIgnoreCase(courseType);
    }

    /**
     * Courses whose items are downloaded one by one rather than as one file.
     */
    public static boolean isIndivisualItemDownload(String courseType) {
        return isNormalCourse(courseType) || isGamifiedCourse(courseType);
    }

    public static void createEmailIntent(Activity activity, String to, String subject, String body, String chooserTitle) {
        // ACTION_SENDTO with a mailto: URI offers only apps that handle email addresses.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type, limited to content that can be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A store catalogue record as a product. With a GST rate the record's prices are before tax:
     * the price to pay includes the tax and priceWithoutTax keeps the record's price. A country
     * with its own prices under "countryPrices" uses those.
     */
    public static com.galridex.reader.entities.BookEntity parseCourseResponse(SessionUtility prefs, JSONObject course,
                                                                            String country, int gstRate) throws JSONException {
        // The title prefers the resource's galridex:title over the record's title; the web URL id
        // falls back to the record id.
        com.galridex.reader.entities.BookEntity book = new com.galridex.reader.entities.BookEntity();
        JSONObject resource = course.optJSONObject("galridex:resource");
        if (resource == null) resource = new JSONObject();
        String id = course.getString("_id");
        book.setBookId(id);
        book.setTitle(resource.optString("galridex:title", course.optString("title")));
        book.setWebUrlId(resource.optString("galridex:courseUrl", id));
        book.setProductType(course.optString("type", "courses"));
        // Packages always get the course type "package"; other products use the resource's
        // galridex:courseType, or "normal".
        book.setCourseType(book.getProductType().equals("packages") ? "package" : resource.optString("galridex:courseType", "normal"));
        book.setPublisher(resource.optString("galridex:publisher", resource.optString("galridex:author", "")));
        book.setDescription(resource.optString("galridex:description", ""));
        JSONArray categories = course.optJSONArray("categories");
        book.setCategory(categories != null && categories.length() > 0 ? categories.getString(0) : "");
        // The cover address is built from the API root and the id rather than read from the
        // record.
        book.setThumbnailUrl(ApiClient.getApiRoot() + "courses/" + id + "/cover");
        if (resource.has("galridex:sampleSections")) book.setSampleSectionJsonArray(resource.getJSONArray("galridex:sampleSections").toString());
        if (resource.has("galridex:items")) book.setCourseTocItemsJsonArray(resource.getJSONArray("galridex:items").toString());
        JSONArray contents = course.optJSONArray("courses");
        book.setCourseCountInPackage(contents == null ? 0 : contents.length());
        book.setUserCount(course.optInt("userCount"));
        book.setDiscussionCount(course.optInt("discussionCount"));
        book.setAllowReview(course.optBoolean("allowReview"));
        book.setRating(course.optString("rating", "0"));
        book.setTotalRatings(course.optInt("totalRatings"));
        book.setSingleClickCheckout(course.optBoolean("singleClickCheckout", prefs.getBooleanFromOrgByTag("singleClickCheckout")));
        book.setHidePackageRibbon(prefs.getBooleanFromOrgByTag("hidePackageRibbon"));
        book.setAllowSubscription(course.optBoolean("allowSubscription"));

        JSONObject prices = course;
        JSONObject countryPrices = course.optJSONObject("countryPrices");
        // Per-country prices replace the record's own prices only when that country has an entry.
        if (country != null && countryPrices != null && countryPrices.has(country)) prices = countryPrices.getJSONObject(country);
        // mrp defaults to the price, which gives no discount.
        double price = prices.optDouble("price", 0), mrp = prices.optDouble("mrp", price);
        // Example at 18% GST, price 499 and mrp 699: the price to pay is 588.82, mrp stays 699,
        // the discount is 28.61 (percent off the pre-tax price), and priceWithoutTax is 499.
        book.setPrice(formatPrice(withTax(price, gstRate)));
        book.setMrp(formatPrice(mrp));
        book.setDiscount(formatPrice(mrp > price ? (mrp - price) * 100 / mrp : 0));
        if (gstRate > 0) book.setPriceWithoutTax(formatPrice(price));

        java.util.List<com.galridex.reader.entities.ProductVariant> variants = new ArrayList<>();
        JSONArray productVariants = course.optJSONArray("productVariants");
        for (int i = 0; productVariants != null && i < productVariants.length(); i++) {
            JSONObject pv = productVariants.getJSONObject(i);
            java.util.List<com.galridex.reader.entities.ValidityVariant> validities = new ArrayList<>();
            JSONArray vvs = pv.optJSONArray("validityVariants");
            for (int j = 0; vvs != null && j < vvs.length(); j++) {
                JSONObject vv = vvs.getJSONObject(j);
                double vPrice = vv.optDouble("price", 0);
                // Each validity option gets the same tax handling as the main price; setupFee is
                // kept only when present and is not taxed.
                validities.add(new com.galridex.reader.entities.ValidityVariant(vv.getString("_id"), vv.optString("label"),
                        formatPrice(withTax(vPrice, gstRate)), formatPrice(vv.optDouble("mrp", vPrice)),
                        gstRate > 0 ? formatPrice(vPrice) : null,
                        vv.has("setupFee") ? formatPrice(vv.getDouble("setupFee")) : null,
                        vv.optString("subscriptionType", "ONE_TIME"), vv.optBoolean("freeTrial"), vv.optInt("trialDays")));
            }
            variants.add(new com.galridex.reader.entities.ProductVariant(pv.getString("_id"), pv.optString("productType"), validities));
        }
        book.setProductVariants(variants);
        // The product counts as having variants only when there are some and subscription is not
        // allowed.
        book.setProductVariant(!variants.isEmpty() && !book.isAllowSubscription());

        // A compact summary kept with the book, holding the taxed price and the untaxed mrp.
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", book.getTitle());
        json.put("type", book.getProductType());
        json.put("courseType", book.getCourseType());
        json.put("price", withTax(price, gstRate));
        json.put("mrp", mrp);
        book.setBookJsonObject(json.toString());
        return book;
    }

    /** A price with gstRate percent tax added, to the cent. */
    private static double withTax(double price, int gstRate) {
        // Rounds to the cent by rounding price times (100 + rate) to a whole number: 10 at 5%
        // gives 1050, then 10.5.
        return Math.round(price * (100 + gstRate)) / 100.0;
    }

    /** A price as the store writes it: "499", "588.82". */
    private static String formatPrice(double value) {
        // US symbols keep a dot as the separator in any locale; up to two decimals are shown and
        // trailing zeros are dropped.
        return new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /** A new order id: the time and four random digits. */
    public static String createOrderID() {
        // "OD", the time in milliseconds and four zero-padded random digits, so a random 7 becomes
        // 0007; two ids from the same millisecond differ only in those digits.
        return "OD" + System.currentTimeMillis() + String.format(Locale.US, "%04d", new java.util.Random().nextInt(10000));
    }

    /** The symbol of an ISO currency code, e.g. "₹" for "INR"; anything else is returned as it is. */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            // An unknown code throws IllegalArgumentException and null throws
            // NullPointerException; both cases return the input.
            return java.util.Currency.getInstance(currencyCode).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            return currencyCode;
        }
    }

    /**
     * One course (or package) of the My Courses response as the list shows it. downloadedIds are
     * the courses on this device; courses downloaded as a whole show "remove", else "download".
     */
    public static com.galridex.reader.entities.BookEntity getMyCourse(Activity activity, SessionUtility prefs, JSONObject course, List<String> downloadedIds) throws JSONException {
        // Missing resource or validity objects become empty ones, so every optional lookup falls
        // back to its default.
        com.galridex.reader.entities.BookEntity book = new com.galridex.reader.entities.BookEntity();
        JSONObject resource = course.optJSONObject("galridex:resource");
        if (resource == null) resource = new JSONObject();
        JSONObject validity = course.optJSONObject("validity");
        if (validity == null) validity = new JSONObject();
        String id = course.getString("_id");
        book.setBookId(id);
        book.setTitle(resource.optString("galridex:title"));
        book.setPublisher(resource.optString("galridex:author", ""));
        book.setCourseType(resource.optString("galridex:courseType", GalridexConstants.COURSE_TYPE_NORMAL));
        // The product type follows the course type: the package type gives "packages", and
        // anything else gives "courses".
        book.setProductType(book.getCourseType().equalsIgnoreCase(GalridexConstants.COURSE_TYPE_PACKAGE) ? "packages" : "courses");
        book.setWebUrlId(resource.optString("galridex:courseUrl", ""));
        book.setThumbnailUrl(ApiClient.getApiRoot() + "courses/" + id + "/cover");
        String availability = resource.optString("galridex:courseAvailability", "");
        // An empty availability means everywhere; otherwise "all", "android" or "mobile" anywhere
        // in the string counts.
        book.setAvailableOnAndroid(availability.isEmpty() || availability.contains("all") || availability.contains("android") || availability.contains("mobile"));
        book.setAvailableForMarket(resource.optBoolean("galridex:availableForMarket", false));
        book.setAllowOffLine(resource.optBoolean("galridex:offlineUsageMobile", false));
        book.setCertificate(resource.optBoolean("galridex:certificate", false));
        book.setCourseProgress(course.optInt("progress", 0));
        book.setUserCount(course.optInt("userCount", 0));
        book.setDiscussionCount(course.optInt("discussionCount", 0));
        book.setLiveClassCount(course.optInt("liveClassCount", 0));
        book.setLiveTestCount(course.optInt("liveTestCount", 0));
        book.setCourseCountInPackage(course.optInt("courseCount", 0));
        book.setValidityType(validity.optString("type", ""));
        book.setExpired(validity.optBoolean("expired", false));
        book.setShowValidity(validity.optBoolean("showValidity", true));
        String subject = "";
        // timeRemaining takes precedence over validTill; with neither, the subject stays empty.
        if (validity.has("timeRemaining")) {
            // The players count this allowance down from what is stored here.
            prefs.updateValidityJson(id, validity.getInt("timeRemaining"), false);
            // A negative remaining time is shown as 0, which reads "0 sec".
            subject = ApplicationLevel.getInstance().getSpString(R.string.viewing_time_left, "viewing_time_left", getHumanReadableTime(Math.max(0, validity.getInt("timeRemaining"))));
        } else if (validity.has("validTill")) {
            subject = ApplicationLevel.getInstance().getSpString(R.string.valid_till, "valid_till", getDate(validity.getLong("validTill"), "dd MMM yyyy"));
        }
        book.setSubject(subject);
        // A null id list counts as nothing downloaded.
        book.setDonloadStatus(downloadedIds != null && downloadedIds.contains(id) ? "remove" : "download");
        book.setBookJsonObject(course.toString());
        return book;
    }

    /**
     * Sends the progress a course report gathered offline (items completed, time and position)
     * and, once the server has it, keeps the report without the pending marks.
     */
    public static void syncOfflineCourseProgress(JSONObject report, String courseId, SessionUtility prefs) throws JSONException {
        // courseItems may be an object keyed by item id or an array of items that each carry an
        // id; an array is turned into the keyed form before it is sent.
        JSONObject items = report.optJSONObject("courseItems");
        if (items == null) {
            items = new JSONObject();
            JSONArray array = report.optJSONArray("courseItems");
            for (int i = 0; array != null && i < array.length(); i++) {
                items.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i));
            }
        }
        Map<String, String> params = new HashMap<>();
        params.put("courseItems", items.toString());
        try {
            // A status other than 200, or an IO error, returns before anything is stored, so the
            // pending progress stays as it was.
            if (ApiClient.doPostRequest("courses/" + courseId + "/report/sync", params).getStatusCode() != 200) {
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // After the server accepts it, each item's androidTime is added into totalTime and
        // removed: totalTime 300 with androidTime 120 becomes 420. Because items holds the
        // report's own objects, these edits reach the report that is saved.
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            JSONObject item = items.getJSONObject(keys.next());
            item.put("totalTime", item.optLong("totalTime", 0) + item.optLong("androidTime", 0));
            item.remove("androidTime");
        }
        JSONObject stored = new JSONObject();
        stored.put("course_id", courseId).put("report", report).put("IS_REPORT_UPDATED", false);
        prefs.saveCourseReportJsonArray(courseId, stored);
    }

    /**
     * Keeps a viewing-hours course's remaining time in the cached My Courses list. Returns true when
     * no time is left: the course is then marked expired there.
     */
    public static boolean updateOfflineCourseList(Context context, String courseId, Integer timeRemaining) {
        // With no time given, the cache is left untouched and false is returned.
        if (timeRemaining == null) {
            return false;
        }
        String userId = ApplicationLevel.getInstance().getUserId_2();
        String json = com.galridex.reader.datamanagers.GalridexDbUtility.getMyCoursesJsonFromDb(userId, context);
        // Zero or negative counts as expired; this result is returned even when the cache is empty
        // or can't be read.
        boolean expired = timeRemaining <= 0;
        if (!json.isEmpty()) {
            try {
                JSONObject response = new JSONObject(json);
                // Expects the cache shaped as data.data holding the course array; any other shape
                // throws, and the exception is only logged.
                JSONArray courses = response.getJSONObject("data").getJSONArray("data");
                for (int i = 0; i < courses.length(); i++) {
                    JSONObject course = courses.getJSONObject(i);
                    if (course.optString("_id").equals(courseId)) {
                        JSONObject validity = course.optJSONObject("validity");
                        if (validity == null) {
                            validity = new JSONObject();
                            course.put("validity", validity);
                        }
                        // The stored time never goes below 0, and a course that is already expired
                        // stays expired.
                        validity.put("timeRemaining", Math.max(0, timeRemaining));
                        validity.put("expired", validity.optBoolean("expired") || expired);
                        // The whole response is written back after the first matching course; the
                        // other courses are unchanged.
                        com.galridex.reader.datamanagers.GalridexDbUtility.insertUpdateMyCoursesTable(userId, context, response.toString());
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return expired;
    }
}
