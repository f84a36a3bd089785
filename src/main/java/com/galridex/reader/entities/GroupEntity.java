package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A discussion group (or a fixed feed tag) in the feed's tag strip.
 */
public class GroupEntity implements Serializable {

    private String groupId, groupName;
    private boolean isActive;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean active) {
        isActive = active;
    }
}
