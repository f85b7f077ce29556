/*
 * Raised for the ErrorCode.TEMP_FILE_IO_ERROR case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class TempFileIOException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public TempFileIOException() {
        super(ErrorCode.TEMP_FILE_IO_ERROR);
    }
}
