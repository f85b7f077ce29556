/*
 * Raised for the ErrorCode.API_LOGIN_OTHER case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class APILoginOtherException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public APILoginOtherException() {
        super(ErrorCode.API_LOGIN_OTHER);
    }
}
