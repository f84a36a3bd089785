package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for videos, live classes, recordings and their chat.
 * State: the items of `courses` (a video/audio item's "video" object holds its resource fields, a
 * live class item's "liveclass" object its settings), `enrolments` and `reports` (through
 * PlayerApi, which also counts viewing time), and tables of its own: libraryVideos (uploaded
 * ones are streamed from here, others have their url), videoSessions, chatTokens, chatMessages.
 */
class VideoApi {

    static void register(StubServer server) {
        server.post("courses/([^/]+)/videos/([^/]+)/completed", request -> {
            Response denied = PlayerApi.checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            StubServer.put(PlayerApi.progress(server, request.userId(), request.group(1), request.group(2)), "completed", true);
            return Response.json(StubServer.json("response", true));
        });
        server.get("courses/([^/]+)/videos/([^/]+)/get", request -> videoResource(server, request, false));
        server.open("GET", "preview/courses/([^/]+)/videos/([^/]+)/get", request -> videoResource(server, request, true));
        server.get("v1/courses/([^/]+)/videos/([^/]+)/index.m3u8", request -> index(server, request, false));
        server.open("GET", "v1/preview/courses/([^/]+)/videos/([^/]+)/index.m3u8", request -> index(server, request, true));
        server.get("v1/courses/([^/]+)/liveclasses/([^/]+)/get", request -> liveClass(server, request));
        server.get("courses/([^/]+)/liveclassrecordings/([^/]+)/get", request -> recording(server, request));
        server.get("(?:v1/)?courses/([^/]+)/liveclasses/([^/]+)/recordings/([^/]+)/index\\.(m3u8|html)", request -> {
            JSONObject liveClass = liveClassOf(server, request.group(1), request.group(2));
            if (liveClass == null || !request.group(3).equals(liveClass.optString("recordingId"))) {
                return Response.json(404, StubServer.json("message", "No such recording"));
            }
            Response denied = PlayerApi.checkAccess(server, request, false);
            if (denied != null) {
                return denied;
            }
            if (request.group(4).equals("html")) {
                return Response.html("<html><body style='margin:0;background:#000'><video controls style='width:100%' src='index.m3u8?"
                        + "authToken=" + request.param("authToken") + "'></video></body></html>");
            }
            return playlist(liveClass.optDouble("duration", 60));
        });
        server.get("liveclasses/([^/]+)/chat/get", request -> {
            JSONObject liveClass = chatRoom(server, request);
            if (liveClass == null) {
                return Response.json(403, StubServer.json("message", "Not in this chat"));
            }
            JSONArray messages = new JSONArray();
            List<JSONObject> all = server.rows("chatMessages", "itemId", request.group(1));
            for (int i = Math.max(0, request.intParam("skip", 0)); i < all.size(); i++) {
                messages.put(all.get(i));
            }
            return Response.json(chatState(liveClass, request).put("messages", messages));
        });
        server.post("liveclasses/([^/]+)/chat/send", request -> {
            JSONObject liveClass = chatRoom(server, request);
            if (liveClass == null) {
                return Response.json(403, StubServer.json("message", "Not in this chat"));
            }
            JSONObject state = chatState(liveClass, request);
            String text = request.param("txt", "").trim();
            if (state.getBoolean("blocked") || !state.getBoolean("chatEnabled") || text.isEmpty()) {
                String why = state.getBoolean("blocked") ? "You have been blocked from this chat"
                        : !state.getBoolean("chatEnabled") ? "The chat is turned off" : "A message needs some text";
                return Response.json(state.put("response", false).put("message", why));
            }
            JSONObject message = StubServer.json("_id", StubServer.newId(), "itemId", request.group(1),
                    "uid", request.userId(), "uname", request.param("uname", request.user.optString("fname")),
                    "txt", text, "isadmin", isAdmin(request.user), "time", System.currentTimeMillis());
            server.table("chatMessages").put(message);
            return Response.json(state.put("response", true).put("message", message));
        });
        server.post("users/videoSession/create", request -> {
            JSONObject session = StubServer.json("_id", StubServer.newId(), "userId", request.userId(),
                    "videoId", request.param("videoId", ""), "videoTitle", request.param("videoTitle", ""),
                    "videoType", request.param("videoType", ""), "time", 0, "createdDate", System.currentTimeMillis());
            server.table("videoSessions").put(session);
            return Response.json(StubServer.json("response", true, "_id", session.getString("_id")));
        });
        server.post("users/videoSession/time/update", request -> {
            JSONObject session = null;
            for (JSONObject row : server.rows("videoSessions", "userId", request.userId())) {
                if (row.optString("videoId").equals(request.param("videoId", ""))) {
                    session = row;
                }
            }
            if (session == null) {
                return Response.json(404, StubServer.json("message", "No session for this video"));
            }
            StubServer.put(session, "time", session.optInt("time") + Math.max(0, request.intParam("time", 0)));
            return Response.json(StubServer.json("response", true, "time", session.getInt("time")));
        });
        server.get("v1/users/videos/get", request -> library(server, request));
        server.get("v1/users/videos/([^/]+)/index.m3u8", request -> {
            JSONObject video = server.find("libraryVideos", "_id", request.group(1));
            return video == null || video.has("url") ? Response.json(404, StubServer.json("message", "No such video"))
                    : playlist(video.optDouble("duration", 1));
        });
    }

