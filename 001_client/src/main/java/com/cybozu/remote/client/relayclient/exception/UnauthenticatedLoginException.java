/*
 * Raised for the ErrorCode.UNAUTHENTICATED_LOGIN case; the code goes to RelayClientException, and
 * no further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class UnauthenticatedLoginException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public UnauthenticatedLoginException() {
        super(ErrorCode.UNAUTHENTICATED_LOGIN);
    }
}
