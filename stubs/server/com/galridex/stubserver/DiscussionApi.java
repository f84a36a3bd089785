package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for discussions: posts, comments, groups, reports, hashtags and blogs.
 * State: discussionPosts (with their comments), discussionGroups, discussionReports, forumMembers
 * (people of the forum beside the users), blogs.
 */
class DiscussionApi {

    private static final Pattern HASHTAG = Pattern.compile("(?<![&\\w])#([A-Za-z0-9_]{2,})");

    static void register(StubServer server) {
        for (JSONObject post : server.rows("discussionPosts", null, null)) {
            StubServer.put(post, "hashtags", hashtags(post.optString("text")));
        }
        server.open("GET", "feeds/get", request -> forumFeed(server, request));
        server.open("GET", "activities/organization/([^/]+)", request -> page(server, request, courseFeed(server, request)));
        server.open("GET", "feeds/hashtag/([^/]+)/get", request -> {
            String tag = request.group(1).toLowerCase(Locale.US);
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject post : visiblePosts(server, request.user, null)) {
                if (contains(post.optJSONArray("hashtags"), tag)) {
                    posts.add(post);
                }
            }
            return page(server, request, posts);
        });
        server.open("GET", "userfeed/([^/]+)/get", request -> {
            JSONObject post = server.find("discussionPosts", "_id", request.group(1));
            if (post == null || !canSee(server, request.user, post)) {
                return Response.json(404, StubServer.json("message", "No such post"));
            }
            return Response.json(StubServer.json("data", new JSONArray().put(postJson(server, post))));
        });
        server.post("feeds/add", request -> addPost(server, request));
        server.post("feeds/([^/]+)/reportabuse", request -> {
            JSONObject post = server.find("discussionPosts", "_id", request.group(1));
            return post == null ? notFound() : report(server, request, "post", post.optString("_id"));
        });
        server.post("activities/([^/]+)/delete", request -> {
            JSONObject post = server.find("discussionPosts", "_id", request.group(1));
            if (post == null) {
                return notFound();
            }
            if (!post.optString("ownerId").equals(request.userId()) && !isAdmin(request.user)) {
                return Response.json(403, StubServer.json("message", "Only the author or an admin may delete this post"));
            }
            remove(server.table("discussionPosts"), post);
            return Response.json(StubServer.json("response", true));
        });
        server.post("comments/add", request -> {
            JSONObject post = server.find("discussionPosts", "_id", request.param("activityId", ""));
            String text = request.param("comment-html-text", "");
            if (post == null || !canSee(server, request.user, post)) {
                return notFound();
            }
            if (plain(text).isEmpty()) {
                return Response.json(400, StubServer.json("message", "A comment needs some text"));
            }
            JSONObject comment = StubServer.json("_id", StubServer.newId(), "userId", request.userId(), "text", text,
                    "createdDate", System.currentTimeMillis());
            comments(post).put(comment);
            JSONArray tags = hashtags(text);
            for (int i = 0; i < tags.length(); i++) {
                if (!contains(post.getJSONArray("hashtags"), tags.getString(i))) {
                    post.getJSONArray("hashtags").put(tags.getString(i));
                }
            }
            return Response.json(StubServer.json("data", commentJson(server, comment)));
        });
        server.post("comments/([^/]+)/reportabuse", request -> {
            JSONObject comment = findComment(server, request);
            return comment == null ? notFound() : report(server, request, "comment", comment.optString("_id"));
        });
        server.post("comments/([^/]+)/delete", request -> {
            JSONObject comment = findComment(server, request);
            if (comment == null) {
                return notFound();
            }
            if (!comment.optString("userId").equals(request.userId()) && !isAdmin(request.user)) {
                return Response.json(403, StubServer.json("message", "Only the author or an admin may delete this comment"));
            }
            remove(comments(server.find("discussionPosts", "_id", request.param("activityId"))), comment);
            return Response.json(StubServer.json("response", true));
        });
        server.post("users/([^/]+)/reportuser/?", request ->
                person(server, request.group(1)) == null ? notFound() : report(server, request, "user", request.group(1)));
        server.get("circles/discussions/enabled/get", request -> {
            JSONArray data = new JSONArray();
            for (JSONObject group : server.rows("discussionGroups", null, null)) {
                if (group.optBoolean("discussionsEnabled") && isMember(group, request.userId())) {
                    data.put(StubServer.json("_id", group.optString("_id"), "name", group.optString("name")));
                }
            }
            return Response.json(StubServer.json("data", data));
        });
        server.open("GET", "blogs/get", request -> {
            List<JSONObject> blogs = server.rows("blogs", null, null);
            blogs.removeIf(blog -> !blog.optBoolean("published", true));
            blogs.sort((a, b) -> Long.compare(b.optLong("pubDate"), a.optLong("pubDate")));
            JSONArray data = new JSONArray();
            for (JSONObject blog : blogs) {
                data.put(StubServer.json("_id", blog.optString("_id"), "title", blog.optString("title"),
                        "description", blog.optString("description"), "pubDate", StubServer.date(blog.optLong("pubDate")),
                        "cover", blog.optBoolean("cover"), "coverWidth", blog.optInt("coverWidth", 16),
                        "coverHeight", blog.optInt("coverHeight", 9)));
            }
            return Response.json(StubServer.json("data", data));
        });
    }

    /** The forum's All / Mine / Trending feeds, narrowed by a tag and a search query. */
    private static Response forumFeed(StubServer server, Request request) {
        String type = request.param("feedType", "All");
        String filter = request.param("filter", "");
        if (!type.equalsIgnoreCase("All") && request.user == null) {
            return Response.text(200, StubServer.AUTH_FAILED);
        }
        if (type.equalsIgnoreCase("Mine") && filter.isEmpty()) {
            filter = "Started";
        }
        List<JSONObject> posts = filter(server, request, visiblePosts(server, request.user, ""), filter);
        if (type.equalsIgnoreCase("Trending")) {
            posts.removeIf(post -> comments(post).length() == 0);
            posts.sort((a, b) -> comments(b).length() - comments(a).length());
        }
        return page(server, request, posts);
    }

    private static List<JSONObject> courseFeed(StubServer server, Request request) {
        String courseId = request.param("courseId", "");
        String itemId = request.param("courseItemId", "");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : visiblePosts(server, request.user, courseId)) {
            if (itemId.isEmpty() || itemId.equals(post.optString("courseItemId"))) {
                posts.add(post);
            }
        }
        return filter(server, request, posts, request.param("filter", ""));
    }

    /** Posts the user may read, pinned first then newest; courseId "" = the forum, null = forum and courses. */
    private static List<JSONObject> visiblePosts(StubServer server, JSONObject user, String courseId) {
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : server.rows("discussionPosts", null, null)) {
            if ((courseId == null || courseId.equals(post.optString("courseId"))) && canSee(server, user, post)) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> a.optBoolean("isPinned") != b.optBoolean("isPinned") ? (a.optBoolean("isPinned") ? -1 : 1)
                : Long.compare(b.optLong("createdDate"), a.optLong("createdDate")));
        return posts;
    }

    /** A group's post is for its members; a forum post without a group and a course post for everyone. */
    private static boolean canSee(StubServer server, JSONObject user, JSONObject post) {
        String circleId = post.optString("circleId");
        if (circleId.isEmpty() || !post.optString("courseId").isEmpty()) {
            return true;
        }
        JSONObject group = server.find("discussionGroups", "_id", circleId);
        return user != null && group != null && isMember(group, user.optString("_id"));
    }

    private static List<JSONObject> filter(StubServer server, Request request, List<JSONObject> posts, String filter) {
        String me = request.userId();
        String query = request.param("query", "").trim().toLowerCase(Locale.US);
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject post : posts) {
            boolean keep;
            switch (filter) {
                case "":
                    keep = true;
                    break;
                case "Started":
                    keep = post.optString("ownerId").equals(me);
                    break;
                case "Commented":
                    keep = false;
                    for (int i = 0; i < comments(post).length(); i++) {
                        keep |= comments(post).optJSONObject(i).optString("userId").equals(me);
                    }
                    break;
                case "Tagged":
                    keep = contains(post.optJSONArray("tagged"), me);
                    break;
                default:
                    keep = filter.equals(post.optString("circleId"));
            }
            if (keep && (query.isEmpty() || plain(post.optString("text")).toLowerCase(Locale.US).contains(query))) {
                kept.add(post);
            }
        }
        return kept;
    }

    private static Response page(StubServer server, Request request, List<JSONObject> posts) {
        int skip = Math.max(0, request.intParam("skip", 0));
        int limit = Math.max(0, request.intParam("limit", 12));
        JSONArray data = new JSONArray();
        for (int i = skip; i < posts.size() && i < skip + limit; i++) {
            data.put(postJson(server, posts.get(i)));
        }
        return Response.json(StubServer.json("total", posts.size(), "data", data));
    }

    private static Response addPost(StubServer server, Request request) {
        String text = request.param("post-html-text", "");
        String circleId = request.param("circleId", "");
        String courseId = request.param("courseId", "");
        if (plain(text).isEmpty()) {
            return Response.json(400, StubServer.json("message", "A post needs some text"));
        }
        if (courseId.isEmpty() && !circleId.isEmpty()) {
            JSONObject group = server.find("discussionGroups", "_id", circleId);
            if (group == null || !group.optBoolean("discussionsEnabled") || !isMember(group, request.userId())) {
                return Response.json(403, StubServer.json("message", "You cannot post in this group"));
            }
        }
        JSONObject post = StubServer.json("_id", StubServer.newId(), "ownerId", request.userId(), "text", text,
                "createdDate", System.currentTimeMillis(), "isPinned", false, "circleId", circleId, "courseId", courseId,
                "courseItemId", request.param("courseItemId", ""), "tagged", new JSONArray(), "comments", new JSONArray(),
                "hashtags", hashtags(text));
        server.table("discussionPosts").put(post);
        return Response.json(StubServer.json("data", postJson(server, post)));
    }

    private static Response report(StubServer server, Request request, String type, String targetId) {
        for (JSONObject report : server.rows("discussionReports", "type", type)) {
            if (report.optString("targetId").equals(targetId) && report.optString("reporterId").equals(request.userId())) {
                return Response.json(StubServer.json("response", true));
            }
        }
        server.table("discussionReports").put(StubServer.json("type", type, "targetId", targetId,
                "reporterId", request.userId(), "date", System.currentTimeMillis()));
        return Response.json(StubServer.json("response", true));
    }

    private static JSONObject findComment(StubServer server, Request request) {
        JSONObject post = server.find("discussionPosts", "_id", request.param("activityId", ""));
        JSONArray comments = post == null ? new JSONArray() : comments(post);
        for (int i = 0; i < comments.length(); i++) {
            if (comments.optJSONObject(i).optString("_id").equals(request.group(1))) {
                return comments.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject postJson(StubServer server, JSONObject post) {
        JSONArray comments = new JSONArray();
        for (int i = 0; i < comments(post).length(); i++) {
            comments.put(commentJson(server, comments(post).optJSONObject(i)));
        }
        JSONObject json = StubServer.json("_id", post.optString("_id"), "isPinned", post.optBoolean("isPinned"),
                "post-html-text", post.optString("text"), "ownerId", post.optString("ownerId"),
                "owner-info", ownerInfo(server, post.optString("ownerId")),
                "createdDate", StubServer.date(post.optLong("createdDate")), "comments", comments);
        if (!post.optString("courseItemId").isEmpty()) {
            Object title = itemTitle(server.find("courses", "_id", post.optString("courseId")), post.optString("courseItemId"));
            StubServer.put(json, "courseItemTitle", title == null ? "" : title);
        }
        if (post.has("image")) {
            StubServer.put(json, "image", post.opt("image"));
        }
        return json;
    }

    /** The title of the item with this id anywhere in the course. */
    private static Object itemTitle(Object node, String itemId) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (itemId.equals(object.optString("id")) && object.has("title")) {
                return object.opt("title");
            }
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                Object found = itemTitle(object.opt(keys.next()), itemId);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                Object found = itemTitle(((JSONArray) node).opt(i), itemId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JSONObject commentJson(StubServer server, JSONObject comment) {
        return StubServer.json("_id", comment.optString("_id"), "comment-html-text", comment.optString("text"),
                "userId", comment.optString("userId"), "createdDate", StubServer.date(comment.optLong("createdDate")),
                "comment-owner-info", ownerInfo(server, comment.optString("userId")));
    }

    private static JSONObject ownerInfo(StubServer server, String userId) {
        JSONObject person = person(server, userId);
        return person == null ? new JSONObject()
                : StubServer.json("fname", person.optString("fname"), "role", person.optString("role", "student"));
    }

    private static JSONObject person(StubServer server, String userId) {
        JSONObject user = server.find("users", "_id", userId);
        return user != null ? user : server.find("forumMembers", "_id", userId);
    }

    private static boolean isAdmin(JSONObject user) {
        return user != null && !user.optString("role", "student").equalsIgnoreCase("student");
    }

    private static boolean isMember(JSONObject group, String userId) {
        return contains(group.optJSONArray("members"), userId);
    }

    private static JSONArray comments(JSONObject post) {
        if (post.optJSONArray("comments") == null) {
            StubServer.put(post, "comments", new JSONArray());
        }
        return post.optJSONArray("comments");
    }

    private static JSONArray hashtags(String text) {
        JSONArray tags = new JSONArray();
        Matcher matcher = HASHTAG.matcher(plain(text));
        while (matcher.find()) {
            String tag = matcher.group(1).toLowerCase(Locale.US);
            if (!contains(tags, tag)) {
                tags.put(tag);
            }
        }
        return tags;
    }

    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").trim();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static void remove(JSONArray array, JSONObject row) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == row) {
                array.remove(i);
                return;
            }
        }
    }

    private static Response notFound() {
        return Response.json(404, StubServer.json("message", "Not found"));
    }
}
