/*
 * Raised for the ErrorCode.KUNAI_ACCESS_NOT_ALLOWED case; the code goes to RelayClientException,
 * and no further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class KUNAIAccessNotAllowedException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public KUNAIAccessNotAllowedException() {
        super(ErrorCode.KUNAI_ACCESS_NOT_ALLOWED);
    }
}
