/*
 * Raised for the ErrorCode.TEMP_FILE_CAPACITY_OVER case; the code goes to RelayClientException,
 * and the exception keeps no further state.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class TempFileRepositoryCapacityOverException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public TempFileRepositoryCapacityOverException() {
        super(ErrorCode.TEMP_FILE_CAPACITY_OVER);
    }
}
