package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for the store: catalogue, product pages, package contents, free
 * items, promo codes, wallet credits, orders and their payment.
 * State: courses and packages (a row with a price is for sale; a package lists its "courses";
 * prices are before tax, the org's gstRate is added), promoCodes [{_id, code, description?,
 * discountType percent|flat, value, minAmount?, currencyCode?, productIds?, validTill? (ms),
 * maxUses, used}], orders (the app's pretransaction, plus userId, createdDate, allowSub;
 * isOrderProcessed once paid), gatewayPayments [{gateway, ref, orderId, amount, email?, name?,
 * contact?}]: what a gateway has been paid, written only by a test playing the gateway.
 * Completing an order enrols the user (enrolments), uses up the promo code, spends the wallet
 * credits (walletTransactions) and starts a subscription (subscriptions).
 */
class StoreApi {

    static void register(StubServer server) {
        server.open("GET", "bs/organizations/([^/]+)/subFilters/v3", request -> catalogue(server, request));
        // A product, with a package's contents for sale as they are (CourseApi answers packages/{id}/courses).
        server.open("GET", "bs/products/([^/]+)", request -> {
            JSONObject product = product(server, request.group(1));
            if (product == null) {
                return Response.json(404, StubServer.json("message", "No such product"));
            }
            JSONObject body = StubServer.json("data", product);
            JSONObject pack = server.find("packages", "_id", product.getString("_id"));
            for (String part : new String[]{"courses", "books", "assessments"}) {
                JSONArray ids = pack == null ? null : pack.optJSONArray(part);
                JSONArray contents = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject row = product(server, ids.getString(i));
                    if (row != null) {
                        contents.put(row);
                    }
                }
                body.put(part, contents);
            }
            return Response.json(body);
        });
        server.open("GET", "courses/([^/]+)/cover", request -> product(server, request.group(1)) == null
                ? Response.text(404, "No such product")
                : Response.bytes(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/bg_course_cover.png")), "image/png"));
        server.open("GET", "packages/([^/]+)/(books|assessments)", request -> {
            JSONObject pack = server.find("packages", "_id", request.group(1));
            if (pack == null) {
                return Response.json(404, StubServer.json("message", "No such package"));
            }
            JSONArray data = new JSONArray();
            JSONArray ids = pack.optJSONArray(request.group(2));
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject row = product(server, ids.getString(i));
                if (row != null) {
                    data.put(row);
                }
            }
            return Response.json(StubServer.json("data", data));
        });
        server.post("library/(add[A-Za-z]+)", request -> {
            JSONObject product = product(server, request.param("productId", ""));
            if (product == null) {
                return Response.json(404, StubServer.json("message", "No such product"));
            }
            if (product.optDouble("price", 0) > 0) {
                return Response.text(406, "This item is not free.");
            }
            enrol(server, request.userId(), product.getString("_id"), "");
            return Response.json(StubServer.json("response", true));
        });
        server.get("promocodes/applicable/get", request -> {
            JSONArray items = new JSONArray(request.param("items", "[]"));
            double amount = subtotal(server, items, request.param("countryCode"));
            JSONArray codes = new JSONArray();
            for (JSONObject promo : server.rows("promoCodes", null, null)) {
                if (promoError(promo, amount, request.param("currencyCode"), items) == null) {
                    JSONObject code = StubServer.json("_id", promo.getString("_id"), "code", promo.getString("code"));
                    if (promo.has("description")) {
                        code.put("description", promo.getString("description"));
                    }
                    codes.put(code);
                }
            }
            return Response.json(codes);
        });
        server.post("promocodes/([^/]+)/redeem", request -> {
            JSONArray items = new JSONArray(request.param("itemsData", "[]"));
            double amount = subtotal(server, items, request.param("countryCode"));
            JSONObject promo = promo(server, request.group(1));
            String error = promo == null ? "This promo code does not exist." : promoError(promo, amount, request.param("currencyCode"), items);
            if (error != null) {
                return Response.json(StubServer.json("valid", false, "error", error));
            }
            double discount = discount(promo, amount);
            return Response.json(StubServer.json("valid", true, "_id", promo.getString("_id"),
                    "discount", discount, "total", round(amount - discount)));
        });
        server.get("transactions/credits/applicable/get", request -> {
            double creditValue = creditValue(server, request.param("currencyCode"));
            long available = availableCredits(server, request.userId());
            double amount = Double.parseDouble(request.param("amount", "0"));
            long usable = creditValue <= 0 ? 0 : Math.max(0, Math.min(available, (long) Math.floor(amount / creditValue)));
            return Response.json(StubServer.json("creditsApplicable", usable, "creditsValue", round(usable * creditValue),
                    "monetaryValue", String.valueOf(creditValue)));
        });
        server.open("POST", "pretransactions", request -> pretransaction(server, request));
        server.get("stripe/([^/]+)/session/create", request -> {
            JSONObject order = pendingOrder(server, request.group(1), request.userId());
            if (order == null) {
                return Response.text(404, "No such order");
            }
            return Response.text(200, stripeSession(server, order));
        });
        server.post("stripe/([^/]+)/checkout/final", request -> {
            JSONObject order = pendingOrder(server, request.group(1), request.userId());
            JSONObject payment = order == null ? null : payment(server, "stripe", order.optString("stripeSessionId"), order);
            if (payment == null) {
                return Response.json(StubServer.json("response", "false", "message", "The payment was not received."));
            }
            complete(server, order, "stripe", order.getString("stripeSessionId"));
            return Response.json(StubServer.json("response", "true"));
        });
        server.get("subscription/([^/]+)/init", request -> {
            JSONObject order = pendingOrder(server, request.group(1), request.userId());
            if (order == null || !order.optBoolean("allowSub")) {
                return Response.json(StubServer.json("response", false, "message", "This order cannot start a subscription."));
            }
            JSONObject item = order.getJSONArray("items").getJSONObject(0);
            JSONObject variant = variant(server, item);
            JSONObject subscription = StubServer.json("userId", order.getString("userId"), "courseId", item.getString("id"),
                    "planName", variant == null ? "" : variant.optString("label"), "status", "Created", "paid", 0,
                    "nextBillingDate", "", "startDate", System.currentTimeMillis(), "orderId", order.getString("ORDERID"));
            JSONObject data = new JSONObject();
            if ("stripe".equalsIgnoreCase(order.optString("paymentGateway"))) {
                String session = stripeSession(server, order);
                subscription.put("stripeSubscriptionId", "sub_" + StubServer.newId());
                data.put("sessionId", session);
            } else {
                subscription.put("razorpaySubscriptionId", "sub_" + StubServer.newId());
                data.put("subscription_id", subscription.getString("razorpaySubscriptionId"));
            }
            server.table("subscriptions").put(subscription);
            return Response.json(StubServer.json("response", true, "data", data));
        });
        server.open("POST", "rzp/checkout/final", request -> {
            JSONObject payment = null;
            for (JSONObject row : server.rows("gatewayPayments", "gateway", "razorpay")) {
                if (row.optString("ref").equals(request.param("paymentId"))) {
                    payment = row;
                }
            }
            JSONObject order = payment == null ? null : server.find("orders", "ORDERID", payment.optString("orderId"));
            if (order == null || order.optBoolean("isOrderProcessed") || payment(server, "razorpay", payment.optString("ref"), order) == null) {
                return Response.json(400, StubServer.json("message", "The payment was not received."));
            }
            if (order.optString("userId").isEmpty()) {
                order.put("userId", guestAccount(server, payment).getString("_id"));
                order.put("userEmail", payment.optString("email"));
            } else if (request.user != null && !order.getString("userId").equals(request.userId())) {
                return Response.json(403, StubServer.json("message", "This order belongs to another user."));
            }
            complete(server, order, "razorpay", payment.getString("ref"));
            return Response.json(StubServer.json("response", true, "order", order));
        });
        server.open("GET", "esewa/mobile/checkout/final", request -> {
            JSONObject order = server.find("orders", "ORDERID", request.param("oid", ""));
            JSONObject payment = order == null || order.optBoolean("isOrderProcessed") ? null
                    : payment(server, "esewa", request.param("refId", ""), order);
            if (payment == null || Math.abs(Double.parseDouble(request.param("amt", "0")) - payment.getDouble("amount")) > 0.01) {
                return Response.json(StubServer.json("response", "false", "message", "The payment was not received."));
            }
            complete(server, order, "esewa", payment.getString("ref"));
            return Response.json(StubServer.json("response", "true"));
        });
    }

