/*
 * Holds one submission's fields as plain strings with getters and setters and no logic.
 */
package com.galridex.reader.entities;

/**
 * One submission of an assignment: its file, note, review status and the reviewer's message.
 */
public class AssignmentHistoryEntity {

    /**
     * All seven fields start null until set; date and fileSize are kept as text, not parsed.
     */
    private String date, fileName, filePath, fileSize, message, status, notes;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
