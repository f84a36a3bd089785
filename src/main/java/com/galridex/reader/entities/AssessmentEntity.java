/*
 * Holds one test's display strings (id, title, subject, total time and the button label), each
 * with a plain getter and setter and no parsing or checks.
 */
package com.galridex.reader.entities;

/**
 * One upcoming test. startTime is what its button shows: the start date, or "Take Test" once open.
 */
public class AssessmentEntity {

    /**
     * Every field starts null until set; totalTime and startTime are text as shown, not numbers or
     * timestamps.
     */
    private String assessmentId, title, subject, totalTime, startTime;

    public String getAssessmentId() {
        return assessmentId;
    }

    public void setAssessmentId(String assessmentId) {
        this.assessmentId = assessmentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
