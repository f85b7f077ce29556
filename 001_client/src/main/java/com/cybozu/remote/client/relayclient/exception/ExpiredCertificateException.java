/*
 * Raised for the ErrorCode.EXPIRED_CERTIFICATE case; the code goes to RelayClientException, and no
 * further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class ExpiredCertificateException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public ExpiredCertificateException() {
        super(ErrorCode.EXPIRED_CERTIFICATE);
    }
}