    /** A video or audio item: its stored resource, its type, and its availability window now. */
    private static Response videoResource(StubServer server, Request request, boolean preview) throws Exception {
        JSONObject item = PlayerApi.item(server, request.group(1), request.group(2));
        if (item == null || !(item.optString("type").equals("video") || item.optString("type").equals("audio"))) {
            return Response.json(404, StubServer.json("message", "No such video"));
        }
        Response denied = PlayerApi.checkAccess(server, request, preview);
        if (denied != null) {
            return denied;
        }
        JSONObject video = item.optJSONObject("video");
        JSONObject resource = new JSONObject(video == null ? "{}" : video.toString());
        StubServer.put(resource, "galridex:type", item.optString("type").equals("audio") ? "audio" : item.optString("videoType", "upload"));
        for (String key : new String[]{"hlsUrl", "videoFiles"}) {
            if (resource.has(key)) {
                // Stream addresses go out encoded for the user, as CourseDecryptManager.getVimeoTocken reads them.
                String plain = String.valueOf(resource.remove(key));
                StubServer.put(resource, "galridex:" + key, PlayerApi.encodeForUser(request.user == null ? "" : request.userId(), plain));
            }
        }
        if (item.has("startTime") && item.has("endTime")) {
            long now = System.currentTimeMillis();
            StubServer.put(resource, "galridex:availability", "timebased");
            StubServer.put(resource, "galridex:isAvailable", now >= item.optLong("startTime") && now <= item.optLong("endTime"));
            StubServer.put(resource, "galridex:startTime", item.optLong("startTime"));
            StubServer.put(resource, "galridex:endTime", item.optLong("endTime"));
        }
        return Response.json(StubServer.json("galridex:resource", resource));
    }

    private static Response index(StubServer server, Request request, boolean preview) throws Exception {
        Response denied = PlayerApi.checkAccess(server, request, preview);
        return denied != null ? denied : playlist(PlayerApi.item(server, request.group(1), request.group(2)).optDouble("duration", 1));
    }

