package com.cybozu.remote.common.constant;

/**
 * ライセンス種別.<br>
 * ID はリレーサーバーが送るライセンス情報の license_type_id と, licenseMap のキーに一致します.
 */
public enum LicenseType {
    REMOTE(1),
    MOBILE(2),
    CERTIFICATE(3),
    THIRDPARTY(4);

    private final int id;

    LicenseType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * ID からライセンス種別を取得します.
     *
     * @param id license_type_id
     * @return ライセンス種別. 該当しない場合は null
     */
    public static LicenseType find(int id) {
        for (LicenseType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
