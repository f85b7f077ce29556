/*
 * Maps the three reserved group ID strings to constants and back, with find scanning values() in
 * turn to match an ID to its constant.
 */
package com.cybozu.remote.client.system.constant;

/**
 * ユーザ一覧・グループツリーで予約されたグループIDです.
 */
public enum ReservedGroup {
    /** 製品のルートグループ */
    ROOT("root"),
    /** 利用ユーザ全員 */
    ALL("all"),
    /** 製品から削除されたユーザ */
    DELETED("deleted");

    private final String value;

    ReservedGroup(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * グループIDから予約グループを取得します.
     *
     * @param value グループID. nullも可
     * @return 予約グループ. 該当しない場合はnull
     */
    public static ReservedGroup find(String value) {
        for (ReservedGroup group : values()) {
            // Calling equals on the constant's value means a null argument just fails to match, so
            // find(null) returns null instead of throwing.
            if (group.value.equals(value)) {
                return group;
            }
        }
        return null;
    }
}
