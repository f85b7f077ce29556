/*
 * Lists the license-information members whose values are read as text, and maps a raw member name
 * to its constant through keyOf.
 */
package com.cybozu.remote.common.constant;

import com.cybozu.remote.common.license.LicenseUtil;

/**
 * ライセンス情報 (LicenseUtil#serialize の形式) のうち, 値をテキストとして読むメンバー名.<br>
 * 値が配列の license_list は含めないこと.
 */
public enum LicenseApiResponseMemberName {
    /**
     * The names come from the LicenseUtil key constants, so they stay the same as the keys that
     * serialize writes.
     */
    REMOTE_ID(LicenseUtil.REMOTE_ID_KEY),
    MAGIC_WORD(LicenseUtil.MAGIC_WORD_KEY),
    LICENSE_TYPE_ID(LicenseUtil.LICENSE_TYPE_ID_KEY),
    PAYMENT_TYPE_ID(LicenseUtil.PAYMENT_TYPE_ID_KEY),
    PLAN_ID(LicenseUtil.PLAN_ID_KEY),
    LICENSE_NUM(LicenseUtil.LICENSE_NUM_KEY),
    START_DATE(LicenseUtil.START_DATE_KEY),
    EXPIRE_DATE(LicenseUtil.EXPIRE_DATE_KEY);

    private final String memberName;

    LicenseApiResponseMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * @param memberName メンバー名
     * @return 該当する定数. 無い場合は null
     */
    public static LicenseApiResponseMemberName keyOf(String memberName) {
        // A case-sensitive linear scan over the 8 constants; an unknown name or null returns null.
        for (LicenseApiResponseMemberName name : values()) {
            if (name.memberName.equals(memberName)) {
                return name;
            }
        }
        return null;
    }
}
