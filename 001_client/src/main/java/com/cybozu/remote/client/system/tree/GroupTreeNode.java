/*
 * One node of a group tree kept in the session, Serializable so that it can be stored there.
 * Children are referenced by group ID rather than nested, so each child node is resolved
 * separately.
 */
package com.cybozu.remote.client.system.tree;

import java.io.Serializable;
import java.util.List;

/**
 * セッションに保持するグループツリーのノード（子は groupId で持つ）
 */
public class GroupTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String groupId;
    private String name;
    private int count;
    /**
     * Starts false, so a new node is collapsed until setExpanded(true) is called.
     */
    private boolean expanded;
    /**
     * Holds child group IDs, not child nodes; the list instance must itself be serializable for
     * the node to serialize.
     */
    private List<String> children;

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

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }
}
