/*
 * Represents an error returned by the remote API as a fault code plus optional fault, cause and
 * guide strings, filled through either constructor or the setters. The is*Error predicates
 * classify an error by checking whether faultCode ends with one of the numeric code constants, so
 * a prefixed code still matches. toString renders only the parts that are set, for logging or
 * display.
 */
package com.cybozu.remote.client.api;

import com.cybozu.remote.common.util.StringUtil;
import com.google.common.base.Strings;

public class APIErrorResponse {

    //系全般のエラー。
    public static final String CLIENT_AUTH_ERROR = "101";
    public static final String SESSION_AUTH_ERROR = "102";
    public static final String ADMIN_AUTHORITY_ERROR = "103";
    public static final String ILLEGAL_GROUP_ERROR = "104";
    public static final String USER_NOT_FOUND_ERROR = "105";
    public static final String PASSWORD_ERROR = "106";
    public static final String API_VERSION_ERROR = "107";

    /**
     * Sits between the session and parameter groups and is tested by isAPINotFoundError.
     */
    public static final String API_ID_ERROR = "201";

    //パラメータ系のエラー。
    public static final String REQUIRED_PARAMETER_ERROR = "202";
    public static final String TIME_PARAMETER_ERROR = "203";
    /** 指定したログインロケールが存在しないエラー */
    public static final String LOCALE_PARAMETER_ERROR = "204";
    public static final String TERMINAL_TYPE_PARAMETER_ERROR = "205";
    /** 指定したログインタイプが存在しないエラー */
    public static final String LOGIN_TYPE_PARAMETER_ERROR = "206";

    /**
     * Key names for the four values this class holds, one per field.
     */
    public static final String FAULT_CODE = "faultCode";
    public static final String FAULT_STRING = "faultString";
    public static final String CAUSE_STRING = "causeString";
    public static final String GUIDE_STRING = "guideString";

    private String faultCode;
    private String faultString;
    private String causeString;
    private String guideString;

    /**
     * Only the fault code is set, so the other three strings stay null and toString leaves them
     * out.
     */
    public APIErrorResponse(String faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * コンストラクタ
     *
     * @param faultCode
     *            APIから取得したFAULT_CODEの値
     * @param faultString
     *            APIから取得したFAULT_STRINGの値
     * @param causeString
     *            APIから取得したCAUSE_STRINGの値
     * @param guideString
     *            APIから取得したGUIDE_STRINGの値
     */
    public APIErrorResponse(String faultCode, String faultString, String causeString, String guideString) {
        this.faultCode = faultCode;
        this.faultString = faultString;
        this.causeString = causeString;
        this.guideString = guideString;
    }

    /**
     * Returns an empty string when there is no fault code, even if other strings are set.
     * Otherwise it quotes each non-empty part inside brackets, e.g. code "105" with fault string
     * "x" gives ["Fault Code:105", "Fault String:x"].
     */
    @Override
    public String toString() {
        if (Strings.isNullOrEmpty(faultCode)) {
            return "";
        }
        StringBuilder result = new StringBuilder("[");

        // The fault code is always first, and the later parts are joined by a leading comma, so
        // the list never starts with one.
        result.append("\"Fault Code:").append(faultCode).append("\"");
        if (!Strings.isNullOrEmpty(faultString)) {
            result.append(", \"Fault String:").append(faultString).append("\"");
        }
        if (!Strings.isNullOrEmpty(causeString)) {
            result.append(", \"Cause String:").append(causeString).append("\"");
        }
        if (!Strings.isNullOrEmpty(guideString)) {
            result.append(", \"Guide String:").append(guideString).append("\"");
        }
        result.append("]");

        return result.toString();
    }

    /**
     * CAUSE_STRINGを格納します。
     *
     * @param causeString
     *            APIから取得したCAUSE_STRING
     */
    public void setCauseString(String causeString) {
        this.causeString = causeString;
    }

    /**
     * CAUSE_STRINGを取得します。
     *
     * @return CAUSE_STRING
     */
    public String getCauseString() {
        return causeString;
    }

    /**
     * FAULT_CODEを格納します。
     *
     * @param faultCode
     *            APIから取得したFAULT_CODE
     */
    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    /**
     * FAULT_CODEを取得します。
     *
     * @return FAULT_CODE
     */
    public String getFaultCode() {
        return faultCode;
    }

    /**
     * FAULT_STRINGを格納します。
     *
     * @param faultString
     *            APIから取得したFAULT_STRING
     */
    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    /**
     * FAULT_STRINGを取得します。
     *
     * @return faultString
     */
    public String getFaultString() {
        return faultString;
    }

    public String getGuideString() {
        return guideString;
    }

    public void setGuideString(String guideString) {
        this.guideString = guideString;
    }

    /**
     * Suffix matching means any code ending in "101" counts, e.g. "X101". The same rule holds for
     * every predicate below.
     */
    public boolean isClientAuthError() {
        return StringUtil.endsWith(faultCode, CLIENT_AUTH_ERROR);
    }

    public boolean isAPIVersionError() {
        return StringUtil.endsWith(faultCode, API_VERSION_ERROR);
    }

    public boolean isAPINotFoundError() {
        return StringUtil.endsWith(faultCode, API_ID_ERROR);
    }

    public boolean isSessionAuthError() {
        return StringUtil.endsWith(faultCode, SESSION_AUTH_ERROR);
    }

    public boolean isPasswordError() {
        return StringUtil.endsWith(faultCode, PASSWORD_ERROR);
    }

    public boolean isAdminAuthorityError() {
        return StringUtil.endsWith(faultCode, ADMIN_AUTHORITY_ERROR);
    }

    public boolean isUserNotFoundError() {
        return StringUtil.endsWith(faultCode, USER_NOT_FOUND_ERROR);
    }

    public boolean isLoginTypeParameterError() {
        return StringUtil.endsWith(faultCode, LOGIN_TYPE_PARAMETER_ERROR);
    }

    /**
     * Checks ILLEGAL_GROUP_ERROR, so a group the server rejects is reported as not found.
     */
    public boolean isGroupNotFoundError() {
        return StringUtil.endsWith(faultCode, ILLEGAL_GROUP_ERROR);
    }

    /**
     * Checks LOCALE_PARAMETER_ERROR, the code for a login locale that does not exist.
     */
    public boolean isUnsupportedLocaleError() {
        return StringUtil.endsWith(faultCode, LOCALE_PARAMETER_ERROR);
    }

}
