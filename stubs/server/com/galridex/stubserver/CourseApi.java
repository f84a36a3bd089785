/*
 * Registers HTTP handlers on the given server that read and change its shared JSON tables
 * (enrolments, reports, access codes, packages, offline analytics) and the requesting user's
 * downloadedCourses list, with most course handlers first passing through PlayerApi's access
 * check. Progress is the share of a course's playable items marked completed, in whole percent
 * rounded down, and the My Courses rows, certificate checks and report bodies are built from that
 * same count. Live class and live test states are worked out from the current clock on each call
 * rather than stored. Offline downloads are returned as zip archives holding an encrypted JSON
 * record plus a PDF or an HLS playlist, and certificates are returned as a one-page PDF built by
 * hand.
 */
package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for courses, their contents, items, progress, certificates, packages and access codes.
 * State: courses and packages (galridex:resource with galridex:items), enrolments {userId, courseId (a course or a
 * package), startDate, validTill?, timeRemaining? (seconds of viewing time), archived?}, reports {userId, courseId,
 * startDate, courseItems {itemId: {id, completed, totalTime, seekTime}}, certificateDetails?, blacklistCertificate?,
 * preCoursePercentage?, postCoursePercentage?}, accessCodes {code, courseId, maxUses, usedBy[], validTill?},
 * courseAnalytics (offline time), users[].downloadedCourses [{courseId, deviceId[]}].
 */
class CourseApi {

    private static final String RES = "galridex:resource";

