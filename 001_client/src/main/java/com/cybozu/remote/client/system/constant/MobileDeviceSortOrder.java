/*
 * Maps each accepted value of the mobile device list's order parameter to a constant. find
 * compares values exactly and in declaration order, returning null for unknown, differently cased
 * or null input, so "checkSim" gives CHECK_SIM but "checksim" gives null.
 */
package com.cybozu.remote.client.system.constant;

/**
 * モバイル端末一覧の並び順です.
 */
public enum MobileDeviceSortOrder {

    /** 登録日時(既定) */
    CREATED_AT("createdAt"),
    USER("user"),
    VERSION("version"),
    CHECK_SIM("checkSim"),
    LAST_SYNC_AT("lastSyncAt"),
    WAIT_WIPE("waitWipe");

    /** リクエストパラメータ order の値 */
    private final String value;

    MobileDeviceSortOrder(String value) {
        this.value = value;
    }

    /**
     * パラメータの値から並び順を取得します.
     *
     * @param value パラメータの値
     * @return 並び順. 該当しない場合はnull
     */
    public static MobileDeviceSortOrder find(String value) {
        for (MobileDeviceSortOrder order : values()) {
            if (order.value.equals(value)) {
                return order;
            }
        }
        return null;
    }
}
