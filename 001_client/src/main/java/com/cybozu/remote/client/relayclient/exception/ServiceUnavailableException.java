/*
 * Raised for the ErrorCode.SERVICE_UNAVAILABLE case; the code goes to RelayClientException, and no
 * further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class ServiceUnavailableException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public ServiceUnavailableException() {
        super(ErrorCode.SERVICE_UNAVAILABLE);
    }
}
