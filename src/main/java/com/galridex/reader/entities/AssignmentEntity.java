/*
 * Holds an assignment's texts, template file details, report flag and a list of submission
 * records; every member is a plain field with a setter, and all but title also have a getter.
 */
package com.galridex.reader.entities;

import java.util.ArrayList;

/**
 * A course assignment: its instructions and template, and the learner's submissions when any.
 */
public class AssignmentEntity {

    /**
     * status alone starts as "", so it can be compared without a null check; the other strings
     * start null.
     */
    private String title, confirmationHtml, fileName, filePath, fileSize, instructionsHtml, status = "";
    private boolean report;
    /**
     * Starts as an empty list, so a fresh instance never returns null here unless setHistoryList
     * is given null.
     */
    private ArrayList<AssignmentHistoryEntity> historyList = new ArrayList<>();

    /**
     * Title has no getter in this class, so it is written here but can't be read back through it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getConfirmationHtml() {
        return confirmationHtml;
    }

    public void setConfirmationHtml(String confirmationHtml) {
        this.confirmationHtml = confirmationHtml;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public void setInstructionsHtml(String instructionsHtml) {
        this.instructionsHtml = instructionsHtml;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public ArrayList<AssignmentHistoryEntity> getHistoryList() {
        return historyList;
    }

    /**
     * Stores the list reference given; later changes to the caller's list show through
     * getHistoryList.
     */
    public void setHistoryList(ArrayList<AssignmentHistoryEntity> historyList) {
        this.historyList = historyList;
    }
}
