/*
 * Holds a bookmarked question with the ids that tie it to its course and quiz, the question text
 * and quiz title for display, and the bookmark's own id and creation date. Every field is a
 * mutable string that stays null until its setter runs.
 */
package com.galridex.reader.entities;

/**
 * A question the learner bookmarked in a test.
 */
public class QuestionBookMarkEntity {

    /**
     * The id is the bookmark's own id, not the question's; questionId and quizId point to the
     * question and its quiz.
     */
    private String id, courseId, createdDate, questionId, questionText, quizId, quizTitle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getQuestionText() {
        return questionText;
    }

    public void setQuestionText(String questionText) {
        this.questionText = questionText;
    }

    public String getQuizId() {
        return quizId;
    }

    public void setQuizId(String quizId) {
        this.quizId = quizId;
    }

    public String getQuizTitle() {
        return quizTitle;
    }

    public void setQuizTitle(String quizTitle) {
        this.quizTitle = quizTitle;
    }
}
