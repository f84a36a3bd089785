/*
 * Reads one chat message from a JSON object once, in the constructor, into final fields exposed
 * only through getters.
 */
package com.galridex.reader.entities;

import org.json.JSONObject;

/**
 * One message of a live class chat.
 */
public class ChatMessage {

    private final String id;
    private final String uid;
    private final String uname;
    private final String txt;
    private final boolean isadmin;

    /**
     * Fields are read only here; a missing key gives "" for each string, so no getter returns
     * null.
     */
    public ChatMessage(JSONObject json) {
        id = json.optString("_id");
        uid = json.optString("uid");
        uname = json.optString("uname");
        txt = json.optString("txt");
        // Defaults to false when the key is absent.
        isadmin = json.optBoolean("isadmin", false);
    }

    public String getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getTxt() {
        return txt;
    }

    public boolean isIsadmin() {
        return isadmin;
    }
}
