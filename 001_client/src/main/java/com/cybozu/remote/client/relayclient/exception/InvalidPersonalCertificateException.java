/*
 * Raised for the ErrorCode.INVALID_PERSONAL_CERTIFICATE case; the code goes to
 * RelayClientException, and the exception keeps no further state.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class InvalidPersonalCertificateException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public InvalidPersonalCertificateException() {
        super(ErrorCode.INVALID_PERSONAL_CERTIFICATE);
    }
}
