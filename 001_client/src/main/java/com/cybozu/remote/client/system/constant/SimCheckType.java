/*
 * Ties each SIM check mode to the string ID stored in the database column, and findById turns a
 * stored ID back into its constant.
 */
package com.cybozu.remote.client.system.constant;

/**
 * モバイル端末のSIMチェックの種類です. IDはmobile_device.sim_check_typeの値です
 * ({@link com.cybozu.remote.client.db.logic.MobileDeviceSearchCondition.SimCheckType}と同じ).
 */
public enum SimCheckType {
    /** SIMチェックする */
    ON("0"),
    /** SIMチェックしない */
    OFF("1"),
    /** 期間中のみSIMチェックしない */
    DURATION("2");

    private final String id;

    SimCheckType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * IDからSIMチェックの種類を取得します.
     *
     * @param id ID
     * @return SIMチェックの種類. 該当しない場合はnull
     */
    public static SimCheckType findById(String id) {
        for (SimCheckType type : values()) {
            // IDs are compared as strings, so "0" matches ON, while a null or unknown ID falls
            // through to the null return.
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