    static void register(StubServer server) {
        server.get("v1/users/circleData/get", request -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject enrolment : server.rows("enrolments", "userId", request.userId())) {
                if (!enrolment.optBoolean("archived")) {
                    JSONObject course = product(server, enrolment.getString("courseId"));
                    if (course != null) {
                        rows.add(row(server, request.userId(), course, enrolment));
                    }
                }
            }
            int skip = Math.max(0, request.intParam("skip", 0));
            int limit = request.intParam("limit", 500);
            JSONArray page = new JSONArray();
            for (int i = skip; i < rows.size() && i < skip + limit; i++) {
                page.put(rows.get(i));
            }
            return Response.json(StubServer.json("data", StubServer.json("data", page, "count", rows.size())));
        });
        server.get("courses/([^/]+)/get", request -> {
            String courseId = request.group(1);
            JSONObject course = PlayerApi.course(server, courseId);
            Response denied = PlayerApi.checkAccess(server, courseId, null, request, false);
            if (denied != null) {
                return denied;
            }
            if (expired(PlayerApi.enrolment(server, request.userId(), courseId))) {
                return Response.json(424, StubServer.json("message", "This course has expired"));
            }
            JSONObject body = StubServer.json(RES, course.getJSONObject(RES), "reports", report(server, request.userId(), courseId),
                    "nowDate", System.currentTimeMillis(), "livetests", liveTests(server, course), "liveclasses", liveClasses(course));
            JSONArray circles = course.optJSONArray("discussionCircles");
            if (circles != null) {
                body.put("discussionCircles", circles);
            }
            return Response.json(body);
        });
        server.get("courses/([^/]+)/report/get", request -> {
            Response denied = PlayerApi.checkAccess(server, request.group(1), null, request, false);
            return denied != null ? denied : Response.json(report(server, request.userId(), request.group(1)));
        });
        server.post("courses/([^/]+)/archive", request -> {
            JSONObject enrolment = null;
            for (JSONObject row : server.rows("enrolments", "userId", request.userId())) {
                if (row.optString("courseId").equals(request.group(1))) {
                    enrolment = row;
                }
            }
            if (enrolment == null) {
                return Response.json(404, StubServer.json("message", "This course is not in your courses"));
            }
            enrolment.put("archived", true);
            return Response.json(StubServer.json("response", true));
        });
        // Progress a report gathered offline: time and position added, items completed.
        server.post("courses/([^/]+)/report/sync", request -> {
            Response denied = PlayerApi.checkAccess(server, request.group(1), null, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject sent = new JSONObject(request.param("courseItems", "{}"));
            for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
                String itemId = keys.next();
                if (PlayerApi.item(server, request.group(1), itemId) == null) {
                    continue;
                }
                JSONObject local = sent.getJSONObject(itemId);
                JSONObject progress = PlayerApi.progress(server, request.userId(), request.group(1), itemId);
                progress.put("totalTime", progress.optLong("totalTime", 0) + Math.max(0, local.optLong("androidTime", 0)));
                progress.put("completed", progress.optBoolean("completed") || local.optBoolean("completed"));
                if (local.has("seekTime")) {
                    progress.put("seekTime", local.optLong("seekTime"));
                }
            }
            return Response.json(StubServer.json("response", true));
        });
        server.post("courses/offline/sync", request -> {
            JSONArray sessions = new JSONArray(request.param("data", "[]"));
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject session = sessions.getJSONObject(i);
                session.put("userId", request.userId());
                server.table("courseAnalytics").put(session);
            }
            return Response.json(StubServer.json("response", true, "count", sessions.length()));
        });
        server.post("offline/courses/([^/]+)/downloaded", request -> {
            String courseId = request.group(1), deviceId = request.param("deviceId", "");
            if (PlayerApi.enrolment(server, request.userId(), courseId) == null || deviceId.isEmpty()) {
                return Response.json(403, StubServer.json("message", "You are not enrolled in this course"));
            }
            JSONArray devices = devices(server, request.user, courseId);
            if (!PlayerApi.contains(devices, deviceId)) {
                int limit = Integer.parseInt(server.org().optString("downloadsPerCourse", "1"));
                if (devices.length() >= limit) {
                    return Response.json(409, StubServer.json("message", "This course is already on " + limit + " devices"));
                }
                devices.put(deviceId);
            }
            return Response.json(StubServer.json("downloadedCourses", request.user.getJSONArray("downloadedCourses")));
        });
        server.post("offline/courses/([^/]+)/remove", request -> {
            JSONArray devices = devices(server, request.user, request.group(1));
            for (int i = devices.length() - 1; i >= 0; i--) {
                if (devices.getString(i).equals(request.param("deviceId", ""))) {
                    devices.remove(i);
                }
            }
            return Response.json(StubServer.json("downloadedCourses", request.user.getJSONArray("downloadedCourses")));
        });
        server.get("organizations/([^/]+)/activeUsers/count", request -> {
            List<String> learners = new ArrayList<>();
            for (JSONObject enrolment : server.rows("enrolments", null, null)) {
                if (!learners.contains(enrolment.optString("userId"))) {
                    learners.add(enrolment.optString("userId"));
                }
            }
            return Response.json(StubServer.json("count", learners.size()));
        });
        server.get("bs/organizations/([^/]+)/suggest", request -> {
            JSONArray found = new JSONArray();
            for (String title : titles(server, request.param("type", "courses"), request.param("query", ""))) {
                found.put(StubServer.json("_id", title));
            }
            return Response.json(found);
        });
        server.get("organizations/suggestions", request -> Response.json(new JSONArray(titles(server, "courses", request.param("value", "")))));
        server.get("v1/courses/([^/]+)/certificate/details", request -> {
            String courseId = request.group(1);
            Response denied = PlayerApi.checkAccess(server, courseId, null, request, false);
            if (denied != null) {
                return denied;
            }
            JSONObject resource = PlayerApi.course(server, courseId).getJSONObject(RES);
            JSONObject report = PlayerApi.report(server, request.userId(), courseId);
            if (!resource.optBoolean("galridex:certificate") || report.optBoolean("blacklistCertificate")) {
                return Response.json(StubServer.json("response", "true", "certificateDetails", false,
                        "message", "This course does not give you a certificate."));
            }
            int done = completed(server, request.userId(), courseId), total = PlayerApi.playableItems(PlayerApi.course(server, courseId)).size();
            if (!report.has("certificateDetails")) {
                if (done < total || resource.optString("galridex:certificateGenType").equalsIgnoreCase("manual")) {
                    return Response.json(StubServer.json("response", "true", "certificateDetails", false,
                            "message", "Complete all items to get your certificate (" + done + " of " + total + " done)."));
                }
                report.put("certificateDetails", StubServer.json("issuedDate", System.currentTimeMillis()));
            }
            return Response.json(StubServer.json("response", "true", "certificateDetails", true, "message", "Your certificate is ready."));
        });
        server.get("courses/([^/]+)/certificate(?:/download)?", request -> {
            JSONObject course = PlayerApi.course(server, request.group(1));
            JSONObject report = course == null ? null : PlayerApi.report(server, request.userId(), request.group(1));
            if (report == null || !report.has("certificateDetails")) {
                return Response.json(404, StubServer.json("message", "No certificate has been issued for this course"));
            }
            return Response.bytes(certificate(request.user.optString("fname"), course.getJSONObject(RES).optString("galridex:title"),
                    report.getJSONObject("certificateDetails").optLong("issuedDate")), "application/pdf");
        });
        server.post("users/accessCode/redeem", request -> {
            JSONObject code = null;
            for (JSONObject row : server.rows("accessCodes", null, null)) {
                if (row.optString("code").equalsIgnoreCase(request.param("code", "").trim())) {
                    code = row;
                }
            }
            if (code == null || (code.has("validTill") && code.getLong("validTill") < System.currentTimeMillis())) {
                return Response.json(404, StubServer.json("message", "This access code is not valid."));
            }
            JSONArray usedBy = code.getJSONArray("usedBy");
            String courseId = code.getString("courseId");
            if (PlayerApi.enrolment(server, request.userId(), courseId) != null) {
                return Response.json(409, StubServer.json("message", "You already have this course."));
            }
            if (usedBy.length() >= code.optInt("maxUses", 1)) {
                return Response.json(409, StubServer.json("message", "This access code has been used up."));
            }
            usedBy.put(request.userId());
            server.table("enrolments").put(StubServer.json("userId", request.userId(), "courseId", courseId,
                    "startDate", System.currentTimeMillis(), "accessCode", code.getString("code")));
            return Response.json(StubServer.json("response", true, "courseId", courseId,
                    "message", product(server, courseId).getJSONObject(RES).optString("galridex:title") + " is now in My Courses."));
        });
        // A package's courses; its contents are shown to anyone, the progress only to its learners.
        server.open("GET", "packages/([^/]+)/courses", request -> {
            JSONObject pack = server.find("packages", "_id", request.group(1));
            if (pack == null) {
                return Response.json(404, StubServer.json("message", "No such package"));
            }
            JSONObject enrolment = null;
            for (JSONObject row : server.rows("enrolments", "userId", request.userId())) {
                if (row.optString("courseId").equals(pack.getString("_id"))) {
                    enrolment = row;
                }
            }
            JSONArray data = new JSONArray();
            JSONArray ids = pack.optJSONArray("courses");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject course = PlayerApi.course(server, ids.getString(i));
                if (course != null) {
                    data.put(row(server, request.userId(), course, enrolment == null ? new JSONObject() : enrolment));
                }
            }
            return Response.json(StubServer.json("data", data));
        });
        // One item packed for offline use (as CourseDecryptManager reads it), to unpack in the course folder.
        server.get("courses/([^/]+)/items/([^/]+)/download", request -> {
            String courseId = request.group(1), itemId = request.group(2);
            Response denied = PlayerApi.checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            if (!PlayerApi.course(server, courseId).getJSONObject(RES).optBoolean("galridex:offlineUsageMobile", false)) {
                return Response.json(403, StubServer.json("message", "This course can't be used offline"));
            }
            return Response.bytes(packItem(server, request.userId(), courseId, PlayerApi.item(server, courseId, itemId),
                    request.param("quality", "")), "application/zip");
        });
    }

    /** A course or a package. */
    static JSONObject product(StubServer server, String id) {
        JSONObject course = PlayerApi.course(server, id);
        return course != null ? course : server.find("packages", "_id", id);
    }

    static boolean expired(JSONObject enrolment) {
        return enrolment != null && ((enrolment.has("validTill") && enrolment.optLong("validTill") < System.currentTimeMillis())
                || (enrolment.has("timeRemaining") && enrolment.optInt("timeRemaining") <= 0));
    }

    /** The user's report on the course as the app reads it. */
    static JSONObject report(StubServer server, String userId, String courseId) throws Exception {
        JSONObject report = PlayerApi.report(server, userId, courseId);
        JSONObject body = new JSONObject(report.toString());
        body.remove("userId");
        body.remove("courseId");
        body.put("progress", progress(server, userId, courseId));
        return body;
    }

    static int completed(StubServer server, String userId, String courseId) throws Exception {
        JSONObject items = PlayerApi.report(server, userId, courseId).getJSONObject("courseItems");
        int done = 0;
        for (JSONObject item : PlayerApi.playableItems(PlayerApi.course(server, courseId))) {
            JSONObject progress = items.optJSONObject(item.optString("id"));
            done += progress != null && progress.optBoolean("completed") ? 1 : 0;
        }
        return done;
    }

    static int progress(StubServer server, String userId, String courseId) throws Exception {
        int total = PlayerApi.playableItems(PlayerApi.course(server, courseId)).size();
        return total == 0 ? 0 : completed(server, userId, courseId) * 100 / total;
    }

    /** A course or package as My Courses lists it: its resource without the items, progress, validity, counts. */
    static JSONObject row(StubServer server, String userId, JSONObject product, JSONObject enrolment) throws Exception {
        JSONObject resource = new JSONObject(product.getJSONObject(RES).toString());
        resource.remove("galridex:items");
        String id = product.getString("_id");
        JSONObject row = StubServer.json("_id", id, RES, resource);
        boolean isPackage = product.has("courses") && PlayerApi.course(server, id) == null;
        if (isPackage) {
            resource.put("galridex:courseType", "package");
            row.put("courseCount", product.getJSONArray("courses").length());
        } else {
            row.put("progress", userId == null ? 0 : progress(server, userId, id));
            int users = 0, posts = 0, live = 0;
            for (JSONObject other : server.rows("enrolments", "courseId", id)) {
                users += other.optBoolean("archived") ? 0 : 1;
            }
            posts = server.rows("discussionPosts", "courseId", id).size();
            JSONObject classes = liveClasses(product);
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                live += classes.getJSONObject(it.next()).optString("status").equals("live") ? 1 : 0;
            }
            int liveTests = 0;
            JSONObject tests = liveTests(server, product);
            for (Iterator<String> it = tests.keys(); it.hasNext(); ) {
                liveTests += tests.getJSONObject(it.next()).optString("status").equals("live") ? 1 : 0;
            }
            row.put("userCount", users).put("discussionCount", posts).put("liveClassCount", live).put("liveTestCount", liveTests);
        }
        JSONObject validity = StubServer.json("expired", expired(enrolment));
        if (enrolment.has("timeRemaining")) {
            validity.put("type", "viewingHours").put("timeRemaining", enrolment.optInt("timeRemaining"));
        } else if (enrolment.has("validTill")) {
            validity.put("type", "date").put("validTill", enrolment.optLong("validTill"));
        } else {
            validity.put("type", "lifetime").put("showValidity", false);
        }
        row.put("validity", validity);
        return row;
    }

    private static String status(long now, long start, long end) {
        return now < start ? "upcoming" : now >= end ? "ended" : "live";
    }

    /** The course's live classes by item id with their state now. */
    static JSONObject liveClasses(JSONObject course) throws Exception {
        JSONObject found = new JSONObject();
        long now = System.currentTimeMillis();
        for (JSONObject item : PlayerApi.playableItems(course)) {
            JSONObject liveClass = item.optJSONObject("liveclass");
            if (item.optString("type").equals("liveclass") && liveClass != null) {
                long start = liveClass.optLong("startTime");
                found.put(item.optString("id"), StubServer.json("status",
                        status(now, start, start + (long) (liveClass.optDouble("duration", 60) * 60000))));
            }
        }
        return found;
    }

    /** The course's live tests by item id with their state now (open when no window is set). */
    static JSONObject liveTests(StubServer server, JSONObject course) throws Exception {
        JSONObject found = new JSONObject();
        long now = System.currentTimeMillis();
        for (JSONObject item : PlayerApi.playableItems(course)) {
            if (item.optString("type").equals("livetest")) {
                JSONObject test = server.find("assessments", "_id", item.optString("id"));
                JSONObject resource = test == null ? new JSONObject() : test.getJSONObject(RES);
                found.put(item.optString("id"), StubServer.json("status", status(now, resource.optLong("galridex:startTime", 0),
                        resource.optLong("galridex:endTime", Long.MAX_VALUE))));
            }
        }
        return found;
    }

    /** The titles of the store's courses (or books) that hold the text, each once. */
    static List<String> titles(StubServer server, String type, String text) throws Exception {
        List<String> titles = new ArrayList<>();
        String wanted = text.toLowerCase(Locale.ROOT);
        for (JSONObject row : server.rows(type.startsWith("course") ? "courses" : "books", null, null)) {
            JSONObject resource = row.optJSONObject(RES);
            String title = resource == null ? row.optString("title") : resource.optString("galridex:title");
            boolean inStore = !type.startsWith("course") || StoreApi.product(server, row.optString("_id")) != null;
            if (inStore && title.toLowerCase(Locale.ROOT).contains(wanted) && !titles.contains(title)) {
                titles.add(title);
            }
        }
        return titles;
    }

    /** The user's devices holding the course, in the list the login also returns. */
    private static JSONArray devices(StubServer server, JSONObject user, String courseId) throws Exception {
        JSONArray courses = user.optJSONArray("downloadedCourses");
        if (courses == null) {
            courses = new JSONArray();
            StubServer.put(user, "downloadedCourses", courses);
        }
        for (int i = 0; i < courses.length(); i++) {
            if (courses.getJSONObject(i).optString("courseId").equals(courseId)) {
                return courses.getJSONObject(i).getJSONArray("deviceId");
            }
        }
        JSONArray devices = new JSONArray();
        courses.put(StubServer.json("courseId", courseId, "deviceId", devices));
        return devices;
    }

    /** "<id>.json" encrypted for the user; a PDF's "<id>.pdf", or a video's/audio's index playlist in the quality chosen. */
    static byte[] packItem(StubServer server, String userId, String courseId, JSONObject item, String quality) throws Exception {
        String id = item.getString("id"), type = item.getString("type");
        JSONObject content = PlayerApi.content(server, id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JSONObject record;
            if (type.equals("pdf")) {
                record = PlayerApi.window(content, "");
                record.put("p", content.optString("password"));
                record.put("allowDownload", content.optBoolean("allowDownload", false));
                record.put("allowWatermark", content.optBoolean("allowWatermark", false));
                entry(zip, id + ".pdf", PlayerApi.pdf(content.optJSONArray("pages"), content.optString("password"), courseId + id));
            } else {
                int seconds = (int) Math.ceil(item.optDouble("duration", 1) * 60);
                StringBuilder index = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
                for (int start = 0, n = 0; start < seconds; start += 10, n++) {
                    index.append("#EXTINF:").append(Math.min(10, seconds - start)).append(".0,\n").append(quality.isEmpty() ? "" : quality + "/").append("segment").append(n).append(".ts\n");
                }
                entry(zip, (type.equals("audio") ? "audios/" : "videos/") + id + "/index.m3u8", index.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
                record = StubServer.json(RES, StubServer.json("galridex:title", item.optString("title"), "galridex:type", type.equals("audio") ? "audio" : "upload",
                        "galridex:quality", quality));
            }
            entry(zip, id + ".json", PlayerApi.encrypt(courseId, userId, record.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A one-page PDF certificate naming the learner, the course and the date. */
    static byte[] certificate(String name, String course, long issued) {
        String date = new java.text.SimpleDateFormat("dd MMM yyyy", Locale.US).format(new java.util.Date(issued));
        String text = "BT /F1 24 Tf 72 700 Td (Certificate of completion) Tj 0 -48 Td /F1 16 Tf (" + escape(name) + ") Tj 0 -28 Td (completed "
                + escape(course) + ") Tj 0 -28 Td (on " + date + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
