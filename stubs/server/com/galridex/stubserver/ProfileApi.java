package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for the account pages: profile pictures and files, orders, wallet,
 * subscriptions, affiliate links and codes, wishlist, password, fonts.
 * State: profileFiles [{name, userId, type, data (base64)}], orders (written by StoreApi),
 * walletTransactions [{userId, amount, createdDate (ms), validTill? (ms), message}],
 * subscriptions [{userId, courseId, planName, status, razorpay|stripeSubscriptionId, paid,
 * nextBillingDate, startDate (ms)}], affiliateCodes [{userId, code, contentId?, createdDate}],
 * wishlist [{userId, courseId}], fonts [{name, data (base64)}].
 */
class ProfileApi {

    static void register(StubServer server) {
        server.post("users/([^/]+)/uploadpic", request -> {
            if (!request.group(1).equals(request.userId()) || request.files.isEmpty()) {
                return Response.json(403, StubServer.json("message", "Not allowed"));
            }
            storeFile(server, request, "thumb-" + request.userId());
            int version = request.user.optInt("profilePicVersion", 1) + 1;
            request.user.put("profilePicVersion", version);
            return Response.json(StubServer.json("response", true, "profilePicVersion", version));
        });
        server.post("users/([^/]+)/uploadField", request -> {
            if (request.files.isEmpty()) {
                return Response.json(400, StubServer.json("message", "No file"));
            }
            String original = request.fileNames.values().iterator().next();
            String name = request.group(1) + "-" + StubServer.newId()
                    + (original.contains(".") ? original.substring(original.lastIndexOf('.')) : "");
            storeFile(server, request, name);
            return Response.json(StubServer.json("fileName", name));
        });
        server.get("profile/images/([^/]+)", request -> file(server, request.group(1)));
        server.open("GET", "profile/([^/]+)/thumb", request -> file(server, "thumb-" + request.group(1)));
        server.open("GET", "font/([^/]+)\\.ttf", request -> {
            JSONObject font = server.find("fonts", "name", request.group(1));
            return font == null ? Response.text(404, "No such font")
                    : Response.bytes(Base64.getDecoder().decode(font.getString("data")), "font/ttf");
        });

        server.get("users/transactions/get", request -> {
            List<JSONObject> orders = new ArrayList<>();
            for (JSONObject order : server.rows("orders", "userId", request.userId())) {
                if (order.optBoolean("isOrderProcessed")) {
                    orders.add(order);
                }
            }
            orders.sort(Comparator.comparingLong(ProfileApi::createdMillis).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject order : page(orders, request)) {
                data.put(orderRecord(order));
            }
            return Response.json(StubServer.json("data", data));
        });

        server.get("users/wallet/transactions/get", request -> {
            List<JSONObject> entries = filter(ledger(server, request.userId()), request.param("queryData"));
            String sortBy = request.param("sortBy", "createdDate");
            Comparator<JSONObject> order = Comparator.comparingLong(entry -> entry.optLong(sortBy, Long.MAX_VALUE));
            entries.sort(sortBy.equals("createdDate") ? order.reversed() : order);
            JSONArray data = new JSONArray();
            for (JSONObject entry : page(entries, request)) {
                JSONObject record = StubServer.json("amount", entry.getLong("amount"), "balance", entry.getLong("balance"),
                        "unused", entry.getLong("unused"), "message", entry.optString("message"),
                        "createdDate", StubServer.date(entry.getLong("createdDate")));
                if (entry.has("validTill")) {
                    record.put("validTill", StubServer.date(entry.getLong("validTill")));
                }
                data.put(record);
            }
            return Response.json(StubServer.json("data", data));
        });

        server.get("user/courses/subscriptions/get", request -> {
            List<JSONObject> subscriptions = filter(server.rows("subscriptions", "userId", request.userId()), request.param("queries"));
            subscriptions.sort(Comparator.comparingLong((JSONObject s) -> s.optLong("startDate")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject subscription : page(subscriptions, request)) {
                JSONObject record = new JSONObject(subscription.toString());
                record.remove("userId");
                JSONObject course = server.find("courses", "_id", subscription.optString("courseId"));
                if (course != null) {
                    record.put("cname", course.getJSONObject("galridex:resource").optString("galridex:title"));
                }
                record.put("startDate", StubServer.json("time", subscription.optLong("startDate")));
                data.put(record);
            }
            return Response.json(StubServer.json("data", data));
        });
        server.get("subscription/remove", request -> {
            String id = request.param("id", "");
            for (JSONObject subscription : server.rows("subscriptions", "userId", request.userId())) {
                if (id.equals(subscription.optString("razorpaySubscriptionId")) || id.equals(subscription.optString("stripeSubscriptionId"))) {
                    subscription.put("status", "Stopped");
                    return Response.json(StubServer.json("response", true));
                }
            }
            return Response.json(404, StubServer.json("response", false, "message", "No such subscription"));
        });

        server.get("users/affiliatelinks/get", request -> {
            String query = titleQuery(request);
            List<JSONObject> courses = new ArrayList<>();
            for (JSONObject course : server.rows("courses", null, null)) {
                if (title(course).toLowerCase().contains(query)) {
                    courses.add(course);
                }
            }
            courses.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("createdDate")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject course : page(courses, request)) {
                data.put(courseSummary(course));
            }
            return Response.json(StubServer.json("data", data));
        });
        server.get("users/affiliatecodes/get", request -> {
            String query = titleQuery(request);
            List<JSONObject> codes = new ArrayList<>();
            for (JSONObject code : server.rows("affiliateCodes", "userId", request.userId())) {
                JSONObject record = StubServer.json("code", code.getString("code"));
                JSONArray courses = new JSONArray();
                String titles = code.has("contentId") ? "" : "all courses";
                if (code.has("contentId")) {
                    record.put("contentId", code.getString("contentId"));
                    for (String id : code.getString("contentId").split(",")) {
                        JSONObject course = server.find("courses", "_id", id.trim());
                        if (course != null) {
                            courses.put(courseSummary(course));
                            titles += title(course).toLowerCase() + "\n";
                        }
                    }
                    record.put("course", courses);
                }
                if (titles.contains(query)) {
                    record.put("createdDate", code.optLong("createdDate"));
                    codes.add(record);
                }
            }
            codes.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("createdDate")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject code : page(codes, request)) {
                code.remove("createdDate");
                data.put(code);
            }
            return Response.json(StubServer.json("data", data));
        });

