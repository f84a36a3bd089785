/*
 * Holds one leaderboard row as mutable fields: the learner's name, picture URL, score text and
 * position.
 */
package com.galridex.reader.entities;

/**
 * One learner's row of an assessment leaderboard.
 */
public class LeaderBoardEntity {

    /**
     * The marks are kept as a string exactly as they were set, with no number parsing.
     */
    private String name, marksObtainer, profileImageUrl;
    /**
     * Stays 0 until setRank runs.
     */
    private int rank;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarksObtainer() {
        return marksObtainer;
    }

    public void setMarksObtainer(String marksObtainer) {
        this.marksObtainer = marksObtainer;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
    }
}
