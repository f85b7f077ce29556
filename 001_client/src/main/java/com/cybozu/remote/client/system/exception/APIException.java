/*
 * Wraps a failed API call to a product in an ErrorCode and an APIErrorResponse. Every constructor
 * sets errorResponse, so the is*Error checks and getMessage can use it without a null check. The
 * login checks combine fault tests from that response.
 */
package com.cybozu.remote.client.system.exception;

import com.cybozu.remote.client.api.APIErrorResponse;
import com.cybozu.remote.client.system.constant.ErrorCode;

/**
 * サイボウズ製品のAPI操作に失敗した場合の例外です.<br>
 * 製品がfaultを返した場合はそのfaultCodeで失敗の種類を判定できます.
 */
public class APIException extends RemoteRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike errorResponse, this can be replaced after construction through setErrorCode.
     */
    private ErrorCode errorCode;

    /** 製品が返したfault. faultが無い場合はfaultCodeがnull */
    private final APIErrorResponse errorResponse;

    public APIException(ErrorCode errorCode) {
        this(errorCode, null);
    }

    public APIException(ErrorCode errorCode, Throwable cause) {
        super(errorCode.toString(), cause);
        this.errorCode = errorCode;
        // Without fault details the response is still built with a null fault code, so the fault
        // checks have an object to query.
        this.errorResponse = new APIErrorResponse(null);
    }

    public APIException(ErrorCode errorCode, String faultCode, String faultString, String causeString,
            String guideString) {
        super(errorCode.toString(), null);
        this.errorCode = errorCode;
        this.errorResponse = new APIErrorResponse(faultCode, faultString, causeString, guideString);
    }

    @Override
    public String getMessage() {
        // The message is the ErrorCode name followed directly by the string form of errorResponse.
        return super.getMessage() + errorResponse;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isClientAuthError() {
        return errorResponse.isClientAuthError();
    }

    public boolean isSessionAuthError() {
        return errorResponse.isSessionAuthError();
    }

    public boolean isAPIVersionError() {
        return errorResponse.isAPIVersionError();
    }

    public boolean isAPINotFoundError() {
        return errorResponse.isAPINotFoundError();
    }

    public boolean isUserNotFoundError() {
        return errorResponse.isUserNotFoundError();
    }

    public boolean isGroupNotFoundError() {
        return errorResponse.isGroupNotFoundError();
    }

    /**
     * 管理者パスワードでのログイン(admin_auth pwd)の失敗か.
     *
     * @return パスワードエラー(106)ならtrue
     */
    public boolean isAdminLoginError() {
        return errorResponse.isPasswordError();
    }

    /**
     * 管理者ユーザでのログイン(admin_auth uid, pwd)の失敗か.
     *
     * @return パスワードエラー(106), ユーザ不明(105), 管理者権限なし(103)ならtrue
     */
    public boolean isAdminUserLoginError() {
        // This adds the admin-authority fault to the password and unknown-user faults that
        // isFailLogin already covers.
        return isFailLogin() || errorResponse.isAdminAuthorityError();
    }

    /**
     * ユーザのログイン失敗か.
     *
     * @return パスワードエラー(106), ユーザ不明(105)ならtrue
     */
    public boolean isFailLogin() {
        return errorResponse.isPasswordError() || errorResponse.isUserNotFoundError();
    }
}
