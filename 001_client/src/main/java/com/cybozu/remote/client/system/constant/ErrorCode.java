/*
 * Lists the error codes returned by the management screen API, grouped by feature area. JSON
 * carries each code as its constant name, and find maps that string back to the constant. Because
 * no constant overrides toString, the string is the enum's own name.
 */
package com.cybozu.remote.client.system.constant;

/**
 * 管理画面APIのエラーコードです.<br>
 * JSONには定数名で出力します. {@link #toString()}の値は{@link #find(String)}で元の定数に戻ります.
 */
public enum ErrorCode {

    /** 予期しないエラー */
    SYSTEM_ERROR,
    /** CSRFトークンが不正 */
    INVALID_CSRF_TOKEN,
    /** Relay Client管理画面へのログイン失敗(管理者パスワード誤り) */
    FAIL_LOGIN,
    /** 初期設定済み */
    ALREADY_INITIALIZED,
    /** プロキシに接続できない */
    CANNOT_ACCESS_PROXY,

    // 製品API
    API_FAIL_AUTH,
    API_ILLEGAL_RESPONSE,
    API_ILLEGAL_URL,
    API_SYSTEM_ERROR,

    // 製品
    CANNOT_ACCESS_REGISTERING_PRODUCT,
    CANNOT_REGISTER_AS_CYBOZU_PRODUCT,
    CANNOT_REGISTER_AS_THIRD_PARTY_PRODUCT,
    PRODUCT_ALREADY_EXISTS,
    DUPLEX_PRODUCT_PATH,
    DUPLEX_THIRD_PARTY_PRODUCT_PATH,
    URL_PATH_AUTO_EXTRACT_FAILED,
    NO_THIRD_PARTY_LICENSE,
    FAIL_ADMIN_PASSWORD_LOGIN,
    FAIL_ADMIN_USER_LOGIN,

    // ユーザ
    CANNOT_ADD_USER,
    CSV_USER_NOT_FOUND,
    CSV_USER_REQUIRED,
    FAILED_TO_READ_CSV,
    CSV_COLUMNS_NOT_ENOUGH,

    // 証明書
    NO_CERTIFICATE_LICENSE,
    CERTIFICATE_LICENSE_EXPIRED,
    FAILED_TO_DOWNLOAD_CERTIFICATE,
    FAILED_TO_WRITE_CERTIFICATE,
    CERTIFICATE_ID_NOT_FOUND,
    INVALID_CERTIFICATE_ID,
    INVALID_CERTIFICATE_NAME,
    INVALID_FRIENDLY_NAME,
    INVALID_EXPIRE_DATE,
    INVALID_REMARKS,

    // モバイル
    NO_MOBILE_LICENSE,
    MOBILE_LICENSE_EXPIRED,
    MOBILE_NOT_SUPPORTED,
    MOBILE_PRODUCT_ALREADY_EXISTS,
    FAIL_PARSING_WSDL,
    CANNOT_DELETE_SIM_IN_USE,
    CANNOT_DELETE_SIM_IN_USE_CSV,
    DUPLEX_TEL,
    TEL_REQUIRED,
    INVALID_TEL,
    MAIL_ADDRESS_LENGTH_OVER,
    REMARKS_LENGTH_OVER,

    // リモートポータル
    FAILED_TO_UPLOAD_LOGO_FILE;

    /**
     * 文字列からエラーコードを取得します.
     *
     * @param code {@link #toString()}の値
     * @return エラーコード. 該当しない場合はnull
     */
    public static ErrorCode find(String code) {
        // Linear scan over all constants in declaration order; with about fifty constants, each
        // lookup costs at most that many string comparisons.
        for (ErrorCode errorCode : values()) {
            // Exact, case-sensitive match against the constant name: find("FAIL_LOGIN") returns
            // FAIL_LOGIN, while "fail_login" matches nothing, and a null code never equals a name.
            if (errorCode.toString().equals(code)) {
                return errorCode;
            }
        }
        // Returned for unknown, differently cased or null input, so callers must handle null
        // rather than expect an exception.
        return null;
    }
}
