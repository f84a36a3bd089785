/*
 * Holds one course outline row as mutable fields with plain getters and setters and no logic.
 * Every string starts non-null ("" or, for downloadStatus, "NONE"), so readers can compare without
 * null checks. The drip fields (days, total days, start and end values) sit beside the two lock
 * flags and the completion, prerequisite and new-item flags; nothing here relates them, so whoever
 * fills an item must keep them consistent. Setters accept any value, e.g. a dripDays above
 * dripTotalDays or a negative seek position.
 */
package com.galridex.reader.entities;

/**
 * One row of a course's table of contents: a section label or an item. isLocked is the content
 * schedule (drip) lock, isLocked2 the progress lock (controlled flow or prerequisite).
 */
public class CourseTocItem {

    private String id = "";
    private String type = "";
    private String title = "";
    private String subTitle = "";
    /**
     * Defaults to "NONE", not "", so an unset download state reads as a named value.
     */
    private String downloadStatus = "NONE";
    private String videoType = "";
    /**
     * JSON text; unset reads as "", not "{}", so a parser given the default sees empty input.
     */
    private String activityDataJson = "";
    private String postInstruction = "";
    private String postId = "";
    private String commentId = "";
    private String testStatus = "";
    /**
     * Starts at 0 until set; 0 may clash with a real id, since nothing marks it as unset.
     */
    private int resourceId;
    private int totalTimeSpent;
    private int videoDuration;
    private int dripDays;
    private int dripTotalDays;
    /**
     * Seek position kept as a long; starts at 0, i.e. play from the start when unset.
     */
    private long videoSeekPosition;
    /**
     * Drip start and end values are longs starting at 0; this class doesn't read or compare them.
     */
    private long dripdate;
    private long dripEndDate;
    private boolean completed;
    /**
     * Both lock flags start false, so a new item is unlocked until either setter is called.
     */
    private boolean locked;
    private boolean locked2;
    /**
     * Set independently of locked2; nothing here derives one from the other.
     */
    private boolean prerequisite;
    private boolean newItem;
    private boolean showDownloadIcon;
    /**
     * Starts false; set by whoever builds the item, not derived from videoDuration or completed.
     */
    private boolean forceVideoCompletion;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubTitle() { return subTitle; }
    public void setSubTitle(String subTitle) { this.subTitle = subTitle; }
    public String getDownloadStatus() { return downloadStatus; }
    public void setDownloadStatus(String downloadStatus) { this.downloadStatus = downloadStatus; }
    public String getVideoType() { return videoType; }
    public void setVideoType(String videoType) { this.videoType = videoType; }
    public String getActivityDataJson() { return activityDataJson; }
    public void setActivityDataJson(String activityDataJson) { this.activityDataJson = activityDataJson; }
    public String getPostInstruction() { return postInstruction; }
    public void setPostInstruction(String postInstruction) { this.postInstruction = postInstruction; }
    public String getPostId() { return postId; }
    public void setPostId(String postId) { this.postId = postId; }
    public String getCommentId() { return commentId; }
    public void setCommentId(String commentId) { this.commentId = commentId; }
    public String getTestStatus() { return testStatus; }
    public void setTestStatus(String testStatus) { this.testStatus = testStatus; }
    public int getResourceId() { return resourceId; }
    public void setResourceId(int resourceId) { this.resourceId = resourceId; }
    public int getTotalTimeSpent() { return totalTimeSpent; }
    public void setTotalTimeSpent(int totalTimeSpent) { this.totalTimeSpent = totalTimeSpent; }
    public int getVideoDuration() { return videoDuration; }
    public void setVideoDuration(int videoDuration) { this.videoDuration = videoDuration; }
    /**
     * No check against dripTotalDays; any pair of ints is stored.
     */
    public int getDripDays() { return dripDays; }
    public void setDripDays(int dripDays) { this.dripDays = dripDays; }
    public int getDripTotalDays() { return dripTotalDays; }
    public void setDripTotalDays(int dripTotalDays) { this.dripTotalDays = dripTotalDays; }
    public long getVideoSeekPosition() { return videoSeekPosition; }
    public void setVideoSeekPosition(long videoSeekPosition) { this.videoSeekPosition = videoSeekPosition; }
    public long getDripdate() { return dripdate; }
    public void setDripdate(long dripdate) { this.dripdate = dripdate; }
    public long getDripEndDate() { return dripEndDate; }
    public void setDripEndDate(long dripEndDate) { this.dripEndDate = dripEndDate; }
    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }
    public boolean isLocked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    /**
     * Getter for the progress lock, kept apart from isLocked so the two causes stay
     * distinguishable.
     */
    public boolean isLocked2() { return locked2; }
    public void setLocked2(boolean locked2) { this.locked2 = locked2; }
    public boolean isPrerequisite() { return prerequisite; }
    public void setPrerequisite(boolean prerequisite) { this.prerequisite = prerequisite; }
    public boolean isNewItem() { return newItem; }
    public void setNewItem(boolean newItem) { this.newItem = newItem; }
    public boolean isShowDownloadIcon() { return showDownloadIcon; }
    public void setShowDownloadIcon(boolean showDownloadIcon) { this.showDownloadIcon = showDownloadIcon; }
    public boolean isForceVideoCompletion() { return forceVideoCompletion; }
    public void setForceVideoCompletion(boolean forceVideoCompletion) { this.forceVideoCompletion = forceVideoCompletion; }
}
