/*
 * Raised for the ErrorCode.TEMP_FILE_NOT_FOUND case; the code is passed to RelayClientException
 * and nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class TempFileNotFoundException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public TempFileNotFoundException() {
        super(ErrorCode.TEMP_FILE_NOT_FOUND);
    }
}
