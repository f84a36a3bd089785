package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for the course item players: articles, PDFs, bookmarks, activities,
 * SCORM, files, time and completion, course downloads and book pages. An item's content is in the
 * top-level "itemContent" keyed by item id; progress goes into the "reports" rows.
 */
class PlayerApi {

    static void register(StubServer server) {
        // File links handed out for a PDF (DownloadManager fetches them without a session).
        Map<String, String[]> fileTokens = new HashMap<>();

        server.get("(?:v1/)?courses/([^/]+)/articles/([^/]+)/get", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject content = content(server, request.group(2));
            JSONObject body = window(content, "galridex:");
            StubServer.put(body, "galridex:content", content.optString("content", ""));
            StubServer.put(body, "galridex:allowPrint", content.optBoolean("allowPrint", false));
            if (content.has("fileDescription")) {
                StubServer.put(body, "galridex:fileDescription", content.optString("fileDescription"));
            }
            return Response.json(body);
        });
        // Preview: the raw HTML (or link) of an article, the JSON of a file item.
        server.open("GET", "preview/courses/([^/]+)/articles/([^/]+)/get", request -> {
            Response denied = checkAccess(server, request, true);
            if (denied != null) {
                return denied;
            }
            JSONObject content = content(server, request.group(2));
            if ("file".equals(item(server, request.group(1), request.group(2)).optString("type"))) {
                return Response.json(StubServer.json("galridex:fileDescription", content.optString("fileDescription", "")));
            }
            return Response.text(200, content.optString("content", ""));
        });
        server.get("articles/([^/]+)/([^/]+)/images/([^/]+)", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            String image = content(server, request.group(2)).optJSONObject("images") == null ? null
                    : content(server, request.group(2)).getJSONObject("images").optString(request.group(3), null);
            return image == null ? Response.text(404, "No such image") : Response.bytes(Base64.getDecoder().decode(image), mime(request.group(3)));
        });

        server.get("v1/courses/([^/]+)/pdfs/([^/]+)/get", request -> pdfInfo(server, request, fileTokens, false));
        server.open("GET", "v1/preview/courses/([^/]+)/pdfs/([^/]+)/get", request -> pdfInfo(server, request, fileTokens, true));
        server.get("courses/([^/]+)/pdfs/([^/]+)/download", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            if (!content(server, request.group(2)).optBoolean("allowDownload", false)) {
                return Response.json(403, StubServer.json("message", "This PDF can't be downloaded"));
            }
            return Response.json(StubServer.json("url", fileUrl(server, fileTokens, request, true)));
        });
        server.open("GET", "courses/([^/]+)/pdfs/([^/]+)/file", request -> {
            String[] file = fileTokens.get(request.param("fileToken", ""));
            if (file == null || !file[0].equals(request.group(1)) || !file[1].equals(request.group(2))) {
                return Response.text(403, "This link is not valid");
            }
            JSONObject content = content(server, file[1]);
            return Response.bytes(pdf(content.optJSONArray("pages"), file[2].equals("open") ? "" : content.optString("password"),
                    file[0] + file[1]), "application/pdf");
        });

        server.post("bookmark/pdf/page/add", request -> {
            String courseId = request.param("courseId", ""), pdfId = request.param("pdfId", "");
            int page = request.intParam("pdfPage", 0);
            JSONObject pdf = item(server, courseId, pdfId);
            if (pdf == null || !"pdf".equals(pdf.optString("type")) || page < 1 || !enrolled(server, request.userId(), courseId)) {
                return Response.json(StubServer.json("response", false, "message", "This page can't be bookmarked"));
            }
            JSONObject bookmark = null;
            for (JSONObject row : pdfBookmarks(server, request.userId(), courseId, pdfId)) {
                if (row.optInt("pdfPage") == page) {
                    bookmark = row;
                }
            }
            if (bookmark == null) {
                bookmark = StubServer.json("_id", StubServer.newId(), "type", "pdf", "userId", request.userId(), "courseId", courseId,
                        "pdfId", pdfId, "pdfPage", page, "createdDate", StubServer.date(System.currentTimeMillis()));
                server.table("bookmarks").put(bookmark);
            }
            StubServer.put(bookmark, "notes", request.param("notes", ""));
            return Response.json(StubServer.json("response", true, "id", bookmark.optString("_id")));
        });
        server.get("bookmark/pdf/page/getAllByPdfId", request -> {
            JSONArray list = new JSONArray();
            for (JSONObject row : pdfBookmarks(server, request.userId(), request.param("courseId", ""), request.param("pdfId", ""))) {
                list.put(StubServer.json("_id", row.optString("_id"), "notes", row.optString("notes"), "pdfPage", row.optInt("pdfPage"),
                        "createdDate", row.opt("createdDate")));
            }
            return Response.json(list);
        });
        // Any of the user's bookmarks, PDF pages or questions.
        server.post("bookmark/(delete|delNote)", request -> {
            for (String table : new String[]{"bookmarks", "questionBookmarks"}) {
                JSONArray rows = server.table(table);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    if (row.optString("_id").equals(request.param("id")) && row.optString("userId").equals(request.userId())) {
                        if (request.group(1).equals("delete")) {
                            rows.remove(i);
                        } else {
                            StubServer.put(row, "notes", "");
                        }
                        return Response.json(StubServer.json("response", true));
                    }
                }
            }
            return Response.json(404, StubServer.json("message", "No such bookmark"));
        });

        server.get("courses/mobile/([^/]+)/activities/([^/]+)/get", request -> {
            Response denied = checkAccess(server, request, false);
            return denied != null ? denied : Response.html(formPage(server, request, false));
        });
        server.open("GET", "preview/courses/mobile/([^/]+)/activities/([^/]+)/get", request -> {
            Response denied = checkAccess(server, request, true);
            return denied != null ? denied : Response.html(formPage(server, request, true));
        });
        server.post("courses/mobile/([^/]+)/activities/([^/]+)/submit", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject answers = new JSONObject();
            JSONArray fields = content(server, request.group(2)).optJSONArray("fields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                String name = fields.getJSONObject(i).optString("name");
                StubServer.put(answers, name, request.param(name, ""));
            }
            JSONObject progress = progress(server, request.userId(), request.group(1), request.group(2));
            StubServer.put(progress, "activityData", answers);
            StubServer.put(progress, "completed", true);
            return Response.json(StubServer.json("response", true));
        });

        server.get("courses/([^/]+)/scorms/([^/]+)/render/index.html", request -> {
            Response denied = checkAccess(server, request, false);
            return denied != null ? denied : Response.html(scormPage(server, request));
        });
        server.open("GET", "preview/courses/([^/]+)/scorms/([^/]+)/render/index.html", request -> {
            Response denied = checkAccess(server, request, true);
            return denied != null ? denied : Response.html(scormPage(server, request));
        });
        server.post("courses/([^/]+)/scorms/([^/]+)/render/commit", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject data = new JSONObject(request.param("data", "{}"));
            JSONObject progress = progress(server, request.userId(), request.group(1), request.group(2));
            StubServer.put(progress, "scormData", data);
            String status = data.optString("cmi.core.lesson_status");
            if (status.equals("completed") || status.equals("passed")) {
                StubServer.put(progress, "completed", true);
            }
            return Response.json(StubServer.json("response", true));
        });

        server.get("courses/([^/]+)/files/([^/]+)/download", request -> fileDownload(server, request, false));
        server.open("GET", "preview/courses/([^/]+)/files/([^/]+)/download", request -> fileDownload(server, request, true));

        server.post("courses/([^/]+)/time/update", request -> {
            Response denied = checkAccess(server, request.group(1), request.param("itemId", ""), request, false);
            if (denied != null) {
                return denied;
            }
            int seconds = Math.max(0, request.intParam("time", 0));
            JSONObject progress = progress(server, request.userId(), request.group(1), request.param("itemId"));
            StubServer.put(progress, "totalTime", progress.optInt("totalTime", 0) + seconds);
            if (request.param("seekTime") != null) {
                // The native video player reports where it is, in seconds, to resume there.
                StubServer.put(progress, "seekTime", (long) request.intParam("seekTime", 0));
            }
            JSONObject enrolment = enrolment(server, request.userId(), request.group(1));
            if (enrolment != null && enrolment.has("timeRemaining")) {
                StubServer.put(enrolment, "timeRemaining", Math.max(0, enrolment.optInt("timeRemaining") - seconds));
                return Response.json(StubServer.json("timeRemaining", enrolment.optInt("timeRemaining")));
            }
            return Response.json(StubServer.json("response", true));
        });
        server.post("courses/([^/]+)/items/([^/]+)/completed", request -> {
            Response denied = checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            String courseId = request.group(1), itemId = request.group(2);
            JSONObject report = report(server, request.userId(), courseId);
            if (report.getJSONObject("courseItems").optJSONObject(itemId) != null
                    && report.getJSONObject("courseItems").getJSONObject(itemId).optBoolean("completed")) {
                return Response.json(StubServer.json("response", false, "message", "This item is already completed."));
            }
            boolean sequential = course(server, courseId).getJSONObject("galridex:resource").optBoolean("galridex:sequentialAccess", false);
            for (JSONObject earlier : playableItems(course(server, courseId))) {
                if (earlier.optString("id").equals(itemId)) {
                    break;
                }
                JSONObject done = report.getJSONObject("courseItems").optJSONObject(earlier.optString("id"));
                if ((sequential || earlier.optBoolean("prerequisite")) && (done == null || !done.optBoolean("completed"))) {
                    return Response.json(StubServer.json("response", false, "message", "Complete \"" + earlier.optString("title") + "\" first."));
                }
            }
            JSONObject progress = progress(server, request.userId(), courseId, itemId);
            StubServer.put(progress, "completed", true);
            StubServer.put(progress, "totalTime", progress.optInt("totalTime", 0) + Math.max(0, request.intParam("time", 0)));
            return Response.json(StubServer.json("response", true, "message", "Item completed"));
        });

        // The course packed for offline use by this user, as CourseDecryptManager reads it.
        server.get("offline/courses/([^/]+)/download", request -> {
            Response denied = checkAccess(server, request.group(1), null, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject resource = course(server, request.group(1)).getJSONObject("galridex:resource");
            if (!resource.optBoolean("galridex:offlineUsageMobile", false) && !"sdcard".equals(resource.optString("galridex:courseType"))) {
                return Response.json(403, StubServer.json("message", "This course can't be used offline"));
            }
            return Response.bytes(packCourse(server, request.userId(), request.group(1)), "application/zip");
        });

        server.open("GET", "books/([^/]+)/pages/([^/]+)", request -> {
            JSONObject book = server.db.optJSONObject("bookPages") == null ? null : server.db.getJSONObject("bookPages").optJSONObject(request.group(1));
            String page = book == null ? null : book.optString(request.group(2), null);
            return page == null ? Response.text(404, "No such page") : Response.html(page);
        });
    }

    // ---- state ----

    static JSONObject course(StubServer server, String courseId) {
        return server.find("courses", "_id", courseId);
    }

    /** The course's items, labels and sections opened, in order. */
    static List<JSONObject> allItems(JSONArray items, List<JSONObject> into) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            into.add(item);
            allItems(item.optJSONArray("items"), into);
        }
        return into;
    }

    static List<JSONObject> playableItems(JSONObject course) throws Exception {
        List<JSONObject> playable = new ArrayList<>();
        for (JSONObject item : allItems(course.getJSONObject("galridex:resource").optJSONArray("galridex:items"), new ArrayList<>())) {
            if (!item.optString("type").equals("label")) {
                playable.add(item);
            }
        }
        return playable;
    }

    static JSONObject item(StubServer server, String courseId, String itemId) throws Exception {
        JSONObject course = course(server, courseId);
        if (course != null) {
            for (JSONObject item : allItems(course.getJSONObject("galridex:resource").optJSONArray("galridex:items"), new ArrayList<>())) {
                if (item.optString("id").equals(itemId)) {
                    return item;
                }
            }
        }
        return null;
    }

    static JSONObject content(StubServer server, String itemId) {
        JSONObject all = server.db.optJSONObject("itemContent");
        JSONObject content = all == null ? null : all.optJSONObject(itemId);
        return content == null ? new JSONObject() : content;
    }

    /** The user's enrolment in the course, directly or through a package. */
    static JSONObject enrolment(StubServer server, String userId, String courseId) {
        for (JSONObject row : server.rows("enrolments", "userId", userId == null ? "" : userId)) {
            JSONObject pack = server.find("packages", "_id", row.optString("courseId"));
            if (row.optString("courseId").equals(courseId) || (pack != null && contains(pack.optJSONArray("courses"), courseId))) {
                return row;
            }
        }
        return null;
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean enrolled(StubServer server, String userId, String courseId) {
        return enrolment(server, userId, courseId) != null;
    }

    /** Null when the user may open the item; a sample needs the item in the course's sample list. */
    static Response checkAccess(StubServer server, Request request, boolean preview) throws Exception {
        return checkAccess(server, request.group(1), request.group(2), request, preview);
    }

    static Response checkAccess(StubServer server, String courseId, String itemId, Request request, boolean preview) throws Exception {
        JSONObject course = course(server, courseId);
        if (course == null || (itemId != null && item(server, courseId, itemId) == null)) {
            return Response.json(404, StubServer.json("message", "No such course item"));
        }
        if (preview) {
            JSONArray samples = course.getJSONObject("galridex:resource").optJSONArray("galridex:sampleSections");
            return contains(samples, itemId) ? null
                    : Response.json(403, StubServer.json("message", "This item is not part of the sample"));
        }
        JSONObject enrolment = enrolment(server, request.userId(), courseId);
        if (enrolment == null) {
            return Response.json(403, StubServer.json("message", "You are not enrolled in this course"));
        }
        if (enrolment.has("validTill") && enrolment.optLong("validTill") < System.currentTimeMillis()) {
            return Response.json(424, StubServer.json("message", "This course has expired"));
        }
        return null;
    }

    static JSONObject report(StubServer server, String userId, String courseId) {
        for (JSONObject row : server.rows("reports", "userId", userId)) {
            if (row.optString("courseId").equals(courseId)) {
                if (row.optJSONObject("courseItems") == null) {
                    StubServer.put(row, "courseItems", new JSONObject());
                }
                return row;
            }
        }
        JSONObject row = StubServer.json("userId", userId, "courseId", courseId, "startDate", System.currentTimeMillis(),
                "courseItems", new JSONObject());
        server.table("reports").put(row);
        return row;
    }

    static JSONObject progress(StubServer server, String userId, String courseId, String itemId) throws Exception {
        JSONObject items = report(server, userId, courseId).getJSONObject("courseItems");
        if (items.optJSONObject(itemId) == null) {
            StubServer.put(items, itemId, StubServer.json("id", itemId, "completed", false, "totalTime", 0));
        }
        return items.getJSONObject(itemId);
    }

    static List<JSONObject> pdfBookmarks(StubServer server, String userId, String courseId, String pdfId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : server.rows("bookmarks", "userId", userId)) {
            if (row.optString("type").equals("pdf") && row.optString("courseId").equals(courseId) && row.optString("pdfId").equals(pdfId)) {
                found.add(row);
            }
        }
        found.sort((a, b) -> Integer.compare(a.optInt("pdfPage"), b.optInt("pdfPage")));
        return found;
    }

    /** The availability fields of an item with a time window, with isAvailable worked out now. */
    static JSONObject window(JSONObject content, String prefix) {
        JSONObject body = new JSONObject();
        if (content.optString("availability").equals("timebased")) {
            long now = System.currentTimeMillis(), start = content.optLong("startTime"), end = content.optLong("endTime");
            StubServer.put(body, prefix + "availability", "timebased");
            StubServer.put(body, prefix + "isAvailable", now > start && now < end);
            StubServer.put(body, prefix + "startTime", start);
            StubServer.put(body, prefix + "endTime", end);
        }
        return body;
    }

    // ---- answers ----

    private static Response pdfInfo(StubServer server, Request request, Map<String, String[]> fileTokens, boolean preview) throws Exception {
        Response denied = checkAccess(server, request, preview);
        if (denied != null) {
            return denied;
        }
        JSONObject content = content(server, request.group(2));
        JSONObject body = window(content, "");
        StubServer.put(body, "url", fileUrl(server, fileTokens, request, false));
        StubServer.put(body, "allowDownload", !preview && content.optBoolean("allowDownload", false));
        StubServer.put(body, "allowWatermark", content.optBoolean("allowWatermark", false));
        if (!content.optString("password").isEmpty()) {
            StubServer.put(body, "p", encodeForUser(request.userId(), content.optString("password")));
        }
        return Response.json(body);
    }

    private static String fileUrl(StubServer server, Map<String, String[]> fileTokens, Request request, boolean open) {
        String token = StubServer.newId();
        fileTokens.put(token, new String[]{request.group(1), request.group(2), open ? "open" : "protected"});
        return server.getRoot() + "courses/" + request.group(1) + "/pdfs/" + request.group(2) + "/file?fileToken=" + token;
    }

    private static Response fileDownload(StubServer server, Request request, boolean preview) throws Exception {
        Response denied = checkAccess(server, request, preview);
        if (denied != null) {
            return denied;
        }
        JSONObject content = content(server, request.group(2));
        if (!content.has("file")) {
            return Response.text(404, "This item has no file");
        }
        return Response.bytes(Base64.getDecoder().decode(content.optString("file")), mime(content.optString("fileName")));
    }

    private static String formPage(StubServer server, Request request, boolean preview) throws Exception {
        JSONObject item = item(server, request.group(1), request.group(2));
        JSONArray fields = content(server, request.group(2)).optJSONArray("fields");
        JSONObject saved = preview ? new JSONObject()
                : progress(server, request.userId(), request.group(1), request.group(2)).optJSONObject("activityData");
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body><h3>")
                .append(escape(item.optString("title"))).append("</h3><form id=\"activityForm\">");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            html.append("<p><label>").append(escape(field.optString("label"))).append("<br><textarea name=\"")
                    .append(escape(field.optString("name"))).append("\">")
                    .append(escape(saved == null ? "" : saved.optString(field.optString("name")))).append("</textarea></label></p>");
        }
        if (!preview) {
            html.append("<button type=\"submit\">Submit</button></form><script>\n")
                    .append("document.getElementById('activityForm').onsubmit = function (e) {\n")
                    .append("  e.preventDefault();\n  var data = new URLSearchParams(new FormData(this));\n")
                    .append("  data.append('authToken', '").append(escape(request.param("authToken", ""))).append("');\n")
                    .append("  var xhr = new XMLHttpRequest();\n  xhr.open('POST', 'submit');\n")
                    .append("  xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n")
                    .append("  xhr.onload = function () { if (xhr.status == 200 && window.FormJsInterface) FormJsInterface.onSubmit(); };\n")
                    .append("  xhr.send(data.toString());\n};\n</script>");
        } else {
            html.append("</form>");
        }
        return html.append("</body></html>").toString();
    }

    /** The package's page with a SCORM 1.2 API that commits the learner's data back here. */
    private static String scormPage(StubServer server, Request request) throws Exception {
        // LMSInitialize, LMSSetValue and LMSCommit here always return 'true', LMSGetLastError
        // always returns '0', and LMSGetValue returns '' for any element not yet set in this page,
        // even when earlier data was committed. A SCORM 1.2 runtime behaves differently: it
        // refuses a write to a read-only element such as cmi.core.student_id with error 403,
        // starts cmi.core.lesson_status at 'not attempted', and on relaunch gives back the
        // learner's saved cmi.suspend_data.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><script>\n"
                + "var API = {data: {}, LMSInitialize: function () { return 'true'; },\n"
                + " LMSGetValue: function (k) { return this.data[k] || ''; },\n"
                + " LMSSetValue: function (k, v) { this.data[k] = String(v); return 'true'; },\n"
                + " LMSCommit: function () { var x = new XMLHttpRequest(); x.open('POST', 'commit');\n"
                + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  x.send('data=' + encodeURIComponent(JSON.stringify(this.data))); return 'true'; },\n"
                + " LMSFinish: function () { return this.LMSCommit(); }, LMSGetLastError: function () { return '0'; },\n"
                + " LMSGetErrorString: function () { return ''; }, LMSGetDiagnostic: function () { return ''; }};\n"
                + "</script></head><body>" + content(server, request.group(2)).optString("content", "") + "</body></html>";
    }

    /** The course folder zipped: "<id>.json" encrypted for the user, "<itemId>.pdf" kept password-protected, article images. */
    static byte[] packCourse(StubServer server, String userId, String courseId) throws Exception {
        JSONObject course = course(server, courseId);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JSONObject toc = StubServer.json("galridex:resource", course.getJSONObject("galridex:resource"),
                    "reports", report(server, userId, courseId), "nowDate", System.currentTimeMillis());
            entry(zip, courseId + ".json", encrypt(courseId, userId, toc.toString().getBytes(StandardCharsets.UTF_8)));
            for (JSONObject item : playableItems(course)) {
                String id = item.optString("id");
                JSONObject content = content(server, id);
                JSONObject record;
                if (item.optString("type").equals("pdf")) {
                    record = window(content, "");
                    StubServer.put(record, "p", content.optString("password"));
                    StubServer.put(record, "allowDownload", content.optBoolean("allowDownload", false));
                    StubServer.put(record, "allowWatermark", content.optBoolean("allowWatermark", false));
                    entry(zip, id + ".pdf", pdf(content.optJSONArray("pages"), content.optString("password"), courseId + id));
                } else if (server.find("assessments", "_id", id) != null) {
                    // A test goes whole, with its key, so that it can be taken and scored offline.
                    record = server.find("assessments", "_id", id);
                } else {
                    record = StubServer.json("galridex:resource", StubServer.json("galridex:title", item.optString("title"),
                            "galridex:content", content.optString("content", "")));
                }
                entry(zip, id + ".json", encrypt(courseId, userId, record.toString().getBytes(StandardCharsets.UTF_8)));
                JSONObject images = content.optJSONObject("images");
                for (Iterator<String> names = images == null ? null : images.keys(); names != null && names.hasNext(); ) {
                    String name = names.next();
                    entry(zip, "images/" + id + "/" + name, encrypt(courseId, userId, Base64.getDecoder().decode(images.getString(name))));
                }
            }
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    // ---- the formats the app reads ----

    /** AES/CBC/PKCS5Padding with a random IV in front, keyed by SHA-256("<salt>:<userId>"). */
    static byte[] encrypt(String salt, String userId, byte[] data) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest((salt + ":" + (userId == null ? "" : userId)).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        out.write(cipher.doFinal(data));
        return out.toByteArray();
    }

    /** A value only the user's app reads back (CourseDecryptManager.getVimeoTocken). */
    static String encodeForUser(String userId, String value) throws Exception {
        return Base64.getEncoder().encodeToString(encrypt("", userId, value.getBytes(StandardCharsets.UTF_8)));
    }

    private static final byte[] PAD = {0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
            (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80, 0x2F, 0x0C,
            (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    /**
     * A PDF with a page for each text; with a password it is encrypted by the standard security
     * handler (revision 2, 40-bit RC4), the user password also being the owner's.
     */
    static byte[] pdf(JSONArray pages, String password, String seed) throws Exception {
        int count = pages == null ? 0 : pages.length();
        int font = 3 + 2 * count;
        byte[] id = md5(seed.getBytes(StandardCharsets.UTF_8));
        byte[] key = null;
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < count; i++) {
            kids.append(3 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + count + " >>");
        String encrypt = "";
        if (password != null && !password.isEmpty()) {
            byte[] user = new byte[32];
            byte[] typed = password.getBytes(StandardCharsets.ISO_8859_1);
            for (int i = 0; i < 32; i++) {
                user[i] = i < typed.length ? typed[i] : PAD[i - typed.length];
            }
            byte[] owner = rc4(Arrays.copyOf(md5(user), 5), user);
            ByteArrayOutputStream material = new ByteArrayOutputStream();
            material.write(user);
            material.write(owner);
            material.write(new byte[]{(byte) 0xFC, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            material.write(id);
            key = Arrays.copyOf(md5(material.toByteArray()), 5);
            encrypt = " /Encrypt " + (font + 1) + " 0 R";
            objects.add("<< /Filter /Standard /V 1 /R 2 /O <" + hex(owner) + "> /U <" + hex(rc4(key, PAD)) + "> /P -4 >>");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        int total = font + (key == null ? 0 : 1);
        for (int number = 1; number <= total; number++) {
            offsets.add(out.size());
            out.write((number + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            if (number <= 2) {
                out.write(objects.get(number - 1).getBytes(StandardCharsets.ISO_8859_1));
            } else if (number == font) {
                out.write("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>".getBytes(StandardCharsets.ISO_8859_1));
            } else if (number == font + 1) {
                out.write(objects.get(2).getBytes(StandardCharsets.ISO_8859_1));
            } else if (number % 2 == 1) {
                out.write(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 " + font
                        + " 0 R >> >> /Contents " + (number + 1) + " 0 R >>").getBytes(StandardCharsets.ISO_8859_1));
            } else {
                StringBuilder text = new StringBuilder("BT /F1 18 Tf 24 TL 60 780 Td");
                for (String line : pages.getString(number / 2 - 2).split("\n")) {
                    text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
                }
                byte[] stream = text.append(" ET").toString().getBytes(StandardCharsets.ISO_8859_1);
                if (key != null) {
                    byte[] objectKey = Arrays.copyOf(key, 10);
                    objectKey[5] = (byte) number;
                    objectKey[6] = (byte) (number >> 8);
                    objectKey[7] = (byte) (number >> 16);
                    objectKey[8] = 0;
                    objectKey[9] = 0;
                    stream = rc4(Arrays.copyOf(md5(objectKey), 10), stream);
                }
                out.write(("<< /Length " + stream.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(stream);
                out.write("\nendstream".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (total + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(total + 1).append(" /Root 1 0 R").append(encrypt)
                .append(" /ID [<").append(hex(id)).append("> <").append(hex(id)).append(">] >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String mime(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }
}
