package com.galridex.reader.utility;

/**
 * A section of a test and how many of its questions the learner may answer.
 */
public class QuizSectionData {

    private final String sectionName;
    private final int maxQuestions;
    private int attemptedCount;

    public QuizSectionData(String sectionName, int maxQuestions) {
        this.sectionName = sectionName;
        this.maxQuestions = maxQuestions;
    }

    public String getSectionName() {
        return sectionName;
    }

    public int getMaxQuestions() {
        return maxQuestions;
    }

    public int getAttemptedCount() {
        return attemptedCount;
    }

    public void setAttemptedCount(int attemptedCount) {
        this.attemptedCount = attemptedCount;
    }
}
