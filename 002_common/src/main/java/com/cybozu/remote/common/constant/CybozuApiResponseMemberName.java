/*
 * Lists the API response members whose values are read as text, and maps a raw member name to its
 * constant through keyOf.
 */
package com.cybozu.remote.common.constant;

/**
 * サイボウズ API のレスポンスのうち, 値をテキストとして読むメンバー名 (型要素で囲まれていない値も読めます).<br>
 * 値が配列や構造体になるメンバー (url_list, locale_list, docroot, ext_list, user_list, group_list, hierarchy) は含めないこと.
 */
public enum CybozuApiResponseMemberName {
    OFFSET("offset"),
    APIVER("apiver"),
    SIG("sig"),
    PRODUCTNAME("productname"),
    PRODUCTVER("productver"),
    CORP_NAME("corp_name"),
    CHARSET("charset"),
    CURRENTLOCALE("currentlocale"),
    LOGINTYPE("logintype"),
    USERID("userid"),
    RESULT("result"),
    SSID("ssid"),
    C_GROUPNAME("c_groupname"),
    COUNT("count"),
    FAULT_CODE("faultCode"),
    FAULT_STRING("faultString"),
    CAUSE_STRING("causeString"),
    GUIDE_STRING("guideString");

    /**
     * The exact member name as it appears in the response, including its mixed case, as in
     * faultCode.
     */
    private final String memberName;

    CybozuApiResponseMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * @param memberName メンバー名
     * @return 該当する定数. 無い場合は null
     */
    public static CybozuApiResponseMemberName keyOf(String memberName) {
        // A linear scan over the 18 constants with an exact, case-sensitive match, so faultcode
        // does not match FAULT_CODE; null input returns null.
        for (CybozuApiResponseMemberName name : values()) {
            if (name.memberName.equals(memberName)) {
                return name;
            }
        }
        return null;
    }
}