        server.get("users/wishlist/get", request -> {
            JSONArray data = new JSONArray();
            for (JSONObject saved : server.rows("wishlist", "userId", request.userId())) {
                JSONObject course = server.find("courses", "_id", saved.optString("courseId"));
                if (course != null) {
                    data.put(courseSummary(course));
                }
            }
            return Response.json(StubServer.json("data", data));
        });
        server.post("users/password/change", request -> {
            if (!request.user.optString("password").equals(request.param("oldPassword"))) {
                return Response.json(403, StubServer.json("message", "The current password is wrong"));
            }
            request.user.put("password", request.param("newPassword", ""));
            return Response.json(StubServer.json("response", true));
        });
    }

    private static void storeFile(StubServer server, Request request, String name) throws Exception {
        JSONArray files = server.table("profileFiles");
        for (int i = files.length() - 1; i >= 0; i--) {
            if (name.equals(files.getJSONObject(i).optString("name"))) {
                files.remove(i);
            }
        }
        String part = request.files.keySet().iterator().next();
        files.put(StubServer.json("name", name, "userId", request.userId(),
                "data", Base64.getEncoder().encodeToString(request.files.get(part))));
    }

    private static Response file(StubServer server, String name) throws Exception {
        JSONObject file = server.find("profileFiles", "name", name);
        return file == null ? Response.text(404, "No such file")
                : Response.bytes(Base64.getDecoder().decode(file.getString("data")), "image/png");
    }

    /** The rows from skip, at most limit of them. */
    private static List<JSONObject> page(List<JSONObject> rows, Request request) {
        int skip = Math.min(rows.size(), Math.max(0, request.intParam("skip", 0)));
        return rows.subList(skip, Math.min(rows.size(), skip + request.intParam("limit", 12)));
    }

    /** The rows a query such as {"status":"Running"} or {unused: {$gt: 0}} keeps. */
    private static List<JSONObject> filter(List<JSONObject> rows, String query) throws Exception {
        List<JSONObject> kept = new ArrayList<>();
        JSONObject conditions = query == null || query.isEmpty() ? new JSONObject() : new JSONObject(query);
        for (JSONObject row : rows) {
            boolean keep = true;
            for (Iterator<String> keys = conditions.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object condition = conditions.get(key);
                if (condition instanceof JSONObject && ((JSONObject) condition).has("$gt")) {
                    keep &= row.optDouble(key, 0) > ((JSONObject) condition).getDouble("$gt");
                } else {
                    keep &= String.valueOf(condition).equals(row.optString(key, null));
                }
            }
            if (keep) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * The user's ledger in time order, with the balance after each entry and, for credits, what is
     * still unused: spending takes the valid credits that expire first; expired credits count as used up.
     */
    static List<JSONObject> ledger(StubServer server, String userId) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject row : server.rows("walletTransactions", "userId", userId)) {
            entries.add(new JSONObject(row.toString()));
        }
        entries.sort(Comparator.comparingLong(entry -> entry.optLong("createdDate")));
        List<JSONObject> open = new ArrayList<>();
        long balance = 0;
        for (JSONObject entry : entries) {
            long amount = entry.getLong("amount");
            balance += amount;
            entry.put("balance", balance);
            entry.put("unused", Math.max(0, amount));
            if (amount > 0) {
                open.add(entry);
                open.sort(Comparator.comparingLong(credit -> credit.optLong("validTill", Long.MAX_VALUE)));
            }
            for (JSONObject credit : open) {
                if (credit.optLong("validTill", Long.MAX_VALUE) < entry.getLong("createdDate")) {
                    continue;
                }
                long used = Math.min(-amount, credit.getLong("unused"));
                if (used > 0) {
                    credit.put("unused", credit.getLong("unused") - used);
                    amount += used;
                }
            }
        }
        long now = System.currentTimeMillis();
        for (JSONObject entry : entries) {
            if (entry.optLong("validTill", Long.MAX_VALUE) < now) {
                entry.put("unused", 0);
            }
        }
        return entries;
    }

    private static long createdMillis(JSONObject row) {
        JSONObject date = row.optJSONObject("createdDate");
        if (date != null) {
            return java.time.Instant.parse(date.optString("$date")).toEpochMilli();
        }
        return row.optLong("createdDate");
    }

    /** An order as the purchase history reads it, with its items in one shape. */
    private static JSONObject orderRecord(JSONObject order) throws Exception {
        JSONObject record = StubServer.json("TXNID", order.optString("TXNID", "NA"), "ORDERID", order.optString("ORDERID"),
                "PAYMENTMODE", order.optString("PAYMENTMODE", ""), "TXNAMOUNT", order.opt("TXNAMOUNT"),
                "createdDate", StubServer.date(createdMillis(order)));
        if (order.has("currencyCode")) {
            record.put("currencyCode", order.getString("currencyCode"));
        }
        if (order.optDouble("promoDiscount", 0) > 0) {
            record.put("promoDiscount", order.optDouble("promoDiscount"));
            record.put("promocode", order.optString("promocode"));
        }
        JSONArray items = new JSONArray();
        JSONArray bought = order.optJSONArray("items");
        for (int i = 0; bought != null && i < bought.length(); i++) {
            JSONObject item = bought.getJSONObject(i);
            double price = item.optDouble("price", 0), mrp = item.optDouble("mrp", price);
            items.put(StubServer.json("title", item.optString("title"), "type", item.optString("type", "courses"),
                    "id", item.optString("id"), "quantity", item.optString("quantity", "1"),
                    "price", item.optString("price", "0"), "mrp", item.optString("mrp", item.optString("price", "0")),
                    "discount", Math.max(0, mrp - price), "pubProductId", item.optString("id")));
        }
        record.put("items", items);
        return record;
    }

    private static String title(JSONObject course) {
        JSONObject resource = course.optJSONObject("galridex:resource");
        return resource == null ? "" : resource.optString("galridex:title");
    }

    private static JSONObject courseSummary(JSONObject course) throws Exception {
        JSONObject resource = course.getJSONObject("galridex:resource");
        return StubServer.json("_id", course.getString("_id"), "galridex:resource", StubServer.json(
                "galridex:title", resource.optString("galridex:title"),
                "galridex:courseUrl", resource.optString("galridex:courseUrl")));
    }

    /** The searched title from queries={"galridex:resource.galridex:title": q}, lower case; "" for all. */
    private static String titleQuery(Request request) throws Exception {
        String queries = request.param("queries");
        return queries == null ? "" : new JSONObject(queries).optString("galridex:resource.galridex:title").toLowerCase();
    }
}
