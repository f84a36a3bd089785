/*
 * Sends the app's HTTP requests to its backend and wraps each reply in a ServiceResponse. The GET,
 * form POST and multipart calls build the URL through buildUrl and add the session fields through
 * withAuth and encode: GET puts them in the query, form POST in the body, and multipart in the
 * query. Each call then opens the connection through open, so both timeouts apply, and hands it to
 * read, which pulls the whole body and disconnects. doGetRequestByUrl and doGetInputStream take a
 * finished URL and add no fields. Session values come from the ApplicationLevel singleton, which
 * doLoginTask updates, so calls made after it carry the new token.
 */
package com.galridex.reader.network;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.utility.GalridexConstants;
import com.galridex.reader.utility.SessionUtility;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's HTTP calls. Paths join onto the API root; the session's authToken, userId and orgId
 * go with each call.
 */
public class ApiClient {

    /** Setting that replaces the backend's root URL, e.g. a server on this machine. */
    public static final String API_ROOT_SETTING = "galridex.api.root";

    /**
     * In milliseconds, used as both the connect and the read timeout by open and doGetInputStream,
     * so a stalled server makes the call throw an IOException after this long instead of blocking.
     */
    private static final int TIMEOUT = 30000;

    /**
     * buildUrl appends paths with no separator, so the root set here needs a trailing slash or it
     * runs into the path.
     */
    public static String getApiRoot() {
        return System.getProperty(API_ROOT_SETTING, GalridexConstants.GALRIDEX_CONTEXT_URL_ROOT);
    }

    public static ServiceResponse doGetRequest(String path, Map<String, ?> params) throws IOException {
        return doGetRequest(path, params, true);
    }

    /**
     * withSession false leaves out authToken and userId, but orgId and mobile are still sent.
     */
    public static ServiceResponse doGetRequest(String path, Map<String, ?> params, boolean withSession) throws IOException {
        String query = encode(withAuth(params, withSession));
        // Example: path "items" and params {id=7} with a session give root +
        // "items?id=7&authToken=…&userId=…&orgId=…&mobile=mobile", with the caller's keys first
        // because withAuth fills a LinkedHashMap.
        HttpURLConnection connection = open(buildUrl(path) + (query.isEmpty() ? "" : "?" + query));
        return read(connection);
    }

    public static ServiceResponse doPostRequest(String path, Map<String, ?> params) throws IOException {
        HttpURLConnection connection = open(buildUrl(path));
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The body carries the same fields a GET would put in its query, encoded the same way and
        // written as UTF-8, the charset this header declares.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            // The try block closes the body stream, ending the upload, before read asks for the
            // response code.
            out.write(encode(withAuth(params, true)).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    public static ServiceResponse doPostRequestWithMultiPart(String path, Map<String, String> params, byte[] data,
                                                             String fileName, String contentType) throws IOException {
        // The timestamp keeps the boundary different between uploads. Each part opens with "--"
        // plus the boundary, and the body ends with the boundary plus "--".
        String boundary = "----GalridexBoundary" + System.currentTimeMillis();
        // An empty map, so the query holds only the session fields plus orgId and mobile, and the
        // caller's params go into the body instead.
        String query = encode(withAuth(new HashMap<String, String>(), true));
        HttpURLConnection connection = open(buildUrl(path) + "?" + query);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each text part is a boundary line, a Content-Disposition naming the key, a blank
                // line, the value and a CRLF; values are written as they are, not URL-encoded.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            // The leading CRLF ends the file's bytes, and the closing boundary with its trailing
            // "--" ends the body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /**
     * For full URLs; no session fields are added.
     */
    public static ServiceResponse doGetRequestByUrl(String url) throws IOException {
        return read(open(url));
    }

    /**
     * Returns the open stream without read or disconnect, so the caller owns it and must close it;
     * an error status makes getInputStream throw an IOException.
     */
    public static InputStream doGetInputStream(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection.getInputStream();
    }

    /**
     * Logs in again with the stored credentials and puts the new session into ApplicationLevel.
     */
    public static void doLoginTask() throws JSONException {
        ApplicationLevel app = ApplicationLevel.getInstance();
        SessionUtility prefs = SessionUtility.getInstance(app);
        HashMap<String, String> user = prefs.getUserDetails();
        // The credentials come from SessionUtility's stored user details, not from the in-memory
        // session.
        Map<String, String> map = new HashMap<>();
        map.put("email", user.get(SessionUtility.KEY_EMAIL));
        map.put("password", user.get(SessionUtility.KEY_PASSWORD));
        map.put("app", "android");
        map.put("model", app.getDeviceName());
        map.put("osversion", app.getOsVersion());
        ServiceResponse response;
        // A network failure returns quietly and leaves the in-memory session as it was.
        try {
            response = doPostRequest("login", map);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Any other status also leaves the session unchanged; a 200 body missing _id, userId or
        // authToken throws JSONException to the caller.
        if (response.getStatusCode() == 200) {
            JSONObject object = new JSONObject(response.getResponse());
            app.setOrgId(object.getString("_id"));
            app.setUserId(object.getString("userId"));
            app.setSessionId(object.getString("authToken"));
            // Stores the new userId and token along with the existing email, password and
            // institute id; phone falls back to "" when absent.
            prefs.createLoginSession(user.get(SessionUtility.KEY_EMAIL), user.get(SessionUtility.KEY_PASSWORD),
                    object.optString("phone", ""), prefs.getInstituteLoginPubId(),
                    object.getString("userId"), object.getString("authToken"));
        }
    }

    /**
     * Full http or https URLs pass through as they are; otherwise one leading slash is dropped,
     * e.g. "/library/addBook" becomes root + "library/addBook".
     */
    private static String buildUrl(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return getApiRoot() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Builds a new map, so the caller's map isn't written to; the caller's keys come first, and
     * any authToken, userId, orgId or mobile they passed is overwritten.
     */
    private static Map<String, Object> withAuth(Map<String, ?> params, boolean withSession) {
        Map<String, Object> all = new LinkedHashMap<>();
        if (params != null) {
            all.putAll(params);
        }
        ApplicationLevel app = ApplicationLevel.getInstance();
        String sessionId = app.getSessionId();
        // With no session id in memory, only orgId and mobile are added, even when withSession is
        // true.
        if (withSession && !sessionId.isEmpty()) {
            all.put("authToken", sessionId);
            all.put("userId", app.getUserId_2());
        }
        all.put("orgId", app.getOrgId());
        all.put("mobile", "mobile");
        return all;
    }

    private static String encode(Map<String, ?> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Form-encodes in UTF-8, e.g. {q="a b&c"} becomes "q=a+b%26c"; a null value becomes
            // the text "null" through String.valueOf.
            builder.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Sets both timeouts but doesn't connect yet; the request goes out when read or an output
     * stream asks for it.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static ServiceResponse read(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            // Statuses from 400 up have their body on the error stream; getInputStream would throw
            // there instead of returning it.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getErrorStream can return null when there is no body, which gives an empty response
            // that still keeps the status.
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(body);
                }
            }
            // Decoded as UTF-8 whatever charset the server names.
            return new ServiceResponse(body.toString("UTF-8"), status);
        } finally {
            // Runs even when reading throws, so each call ends its own connection.
            connection.disconnect();
        }
    }
}
