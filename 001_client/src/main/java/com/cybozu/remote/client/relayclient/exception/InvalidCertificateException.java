/*
 * Raised for the ErrorCode.INVALID_CERTIFICATE case; the code goes to RelayClientException, and no
 * further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class InvalidCertificateException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public InvalidCertificateException() {
        super(ErrorCode.INVALID_CERTIFICATE);
    }
}
