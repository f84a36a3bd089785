/*
 * Carries one goal's result counts as plain ints with getters and setters; nothing here computes
 * or checks any of them.
 */
package com.galridex.reader.entities;

/**
 * One goal's share of an assessment result.
 */
public class AssessmentGoalsEntity {

    private String goalTitle;
    /**
     * Each count is 0 until set, and no relation between them is enforced: correct 6, incorrect 3
     * and skipped 1 match totalQuestions 10 only if the filler sets them so. marksObtained and
     * totalMarks are marks, separate from the question counts.
     */
    private int correctQuestions, incorrectQuestions, skipped, totalMarks, totalQuestions, marksObtained;

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getCorrectQuestions() {
        return correctQuestions;
    }

    public void setCorrectQuestions(int correctQuestions) {
        this.correctQuestions = correctQuestions;
    }

    public int getIncorrectQuestions() {
        return incorrectQuestions;
    }

    public void setIncorrectQuestions(int incorrectQuestions) {
        this.incorrectQuestions = incorrectQuestions;
    }

    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    public int getTotalMarks() {
        return totalMarks;
    }

    public void setTotalMarks(int totalMarks) {
        this.totalMarks = totalMarks;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(int totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public int getMarksObtained() {
        return marksObtained;
    }

    public void setMarksObtained(int marksObtained) {
        this.marksObtained = marksObtained;
    }
}
