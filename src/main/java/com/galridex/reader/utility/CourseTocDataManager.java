/*
 * Keeps one shared holder per course id, created on first request, whose table-of-contents list is
 * whatever setTocItems last stored; getTocItems returns null until then.
 */
package com.galridex.reader.utility;

import com.galridex.reader.entities.CourseTocParent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds each course's parsed table of contents in memory, for the fragments of the course screen.
 */
public class CourseTocDataManager {

    private static final Map<String, CourseTocDataManager> sInstances = new HashMap<>();
    private List<CourseTocParent> mTocItems;

    /**
     * Synchronized so two callers asking for the same new course id get one holder; an id seen
     * before returns the holder made the first time.
     */
    public static synchronized CourseTocDataManager getInstance(String courseId) {
        CourseTocDataManager manager = sInstances.get(courseId);
        if (manager == null) {
            manager = new CourseTocDataManager();
            sInstances.put(courseId, manager);
        }
        return manager;
    }

    public List<CourseTocParent> getTocItems() {
        return mTocItems;
    }

    public void setTocItems(List<CourseTocParent> tocItems) {
        mTocItems = tocItems;
    }
}
