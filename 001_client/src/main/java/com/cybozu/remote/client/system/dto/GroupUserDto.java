/*
 * Describes one member of a group; being Serializable with only String and boolean fields lets it
 * be written out whole.
 */
package com.cybozu.remote.client.system.dto;

import java.io.Serializable;

/**
 * グループに所属する製品ユーザー（セッションにキャッシュされる）
 */
public class GroupUserDto implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String groupName;
    private boolean valid;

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

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
