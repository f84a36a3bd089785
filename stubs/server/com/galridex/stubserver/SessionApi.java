package com.galridex.stubserver;

import com.galridex.stubserver.StubServer.Request;
import com.galridex.stubserver.StubServer.Response;

import java.security.SecureRandom;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in backend's calls for the organisation's settings, sign-in, sign-up, e-mail and phone
 * codes, push tokens, download slots and the user record.
 */
class SessionApi {

    /** How long a mailed code stays good, and how long an mcode stands in for a password. */
    static final long CODE_MILLIS = 10 * 60 * 1000L, MCODE_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        server.open("GET", "organizations/getByDomain", request -> {
            JSONObject org = server.org();
            JSONArray domains = org.getJSONArray("domainName");
            for (int i = 0; i < domains.length(); i++) {
                if (domains.getString(i).equalsIgnoreCase(request.param("domain", ""))) {
                    return Response.json(StubServer.json("response", org));
                }
            }
            return Response.json(404, StubServer.json("message", "No organisation has this domain"));
        });
        server.open("POST", "login", request -> login(server, request));
        server.get("user/getById", request -> Response.json(userRecord(server, request.user)));
        server.open("POST", "signup", request -> signUp(server, request));
        server.open("POST", "users/resetPassword/v[12]", request -> resetPassword(server, request));
        server.post("users/([^/]+)/logout", request -> {
            if (!request.group(1).equals(request.userId())) {
                return Response.json(403, StubServer.json("message", "Not your session"));
            }
            server.revokeTokens(request.userId());
            return Response.json(StubServer.json("response", true));
        });
        server.open("POST", "fcm/token", request -> {
            String token = request.param("token", "");
            if (token.isEmpty()) {
                return Response.json(400, StubServer.json("message", "No token"));
            }
            JSONObject row = server.find("pushTokens", "token", token);
            if (row == null) {
                row = StubServer.json("token", token);
                server.table("pushTokens").put(row);
            }
            StubServer.put(row, "platform", request.param("platform", ""));
            StubServer.put(row, "userId", request.user == null ? JSONObject.NULL : request.userId());
            return Response.json(StubServer.json("response", true));
        });
        server.open("POST", "[a-z]+app/code/send", request -> sendLoginCode(server, request));
        server.open("POST", "[a-z]+app/code/verify", request -> verifyLoginCode(server, request));
        server.post("users/emailVerify/sendEmail", request -> sendEmailCode(server, request));
        server.post("users/emailVerify/verifyCode", request -> verifyEmailCode(server, request));
        server.open("POST", "signup/mobile/sendotp", request -> {
            String phone = request.param("phone", "");
            if (!phone.matches("\\+\\d{6,15}")) {
                return Response.json(StubServer.json("response", false, "message", "Enter a valid phone number"));
            }
            String otp = code(4);
            server.outbox.add(StubServer.json("to", phone, "type", "phoneOtp", "code", otp));
            return Response.json(StubServer.json("response", true, "otp", otp));
        });
        server.post("users/([^/]+)/profile", request -> {
            if (!request.group(1).equals(request.userId())) {
                return Response.json(403, StubServer.json("message", "Not your profile"));
            }
            JSONObject data = new JSONObject(request.param("userData", "{}"));
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("_id") && !key.equals("password") && !key.equals("email")) {
                    request.user.put(key, data.get(key));
                }
            }
            return Response.json(userRecord(server, request.user));
        });
        server.post("offline/bookId/([^/]+)/remove", request ->
                Response.json(StubServer.json("downloadedBooks", releaseSlot(request, "downloadedBooks", "bookId"))));
        server.post("offline/courses/([^/]+)/remove", request ->
                Response.json(StubServer.json("downloadedCourses", releaseSlot(request, "downloadedCourses", "courseId"))));
    }

    /** The e-mail as the app writes it: the organisation's alias, a dash, then the address. */
    static String aliasEmail(StubServer server, String email) {
        return server.org().optString("alias") + "-" + email;
    }

    static String plainEmail(StubServer server, String email) {
        String prefix = server.org().optString("alias") + "-";
        return email.startsWith(prefix) ? email.substring(prefix.length()) : email;
    }

    /** The user an e-mail names, with or without the alias in front. */
    static JSONObject findUser(StubServer server, String email) {
        String plain = plainEmail(server, email);
        for (JSONObject user : server.rows("users", null, null)) {
            if (user.optString("email").equalsIgnoreCase(plain) || plain.equals(user.optString("altLoginId", null))) {
                return user;
            }
        }
        return null;
    }

    private static Response login(StubServer server, Request request) {
        JSONObject user;
        if ("SSOTOKEN".equals(request.param("group"))) {
            JSONObject sso = server.find("ssoTokens", "token", request.param("email", ""));
            user = sso == null ? null : server.find("users", "_id", sso.optString("userId"));
            if (user == null) {
                return Response.json(403, StubServer.json("message", "The sign-in has expired", "errorCode", 101));
            }
            remove(server.table("ssoTokens"), sso);
            return Response.json(session(server, user));
        }
        user = findUser(server, request.param("email", ""));
        if (user == null) {
            return Response.json(403, StubServer.json("message", "No account has this e-mail", "errorCode", 101));
        }
        String password = request.param("password", "");
        if (!user.optString("password").equals(password) && !validMcode(server, user, password)) {
            return Response.json(403, StubServer.json("message", "Wrong e-mail or password", "errorCode", 100));
        }
        String pubId = request.param("pubId");
        if (pubId != null && !pubId.equals(user.optString("pubId"))) {
            return Response.json(403, StubServer.json("message", "This account is not part of that institute", "errorCode", 103));
        }
        return Response.json(session(server, user));
    }

    private static boolean validMcode(StubServer server, JSONObject user, String password) {
        JSONObject row = server.find("mcodes", "mcode", password);
        return !password.isEmpty() && row != null && row.optLong("expires") > System.currentTimeMillis()
                && row.optString("email").equalsIgnoreCase(user.optString("email"));
    }

    private static Response signUp(StubServer server, Request request) throws Exception {
        String email = plainEmail(server, request.param("email", ""));
        String phone = request.param("phone", "");
        if (request.param("fname", "").trim().isEmpty() || !email.contains("@") || request.param("password", "").isEmpty()
                || (server.org().optBoolean("userMobileVerify") && phone.isEmpty())) {
            return Response.json(400, StubServer.json("message", "Name, e-mail and password are needed"));
        }
        if (findUser(server, email) != null) {
            return Response.json(409, StubServer.json("message", "An account with this e-mail already exists"));
        }
        JSONObject user = StubServer.json("_id", StubServer.newId(), "email", email, "password", request.param("password"),
                "fname", request.param("fname").trim(), "phone", phone, "emailVerified", false, "phoneVerified", false,
                "profilePicVersion", 1, "createdDate", StubServer.date(System.currentTimeMillis()));
        server.table("users").put(user);
        return Response.json(session(server, user));
    }

    private static Response resetPassword(StubServer server, Request request) {
        JSONObject user = findUser(server, request.param("email", ""));
        if (user == null) {
            return Response.json(404, StubServer.json("message", "No account has this e-mail"));
        }
        if (!user.optBoolean("active", true)) {
            return Response.json(StubServer.json("status", "123"));
        }
        String token = StubServer.newId();
        StubServer.put(user, "resetToken", token);
        server.outbox.add(StubServer.json("to", user.optString("email"), "type", "resetPassword", "token", token,
                "call", request.path));
        return Response.json(StubServer.json("email", user.optString("email")));
    }

    private static Response sendLoginCode(StubServer server, Request request) {
        String email = request.param("email", "");
        if (findUser(server, email) == null) {
            return Response.json(StubServer.json("status", false, "message", "No organisation has an account with this e-mail"));
        }
        String code = code(6);
        server.table("loginCodes").put(StubServer.json("email", email.toLowerCase(), "code", code,
                "expires", System.currentTimeMillis() + CODE_MILLIS));
        server.outbox.add(StubServer.json("to", email, "type", "loginCode", "code", code));
        return Response.json(StubServer.json("status", true));
    }

    private static Response verifyLoginCode(StubServer server, Request request) throws Exception {
        String email = request.param("email", "").toLowerCase();
        JSONObject row = null;
        for (JSONObject code : server.rows("loginCodes", "email", email)) {
            if (code.optString("code").equals(request.param("code")) && code.optLong("expires") > System.currentTimeMillis()) {
                row = code;
            }
        }
        JSONObject user = findUser(server, email);
        if (row == null || user == null) {
            return Response.json(StubServer.json("status", false, "message", "The code is wrong or has expired"));
        }
        remove(server.table("loginCodes"), row);
        String mcode = StubServer.newId();
        server.table("mcodes").put(StubServer.json("email", user.optString("email"), "mcode", mcode,
                "expires", System.currentTimeMillis() + MCODE_MILLIS));
        JSONObject org = server.org();
        String domain = org.getJSONArray("domainName").getString(0);
        JSONArray orgs = new JSONArray().put(StubServer.json("name", org.optString("name"), "primaryDomain", domain,
                "galridexDomain", domain));
        return Response.json(StubServer.json("status", true, "mcode", mcode, "orgs", orgs));
    }

    private static Response sendEmailCode(StubServer server, Request request) {
        String email = request.param("email", "");
        JSONObject owner = findUser(server, email);
        if (owner != null && owner != request.user) {
            return Response.json(409, StubServer.json("message", "This e-mail is in use"));
        }
        String code = code(5);
        server.table("emailCodes").put(StubServer.json("userId", request.userId(), "email", email, "code", code,
                "expires", System.currentTimeMillis() + CODE_MILLIS));
        server.outbox.add(StubServer.json("to", email, "type", "emailVerify", "code", code));
        return Response.json(StubServer.json("response", true));
    }

    private static Response verifyEmailCode(StubServer server, Request request) throws Exception {
        JSONObject row = null;
        for (JSONObject code : server.rows("emailCodes", "userId", request.userId())) {
            if (code.optString("code").equals(request.param("code", "").trim()) && code.optLong("expires") > System.currentTimeMillis()) {
                row = code;
            }
        }
        if (row == null) {
            return Response.json(StubServer.json("response", false, "message", "The code is wrong or has expired"));
        }
        JSONObject owner = findUser(server, row.optString("email"));
        if (owner != null && owner != request.user) {
            return Response.json(409, StubServer.json("message", "This e-mail is in use"));
        }
        remove(server.table("emailCodes"), row);
        request.user.put("email", row.optString("email")).put("emailVerified", true);
        return Response.json(StubServer.json("response", true));
    }

    /** Frees this device's slot of one downloaded item and gives the user's slots that remain. */
    private static JSONArray releaseSlot(Request request, String list, String key) throws Exception {
        JSONArray items = request.user.optJSONArray(list);
        if (items == null) {
            items = new JSONArray();
            request.user.put(list, items);
        }
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString(key).equals(request.group(1))) {
                JSONArray devices = item.getJSONArray("deviceId");
                for (int j = devices.length() - 1; j >= 0; j--) {
                    if (devices.getString(j).equals(request.param("deviceId"))) {
                        devices.remove(j);
                    }
                }
                if (devices.length() == 0) {
                    items.remove(i);
                }
            }
        }
        return items;
    }

    private static void remove(JSONArray table, JSONObject row) {
        for (int i = 0; i < table.length(); i++) {
            if (table.opt(i) == row) {
                table.remove(i);
                return;
            }
        }
    }

    private static String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    /** A new token for the user, and what the app keeps of the session. */
    static JSONObject session(StubServer server, JSONObject user) {
        JSONObject session = StubServer.json(
                "_id", server.org().optString("_id"),
                "userId", user.optString("_id"),
                "authToken", server.issueToken(user.optString("_id")),
                "userEmail", aliasEmail(server, user.optString("email")),
                "phone", user.optString("phone"));
        if (user.has("downloadedBooks")) {
            StubServer.put(session, "downloadedBooks", user.opt("downloadedBooks"));
        }
        StubServer.put(session, "downloadedCourses", user.has("downloadedCourses") ? user.opt("downloadedCourses") : new JSONArray());
        return session;
    }

    /** The user as the app stores it: no password, the e-mail with the alias. */
    static JSONObject userRecord(StubServer server, JSONObject user) throws Exception {
        JSONObject record = new JSONObject(user.toString());
        record.remove("password");
        record.remove("resetToken");
        record.put("email", aliasEmail(server, user.optString("email")));
        return record;
    }
}
