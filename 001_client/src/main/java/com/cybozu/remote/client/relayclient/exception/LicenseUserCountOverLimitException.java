/*
 * Raised for the ErrorCode.LICENSE_USER_COUNT_OVER_LIMIT case; the code goes to
 * RelayClientException, and the exception keeps no further state.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class LicenseUserCountOverLimitException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public LicenseUserCountOverLimitException() {
        super(ErrorCode.LICENSE_USER_COUNT_OVER_LIMIT);
    }
}
