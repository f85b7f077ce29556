/*
 * Raised for the ErrorCode.PRODUCT_DISCONNECT case; the code is passed to RelayClientException and
 * nothing else is stored.
 */
package com.cybozu.remote.client.relayclient.exception;

import com.cybozu.remote.client.relayclient.constant.ErrorCode;

public class ProductDisconnectException extends RelayClientException {

    private static final long serialVersionUID = 1L;

    public ProductDisconnectException() {
        super(ErrorCode.PRODUCT_DISCONNECT);
    }
}