    /** An HLS index of ten-second segments for a duration in minutes. */
    private static Response playlist(double minutes) {
        int seconds = (int) Math.ceil(minutes * 60);
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int start = 0, n = 0; start < seconds; start += 10, n++) {
            text.append("#EXTINF:").append(Math.min(10, seconds - start)).append(".0,\nsegment").append(n).append(".ts\n");
        }
        return new Response(200, text.append("#EXT-X-ENDLIST\n").toString(), "application/vnd.apple.mpegurl");
    }

    private static JSONObject liveClassOf(StubServer server, String courseId, String itemId) throws Exception {
        JSONObject item = PlayerApi.item(server, courseId, itemId);
        return item == null || !item.optString("type").equals("liveclass") ? null : item.optJSONObject("liveclass");
    }

    /** The live class with its state now: before (secondsTillLive), live, or ended. */
    private static Response liveClass(StubServer server, Request request) throws Exception {
        JSONObject item = PlayerApi.item(server, request.group(1), request.group(2));
        JSONObject liveClass = liveClassOf(server, request.group(1), request.group(2));
        if (liveClass == null) {
            return Response.json(404, StubServer.json("message", "No such live class"));
        }
        Response denied = PlayerApi.checkAccess(server, request, false);
        if (denied != null) {
            return denied;
        }
        long now = System.currentTimeMillis();
        long start = liveClass.optLong("startTime");
        boolean ended = now >= start + (long) (liveClass.optDouble("duration", 60) * 60000);
        JSONObject resource = StubServer.json("galridex:title", item.optString("title"),
                "galridex:type", liveClass.optString("type", "other"), "galridex:player", liveClass.optString("player", ""),
                "galridex:startTime", start, "galridex:isLive", now >= start && !ended, "galridex:streamEnded", ended,
                "galridex:preClassMessage", liveClass.optString("preClassMessage", ""),
                "galridex:postClassMessage", liveClass.optString("postClassMessage", ""),
                "galridex:showRecording", liveClass.optBoolean("showRecording", true));
        for (String key : new String[]{"link", "zoomJoinUrl", "zoomMeetingId", "zoomPassword", "recordingId", "recordingVersion"}) {
            if (liveClass.has(key)) {
                StubServer.put(resource, "galridex:" + key, liveClass.opt(key));
            }
        }
        JSONObject answer = StubServer.json("galridex:resource", resource, "secondsTillLive", Math.max(0, (start - now) / 1000));
        if (liveClass.has("link")) {
            StubServer.put(answer, "url", liveClass.optString("link"));
        }
        if (liveClass.has("sdkkey")) {
            StubServer.put(answer, "sdkkey", liveClass.optString("sdkkey"));
            StubServer.put(answer, "sdksecret", liveClass.optString("sdksecret"));
        }
        if (request.param("chatToken", "").equals("true")) {
            StubServer.put(answer, "chatToken", chatToken(server, request.userId(), item.optString("id")));
        }
        return Response.json(answer);
    }

    private static Response recording(StubServer server, Request request) throws Exception {
        JSONObject item = PlayerApi.item(server, request.group(1), request.group(2));
        if (item == null || !item.optString("type").equals("liveclassrecording")) {
            return Response.json(404, StubServer.json("message", "No such recording"));
        }
        Response denied = PlayerApi.checkAccess(server, request, false);
        if (denied != null) {
            return denied;
        }
        JSONObject resource = StubServer.json("galridex:title", item.optString("title"),
                "galridex:liveclassId", item.optString("liveclassId"));
        return Response.json(StubServer.json("galridex:resource", resource));
    }

    private static String chatToken(StubServer server, String userId, String itemId) {
        for (JSONObject row : server.rows("chatTokens", "userId", userId)) {
            if (row.optString("itemId").equals(itemId)) {
                return row.optString("token");
            }
        }
        String token = StubServer.newId();
        server.table("chatTokens").put(StubServer.json("token", token, "userId", userId, "itemId", itemId));
        return token;
    }

    /** The live class whose chat the request's token opens for its user, or null. */
    private static JSONObject chatRoom(StubServer server, Request request) throws Exception {
        JSONObject token = server.find("chatTokens", "token", request.param("chatToken", ""));
        if (token == null || !token.optString("userId").equals(request.userId()) || !token.optString("itemId").equals(request.group(1))) {
            return null;
        }
        for (JSONObject course : server.rows("courses", null, null)) {
            JSONObject liveClass = liveClassOf(server, course.optString("_id"), request.group(1));
            if (liveClass != null) {
                return liveClass;
            }
        }
        return null;
    }

    private static JSONObject chatState(JSONObject liveClass, Request request) {
        JSONArray blocked = liveClass.optJSONArray("chatBlocked");
        boolean isBlocked = false;
        for (int i = 0; blocked != null && i < blocked.length(); i++) {
            isBlocked |= blocked.optString(i).equals(request.userId());
        }
        return StubServer.json("blocked", isBlocked, "chatEnabled", liveClass.optBoolean("chatEnabled", true));
    }

    private static boolean isAdmin(JSONObject user) {
        return !user.optString("role", "student").equalsIgnoreCase("student");
    }

    /**
     * One level of the video library: queryData names the category chosen at each level above
     * categoryLevel; the answer has the sub-categories at that level and the videos filed there.
     */
    private static Response library(StubServer server, Request request) throws Exception {
        JSONObject query = new JSONObject(request.param("queryData", "{}"));
        int level = Math.max(1, request.intParam("categoryLevel", 1));
        Set<String> categories = new LinkedHashSet<>();
        JSONArray videos = new JSONArray();
        for (JSONObject video : server.rows("libraryVideos", null, null)) {
            JSONArray path = video.optJSONArray("categories");
            int depth = path == null ? 0 : path.length();
            boolean matches = depth >= level - 1;
            for (int k = 1; matches && k < level; k++) {
                matches = path.optString(k - 1).equals(query.optString(String.valueOf(k)));
            }
            if (matches && depth >= level) {
                categories.add(path.optString(level - 1));
            } else if (matches) {
                String url = video.has("url") ? video.optString("url")
                        : "http://" + request.param("Host") + "/readerapi/v1/users/videos/" + video.optString("_id") + "/index.m3u8";
                videos.put(StubServer.json("_id", video.optString("_id"), "title", video.optString("title"),
                        "url", url, "type", video.optString("type"), "thumbnail", video.optString("thumbnail")));
            }
        }
        JSONArray categoryList = new JSONArray();
        for (String title : categories) {
            categoryList.put(StubServer.json("title", title));
        }
        return Response.json(StubServer.json("categories", categoryList, "data", videos));
    }
}
