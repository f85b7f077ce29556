/*
 * Raised for the ErrorCode.INVALID_URL case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class InvalidURLException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public InvalidURLException() {
        super(ErrorCode.INVALID_URL);
    }
}
