/*
 * Builds a group tree recursively, each node holding its group ID and name, a count, an expanded
 * flag and its child nodes.
 */
package com.cybozu.remote.client.system.dto;

import java.util.List;

/**
 * グループツリーのノード
 */
public class GroupTreeNodeDto {
    private String groupId;
    private String name;
    /**
     * count and expanded are primitives, so they default to 0 and false.
     */
    private int count;
    private boolean expanded;
    /**
     * children is null until set, so code walking the tree has to check for a null list before
     * looping over it.
     */
    private List<GroupTreeNodeDto> children;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List<GroupTreeNodeDto> getChildren() {
        return children;
    }

    public void setChildren(List<GroupTreeNodeDto> children) {
        this.children = children;
    }
}
