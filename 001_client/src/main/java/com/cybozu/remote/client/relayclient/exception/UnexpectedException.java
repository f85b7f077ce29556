/*
 * Raised for the ErrorCode.UNEXPECTED_ERROR case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class UnexpectedException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public UnexpectedException() {
        super(ErrorCode.UNEXPECTED_ERROR);
    }
}
