/*
 * Pairs the root node of a group tree with the selected group as a String, both null until set.
 */
package com.cybozu.remote.client.system.dto;

/**
 * グループツリーと選択中のグループ
 */
public class GroupTreeDto {
    private String selected;
    private GroupTreeNodeDto tree;

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public GroupTreeNodeDto getTree() {
        return tree;
    }

    public void setTree(GroupTreeNodeDto tree) {
        this.tree = tree;
    }
}
