package com.galridex.reader.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level row of the table of contents with its children; a leaf has an empty child list.
 */
public class CourseTocParent {

    private final CourseTocItem item;
    private final List<CourseTocItem> childList;

    public CourseTocParent(CourseTocItem item, List<CourseTocItem> childList) {
        this.item = item;
        this.childList = childList == null ? new ArrayList<>() : childList;
    }

    public CourseTocItem getItem() {
        return item;
    }

    public List<CourseTocItem> getChildList() {
        return childList;
    }
}
