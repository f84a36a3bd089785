/*
 * Holds one discussion post as plain mutable fields filled through setters, together with its
 * author, image and comment list. The image URL and its two dimensions are only written together
 * by setImage, and the course item title is kept non-null.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One discussion post with its comments, as the feeds and the post page show it.
 */
public class DiscussionEntity implements Serializable {

    /**
     * The date is kept as the string it was given, and every string here is null until its setter
     * runs.
     */
    private String feedId, postHtml, ownerId, profileImageUrl, name, createdDate;
    private String imgUrl;
    /**
     * Starts as "" so that getCourseItemTitle returns a non-null value even if no setter has run.
     */
    private String courseItemTitle = "";
    /**
     * These stay 0 until setImage is called with real dimensions.
     */
    private int imgWidth, imgHeight;
    private boolean pinned, isAdmin;
    /**
     * Stays null until setComments runs, so readers must not assume an empty list.
     */
    private ArrayList<CommentsEntity> comments;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getPostHtml() {
        return postHtml;
    }

    public void setPostHtml(String postHtml) {
        this.postHtml = postHtml;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public ArrayList<CommentsEntity> getComments() {
        return comments;
    }

    public void setComments(ArrayList<CommentsEntity> comments) {
        this.comments = comments;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    /**
     * Sets the URL, width and height in one call so the three never come from different images.
     */
    public void setImage(String url, int width, int height) {
        imgUrl = url;
        imgWidth = width;
        imgHeight = height;
    }

    public String getCourseItemTitle() {
        return courseItemTitle;
    }

    public void setCourseItemTitle(String courseItemTitle) {
        // A null argument is stored as "", which keeps the field's non-null rule.
        this.courseItemTitle = courseItemTitle == null ? "" : courseItemTitle;
    }
}