    // ---- catalogue ----

    /** A product for sale by id or web url; a package says so in "type". */
    static JSONObject product(StubServer server, String idOrUrl) throws Exception {
        for (String table : new String[]{"courses", "packages"}) {
            for (JSONObject row : server.rows(table, null, null)) {
                JSONObject resource = row.optJSONObject("galridex:resource");
                boolean match = idOrUrl.equals(row.optString("_id"))
                        || (resource != null && idOrUrl.equals(resource.optString("galridex:courseUrl")));
                if (match && row.has("price") && row.optBoolean("availableForMarket", true)) {
                    JSONObject copy = new JSONObject(row.toString());
                    if (table.equals("packages")) {
                        copy.put("type", "packages");
                    }
                    return copy;
                }
            }
        }
        return null;
    }

    private static Response catalogue(StubServer server, Request request) throws Exception {
        String type = request.param("type", "courses");
        JSONObject query = new JSONObject(request.param("queryData", "{}"));
        List<JSONObject> found = new ArrayList<>();
        for (String table : new String[]{"courses", "packages"}) {
            for (JSONObject row : server.rows(table, null, null)) {
                JSONObject product = product(server, row.optString("_id"));
                if (product == null) {
                    continue;
                }
                String rowType = product.optString("type", "courses");
                boolean typeMatch = rowType.equals(type) || (type.equals("courses") && rowType.equals("packages"));
                if (typeMatch && inCategory(product, query)) {
                    found.add(product);
                }
            }
        }
        found.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("createdDate")).reversed());
        int level = request.intParam("categoryLevel", 1);
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JSONObject row : found) {
            JSONArray categories = row.optJSONArray("categories");
            if (categories != null && categories.length() >= level) {
                counts.merge(categories.getString(level - 1), 1, Integer::sum);
            }
        }
        JSONArray filters = new JSONArray();
        counts.keySet().stream().sorted().forEach(title -> filters.put(StubServer.json("title", title, "count", counts.get(title))));
        int skip = Math.min(found.size(), Math.max(0, request.intParam("skip", 0)));
        JSONArray page = new JSONArray();
        for (JSONObject row : found.subList(skip, Math.min(found.size(), skip + Math.max(0, request.intParam("limit", 12))))) {
            page.put(row);
        }
        return Response.json(StubServer.json("sub-home", StubServer.json("data", page), "vertical-filters", filters));
    }

    /** queryData {"level1": "Programming", "level2": "Java"} keeps the products under that path. */
    private static boolean inCategory(JSONObject product, JSONObject query) throws Exception {
        JSONArray categories = product.optJSONArray("categories");
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("galridex:resource.galridex:title")) {
                // A search: the title holds the text asked for.
                JSONObject resource = product.optJSONObject("galridex:resource");
                if (resource == null || !resource.optString("galridex:title").toLowerCase(java.util.Locale.ROOT)
                        .contains(query.getString(key).toLowerCase(java.util.Locale.ROOT))) {
                    return false;
                }
                continue;
            }
            int level = key.startsWith("level") ? Integer.parseInt(key.substring(5)) : 0;
            if (level < 1 || categories == null || categories.length() < level
                    || !categories.getString(level - 1).equalsIgnoreCase(query.getString(key))) {
                return false;
            }
        }
        return true;
    }

    // ---- prices, promo codes, credits ----

    static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static int gstRate(StubServer server, String country) {
        JSONObject countryPG = server.org().optJSONObject("countryPG");
        if (country != null && countryPG != null && countryPG.has(country)) {
            return countryPG.optJSONObject(country).optInt("gstRate", 0);
        }
        return server.org().optInt("gstRate", 0);
    }

    /** The validity variant an order item names with its "vid", if any. */
    private static JSONObject variant(StubServer server, JSONObject item) throws Exception {
        JSONObject product = product(server, item.optString("id"));
        JSONArray variants = product == null ? null : product.optJSONArray("productVariants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONArray validities = variants.getJSONObject(i).optJSONArray("validityVariants");
            for (int j = 0; validities != null && j < validities.length(); j++) {
                if (validities.getJSONObject(j).optString("_id").equals(item.optString("vid", null))) {
                    return validities.getJSONObject(j);
                }
            }
        }
        return null;
    }

    /** The catalogue price of an order item with tax, or -1 for a product not for sale. */
    private static double price(StubServer server, JSONObject item, String country) throws Exception {
        JSONObject product = product(server, item.optString("id"));
        if (product == null) {
            return -1;
        }
        JSONObject prices = product;
        JSONObject variant = variant(server, item);
        JSONObject countryPrices = product.optJSONObject("countryPrices");
        if (variant != null) {
            prices = variant;
        } else if (country != null && countryPrices != null && countryPrices.has(country)) {
            prices = countryPrices.getJSONObject(country);
        }
        return round(Math.round(prices.optDouble("price", 0) * (100 + gstRate(server, country))) / 100.0);
    }

    private static double subtotal(StubServer server, JSONArray items, String country) throws Exception {
        double total = 0;
        for (int i = 0; i < items.length(); i++) {
            total += Math.max(0, price(server, items.getJSONObject(i), country));
        }
        return round(total);
    }

    private static JSONObject promo(StubServer server, String code) {
        for (JSONObject promo : server.rows("promoCodes", null, null)) {
            if (promo.optString("code").equalsIgnoreCase(code)) {
                return promo;
            }
        }
        return null;
    }

    /** Why the code can't be used on this order, or null when it can. */
    private static String promoError(JSONObject promo, double amount, String currencyCode, JSONArray items) throws Exception {
        if (promo.optLong("validTill", Long.MAX_VALUE) < System.currentTimeMillis()) {
            return "This promo code has expired.";
        }
        if (promo.optInt("used") >= promo.optInt("maxUses", Integer.MAX_VALUE)) {
            return "This promo code has been used up.";
        }
        if (promo.has("currencyCode") && !promo.getString("currencyCode").equals(currencyCode)) {
            return "This promo code is not valid in your currency.";
        }
        if (amount < promo.optDouble("minAmount", 0)) {
            return "Your order is below the minimum amount for this promo code.";
        }
        JSONArray productIds = promo.optJSONArray("productIds");
        if (productIds != null) {
            for (int i = 0; i < items.length(); i++) {
                for (int j = 0; j < productIds.length(); j++) {
                    if (productIds.getString(j).equals(items.getJSONObject(i).optString("id"))) {
                        return null;
                    }
                }
            }
            return "This promo code is not valid for the items in your cart.";
        }
        return null;
    }

    private static double discount(JSONObject promo, double amount) {
        double value = promo.optDouble("value", 0);
        return round(Math.min(amount, promo.optString("discountType").equals("percent") ? amount * value / 100 : value));
    }

    private static double creditValue(StubServer server, String currencyCode) {
        JSONObject settings = server.org().optJSONObject("walletSettings");
        JSONObject values = settings == null ? null : settings.optJSONObject("creditValue");
        return !server.org().optBoolean("learnerWallet") || values == null ? 0 : values.optDouble(String.valueOf(currencyCode), 0);
    }

    private static long availableCredits(StubServer server, String userId) throws Exception {
        long unused = 0;
        for (JSONObject entry : ProfileApi.ledger(server, userId)) {
            unused += entry.optLong("unused");
        }
        return unused;
    }

    // ---- orders ----

    private static Response pretransaction(StubServer server, Request request) throws Exception {
        JSONObject order = new JSONObject(request.param("transaction", "{}"));
        String orderId = order.optString("ORDERID");
        if (orderId.isEmpty() || !order.has("items")) {
            return Response.text(400, "The order is incomplete.");
        }
        if (server.find("orders", "ORDERID", orderId) != null) {
            return Response.text(409, "This order already exists.");
        }
        String userId = request.user == null ? "" : request.userId();
        boolean recurring = "true".equals(request.param("allowSub"));
        JSONArray items = order.getJSONArray("items");
        String country = order.optString("countryCode", null);
        double expected = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            double price = price(server, item, country);
            if (price < 0) {
                return Response.text(406, item.optString("title") + " is no longer for sale.");
            }
            if (!userId.isEmpty() && enrolled(server, userId, item.optString("id"))) {
                return Response.text(406, "You already own " + item.optString("title") + ".");
            }
            JSONObject variant = recurring ? variant(server, item) : null;
            if (variant != null) {
                price = (variant.optBoolean("freeTrial") ? 0 : price) + variant.optDouble("setupFee", 0);
            }
            expected += price;
        }
        if (order.has("promocode")) {
            JSONObject promo = promo(server, order.getString("promocode"));
            String error = promo == null ? "This promo code does not exist." : promoError(promo, round(expected), order.optString("currencyCode"), items);
            if (error != null) {
                return Response.text(406, error);
            }
            order.put("promocodeId", promo.getString("_id"));
            expected -= discount(promo, round(expected));
        }
        long credits = order.optLong("creditsUsed", 0);
        if (credits > 0) {
            double value = round(credits * creditValue(server, order.optString("currencyCode")));
            if (credits > availableCredits(server, userId) || value > round(expected) + 0.01) {
                return Response.text(406, "You don't have enough credits for this order.");
            }
            expected -= value;
        }
        double amount = order.optDouble("TXNAMOUNT", -1);
        if (Math.abs(Math.max(0, round(expected)) - amount) > 0.01) {
            return Response.text(406, "The order amount does not match the current prices. Please try again.");
        }
        if (userId.isEmpty() && amount <= 0) {
            return Response.text(406, "Please log in to get free items.");
        }
        order.put("userId", userId);
        order.put("allowSub", recurring);
        order.put("isOrderProcessed", false);
        order.put("createdDate", System.currentTimeMillis());
        server.table("orders").put(order);
        if (amount <= 0 && !recurring) {
            complete(server, order, "free", "FREE" + orderId);
        }
        return Response.json(StubServer.json("response", true, "ORDERID", orderId));
    }

    private static JSONObject pendingOrder(StubServer server, String orderId, String userId) {
        JSONObject order = server.find("orders", "ORDERID", orderId);
        return order == null || order.optBoolean("isOrderProcessed") || !order.optString("userId").equals(userId) ? null : order;
    }

    /** The gateway's record of a payment for the order's amount, or null when none was made. */
    private static JSONObject payment(StubServer server, String gateway, String ref, JSONObject order) {
        for (JSONObject row : server.rows("gatewayPayments", "gateway", gateway)) {
            if (row.optString("ref").equals(ref) && row.optString("orderId").equals(order.optString("ORDERID"))
                    && Math.abs(row.optDouble("amount", -1) - order.optDouble("TXNAMOUNT")) <= 0.01) {
                return row;
            }
        }
        return null;
    }

    /** A Checkout session for the order, with the pages Stripe returns to. */
    private static String stripeSession(StubServer server, JSONObject order) throws Exception {
        String session = "cs_" + StubServer.newId();
        String base = server.getRoot() + "stripe/" + order.getString("ORDERID") + "/checkout/";
        order.put("stripeSessionId", session);
        order.put("stripeSuccessUrl", base + "final?session_id=" + session);
        order.put("stripeCancelUrl", base + "cancel");
        return session;
    }

    /** The buyer of a guest order: the account of the e-mail paid with, made when there is none. */
    private static JSONObject guestAccount(StubServer server, JSONObject payment) throws Exception {
        JSONObject user = SessionApi.findUser(server, payment.optString("email"));
        if (user == null) {
            String password = StubServer.newId().substring(0, 8);
            user = StubServer.json("_id", StubServer.newId(), "email", payment.optString("email"), "password", password,
                    "fname", payment.optString("name"), "phone", payment.optString("contact"));
            server.table("users").put(user);
            server.outbox.add(StubServer.json("to", user.getString("email"), "type", "guestAccount", "password", password));
        }
        return user;
    }

    private static boolean enrolled(StubServer server, String userId, String productId) {
        for (JSONObject row : server.rows("enrolments", "userId", userId)) {
            if (row.optString("courseId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private static void enrol(StubServer server, String userId, String productId, String orderId) {
        if (!enrolled(server, userId, productId)) {
            server.table("enrolments").put(StubServer.json("userId", userId, "courseId", productId,
                    "startDate", System.currentTimeMillis(), "orderId", orderId));
        }
    }

    /** The order is paid: the user gets the items, the promo code a use, the wallet the spend. */
    private static void complete(StubServer server, JSONObject order, String gateway, String txnId) throws Exception {
        String userId = order.getString("userId");
        String orderId = order.getString("ORDERID");
        order.put("isOrderProcessed", true);
        order.put("TXNID", txnId);
        order.put("PAYMENTMODE", gateway);
        order.put("RESPCODE", "01");
        order.put("RESPMSG", "Txn Success");
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            enrol(server, userId, items.getJSONObject(i).getString("id"), orderId);
        }
        JSONObject promo = order.has("promocodeId") ? server.find("promoCodes", "_id", order.getString("promocodeId")) : null;
        if (promo != null) {
            promo.put("used", promo.optInt("used") + 1);
        }
        if (order.optLong("creditsUsed", 0) > 0) {
            server.table("walletTransactions").put(StubServer.json("userId", userId, "amount", -order.getLong("creditsUsed"),
                    "createdDate", System.currentTimeMillis(), "message", "Used on order " + orderId));
        }
        JSONObject subscription = server.find("subscriptions", "orderId", orderId);
        if (subscription != null) {
            JSONObject variant = variant(server, items.getJSONObject(0));
            boolean trial = variant != null && variant.optBoolean("freeTrial");
            int days = trial ? variant.optInt("trialDays") : 30;
            subscription.put("userId", userId);
            subscription.put("status", "Running");
            subscription.put("paid", trial ? 0 : 1);
            subscription.put("nextBillingDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .format(new java.util.Date(System.currentTimeMillis() + days * 86400000L)));
        }
    }
}
