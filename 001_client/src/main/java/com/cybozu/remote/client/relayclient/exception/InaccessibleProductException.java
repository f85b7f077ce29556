/*
 * Raised for the ErrorCode.INACCESSIBLE_PRODUCT case; the code goes to RelayClientException, and
 * no further state is kept.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class InaccessibleProductException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public InaccessibleProductException() {
        super(ErrorCode.INACCESSIBLE_PRODUCT);
    }
}
