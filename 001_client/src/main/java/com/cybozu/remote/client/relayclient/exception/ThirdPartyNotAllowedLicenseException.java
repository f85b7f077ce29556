/*
 * Raised for the ErrorCode.THIRD_PARTY_NOT_ALLOWED_LICENSE case; the code goes to
 * RelayClientException, and the exception keeps no further state.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class ThirdPartyNotAllowedLicenseException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public ThirdPartyNotAllowedLicenseException() {
        super(ErrorCode.THIRD_PARTY_NOT_ALLOWED_LICENSE);
    }
}
