/*
 * Output pairing the root node of a group tree with a selected string. Both fields stay null until
 * they are set.
 */
package com.cybozu.remote.client.system.bean;

public class GroupTreeOutputBean {
    private String selected;
    private GroupTreeNodeOutputBean tree;

    public String getSelected() {
        return selected;
    }
    public void setSelected(String selected) {
        this.selected = selected;
    }
    public GroupTreeNodeOutputBean getTree() {
        return tree;
    }
    public void setTree(GroupTreeNodeOutputBean tree) {
        this.tree = tree;
    }

}
