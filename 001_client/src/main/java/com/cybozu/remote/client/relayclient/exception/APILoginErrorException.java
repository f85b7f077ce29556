/*
 * Raised for the ErrorCode.API_LOGIN_ERROR case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class APILoginErrorException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public APILoginErrorException() {
        super(ErrorCode.API_LOGIN_ERROR);
    }
}
