/*
 * Holds one bookmark's id, note, page number and creation date with plain getters and setters.
 */
package com.galridex.reader.entities;

/**
 * A page of a PDF the learner bookmarked, with an optional note.
 */
public class BookmarkEntity {

    private String id, notes, createdDate;
    /**
     * Starts at 0 until set; nothing here checks the range or whether pages count from 0 or 1.
     */
    private int pageNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
