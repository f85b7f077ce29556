/*
 * Response row for one user in a group: ID, name, group name and a validity flag that reads false
 * until it is set.
 */
package com.cybozu.remote.client.system.bean;

/**
 * グループに所属するユーザー
 */
public class GroupUserOutputBean {

    private String id;

    private String name;

    private String groupName;

    private boolean isValid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Because the getter is named getIsValid, Jackson writes this flag as the property isValid in
     * the JSON output.
     */
    public boolean getIsValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }
}
