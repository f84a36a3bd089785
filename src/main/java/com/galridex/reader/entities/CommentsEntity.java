/*
 * Holds one comment's author, HTML body, time and image links as plain fields, serialisable so an
 * instance can pass through Java serialisation.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One comment of a discussion post.
 */
public class CommentsEntity implements Serializable {

    /**
     * All strings start null until set; commentHtml holds HTML text, not plain text.
     */
    private String name, commentId, commentHtml, time, userId, profileUrl, imgUrl;
    /**
     * Starts false; a new instance reads as a non-admin comment.
     */
    private boolean isAdmin;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentHtml() {
        return commentHtml;
    }

    public void setCommentHtml(String commentHtml) {
        this.commentHtml = commentHtml;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * The setter is named setIsAdmin while the getter is isAdmin(), so both names must be kept
     * together if either changes.
     */
    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
