package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A category of a catalogue level, with the number of products under it.
 */
public class StoreCategoryEntity implements Serializable {

    private final String title;
    private final int count;

    public StoreCategoryEntity(String title) {
        this(title, 0);
    }

    public StoreCategoryEntity(String title, int count) {
        this.title = title;
        this.count = count;
    }

    public String getTitle() { return title; }
    public int getCount() { return count; }
}
